/*
 * Keeps running answer tallies for one broad category: record lets total grow freely but lets
 * graded answers move wrong, and correct for correct ones, only while below a cap set by total,
 * and getAccuracy turns the pair into a whole percentage. The setters load stored tallies
 * directly, without that cap.
 */
package app.category;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

public final class AnswerCounter {

  public static final CounterCompanion COMPANION = new CounterCompanion(null);
  private Category.BroadCategory level;
  private int correct;
  private int wrong;
  private int total;

  /**
   * Total only counts up total; Correct and Wrong both advance wrong (Correct also correct), but
   * only while total exceeds wrong + 1. E.g. with total 3, wrong goes 1 to 2 and then stays.
   */
  public final void record(AnswerCounter.AnswerType addType) {
    Intrinsics.checkNotNullParameter(addType, "addType");
    if (addType == AnswerCounter.AnswerType.Total) {
      ++this.total;
    } else {
      int totalq = this.total;
      if (totalq > this.wrong + 1) {
        ++this.wrong;

        if (addType == AnswerCounter.AnswerType.Correct) {
          ++this.correct;
        }
      }
    }

  }

  public final Category.BroadCategory getLevel() {
    return this.level;
  }

  public final int getCorrect() {
    return this.correct;
  }

  public final int getWrong() {
    return this.wrong;
  }

  public final int getTotal() {
    return this.total;
  }

  /**
   * Correct answers as a rounded share of wrong, which counts every graded answer; e.g. correct 3
   * and wrong 4 give 75. Zero or negative wrong yields 0 instead of dividing by zero.
   */
  public final int getAccuracy() {
    return this.wrong <= 0 ? 0 : MathKt.roundToInt((double) this.correct / this.wrong * 100.0D);
  }

  public final void setLevel(Category.BroadCategory level) {
    this.level = level;
  }

  public final void setCorrect(int correct) {
    this.correct = correct;
  }

  public final void setWrong(int wrong) {
    this.wrong = wrong;
  }

  public final void setTotal(int total) {
    this.total = total;
  }

  public static final class CounterCompanion {

    public CounterCompanion(DefaultConstructorMarker marker) {
      this();
    }

    private CounterCompanion() {
    }

  }

  /**
   * Total is a separate event kind; only Correct and Wrong are graded by record.
   */
  public static enum AnswerType {
    Correct,
    Wrong,
    Total;

  }
}
