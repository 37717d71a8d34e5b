/*
 * Represents one answer as a verdict plus a number, and converts between it and short text codes.
 * The companion's parseVerdict and toCode map the five verdicts to and from one-character codes.
 * parseAnswer reads a whole "number:code" string into an Answer and returns null at the first part
 * that fails. The static methods on Answer only forward to the companion singleton, so both call
 * styles give the same result.
 */
package app.category;

import app.core.AppUtils;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class Answer {
    public static final AnswerCompanion Companion = new AnswerCompanion((DefaultConstructorMarker) null);
    /**
     * Filled from the text before the colon in parseAnswer, or by MatchState with a question's
     * cloud id.
     */
    private long timeMs;
    /**
     * Null until set; parseAnswer returns an Answer only after this has been set.
     */
    private Verdict verdict;

    /**
     * Declaration order matters because MatchState indexes values() by number: Correct is 0, WA1
     * 1, WA2 2, WA3 3 and TimeOut 4. Reordering the constants changes which verdicts its random
     * indexes produce.
     */
    public enum Verdict {
        Correct,
        WA1,
        WA2,
        WA3,
        TimeOut
    }

    /** Static forms of the companion's calls, which Kotlin callers write as Answer.toCode(v). */
    public static String toCode(Verdict verdict) {
        return Companion.toCode(verdict);
    }

    public static Verdict parseVerdict(String str) {
        return Companion.parseVerdict(str);
    }

    public final Verdict getVerdict() {
        return this.verdict;
    }

    public final void setVerdict(Verdict verdict2) {
        this.verdict = verdict2;
    }

    public final void setTimeMs(long timeMs) {
        this.timeMs = timeMs;
    }

    public static final class AnswerCompanion {
        public AnswerCompanion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private AnswerCompanion() {
        }

        public final Verdict parseVerdict(String str) {
            Intrinsics.checkNotNullParameter(str, "str");
            // Each hash case is confirmed with equals, so only the five one-character codes match;
            // any other string, including one that shares a hash, falls through to the logged null
            // return.
            int hashCode = str.hashCode();
            if (hashCode != 67) {
                if (hashCode != 79) {
                    switch (hashCode) {
                        case 49:
                            if (str.equals("1")) {
                                return Verdict.WA1;
                            }
                            break;
                        case 50:
                            if (str.equals("2")) {
                                return Verdict.WA2;
                            }
                            break;
                        case 51:
                            if (str.equals("3")) {
                                return Verdict.WA3;
                            }
                            break;
                    }
                } else if (str.equals("O")) {
                    return Verdict.TimeOut;
                }
            } else if (str.equals("C")) {
                return Verdict.Correct;
            }
            AppUtils.INSTANCE.logDebug("zzz } else { null");
            return null;
        }

        /**
         * Inverse of parseVerdict: each code returned here parses back to the same verdict, for
         * example WA2 to "2" and back to WA2.
         */
        public final String toCode(Verdict verdict) {
            Intrinsics.checkNotNullParameter(verdict, "a");
            switch (verdict) {
                case Correct:
                    return "C";
                case WA1:
                    return "1";
                case WA2:
                    return "2";
                case WA3:
                    return "3";
                case TimeOut:
                    return "O";
                default:
                    return "0";
            }
        }

        public final Answer parseAnswer(String str) {
            Intrinsics.checkNotNullParameter(str, "str");
            AppUtils appUtils = AppUtils.INSTANCE;
            appUtils.logDebug("xxx getFromString " + str);
            // Rejected input gives null rather than a partially filled Answer.
            if (!appUtils.isValidString(str)) {
                appUtils.logDebug("xxx Help is not ok");
                return null;
            }
            // Only the first colon splits the string. "5000:C" gives "5000" and "C", while "5:6:C"
            // leaves "6:C" as the code, which matches nothing and yields null.
            int colonIndex = StringsKt.indexOf(str, ":", 0, false);
            if (colonIndex == -1) {
                appUtils.logDebug("xxx indexOf == -1");
                return null;
            }
            Answer answer = new Answer();
            String substring = str.substring(0, colonIndex);
            Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String…ing(startIndex, endIndex)");
            if (!appUtils.isValidString(substring)) {
                appUtils.logDebug("xxx CLOUD ID IS NULL");
                return null;
            }
            // The number part reaches timeMs through parseLongSafe.
            answer.setTimeMs(appUtils.parseLongSafe(substring));
            String substring2 = str.substring(colonIndex + 1);
            Intrinsics.checkNotNullExpressionValue(substring2, "this as java.lang.String).substring(startIndex)");
            if (!appUtils.isValidString(substring2)) {
                appUtils.logDebug("xxx !Help.isOK(answer");
                return null;
            }
            // Uses the same code table as parseVerdict, written out again, so a change to the
            // codes has to be made here, in parseVerdict and in toCode.
            switch (substring2.hashCode()) {
                case 49:
                    if (substring2.equals("1")) {
                        answer.setVerdict(Verdict.WA1);
                        return answer;
                    }
                    break;
                case 50:
                    if (substring2.equals("2")) {
                        answer.setVerdict(Verdict.WA2);
                        return answer;
                    }
                    break;
                case 51:
                    if (substring2.equals("3")) {
                        answer.setVerdict(Verdict.WA3);
                        return answer;
                    }
                    break;
                case 67:
                    if (substring2.equals("C")) {
                        answer.setVerdict(Verdict.Correct);
                        return answer;
                    }
                    break;
                case 79:
                    if (substring2.equals("O")) {
                        answer.setVerdict(Verdict.TimeOut);
                        return answer;
                    }
                    break;
            }
            appUtils.logDebug("} else { null");
            return null;
        }
    }
}
