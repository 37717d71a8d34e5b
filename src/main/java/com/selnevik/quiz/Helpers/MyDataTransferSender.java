/*
 * Runs in the unpaid edition, where Game registers it, and answers requests from the other edition
 * for the local user data. A request must carry "requestUserData", and if it names a language,
 * that language must match the current one. UserDataSender builds the reply on a background thread
 * and returns it here through sendUserData. The reply is then broadcast on the action that
 * MyDataTransferReceiver listens for.
 */
package com.selnevik.quiz.Helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.AppSettings;
import app.core.AppUtils;

public final class MyDataTransferSender extends BroadcastReceiver {

    /**
     * Static entry point that UserDataSender uses to reach the private broadcastUserData.
     */
    public static final void sendUserData(MyDataTransferSender sender, Context ctx, String userData, String userRating) {
        sender.broadcastUserData(ctx, userData, userRating);
    }

    /**
     * Answers a request for the user data, unless it asks for another language.
     */
    private final void handleLightRequest(Context ctx, Intent intent) {
        AppUtils.INSTANCE.logMessage("ppp onReceiveLight ");
        if (!intent.hasExtra("requestUserData")) {
            return;
        }

        boolean hasLang = intent.hasExtra("lang");
        if (hasLang) {
            String langPaid = intent.getStringExtra("lang");
            // A null language is treated like an absent one, so the request is still answered.
            if (langPaid != null && !langPaid.equals(AppSettings.INSTANCE.getLanguage())) {
                return;
            }
        }

        AppUtils.INSTANCE.logMessage("ppp onReceiveLight OK ");
        AppUtils.INSTANCE.runInBackground(new UserDataSender(ctx, this));
    }

    /**
     * Broadcasts the user data and rating to the other app.
     */
    private final void broadcastUserData(Context ctx, String userData, String userRating) {

        Intent updatePro = new Intent();
        updatePro.setAction("com.example.quizPro.sendUpdatePro");
        updatePro.putExtra("userData", userData);
        updatePro.putExtra("userRating", userRating);
        // FLAG_INCLUDE_STOPPED_PACKAGES
        updatePro.addFlags(32);
        ctx.sendBroadcast(updatePro);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // isPaid is only logged.
        final boolean isPaid = AppUtils.INSTANCE.isPaid(context);
        AppUtils.INSTANCE.logMessage("ppp MyDataTransferSender BROADCAST RECEIVED isPaid: " + isPaid);
        handleLightRequest(context, intent);
    }
}
