/*
 * Keeps answer counts for one category and sums the counts for one broad category into an
 * AnswerCounter. Labels are matched to the broad category through Category.helper.belongsTo.
 */
package app.category;

import java.util.List;

public final class CategoryTally {

	public static final TallyCompanion Companion = new TallyCompanion();
	private String label;
	private int points;
	private int misses;
	private int hits;

	/** Static form of Companion.tallyCategory, as Kotlin callers write it. */
	public static AnswerCounter tallyFor(List list, Category.BroadCategory broadCat) {
		return Companion.tallyCategory(list, broadCat);
	}

	public final String getLabel() {
		return label;
	}

	public final int getPoints() {
		return points;
	}

	public final int getMisses() {
		return misses;
	}

	public final int getHits() {
		return hits;
	}

	public final void setLabel(String str) {
		label = str;
	}

	public final void setPoints(int i) {
		points = i;
	}

	public final void setMisses(int i) {
		misses = i;
	}

	public final void setHits(int i) {
		hits = i;
	}

	public static final class TallyCompanion {
		private TallyCompanion() {
		}

		// Sums the counts of every tally whose label belongs to the given broad category.
		public final AnswerCounter tallyCategory(List list, Category.BroadCategory broadCat) {
			AnswerCounter answerCounter = new AnswerCounter();
			answerCounter.setLevel(broadCat);
			answerCounter.setTotal(0);
			answerCounter.setWrong(0);
			answerCounter.setCorrect(0);
			// Every element must be a CategoryTally, or the loop throws ClassCastException.
			for (CategoryTally categoryTally : (List<CategoryTally>) list) {
                if (Category.helper.belongsTo(broadCat, categoryTally.getLabel())) {
                    answerCounter.setTotal(answerCounter.getTotal() + categoryTally.getHits());
                    answerCounter.setWrong(answerCounter.getWrong() + categoryTally.getMisses());
                    answerCounter.setCorrect(answerCounter.getCorrect() + categoryTally.getPoints());
                }
			}
			return answerCounter;
		}
	}
}
