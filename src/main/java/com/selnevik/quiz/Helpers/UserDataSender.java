/*
 * Background task, started by MyDataTransferSender through AppUtils.runInBackground. It reads the
 * user data from the quiz database and the rating string from preferences, then hands both to the
 * sender to broadcast. Running off the main thread keeps the database read out of the receiver's
 * onReceive.
 */
package com.selnevik.quiz.Helpers;

import android.content.Context;

import app.core.AppPreferences;
import app.core.AppUtils;
import app.core.QuizDatabase;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class UserDataSender extends Lambda<Unit> implements Function0<Unit> {
    final Context context;
    final MyDataTransferSender sender;

    public final void sendData() {
        final QuizDatabase dbActivity = new QuizDatabase(context.getApplicationContext());
        dbActivity.open();
        String userData = dbActivity.getUserDataForPro();
        AppUtils.INSTANCE.logMessage("ppp onReceiveLight userData: " + userData + " ");
        final String dataRating = AppUtils.INSTANCE.getRatingData(new AppPreferences(context));
        AppUtils.INSTANCE.logMessage("ppp onReceiveLight dataRating: " + dataRating + " ");
        MyDataTransferSender.sendUserData(sender, context, userData, dataRating);
    }

    @Override
    public Unit invoke() {
        sendData();
        return Unit.INSTANCE;
    }

    UserDataSender(Context context, MyDataTransferSender myDataTransferSender) {
        // Arity 0 matches Function0.
        super(0);
        this.context = context;
        this.sender = myDataTransferSender;
    }
}
