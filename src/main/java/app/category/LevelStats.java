/*
 * Holds one row of per-level statistics read from a database cursor. Companion.fromCursor builds a
 * fresh instance and copies seven integer columns, matched by name, from the cursor's current row
 * through the setters. The getters then expose those values.
 */
package app.category;

import android.database.Cursor;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LevelStats {
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    /**
     * Every field except level starts at -1, and level starts at 0. A value of -1 therefore shows
     * that a field was never set.
     */
    private int averageElo = -1;
    private int level;
    private int numberPlayedIL = -1;
    private int intraLevelHighScore = -1;
    private int totalEndScore = -1;
    private int endOfLevelScore = -1;
    private int rowId = -1;

    public final int getAverageElo() {
        return this.averageElo;
    }

    public final int getEndOfLevelScore() {
        return this.endOfLevelScore;
    }

    public final int getLevel() {
        return this.level;
    }

    public final int getIntraLevelHighScore() {
        return this.intraLevelHighScore;
    }

    public final int getNumberPlayedIL() {
        return this.numberPlayedIL;
    }

    public final int getTotalEndScore() {
        return this.totalEndScore;
    }

    public final void setAverageElo(int averageElo) {
        this.averageElo = averageElo;
    }

    public final void setEndOfLevelScore(int endOfLevelScore) {
        this.endOfLevelScore = endOfLevelScore;
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    public final void setIntraLevelHighScore(int intraLevelHighScore) {
        this.intraLevelHighScore = intraLevelHighScore;
    }

    public final void setNumberPlayedIL(int numberPlayedIL) {
        this.numberPlayedIL = numberPlayedIL;
    }

    public final void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public final void setTotalEndScore(int totalEndScore) {
        this.totalEndScore = totalEndScore;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }

        /**
         * The cursor must already sit on a row. fromCursor neither moves nor closes it, so
         * iterating and closing stay with the caller.
         */
        public final LevelStats fromCursor(Cursor cursor) {
            Intrinsics.checkNotNullParameter(cursor, "c");
            LevelStats levelStats = new LevelStats();
            // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing. A
            // query that omits any of these seven columns fails here instead of returning a
            // half-filled object.
            levelStats.setRowId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            levelStats.setLevel(cursor.getInt(cursor.getColumnIndexOrThrow("level")));
            levelStats.setAverageElo(cursor.getInt(cursor.getColumnIndexOrThrow("averageElo")));
            levelStats.setIntraLevelHighScore(cursor.getInt(cursor.getColumnIndexOrThrow("intraLevelHighScore")));
            levelStats.setEndOfLevelScore(cursor.getInt(cursor.getColumnIndexOrThrow("endOfLevelScore")));
            levelStats.setTotalEndScore(cursor.getInt(cursor.getColumnIndexOrThrow("totalEndScore")));
            levelStats.setNumberPlayedIL(cursor.getInt(cursor.getColumnIndexOrThrow("numberPlayedIL")));
            return levelStats;
        }
    }
}
