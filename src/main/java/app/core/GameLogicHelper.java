/*
 * Holds the GameLogic given to its constructor; run has an empty body.
 */
package app.core;

import com.selnevik.quiz.MGame.GameLogic;

public final class GameLogicHelper {

    public GameLogicHelper(GameLogic logic) {
        this.logic = logic;
    }

    public final void run() {
    }

    private GameLogic logic;
}
