/*
 * Tracks a run of correct answers, a hint count, consecutive errors and a ratio that starts at
 * 0.5. Each answer moves the ratio by 0.1, clamped to 0..1. A wrong answer clears the run and
 * takes back a hint, without going below zero.
 */
package app.category;

public final class ProgressMeter {
	private int correctCount;
	private int hints;
	private int errorCount;
	private float ratio = 0.5f;

	private final void notifyChanged() {
	}

	public final void onCorrect() {
		correctCount++;
		hints++;
		errorCount = 0;
		ratio += 0.1f;
		if (ratio > 1.0f) {
			ratio = 1.0f;
		}
		notifyChanged();
	}

	public final int getCorrectCount() {
		return correctCount;
	}

	/**
	 * Both bounds are inclusive.
	 */
	public final boolean isInRange(float min, float max) {
		if (ratio < min) {
			return false;
		}
		if (ratio <= max) {
			return true;
		}
		return false;
	}

	public final void reset() {
		correctCount = 0;
		hints = 0;
		errorCount = 0;
		ratio = 0.5f;
	}

	public final void setHints(int i) {
		hints = i;
	}

	public final void setRatio(float f) {
		ratio = f;
	}

	public final void onWrong() {
		correctCount = 0;
		errorCount++;
		int i = hints;
		if (i > 0) {
			hints = i - 1;
		}
		ratio -= 0.1f;
		if (ratio < 0.0f) {
			ratio = 0.0f;
		}
		notifyChanged();
	}
}
