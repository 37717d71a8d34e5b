package app.category;

import android.content.Context;

import com.selnevik.quizPro.R;

import org.json.JSONObject;

import java.util.Locale;

import app.core.AppUtils;

/**
 * One player's result of a weekly challenge or a twenty-questions round: answers right out of
 * questions, time taken, and the rank among the players of that week.
 */
public final class ChallengeResult {
    private String weeklyChallengeDate = "";
    private String dateTime = "";
    private String userName = "";
    private String userId = "";
    private int userRating;
    private int resultCount;
    private int questionCount;
    private long totalMillis;
    private int percentCorrect;
    private int rank;
    private int playerCount;

    /**
     * Reads one entry of weeklychallenge.php's "results", whose keys are the ones
     * RemoteQuizClient sends a result with.
     */
    public static ChallengeResult fromJson(JSONObject json) {
        ChallengeResult result = new ChallengeResult();
        result.setWeeklyChallengeDate(json.optString("weeklyChallengeDate", ""));
        result.setUserName(json.optString("userName", ""));
        result.setUserId(json.optString("userID", ""));
        result.setUserRating(json.optInt("userRating"));
        result.setResultCount(json.optInt("rCountSuccess"));
        result.setQuestionCount(json.optInt("rTotalQuestions"));
        result.setTotalMillis(json.optLong("rTotalMillis"));
        result.setRank(json.optInt("rank"));
        result.compute();
        return result;
    }

    /**
     * The rank as a share of the players, rounded up: rank 1 of 1000 is the top 1%. 0 without a
     * rank or players.
     */
    public static int percentFor(int rank, int players) {
        if (rank <= 0 || players <= 0) {
            return 0;
        }
        return (int) Math.ceil(rank * 100.0 / players);
    }

    /** Percent right from the counts; call it after setting them. */
    public void compute() {
        this.percentCorrect = this.questionCount <= 0 ? 0 : (int) Math.round(this.resultCount * 100.0 / this.questionCount);
    }

    public boolean isSameUser(String name, String id) {
        return AppUtils.INSTANCE.isValidString(name) && name.equals(this.userName) && String.valueOf(id).equals(this.userId);
    }

    /** The rank's share of the players (percentFor). */
    public int getPercentValue() {
        return percentFor(this.rank, this.playerCount);
    }

    /** "Top 5%". */
    public String formatPercent(Context ctx) {
        return ctx.getString(R.string.TopPercent) + " " + getPercentValue() + "%";
    }

    public String getPercentLabel() {
        return this.percentCorrect + "%";
    }

    public String getRankText() {
        return this.rank > 0 ? this.rank + "." : "-";
    }

    /** Minutes and seconds, e.g. "1:05". */
    public String getTimeText() {
        long seconds = this.totalMillis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public String getWeeklyChallengeDate() {
        return weeklyChallengeDate;
    }

    public void setWeeklyChallengeDate(String weeklyChallengeDate) {
        this.weeklyChallengeDate = weeklyChallengeDate;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getUserRating() {
        return userRating;
    }

    public void setUserRating(int userRating) {
        this.userRating = userRating;
    }

    public int getResultCount() {
        return resultCount;
    }

    public void setResultCount(int resultCount) {
        this.resultCount = resultCount;
    }

    public int getQuestionCount() {
        return questionCount;
    }

    public void setQuestionCount(int questionCount) {
        this.questionCount = questionCount;
    }

    public long getTotalMillis() {
        return totalMillis;
    }

    public void setTotalMillis(long totalMillis) {
        this.totalMillis = totalMillis;
    }

    public int getPercentCorrect() {
        return percentCorrect;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getPlayerCount() {
        return playerCount;
    }

    public void setPlayerCount(int playerCount) {
        this.playerCount = playerCount;
    }
}
