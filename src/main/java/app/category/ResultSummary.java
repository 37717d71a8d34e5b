package app.category;

import java.util.ArrayList;

/**
 * weeklychallenge.php's answer: the week's results (empty when only rank and total were asked
 * for), the number of players and this player's rank.
 */
public final class ResultSummary {
    private ArrayList<ChallengeResult> results = new ArrayList<>();
    private int totalPlayers;
    private int rank;

    public ArrayList<ChallengeResult> getResults() {
        return results;
    }

    public void setResults(ArrayList<ChallengeResult> results) {
        this.results = results;
    }

    public int getTotalPlayers() {
        return totalPlayers;
    }

    public void setTotalPlayers(int totalPlayers) {
        this.totalPlayers = totalPlayers;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
