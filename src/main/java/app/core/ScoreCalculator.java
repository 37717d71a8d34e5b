package app.core;

/**
 * A progress score ("prog score"): it climbs with right answers, more for harder questions, and
 * slips by one on a wrong one, so a single answer moves it by at most 5 (QuizDatabase's
 * sanitizeProgress treats a bigger jump as a fault). AppSettings keeps two: the running score
 * (practiceStats) and the score within the current level (examStats).
 */
public final class ScoreCalculator {
    private int score;
    private int streak;

    /**
     * outcome is 1 for a right answer, -1 for a wrong one and 0 for anything else (no change).
     * A right answer gains 1 point per started 500 of question rating, at most 5, and only 1 in
     * category mode, where the player picks the topic.
     */
    public void update(int outcome, int questionRating, boolean categoryMode, QuizDatabase db) {
        if (outcome > 0) {
            int gain = categoryMode ? 1 : Math.min(5, Math.max(1, (questionRating + 499) / 500));
            this.score += gain;
            this.streak++;
        } else if (outcome < 0) {
            this.score = Math.max(0, this.score - 1);
            this.streak = 0;
        }
    }

    public int getScore() {
        return this.score;
    }

    public void setScore(int value) {
        this.score = value;
    }

    public int getStreak() {
        return this.streak;
    }

    public void setStreak(int value) {
        this.streak = value;
    }
}
