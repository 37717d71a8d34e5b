/*
 * Holds one stored answer: when it was given, the question it was about, its outcome and the
 * verdict given. Companion.fromCursor fills a record and its Question from one query row read by
 * column position, so the query's column order must match the indexes 0 to 14 used there.
 */
package app.category;

import android.database.Cursor;

import java.util.Objects;

public final class AnswerRecord2 {

	public static final Companion Companion = new Companion();
	private long timestamp;
	private Question question;
	/**
	 * These defaults stand until fromCursor or a setter overwrites them.
	 */
	private AnswerRecord.Outcome result = AnswerRecord.Outcome.SUCCESS;
	private Answer.Verdict answerGiven = Answer.Verdict.Correct;

	/**
	 * Compares the two questions by cloud id: a missing question on both sides counts as the same,
	 * a missing question on one side only as different. A null r throws NullPointerException.
	 */
	public final boolean hasSameQuestion(AnswerRecord2 r) {
		Question question = this.question;
		Long valueOf = question == null ? null : Long.valueOf(question.getCloudId());
		Question question2 = r.question;
		return Objects.equals(valueOf, question2 != null ? Long.valueOf(question2.getCloudId()) : null);
	}

	public final Answer.Verdict getAnswerGiven() {
		return answerGiven;
	}

	public final Question getQuestion() {
		return question;
	}

	public final AnswerRecord.Outcome getResult() {
		return result;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	public final void setAnswerGiven(Answer.Verdict verdict) {
		answerGiven = verdict;
	}

	public final void setQuestion(Question question) {
		this.question = question;
	}

	public final void setResult(AnswerRecord.Outcome outcome) {
		result = outcome;
	}

	public final void setTimestamp(long j) {
		timestamp = j;
	}

	public static final class Companion {
		private Companion() {
		}

		// Reads a record from a cursor whose columns are in a fixed order.
		public final AnswerRecord2 fromCursor(Cursor c) {
			AnswerRecord2 answerRecord2 = new AnswerRecord2();
			String answerGiven = c.getString(0);
			// Enum.valueOf throws if the stored text is not exactly a constant name, so the row
			// must hold those names.
			answerRecord2.setAnswerGiven(Answer.Verdict.valueOf(answerGiven));
			answerRecord2.setTimestamp(c.getLong(1));
			String result = c.getString(2);
			answerRecord2.setResult(AnswerRecord.Outcome.valueOf(result));
			Question question = new Question();
			question.setCloudId(c.getLong(3));
			String string = c.getString(4);
			question.setCategory(string);
			question.setCorrectAnswer(c.getString(5));
			question.setWrongAnswer1(c.getString(6));
			question.setWrongAnswer2(c.getString(7));
			question.setWrongAnswer3(c.getString(8));
			question.setPercentCorrect(c.getInt(9));
			question.setQuestion(c.getString(10));
			question.setWikiLink(c.getString(11));
			question.setFlags(c.getString(12));
			int i = c.getInt(13);
			String string2 = c.getString(14);
			question.setImgTitle(string2);
			question.setEncryption(i);
			// applyCipher runs only after every text column and the encryption value from column
			// 13 are set on the question.
			question.applyCipher();
			answerRecord2.setQuestion(question);
			return answerRecord2;
		}
	}
}
