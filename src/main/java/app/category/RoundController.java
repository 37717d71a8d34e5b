package app.category;

import android.os.Handler;
import android.os.Looper;

import com.selnevik.quiz.MGame.GameLogic;
import com.selnevik.quiz.MGame.GameScreen;

import app.dialog.GameShowDialog;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import app.core.AppSettings;
import app.core.SoundPlayer;

public final class RoundController {

	public static final Companion Companion = new Companion();
	private GameLogic logic;
	private int level;
	private boolean hasAudience;
	private boolean hasPhone;
	private boolean hasFifty;
	private boolean fiftyUsed;
	private boolean audienceUsed;
	private boolean timerPaused;
	private boolean gameOver;
	/**
	 * Set after a first wrong answer under guess twice: one more answer is taken for the question.
	 */
	private boolean waiting;
	private GameShowDialog timer;

	public RoundController(GameLogic logic) {
		this.logic = logic;
	}

	/**
	 * The prize of the current level, shown in the game-show bar and the result dialog.
	 * For example, level 3 gives 200 in German and 1000 otherwise. Level 0 and anything above 15
	 * give 0.
	 */
	private final long roundDelayMillis() {
		if (AppSettings.instance.isGerman()) {
			switch (level) {
				case 1:
					return 50L;
				case 2:
					return 100L;
				case 3:
					return 200L;
				case 4:
					return 300L;
				case 5:
					return 500L;
				case 6:
					return 1000L;
				case 7:
					return 2000L;
				case 8:
					return 4000L;
				case 9:
					return 8000L;
				case 10:
					return 16000L;
				case 11:
					return 32000L;
				case 12:
					return 64000L;
				case 13:
					return 125000L;
				case 14:
					return 500000L;
				case 15:
					return 1000000L;
				default:
					return 0L;
			}
		}
		switch (level) {
			case 1:
				return 100L;
			case 2:
				return 500L;
			case 3:
				return 1000L;
			case 4:
				return 2000L;
			case 5:
				return 3000L;
			case 6:
				return 5000L;
			case 7:
				return 7000L;
			case 8:
				return 10000L;
			case 9:
				return 20000L;
			case 10:
				return 30000L;
			case 11:
				return 50000L;
			case 12:
				return 100000L;
			case 13:
				return 250000L;
			case 14:
				return 500000L;
			case 15:
				return 1000000L;
			default:
				return 0L;
		}
	}

	/**
	 * Restores all buttons first, then hides each lifeline that is already spent.
	 */
	private final void resetTimers() {
		GameScreen gameScreen = logic.getGameScreen();
		gameScreen.getHeader().setGameShowColors();
		if (!hasAudience) {
			GameScreen gameScreen2 = logic.getGameScreen();
			gameScreen2.getHeader().dimGameShowButtons();
		}
		if (!hasFifty) {
			GameScreen gameScreen3 = logic.getGameScreen();
			gameScreen3.getHeader().dimGuessTwiceButton();
		}
		if (!hasPhone) {
			GameScreen gameScreen4 = logic.getGameScreen();
			gameScreen4.getHeader().dimPassButton();
		}
	}

	private final void startTimer(String result, long timeMs) {
		final Function1 function1 = new Function1() {
            public void onTimeout(Object obj) {
                logic.endGameShow();
            }

			@Override
			public Object invoke(Object obj) {
                onTimeout(obj);
				return Unit.INSTANCE;
			}

		};

		// The dialog is built once and reused, so later calls only update its result and time. Its
		// timeout resets the game to endless.
		if (timer == null) {
			timer = new GameShowDialog(logic, function1);
		}
		GameShowDialog gameShowDialog = timer;
		gameShowDialog.setResult(result, timeMs);
		GameShowDialog gameShowDialog2 = timer;
		gameShowDialog2.show();
	}

	public final void cancelTimer() {
		if (timer == null) {
			return;
		}
		GameShowDialog gameShowDialog = timer;
		gameShowDialog.hide();
	}

	public final int getRound() {
		return level;
	}

	public final GameLogic getLogic() {
		return logic;
	}

	/**
	 * True only while the dialog is showing.
	 */
	public final boolean isTimerRunning() {
		boolean running;
		if (timer == null) {
			running = false;
		} else {
			GameShowDialog gameShowDialog = timer;
			running = gameShowDialog.isShowing();
		}
		return running;
	}

	public final boolean isFiftyUsed() {
		return fiftyUsed;
	}

	public final boolean isGameOver() {
		return gameOver;
	}

	/**
	 * Each lifeline works once per round and returns false when already spent.
	 */
	public final boolean useAudience() {
		if (!hasAudience) {
			return false;
		}
		audienceUsed = true;
		hasAudience = false;
		logic.fillAnswerOptions();
		return true;
	}

	public final boolean useFifty() {
		if (!hasFifty) {
			return false;
		}
		// Only flags change here, and no buttons are updated.
		fiftyUsed = true;
		hasFifty = false;
		return true;
	}

	public final boolean usePhone() {
		if (!hasPhone) {
			return false;
		}
		hasPhone = false;
		GameScreen gameScreen = logic.getGameScreen();
		gameScreen.getHeader().dimPassButton();
		// Flagged before the delayed advance, so the next question is freshly loaded.
		logic.setNeedsNewQuestion(true);
		logic.highlightCorrect();
        RoundController roundController = this;
        // Move on to the next question after a short pause.
        new Handler(Looper.getMainLooper()).postDelayed(() -> roundController.logic.advanceToNextQuestion(0, false), 1000L);

		return true;
	}

	public final void answer(boolean correct) {
		waiting = false;
		resetTimers();
		// A wrong answer leaves the level unchanged, so the prize is that of the level reached.
		if (!correct) {
			GameScreen gameScreen = logic.getGameScreen();
			gameScreen.getHeader().updateGameShowScore(roundDelayMillis());
			startTimer("FAILURE", roundDelayMillis());
			return;
		}
		// The level rises before the prize is computed, so it is the new level's prize.
		// Reaching 15 ends the run with SUCCESS instead of another question.
		level++;
		GameScreen gameScreen2 = logic.getGameScreen();
		gameScreen2.getHeader().updateGameShowScore(roundDelayMillis());
		if (level >= 15) {
			SoundPlayer scoreTracker = logic.getSoundPlayer();
			if (scoreTracker != null) {
				scoreTracker.playSoundIfEnabled(SoundPlayer.SoundType.PIANOWIN);
			}
			startTimer("SUCCESS", roundDelayMillis());
		} else {
			logic.advanceToNextQuestion(0, true);
		}
	}

	public final void resetRound() {
		hasAudience = true;
		hasPhone = true;
		hasFifty = true;
		gameOver = false;
		resetFlags();
		GameScreen gameScreen = logic.getGameScreen();
		gameScreen.getHeader().setGameShowColors();
	}

	public final void resetFlags() {
		fiftyUsed = false;
		waiting = false;
		timerPaused = false;
		audienceUsed = false;
	}

	/**
	 * Guess twice is armed (useFifty) and not yet spent on an answer: GameLogic then keeps the
	 * answer buttons enabled and, on a wrong answer, lets the player answer again.
	 */
	public final boolean isActive() {
		return fiftyUsed;
	}

	/**
	 * An answer was given: an armed guess twice is spent on it.
	 */
	public final void onAnswered() {
		fiftyUsed = false;
	}

	public final void setWaiting(boolean waiting) {
		this.waiting = waiting;
	}

	/**
	 * True while the second answer of a guess twice is awaited.
	 */
	public final boolean allowsAnswer() {
		return waiting;
	}

	public final void setGameOver(boolean z) {
		gameOver = z;
	}

	public final void restart() {
		// resetRound does not touch level, so it is set to 0 separately before the first question
		// is requested.
		resetRound();
		level = 0;
		GameScreen gameScreen = logic.getGameScreen();
		gameScreen.getHeader().showGameShowMode();
		logic.setNeedsNewQuestion(true);
		logic.advanceToNextQuestion(0, false);
	}

	public static final class Companion {
		private Companion() {
		}
	}
}
