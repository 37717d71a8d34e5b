/*
 * Builds SQL condition fragments that filter quiz rows by an attribute column, and loads attribute
 * values from a remote service. buildFullFilter picks an exclusion clause, which rollCategories
 * can randomize. It then makes sure AppSettings holds the category list before appending
 * buildAttributeClause. That clause keeps attribute 4 rows only for categories whose accuracy
 * exceeds the threshold. Nonempty fragments from buildExclusionClause and buildAttributeClause
 * begin with " AND", so they must follow an existing condition. downloadAttributes works on its
 * own and writes "id-attribute" pairs from the server into the database.
 */
package app.category;

import android.content.Context;

import app.banner.CategoriesHolder;

import app.core.AppPreferences;
import app.core.AppSettings;
import app.core.AppUtils;
import app.core.QuizDatabase;
import app.core.RemoteQuizClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class QuizConfig {
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    /**
     * A category's accuracy must be strictly greater than this value for it to enter
     * getCategoriesAboveThreshold.
     */
    private static final int threshold = 55;

    public static final int getThreshold() {
        return threshold;
    }

    public enum ExclusionMode {
        None,
        Probability,
        ForCountQuery,
        All,
        OnlyIncludeCore
    }

    public enum QuestionCategory {
        BoringDefinition,
        ObscureAndDull,
        Trivia
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }

        /**
         * Loads the list only when it is null or empty. A nonempty list is kept as it is, even if
         * the database has changed since it was loaded.
         */
        public final void ensureCategories(QuizDatabase quizDatabase) {
            Intrinsics.checkNotNullParameter(quizDatabase, "dbHelper");
            AppSettings appSettings = AppSettings.instance;
            if (appSettings.getWordList() != null) {
                List<AnswerCounter> wordList = appSettings.getWordList();
                Intrinsics.checkNotNull(wordList);
                if (!wordList.isEmpty()) {
                    return;
                }
            }
            appSettings.setWordList(CategoriesHolder.Companion.loadCategoryList(quizDatabase));
        }

        public final void downloadAttributes(Context context) {
            Intrinsics.checkNotNullParameter(context, "ctx");
            // The database is opened before the request and left open for the callback, which
            // writes into it.
            final QuizDatabase quizDatabase = new QuizDatabase(context);
            quizDatabase.open();
            new RemoteQuizClient(context, quizDatabase, new AppPreferences(context)).requestAttributes(data -> {
                // data holds "id-attribute" pairs separated by "/"
                String attributes = (String) data;
                AppUtils appUtils = AppUtils.INSTANCE;
                if (appUtils.isValidString(attributes)) {
                    appUtils.logDebug("eee fetchAttributesFromServer data: " + attributes);
                    List<String> entries;
                    if (attributes != null) {
                        entries = StringsKt.split(attributes, new String[]{"/"}, false, 0);
                    } else {
                        entries = null;
                    }
                    if (entries != null) {
                        for (String entry : entries) {
                            appUtils.logDebug("rrr do item: " + entry);
                            // Entries that do not split into exactly two parts, such as "7" or
                            // "1-2-3", are skipped.
                            List<String> pair = StringsKt.split(entry, new String[]{"-"}, false, 0);
                            if (pair.size() == 2) {
                                long itemId = appUtils.parseLongSafe(pair.get(0));
                                int attribute = appUtils.parseIntSafe(pair.get(1));
                                // A pair is written only when both its parsed id and its parsed
                                // attribute are positive; zero or negative values are dropped.
                                if (itemId > 0L && attribute > 0) {
                                    quizDatabase.setAttribute(itemId, attribute);
                                }
                            }
                        }
                    }
                }
                return Unit.INSTANCE;
            });
        }

        public final ArrayList<QuestionCategory> rollCategories() {
            ArrayList<QuestionCategory> arrayList = new ArrayList<>();
            // A roll below 20 gives Trivia, 20 to 37 gives BoringDefinition, exactly 38 gives
            // ObscureAndDull, and anything higher gives an empty list. The list never holds more
            // than one entry.
            int randomInRange = AppUtils.INSTANCE.randomInRange(0, 100);
            if (randomInRange < 20) {
                arrayList.add(QuestionCategory.Trivia);
            } else if (randomInRange < 38) {
                arrayList.add(QuestionCategory.BoringDefinition);
            } else if (randomInRange < 39) {
                arrayList.add(QuestionCategory.ObscureAndDull);
            }
            return arrayList;
        }

        public final String buildExclusionClause(ExclusionMode exclusionMode) {
            Intrinsics.checkNotNullParameter(exclusionMode, "exclNonCore");
            ExclusionMode exclusionMode2 = ExclusionMode.None;
            String clause = "";
            if (exclusionMode == exclusionMode2) {
                return clause;
            }
            if (exclusionMode == ExclusionMode.OnlyIncludeCore) {
                return clause + " AND attribute <= 2 ";
            } else if (exclusionMode == ExclusionMode.Probability) {
                // Attributes 5, 7 and 9 are each excluded unless the roll picked the matching
                // category. A roll of 25 (BoringDefinition) yields " AND attribute != 7  AND
                // attribute != 9 ", and an empty roll excludes all three.
                ArrayList<QuestionCategory> rollCategories = rollCategories();
                if (!rollCategories.contains(QuestionCategory.BoringDefinition)) {
                    clause = clause + " AND attribute != 5 ";
                }
                if (!rollCategories.contains(QuestionCategory.ObscureAndDull)) {
                    clause = clause + " AND attribute != 7 ";
                }
                if (!rollCategories.contains(QuestionCategory.Trivia)) {
                    return clause + " AND attribute != 9 ";
                }
                return clause;
            } else if (exclusionMode == ExclusionMode.All) {
                // The All and ForCountQuery modes produce the same clause.
                return clause + " AND attribute NOT IN (5, 7, 9) ";
            } else {
                if (exclusionMode == ExclusionMode.ForCountQuery) {
                    return clause + " AND attribute NOT IN (5, 7, 9) ";
                }
                return clause;
            }
        }

        public final String buildFullFilter(ExclusionMode exclusionMode, QuizDatabase quizDatabase) {
            Intrinsics.checkNotNullParameter(exclusionMode, "exclNonCore");
            Intrinsics.checkNotNullParameter(quizDatabase, "dbHelper");
            AppSettings appSettings = AppSettings.instance;
            ExclusionMode exclusionMode2 = exclusionMode;
            // When the leaderboard setting is off, the caller's mode is replaced by None, so no
            // exclusion clause is added.
            if (!appSettings.isShowLeaderboard()) {
                exclusionMode2 = ExclusionMode.None;
            }
            String exclusionClause = buildExclusionClause(exclusionMode2);
            // Must run before buildAttributeClause, which reads the word list through
            // getCategoriesAboveThreshold. With a null list, every category would be dropped and
            // all attribute 4 rows excluded.
            ensureCategories(quizDatabase);
            return exclusionClause + buildAttributeClause();
        }

        public final String buildCategoryFilter() {
            ArrayList<Category.BroadCategory> categoriesAboveThreshold = getCategoriesAboveThreshold();
            if (categoriesAboveThreshold.isEmpty()) {
                return "";
            }
            String filter = "";
            Iterator<Category.BroadCategory> it = categoriesAboveThreshold.iterator();
            while (it.hasNext()) {
                // Each category's clause is trimmed first and skipped if isValidString rejects it.
                String clause = StringsKt.trim((CharSequence) Category.helper.buildWhereClause(it.next(), false)).toString();
                if (AppUtils.INSTANCE.isValidString(clause)) {
                    filter = filter + clause;
                    filter = filter + " OR ";
                }
            }
            // Removes the final "OR " but leaves a trailing space: clauses "a" and "b" become "a
            // OR b OR " and then "a OR b ". If every clause was skipped, dropLast on "" returns
            // "".
            return StringsKt.dropLast(filter, 3);
        }

        public final String buildAttributeClause() {
            String buildCategoryFilter = buildCategoryFilter();
            boolean noFilter = true;
            if (buildCategoryFilter.length() != 0) {
                noFilter = false;
            }
            // With the category filter "x OR y ", the result is " AND (attribute != 4 OR ( x OR y
            // ) ) ". Attribute 4 rows then survive only when they match a qualifying category, and
            // an empty filter drops them all.
            if (noFilter) {
                return " AND attribute != 4 ";
            }
            return " AND (attribute != 4 OR ( " + buildCategoryFilter + " ) ) ";
        }

        public final int getThresholdValue() {
            return QuizConfig.getThreshold();
        }

        public final ArrayList<Category.BroadCategory> getCategoriesAboveThreshold() {
            AppSettings appSettings = AppSettings.instance;
            if (appSettings.getWordList() == null) {
                AppUtils.INSTANCE.logDebug("eee Consts.categoryCounts == null");
                return new ArrayList<>();
            }
            ArrayList<Category.BroadCategory> arrayList = new ArrayList<>();
            List<AnswerCounter> wordList = appSettings.getWordList();
            Intrinsics.checkNotNull(wordList);
            Iterator<AnswerCounter> it = wordList.iterator();
            while (it.hasNext()) {
                AnswerCounter next = it.next();
                // Each counter whose accuracy exceeds the threshold and whose level is non-null
                // adds its level. Counters that share a level add it more than once.
                if (next.getAccuracy() > getThresholdValue() && next.getLevel() != null) {
                    Category.BroadCategory level = next.getLevel();
                    Intrinsics.checkNotNull(level);
                    arrayList.add(level);
                }
            }
            return arrayList;
        }
    }
}
