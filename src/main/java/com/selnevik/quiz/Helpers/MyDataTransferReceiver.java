/*
 * Receives the data broadcast from the other edition and applies its two string extras, each at
 * most once, as recorded in AppPreferences. The "userData" extra holds level stats, which
 * RatingsImporter imports on a background thread. The "userRating" extra, "questions/rating/days",
 * updates the question counter and days played. Above a threshold it also updates the stored
 * rating, writes it as an answer record and announces it by broadcast. Every extra is logged
 * before any is used.
 */
package com.selnevik.quiz.Helpers;

import app.category.AnswerRecord;
import app.core.AppPreferences;
import app.core.AppSettings;
import app.core.AppUtils;
import app.core.QuizDatabase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selnevik.quiz.MGame.QuestionPreparer;

import java.util.Iterator;

import kotlin.text.Regex;

public final class MyDataTransferReceiver extends BroadcastReceiver {

    /**
     * Imports the level stats sent by the other app, only once.
     */
    private final void handleUserDataPaid(Context ctx, String userData) {
        AppUtils.INSTANCE.logMessage("ppp handleUserDataPaid");
        final AppPreferences pref = new AppPreferences(ctx);
        boolean hasSynced = pref.hasReceivedPaidUserData();
        if (hasSynced) {
            return;
        }

        // The flag is set right after the import is queued, not when it finishes, so an import
        // that fails part-way is not run again.
        AppUtils.INSTANCE.runInBackground(new RatingsImporter(ctx, userData));
        pref.setReceivedPaidUserData(true);
    }

    /**
     * Applies the rating data sent by the other app ("questions/rating/days"), only once.
     */
    private final void handleUserRating(Context ctx, String userRating) {
        final AppPreferences ps = new AppPreferences(ctx);
        boolean hasRatingSynced = ps.wasUserRatingReceivedFromBroadcast();
        if (hasRatingSynced) {
            return;
        }

        // Marked before parsing, so a malformed string still counts as received and a later,
        // well-formed one is ignored.
        ps.markBroadcastRatingReceived();
        String[] rat = (String[]) new Regex("/").split(userRating, 0).toArray(new String[0]);
        // Any string that does not split into exactly three parts is dropped. Example:
        // "350/1000/12" sets the counter to 350, stores a rating of 1000 and records 12 days
        // played.
        if (rat.length == 3) {
            int questCtr = AppUtils.INSTANCE.parseIntSafe(rat[0]);
            double userRat = (double) AppUtils.INSTANCE.parseIntSafe(rat[1]);
            int daysPlayed = AppUtils.INSTANCE.parseIntSafe(rat[2]);
            if (questCtr > 0) {
                ps.setQuestionCounter(questCtr);
            }
            // Only ratings above 800 are recorded. The answer record shows a step from userRat - 3
            // to userRat, for example 997 to 1000, with the progress score taken from countDone.
            if (userRat > 800) {
                final QuizDatabase dbActivity = new QuizDatabase(ctx.getApplicationContext());
                dbActivity.open();
                AnswerRecord ar = new AnswerRecord();
                ar.setOldUserRating(userRat - 3);
                ar.setNewRating(userRat);
                ar.setDateNow();
                ar.setOldQuestionRating(1200);
                ar.setDifficulty(3);
                ar.setAttempts(1);
                ar.setResult(AnswerRecord.Outcome.SUCCESS);

                int localStatusSum = dbActivity.countDone();
                ar.setNewProgScore(localStatusSum);
                // Days played is used only when positive, both on this record and, below, in the
                // shared stats.
                if (daysPlayed > 0) {
                    ar.setDaysPlayed(daysPlayed);
                }
                dbActivity.insertAnswerRecord(ar);

                AppSettings.INSTANCE.setUserRating(userRat);
                sendRatingUpdateBroadcast(ctx);
            }
            if (daysPlayed > 0) {
                AppSettings.INSTANCE.getStats().setDaysPlayed(daysPlayed);
            }
        }
    }

    /**
     * Processes the data broadcast: handles its "userData" and "userRating" extras.
     */
    private final void onReceivePaid(Context ctx, Intent intent) {
        AppUtils.INSTANCE.logMessage("ppp onReceivePaid " + intent.getData());
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Logs every extra, showing null values as "NULL".
            Iterator iterator = bundle.keySet().iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                AppUtils companion = AppUtils.INSTANCE;
                Object value = bundle.get(key);
                if (value == null) {
                    value = "NULL";
                }
                companion.logDebug("ppp_ " + key + " : " + String.valueOf(value));
            }
        }

        String userData = "";
        // Each extra is handled on its own, so a broadcast may carry either or both. Strings that
        // isValidString rejects are skipped.
        if (intent.hasExtra("userData")) {
            userData = intent.getStringExtra("userData");
            if (userData == null) {
                userData = "";
            }
            AppUtils.INSTANCE.logMessage("ppp onReceivePaid hasExtra userData: " + userData);
            boolean hasContent = AppUtils.INSTANCE.isValidString(userData);
            if (hasContent) {
                handleUserDataPaid(ctx, userData);
            }
        }
        if (intent.hasExtra("userRating")) {
            String userRating = intent.getStringExtra("userRating");
            if (userRating == null) {
                userRating = "";
            }
            AppUtils.INSTANCE.logMessage("ppp onReceivePaid hasExtra userRating: " + userRating);
            boolean hasContent = AppUtils.INSTANCE.isValidString(userRating);
            if (hasContent) {
                handleUserRating(ctx, userRating);
            }
        }
    }

    /**
     * Broadcasts that the rating has been updated.
     */
    private final void sendRatingUpdateBroadcast(Context ctx) {
        // Announces the rating change that was just stored in AppSettings.
        Intent updateRatingIntent = new Intent();
        updateRatingIntent.setAction("com.selnevik.quiz.updateRatingPro");
        ctx.sendBroadcast(updateRatingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // isPaid is only logged; the broadcast is processed the same way in either case.
        final boolean isPaid = AppUtils.INSTANCE.isPaid(context);
        AppUtils.INSTANCE.logMessage("ppp MyBroadCastReceiver BROADCAST RECEIVED isPaid: " + isPaid);
        onReceivePaid(context, intent);
    }
}
