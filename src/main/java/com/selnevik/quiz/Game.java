/*
 * Hosts the quiz screen as an activity that hands each lifecycle event, configuration change, new
 * intent and unhandled back press to a GameLogic created in onCreate. Before that,
 * attachBaseContext may wrap the context in the language saved in preferences. onCreate either
 * passes right-to-left multi-language setups to SuperUser or starts the game. For unpaid builds,
 * onCreate also listens for data requests from the other edition, and onDestroy unregisters
 * whichever transfer receivers were registered. The static enabled flag is shared through
 * Companion and read by databaseCopyFailed.
 */
package com.selnevik.quiz;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.core.AppSettings;
import app.core.AppUtils;

import com.selnevik.quiz.Helpers.MyDataTransferReceiver;
import com.selnevik.quiz.Helpers.MyDataTransferSender;
import com.selnevik.quiz.MGame.GameLogic;
import com.selnevik.quiz.SuperUser.SuperUser;

import kotlin.jvm.internal.Intrinsics;

public final class Game extends AppCompatActivity {

    public static final Companion Companion = new Companion();
    /**
     * Shared process-wide through Companion. databaseCopyFailed reports its negation, and onCreate
     * sets it back to true when the app is not multi-language.
     */
    public static boolean enabled = true;
    // A release build is no test run: downloaded questions are stored encoded.
    private static final boolean testRun = false;
    // Held only by the editions (the manifest's signature permission): no other app's broadcast reaches the transfer receivers.
    private static final String TRANSFER_PERMISSION = "com.selnevik.quiz.permission.DATA_TRANSFER";

    /**
     * Assigned in onCreate before any branch, so later lifecycle callbacks can read it through
     * getGameLogic without hitting the uninitialized-property error.
     */
    public GameLogic gameLogic;
    private MyDataTransferReceiver dataReceiver;
    private MyDataTransferSender dataSender;

    public static boolean databaseCopyFailed() {
        return !enabled;
    }

    /**
     * Listens for the data the other edition sends. The receiver is kept in dataReceiver so
     * onDestroy can unregister it.
     */
    public final void registerDataReceiver() {
        this.dataReceiver = new MyDataTransferReceiver();
        final IntentFilter filter = new IntentFilter("com.example.quizPro.sendUpdatePro");
        ContextCompat.registerReceiver(this, this.dataReceiver, filter, TRANSFER_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED);
    }

    public final void registerBackHandler() {
        final boolean enabled = true;
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(enabled) {
            @Override
            public void handleOnBackPressed() {
                // GameLogic returns false when it did not consume the back press, and in that case
                // the activity closes.
                if (!Game.this.getGameLogic().onBackPressed()) {
                    Game.this.finish();
                }
            }
        };
        // Passing the activity as lifecycle owner ties the callback to its lifecycle, so it does
        // not have to be removed by hand.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    /**
     * Throws Kotlin's uninitialized-property exception when gameLogic was never set, so the return
     * after that call is never reached.
     */
    public final GameLogic getGameLogic() {
        GameLogic gameLogic = this.gameLogic;
        if (gameLogic != null) {
            return gameLogic;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("gameLogic");
            return null;
        }
    }

    public final void setGameLogic(GameLogic gameLogic) {
        this.gameLogic = gameLogic;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        if (AppUtils.INSTANCE.isMultiLanguage()) {
            SharedPreferences sp = newBase.getSharedPreferences("MyPrefs", MODE_PRIVATE);
            // The context is wrapped before it is attached, so resources resolve in the saved
            // language. A missing preference falls back to "eng", and a null two-letter code falls
            // back to "en".
            String language = sp != null ? sp.getString("LANGUAGE", "eng") : null;
            if (language == null) {
                language = "eng";
            }
            String languageCode = AppUtils.INSTANCE.toTwoLetterCode(language);
            if (languageCode == null) {
                languageCode = "en";
            }
            super.attachBaseContext(AppUtils.INSTANCE.withLocale(newBase, languageCode));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        AppUtils.INSTANCE.logMessage("vvv ON CONFIGURATION CHANGED " + AppUtils.INSTANCE.getScreenInfo(this));
        super.onConfigurationChanged(newConfig);
        this.getGameLogic().handleConfigChange(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so the window is set up for edge-to-edge drawing before
        // any content exists.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        boolean isRtl = AppUtils.INSTANCE.isRtl(this);
        if (isRtl) {
            AppSettings.INSTANCE.setRtl(true);
        }
        if (!AppUtils.INSTANCE.isMultiLanguage()) {
            enabled = true;
        }
        // Created before the branch below, even when the activity finishes at once, so onDestroy's
        // getGameLogic call cannot throw.
        this.setGameLogic(new GameLogic(this));

        // Redirects only when all three conditions hold: right-to-left layout, a multi-language
        // app, and no "2" extra. An intent carrying that extra goes straight to the game.
        if (AppSettings.INSTANCE.isRtl() && !this.getIntent().hasExtra("2") && AppUtils.INSTANCE.isMultiLanguage()) {
            Intent intent = new Intent(this, SuperUser.class);
            this.startActivity(intent);
            this.finish();
        } else {
            this.getGameLogic().onCreateGame(savedInstanceState);
            this.registerBackHandler();
            // Only unpaid builds answer data requests. Otherwise dataSender stays null, which
            // onDestroy checks.
            if (!AppUtils.INSTANCE.isPaid(this)) {
                this.dataSender = new MyDataTransferSender();
                final IntentFilter filter = new IntentFilter("com.selnevik.quiz.updatePro");
                ContextCompat.registerReceiver(this, this.dataSender, filter, TRANSFER_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED);
            }
        }
    }

    @Override
    public void onDestroy() {
        AppUtils.INSTANCE.logMessage("bbb onDestroy");
        // Each receiver is unregistered only if it was registered, because unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        if (this.dataReceiver != null) {
            unregisterReceiver(this.dataReceiver);
        }
        if (this.dataSender != null) {
            unregisterReceiver(this.dataSender);
        }
        this.getGameLogic().onDestroyGame();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.getGameLogic().handleIntent(intent);
    }

    @Override
    public void onPause() {
        // The game pauses before super.onPause and resumes after super.onResume, so these two
        // calls mirror each other.
        this.getGameLogic().onPauseGame();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.getGameLogic().onResumeGame();
    }

    @Override
    public void onStart() {
        AppUtils.INSTANCE.logMessage("vvvON START");
        super.onStart();
        this.getGameLogic().onStartGame();
    }

    @Override
    public void onStop() {
        AppUtils.INSTANCE.logMessage("vvv ON STOP");
        // As with pause, the game stops before the framework's onStop runs, mirroring onStart
        // where it starts after.
        this.getGameLogic().onStopGame();
        super.onStop();
    }

    /**
     * Static-style accessors for the shared enabled flag and the constant testRun.
     */
    public static final class Companion {
        private Companion() {
        }

        public final boolean getEnabled() {
            return enabled;
        }

        public final void setEnabled(boolean value) {
            enabled = value;
        }

        public final boolean isTestRun() {
            return testRun;
        }
    }
}
