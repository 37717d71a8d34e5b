/*
 * Background WorkManager job that performs one server operation, chosen by boolean flags in its
 * input data. performWork checks the flags in a fixed order and runs the first one that is set, so
 * a request with several flags runs only the earliest. With no flag set, it falls through to
 * fetching questions. Requests are queued through Companion.enqueueWork as unique work keyed by a
 * tag.
 */
package com.selnevik.quiz.Helpers;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.category.QuizConfig;
import app.core.AppPreferences;
import app.core.AppUtils;
import app.core.RemoteQuizClient;

public final class SyncWorker extends Worker {

    public static final Companion Companion = new Companion();

    public SyncWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        // Success is reported once performWork returns, so WorkManager does not retry the job.
        performWork();
        ListenableWorker.Result success = ListenableWorker.Result.success();
        return success;
    }

    public final void performWork() {
        AppUtils.INSTANCE.logMessage("ccc onHandleWork");
        final Object anon = RemoteQuizClient.Companion;
        Context ctxFetch = getApplicationContext();
        final RemoteQuizClient remote = new RemoteQuizClient(ctxFetch);
        // read, but the value is not used
        getInputData().getBoolean("SUPERUSER", false);
        if (getInputData().getBoolean("UPDATE_RATINGS", false)) {
            double rating = getInputData().getDouble("USER_RATING", 0);
            // The rating value is read only to gate the call: a missing or zero USER_RATING sends
            // nothing.
            if (rating > 0) {
                remote.sendRatingUpdate();
            }
        } else if (getInputData().getBoolean("FETCH_FRESH_RATINGS", false)) {
            fetchRemoteRatings(remote, getInputData().getBoolean("FETCH_ALL", false));
        } else if (getInputData().getBoolean("LOAD_WEEKLY_CHALLENGE_DATA", false)) {
            Context ctx = getApplicationContext();
            new AppPreferences(ctx);
            remote.loadWeeklyChallengeData();
        } else if (getInputData().getBoolean("SET_UP_DATABASE", false)) {
            remote.scheduleSeekCheck(null);
        } else if (getInputData().getBoolean("FETCH_ALT1", false)) {
            AppUtils.INSTANCE.logMessage("FETXH ALT 1 Qs");
            remote.fetchAlt1Questions();
        } else if (getInputData().getBoolean("FETCH_ATTRIBUTES", false)) {
            AppUtils.INSTANCE.logMessage("FETCH ATTRIBUTES");
            QuizConfig.Companion companion2 = QuizConfig.Companion;
            Context ctxQuiz = getApplicationContext();
            companion2.downloadAttributes(ctxQuiz);
        } else {
            // read, but the value is not used
            getInputData().getBoolean("SUPERUSER", false);
            fetchQuestions(remote,
                    getInputData().getBoolean("REGIONAL_QUESTIONS", false),
                    getInputData().getBoolean("IMAGES_ONLY_QUESTIONS", false));
        }
    }

    public final void fetchRemoteRatings(RemoteQuizClient remote, boolean fetchAll) {
        Context ctx = getApplicationContext();
        AppPreferences prefs = new AppPreferences(ctx);
        // If any of the three fetched-once flags is still false, a full fetch is forced and all
        // three flags are set before the request starts. Later runs then use the caller's
        // fetchAll.
        if (!prefs.wereAllFittedRatingsFetched() || !prefs.wereAllFreshRatingsFetched() || !prefs.wereRatingsFetchedAfterRegion()) {
            fetchAll = true;
            prefs.setWereAllFittedRatingsFetched(true);
            prefs.setWereAllFreshRatingsFetched(true);
            prefs.setRatingsFetchedAfterRegion(true);
        }
        remote.requestFreshRatings(fetchAll);
    }

    public final void fetchQuestions(RemoteQuizClient remote, boolean fetchRegional, boolean imagesOnly) {
        // Images-only takes precedence over regional. With neither set, a sync is scheduled from
        // the last stored server fetch date.
        if (imagesOnly) {
            remote.fetchImageQuestions();
        } else if (fetchRegional) {
            remote.fetchRegionalQuestions();
        } else {
            Context ctx = getApplicationContext();
            AppPreferences prefs = new AppPreferences(ctx);
            String arr = prefs.getLastServerFetchDate();
            remote.scheduleSyncDate(arr);
        }
    }

    public static void enqueue(Context ctx, Data.Builder dataBuilder, String tag) {
        Companion.enqueueWork(ctx, dataBuilder, tag);
    }

    public static final class Companion {
        private Companion() {
        }

        public final void enqueueWork(Context ctx, Data.Builder dataBuilder, String tag) {
            WorkManager workManager = WorkManager.getInstance(ctx);
            OneTimeWorkRequest.Builder workRequestBuilder = new OneTimeWorkRequest.Builder(SyncWorker.class);
            Data data = dataBuilder.build();
            OneTimeWorkRequest request = workRequestBuilder.setInputData(data).build();
            // Under KEEP, while work with the same tag is pending or running, the new request is
            // dropped rather than queued after it.
            workManager.enqueueUniqueWork(tag, ExistingWorkPolicy.KEEP, request);
            AppUtils.INSTANCE.logMessage("ENQUEYE");
        }
    }
}
