/*
 * Holds a player's rating, level, answer counts and account strings, with percent derived from the
 * two counts. The count setters do not update percent. Callers must run updatePercent after
 * changing correctCount or totalCount, or getPercent returns the old value.
 */
package app.category;

import kotlin.jvm.internal.Intrinsics;

public final class PlayerStats {
    private int correctCount;
    private int elo = 1200;
    private long lastUpdated;
    private int percent;
    private int playerLevel = 1;
    private String startDate = "2010-01-01 00:00:00";
    private String cloudUser = "xxx";
    private String cloudKey = "xxx";
    private int totalCount;

    /**
     * Rounds the share of correct answers to a whole percent: 7 of 9 gives 77.78, which rounds to
     * 78. A zero or negative total gives 0 instead of dividing by zero. Nothing caps the result,
     * so a correctCount above totalCount yields more than 100.
     */
    public final void updatePercent() {
        int i = this.totalCount;
        if (i <= 0) {
            this.percent = 0;
        } else {
            this.percent = (int) Math.round(((double) 100) * ((((double) this.correctCount) * 1.0d) / (((double) i) * 1.0d)));
        }
    }

    public final int getCorrectCount() {
        return this.correctCount;
    }

    public final int getPercent() {
        return this.percent;
    }

    public final int getTotalCount() {
        return this.totalCount;
    }

    public final long getLastUpdated() {
        return this.lastUpdated;
    }

    public final String getStartDate() {
        return this.startDate;
    }

    public final int getElo() {
        return this.elo;
    }

    public final String getCloudKey() {
        return this.cloudKey;
    }

    public final String getCloudUser() {
        return this.cloudUser;
    }

    public final void setStartDate(String startDate) {
        Intrinsics.checkNotNullParameter(startDate, "<set-?>");
        this.startDate = startDate;
    }

    public final void setCorrectCount(int correctCount) {
        this.correctCount = correctCount;
    }

    public final void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public final void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public final void setCloudKey(String cloudKey) {
        this.cloudKey = cloudKey;
    }

    public final void setCloudUser(String cloudUser) {
        this.cloudUser = cloudUser;
    }

    public final void setElo(int elo) {
        this.elo = elo;
    }
}
