/*
 * Stores and queries the quiz data in one SQLite file: questions in MC_Questions, every answer in
 * Log, weekly challenge answers, level summaries, friends and friend matches. One DbOpenHelper is
 * shared across the process through Companion, and open() must run before nearly every other
 * method, because they read the database field and Intrinsics.checkNotNull throws while it is
 * still null. The constructor that takes a name switches the file between "data" and "data_<name>"
 * and drops the shared helper when the name changes, so the next open() reaches the new file.
 * Question pickers assemble WHERE clauses from small clause builders (image, repeat, pro, id list)
 * plus external category, region and config filters, and hand back either a Question or a
 * positioned Cursor that the caller must close. Answers enter Log through insertPlay, insertLog
 * and insertAnswerRecord, and progress scores are read back from the newest Log row and repaired
 * by sanitizeProgress and recalcProgressScore.
 */
package app.core;

import app.category.AnswerCounter;
import app.category.AnswerRecord;
import app.category.AnswerRecord2;
import app.category.Category;
import app.category.CategoryTally;
import app.category.CountryNames;
import app.category.Friend;
import app.category.LevelStats;
import app.category.Question;
import app.category.QuizConfig;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selnevik.quiz.Game;
import com.selnevik.quiz.MGame.GameLogic;
import com.selnevik.quiz.MGame.QuestionPreparer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.SpreadBuilder;
import kotlin.text.StringsKt;

import kotlin.math.MathKt;
import app.challenge.ChallengeMatch;

/** SQLite access for quiz questions, the play log, levels, friends and friend matches. */
public final class QuizDatabase {

    /**
     * Written by open() with the helper it just obtained.
     */
    private static DbOpenHelper openHelper;
    /**
     * The one helper all instances share. getOrCreateHelper builds it lazily and resetHelper
     * clears it, so the next open() builds a helper for whatever dbName holds at that moment.
     */
    private static DbOpenHelper sharedHelper;
    public static final Companion Companion = new Companion();
    /** The Companion under a name Kotlin callers can reach. */
    public static final Companion holder = Companion;
    /**
     * File name handed to every newly built DbOpenHelper. It is static, so a change made through
     * one instance applies to all of them, but a helper that already exists keeps the file it was
     * built with.
     */
    private static String dbName = "data";
    /**
     * Columns of WeeklyChallResults in the order its CREATE TABLE declares them.
     */
    private static final String[] weeklyResultColumns = {"_id", "player_id", "answerGiven", "question_id",
            "weeklyChallengeDate", "result", "solvedInMillis", "date"};
    /**
     * Projection used by most MC_Questions reads whose rows go to Question.FACTORY.fromCursor.
     * Every name here must exist as a column in MC_Questions, otherwise each query that passes
     * this array fails with an SQLite error.
     */
    private static String[] questionColumns = {"_id", "Question", "cloud_id", "Category", "q_id", "CorrectAnswer",
            "WA1", "WA2", "WA3", "rating", "timesUpdated", "Language", "region", "wikiLink", "searchText", "checked",
            "dateGT", "localStatus", "parent_lang_id", "percent", "flags", "weeklyChallengeDate", "wasSeen",
            "isEncrypted", "imgattribution", "imgTitleQ", "attribute"};
    /**
     * Projection for getLevels. Its names match the levels table except the date column, which is
     * left out.
     */
    private static String[] levelColumns = {"_id", "level", "averageElo", "endOfLevelScore", "intraLevelHighScore",
            "totalEndScore", "numberPlayedIL"};
    /**
     * questionColumns followed by the five *_alt1 names, filled once by the static initializer
     * below.
     */
    private static String[] questionColumnsWithAlt;

    /**
     * Projection for Friends reads, including the flags column that getFriends and
     * markFriendDeleted use for the 'DEL' mark. The table's date column is not part of it.
     */
    private final String[] friendColumns = new String[] {"_id", "name", "user_id", "google_id", "image_url", "isonline", "flags"};
    /**
     * Projection for friendmatches reads that feed ChallengeMatch.Companion.fromCursor.
     */
    private final String[] friendMatchColumns = new String[]{"_id", "friend_user_id", "name", "answersStringMe",
                "answersStringFriend", "cloud_id", "status", "Category",
                "timeSpent", "timeSpentFriend", "date", "questionIDs"};
    /**
     * The application context, not the caller's own context, so the shared helper built from it is
     * tied to the process and not to the component that created this object.
     */
    private final Context appContext;
    /**
     * Null until open() runs. close() closes the database but leaves the field set, which is why
     * isDatabaseOpen checks isOpen() as well as null.
     */
    private SQLiteDatabase database;

    static {
        // question columns plus the alternative-text columns
        SpreadBuilder builder = new SpreadBuilder(6);
        // The SpreadBuilder was sized for six entries: this one spread plus five single adds.
        // Worked count: 27 names from questionColumns plus 5 alt names gives an array of 32.
        builder.addSpread(questionColumns);
        builder.add("q_alt1");
        builder.add("a_alt1");
        builder.add("WA1_alt1");
        builder.add("WA2_alt1");
        builder.add("WA3_alt1");
        // toArray receives a String[] of the exact size, so the static field ends up with a
        // String[] runtime type and not Object[].
        questionColumnsWithAlt = (String[]) builder.toArray(new String[builder.size()]);
    }

    /**
     * Keeps whatever dbName is current, which is "data" unless a named constructor changed it
     * earlier. No database is opened here; the caller still has to call open().
     */
    public QuizDatabase(Context ctx) {
        Intrinsics.checkNotNull(ctx);
        Context applicationContext = ctx.getApplicationContext();
        appContext = applicationContext;
    }

    /**
     * Example: name "x" gives "data_x". If the current name was "data", ensureDbName drops the
     * shared helper, so the next open() uses the file data_x. A name that isValidString rejects
     * maps back to "data".
     */
    public QuizDatabase(Context ctx, String name) {
        Companion.ensureDbName(Companion.dbNameFor(name));
        Context applicationContext = ctx.getApplicationContext();
        appContext = applicationContext;
    }

    /**
     * Static state shared by all QuizDatabase instances: the file name and the shared helper. Its
     * methods are the only ones here that change that state.
     */
    public static final class Companion {

        private Companion() {}

        public final String getDbName() {
            return dbName;
        }

        /**
         * Synchronized on the Companion, so two threads calling open() together still end up with
         * a single helper. The helper reads dbName when it is constructed, not when it opens the
         * database.
         */
        public final synchronized DbOpenHelper getOrCreateHelper(Context appContext) {
            if (sharedHelper == null) {
                AppUtils.INSTANCE.logDebug("getDB open");
                sharedHelper = new DbOpenHelper(appContext);
            }
            return sharedHelper;
        }

        /**
         * isValidString decides the fallback. Any name it rejects gives the default file "data",
         * and every other name is appended after "data_".
         */
        public final String dbNameFor(String name) {
            return !AppUtils.INSTANCE.isValidString(name) ? "data" : "data_" + name;
        }

        /**
         * Only clears the reference and does not close the old helper. The next getOrCreateHelper
         * call builds a fresh helper.
         */
        public final void resetHelper() { sharedHelper = null; }

        /**
         * Not synchronized. The new name only affects helpers built after this call, which is why
         * ensureDbName pairs it with resetHelper.
         */
        public final void setDbName(String name) { dbName = name; }

        /**
         * Dropping the shared helper when the name changes makes the next open() build a helper
         * for the new file. Without this, the old file would stay in use. synchronized, as
         * getOrCreateHelper is, so that no other thread builds a helper between the drop and the new name.
         */
        public final synchronized void ensureDbName(String name) {
            if (this.getDbName() == null || !Intrinsics.areEqual(this.getDbName(), name)) {
                this.resetHelper();
            }
            this.setDbName(name);
        }
    }

    /**
     * Fixed at version 1 with an empty onUpgrade, so SQLiteOpenHelper never runs a migration here.
     * An existing file gains new tables and columns only through the create* and add*Column
     * methods of QuizDatabase.
     */
    public static final class DbOpenHelper extends SQLiteOpenHelper {

        /**
         * The file name comes from Companion.getDbName() at construction time, so a helper stays
         * bound to that one file for its whole life.
         */
        public DbOpenHelper(Context context) { super(context, QuizDatabase.Companion.getDbName(), null, 1); }

        private void createAchievementsTable(SQLiteDatabase db) { db.execSQL("CREATE TABLE IF NOT EXISTS Achievements (_id integer primary key autoincrement, player_id integer, Achievement integer, value integer, date text);");}
        private void createFriendsTable(SQLiteDatabase db) { db.execSQL("CREATE TABLE IF NOT EXISTS Friends (_id integer primary key autoincrement, user_id integer, google_id text, name text, image_url text, isonline integer, flags text, date text);");}
        private void createLevelsTable(SQLiteDatabase db) { db.execSQL("CREATE TABLE IF NOT EXISTS levels (_id integer primary key autoincrement, level integer, averageElo real, endOfLevelScore integer, " + "intraLevelHighScore integer, totalEndScore integer, numberPlayedIL integer, date text not null);");}
        /**
         * kfactor defaults to 20 and the flag columns default to 0. Inserts that leave a column
         * out, such as insertAnswerRecord and insertLog, therefore get these values, and any
         * insert that omits date fails because date is NOT NULL.
         */
        private void createLogTable(SQLiteDatabase db) { db.execSQL("CREATE TABLE IF NOT EXISTS Log (_id integer primary key autoincrement, player_id integer, question_id text, qRatingChange integer, newUserRating integer, " + "newProgScore integer, oldQuestionRating integer, oldUserRating integer, sentToServer integer, result text, solvedSeconds integer, kfactor integer default 20, " + "repeatedIncorrectd integer default 0, wasSeen integer default 0, isWeekly integer default 0, " +"rating text, level integer, newIntraLevelProgScore integer, date text not null);");}
        private void createFriendMatchesTable(SQLiteDatabase db) {
            // The same statement is logged straight after it runs, so the log shows exactly which
            // schema was created.
            db.execSQL("CREATE TABLE IF NOT EXISTS friendmatches (_id integer primary key autoincrement, friend_user_id integer, name text, " + "questionIDs text, answersStringMe text, answersStringFriend text, cloud_id long, status text, Category text, timeSpent integer, timeSpentFriend integer, date text);");
            AppUtils.INSTANCE.logDebug("QUERY: " + "CREATE TABLE IF NOT EXISTS friendmatches (_id integer primary key autoincrement, friend_user_id integer, name text, " +"questionIDs text, answersStringMe text, answersStringFriend text, cloud_id long, status text, Category text, timeSpent integer, timeSpentFriend integer, date text);");
            // The unique index makes a second friendmatches row with the same cloud_id fail on
            // insert. saveFriendMatch looks up the existing row first and updates it instead.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS  igid ON friendmatches (cloud_id)");
        }
        /**
         * dateGT is NOT NULL, so upsertQuestion must always supply it. region defaults to ''
         * because the pickers treat region = '' as "shown in every country", and isEncrypted
         * defaults to 1 for rows written without that column.
         */
        private void createQuestionsTable(SQLiteDatabase db) { db.execSQL("CREATE TABLE IF NOT EXISTS MC_Questions (_id integer primary key autoincrement, Question text, Category text, CorrectAnswer text,WA1 text, WA2 text, WA3 text, rating integer, percent integer, checked integer, " + "timesUpdated integer, cloud_id integer, parent_lang_id integer, q_id integer, wasSeen integer default 0, statusCatMode integer default 0, " + "localStatus text, wikiLink text, searchText text, Language text, region text DEFAULT '' NOT NULL, imgattribution text DEFAULT '', imgTitleQ text DEFAULT '', " +"attribute integer DEFAULT 0, flags text, isEncrypted integer default 1, wasCorrect integer default 0, " + "weeklyChallengeDate text, dateGT text not null);");}
        private void createWeeklyResultsTable(SQLiteDatabase db) { db.execSQL("CREATE TABLE IF NOT EXISTS WeeklyChallResults (_id integer primary key autoincrement, player_id integer, answerGiven text,question_id text, weeklyChallengeDate text, result text, solvedInMillis integer, date text not null);");}

        /**
         * Runs only when the file does not exist yet. IF NOT EXISTS also makes each statement
         * harmless on a file that already holds some of these tables.
         */
        @Override public void onCreate(SQLiteDatabase db) {
            this.createQuestionsTable(db);
            this.createLogTable(db);
            this.createAchievementsTable(db);
            this.createWeeklyResultsTable(db);
            this.createFriendsTable(db);
            this.createFriendMatchesTable(db);
            this.createLevelsTable(db);
        }
        @Override public void onOpen(SQLiteDatabase db) { }
        @Override public void onUpgrade(SQLiteDatabase db, int currentVersion, int newVersion) { }
    }

    /**
     * Resets wasSeen, statusCatMode and localStatus on every question row, because both the
     * selection and the args are empty. Returns true when at least one row changed, which means
     * false on an empty table.
     */
    private boolean getSeenFlags() {
        ContentValues cv = new ContentValues();
        Integer zero = 0;
        cv.put("wasSeen", zero);
        cv.put("statusCatMode", zero);
        cv.put("localStatus", "new");
        SQLiteDatabase db = this.database; Intrinsics.checkNotNull(db);
        return db.update("MC_Questions", cv, null, new String[0]) > 0;
    }

    /**
     * Sets points on each tally whose label equals the category. A null category never matches,
     * because the label must be non-null and areEqual(label, null) is then false.
     */
    private void applyCorrectStats(List<CategoryTally> resultList, String category, int hits) {
        for (CategoryTally catstat : resultList) {
            if (catstat.getLabel() != null && Intrinsics.areEqual(catstat.getLabel(), category)) {
                catstat.setPoints(hits);
            }
        }
    }

    /**
     * Stores the answered count in the tally's misses field, using the same label match as
     * applyCorrectStats.
     */
    private void applyAnsweredStats(List<CategoryTally> resultList, String category, int hits) {
        for (CategoryTally catstat : resultList) {
            if (catstat.getLabel() != null && Intrinsics.areEqual(catstat.getLabel(), category)) {
                catstat.setMisses(hits);
            }
        }
    }

    /**
     * Only the row count matters here; the full projection is fetched but no value is read. A null
     * cursor counts as "not present", which makes upsertQuestion insert.
     */
    private boolean existsByCloudId(Question question) {
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        String[] columns = QuizDatabase.questionColumns;
        Intrinsics.checkNotNull(question);
        Cursor cursor = db.query("MC_Questions", columns, "cloud_id = ?", new String[]{String.valueOf(question.getCloudId())}, null, null, null);
        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            if (count > 0) {
                return true;
            }
        }
        return false;
    }

    /** Marks a Log row as sent. */
    private boolean updateLogSent(String logId) {
        // Overwrites date with the send time, so after markListSent a row's date no longer holds
        // the time of the answer. countLogsToday and getRecentlyPlayedQuestions both read this
        // column.
        long now = System.currentTimeMillis();
        ContentValues cv = new ContentValues();
        cv.put("sentToServer", Integer.valueOf(1));
        cv.put("date", Long.valueOf(now));
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        return db.update("Log", cv, "_id =?", new String[]{logId}) > 0;
    }

    /**
     * Blanks region on every row, so each question matches the "region = ''" branch that the
     * pickers use for questions not tied to a country.
     */
    private boolean clearRegions() {
        ContentValues cv = new ContentValues(); cv.put("region", "");
        SQLiteDatabase db = this.database; Intrinsics.checkNotNull(db);
        return db.update("MC_Questions", cv, null, new String[0]) > 0;
    }

    private boolean addFlagsColumn() {
        // Returns true without doing anything when no database is open. SQLite rejects adding a
        // column that already exists, so on a file that has flags this returns false after
        // printing the stack trace.
        try { SQLiteDatabase db = this.database; if (db != null) { db.execSQL("ALTER TABLE MC_Questions ADD COLUMN flags text"); } return true;
        } catch (SQLException e) { e.printStackTrace(); return false; }}

    /**
     * NONE drops image questions, ONLY keeps nothing but them, and every other value adds no
     * condition. Each result begins and ends with a space, so callers can concatenate it directly.
     * Rows whose flags is NULL fail both image conditions, because a comparison with NULL is not
     * true in SQL.
     */
    private String imageFilterClause(QuestionPreparer.StatusFilter filter){
        if (filter == QuestionPreparer.StatusFilter.NONE) { return " AND flags != 'img' AND flags != 'imgrev' ";
        } else if (filter == QuestionPreparer.StatusFilter.ONLY) { return " AND (flags = 'img' OR flags = 'imgrev') ";
        } else { return " "; }
    }

    /**
     * Least-seen questions come first, and RANDOM() shuffles questions with the same wasSeen
     * count. With LIMIT 1 the pick is a random question among those seen the fewest times.
     */
    private String orderByUnseenRandom() {
        return " wasSeen ASC, RANDOM() "; }

    private String proFilterClause() {
        // In offline mode no row is filtered out. Otherwise rows flagged 'pro' are excluded. The
        // clause ends in AND, so the caller must put another condition after it, as countQuestions
        // does with "flags NOT LIKE ?".
        return AppSettings.instance.isOffline() ? " " : " flags != 'pro' AND ";
    }

    private String repeatFilterClause(QuestionPreparer.RatingFilter filter) {
        // NONE limits the pick to never-seen questions. IncludeIncorrect keeps questions not
        // answered correctly. IncorrectOrCorrectAboveRating also lets correctly answered questions
        // back in when their rating is above 1000. ALL adds nothing. The default branch can only
        // be reached by an enum value added later.
        switch (filter) {
            case NONE:
                return " AND wasSeen = 0 ";
            case IncludeIncorrect:
                return " AND wasCorrect = 0 ";
            case IncorrectOrCorrectAboveRating:
                return " AND ( wasCorrect = 0                OR ( wasCorrect = 1 AND rating > " + 1000 + "))";
            case ALL:
                return " ";
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    private String buildIdClause(String lang, List<? extends Number> ids) {
        // Values are written into the SQL as longs rather than bound as args. Example: lang "eng"
        // and ids [5, 9] build " ( cloud_id = 5 OR  cloud_id = 9 OR ", dropLast(3) strips the
        // final "OR ", and ") " closes it. Any other language matches parent_lang_id. An empty
        // list yields " ".
        String column = Intrinsics.areEqual(lang, "eng") ? "cloud_id" : "parent_lang_id";
        Iterator<? extends Number> iterator = ids.iterator();
        String clause = " (";
        while (iterator.hasNext()) {
            clause = clause + " " + column + " = " + iterator.next().longValue() + " OR ";
        }
        return ids.size() > 0 ? StringsKt.dropLast(clause, 3) + ") " : " ";
    }

    /**
     * Adds MC_Questions.percent, which updateRating and upsertQuestion write. Returns false when
     * SQLite refuses the ALTER, for example because the column already exists.
     */
    private boolean addPercentColumn() {
        try { SQLiteDatabase db = this.database; if (db != null) { db.execSQL("ALTER TABLE MC_Questions ADD COLUMN percent integer "); }
            return true;} catch (SQLException e) { e.printStackTrace(); return false; } }

    private boolean containsQuestion(Question question, List<Question> existingQuestions) {
        // Linear scan by cloud id, so building a list of n questions with it costs on the order of
        // n² comparisons.
        for (Question existing : existingQuestions) {if (question.getCloudId() == existing.getCloudId()) {return true;}}
        return false;
    }

    private boolean addTimesUpdatedColumn() {
        // Adds MC_Questions.timesUpdated, which updateRating writes. Behaves like the other
        // add*Column methods: true on success or when no database is open, false when the ALTER
        // fails.
        try { SQLiteDatabase db = this.database; if (db != null) { db.execSQL("ALTER TABLE MC_Questions ADD COLUMN timesUpdated integer");}
            return true;} catch (SQLException e) { e.printStackTrace();return false;} }

    /**
     * The same cloud-id scan as containsQuestion. getWeeklyChallengeQuestions uses it to drop
     * duplicate rows from its result.
     */
    private boolean containsQuestionByCloudId(Question question, List<Question> existingQuestions) {
        for (Question existing : existingQuestions) {
            if (question.getCloudId() == existing.getCloudId()) {
                return true;
            }
        }
        return false;
    }

    /** True if the question is already in the list or its category is taken (except History, Geography and General). */
    private boolean passesCategoryRules(Question question, List<Question> existingQuestions) {
        // The first list entry with the same cloud id or the same category decides the result, and
        // later entries are not looked at. Example: the list holds a Science question and q is
        // another Science question, so the method returns true and getRandomQuestions skips q. If
        // q were a History question after a History entry, the method returns false and q is
        // added.
        String category = question.getCategory();
        for (Question qInList : existingQuestions) {
            if (question.getCloudId() == qInList.getCloudId()) {
                return true;
            }
            if (Intrinsics.areEqual(qInList.getCategory(), category)) {
                if (Intrinsics.areEqual(qInList.getCategory(), "History")) {
                    return false;
                }
                if (Intrinsics.areEqual(qInList.getCategory(), "Geography")) {
                    return false;
                }
                return !Intrinsics.areEqual(qInList.getCategory(), "General");
            }
        }
        return false;
    }

    private boolean addWeeklyDateColumn() {
        // Adds MC_Questions.weeklyChallengeDate, which clearOldWeeklyFlags and the weekly queries
        // filter on.
        try { SQLiteDatabase db = this.database; if (db != null) { db.execSQL("ALTER TABLE MC_Questions ADD COLUMN weeklyChallengeDate text");}
            return true; } catch (SQLException e) { e.printStackTrace();return false; } }

    /**
     * Adds the wasCorrect column that repeatFilterClause and updateQuestionStatus depend on. It
     * defaults to 0, so existing rows count as not answered correctly.
     */
    public final boolean addWasCorrectColumn() {try {
            SQLiteDatabase db = this.database;
            if (db != null) {db.execSQL("ALTER TABLE MC_Questions ADD COLUMN wasCorrect integer default 0"); }
            return true; } catch (SQLException e) {e.printStackTrace(); return false; } }

    /**
     * The SQL always takes the five newest Log rows and returns them oldest first, so the result
     * is in play order for sanitizeProgress. The cursor comes back positioned on its first row and
     * the caller must close it.
     */
    public final Cursor getRecentLogs(int limit) {
        SQLiteDatabase db = this.database;
        Cursor cursor;
        if (db != null) {
            cursor = db.rawQuery("SELECT * FROM ( SELECT * FROM Log ORDER BY _id DESC LIMIT 5) AS last_five ORDER BY _id ASC;", new String[0]);
        } else {
            cursor = null;
        }
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public final void clearOldWeeklyFlags(String latestDate) {
        // Only runs for English. date(?) turns latestDate into a YYYY-MM-DD string, and
        // weeklyChallengeDate is compared against it as text. Clearing flags puts older weekly
        // questions back into the normal pool, because most pickers exclude flags LIKE 'weekly%'.
        if (!Intrinsics.areEqual(AppSettings.instance.getLanguage(), "eng")) {return;}
        AppUtils.INSTANCE.logDebug("resetOldWeeklyQuestions");
        ContentValues cv = new ContentValues();
        cv.put("flags", "");
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        db.update("MC_Questions", cv, "weeklyChallengeDate < date(?) AND flags LIKE ?", new String[]{latestDate, "weekly%"});}

    public final boolean addWasSeenColumn() {
        // Adds MC_Questions.wasSeen with default 0, the value orderByUnseenRandom sorts on and
        // updateQuestionStatus increments.
        try { SQLiteDatabase db = this.database; if (db != null) {db.execSQL("ALTER TABLE MC_Questions ADD COLUMN wasSeen integer default 0"); }
            return true;
        } catch (SQLException e) {e.printStackTrace(); return false; } }

    public final List<Question> loadQuestions(int num, boolean ascending, boolean includeDone) {
        List<Question> resultList = new ArrayList<>();
        // With includeDone false, questions already marked done are left out as well. Both
        // variants drop 'BAD' rows and weekly rows for the current language.
        String selectClause = !includeDone
                ? "Language = ? AND flags != 'BAD'  AND  flags NOT LIKE ?   AND flags != 'BAD' " + " AND localStatus != 'done'"
                : "Language = ? AND flags != 'BAD'  AND  flags NOT LIKE ?   AND flags != 'BAD' ";
        String[] args = new String[]{AppSettings.instance.getLanguage(), "weekly%"};
        String orderBy = ascending ? "cloud_id ASC" : "cloud_id DESC";
        SQLiteDatabase db = this.database; Intrinsics.checkNotNull(db);
        Cursor cursor = db.query("MC_Questions", questionColumns, selectClause, args, null, null, orderBy);
        if (cursor != null) {cursor.moveToFirst();int i = 0;
            while (!cursor.isAfterLast()) { resultList.add(Question.FACTORY.fromCursor(cursor));
                // The count is checked after each add, so at most num rows are read. An empty
                // result leaves the cursor after the last row at once, and the list comes back
                // empty.
                if (++i >= num) {break;}  cursor.moveToNext(); }
            cursor.close();
            return resultList; }
        return resultList;
    }

    /**
     * Highest local _id in MC_Questions. It returns 0 when the query returns no cursor.
     */
    public final long maxQuestionId() {
        SQLiteDatabase db = this.database; Intrinsics.checkNotNull(db);
        Cursor cursor = db.rawQuery("select MAX(_id) from MC_Questions", new String[0]);
        long maxId = 0L;
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {maxId = cursor.getLong(0);}
            cursor.close();}
        return maxId;
    }

    public final boolean recalcProgressScore(long fromLogId, int lastProgScore) {
        try {
            // getLogsFrom includes fromLogId itself, so the row where the jump was found is
            // recalculated too. Every row's newProgScore is rewritten through updateProgressScore
            // as the loop goes.
            Cursor cursor = this.getLogsFrom(fromLogId);
            if (cursor != null) {
                int indResult = cursor.getColumnIndexOrThrow("result");
                int indOldQRating = cursor.getColumnIndexOrThrow("oldQuestionRating");
                int indId = cursor.getColumnIndexOrThrow("_id");
                cursor.moveToFirst();
                int modProgScore = lastProgScore;
                while (!cursor.isAfterLast()) {
                    String result = cursor.getString(indResult);
                    int oldQRating = cursor.getInt(indOldQRating);
                    // Maps the stored result to an outcome: "SUCCESS" gives 1, "FAIL" gives -1,
                    // and any other value gives 0. Each row's new score becomes the input for the
                    // next row, so an error early in the chain carries into every later row.
                    modProgScore = this.updateProgressScore(cursor.getLong(indId), oldQRating, modProgScore,
                            Intrinsics.areEqual(result, "SUCCESS") ? 1 : (Intrinsics.areEqual(result, "FAIL") ? -1 : 0));
                    AppUtils.INSTANCE.logDebug("xxx  modProgScore " + modProgScore);
                    // Thread.sleep throws the checked InterruptedException, which is one reason
                    // the body is wrapped and rethrown through sneakyThrow.
                    Thread.sleep(4L);
                    cursor.moveToNext();
                }
                AppSettings.instance.getPracticeStats().setScore(modProgScore);
                AppUtils.INSTANCE.logDebug("xxx FINAL modUserRating " + modProgScore);
                cursor.close();
            }
            // Compares against the score just stored in the practice stats, so it returns true
            // only if the recalculation ended on a different value than lastProgScore.
            return lastProgScore != AppSettings.instance.getPracticeStats().getScore();
        } catch (Throwable thrown) {
            // The throwable leaves unchanged, without being wrapped, even though this method
            // declares no checked exceptions.
            throw sneakyThrow(thrown);
        }
    }

    public final long maxParentLangId(String language) {
        // Weekly and image questions are excluded, so the maximum covers only the regular pool of
        // the given language. The result is 0 when no cursor comes back.
        String mquery = "select MAX(parent_lang_id) from MC_Questions WHERE  language = ?"
                + " AND flags NOT LIKE ?  AND flags NOT LIKE ?  ORDER BY parent_lang_id ASC";
        SQLiteDatabase db = this.database; Intrinsics.checkNotNull(db);
        Cursor cursor = db.rawQuery(mquery, new String[]{language, "weekly%", "%img%"});
        long maxId = 0L;
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {maxId = cursor.getLong(0);}
            cursor.close();}
        AppUtils.INSTANCE.logDebug("jhj fetchMaxCloudId_NonEnglish " + maxId);
        return maxId;
    }

    public final void fixEncryptedGermanQuestion() {
        // Applies only when the current language is "ger", and only to the single row with the
        // fixed cloud_id used below.
        if (!Intrinsics.areEqual(AppSettings.instance.getLanguage(), "ger")) {
            return;
        }
        try {
            SQLiteDatabase db = this.database;
            Intrinsics.checkNotNull(db);
            Cursor cursor = db.query("MC_Questions", questionColumns, "cloud_id = ?", new String[]{"13388"}, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    String questionTxt = cursor.getString(cursor.getColumnIndexOrThrow("Question"));
                    if (AppUtils.INSTANCE.isValidString(questionTxt)) {
                        // Only when the stored text contains this phrase as written is isEncrypted
                        // set to 0. Any exception is printed and swallowed, so a missing row or
                        // column does not stop the caller.
                        if (StringsKt.contains(questionTxt, "Wie breiten", false)) {
                            ContentValues cv = new ContentValues();
                            cv.put("isEncrypted", Integer.valueOf(0));
                            SQLiteDatabase db2 = this.database;
                            Intrinsics.checkNotNull(db2);
                            db2.update("MC_Questions", cv, "cloud_id =? ", new String[]{"13388"});
                        }
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maximum over the whole Log, across all levels. getMaxIntraLevelScore does the same for one
     * level.
     */
    public final int maxIntraLevelProgScore() {
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        Cursor cursor = db.rawQuery("SELECT MAX(newIntraLevelProgScore) FROM Log", null);
        int maxScore = 0;
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                maxScore = cursor.getInt(0);
            }
            cursor.close();
        }
        return maxScore;
    }

    /**
     * Seeds a ScoreCalculator with progScore, applies the outcome with the question's rating from
     * before the answer, and writes the result into that Log row's newProgScore. The calculator
     * also receives this database. The returned score feeds the next row in recalcProgressScore.
     */
    public final int updateProgressScore(long logId, int oldQuestionRating, int progScore, int outcome) {
        ScoreCalculator tracker = new ScoreCalculator();
        tracker.setScore(progScore);
        tracker.update(outcome, oldQuestionRating, false, this);
        this.setLogProgScore(logId, tracker.getScore());
        return tracker.getScore();
    }

    public final int countNewQuestionsUpToRating(int maxRating, QuestionPreparer.StatusFilter includeImages, boolean onlyCoreAttributes) {
        String imgClause = this.imageFilterClause(includeImages);
        // With onlyCoreAttributes, only attribute values 0 to 3 count. Otherwise the attribute is
        // not filtered.
        String attributeClause = onlyCoreAttributes ? " AND attribute IN (0,1,2,3) " : " ";
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        String[] columns = {"_id"};
        // rating is an INTEGER column, so SQLite converts the bound text maxRating to a number
        // before comparing. "rating <= ?" therefore compares numerically and not as strings.
        String selectClause = "localStatus= 'new' AND Language=? AND  (region = '' OR region = ?) AND flags != 'BAD' AND  rating <= ? AND  flags NOT LIKE ? "
                + imgClause + attributeClause;
        String[] args = new String[4];
        AppSettings settings = AppSettings.instance;
        args[0] = settings.getLanguage();
        args[1] = settings.getCountry();
        args[2] = String.valueOf(maxRating);
        args[3] = "weekly%";
        // Only the row count is read. The single _id projection keeps the fetched rows small.
        Cursor cursor = db.query("MC_Questions", columns, selectClause, args, null, null, null, null);
        int count;
        if (cursor != null) {
            count = cursor.getCount();
            AppUtils.INSTANCE.logDebug("eee query checkOnlyHardQuestionsRemain // count: " + count);
            cursor.close();
        } else {
            count = 0;
        }
        return count;
    }

    public final int countLogsToday() {
        String[] args = new String[2];
        AppUtils utils = AppUtils.INSTANCE;
        // The bounds come from AppUtils as epoch milliseconds, the same unit the insert methods
        // store in date.
        long todayStart = utils.getTodayStartMillis();
        long todayEnd = utils.getTodayEndMillis();
        SQLiteDatabase db = this.database; Intrinsics.checkNotNull(db);
        String[] columns = new String[]{"_id", "date"};
        args[0] = String.valueOf(todayStart);
        args[1] = String.valueOf(todayEnd);
        // date is declared text, so the stored millis and the bound values compare as strings.
        // That matches numeric order as long as both have the same number of digits. Both bounds
        // are strict, so a row stamped exactly at either bound is not counted.
        Cursor cursor = db.query("Log", columns, "date > ? AND date < ?", args,
                null, null, "date DESC");
        int count;
        if (cursor != null) {cursor.moveToFirst(); count = cursor.getCount(); cursor.close();}
        else {count = 0;}
        return count; }

    public final Question fetchSpecialQuestion(String what) {
        // English files match the list on cloud_id and every other language on parent_lang_id, so
        // the same id list reaches translated copies of a question.
        String langAll = AppSettings.instance.isEnglish() ? "cloud_id IN " : "parent_lang_id IN ";
        String specialSQL;
        switch (what) {
            case "tough":
                specialSQL = langAll + "(804,3532,6384,6997,1959,2718)";
                break;
            case "img":
                specialSQL = langAll + "(66881,65909,63243,63135,63037,62989, 63135)";
                break;
            case "imgrev":
                specialSQL = langAll + "(65834, 64675)";
                break;
            // Every key other than "tough", "img" and "imgrev" falls through to this longest list.
            default:
                specialSQL = langAll + "(86,117,150,159,191,210,230,262,302,375,638,653,655,666,733,796," + "804,808,918,1000,1011,2718,2777,2781,3159,3234,3506,3532,6384,2379,1959,3959,6997,7364,9985,17188)";
                break;
        }
        String[] args = new String[0];
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // ORDER BY RANDOM() with LIMIT 1 returns one random row from the chosen list. No language
        // or flags filter is applied. The result is null when none of the ids is present.
        Cursor cursor = db.query("MC_Questions", QuizDatabase.questionColumns, specialSQL, args, null, null, "RANDOM()", "1");
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                Question q = Question.FACTORY.fromCursor(cursor);
                cursor.close();
                return q;
            }
            cursor.close();
        }
        return null;
    }

    /**
     * Closes only the SQLiteDatabase. The shared helper stays, and a later open() gets a new
     * writable database from it. Returns this so it can be chained.
     */
    public final QuizDatabase close() { SQLiteDatabase db = this.database; if (db != null) { db.close(); } return this; }

    public final ArrayList<ChallengeMatch> getFriendMatches(int limit) {
        ArrayList<ChallengeMatch> matches = new ArrayList<>();
        SQLiteDatabase db = this.database;
        Cursor cursor;
        if (db != null) {
            // The empty selection string adds no WHERE clause, so this returns up to limit matches
            // in ascending cloud_id order.
            cursor = db.query("friendmatches", this.friendMatchColumns, "", new String[0], null, null, " cloud_id ASC ", String.valueOf(limit));
        } else {
            cursor = null;
        }
        if (cursor != null) {
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                matches.add(ChallengeMatch.Companion.fromCursor(cursor));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return matches;
    }

    /**
     * Only sets the marker to 1 on every row. The stored text is not changed here.
     */
    public final boolean encryptAllQuestions() {
        ContentValues cv = new ContentValues();
        cv.put("isEncrypted", Integer.valueOf(1));
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        return db.update("MC_Questions", cv, null, new String[0]) > 0;
    }

    /**
     * onCreate runs only for a new file, so this lets an existing file gain the Friends table. IF
     * NOT EXISTS makes repeated calls harmless.
     */
    public final void createFriendsTable() {
        SQLiteDatabase db = this.database;
        if (db != null) {
            db.execSQL("CREATE TABLE IF NOT EXISTS Friends (_id integer primary key autoincrement, user_id integer, google_id text, name text, image_url text, isonline integer, flags text, date text);");
        }
    }

    public final ArrayList<ChallengeMatch> getPendingSendMatches() {
        ArrayList<ChallengeMatch> matches = new ArrayList<>();
        SQLiteDatabase db = this.database;
        Cursor cursor;
        if (db != null) {
            // Matches queued locally with status 'pendingSend'. markMatchSent later moves them to
            // 'sent'.
            cursor = db.query("friendmatches", this.friendMatchColumns, "status = 'pendingSend'", new String[0], null, null, " cloud_id ASC ");
        } else {
            cursor = null;
        }
        if (cursor != null) {
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                matches.add(ChallengeMatch.Companion.fromCursor(cursor));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return matches;
    }

    /**
     * Returns true when at least one row with this cloud_id was updated, and false when none
     * exists.
     */
    public final boolean setAttribute(long cloudId, int att) {
        ContentValues cv = new ContentValues();
        cv.put("attribute", Integer.valueOf(att));
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        return db.update("MC_Questions", cv, "cloud_id=?", new String[]{String.valueOf(cloudId)}) > 0;
    }

    /**
     * Each statement rereads the database field and skips itself when it is null. The first
     * exception ends the sequence, is printed and is not rethrown, so indexes after a failing one
     * are not created in that call. IF NOT EXISTS makes repeated calls cheap.
     */
    public final void createIndexes() {
        try {
            SQLiteDatabase db = this.database;
            if (db != null) {
                db.execSQL("CREATE INDEX IF NOT EXISTS  iQ2E ON MC_Questions (cloud_id)");
            }
            db = this.database;
            if (db != null) {
                db.execSQL("CREATE INDEX IF NOT EXISTS  iQ2A ON MC_Questions (flags, Language, localStatus)");
            }
            db = this.database;
            if (db != null) {
                db.execSQL("CREATE INDEX IF NOT EXISTS  iQ2T ON MC_Questions (flags, Language, localStatus, Category)");
            }
            db = this.database;
            if (db != null) {
                db.execSQL("CREATE INDEX IF NOT EXISTS  iQ2U ON Log (question_id)");
            }
            db = this.database;
            if (db != null) {
                db.execSQL("CREATE INDEX IF NOT EXISTS  iQ2C ON Log (result)");
            }
            db = this.database;
            if (db != null) {
                db.execSQL("CREATE INDEX IF NOT EXISTS  iQ2L ON Log (result, question_id)");
            }
            db = this.database;
            if (db != null) {
                db.execSQL("CREATE INDEX IF NOT EXISTS  iQ2O ON Log (question_id, date)");
            }
            // Offline mode adds four more MC_Questions indexes on flags, Language, Category,
            // cloud_id and rating combinations.
            if (AppSettings.instance.isOffline()) {
                db = this.database;
                if (db != null) {
                    db.execSQL("CREATE INDEX IF NOT EXISTS  iQ2D ON MC_Questions (flags, Language, Category)");
                }
                db = this.database;
                if (db != null) {
                    db.execSQL("CREATE INDEX IF NOT EXISTS  iQ2UI ON MC_Questions (cloud_id, Category)");
                }
                db = this.database;
                if (db != null) {
                    db.execSQL("CREATE INDEX IF NOT EXISTS  iQ2UIS ON MC_Questions (Category, cloud_id)");
                }
                db = this.database;
                if (db != null) {
                    db.execSQL("CREATE INDEX IF NOT EXISTS  iQ2UF ON MC_Questions (flags, Language, localStatus, Category, rating)");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final AnswerRecord getLastPlayForQuestion(long cloudId) {
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // A null projection fetches every Log column. The newest row by _id comes first, and only
        // that row is turned into an AnswerRecord. The loader also receives this database.
        Cursor cursor = db.query("Log", null, "question_id = ?", new String[]{String.valueOf(cloudId)}, null, null, "_id DESC");
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                AnswerRecord play = AnswerRecord.LOADER.fromCursor(cursor, this);
                cursor.close();
                return play;
            }
            cursor.close();
        }
        return null;
    }

    public final void updateFriendUserId(String googleID, long userId) {
        ContentValues cv = new ContentValues();
        cv.put("user_id", Long.valueOf(userId));
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // Rows are matched by google_id, so every Friends row with that id receives the user id.
        db.update("Friends", cv, "google_id = ? ", new String[]{googleID});
    }

    public final long insertLevel(LevelStats level) {
        long now = System.currentTimeMillis();
        ContentValues cv = new ContentValues();
        cv.put("level", Integer.valueOf(level.getLevel()));
        // averageElo is an int on LevelStats but the column is declared real. SQLite stores the
        // value with the column's REAL affinity.
        cv.put("averageElo", Integer.valueOf(level.getAverageElo()));
        cv.put("intraLevelHighScore", Integer.valueOf(level.getIntraLevelHighScore()));
        cv.put("endOfLevelScore", Integer.valueOf(level.getEndOfLevelScore()));
        cv.put("totalEndScore", Integer.valueOf(level.getTotalEndScore()));
        cv.put("numberPlayedIL", Integer.valueOf(level.getNumberPlayedIL()));
        cv.put("date", Long.valueOf(now));
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // Returns the new row id, or -1 when the insert fails.
        return db.insert("levels", null, cv);
    }

    public final Cursor getLatestLogs(int limit) {
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // Newest first with limit rows. The cursor comes back positioned on its first row and the
        // caller must close it.
        Cursor cursor = db.query("Log", null, null, new String[0], null, null, "_id DESC", String.valueOf(limit));
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public final void resetAllToNew() {
        SQLiteDatabase db = this.database;
        if (db != null) {
            // Only localStatus is reset. wasSeen, statusCatMode and wasCorrect keep their values,
            // unlike getSeenFlags, which also clears wasSeen and statusCatMode.
            db.execSQL("UPDATE MC_Questions SET localStatus = 'new' ");
        }
    }

    /**
     * Same statement as DbOpenHelper.createLevelsTable, for files that already existed before this
     * table.
     */
    public final void createLevelsTable() {
        SQLiteDatabase db = this.database;
        if (db != null) {
            db.execSQL("CREATE TABLE IF NOT EXISTS levels (_id integer primary key autoincrement, level integer, averageElo real, endOfLevelScore integer, intraLevelHighScore integer, totalEndScore integer, numberPlayedIL integer, date text not null);");
        }
    }

    public final Cursor getLogsFrom(long fromLogId) {
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // Inclusive lower bound in ascending id order, which is the replay order
        // recalcProgressScore needs.
        Cursor cursor = db.query("Log", null, "_id >= ?", new String[]{String.valueOf(fromLogId)}, null, null, "_id ASC", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public final void markMatchSent(ChallengeMatch om) {
        ContentValues cv = new ContentValues();
        cv.put("status", "sent");
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // Matches by the local row id from getMatchId, not by cloud_id.
        db.update("friendmatches", cv, "_id = ? ", new String[]{String.valueOf(om.getMatchId())});
    }

    public final void createFriendMatchesTable() {
        SQLiteDatabase db = this.database;
        if (db != null) {
            db.execSQL("CREATE TABLE IF NOT EXISTS friendmatches (_id integer primary key autoincrement, friend_user_id integer, name text, questionIDs text, answersStringMe text, answersStringFriend text, cloud_id long, status text, Category text, timeSpent integer, timeSpentFriend integer, date text);");
        }
        // Creates the unique cloud_id index even when the table already existed, so
        // saveFriendMatch can rely on it for existing files too.
        SQLiteDatabase db2 = this.database;
        if (db2 != null) {
            db2.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS  igid ON friendmatches (cloud_id)");
        }
    }

    public final Cursor getLogsForLevel(int limit, int level, boolean asc) {
        String orderBy = asc ? "_id ASC" : "_id DESC";
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // The level is bound as text. Log.level is an INTEGER column, so SQLite compares it as a
        // number.
        Cursor cursor = db.query("Log", null, "level = ?", new String[]{String.valueOf(level)}, null, null, orderBy, String.valueOf(limit));
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public final void markPlayedQuestionsDone() {
        // Every question is first reset to new and unseen. The loop below then marks done exactly
        // those questions that have an answered Log row, so localStatus ends up rebuilt from the
        // Log.
        this.getSeenFlags();
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // GROUP BY gives one row per question, so each question is updated once and its wasSeen
        // ends at 1.
        Cursor cursor = db.rawQuery("SELECT question_id FROM Log  WHERE Log.result != '' GROUP BY question_id", null);
        if (cursor != null) {
            cursor.moveToFirst();
            AppUtils.INSTANCE.logDebug("updateOldQuestionsStatusWasSeenThatWereGoneThrough " + cursor.getCount());
            while (!cursor.isAfterLast()) {
                long cloudId = cursor.getLong(0);
                // Rows written by insertAnswerRecord carry an empty question_id, which is read as
                // 0 here and skipped. wasCorrect false is passed, so every question marked done
                // this way gets wasCorrect = 0.
                if (cloudId > 0L) {
                    AppUtils.INSTANCE.logDebug("UPDATE QUESTION DONE " + cloudId);
                    this.updateQuestionStatus("done", cloudId, false);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    /**
     * A Log row for a rating handed over by the other edition: it has no question behind it, so
     * question_id stays empty.
     */
    public final long insertAnswerRecord(AnswerRecord play) {
        ContentValues cv = new ContentValues();
        cv.put("question_id", "");
        cv.put("result", String.valueOf(play.getResult()));
        cv.put("oldQuestionRating", Integer.valueOf(play.getOldQuestionRating()));
        cv.put("oldUserRating", Double.valueOf(play.getOldUserRating()));
        cv.put("newUserRating", Double.valueOf(play.getNewRating()));
        cv.put("newProgScore", Integer.valueOf(play.getNewProgScore()));
        cv.put("sentToServer", Integer.valueOf(play.getSentToServer()));
        // The level column receives getServerCode(), the same field insertPlay writes into level.
        cv.put("level", Integer.valueOf(play.getServerCode()));
        cv.put("date", Long.valueOf(System.currentTimeMillis()));
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        return db.insert("Log", null, cv);
    }

    public final long insertPlay(AnswerRecord play) {
        long now = System.currentTimeMillis();
        ContentValues cv = new ContentValues();
        AppUtils utils = AppUtils.INSTANCE;
        if (utils.isDebugMode() && Scheduler.instance.isReady()) {
            utils.logDebug("ppp createPlay newUserRating : " + MathKt.roundToInt(play.getNewRating()));
        }

        // A low new progress score first repairs recent progress jumps and reloads the practice
        // score from the newest Log row. The play's rating changes are then recomputed in Endless
        // mode, and the values written below are read after that recomputation.
        if (play.getNewProgScore() <= 4) {
            this.sanitizeProgress();
            AppSettings.instance.getPracticeStats().setScore(this.getLastProgScore());
            play.updateRatingChanges(GameLogic.GameMode.Endless);
        }

        Question question = play.getQuestion();
        Intrinsics.checkNotNull(question);
        // question_id is stored as the cloud id, which is the key every Log join to
        // MC_Questions.cloud_id uses.
        cv.put("question_id", Long.valueOf(question.getCloudId()));
        cv.put("result", String.valueOf(play.getResult()));
        cv.put("oldQuestionRating", Integer.valueOf(play.getOldQuestionRating()));
        cv.put("oldUserRating", Double.valueOf(play.getOldUserRating()));
        cv.put("qRatingChange", Integer.valueOf(play.getRatingChange()));
        cv.put("newUserRating", Double.valueOf(play.getNewRating()));
        cv.put("solvedSeconds", Integer.valueOf(play.getSolvedSeconds()));
        cv.put("sentToServer", Integer.valueOf(play.getSentToServer()));
        cv.put("kfactor", Double.valueOf(play.getKFactor()));
        // ContentValues binds Boolean as 1 or 0, matching the integer defaults of these Log
        // columns.
        cv.put("repeatedIncorrectd", Boolean.valueOf(play.isRepeatedIncorrect()));
        cv.put("wasSeen", Boolean.valueOf(play.isWasSeen()));
        cv.put("newProgScore", Integer.valueOf(play.getNewProgScore()));
        // newIntraLevelProgScore is filled from getNewQuestionRating(). maxIntraLevelProgScore,
        // getIntraLevelScore and getMaxIntraLevelScore read this column back.
        cv.put("newIntraLevelProgScore", Integer.valueOf(play.getNewQuestionRating()));
        cv.put("level", Integer.valueOf(play.getServerCode()));
        cv.put("date", Long.valueOf(now));
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        return db.insert("Log", null, cv);
    }

    public final Cursor getUnsentLogs(String limit) {
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // Rows still marked sentToServer = 0, newest first. A null limit returns them all. The
        // caller must close the cursor and pass the sent rows to markListSent.
        Cursor cursor = db.query("Log", null, "sentToServer = 0", new String[0], null, null, "_id DESC", limit);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public final void setLogProgScore(long logId, int progScore) {
        ContentValues cv = new ContentValues();
        cv.put("newProgScore", Integer.valueOf(progScore));
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // Writes one row's progress score. updateProgressScore calls this once for every row it
        // recalculates.
        db.update("Log", cv, "_id =?", new String[]{String.valueOf(logId)});
    }

    /**
     * Logs a result without changing any rating: old and new user rating are both the last stored
     * rating, qRatingChange is 0, and the progress score is carried over from the newest row.
     * solvedSeconds is fixed at 10.
     */
    public final long insertLog(Question question, AnswerRecord.Outcome status, boolean weekly) {
        long now = System.currentTimeMillis();
        ContentValues cv = new ContentValues();
        Intrinsics.checkNotNull(question);
        cv.put("question_id", Long.valueOf(question.getCloudId()));
        cv.put("result", String.valueOf(status));
        cv.put("oldQuestionRating", Integer.valueOf(question.getRating()));
        double oldRating = this.getLastUserRating();
        cv.put("oldUserRating", Double.valueOf(oldRating));
        cv.put("qRatingChange", Integer.valueOf(0));
        cv.put("newUserRating", Double.valueOf(oldRating));
        cv.put("newProgScore", Integer.valueOf(this.getLastProgScore()));
        cv.put("solvedSeconds", Integer.valueOf(10));
        Integer one = 1;
        // isWeekly becomes 2 for weekly answers and 1 otherwise, while other inserts keep the
        // column default 0. sentToServer is set to 1, so getUnsentLogs never returns these rows.
        if (weekly) {cv.put("isWeekly", Integer.valueOf(2));}
        else {cv.put("isWeekly", one);}
        cv.put("sentToServer", one);
        cv.put("date", Long.valueOf(now));
        SQLiteDatabase db = this.database; Intrinsics.checkNotNull(db);
        return db.insert("Log", null, cv);
    }

    /**
     * Progress score of the newest Log row by _id, or 0 when the Log is empty.
     */
    public final int getLastProgScore() {
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        String[] columns = new String[]{"newProgScore"};
        int latestScore = 0;
        Cursor cursor = db.query("Log", columns, null, new String[0], null, null, "_id DESC", "1");
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                latestScore = cursor.getInt(0);
            }
            cursor.close();
        }
        return latestScore;
    }

    /**
     * One UPDATE per record, with no transaction around them. If a failure stops the loop partway,
     * the earlier rows stay marked as sent.
     */
    public final void markListSent(List<AnswerRecord> plays) {
        for (AnswerRecord play : plays) {
            this.updateLogSent(play.getId());
        }
    }

    public final long upsertQuestion(Question question) {
        AppUtils utils = AppUtils.INSTANCE;
        Intrinsics.checkNotNull(question);
        // Returns -1 when the question text is rejected by isValidString, and nothing is written.
        if (!utils.isValidString(question.getQuestion())) { return -1L; }
        ContentValues cv = new ContentValues();
        AppSettings settings = AppSettings.instance;
        // Chooses the stored form of the text fields. The first branch stores encryptA output with
        // isEncrypted 4, the second stores encryptB output with 5, and the plain branch stores the
        // text as is with 0. RTL settings always take the plain branch. In the two encoded
        // branches, a null answer or wikiLink throws through checkNotNull.
        if (settings.isAnimated() && !Game.Companion.isTestRun() && !settings.isRtl()) {
            Cipher cipher = Cipher.INSTANCE;
            String questionText = question.getQuestion();
            Intrinsics.checkNotNull(questionText);
            cv.put("Question", cipher.encryptA(questionText));
            String correctAnswer = question.getCorrectAnswer();
            Intrinsics.checkNotNull(correctAnswer);
            cv.put("CorrectAnswer", cipher.encryptA(correctAnswer));
            String wrongAnswer1 = question.getWrongAnswer1();
            Intrinsics.checkNotNull(wrongAnswer1);
            cv.put("WA1", cipher.encryptA(wrongAnswer1));
            String wrongAnswer2 = question.getWrongAnswer2();
            Intrinsics.checkNotNull(wrongAnswer2);
            cv.put("WA2", cipher.encryptA(wrongAnswer2));
            String wrongAnswer3 = question.getWrongAnswer3();
            Intrinsics.checkNotNull(wrongAnswer3);
            cv.put("WA3", cipher.encryptA(wrongAnswer3));
            String wikiLink = question.getWikiLink();
            Intrinsics.checkNotNull(wikiLink);
            cv.put("wikiLink", cipher.encryptA(wikiLink));
            cv.put("isEncrypted", Integer.valueOf(4));
        } else if (settings.isPortrait() && !settings.isRtl()) {
            Cipher cipher = Cipher.INSTANCE;
            String questionText = question.getQuestion();
            Intrinsics.checkNotNull(questionText);
            cv.put("Question", cipher.encryptB(questionText));
            String correctAnswer = question.getCorrectAnswer();
            Intrinsics.checkNotNull(correctAnswer);
            cv.put("CorrectAnswer", cipher.encryptB(correctAnswer));
            String wrongAnswer1 = question.getWrongAnswer1();
            Intrinsics.checkNotNull(wrongAnswer1);
            cv.put("WA1", cipher.encryptB(wrongAnswer1));
            String wrongAnswer2 = question.getWrongAnswer2();
            Intrinsics.checkNotNull(wrongAnswer2);
            cv.put("WA2", cipher.encryptB(wrongAnswer2));
            String wrongAnswer3 = question.getWrongAnswer3();
            Intrinsics.checkNotNull(wrongAnswer3);
            cv.put("WA3", cipher.encryptB(wrongAnswer3));
            String wikiLink = question.getWikiLink();
            Intrinsics.checkNotNull(wikiLink);
            cv.put("wikiLink", cipher.encryptB(wikiLink));
            cv.put("isEncrypted", Integer.valueOf(5));
        } else {
            cv.put("Question", question.getQuestion());
            cv.put("CorrectAnswer", question.getCorrectAnswer());
            cv.put("wikiLink", question.getWikiLink());
            cv.put("WA1", question.getWrongAnswer1());
            cv.put("WA2", question.getWrongAnswer2());
            cv.put("WA3", question.getWrongAnswer3());
            cv.put("isEncrypted", Integer.valueOf(0));
        }

        cv.put("Category", question.getCategory());
        cv.put("rating", Integer.valueOf(question.getRating()));
        cv.put("percent", Integer.valueOf(question.getPercentCorrect()));
        cv.put("cloud_id", Long.valueOf(question.getCloudId()));
        cv.put("Language", question.getLanguage());
        cv.put("region", question.getRegion());
        cv.put("searchText", question.getSearchText());
        cv.put("checked", Integer.valueOf(question.getChecked()));
        cv.put("dateGT", question.getDateGt());
        cv.put("flags", question.getFlags());
        cv.put("weeklyChallengeDate", question.getWeeklyChallengeDate());
        // Only in RTL mode are the q_id column and the five *_alt1 columns written.
        if (settings.isRtl()) {
            cv.put("q_id", Long.valueOf(question.getProLevel()));
            cv.put("q_alt1", question.getAltQuestion());
            cv.put("a_alt1", question.getAltAnswer());
            cv.put("WA1_alt1", question.getAltWrongAnswer1());
            cv.put("WA2_alt1", question.getAltWrongAnswer2());
            cv.put("WA3_alt1", question.getAltWrongAnswer3());
        }

        cv.put("imgattribution", question.getImgAttribution());
        cv.put("imgTitleQ", question.getImgTitle());
        cv.put("attribute", Integer.valueOf(question.getAttribute()));
        cv.put("parent_lang_id", Long.valueOf(question.getParentLangId()));
        // An existing cloud_id is updated and the cloud id itself is returned. A new question is
        // inserted and the new row id, or -1, is returned. localStatus is set only on insert, so
        // an update keeps the question's play status.
        if (this.existsByCloudId(question)) {
            SQLiteDatabase db = this.database; Intrinsics.checkNotNull(db);
            db.update("MC_Questions", cv, "cloud_id =?", new String[]{String.valueOf(question.getCloudId())});
            return question.getCloudId();
        }
        // The category's Total counter goes up only when a new question is inserted, not when an
        // existing one is updated.
        settings.addAnswer(question.getCategory(), AnswerCounter.AnswerType.Total);
        cv.put("localStatus", question.getLocalStatus());
        SQLiteDatabase db = this.database; Intrinsics.checkNotNull(db);
        return db.insert("MC_Questions", null, cv);
    }

    public final Question getQuestionByCloudId(long cloudId) {
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // cloud_id is bound as text and compared with INTEGER affinity, so it matches numerically.
        // The first row is returned, or null when there is none.
        Cursor cursor = db.query("MC_Questions", questionColumns, "cloud_id = ?", new String[]{String.valueOf(cloudId)}, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) { Question q = Question.FACTORY.fromCursor(cursor); cursor.close(); return q; }
            cursor.close();
        }
        return null;
    }

    public final long insertWeeklyResult(AnswerRecord2 result, String weeklyDate) {
        long now = System.currentTimeMillis();
        ContentValues cv = new ContentValues();
        Question question = result.getQuestion();
        Intrinsics.checkNotNull(question);
        cv.put("question_id", Long.valueOf(question.getCloudId()));
        // result and answerGiven are stored as their toString() forms. solvedInMillis comes from
        // getTimestamp().
        cv.put("result", result.getResult().toString());
        cv.put("solvedInMillis", Long.valueOf(result.getTimestamp()));
        cv.put("answerGiven", result.getAnswerGiven().toString());
        cv.put("weeklyChallengeDate", weeklyDate);
        cv.put("date", Long.valueOf(now));
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        return db.insert("WeeklyChallResults", null, cv);
    }

    public final Question getQuestionByParentId(long parentLangId, String language) {
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // Finds the copy of a question in one language through the id it shares with its parent
        // question. Returns the first row, or null.
        Cursor cursor = db.query("MC_Questions", questionColumns, "parent_lang_id = ? AND Language = ?", new String[]{String.valueOf(parentLangId), language}, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) { Question q = Question.FACTORY.fromCursor(cursor); cursor.close(); return q; }
            cursor.close();
        }
        return null;}

    public final boolean updateRating(long cloudId, int percent, int rating, long timesUpdated) {
        ContentValues cv = new ContentValues();
        cv.put("rating", Integer.valueOf(rating));
        cv.put("percent", Integer.valueOf(percent));
        cv.put("timesUpdated", Long.valueOf(timesUpdated));
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // Returns true when a row with this cloud_id exists and was updated.
        return db.update("MC_Questions", cv, "cloud_id=?", new String[]{String.valueOf(cloudId)}) > 0;
    }

    public final void debugDumpQuestions() {
        AppUtils utils = AppUtils.INSTANCE;
        utils.logDebug("eee DEBUG IS SUPERUSER " + AppSettings.instance.isRtl());
        utils.logDebug("x DEBUG");
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // Logs the decoded fields of one fixed question, if it is new and not flagged 'BAD', for
        // inspection in debug output.
        Cursor cursor = db.query("MC_Questions", QuizDatabase.questionColumns, "localStatus = 'new'  AND flags != 'BAD'  AND cloud_id = 72981",
                new String[0], null, null, "cloud_id", "100");
        if (cursor != null) {
            cursor.moveToFirst();
            utils.logDebug("eee DEBUG COUNT " + cursor.getCount());
            while(!cursor.isAfterLast()) {
                Question qq = Question.FACTORY.fromCursor(cursor);
                AppUtils log = AppUtils.INSTANCE;
                log.logDebug("eee debug cloudID: " + qq.getCloudId() + " flags: " + qq.getFlags());
                log.logDebug("eee q: " + qq.getQuestion());
                log.logDebug("eee a: " + qq.getCorrectAnswer());
                log.logDebug("eee w: " + qq.getWikiLink());
                log.logDebug("eee w: " + qq.getEncryption());
                log.logDebug("eee wa1: " + qq.getWrongAnswer1());
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    public final ArrayList<Question> getQuestionsByIds(String language, List<? extends Number> cloudIDList) {
        ArrayList<Question> result = new ArrayList<>();
        // Only the language is bound. The ids are written into the SQL by buildIdClause, and rows
        // come back in random order.
        String sqlClause = this.buildIdClause(language, cloudIDList) + " AND Language = ? ";
        AppUtils utils = AppUtils.INSTANCE;
        utils.logDebug("SELECT CLAUSE " + sqlClause);
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        Cursor cursor = db.query("MC_Questions", QuizDatabase.questionColumns, sqlClause, new String[]{language}, null, null, " RANDOM() ");
        if (cursor != null) {
            cursor.moveToFirst();
            utils.logDebug("Q size: " + cursor.getCount());
            while (!cursor.isAfterLast()) {
                result.add(Question.FACTORY.fromCursor(cursor));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return result;
    }

    public final void updateQuestionStatus(String status, long cloudId, boolean wasCorrect) {
        // Only the "done" status changes localStatus. It also increments wasSeen and sets
        // statusCatMode to 1, and since the branch requires status to equal "done", the quoted
        // value is always 'done'. Any other status only sets wasCorrect, plus checked in RTL mode.
        boolean done = Intrinsics.areEqual(status, "done");
        String sql = "UPDATE MC_Questions SET ";
        if (done) {
            sql = "UPDATE MC_Questions SET  wasSeen = wasSeen + 1, statusCatMode = 1, localStatus = '" + status + "',";}
        if (AppSettings.instance.isRtl()) {
            sql = sql + " checked = 1,";
        }
        // Example: status "done", cloudId 42, wasCorrect true, not RTL gives "UPDATE MC_Questions
        // SET  wasSeen = wasSeen + 1, statusCatMode = 1, localStatus = 'done', wasCorrect = 1
        // WHERE cloud_id = 42".
        sql = (wasCorrect ? sql + " wasCorrect = 1" : sql + " wasCorrect = 0") + " WHERE cloud_id = " + cloudId;
        AppUtils.INSTANCE.logDebug("fff " + sql);
        SQLiteDatabase db = this.database; Intrinsics.checkNotNull(db);
        db.execSQL(sql);
    }

    public final void debugDumpLog(){
        AppUtils utils = AppUtils.INSTANCE;
        utils.logDebug("x DEBUG LOG:");
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // Reads the whole Log and logs a few fields per row. The call is only for debugging and
        // changes nothing.
        Cursor cursor = db.query("Log", null, null, new String[0], null, null, null);
        if (cursor != null) {
            utils.logDebug("TABLE LOG COUNT:  " + cursor.getCount());
            cursor.moveToFirst();
            int indId = cursor.getColumnIndexOrThrow("_id");
            int indQuestion = cursor.getColumnIndexOrThrow("question_id");
            int indNewRating = cursor.getColumnIndexOrThrow("newUserRating");
            int indOldRating = cursor.getColumnIndexOrThrow("oldUserRating");
            int indProgScore = cursor.getColumnIndexOrThrow("newProgScore");
            while(!cursor.isAfterLast()) {
                String rowID = cursor.getString(indId);
                String question = cursor.getString(indQuestion);
                String newUserRating = cursor.getString(indNewRating);
                double oldUserRating = cursor.getDouble(indOldRating);
                cursor.getDouble(indProgScore);
                AppUtils log = AppUtils.INSTANCE;
                log.logDebug("--------D_____rowID" + rowID);
                log.logDebug("question" + question);
                log.logDebug("S oldUserRating " + oldUserRating);
                log.logDebug("S newUserRating " + newUserRating);
                log.logDebug("S i_progsc " + newUserRating);
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    public final ArrayList<Question> getQuestionsByIdString(String questionIDs) {
        // Example: "12-7" in English gives "cloud_id = ? OR cloud_id = ? OR ". The last four
        // characters " OR " are cut off, and the language is inserted at index 0 of the args to
        // match the first placeholder, giving args [lang, "12", "7"]. Pieces that isValidString
        // rejects are skipped, and input with no usable piece returns an empty list without
        // querying.
        List<String> ids = StringsKt.split(questionIDs, new String[]{"-"}, false, 0);
        String clause = "";
        ArrayList<String> args = new ArrayList<>();
        for (String id : ids) {
            if (!AppUtils.INSTANCE.isValidString(id)) {
                continue;
            }
            if (AppSettings.instance.isEnglish()) {
                clause = clause + "cloud_id = ? OR ";
            } else {
                clause = clause + "parent_lang_id = ? OR ";
            }
            args.add(id);
        }
        ArrayList<Question> result = new ArrayList<>();
        if (clause.isEmpty()) {
            return result;
        }
        String idClause = clause.substring(0, clause.length() - 4);
        String selectClause = " language = ? AND ( " + idClause + ")";
        args.add(0, AppSettings.instance.getLanguage());
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        Cursor cursor = db.query("MC_Questions", questionColumns, selectClause, args.toArray(new String[0]), null, null, " RANDOM() ");
        if (cursor != null) {
            cursor.moveToFirst();
            AppUtils.INSTANCE.logDebug("Q size: " + cursor.getCount());
            while (!cursor.isAfterLast()) {
                result.add(Question.FACTORY.fromCursor(cursor));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return result;
    }

    public final void deleteLevels() {
        SQLiteDatabase db = this.database;
        if (db != null) {
            db.execSQL("DELETE FROM levels ");
        }
    }

    public final List<AnswerRecord2> getWeeklyResults(String weeklyDate, boolean orderByCloudId) {
        List<AnswerRecord2> results = new ArrayList<>();
        // A null date returns an empty list without querying.
        if (weeklyDate == null) { return results; }
        // Joins each weekly answer to its question by cloud_id. DISTINCT removes rows that are
        // equal in every selected column.
        String baseSql = "SELECT DISTINCT WeeklyChallResults.answerGiven, WeeklyChallResults.solvedInMillis, WeeklyChallResults.result, MC_Questions.cloud_id, MC_Questions.Category, MC_Questions.CorrectAnswer, MC_Questions.WA1, MC_Questions.WA2, MC_Questions.WA3, MC_Questions.percent, MC_Questions.question, MC_Questions.wikiLink, MC_Questions.flags, MC_Questions.isEncrypted, MC_Questions.imgTitleQ  FROM WeeklyChallResults INNER JOIN MC_Questions ON WeeklyChallResults.question_id = MC_Questions.cloud_id WHERE WeeklyChallResults.weeklyChallengeDate = ? ";
        String sql;
        if (orderByCloudId) {sql = baseSql + "ORDER BY MC_Questions.cloud_id ASC ";}
        else {sql = baseSql + "ORDER BY WeeklyChallResults.date ASC ";}
        AppUtils.INSTANCE.logDebug("SQL: " + sql);
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        Cursor cursor = db.rawQuery(sql, new String[]{weeklyDate});
        if (cursor != null) {cursor.moveToFirst();
            while (!cursor.isAfterLast()) { results.add(AnswerRecord2.Companion.fromCursor(cursor));cursor.moveToNext(); }
            cursor.close(); }
        return results; }

    public final void deleteLog() {
        SQLiteDatabase db = this.database;
        if (db != null) {
            // Clears the whole answer history. After this, getLastUserRating falls back to 800.0
            // and getLastProgScore to 0.
            db.execSQL("DELETE FROM Log");
        }
    }

    public final Cursor fetchRandomQuestions(Category.BroadCategory broad, int limit, QuestionPreparer.StatusFilter includeImages) {
        String imgClause = this.imageFilterClause(includeImages);
        // The Region category goes to fetchRandomByRegion with the user's country. Every other
        // category adds the clause Category.helper builds. The cursor comes back positioned on its
        // first row and the caller must close it.
        if (broad == Category.BroadCategory.Region) {
            return this.fetchRandomByRegion(AppSettings.instance.getCountry(), limit, includeImages);
        }
        String selectClause = "Language = ? AND  (region = '' OR region = ?) AND flags != 'BAD' " + imgClause + "AND  flags NOT LIKE ? "
                + Category.helper.buildWhereClause(broad, true);
        String[] args = new String[3];
        AppSettings settings = AppSettings.instance;
        args[0] = settings.getLanguage();
        args[1] = settings.getCountry();
        args[2] = "weekly%";
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        Cursor cursor = db.query("MC_Questions", QuizDatabase.questionColumns, selectClause, args, null, null, "RANDOM()", String.valueOf(limit));
        if (cursor != null) {
            cursor.moveToFirst();
            return cursor;
        }
        return null;
    }

    public final void deleteCloudIdAbove(long cloudId) {
        // Has no effect outside debug mode. The cloud_id bound is written into the SQL.
        if (!AppUtils.INSTANCE.isDebugMode()) {
            return;
        }
        String sql = "DELETE FROM MC_Questions WHERE cloud_id > " + cloudId;
        SQLiteDatabase db = this.database;
        if (db != null) {db.execSQL(sql);}
    }

    public final Cursor fetchRandomByRegion(String region, int limit, QuestionPreparer.StatusFilter includeImages) {
        // Matches the given region exactly, so questions with region '' are not included, unlike
        // the non-region pickers.
        String selectClause = "Language = ? AND region = ? AND flags != 'BAD' " + this.imageFilterClause(includeImages) + " AND  flags NOT LIKE ? ";
        String[] args = {AppSettings.instance.getLanguage(), region, "weekly%"};
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        Cursor cursor = db.query("MC_Questions", QuizDatabase.questionColumns, selectClause, args, null, null, "RANDOM()", String.valueOf(limit));
        if (cursor != null) {
            cursor.moveToFirst();
            return cursor;
        }
        return null;
    }

    public final void deleteRatingAbove(int ratingMax) {
        // Has no effect outside debug mode. It removes every question rated above ratingMax.
        if (!AppUtils.INSTANCE.isDebugMode()) {
            return;
        }
        String sql = "DELETE FROM MC_Questions WHERE rating > " + ratingMax;
        SQLiteDatabase db = this.database;
        if (db != null) {db.execSQL(sql);}
    }

    /**
     * Any status and any rating, limited to the current language, questions with no region or the
     * user's country, and the extra clause from CountryNames. Returns one random question or null.
     */
    public final Question fetchRandomQuestion(QuestionPreparer.StatusFilter includeImages) {
        AppUtils utils = AppUtils.INSTANCE;
        utils.logDebug("fetchRandomQuestion_anyStatusAnyRating");
        String imgClause = this.imageFilterClause(includeImages);
        CountryNames.Companion countries = CountryNames.Companion;
        String[] args = new String[3];
        AppSettings settings = AppSettings.instance;
        String selectClause = "Language = ? AND  (region = '' OR region = ?) AND flags != 'BAD' " + imgClause + "AND  flags NOT LIKE ? "
                + countries.buildRegionClause(settings.getCountry());
        args[0] = settings.getLanguage();
        args[1] = settings.getCountry();
        args[2] = "weekly%";
        SQLiteDatabase db = this.database; Intrinsics.checkNotNull(db);
        Cursor cursor = db.query("MC_Questions", QuizDatabase.questionColumns, selectClause, args, null, null, "RANDOM()", "1");
        if (cursor != null) {
            cursor.moveToFirst();
            utils.logDebug("mCursor count: " + cursor.getCount());
            if (cursor.getCount() > 0) { Question question = Question.FACTORY.fromCursor(cursor); cursor.close(); return question; }
            cursor.close();
        }
        return null;
    }

    public final void deleteCloudIdBelow(long cloudId) {
        // Has no effect outside debug mode. It removes every question with a cloud_id below the
        // given value.
        if (!AppUtils.INSTANCE.isDebugMode()) {
            return;
        }
        String sql = "DELETE FROM MC_Questions WHERE cloud_id < " + cloudId;
        SQLiteDatabase db = this.database;
        if (db != null) {db.execSQL(sql);}
    }

    /**
     * Picks one random question of any status and rating in the category. Region goes to
     * fetchRandomQuestionByRegion.
     */
    public final Question fetchNextQuestion(Category.BroadCategory broad, QuestionPreparer.StatusFilter includeImages) {
        String imgClause = this.imageFilterClause(includeImages);
        if (broad == Category.BroadCategory.Region) {
            return this.fetchRandomQuestionByRegion(AppSettings.instance.getCountry(), includeImages);
        }
        String selectClause = "Language = ? AND  (region = '' OR region = ?) AND flags != 'BAD' " + imgClause + " AND  flags NOT LIKE ? "
                + Category.helper.buildWhereClause(broad, true);
        String[] args = new String[3];
        AppSettings settings = AppSettings.instance;
        args[0] = settings.getLanguage();
        args[1] = settings.getCountry();
        args[2] = "weekly%";
        AppUtils utils = AppUtils.INSTANCE;
        utils.logMessage("FETCH1");
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        Cursor cursor = db.query("MC_Questions", QuizDatabase.questionColumns, selectClause, args, null, null, "RANDOM()", "1");
        if (cursor != null) {
            cursor.moveToFirst();
            utils.logMessage("FETCH1");
            if (cursor.getCount() > 0) {
                Question q = Question.FACTORY.fromCursor(cursor);
                cursor.close();
                return q;
            }
            cursor.close();
        }
        return null;
    }

    /** Looks for a jump of more than 5 in the recent progress scores and recalculates from there. */
    public final boolean sanitizeProgress() {
        // Example: the five newest rows hold progress scores 10, 11, 30, 31, 32. At 30 the
        // previous score is 11 and the difference 19 exceeds 5, so recalculation starts at that
        // row from 11. A previous score of 0 never triggers, which also exempts the first row.
        Cursor cursor = this.getRecentLogs(5);
        if (cursor != null) {
            int indProgScore = cursor.getColumnIndexOrThrow("newProgScore");
            int indId = cursor.getColumnIndexOrThrow("_id");
            cursor.getColumnIndexOrThrow("question_id");
            cursor.moveToFirst();
            AppUtils.INSTANCE.logDebug("SANITIZE prog DROPS count: " + cursor.getCount());
            int lastProgScore = 0;
            while (!cursor.isAfterLast()) {
                int loopProgScore = cursor.getInt(indProgScore);
                long rowId = cursor.getLong(indId);
                int diff = Math.abs(loopProgScore - lastProgScore);
                if (lastProgScore > 0 && diff > 5) {
                    cursor.close();
                    // The cursor is closed before recalcProgressScore opens its own, and the
                    // result of that call is returned directly.
                    return this.recalcProgressScore(rowId, lastProgScore);
                }
                cursor.moveToNext();
                lastProgScore = loopProgScore;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Same exact-region match as fetchRandomByRegion, but returns a single Question or null
     * instead of a cursor.
     */
    public final Question fetchRandomQuestionByRegion(String region, QuestionPreparer.StatusFilter includeImages) {
        String selectClause = "Language = ? AND region = ? AND flags != 'BAD' " + this.imageFilterClause(includeImages) + "AND  flags NOT LIKE ? ";
        String[] args = new String[]{AppSettings.instance.getLanguage(), region, "weekly%"};
        AppUtils utils = AppUtils.INSTANCE;
        utils.logMessage("FETCH1");
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        Cursor cursor = db.query("MC_Questions", QuizDatabase.questionColumns, selectClause, args, null, null, "RANDOM()", "1");
        if (cursor != null) {
            cursor.moveToFirst();
            utils.logMessage("FETCH1");
            if (cursor.getCount() > 0) {
                Question q = Question.FACTORY.fromCursor(cursor);
                cursor.close();
                return q;
            }
            cursor.close();
        }
        return null;
    }

    public final ArrayList<Friend> getFriends(boolean excludeDeleted, boolean includeUnregistered, ArrayList list) {
        // Without includeUnregistered only friends with user_id above 0 are returned. With it,
        // rows without a user id are included too. Rows with NULL flags only pass the
        // includeUnregistered variant with excludeDeleted, because flags != 'DEL' is not true for
        // NULL in SQL.
        String selectClause = !includeUnregistered ? excludeDeleted ? "flags != 'DEL' AND user_Id > 0" : " user_Id > 0"
                : excludeDeleted ? "flags IS NULL OR flags != 'DEL'" : " 1=1 ";
        ArrayList<Friend> friends = new ArrayList<>();
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // Sorted by flags, then name. The list argument is handed unchanged to each
        // Friend.fromCursor call.
        Cursor cursor = db.query("Friends", this.friendColumns, selectClause, new String[0], null, null, "flags ASC, name ASC ");
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                friends.add(Friend.Companion.fromCursor(cursor, list));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return friends;
    }

    public final Question fetchNextQuestionInRange(int min, int max, String exclCat, QuestionPreparer.StatusFilter includeImages, QuestionPreparer.RatingFilter includeRepeats) {
        String imgClause = this.imageFilterClause(includeImages);
        String repeatClause = this.repeatFilterClause(includeRepeats);
        CountryNames.Companion countries = CountryNames.Companion;
        AppSettings settings = AppSettings.instance;
        // Both rating bounds are strict. Example: min 900 and max 1100 allow ratings 901 to 1099.
        // Category and config filters come from external builders, and the Probability exclusion
        // mode is fixed here.
        String selectClause = "localStatus= 'new' AND rating > ? AND rating < ? AND Language = ? " + imgClause + repeatClause
                + " AND (region = '' OR region = ?) AND flags != 'BAD' AND  flags NOT LIKE ? " + countries.buildRegionClause(settings.getCountry())
                + QuizConfig.Companion.buildFullFilter(QuizConfig.ExclusionMode.Probability, this);
        String[] args;
        // The category exclusion is appended last, so its value must be the last arg. The five
        // earlier args follow the placeholder order of the clause.
        if (AppUtils.INSTANCE.isValidString(exclCat)) {
            selectClause = selectClause + " AND Category != ?";
            args = new String[]{String.valueOf(min), String.valueOf(max), settings.getLanguage(), settings.getCountry(), "weekly%", exclCat};
        } else {
            args = new String[]{String.valueOf(min), String.valueOf(max), settings.getLanguage(), settings.getCountry(), "weekly%"};
        }
        String orderByClause = this.orderByUnseenRandom();
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // Least-seen questions come first with a random pick among them, and only one row is
        // fetched.
        Cursor cursor = db.query("MC_Questions", QuizDatabase.questionColumns, selectClause, args, null, null, orderByClause, "1");
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                Question q = Question.FACTORY.fromCursor(cursor);
                cursor.close();
                return q;
            }
            cursor.close();
        }
        return null;
    }

    public final ArrayList<LevelStats> getLevels(boolean ascending, boolean includeCurrent) {
        String orderBy = ascending ? "_id ASC" : "_id DESC";
        ArrayList<LevelStats> levels = new ArrayList<>();
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        Cursor cursor = db.query("levels", levelColumns, null, new String[0], null, null, orderBy);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                levels.add(LevelStats.Companion.fromCursor(cursor));
                cursor.moveToNext();
            }
            cursor.close();
        }
        // Adds a row for the level in progress, built from the settings and the Log rather than
        // from the levels table. It goes last when ascending and first when descending, so it
        // always sits in the newest position.
        if (includeCurrent) {
            LevelStats current = new LevelStats();
            AppSettings settings = AppSettings.instance;
            current.setLevel(settings.getDifficulty());
            current.setEndOfLevelScore(settings.getExamStats().getScore());
            current.setAverageElo(this.getAverageRatingForLevel(settings.getDifficulty()));
            current.setIntraLevelHighScore(this.getMaxIntraLevelScore(settings.getDifficulty()));
            current.setNumberPlayedIL(settings.getRoundNumber());
            if (ascending) {
                levels.add(current);
            } else {
                levels.add(0, current);
            }
        }
        return levels;
    }

    public final Question fetchQuestionInRatingRange(Category.BroadCategory broad, int min, int max, QuestionPreparer.StatusFilter includeImages) {
        String imgClause = this.imageFilterClause(includeImages);
        if (broad == Category.BroadCategory.Region) {
            return this.fetchQuestionByRegionRange(AppSettings.instance.getCountry(), min, max, includeImages);
        }
        // Selects by statusCatMode = 0 rather than localStatus, so a question counts as unused
        // here until updateQuestionStatus marks it done.
        String selectClause = "statusCatMode = 0 AND rating > ? AND rating < ? AND flags != 'BAD' " + imgClause
                + " AND Language = ? AND  (region = '' OR region = ?) AND  flags NOT LIKE ? " + Category.helper.buildWhereClause(broad, true);
        String[] args = new String[5];
        args[0] = String.valueOf(min);
        args[1] = String.valueOf(max);
        AppSettings settings = AppSettings.instance;
        args[2] = settings.getLanguage();
        args[3] = settings.getCountry();
        args[4] = "weekly%";
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        Cursor cursor = db.query("MC_Questions", QuizDatabase.questionColumns, selectClause, args, null, null, "RANDOM()", "1");
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                Question q = Question.FACTORY.fromCursor(cursor);
                cursor.close();
                return q;
            }
            cursor.close();
        }
        return null;
    }

    public final List<Question> getQuestionsFromId(String language, long startId, boolean includePro, boolean randomOrder, boolean includeRegional, long belowCloudId) {
        List<Question> resultList = new ArrayList<>();
        String proClause = includePro ? "" : " AND flags != 'pro'";
        String regionClause = includeRegional ? " " : " AND length(region) = 0 ";
        // A belowCloudId of 0 or less adds no upper bound. The value is written into the SQL.
        String maxQuestionIdClause = belowCloudId > 0L ? " AND cloud_id < " + belowCloudId + " " : "";
        String orderBy = randomOrder ? "RANDOM()" : "cloud_id DESC";
        SQLiteDatabase db = this.database;Intrinsics.checkNotNull(db);
        // GROUP BY cloud_id keeps one row per cloud id. Without includeRegional only questions
        // whose region string is empty are kept.
        Cursor cursor = db.query("MC_Questions", questionColumns,
                "language = ? AND cloud_id >= ? " + maxQuestionIdClause + " AND flags != 'BAD' " + regionClause + proClause,
                new String[]{language, String.valueOf(startId)}, "cloud_id", null, orderBy);
        if (cursor != null) {cursor.moveToFirst();
            while (!cursor.isAfterLast()) {resultList.add(Question.FACTORY.fromCursor(cursor));cursor.moveToNext();}
            cursor.close();}
        return resultList;
    }

    /**
     * The region counterpart of fetchQuestionInRatingRange: statusCatMode 0, strict rating bounds,
     * exact region.
     */
    public final Question fetchQuestionByRegionRange(String region, int min, int max, QuestionPreparer.StatusFilter includeImages) {
        String selectClause = "statusCatMode = 0 AND rating > ? AND rating < ? AND flags != 'BAD' " + this.imageFilterClause(includeImages)
                + " AND region = ? AND Language = ? AND  flags NOT LIKE ?  ";
        String[] args = new String[]{String.valueOf(min), String.valueOf(max), region, AppSettings.instance.getLanguage(), "weekly%"};
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        Cursor cursor = db.query("MC_Questions", QuizDatabase.questionColumns, selectClause, args, null, null, "RANDOM()", "1");
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                Question q = Question.FACTORY.fromCursor(cursor);
                cursor.close();
                return q;
            }
            cursor.close();
        }
        return null;
    }

    public final List<Question> getQuestionsByRegion(String language, String region) {
        ArrayList<Question> resultList = new ArrayList<>();
        SQLiteDatabase db = this.database;Intrinsics.checkNotNull(db);
        // Every question of the language and region except 'BAD' ones, newest cloud_id first.
        Cursor cursor = db.query("MC_Questions", questionColumns, "language = ? AND region = ?  AND flags != 'BAD' ", new String[]{language, region}, null, null, "cloud_id DESC");
        if (cursor != null) { cursor.moveToFirst();while (!cursor.isAfterLast()) {resultList.add(Question.FACTORY.fromCursor(cursor));cursor.moveToNext();} cursor.close();}
        return resultList;
    }

    public final Question fetchNewQuestion(int min, int max, Category.BroadCategory broad) {
        // A null category means no category filter. A question qualifies when it is new or not yet
        // marked checked = 1, and checked = -1 rows are always left out. Region and flags are not
        // filtered.
        String selectClause = broad == null
                ? "(localStatus= 'new' OR checked != 1) AND rating > ? AND rating < ? AND checked != -1 AND Language=?"
                : "(localStatus= 'new' OR checked != 1) AND rating > ? AND rating < ? AND checked != -1 AND Language=? "
                + Category.helper.buildWhereClause(broad, true);
        String[] args = new String[]{String.valueOf(min), String.valueOf(max), AppSettings.instance.getLanguage()};
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        Cursor cursor = db.query("MC_Questions", QuizDatabase.questionColumns, selectClause, args, null, null, "RANDOM()", "1");
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                Question q = Question.FACTORY.fromCursor(cursor);
                cursor.close();
                return q;
            }
            cursor.close();
        }
        return null;
    }

    public final int getAverageRating() {
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // AVG returns a real value and getInt truncates it. Example: ratings 800 and 805 average
        // 802.5, and the method returns 802.
        Cursor cursor = db.rawQuery("SELECT AVG(newUserRating) FROM Log WHERE _id > 0 ", null);
        // The 800 fallback applies when there is no cursor and on an empty Log, whose one row
        // holds NULL.
        int avgRating = 800;
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0 && !cursor.isNull(0)) {
                avgRating = cursor.getInt(0);
            }
            cursor.close();
        }
        return avgRating;
    }

    public final Question fetchNewQuestionNoRegion(int min, int max, Category.BroadCategory broad) {
        // Without a category, rows with cloud_id 0 or less are also excluded. That condition is
        // not part of the category variant.
        String selectClause = broad == null
                ? "localStatus= 'new' AND rating > ? AND rating < ? AND  Language=? AND checked != -1 AND cloud_id> 0"
                : "localStatus= 'new' AND rating > ? AND rating < ? AND  checked != -1 AND Language=? "
                + Category.helper.buildWhereClause(broad, true);
        String[] args = new String[]{String.valueOf(min), String.valueOf(max), AppSettings.instance.getLanguage()};
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        Cursor cursor = db.query("MC_Questions", QuizDatabase.questionColumns, selectClause, args, null, null, "RANDOM()", "1");
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                Question q = Question.FACTORY.fromCursor(cursor);
                cursor.close();
                return q;
            }
            cursor.close();
        }
        return null;
    }

    public final int getAverageRatingForLevel(int level) {
        // The level is written into the SQL as an int. The same 800 fallback applies when the
        // level has no rows, since AVG then returns NULL.
        String mquery = "SELECT AVG(newUserRating) FROM Log WHERE _id > 0 AND level = " + level;
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        Cursor cursor = db.rawQuery(mquery, null);
        int avgRating = 800;
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0 && !cursor.isNull(0)) {
                avgRating = cursor.getInt(0);
            }
            cursor.close();
        }
        return avgRating;
    }

    public final Cursor fetchRandomCursor(Category.BroadCategory broad, int limit, QuestionPreparer.StatusFilter includeImages) {
        // For the Region category, a country rejected by isValidString returns null instead of a
        // cursor. includeImages only reaches that region path, because the clause below has no
        // image filter.
        if (broad == Category.BroadCategory.Region) {
            AppUtils utils = AppUtils.INSTANCE;
            AppSettings settings = AppSettings.instance;
            if (utils.isValidString(settings.getCountry())) { return this.fetchRandomCursorByRegion(settings.getCountry(), limit, includeImages); }
            return null;
        }
        // Uses statusCatMode = 0 with least-seen-first ordering. The cursor comes back on its
        // first row, up to limit rows, and the caller must close it.
        String selectClause = "statusCatMode = 0 AND flags != 'BAD' AND Language = ? AND  (region = '' OR region = ?) AND flags NOT LIKE ? "
                + Category.helper.buildWhereClause(broad, true);
        String[] args = new String[3];
        AppSettings settings = AppSettings.instance;
        args[0] = settings.getLanguage();
        args[1] = settings.getCountry();
        args[2] = "weekly%";
        String orderByClause = this.orderByUnseenRandom();
        SQLiteDatabase db = this.database; Intrinsics.checkNotNull(db);
        Cursor cursor = db.query("MC_Questions", QuizDatabase.questionColumns, selectClause, args, null, null, orderByClause, String.valueOf(limit));
        if (cursor != null) {cursor.moveToFirst();return cursor;}
        return null; }

    public final boolean addAttributeColumn() {
        // Adds MC_Questions.attribute with default 0, the value countNewQuestionsUpToRating
        // filters on.
        try { SQLiteDatabase db = this.database; if (db != null) { db.execSQL("ALTER TABLE MC_Questions ADD COLUMN attribute integer DEFAULT 0"); }
            return true;} catch (SQLException e) { e.printStackTrace();return false;} }

    public final ArrayList<CategoryTally> getCategoryStats(String language) {
        ArrayList<CategoryTally> resultList = new ArrayList<>();
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // First pass: questions per category in the language, excluding 'BAD' and weekly rows,
        // stored as hits. A category appears in the result only if it has questions here.
        Cursor cursor = db.rawQuery("SELECT category, count(*) as count FROM MC_Questions  WHERE language = ? AND flags != 'BAD' AND  flags NOT LIKE ?  GROUP BY category", new String[]{language, "weekly%"});
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String category = cursor.getString(0);
                int cnt = cursor.getInt(1);
                CategoryTally catstat = new CategoryTally(); catstat.setLabel(category);
                catstat.setHits(cnt); resultList.add(catstat); cursor.moveToNext();}
            cursor.close();}
        // answers total
        SQLiteDatabase db2 = this.database; Intrinsics.checkNotNull(db2);
        // Counts Log rows, not distinct questions, so a question answered three times adds 3. The
        // language is not filtered in this join.
        Cursor answeredCursor = db2.rawQuery("SELECT MC_Questions.category, count(Log.question_id) FROM MC_Questions  INNER JOIN Log ON MC_Questions.cloud_id = Log.question_id  WHERE Log.result != '' GROUP BY MC_Questions.category", new String[0]);
        if (answeredCursor != null) {
            answeredCursor.moveToFirst();
            while (!answeredCursor.isAfterLast()) {
                String category = answeredCursor.getString(0); int cnt = answeredCursor.getInt(1);
                applyAnsweredStats(resultList, category, cnt); answeredCursor.moveToNext();} answeredCursor.close();}
        // correct answers total
        SQLiteDatabase db3 = this.database; Intrinsics.checkNotNull(db3);
        // Example: Science with 40 questions, 12 answered Log rows and 9 of them SUCCESS ends with
        // hits 40, misses 12 and points 9.
        Cursor correctCursor = db3.rawQuery("SELECT MC_Questions.category, count(Log.question_id) FROM MC_Questions  INNER JOIN Log ON MC_Questions.cloud_id = Log.question_id  WHERE Log.result = 'SUCCESS' GROUP BY MC_Questions.category", new String[0]);
        if (correctCursor != null) {
            correctCursor.moveToFirst();
            while (!correctCursor.isAfterLast()) {
                String category = correctCursor.getString(0); int cnt = correctCursor.getInt(1);
                applyCorrectStats(resultList, category, cnt); correctCursor.moveToNext();} correctCursor.close();}
        return resultList; }

    /**
     * Region-only cursor with statusCatMode 0 and the image filter, in random order, limited to
     * limit rows.
     */
    public final Cursor fetchRandomCursorByRegion(String region, int limit, QuestionPreparer.StatusFilter includeImages) {
        String selectClause = "statusCatMode = 0 AND flags != 'BAD' " + this.imageFilterClause(includeImages)
                + " AND Language = ? AND region = ? AND  flags NOT LIKE ? ";
        String[] args = new String[]{AppSettings.instance.getLanguage(), region, "weekly%"};
        SQLiteDatabase db = this.database; Intrinsics.checkNotNull(db);
        Cursor cursor = db.query("MC_Questions", QuizDatabase.questionColumns, selectClause, args, null, null, "RANDOM()", String.valueOf(limit));
        if (cursor != null) {cursor.moveToFirst();return cursor;}
        return null;}

    public final boolean addCheckedColumn() {
        // The column is added without a declared type, and failures are not printed.
        try { SQLiteDatabase db = this.database; if (db != null) {db.execSQL("ALTER TABLE MC_Questions ADD COLUMN checked"); }
            return true; } catch (SQLException e) {return false;} }

    public final CategoryTally getRegionStats(String language, String region) {
        CategoryTally tally = new CategoryTally();
        tally.setLabel(Category.BroadCategory.Region.toString());
        // Skipped when isValidString rejects the region or the region equals "OO". The tally then
        // keeps only its label.
        if (AppUtils.INSTANCE.isValidString(region) && !Intrinsics.areEqual(region, "OO")) {
            SQLiteDatabase db = this.database; Intrinsics.checkNotNull(db);
            Cursor cursor = db.rawQuery("SELECT count(*) as count FROM MC_Questions  WHERE language = ? AND  region = ? AND flags != 'BAD' AND  flags NOT LIKE ? ", new String[]{language, region, "weekly%"});
            if (cursor != null) {
                cursor.moveToFirst(); tally.setHits(cursor.getInt(0)); cursor.close(); }
            // With no questions in the region, the two Log joins below are not run.
            if (tally.getHits() == 0) {return tally;}
            // answers total
            SQLiteDatabase db2 = this.database; Intrinsics.checkNotNull(db2);
            Cursor answeredCursor = db2.rawQuery("SELECT count(Log.question_id) FROM MC_Questions  INNER JOIN Log ON MC_Questions.cloud_id = Log.question_id  WHERE MC_Questions.language = ? AND MC_Questions.region = ? AND Log.result != ''", new String[]{language, region});
            if (answeredCursor != null) { answeredCursor.moveToFirst(); tally.setMisses(answeredCursor.getInt(0)); answeredCursor.close(); }
            // correct answers total
            SQLiteDatabase db3 = this.database; Intrinsics.checkNotNull(db3);
            // The same three counts as getCategoryStats, but filtered to one language and region:
            // hits for questions, misses for answered Log rows, and points for SUCCESS rows.
            Cursor correctCursor = db3.rawQuery("SELECT count(Log.question_id) FROM MC_Questions  INNER JOIN Log ON MC_Questions.cloud_id = Log.question_id  WHERE MC_Questions.language = ? AND MC_Questions.region = ? AND Log.result = 'SUCCESS'", new String[]{language, region});
            if (correctCursor != null) { correctCursor.moveToFirst(); tally.setPoints(correctCursor.getInt(0)); correctCursor.close(); }}
        return tally; }

    public final List<Question> getRecentlyPlayedQuestions(int limit){
        List<Question> questions = new ArrayList<>();
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // limit applies to Log rows before duplicates are removed. Example: limit 10 where the
        // last ten answers cover six questions returns six questions, newest answer first.
        Cursor cursor = db.rawQuery("SELECT MC_Questions.* FROM Log  INNER JOIN MC_Questions ON Log.question_id = MC_Questions.cloud_id  WHERE MC_Questions.flags NOT LIKE ?  ORDER BY Log.date DESC LIMIT ?",
                new String[]{"weekly%", String.valueOf(limit)});
        if (cursor == null) return questions;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Question q = Question.FACTORY.fromCursor(cursor);
            if (!containsQuestion(q, questions)){questions.add(q);}
            cursor.moveToNext();
        }
        cursor.close();
        return questions;
    }

    public final int countQuestions(String status, QuestionPreparer.StatusFilter includeImages, QuizConfig.ExclusionMode exclNonCore, int maxRating, QuestionPreparer.RatingFilter includeRepeats) {
        String imgClause = this.imageFilterClause(includeImages);
        // For the "done" status the image, region and core filters are dropped, so every finished
        // question counts whatever the current filters are.
        String statusImgClause = Intrinsics.areEqual(status, "done") ? " " : imgClause;
        String repeatClause = this.repeatFilterClause(includeRepeats);
        String proClause = this.proFilterClause();
        CountryNames.Companion countries = CountryNames.Companion;
        AppSettings settings = AppSettings.instance;
        String regionClause = countries.buildRegionClause(settings.getCountry());
        String statusRegionClause = Intrinsics.areEqual(status, "done") ? " " : regionClause;
        String coreClause = QuizConfig.Companion.buildFullFilter(exclNonCore, this);
        String selectClause = "localStatus= ? AND Language = ? " + statusImgClause + repeatClause
                + " AND  (region = '' OR region = ?) AND flags != 'BAD' AND " + proClause + " flags NOT LIKE ? " + statusRegionClause
                + (!Intrinsics.areEqual(status, "done") ? coreClause : " ") + " AND rating <= ? ";
        // A maxRating of 0 or less means no real cap: 10000 is used instead.
        int ratingLimit = maxRating > 0 ? maxRating : 10000;
        // Five values in placeholder order: localStatus, Language, region, flags NOT LIKE and
        // rating. The clauses from CountryNames and QuizConfig must not add placeholders, since no
        // args are supplied for them.
        String[] args = {status, settings.getLanguage(), settings.getCountry(), "weekly%", String.valueOf(ratingLimit)};
        AppUtils utils = AppUtils.INSTANCE;
        boolean debug = utils.isDebugMode();
        int tally = 0;
        if (debug && Intrinsics.areEqual(status, "done")) {
            utils.logDebug("nlmd Consts.isProVersion " + settings.isOffline());
            utils.logDebug("nlmd ==================================");
            utils.logDebug("nlmd select_clause " + selectClause);
            for (int i = 0; i < 5; i++) {
                String arg = args[i];
                AppUtils.INSTANCE.logDebug("nlmd arg: " + arg);
            }
        }
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // A DISTINCT query over the full projection, with only the row count used.
        Cursor cursor = db.query(true, "MC_Questions", QuizDatabase.questionColumns, selectClause, args, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            tally = cursor.getCount();
            cursor.close();
        }
        return tally;
    }

    public final Question fetchUncheckedQuestion() {
        String[] args = new String[0];
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // Covers every language, with one random row. Rows with checked NULL do not pass either
        // comparison in SQL.
        Cursor cursor = db.query("MC_Questions", QuizDatabase.questionColumns, "checked != 1 AND checked!= -1", args, null, null, "RANDOM()", "1");
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                Question q = Question.FACTORY.fromCursor(cursor);
                cursor.close();
                return q;
            }
            cursor.close();
        }
        return null;
    }

    public final boolean addImgAttributionColumn() {
        // Adds imgattribution with default '', which upsertQuestion fills from the question.
        try { SQLiteDatabase db = this.database; if (db != null) {db.execSQL("ALTER TABLE MC_Questions ADD COLUMN imgattribution text DEFAULT ''");}
            return true; } catch (SQLException e) {e.printStackTrace();return false; } }

    public final int countByStatus(String status) {
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // Counts across all languages, excluding 'BAD' and weekly rows.
        Cursor cursor = db.query("MC_Questions", QuizDatabase.questionColumns, "localStatus= ? AND flags != 'BAD' AND   flags NOT LIKE ? ", new String[]{status, "weekly%"}, null, null, null);
        int tally;
        if (cursor != null) {
            cursor.moveToFirst();
            tally = cursor.getCount();
            cursor.close();
        } else {
            tally = 0;
        }
        return tally;
    }

    public final double getLastUserRating() {
        SQLiteDatabase db = this.database; Intrinsics.checkNotNull(db);
        // Rating of the newest Log row, or 800.0 when the Log is empty.
        Cursor cursor = db.query("Log", new String[]{"newUserRating"}, null, new String[0], null, null, "_id DESC", "1");
        double latestRating = 800.0;
        if (cursor != null) {cursor.moveToFirst(); if (cursor.getCount() > 0) {latestRating = cursor.getDouble(0);} cursor.close();}
        return latestRating; }

    public final boolean addImgTitleColumn() {
        // Adds imgTitleQ with default '', read back by getWeeklyResults.
        try { SQLiteDatabase db = this.database; if (db != null) { db.execSQL("ALTER TABLE MC_Questions ADD COLUMN imgTitleQ text DEFAULT ''");}
            return true; } catch (SQLException e) { e.printStackTrace();return false;} }

    public final int countDone() {
        String[] args = new String[]{AppSettings.instance.getLanguage()};
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // Done questions in the current language only. Unlike countByStatus, 'BAD' and weekly rows
        // are not excluded.
        Cursor cursor = db.query(true, "MC_Questions", new String[]{"_id"}, "localStatus= 'done' AND Language = ?  ", args, null, null, null, null);
        int tally;
        if (cursor != null) {
            cursor.moveToFirst();
            tally = cursor.getCount();
            cursor.close();
        } else {
            tally = 0;
        }
        return tally;
    }

    public final List<Question> getWeeklyQuestions(String lang, String weeklyDate) {
        List<Question> resultList = new ArrayList<>();
        String[] args = {lang, "weekly%", weeklyDate};
        SQLiteDatabase db = this.database; Intrinsics.checkNotNull(db);
        // Weekly questions of one language for one challenge date, in random order. Duplicates are
        // kept, unlike getWeeklyChallengeQuestions.
        Cursor cursor = db.query("MC_Questions", QuizDatabase.questionColumns, " language = ? AND flags LIKE ?  AND weeklyChallengeDate = ?", args, null, null, "RANDOM()");
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) { resultList.add(Question.FACTORY.fromCursor(cursor)); cursor.moveToNext(); }
            cursor.close(); }
        return resultList; }

    public final boolean addIntraLevelProgColumn() { AppUtils.INSTANCE.logDebug("addColumnProgScore");
        // Adds Log.newIntraLevelProgScore with default 0, the column the intra-level maximum
        // queries read.
        try { SQLiteDatabase db = this.database; if (db != null) db.execSQL("ALTER TABLE Log ADD COLUMN newIntraLevelProgScore integer DEFAULT 0");
            return true; } catch (SQLException e) {e.printStackTrace(); return false;} }

    public final int countSuccess(Category.BroadCategory broad, String language) {
        // Counts SUCCESS Log rows joined to their question and filtered by the category clause. A
        // question answered correctly twice counts twice.
        String selectQuery = "SELECT Log.question_id FROM Log  INNER JOIN MC_Questions ON  Log.question_id = MC_Questions.cloud_id  WHERE Log.result = 'SUCCESS' " + Category.helper.buildWhereClause(broad, true);
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        int tally = 0;
        Cursor cursor = db.rawQuery(selectQuery, new String[0]);
        if (cursor != null) {
            tally = cursor.getCount();
            cursor.close();
        }
        return tally;
    }

    /**
     * The cursor form of fetchNextQuestionInRange: the same new-only filter and strict rating
     * bounds, with the pro clause built inline like proFilterClause, no category exclusion, and up
     * to limit rows. The caller must close the cursor.
     */
    public final Cursor fetchQuestionCursor(int minRating, int maxRating, int limit, QuestionPreparer.StatusFilter includeImages, QuizConfig.ExclusionMode exclNonCore, QuestionPreparer.RatingFilter includeRepeats) {
        String imgClause = this.imageFilterClause(includeImages);
        AppSettings settings = AppSettings.instance;
        String proClause = settings.isOffline() ? " " : " flags != 'pro' AND ";
        String selectClause = "localStatus= 'new' AND rating > ? AND rating < ? AND Language = ? " + imgClause + this.repeatFilterClause(includeRepeats)
                + " AND  (region = '' OR region = ?) AND flags != 'BAD' AND " + proClause + " flags NOT LIKE ? "
                + CountryNames.Companion.buildRegionClause(settings.getCountry()) + QuizConfig.Companion.buildFullFilter(exclNonCore, this);
        String[] args = new String[]{String.valueOf(minRating), String.valueOf(maxRating), settings.getLanguage(), settings.getCountry(), "weekly%"};
        String orderByClause = this.orderByUnseenRandom();
        SQLiteDatabase db = this.database; Intrinsics.checkNotNull(db);
        Cursor cursor = db.query("MC_Questions", QuizDatabase.questionColumns, selectClause, args, null, null, orderByClause, String.valueOf(limit));
        if (cursor != null) {cursor.moveToFirst(); return cursor;}
        return null;
    }

    public final boolean addEndOfLevelScoreColumn() {
        try {
            SQLiteDatabase db = this.database;
            // Adds levels.endOfLevelScore with default 0. Failures are not printed.
            if (db != null) db.execSQL("ALTER TABLE levels ADD COLUMN endOfLevelScore integer default 0");
            return true; }
        catch (SQLException e) {return false;} }

    public final int countFail(Category.BroadCategory broad, String language) {
        // Same join as countSuccess, but counting FAIL rows.
        String selectQuery = "SELECT Log.question_id FROM Log  INNER JOIN MC_Questions ON  Log.question_id = MC_Questions.cloud_id  WHERE Log.result = 'FAIL' " + Category.helper.buildWhereClause(broad, true);
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        int tally = 0;
        Cursor cursor = db.rawQuery(selectQuery, new String[0]);
        if (cursor != null) {
            tally = cursor.getCount();
            cursor.close();
        }
        return tally;
    }

    /**
     * Null before open(), because database is still unset then.
     */
    public final String getDbPath() {
        SQLiteDatabase db = this.database;
        String path;
        if (db != null) {
            path = db.getPath();
        } else {
            path = null;
        }
        return path;
    }

    public final boolean addIsEncryptedColumn() {
        // Adds isEncrypted with default 0, so rows that already exist count as plain text.
        try { SQLiteDatabase db = this.database; if (db != null) {db.execSQL("ALTER TABLE MC_Questions ADD COLUMN isEncrypted integer default 0"); }
            return true;} catch (SQLException e) { return false;} }

    public final int countByLanguage(String language) {
        // Counts every non-'BAD' question of the language, weekly rows included, by fetching whole
        // rows.
        String sql = "select * from MC_Questions WHERE language = ? AND flags != 'BAD'";
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        Cursor cursor = db.rawQuery(sql, new String[]{language});
        int tally;
        if (cursor != null) { cursor.moveToFirst(); tally = cursor.getCount(); cursor.close(); }
        else { tally = 0; }
        return tally; }

    /**
     * Adds Log.isWeekly with default 0. insertLog writes 1 or 2 into it.
     */
    public final boolean addIsWeeklyColumn() { try { SQLiteDatabase db = this.database; if (db != null) { db.execSQL("ALTER TABLE Log ADD COLUMN isWeekly integer default 0"); }
            return true; } catch (SQLException e) { return false; } }

    public final int getDbVersion() {
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // Reads the SQLite user_version, which DbOpenHelper sets to 1 when it creates the file.
        return db.getVersion();
    }

    /** Every answer given, as the achievements count them. */
    public final int getTotalCount() {
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        Cursor cursor = db.rawQuery("SELECT count(*) FROM Log WHERE result != ''", null);
        int tally = 0;
        // COUNT returns exactly one row, so moveToFirst succeeds whenever the query runs. Rows
        // from insertAnswerRecord are counted too, since their result is not empty.
        if (cursor != null) { if (cursor.moveToFirst()) { tally = cursor.getInt(0); } cursor.close(); }
        return tally;
    }

    public final int countNonWeekly() {
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // Non-'BAD', non-weekly questions across all languages.
        Cursor cursor = db.query("MC_Questions", QuizDatabase.questionColumns, "flags != 'BAD' AND   flags NOT LIKE ? ", new String[]{"weekly%"}, null, null, null);
        int tally;
        if (cursor != null) {
            tally = cursor.getCount();
            cursor.close();}
        else { tally = 0; }
        return tally;}

    /**
     * Adds Log.kfactor with default 20, the same default the CREATE TABLE uses.
     */
    public final boolean addKFactorColumnDefault() { try { SQLiteDatabase db = this.database; if (db != null) { db.execSQL("ALTER TABLE Log ADD COLUMN kfactor integer default 20"); }
            return true; } catch (SQLException e) {return false;} }

    public final int countForLanguage(String language) {
        CountryNames.Companion countries = CountryNames.Companion;
        String[] args = new String[3];
        args[0] = language;
        AppSettings settings = AppSettings.instance;
        // The pool for a language: no region or the user's country, not 'BAD', not weekly, plus
        // the region clause and the All exclusion filter. Those clauses must not add placeholders
        // beyond the three args.
        String sql = "SELECT cloud_id FROM MC_Questions WHERE language = ? AND flags !='BAD' AND  (region = '' OR region = ?) AND flags NOT LIKE ? "
                + countries.buildRegionClause(settings.getCountry()) + QuizConfig.Companion.buildFullFilter(QuizConfig.ExclusionMode.All, this);
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        args[1] = settings.getCountry();
        args[2] = "weekly%";
        Cursor cursor = db.rawQuery(sql, args);
        int tally;
        if (cursor != null) {
            tally = cursor.getCount();
            cursor.close();
        } else {
            tally = 0;
        }
        return tally;
    }

    public final  boolean addLevelColumn(){ AppUtils.INSTANCE.logDebug("addColumnProgScore");
        // Adds Log.level with default 0, which the per-level queries filter on.
        try { SQLiteDatabase db = this.database; if (db != null) db.execSQL("ALTER TABLE Log ADD COLUMN level integer DEFAULT 0");
            return true; } catch (SQLException e) {e.printStackTrace(); return false;} }

    public final int countCloudIds(Category.BroadCategory broad, String language) {
        // Questions of the language in one category, excluding 'BAD' and weekly rows.
        String sql = "SELECT cloud_id FROM MC_Questions WHERE language = ? AND flags != 'BAD' AND  flags NOT LIKE ?  " + Category.helper.buildWhereClause(broad, true);
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        Cursor cursor = db.rawQuery(sql, new String[]{language, "weekly%"});
        int tally;
        if (cursor != null) {
            tally = cursor.getCount();
            cursor.close();
        } else {
            tally = 0;
        }
        return tally;
    }

    public final boolean addParentLangColumn() {
        // Adds parent_lang_id without a declared type. Non-English lookups go through this column.
        try { SQLiteDatabase db = this.database; if (db != null) {db.execSQL("ALTER TABLE MC_Questions ADD COLUMN parent_lang_id"); }
            return true; } catch (SQLException e) {return false;} }

    public final int countUnchecked() {
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        String[] columns = QuizDatabase.questionColumns;
        int tally = 0;
        // Counts every row whose checked is not 1. Rows with NULL checked are not counted, because
        // the comparison with NULL is not true.
        Cursor cursor = db.query("MC_Questions", columns, "checked != 1", new String[0], null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            tally = cursor.getCount();
            cursor.close();
        }
        return tally;
    }

    public final long getFriendRowId(Friend friend) {
        long userId = friend.getUserId();
        long rowId = 0L;
        String selectClause;
        String[] args;
        // A registered friend is matched by user_id, written into the SQL. Otherwise google_id is
        // bound. With neither, -1 is returned, and a friend not found gives 0. Callers test for a
        // value above 0, so both mean absent.
        if (userId > 0L) {
            selectClause = " user_id = " + friend.getUserId();
            args = new String[0];
        } else {
            if (!AppUtils.INSTANCE.isValidString(friend.getGoogleId())) {
                return -1L;
            }
            selectClause = " google_id = ?";
            args = new String[]{friend.getGoogleId()};
        }
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        Cursor cursor = db.query("Friends", this.friendColumns, selectClause, args, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            }
            cursor.close();
        }
        return rowId;
    }

    public final String getUserDataForPro() {
        AppUtils.INSTANCE.logDebug("ppp getUserDataForSendToProVersion ");
        SQLiteDatabase db = this.database;
        Cursor cursor = null;
        if (db != null) {
            cursor = db.rawQuery("SELECT * FROM levels", null);
        }
        // Each levels row is written as six comma-separated fields followed by a separator
        // character. Example: two rows give "a,b,c,d,e,f" + separator + "g,h,i,j,k,l" + separator,
        // and the final dropLast(1) removes the trailing separator.
        String userData = "";
        if (cursor != null) {
            cursor.moveToFirst();
            int indLevel = cursor.getColumnIndexOrThrow("level");
            int indAverageElo = cursor.getColumnIndexOrThrow("averageElo");
            int indIntraLevelHighScore = cursor.getColumnIndexOrThrow("intraLevelHighScore");
            int indEndOfLevelScore = cursor.getColumnIndexOrThrow("endOfLevelScore");
            int indTotalEndScore = cursor.getColumnIndexOrThrow("totalEndScore");
            int indNumberPlayedIL = cursor.getColumnIndexOrThrow("numberPlayedIL");

            while(!cursor.isAfterLast()) {
                String level = cursor.getString(indLevel);
                userData = userData + level;
                userData = userData + ",";
                AppUtils.INSTANCE.logDebug("ppp getUserDataForSendToProVersion LOOOPING " + level);
                userData = userData + cursor.getString(indAverageElo);
                userData = userData + ",";
                userData = userData + cursor.getString(indIntraLevelHighScore);
                userData = userData + ",";
                userData = userData + cursor.getString(indEndOfLevelScore);
                userData = userData + ",";
                userData = userData + cursor.getString(indTotalEndScore);
                userData = userData + ",";
                userData = userData + cursor.getString(indNumberPlayedIL);
                userData = userData + "\u00a7";
                cursor.moveToNext();
            }
            cursor.close();
        }
        AppUtils utils = AppUtils.INSTANCE;
        // A string rejected by isValidString is returned unchanged, and nullToEmpty turns a null
        // into "".
        return utils.nullToEmpty(utils.isValidString(userData) ? StringsKt.dropLast(userData, 1) : userData);
    }

    public final boolean addProgScoreColumn() { AppUtils.INSTANCE.logDebug("addColumnProgScore");
        // Adds Log.newProgScore with default 0, which getLastProgScore and the progress repair
        // read.
        try { SQLiteDatabase db = this.database; if (db != null) db.execSQL("ALTER TABLE Log ADD COLUMN newProgScore integer DEFAULT 0");
            return true; } catch (SQLException e) {e.printStackTrace(); return false;} }

    public final long getMatchRowId(long cloudId) {
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // Local row id of the match with this cloud_id, or 0 when there is none.
        Cursor cursor = db.query("friendmatches", this.friendMatchColumns, "cloud_id =  ?", new String[]{String.valueOf(cloudId)}, null, null, null);
        long rowId = 0L;
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            }
            cursor.close();
        }
        return rowId;
    }

    public final void insertOrUpdateFriend(Friend friend, boolean updateFlags) {
        // A friend without a name is not stored.
        if (!friend.hasName()) {
            AppUtils.INSTANCE.logDebug("jjj insertOrUpdateFriend Friend is not ok");
            return;
        }
        AppUtils utils = AppUtils.INSTANCE;
        utils.logDebug("jjj insertOrUpdateFriend " + friend.getName());
        // A null google id becomes "" before the lookup. getFriendRowId then rejects it through
        // isValidString, so a friend without any id is always inserted as a new row.
        friend.setGoogleId(utils.nullToEmpty(friend.getGoogleId()));
        long now = System.currentTimeMillis();
        ContentValues cv = new ContentValues();
        cv.put("name", friend.getName());
        cv.put("user_id", Long.valueOf(friend.getUserId()));
        cv.put("google_id", friend.getGoogleId());
        cv.put("image_url", friend.getImageUrl());
        cv.put("isonline", Integer.valueOf(friend.getOnline()));
        cv.put("date", Long.valueOf(now));
        long rowId = this.getFriendRowId(friend);
        if (rowId > 0L) {
            utils.logDebug("jjj insertOrUpdateFriend duplRowId: " + rowId);
            // On update, flags is written only when updateFlags is set, so a 'DEL' mark survives
            // ordinary refreshes. A new row always gets the friend's flags.
            if (updateFlags) {
                cv.put("flags", friend.getFlags());
            }
            SQLiteDatabase db = this.database;
            Intrinsics.checkNotNull(db);
            db.update("Friends", cv, "_id = ? ", new String[]{String.valueOf(rowId)});
        } else {
            cv.put("flags", friend.getFlags());
            SQLiteDatabase db = this.database;
            Intrinsics.checkNotNull(db);
            db.insert("Friends", null, cv);
        }
    }

    public final boolean addRegionColumn() {
        AppUtils.INSTANCE.logDebug("eee DO addColumnRegion");
        try {
            SQLiteDatabase db = this.database;
            if (db != null) {
                db.execSQL("ALTER TABLE MC_Questions ADD COLUMN region text DEFAULT '' NOT NULL");
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        // Runs only after the ALTER succeeds, so every row holds '' and matches the "region = ''"
        // branch of the pickers.
        this.clearRegions();
        return true;
    }

    public final ArrayList<Question> getRandomQuestions(String language, int limit, boolean oneQPerCat, QuestionPreparer.StatusFilter includeImages) {
        String imgClause = this.imageFilterClause(includeImages);
        ArrayList<Question> resultList = new ArrayList<>();
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // Scans up to 1500 random rows of the language, keeping questions with no region or the
        // user's country, excluding 'BAD' rows and filtering by images.
        Cursor cursor = db.query("MC_Questions", QuizDatabase.questionColumns,
                " flags != 'BAD' " + imgClause + " AND Language = ? AND  (region = '' OR region = ?)",
                new String[]{language, AppSettings.instance.getCountry()}, null, null, "RANDOM()", " 1500 ");
        if (cursor != null) {
            cursor.moveToFirst();
            // leading image questions are skipped
            boolean first = true;
            int i = 0;
            while (!cursor.isAfterLast()) {
                Question q = Question.FACTORY.fromCursor(cursor);
                // first stays true while rows are skipped, because continue jumps past the line
                // that clears it. Only the run of image questions at the start is dropped.
                if (first && q.isImageQuestion()) {
                    cursor.moveToNext();
                    continue;
                }
                if (oneQPerCat) {
                    // passesCategoryRules returning true means a duplicate or a taken category, so
                    // the question is skipped.
                    if (!passesCategoryRules(q, resultList)) {
                        resultList.add(q);
                    }
                } else {
                    resultList.add(q);
                }
                // i counts rows examined after the leading image run, not rows kept. Example:
                // limit 5 with two skipped rows returns three questions.
                if (++i >= limit) {
                    break;
                }
                cursor.moveToNext();
                first = false;
            }
            cursor.close();
            return resultList;
        }
        return resultList;
    }

    public final long saveFriendMatch(ChallengeMatch om) {
        ContentValues cv = new ContentValues();
        cv.put("cloud_id", Long.valueOf(om.getCloudId()));
        cv.put("friend_user_id", Long.valueOf(om.getFriend().getUserId()));
        cv.put("name", om.getFriend().getName());
        cv.put("answersStringMe", om.getMyAnswers());
        // The answersStringFriend column receives the friend's nickname from getNickname().
        cv.put("answersStringFriend", om.getFriend().getNickname());
        cv.put("timeSpent", om.getTimeSpent());
        cv.put("timeSpentFriend", om.getFriendTimeSpent());
        cv.put("status", om.getStatus());
        cv.put("date", om.getDate());
        cv.put("questionIDs", om.getQuestionIds());
        cv.put("Category", String.valueOf(om.getCategory()));
        // An existing row with this cloud_id is updated in place and its row id returned.
        // Otherwise a new row is inserted, and the result is its row id or -1.
        long rowId = this.getMatchRowId(om.getCloudId());
        if (rowId > 0L) {
            SQLiteDatabase db = this.database;
            Intrinsics.checkNotNull(db);
            db.update("friendmatches", cv, "_id = ? ", new String[]{String.valueOf(rowId)});
            return rowId;
        }
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        return db.insert("friendmatches", null, cv);
    }

    /**
     * Adds Log.repeatedIncorrectd with default 0. insertPlay writes it from isRepeatedIncorrect().
     */
    public final boolean addRepeatedIncorrectColumn() { try { SQLiteDatabase db = this.database; if (db != null) {db.execSQL("ALTER TABLE Log ADD COLUMN repeatedIncorrectd integer default 0");}
            return true;} catch (SQLException e) { return false; } }

    public final ArrayList<Question> getWeeklyChallengeQuestions(String latestDate, String language) {
        ArrayList<Question> resultList = new ArrayList<>();
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // Weekly questions of one date and language in random order. The loop keeps only the first
        // row for each cloud id.
        Cursor cursor = db.query("MC_Questions", QuizDatabase.questionColumns, "flags LIKE ?  AND Language = ?  AND weeklyChallengeDate = ?", new String[]{"weekly%", language, latestDate}, null, null, "RANDOM()");
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Question question = Question.FACTORY.fromCursor(cursor);
                if (!containsQuestionByCloudId(question, resultList)) {
                    resultList.add(question);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        return resultList;
    }

    /**
     * False both before open() and after close(), because isOpen() is checked as well as null.
     */
    public final boolean isDatabaseOpen() { SQLiteDatabase db = this.database; return db != null && db.isOpen(); }

    public final boolean addStatusCatModeColumn() {
        // Adds statusCatMode with default 0, the marker the category pickers filter on.
        try { SQLiteDatabase db = this.database; if (db != null) { db.execSQL("ALTER TABLE MC_Questions ADD COLUMN statusCatMode integer default 0"); }
            return true; } catch (SQLException e) { e.printStackTrace(); return false; } }

    public final String getUnresolvedGoogleIds() {
        SQLiteDatabase db = this.database;
        Cursor cursor;
        if (db != null) {
            // Friends known only by google_id, with no positive user_id yet.
            cursor = db.query("Friends", this.friendColumns, " google_id != '' AND user_id <= 0", new String[0], null, null, null);
        } else {
            cursor = null;
        }
        String resultString = "";
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() == 0) {
                cursor.close();
                return "";
            }
            while(!cursor.isAfterLast()) {
                resultString = resultString + cursor.getString(cursor.getColumnIndexOrThrow("google_id"));
                // Each id is followed by the separator string, and the trailing one is kept. With
                // no matching rows the result is "".
                resultString = resultString + "\u00a7^\u00a7?";
                cursor.moveToNext();
            }
            cursor.close();
        }
        return resultString;
    }

    public final ArrayList<Question> getWeeklyImageQuestions(String weeklyChallDate) {
        ArrayList<Question> resultList = new ArrayList<>();
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // Image questions of one weekly date, in any language, with no ordering.
        Cursor cursor = db.query("MC_Questions", QuizDatabase.questionColumns, "weeklyChallengeDate = ? AND flags LIKE ?", new String[]{weeklyChallDate, "%img%"}, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                resultList.add(Question.FACTORY.fromCursor(cursor));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return resultList;
    }

    /**
     * Adds Log.wasSeen with default 0. insertPlay writes it from isWasSeen().
     */
    public final boolean addLogWasSeenColumn() { try { SQLiteDatabase db = this.database; if (db != null) { db.execSQL("ALTER TABLE Log ADD COLUMN wasSeen integer default 0"); }
            return true; } catch (SQLException e) { return false; } }

    public final Question fetchImageQuestion(String lang, String orderBy, int limit) {
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // orderBy and limit are passed through unchanged. The loop keeps overwriting question, so
        // the last row in that order is returned, or null when there are no rows.
        Cursor cursor = db.query("MC_Questions", QuizDatabase.questionColumns, "language = ?  AND flags IN ('imgrev', 'weeklyimgrev') ",
                new String[]{lang}, null, null, orderBy, String.valueOf(limit));
        Question question = null;
        if (cursor != null) {
            cursor.moveToFirst();
            AppUtils.INSTANCE.logDebug("fetchImageQuestionsOnly count: " + cursor.getCount());
            while (!cursor.isAfterLast()) {
                question = Question.FACTORY.fromCursor(cursor);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return question;
    }

    public final int getIntraLevelScore(int level) {
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        String[] columns = new String[]{"newIntraLevelProgScore"};
        String whereClause = "level = " + level;
        int latestScore = 0;
        // Intra-level score of the newest Log row for that level, or 0 when the level has no rows.
        Cursor cursor = db.query("Log", columns, whereClause, new String[0], null, null, "_id DESC", "1");
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                latestScore = cursor.getInt(0);
            }
            cursor.close();
        }
        return latestScore;
    }

    public final Question fetchIncorrectQuestion() {
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        Question result = null;
        // Groups the Log by question and keeps questions with at least one FAIL and no SUCCESS,
        // then picks one at random.
        Cursor cursor = db.rawQuery("SELECT  question_id,  sum(CASE WHEN result='SUCCESS' THEN 1 ELSE 0 END) as cnt_succ,  sum(CASE WHEN result='FAIL' THEN 1 ELSE 0 END)    as cnt_fail  FROM Log GROUP BY question_id  HAVING cnt_fail > 0 and cnt_succ = 0 ORDER BY RANDOM() LIMIT 1", null);
        if (cursor != null) {
            AppUtils.INSTANCE.logDebug("loadIncorrectQuestion");
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                Question question = this.getQuestionByCloudId(cursor.getLong(cursor.getColumnIndexOrThrow("question_id")));
                // A question in another language gives null. A question missing from MC_Questions
                // gives null as well.
                if (question == null || Intrinsics.areEqual(question.getLanguage(), AppSettings.instance.getLanguage())) {
                    result = question;
                }
            }
            cursor.close();
        }
        return result;
    }

    public final boolean addWeeklyColumns() {
        // Each add returns its own result, and none of them is checked. The method returns true
        // even when some column or the table could not be added.
        this.addPercentColumn();
        this.addTimesUpdatedColumn();
        this.addWeeklyDateColumn();
        this.addFlagsColumn();
        try {
            SQLiteDatabase db = this.database;
            if (db != null) {
                db.execSQL("CREATE TABLE IF NOT EXISTS WeeklyChallResults (_id integer primary key autoincrement, player_id integer, answerGiven text,question_id text, weeklyChallengeDate text, result text, solvedInMillis integer, date text not null);");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public final int getMaxIntraLevelScore(int level) {
        // Maximum intra-level score within one level. The level is written into the SQL.
        String mquery = "SELECT MAX(newIntraLevelProgScore) FROM Log WHERE _id > 0 AND level = " + level;
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        Cursor cursor = db.rawQuery(mquery, null);
        int maxScore = 0;
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                maxScore = cursor.getInt(0);
            }
            cursor.close();
        }
        return maxScore;
    }

    /**
     * Must run before most other methods. It fetches the shared helper, records it in openHelper
     * and opens the writable database, and returns this so callers can chain new
     * QuizDatabase(ctx).open().
     */
    public final QuizDatabase open() {
        DbOpenHelper helper = Companion.getOrCreateHelper(this.appContext);
        openHelper = helper;
        Intrinsics.checkNotNull(helper);
        this.database = helper.getWritableDatabase();
        return this;
    }

    /**
     * Adds four Log columns one after another. Each call fails on its own, without stopping the
     * others, when its column already exists.
     */
    public final void addColumnsQuestionSheet() { AppUtils.INSTANCE.logDebug("ttt addColumnsQuestionSheet");
        addKFactorColumnDefault();
        addRepeatedIncorrectColumn();
        addLogWasSeenColumn();
        addIsWeeklyColumn();
    }

    public final ChallengeMatch getLatestMatchWithFriend(Friend friend) {
        long userId = friend.getUserId();
        ChallengeMatch match = null;
        // A friend without a positive user id has no stored matches to look up, so null is
        // returned.
        if (userId <= 0L) {
            return null;
        }
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // Only the match with the highest cloud_id is fetched. The loop runs at most once.
        Cursor cursor = db.query("friendmatches", this.friendMatchColumns, "friend_user_id = ? ", new String[]{String.valueOf(friend.getUserId())}, null,
                null, " cloud_id DESC ", "1");
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                match = ChallengeMatch.Companion.fromCursor(cursor);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return match;
    }

    public final void markFriendDeleted(Friend friend) {
        ContentValues cv = new ContentValues();
        // Only marks the friend with flags 'DEL', and the row stays in the table. getFriends hides
        // it when excludeDeleted is set, and insertOrUpdateFriend keeps the mark unless
        // updateFlags is passed.
        long rowId = this.getFriendRowId(friend);
        if (rowId > 0L) {
            cv.put("flags", "DEL");
            SQLiteDatabase db = this.database;
            Intrinsics.checkNotNull(db);
            db.update("Friends", cv, "_id = ? ", new String[]{String.valueOf(rowId)});
        }
    }

    /**
     * The cast to T is erased at runtime, so the throwable is rethrown as it is while the compiler
     * treats it as unchecked. The declared RuntimeException return type only lets callers write
     * "throw sneakyThrow(e)", and no value is ever returned.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
