/*
 * Drives a debug screenshot sequence. start() resets the 1-based mode counter, shows a toast and
 * writes a demo user name and country for the current language. switchMode() advances the counter,
 * wrapping after 8 modes online or 5 offline, trims the background blobs and recolors through
 * updateColor. colorForMode, cardStyleForMode and modeLabel map the current mode and offline flag
 * to a color, a card style and a label. loadScreenshot turns the card style into a
 * special-question lookup, and the schedule methods queue start() on the game's background timer.
 */
package app.core;

import android.widget.Toast;

import app.category.Question;

import app.ui.BlobLayer;

import com.selnevik.quiz.MGame.GameLogic;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.internal.Lambda;

/**
 * Controls the debug screenshot mode flow. It cycles through predefined
 * game modes, sets a demo user name and country for the current language,
 * and drives color changes for the renderer.
 */
public final class ScreenshotController {

    public enum ScreenshotColor { red, green, blue }

    /**
     * Constant names matter: loadScreenshot passes the chosen style's toString() to
     * fetchSpecialQuestion, so renaming a constant changes the lookup key.
     */
    public enum CardStyle { normal, tough, img, imgrev }

    private final GameLogic gameLogic;

    /**
     * Set only by start(); until then loadScreenshot returns null and isReady is false.
     */
    private boolean running;

    /**
     * Ranges over 1..8 online and 1..5 offline, as enforced by the wrap in switchMode.
     */
    private int mode = 1;

    private final int normalModeCount = 8;

    private final int gameshowModeCount = 5;

    /**
     * Kept so the next toast can cancel this one first, which stops rapid mode switches from
     * queueing a backlog of messages.
     */
    private Toast toast;

    private ScreenshotColor currentColor = ScreenshotColor.blue;

    public ScreenshotController(GameLogic gameLogic) {
        Intrinsics.checkNotNullParameter(gameLogic, "logic");
        this.gameLogic = gameLogic;
    }

    /**
     * Takes the controller explicitly because it is called from the lambda in showMessage. It must
     * run on the UI thread, which showMessage arranges.
     */
    private static final void showToast(ScreenshotController this$0, String str) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(str, "$str");
        Toast toast = this$0.toast;
        if (toast != null) {
            toast.cancel();
        }
        this$0.toast = Toast.makeText(this$0.gameLogic.getActivity(), str, Toast.LENGTH_SHORT);
        Toast toast2 = this$0.toast;
        if (toast2 != null) {
            toast2.show();
        }
    }

    /**
     * Languages not listed keep the default name "Ian" with an empty country. For example, "fra"
     * yields Jean and FR. The country goes both to the user preferences, which are skipped when
     * null, and to the global AppSettings.
     */
    private final void applyLanguageSettings() {
        String name = "Ian";
        String country = "";
        switch (AppSettings.instance.getLanguage()) {
            case "eng":
                country = "CA";
                name = "Ian";
                break;
            case "fra":
                country = "FR";
                name = "Jean";
                break;
            case "ger":
                country = "CH";
                name = "Mia";
                break;
            case "ita":
                country = "IT";
                name = "Mario";
                break;
            case "rus":
                country = "RU";
                name = "Анна";
                break;
            case "spa":
                country = "ES";
                name = "Manuel";
                break;
        }
        AppPreferences settings = gameLogic.getUserSettings();
        if (settings != null) settings.setUserName(name);
        AppPreferences settings2 = gameLogic.getUserSettings();
        if (settings2 != null) settings2.setCountryIso(country);
        AppSettings.instance.setCountry(country);
    }

    /**
     * Offline covers modes 1 to 5 and online covers modes 1 to 8. Any other value falls back to
     * blue. For example, online mode 6 gives red, and offline mode 4 gives blue.
     */
    public final ScreenshotColor colorForMode() {
        AppUtils.INSTANCE.logDebug("getColor pos " + mode);
        if (AppSettings.instance.isOffline()) {
            switch (mode) {
                case 1:
                case 4:
                    return ScreenshotColor.blue;
                case 2:
                    return ScreenshotColor.green;
                case 3:
                case 5:
                    return ScreenshotColor.red;
                default:
                    return ScreenshotColor.blue;
            }
        } else {
            switch (mode) {
                case 1:
                case 4:
                case 5:
                case 7:
                    return ScreenshotColor.blue;
                case 2:
                    return ScreenshotColor.green;
                case 3:
                case 6:
                case 8:
                    return ScreenshotColor.red;
                default:
                    return ScreenshotColor.blue;
            }
        }
    }

    /**
     * Offline, only mode 2 differs from normal (img). Online, mode 5 gives tough, 6 gives img and
     * 7 gives imgrev. Every other case, including out-of-range modes, ends at the final normal.
     */
    public final CardStyle cardStyleForMode() {
        if (AppSettings.instance.isOffline()) {
            if (mode == 1) {
                return CardStyle.normal;
            }
            if (mode == 2) {
                return CardStyle.img;
            }
            if (mode == 3) {
                return CardStyle.normal;
            }
            if (mode == 4) {
                return CardStyle.normal;
            }
            if (mode == 5) {
                return CardStyle.normal;
            }
        } else {
            switch (mode) {
                case 1:
                    return CardStyle.normal;
                case 2:
                    return CardStyle.normal;
                case 3:
                    return CardStyle.normal;
                case 4:
                    return CardStyle.normal;
                case 5:
                    return CardStyle.tough;
                case 6:
                    return CardStyle.img;
                case 7:
                    return CardStyle.imgrev;
                case 8:
                    return CardStyle.normal;
            }
        }
        return CardStyle.normal;
    }

    public final GameLogic getGameLogic() {
        return gameLogic;
    }

    /**
     * Gives the text shown in the toast for the current mode, or an empty string for a mode
     * outside the current range.
     */
    public final String modeLabel() {
        if (AppSettings.instance.isOffline()) {
            if (mode == 1) {
                return "norm2Blue (1)";
            }
            if (mode == 2) {
                return "imgGreen (2)";
            }
            if (mode == 3) {
                return "selectCat (5)";
            }
            if (mode == 4) {
                return "catBlue (7)";
            }
            if (mode == 5) {
                return "gameshowRed (8)";
            }
        } else {
            switch (mode) {
                case 1:
                    return "norm1Blue (5)";
                case 2:
                    return "norm2Green (1)";
                case 3:
                    return "norm0Red (8)";
                case 4:
                    return "statsBlue (3)";
                case 5:
                    return "toughLight (6)";
                case 6:
                    return "imgRed (2)";
                case 7:
                    return "imgrevBlue (7)";
                case 8:
                    return "multiplayerRed (4)";
            }
        }
        return "";
    }

    /**
     * Returns null when not running, or offline at modes 4 and 5. Otherwise it looks up a question
     * by style name; for example, online mode 5 requests "tough". The check throws if the game has
     * no question database.
     */
    public final Question loadScreenshot() {
        if (!running) return null;
        CardStyle cat = cardStyleForMode();
        if (AppSettings.instance.isOffline() && mode >= 4) {
            return null;
        }
        QuizDatabase questionDb = gameLogic.getQuestionDb();
        Intrinsics.checkNotNull(questionDb);
        return questionDb.fetchSpecialQuestion(cat.toString());
    }

    /**
     * Both conditions are required, so starting the controller outside debug mode still reports
     * not ready.
     */
    public final boolean isReady() {
        return running && AppUtils.INSTANCE.isDebugMode();
    }

    /**
     * Hints get a random value from randomInRange(0, 4). The ratio is 0.0 for red, 0.5 for blue
     * and 1.0 for green. The stats are updated before onStateChanged so the background layer reads
     * the new ratio, and then its level is fixed at 2.
     */
    public final void setColor(ScreenshotColor c2) {
        Intrinsics.checkNotNullParameter(c2, "c");
        AppUtils appUtils = AppUtils.INSTANCE;
        appUtils.logDebug(";;; setColor " + c2);
        gameLogic.getGameStats().setHints(appUtils.randomInRange(0, 4));
        if (c2 == ScreenshotColor.red) {
            gameLogic.getGameStats().setRatio(0.0f);
        } else if (c2 == ScreenshotColor.blue) {
            gameLogic.getGameStats().setRatio(0.5f);
        } else if (c2 == ScreenshotColor.green) {
            gameLogic.getGameStats().setRatio(1.0f);
        }
        BlobLayer lavaRenderer = gameLogic.getBackground();
        if (lavaRenderer != null) {
            lavaRenderer.onStateChanged(gameLogic.getGameStats());
        }
        BlobLayer lavaRenderer2 = gameLogic.getBackground();
        if (lavaRenderer2 != null) {
            lavaRenderer2.setLevel(2);
        }
    }

    /**
     * Posts the toast through runOnUiThread, so callers on other threads, such as timer callbacks,
     * can use it.
     */
    public final void showMessage(final String str) {
        Intrinsics.checkNotNullParameter(str, "str");
        final ScreenshotController this$0 = this;
        gameLogic.getActivity().runOnUiThread(() -> showToast(this$0, str));
    }

    public final void start() {
        AppUtils.INSTANCE.logDebug("mmm init");
        running = true;
        mode = 1;
        // The label is built after the mode is reset to 1, so the message always names the first
        // mode.
        showMessage("INIT Screenshots, " + modeLabel());
        applyLanguageSettings();
    }

    /**
     * Queues start() with a delay of 200 and Strong strength. Nothing is scheduled when the game
     * has no background timer.
     */
    public final void scheduleStart() {
        final class StartAfterDelay extends Lambda implements Function0 {
            StartAfterDelay() {
                super(0);
            }

            public final void execute() {
                ScreenshotController.this.start();
            }

            @Override
            public Object invoke() {
                execute();
                return Unit.INSTANCE;
            }
        }

        Function0 act = new StartAfterDelay();
        Scheduler tmr = gameLogic.getBackgroundTimer();
        if (tmr != null) {
            tmr.scheduleTask(200, Simulator.Strength.Strong, act);
        }
    }

    /**
     * Two-step chain: the first answer task, with a delay of 25, runs RepeatAction, which queues a
     * second 25 task that finally calls start(). The timer is fetched again when RepeatAction
     * fires, so a timer that is missing then silently drops the second step.
     */
    public final void scheduleRepeat() {
        final class StartAction extends Lambda implements Function0 {
            StartAction() {
                super(0);
            }

            public final void execute() {
                ScreenshotController.this.start();
            }

            @Override
            public Object invoke() {
                execute();
                return Unit.INSTANCE;
            }
        }

        Function0 startAction = new StartAction();
        final class RepeatAction extends Lambda implements Function0 {
            RepeatAction() {
                super(0);
            }

            public final void execute() {
                Scheduler tmr = ScreenshotController.this.getGameLogic().getBackgroundTimer();
                if (tmr != null) {
                    tmr.scheduleAnswerTask(25, AnswerSimulator.AnswerMode.Strong, startAction);
                }
            }

            @Override
            public Object invoke() {
                execute();
                return Unit.INSTANCE;
            }
        }

        Function0 act = new RepeatAction();
        Scheduler tmr = gameLogic.getBackgroundTimer();
        if (tmr != null) {
            tmr.scheduleAnswerTask(25, AnswerSimulator.AnswerMode.Strong, act);
        }
    }

    /**
     * Wraps back to 1 once the last mode is reached, for example online 8 becomes 1 and offline 5
     * becomes 1; otherwise it increments. The background must exist here or checkNotNull throws.
     */
    public final void switchMode() {
        AppUtils.INSTANCE.logDebug("mmm switchMode");
        int modeCount = normalModeCount;
        if (AppSettings.instance.isOffline()) {
            modeCount = gameshowModeCount;
        }
        if (mode >= modeCount) {
            mode = 1;
        } else {
            mode++;
        }
        BlobLayer lavaRenderer = gameLogic.getBackground();
        Intrinsics.checkNotNull(lavaRenderer);
        // With more than five blobs, the layer is reset to one dark blob plus two blobs added with
        // Medium difficulty.
        if (lavaRenderer.getBlobCount() > 5) {
            BlobLayer lavaRenderer2 = gameLogic.getBackground();
            if (lavaRenderer2 != null) {
                lavaRenderer2.clearBlobs();
            }
            BlobLayer lavaRenderer3 = gameLogic.getBackground();
            if (lavaRenderer3 != null) {
                lavaRenderer3.addDarkBlob();
            }
            BlobLayer lavaRenderer4 = gameLogic.getBackground();
            if (lavaRenderer4 != null) {
                lavaRenderer4.addBlobForDifficulty(GameLogic.Difficulty.Medium, 2);
            }
            BlobLayer lavaRenderer5 = gameLogic.getBackground();
            if (lavaRenderer5 != null) {
                lavaRenderer5.addBlobForDifficulty(GameLogic.Difficulty.Medium, 2);
            }
        }
        // Runs after the mode change so the color and the toast label describe the new mode.
        updateColor();
        showMessage(modeLabel());
    }

    /**
     * Records the color and applies it, so changing colorForMode alone changes both the stored and
     * the rendered color.
     */
    public final void updateColor() {
        ScreenshotColor cc = colorForMode();
        currentColor = cc;
        setColor(cc);
    }

}
