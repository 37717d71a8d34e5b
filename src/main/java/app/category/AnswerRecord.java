/*
 * Records one answered question together with how the player's rating and the question's rating
 * change because of it. A record built from a question starts with initQuestion; evaluateSuccess
 * or evaluateFail then sets the outcome and runs the rating steps in a fixed order, stores the
 * record through insertPlay on a new thread and calls back. Loader goes the other way, rebuilding
 * records from stored rows and keeping one per question key. The static ceiling of 2400 is shared
 * by the rating clamp and the delta text.
 */
package app.category;

import android.database.Cursor;

import com.selnevik.quiz.MGame.GameLogic;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

import app.core.AppPreferences;
import app.core.AppSettings;
import app.core.AppUtils;
import app.core.QuizDatabase;
import app.core.RatingCalculator;

public final class AnswerRecord {

  public static final Loader LOADER = new Loader(null);
  /**
   * Rating threshold: below it each scored answer moves the rating by at least two points and
   * formatDelta shows whole numbers; above it the change is shown with one decimal.
   */
  private static double ceiling = 2400;
  /**
   * US locale with exactly one fraction digit, so the decimal delta reads like 3.0 or -1.5 with a
   * dot.
   */
  private NumberFormat numberFormat;
  private Question question;
  private QuizDatabase dbHelper;
  private AppPreferences session;
  private Function1 callback;
  private String rowId = "";
  private String note = "";
  private int solvedSeconds;
  private double newRating = -1;
  private double oldUserRating;
  private double userRatingDelta;
  private double kFactor = 20.0;
  /**
   * Question rating used in the calculation; a stored rating of 0 is replaced by 1400 in
   * initQuestion.
   */
  private int questionRating;
  private int newQuestionRating;
  private int ratingChange;
  private int newProgScore;
  private boolean repeatedIncorrect;
  private Outcome result;
  /**
   * Set to 1 for a placeholder question, or when the answered question was already seen or
   * bookmarked.
   */
  private int repeated;
  private boolean wasSeen;
  private boolean isWeekly;
  private int serverCode;
  private int sentToServer;
  // Set only by the rating import from the other edition (MyDataTransferReceiver).
  private long date;
  private int difficulty;
  private int attempts;
  private int daysPlayed;

  /**
   * The question may be null, in which case initQuestion substitutes a blank Question with cloud
   * id -1.
   */
  public AnswerRecord(Question question, double oldRating, QuizDatabase dbHelper, AppPreferences session, Function1 callback) {
    this.question = question;
    this.dbHelper = dbHelper;
    this.session = session;
    this.oldUserRating = oldRating;
    this.callback = callback;
    this.numberFormat = NumberFormat.getInstance(Locale.US);
    Intrinsics.checkNotNull(this.numberFormat);
    this.numberFormat.setMaximumFractionDigits(1);
    NumberFormat numberFormat = this.numberFormat;
    Intrinsics.checkNotNull(numberFormat);
    numberFormat.setMinimumFractionDigits(1);
    this.initQuestion();
  }

  /**
   * Must run before any rating step, since refreshFlags later requires a non-null question.
   */
  public final void initQuestion() {
    Question question = this.question;
    if (question == null) {
      question = new Question();
      this.question = question;
      Intrinsics.checkNotNull(question);
      question.setCloudId(-1L);
      this.repeated = 1;
    }

    Question question2 = this.question;
    Intrinsics.checkNotNull(question2);
    this.questionRating = question2.getRating();
    Question question3 = this.question;
    Intrinsics.checkNotNull(question3);
    if (question3.getRating() == 0) {
      this.questionRating = 1400;
    }

    this.adjustOldRating();
  }

  /**
   * Replaces only an old rating of 100 or less: below level 5 it becomes 1200; otherwise the last
   * rating from the database is used, lifted to 400 plus randomInRange(0, 50) when that is 400 or
   * less. A rating above 100 is left alone, so repeated calls change nothing.
   */
  private void adjustOldRating() {
    if (this.oldUserRating <= (double) 100) {
      if (AppSettings.instance.getLevelNumber() < 5) {
        this.oldUserRating = (double) 1200;
      } else {
        QuizDatabase dbHelper = this.dbHelper;
        Intrinsics.checkNotNull(dbHelper);
        this.oldUserRating = dbHelper.getLastUserRating();
        if (this.oldUserRating <= (double) 400) {
          this.oldUserRating = (double) 400 + AppUtils.INSTANCE.randomInRange(0, 50);
        }
      }
    }
  }

  /**
   * Signed change used by formatDelta above the ceiling; call it after newRating is final, as
   * recalculate and fromCursor do.
   */
  public final void computeDelta() {
    this.userRatingDelta = this.newRating - this.oldUserRating;
  }

  /**
   * The result must be set before calling, since both scores passed to the calculator come from
   * it.
   */
  public final void computeNewRating(GameLogic.GameMode mode) {
    this.adjustOldRating();
    this.refreshFlags();
    boolean preferNormalCalculation = mode == GameLogic.GameMode.Category;
    boolean headToHead = false;
    if (this.question != null) {
      Question question = this.question;
      Intrinsics.checkNotNull(question);
      headToHead = question.isHeadToHead();
    }

    RatingCalculator calculator = RatingCalculator.INSTANCE;
    double minimumChange = (double) 2;
    AppSettings settings = AppSettings.instance;
    // Only Category mode asks for the normal calculation; rated and head-to-head questions pass
    // their own flags.
    this.newRating = calculator.calculate(this.oldUserRating, (double) this.questionRating, this.getOutcomeValue(), settings.getLevelNumber(), this.isRated(), preferNormalCalculation, headToHead);
    this.kFactor = calculator.getDefaultKFactor();
    // Below the ceiling the rating always moves by at least two points.
    if (this.newRating < ceiling) {
      // E.g. old 1500 and a success computed as 1501 becomes 1502; a fail computed as 1499 becomes
      // 1498.
      if (this.result == Outcome.SUCCESS && this.newRating - minimumChange < this.oldUserRating) {
        this.newRating = this.oldUserRating + minimumChange;
      } else if (this.result == Outcome.FAIL && this.newRating + minimumChange > this.oldUserRating) {
        this.newRating = this.oldUserRating - minimumChange;
      }
    }

    // The bookmarked case overrides the two-point clamp above and takes precedence over the seen
    // case; it passes the change left after that clamp, with 5 as the extra loss on a fail.
    if (this.repeatedIncorrect) {
      this.newRating = this.applyWasSeen(this.newRating - this.oldUserRating, this.result, this.oldUserRating, 5);
    } else if (this.wasSeen && this.question != null) {
      Question seenQuestion = this.question;
      Intrinsics.checkNotNull(seenQuestion);
      if (seenQuestion.isHeadToHead()) {
        if (this.result == Outcome.SUCCESS) {
          this.newRating = this.oldUserRating;
        } else if (this.result == Outcome.FAIL) {
          this.newRating = this.oldUserRating - 3;
        }
      }
    }

    // Floor applied after every adjustment, so no computed rating ends below 200.
    if (this.newRating < (double) 200) {
      this.newRating = (double) 200 + AppUtils.INSTANCE.randomInRange(0, 10);
    }

    // The question's change uses swapped roles: the question's rating against the user's old
    // rating, scored with getFailFactor so a user fail counts as a question win, then reduced by
    // the current question rating and rounded.
    int ratingDelta = MathKt.roundToInt(calculator.calculate((double) this.questionRating, this.oldUserRating, this.getFailFactor(), settings.getLevelNumber(), false, false, false) - (double) this.questionRating);
    this.ratingChange = ratingDelta;
  }

  /**
   * Maps the result to 1, -1, or 0 when no result is set, for the settings simulation.
   */
  public final void updateRatingChanges(GameLogic.GameMode mode) {
    Intrinsics.checkNotNullParameter(mode, "mode");
    int outcome;
    if (this.result == Outcome.FAIL) {
      outcome = -1;
    } else if (this.result == Outcome.SUCCESS) {
      outcome = 1;
    } else {
      outcome = 0;
    }

    this.refreshFlags();
    Question question = this.question;
    // Bookmarked or missing questions skip the simulation, leaving newProgScore and
    // newQuestionRating as they were; the simulation reads the question's stored rating, not the
    // 1400 fallback in questionRating.
    if (question != null && !question.isBookmarked()) {
      AppSettings settings = AppSettings.instance;
      boolean categoryMode = mode == GameLogic.GameMode.Category;
      this.newProgScore = settings.simulateExample(outcome, question.getRating(), categoryMode, this.dbHelper);
      this.newQuestionRating = settings.simulate(outcome, question.getRating(), categoryMode, this.dbHelper);
    }
  }

  /**
   * Order matters: the delta needs the final newRating, and the background store reads every value
   * set by the earlier steps.
   */
  private void recalculate(GameLogic host) {
    this.computeNewRating(host.getCurrentGameMode());
    this.computeDelta();
    this.updateRatingChanges(host.getCurrentGameMode());
    this.updateInBackground();
  }

  /**
   * Returns as soon as the rating is computed; the database write and callback happen later on
   * another thread.
   */
  public final double evaluateSuccess(GameLogic host) {
    Intrinsics.checkNotNullParameter(host, "logic");
    this.result = Outcome.SUCCESS;
    this.recalculate(host);
    return this.newRating;
  }

  public final double evaluateFail(GameLogic host) {
    Intrinsics.checkNotNullParameter(host, "logic");
    this.result = Outcome.FAIL;
    this.recalculate(host);
    return this.newRating;
  }

  /**
   * 0 on success and 1 on fail: the score seen from the question's side.
   */
  private double getFailFactor() {
    return (double) 1 - this.getOutcomeValue();
  }

  /**
   * 1 unless the result is FAIL, so an unset result counts as a success.
   */
  private double getOutcomeValue() {
    return this.result == Outcome.FAIL ? (double) 0 : (double) 1;
  }

  /**
   * At or below the ceiling both ratings are rounded first, e.g. 1500.4 to 1502.6 gives 1500 and
   * 1503, so "+3"; no change shows as "+0". Negative values carry their own minus sign, so the
   * prefix stays empty.
   */
  public final String formatDelta() {
    int rounded = MathKt.roundToInt(this.newRating) - MathKt.roundToInt(this.oldUserRating);
    String prefix;
    // Above the ceiling the sign follows the exact delta instead, so it agrees with the decimal
    // shown.
    if (this.newRating > ceiling ? this.userRatingDelta < 0 : rounded < 0) {
      prefix = "";
    } else {
      prefix = "+";
    }

    // Above the ceiling the exact delta is shown with one decimal.
    return this.newRating > ceiling ? prefix + this.numberFormat.format(this.userRatingDelta) : prefix + rounded;
  }

  public static final double getCeiling() {
    return ceiling;
  }

  /**
   * Halves the change and rounds it; on a fail it subtracts minimumDelta and forces any
   * non-negative result to -1, so a seen fail always lowers the rating. E.g. diff 8 on a success
   * gives original + 4; diff -8 on a fail gives -4 - 5, so original - 9.
   */
  private double applyWasSeen(double diff, Outcome result, double original, int minimumDelta) {
    AppUtils utils = AppUtils.INSTANCE;
    utils.logDebug("||||||||WAS SEEN||||| diff: " + diff);
    double newDiff = (double) MathKt.roundToInt(diff / (double) 2);
    if (result == Outcome.FAIL) {
      newDiff -= (double) minimumDelta;
      if (newDiff >= (double) 0) {
        newDiff = (double) -1;
      }
    }

    utils.logDebug("||||||||WAS SEEN||||| newDiff: " + newDiff);
    return original + newDiff;
  }

  /**
   * Sets repeated before the thread starts, so the stored row includes it.
   */
  private void updateInBackground() {
    if (this.isRated()) {
      this.repeated = 1;
    }

    // Stores the record off the calling thread and then notifies the callback.
    (new Thread((Runnable)(new Runnable() {
      public final void run() {
        AppPreferences session = AnswerRecord.this.session;
        // Server code comes from the session level at store time, or 0 without a session.
        AnswerRecord.this.serverCode = session != null ? session.getLevel() : 0;
        QuizDatabase dbHelper = AnswerRecord.this.dbHelper;
        // With no database or a closed one the record is neither stored nor reported; otherwise
        // the callback runs on this background thread with a null argument.
        if (dbHelper != null && dbHelper.isDatabaseOpen()) {
          QuizDatabase database = AnswerRecord.this.dbHelper;
          Intrinsics.checkNotNull(database);
          database.insertPlay(AnswerRecord.this);
          Function1 callback = AnswerRecord.this.callback;
          if (callback != null) {
            callback.invoke(null);
          }
        }
      }
    }))).start();
  }

  /**
   * Rated means the question was seen or bookmarked; a null question is never rated.
   */
  private boolean isRated() {
    Question question = this.question;
    boolean rated = false;
    if (question != null) {
      Intrinsics.checkNotNull(question);
      if (question.isSeen() || question.isBookmarked()) {
        rated = true;
      }
    }

    return rated;
  }

  /**
   * Mirrors the question's flags: bookmarked sets repeatedIncorrect and seen sets wasSeen. The
   * question must not be null, or the checkNotNull call throws.
   */
  private void refreshFlags() {
    Question question = this.question;
    boolean repeated = false;
    if (question != null) {
      Intrinsics.checkNotNull(question);
      if (question.isBookmarked()) {
        repeated = true;
      }
    }

    this.repeatedIncorrect = repeated;
    question = this.question;
    Intrinsics.checkNotNull(question);
    this.wasSeen = question.isSeen();
  }

  public final void setServerCode(int value) {
    this.serverCode = value;
  }

  public final void setDateNow() {
    this.date = System.currentTimeMillis();
  }

  public final void setDifficulty(int value) {
    this.difficulty = value;
  }

  public final void setAttempts(int value) {
    this.attempts = value;
  }

  public final void setDaysPlayed(int value) {
    this.daysPlayed = value;
  }

  public final void setNewRating(double value) {
    this.newRating = value;
  }

  public final void setOldUserRating(double value) {
    this.oldUserRating = value;
  }

  public final void setOldQuestionRating(int value) {
    this.questionRating = value;
  }

  public final void setNewQuestionRating(int value) {
    this.newQuestionRating = value;
  }

  public final void setKFactor(double value) {
    this.kFactor = value;
  }

  public final void setNewProgScore(int value) {
    this.newProgScore = value;
  }

  public final void setQuestion(Question question) {
    this.question = question;
  }

  public final void setRatingChange(int value) {
    this.ratingChange = value;
  }

  public final void setRepeatedIncorrect(boolean value) {
    this.repeatedIncorrect = value;
  }

  public final void setWasSeen(boolean value) {
    this.wasSeen = value;
  }

  public final void setRepeated(int value) {
    this.repeated = value;
  }

  public final void setWeekly(boolean value) {
    this.isWeekly = value;
  }

  public final void setSolvedSeconds(int value) {
    this.solvedSeconds = value;
  }

  public final void setResult(Outcome result) {
    this.result = result;
  }

  public final void setId(String value) {
    Intrinsics.checkNotNullParameter(value, "<set-?>");
    this.rowId = value;
  }

  public final Question getQuestion() {
    return this.question;
  }

  public final double getNewRating() {
    return this.newRating;
  }

  public final double getOldUserRating() {
    return this.oldUserRating;
  }

  public final int getOldQuestionRating() {
    return this.questionRating;
  }

  public final int getNewQuestionRating() {
    return this.newQuestionRating;
  }

  public final double getKFactor() {
    return this.kFactor;
  }

  public final int getNewProgScore() {
    return this.newProgScore;
  }

  public final int getRatingChange() {
    return this.ratingChange;
  }

  public final boolean isRepeatedIncorrect() {
    return this.repeatedIncorrect;
  }

  public final Outcome getResult() {
    return this.result;
  }

  public final String getId() {
    return this.rowId;
  }

  public final int getRepeated() {
    return this.repeated;
  }

  public final int getSolvedSeconds() {
    return this.solvedSeconds;
  }

  public final boolean isWasSeen() {
    return this.wasSeen;
  }

  public final int getServerCode() {
    return this.serverCode;
  }

  /**
   * 0 until markListSent: a new record is stored unsent.
   */
  public final int getSentToServer() {
    return this.sentToServer;
  }

  /**
   * Used by Loader; leaves the question unset and skips initQuestion, so all values come from the
   * setters.
   */
  public AnswerRecord() {
    this.numberFormat = NumberFormat.getInstance(Locale.US);
    Intrinsics.checkNotNull(this.numberFormat);
    this.numberFormat.setMaximumFractionDigits(1);
    NumberFormat numberFormat = this.numberFormat;
    Intrinsics.checkNotNull(numberFormat);
    numberFormat.setMinimumFractionDigits(1);
  }

  public static final class Loader {

    /**
     * Reads from the cursor's current position to the end and closes it; a null cursor gives an
     * empty list. Rows without a question or a valid key are dropped, and for a repeated key only
     * the first row is kept.
     */
    public final List<AnswerRecord> loadAll(QuizDatabase dbHelper) {
      Intrinsics.checkNotNullParameter(dbHelper, "dbHelper");
      List<AnswerRecord> all = new ArrayList<>();
      Cursor cursor = dbHelper.getUnsentLogs("500");
      if (cursor != null) {
        while (!cursor.isAfterLast()) {
          AnswerRecord record = this.fromCursor(cursor, dbHelper);
          if (record.getQuestion() != null && record.getQuestion() != null) {
            AppUtils utils = AppUtils.INSTANCE;
            Question question = record.getQuestion();
            Intrinsics.checkNotNull(question);
            if (utils.isValidString(question.getKey()) && !this.isDuplicate(record, all)) {
              all.add(record);
            }
          }

          cursor.moveToNext();
        }

        cursor.close();
      }

      return all;
    }

    /**
     * Expects the cursor on a row with every named column; getColumnIndexOrThrow throws when one
     * is missing.
     */
    public final AnswerRecord fromCursor(Cursor c, QuizDatabase mDbHelper) {
      Intrinsics.checkNotNullParameter(c, "c");
      Intrinsics.checkNotNullParameter(mDbHelper, "mDbHelper");
      AnswerRecord record = new AnswerRecord();
      String id = c.getString(c.getColumnIndexOrThrow("_id"));
      Intrinsics.checkNotNullExpressionValue(id, "c.getString(c.getColumnI…OrThrow(DBAdapter.ROWID))");
      record.setId(id);
      record.setQuestion(mDbHelper.getQuestionByCloudId(c.getLong(c.getColumnIndexOrThrow("question_id"))));
      record.setOldUserRating(c.getDouble(c.getColumnIndexOrThrow("oldUserRating")));
      record.setNewRating(c.getDouble(c.getColumnIndexOrThrow("newUserRating")));
      record.setNewProgScore(c.getInt(c.getColumnIndexOrThrow("newProgScore")));
      // Computed right after both ratings are set, so userRatingDelta matches the stored pair.
      record.computeDelta();
      record.setOldQuestionRating(c.getInt(c.getColumnIndexOrThrow("oldQuestionRating")));
      record.setRatingChange(c.getInt(c.getColumnIndexOrThrow("qRatingChange")));
      record.setSolvedSeconds(c.getInt(c.getColumnIndexOrThrow("solvedSeconds")));
      int kFactorIndex = c.getColumnIndexOrThrow("kfactor");
      if (kFactorIndex >= 0) {
        c.getType(kFactorIndex);
        double value = c.getDouble(c.getColumnIndexOrThrow("kfactor"));
        record.setKFactor(value);
      }

      AppUtils utils = AppUtils.INSTANCE;
      record.setRepeatedIncorrect(utils.isFirstValue(c.getInt(c.getColumnIndexOrThrow("repeatedIncorrectd"))));
      record.setWasSeen(utils.isFirstValue(c.getInt(c.getColumnIndexOrThrow("wasSeen"))));
      record.setWeekly(utils.isFirstValue(c.getInt(c.getColumnIndexOrThrow("isWeekly"))));
      String result = c.getString(c.getColumnIndexOrThrow("result"));
      Intrinsics.checkNotNullExpressionValue(result, "result");
      record.setResult(this.parseResult(result));
      return record;
    }

    /**
     * Blank text or a name matching no Outcome constant yields SUCCESS; the valueOf failure is
     * only printed.
     */
    private final AnswerRecord.Outcome parseResult(String rawResult) {
      AnswerRecord.Outcome outcome;
      if (AppUtils.INSTANCE.isValidString(rawResult)) {
        try {
          outcome = AnswerRecord.Outcome.valueOf(rawResult);
        } catch (Exception e) {
          e.printStackTrace();
          outcome = AnswerRecord.Outcome.SUCCESS;
        }
      } else {
        outcome = AnswerRecord.Outcome.SUCCESS;
      }

      return outcome;
    }

    /**
     * Linear scan by question key, so loadAll grows quadratically with the row count; entries
     * whose own key is invalid never match.
     */
    private final boolean isDuplicate(AnswerRecord record, List all) {
      for (AnswerRecord it : (List<AnswerRecord>) all) {
        if (it.getQuestion() != null && it.getQuestion() != null) {
          AppUtils utils = AppUtils.INSTANCE;
          Question existing = it.getQuestion();
          Intrinsics.checkNotNull(existing);
          if (utils.isValidString(existing.getKey())) {
            Question current = it.getQuestion();
            Intrinsics.checkNotNull(current);
            String key = current.getKey();
            Question other = record.getQuestion();
            Intrinsics.checkNotNull(other);
            if (Intrinsics.areEqual(key, other.getKey())) {
              return true;
            }
          }
        }
      }

      return false;
    }

    public final double getCeiling() {
      return AnswerRecord.ceiling;
    }

    private Loader() {
    }

    public Loader(DefaultConstructorMarker marker) {
      this();
    }
  }

  /**
   * Stored by name in the result column and read back with valueOf, so renaming a constant turns
   * old rows into SUCCESS.
   */
  public enum Outcome {
    SUCCESS,
    FAIL;

    private Outcome() {
    }
  }
}
