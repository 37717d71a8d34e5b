/*
 * Replays questions through the real rating code, in debug mode only, to show how a player of a
 * chosen strength moves the rating. simulate draws questions from a QuestionPreparer. For each
 * one, simulateQuestion uses a per-strength check to decide right or wrong and lets AnswerRecord
 * compute the new rating. It writes that rating to AppSettings and reads it back into its own
 * userRating field. Each step also updates the category counters, the level counter and the
 * question's status in the database, so a run changes stored and process-wide state, not just this
 * object.
 */
package app.core;

import app.category.AnswerCounter;
import app.category.AnswerRecord;
import app.category.Question;

import com.selnevik.quiz.MGame.GameLogic;
import com.selnevik.quiz.MGame.QuestionPreparer;

import kotlin.jvm.functions.Function0;

import java.util.ArrayList;
import java.util.List;

public final class Simulator {

    /**
     * Chooses which check in simulateQuestion decides each answer. VeryStrong answers every
     * question right, and so does Perfect through isPerfectFeasible.
     */
    public enum Strength {
        UltraWeak,
        Weak,
        Medium,
        Strong,
        VeryStrong,
        Perfect
    }

    /**
     * One simulated answer: simulate stores the rating before the answer with setTime and the
     * rating after it with setRating.
     */
    public final class SimulationRecord {

        private Question question;
        private AnswerRecord.Outcome outcome;

        private double time;
        private double rating;
        public SimulationRecord() {
            super();
            this.outcome = AnswerRecord.Outcome.FAIL;
        }

        public final void setRating(double rating) {
            this.rating = rating;
        }

        public final void setTime(double time) {
            this.time = time;
        }

        public final void setQuestion(Question question) {
            this.question = question;
        }
    }

    public Simulator(GameLogic logic) {
        this.logic = logic;
        // Used only until simulate loads the database's last user rating.
        this.userRating = 1200.0;
        this.records = new ArrayList<>();
    }

    /**
     * Questions rated below 850 always succeed. Above that, a random roll must land at or below
     * 10, and each higher rating band shifts the roll range up, so fewer rolls pass.
     */
    private boolean isMediumFeasible(int qRating) {
        boolean feasible;
        decide: {
            if (qRating < 850) {
                feasible = true;
            } else {
                int roll;
                if (qRating > 1600) {
                    roll = AppUtils.INSTANCE.randomInRange(10, 13);
                } else if (qRating > 1400) {
                    roll = AppUtils.INSTANCE.randomInRange(9, 13);
                } else if (qRating > 1200) {
                    roll = AppUtils.INSTANCE.randomInRange(8, 12);
                } else {
                    roll = AppUtils.INSTANCE.randomInRange(7, 11);
                }

                if (roll <= 10) {
                    feasible = true;
                    break decide;
                }

                feasible = false;
            }
        }

        return feasible;
    }

    private boolean isPerfectFeasible(int qRating) {
        return true;
    }

    /**
     * Below 1000 this always succeeds. From 1000 to 1799 the roll range starts at 0 and never goes
     * above 4, so only a roll of 0 fails; for example, a 1500 question rolls in (0, 3). From 1800
     * up the range starts at 5, so only a roll of exactly 5 passes, and the wider upper bounds
     * make that rarer.
     */
    private boolean isStrongFeasible(int qRating) {
        boolean feasible;
        if (qRating < 1000) {
            feasible = true;
        } else {
            int roll;
            if (qRating < 1400) {
                roll = AppUtils.INSTANCE.randomInRange(0, 4);
            } else if (qRating < 1600) {
                roll = AppUtils.INSTANCE.randomInRange(0, 3);
            } else if (qRating < 1800) {
                roll = AppUtils.INSTANCE.randomInRange(0, 2);
            } else if (qRating < 2000) {
                roll = AppUtils.INSTANCE.randomInRange(5, 7);
            } else if (qRating < 2200) {
                roll = AppUtils.INSTANCE.randomInRange(5, 8);
            } else if (qRating < 2400) {
                roll = AppUtils.INSTANCE.randomInRange(5, 9);
            } else {
                roll = AppUtils.INSTANCE.randomInRange(5, 10);
            }

            if (roll == 0) {
                feasible = false;
            } else {
                feasible = roll <= 5;
            }
        }

        return feasible;
    }

    /**
     * Questions below 850 always succeed; harder ones succeed only when the roll in (1, 4) equals
     * 1.
     */
    private boolean isWeakFeasible(int qRating) {
        int rr = 1;

        boolean ss = false;
        if (qRating < 850) {
            ss = true;
        } else {
            int r = AppUtils.INSTANCE.randomInRange(rr, 4);
            if (   r == rr ) {
                ss = true;
            }
        }

        return ss;
    }

    /**
     * Answers one question. The chosen strength check picks right or wrong, AnswerRecord computes
     * the new rating, and then the rating, category counter, level counter and question status are
     * all updated. A null question is logged and returns before any of that.
     */
    private void simulateQuestion(Question q, Strength strength) {
        if(q == null) {
            AppUtils.INSTANCE.logDebug("QUESTION IS NULL");
            return;
        }
        AppUtils.INSTANCE.logDebug("___________Question RATING "+q.getRating());
        // The AnswerRecord is built from this simulator's own copy of the rating, not the one in
        // AppSettings.
        double rating = this.userRating; QuizDatabase questionDb = this.logic.getQuestionDb(); AppPreferences settings = this.logic.getUserSettings();
        AnswerRecord ar = new AnswerRecord(q, rating, questionDb, settings, null);
        boolean b = false;

                if(strength == Strength.UltraWeak) {
            b = isUltraWeakFeasible(q.getRating()); //Q strength
        } else if (strength == Strength.Weak) {
            b = this.isWeakFeasible(q.getRating()); //Q strength
        } else if(strength == Strength.Medium) {
            b = this.isMediumFeasible(q.getRating()); //Q strength
        } else if (strength == Strength.Strong) {
            b = this.isStrongFeasible(q.getRating()); //Q strength
        } else if (strength == Strength.VeryStrong) {
            b = true;
        } else if (strength == Strength.Perfect) {
            b = this.isPerfectFeasible(q.getRating()); //Q strength
        }


        if (b) {
            rating = ar.evaluateSuccess(this.logic);
            // The new rating goes to AppSettings here and is read back at the end of the method,
            // so both copies agree before the next question.
            AppSettings.instance.setUserRating(rating);
            AppSettings.instance.addAnswer(q.getCategory(), AnswerCounter.AnswerType.Correct);
        } else {
            rating = ar.evaluateFail(this.logic);

            AppSettings.instance.setUserRating(rating);
            AppSettings.instance.addAnswer(q.getCategory(), AnswerCounter.AnswerType.Wrong);
        }

        AppSettings settingsInstance = AppSettings.instance;
        // Counts every simulated answer, right or wrong, on the shared level counter.
        settingsInstance.setLevelNumber(settingsInstance.getLevelNumber() + 1);

        this.userRating =  settingsInstance.getUserRating();

        QuizDatabase s = this.logic.getQuestionDb();
        if(s != null) {
            // Marks the question as done in the database, together with whether it was answered
            // right.
            s.updateQuestionStatus("done", q.getCloudId(), b);
        }

    }

    /**
     * Runs up to repeat questions at the given strength. Outside debug mode it returns at once and
     * never invokes doneCallback. Tips are switched off for the run and back on afterwards, and
     * the callback runs only after that.
     */
    public final void simulate(int repeat, Strength strength, int debugLevel, Function0 doneCallback) {
        if (!AppUtils.INSTANCE.isDebugMode()) {
            return;
        }

        AppSettings.instance.setShowTips(false);
        QuizDatabase questionDb = this.logic.getQuestionDb();
        this.userRating = questionDb.getLastUserRating();
        this.records = new ArrayList<>();
        List qLOG = new ArrayList<>();

        // Fixed round size for the run, left in AppSettings afterwards.
        AppSettings.instance.setQuestionCount(12);

        GameLogic gameLogic = this.logic;
        questionDb = gameLogic.getQuestionDb();
        QuestionPreparer qp = new QuestionPreparer(gameLogic, questionDb);
        qp.setStatusFilter(QuestionPreparer.StatusFilter.NONE);
        double lastRound = this.userRating;


        for(int r = 0; r < repeat; ++r) {
            double ratingBefore = this.userRating;
            // Splits the run into blocks of ten. r % 10 == 0 captures the rating at the block
            // start, and r % 10 == 9 records a drop of more than 300. For example, a block
            // starting at 1500 and ending at 1150 adds its last index to qLOG, since 1150 + 300 <
            // 1500.
            int newLevel = r % 10;
            if (newLevel == 0) {
                lastRound = ratingBefore;
            }

            if (r % 100 == 0) {
                AppUtils.INSTANCE.logDebug("ooo SIMUL i: " + r);
            }

            Question q = qp.nextQuestion();
            this.simulateQuestion(q, strength);
            SimulationRecord sr = new SimulationRecord();
            sr.setQuestion(q);
            sr.setTime(ratingBefore);
            sr.setRating(this.userRating);

            this.records.add(sr);
            if (newLevel == 9 && this.userRating + (double)300 < lastRound) {
                qLOG.add(r);
            }

            // Perfect would otherwise keep raising the rating until repeat runs out, so the run
            // stops once the rating exceeds 1,000,000.
            if (strength == Strength.Perfect && this.userRating > 1000000) {
                break;
            }

            // Debug level 1 refreshes the header rating bars and dumps the questions every 500
            // answers. It also ends the run once the preparer reports it is done.
            if (debugLevel == 1) {
                if(r%500 == 0) {
                    if (this.logic.getGameScreen() != null) {
                        this.logic.getGameScreen().getHeader().updateRatingBars(this.userRating);
                    }
                    AppUtils.INSTANCE.logDebug("eee SIMUL run debug: "+r + " rating: " + this.userRating);
                    QuizDatabase db = this.logic.getQuestionDb();
                    if(db != null) {
                        db.debugDumpQuestions();
                    }
                }
                if(qp.isDone()) {
                    AppUtils.INSTANCE.logDebug("eee SIMUL: ARE ALL QUESTIONS GONE THRU i: "+r + ", userRating: " + this.userRating);
                    QuizDatabase db = this.logic.getQuestionDb();
                    if(db != null) {
                        db.debugDumpQuestions();
                    }
                    break;
                }
            }
        }

        AppSettings.instance.setShowTips(true);
        if(doneCallback != null) {
            doneCallback.invoke();
        }
    }

    /**
     * Ignores the question's rating and uses the player's rating in AppSettings. Above 1400 a roll
     * in (1, 8) must be 1; otherwise a roll in (1, 4) must be at most 2.
     */
    public boolean isUltraWeakFeasible(int qRating) {
        double currentRating = AppSettings.instance.getUserRating();
        boolean feasible = false;
        if (currentRating > 1400.0D) {
            int r = AppUtils.INSTANCE.randomInRange(1, 8);
            if (r == 1) {
                feasible = true;
            }
        } else   {
            int r = AppUtils.INSTANCE.randomInRange(1, 4);
            if (r <= 2) {
                feasible = true;
            }
        }

        return feasible;
    }

    private GameLogic logic;
    private double userRating;
    private List<SimulationRecord> records;
}
