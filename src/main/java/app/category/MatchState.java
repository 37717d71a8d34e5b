/*
 * Tracks one match: a single answer list, plus a running count of Correct verdicts. The list is
 * filled both by recordOwnAnswer and by addOpponentAnswers. recordOwnAnswer draws a random verdict
 * whose odds depend on the elo field and the question's rating, through pickVerdict.
 * addOpponentAnswers appends only the entries of a "/"-joined string that lie beyond the current
 * list size. Both routes update the count through trackCorrect. reset and resetAnswers clear
 * different state, so starting over needs both.
 */
package app.category;

import app.core.AppUtils;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class MatchState {
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    /**
     * Holds answers from both recordOwnAnswer and addOpponentAnswers, so its size is the offset
     * that addOpponentAnswers skips.
     */
    private List<Answer> answers = new ArrayList();
    private String challengeId = "";
    private int correctCount;
    /**
     * The starting value 1200 falls in the 1000 to 1400 band of recordOwnAnswer.
     */
    private int elo = 1200;
    private boolean finished;
    private String locale = "";
    private String playerName = "";
    /**
     * Changed only by setProvider, and only for the exact strings "local" and "Google".
     */
    private Provider provider = Provider.Local;
    private String subject = "";

    /**
     * lowerBound and upperBound are rating bounds, and verdictIndex is a random verdict index. At
     * or above upperBound, only index 1 becomes Correct. Between the bounds, indexes 1 and 2 do.
     * Below lowerBound, the verdict is always Correct. Index 0 already maps to Correct.
     */
    private final Answer.Verdict pickVerdict(Question question, int lowerBound, int upperBound, int verdictIndex) {
        Intrinsics.checkNotNull(question);
        // Example with bounds 1150 and 1400. A question rated 1450 turns index 1 (WA1) into
        // Correct but keeps index 2 as WA2. At rating 1300, index 2 also becomes Correct. At
        // rating 1000, every index gives Correct.
        if (question.getRating() >= upperBound) {
            return verdictIndex == 1 ? Answer.Verdict.Correct : Answer.Verdict.values()[verdictIndex];
        }
        if (question.getRating() >= lowerBound) {
            return (verdictIndex == 1 || verdictIndex == 2) ? Answer.Verdict.Correct : Answer.Verdict.values()[verdictIndex];
        }
        return Answer.Verdict.Correct;
    }

    /**
     * Items that parseAnswer rejects are logged and skipped, so they add nothing to the list or to
     * correctCount.
     */
    private final void storeAnswer(String item) {
        Answer parseAnswer = Answer.Companion.parseAnswer(item);
        if (parseAnswer != null) {
            AppUtils appUtils = AppUtils.INSTANCE;
            appUtils.logDebug("xxx setANswer: " + parseAnswer);
            answers.add(parseAnswer);
            trackCorrect(parseAnswer.getVerdict());
            return;
        }
        AppUtils.INSTANCE.logDebug("xxx setANswer: answer IS NULL");
    }

    /**
     * Counts Correct verdicts from both own and opponent answers. It only grows here and is only
     * zeroed by reset.
     */
    private final void trackCorrect(Answer.Verdict verdict) {
        if (verdict == Answer.Verdict.Correct) {
            this.correctCount++;
        }
    }

    /**
     * The string holds the opponent's whole answer list joined by "/". Empty items are dropped, so
     * "a//b/" counts 2. Every item beyond the answers already held is stored, in order. true is
     * returned even if such an item fails to parse.
     */
    public final boolean addOpponentAnswers(String opponentAnswers) {
        Intrinsics.checkNotNullParameter(opponentAnswers, "opponent_answers");
        AppUtils appUtils = AppUtils.INSTANCE;
        appUtils.logDebug("xxx addAnswer: " + opponentAnswers);
        if (!appUtils.isValidString(opponentAnswers)) {
            appUtils.logDebug("xxx addAnswer: IS NOT OK RETURN false");
            return false;
        }
        List parts = StringsKt.split(opponentAnswers, new String[]{"/"}, false, 0);
        // Read before splitting, so every answer already in the list, own ones included, counts as
        // an already consumed prefix of the string.
        int answerCount = getAnswerCount();
        ArrayList<String> items = new ArrayList<>();
        for (Object next : (Iterable) parts) {
            String item = (String) next;
            // the trimmed value is discarded; items are kept by their raw length
            StringsKt.trim((CharSequence) item).toString();
            if (item.length() > 0) {
                items.add(item);
            }
        }
        int size = items.size();
        appUtils.logDebug("xxx items LENGTH: " + size);
        // Equal and smaller item counts both return false without storing anything; the two
        // branches differ only in their logging.
        if (answerCount == size) {
            appUtils.logDebug("xxx addAnswer: NO new answers in the string");
            return false;
        } else if (size <= answerCount) {
            return false;
        } else {
            appUtils.logDebug("xxx addAnswer: New answer available");
            // Example: with 2 answers held and the string "a/b/c/d", the items "c" and "d" are
            // stored in that order.
            for (int idx = answerCount; idx < size; idx++) {
                String answer = items.get(idx);
                Intrinsics.checkNotNullExpressionValue(answer, "items.get(idx)");
                appUtils.logDebug("xxx addAnswer answer: " + answer);
                storeAnswer(answer);
            }
            return true;
        }
    }

    public final void recordOwnAnswer(Question question) {
        Answer answer = new Answer();
        // The drawn number is used directly as an index into Answer.Verdict.values(), so it must
        // stay within the five constants.
        int randomInRange = AppUtils.INSTANCE.randomInRange(0, 3);
        // A null question throws here, before anything is added to the list.
        Intrinsics.checkNotNull(question);
        // Stores the question's cloud id in timeMs, the same slot that parseAnswer fills from the
        // text before the colon.
        answer.setTimeMs(question.getCloudId());
        // Elo bands: above 1800 the bounds are 1300/1600, and from 1401 to 1800 they are
        // 1150/1400. From 1000 to 1400 they are 950/1200. Below 1000, a question rated under 800
        // is Correct, and others keep the raw random verdict.
        int i = this.elo;
        if (i <= 1800) {
            if (i > 1400) {
                answer.setVerdict(pickVerdict(question, 1150, 1400, randomInRange));
            } else if (i < 1000) {
                if (question.getRating() < 800) {
                    answer.setVerdict(Answer.Verdict.Correct);
                } else {
                    answer.setVerdict(Answer.Verdict.values()[randomInRange]);
                }
            } else {
                answer.setVerdict(pickVerdict(question, 950, 1200, randomInRange));
            }
        } else {
            answer.setVerdict(pickVerdict(question, 1300, 1600, randomInRange));
        }
        this.answers.add(answer);
        trackCorrect(answer.getVerdict());
    }

    public final int getAnswerCount() {
        return this.answers.size();
    }

    public final String getSubject() {
        return this.subject;
    }

    /**
     * Returns null for an empty list instead of throwing.
     */
    public final Answer getLastAnswer() {
        int size = this.answers.size();
        if (size == 0) {
            return null;
        }
        return this.answers.get(size - 1);
    }

    public final String getPlayerName() {
        return this.playerName;
    }

    public final String getLocale() {
        return this.locale;
    }

    public final int getCorrectCount() {
        return this.correctCount;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    /**
     * Replaces only the list; correctCount and finished keep their values until reset runs.
     */
    public final void resetAnswers() {
        this.answers = new ArrayList();
    }

    /**
     * Leaves the answer list intact, so getAnswerCount and addOpponentAnswers still see the old
     * answers until resetAnswers runs.
     */
    public final void reset() {
        this.correctCount = 0;
        this.finished = false;
    }

    public final void setSubject(String subject) {
        Intrinsics.checkNotNullParameter(subject, "<set-?>");
        this.subject = subject;
    }

    public final void setElo(int elo) {
        this.elo = elo;
    }

    public final void setChallengeId(String challengeId) {
        Intrinsics.checkNotNullParameter(challengeId, "<set-?>");
        this.challengeId = challengeId;
    }

    public final void setFinished(boolean finished) {
        this.finished = finished;
    }

    public final void setPlayerName(String playerName) {
        Intrinsics.checkNotNullParameter(playerName, "<set-?>");
        this.playerName = playerName;
    }

    public final void setLocale(String locale) {
        Intrinsics.checkNotNullParameter(locale, "<set-?>");
        this.locale = locale;
    }

    /**
     * Null or any other string keeps the current provider. Matching is case-sensitive, so "Local"
     * changes nothing.
     */
    public final void setProvider(String provider) {
        if (provider != null) {
            if (Intrinsics.areEqual(provider, "local")) {
                this.provider = Provider.Local;
            }
            if (Intrinsics.areEqual(provider, "Google")) {
                this.provider = Provider.Google;
            }
        }
    }

    public enum Provider {
        Local,
        Google
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }
    }
}
