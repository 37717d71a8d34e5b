package com.selnevik.quiz.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.work.Data;

import app.category.AnswerRecord;
import app.core.QuizDatabase;
import com.selnevik.quiz.Game;
import com.selnevik.quizPro.R;
import host.AppStart;
import host.ModeTaps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SyncWorkerTest {

    /** An answer played, then the rating upload enqueued as GameLogic does: the server takes it and the answer counts as sent. */
    @Test
    public void ratingUploadSendsThePlayedAnswers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppStart.startServer();
        // the first question is loaded off the main thread: the start waits for it, then the answer is stored
        Game game = ModeTaps.launch();
        game.findViewById(R.id.llAnswer1).performClick();
        ModeTaps.settle();
        QuizDatabase db = new QuizDatabase(context);
        db.open();
        assertTrue(AnswerRecord.LOADER.loadAll(db).size() > 0);

        Data.Builder data = new Data.Builder();
        data.putBoolean("UPDATE_RATINGS", true);
        data.putDouble("USER_RATING", 800.5);
        SyncWorker.enqueue(context, data, "sendRatingUpdate");
        for (int i = 0; i < 100 && AnswerRecord.LOADER.loadAll(db).size() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertEquals(0, AnswerRecord.LOADER.loadAll(db).size());
    }
}
