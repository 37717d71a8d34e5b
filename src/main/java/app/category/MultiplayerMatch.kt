/*
 * Holds one player's side of a quiz match. Identity and settings are copied from the preference
 * store, and the answers of the current match are logged and counted. The two players' correct
 * counts are turned into an outcome and rating points. Answers arrive through recordAnswer, and
 * computeOutcome then compares the count with the opponent's MatchState and adds points to the
 * store. promptUserName shows a dialog, saves the name and calls createUser, whose callback stores
 * the returned id and clears creating.
 */
package app.category

import app.core.AppPreferences
import app.core.AppSettings
import app.core.AppUtils
import app.core.QuizDatabase
import app.core.RemoteQuizClient
import app.ui.EditDialog
import com.selnevik.quiz.Game
import com.selnevik.quizPro.R

class MultiplayerMatch(private val game: Game) {
    private var userName: String? = ""
    private var country: String? = ""
    private var opponentId: String? = ""
    private var opponentName: String? = ""
    private var timeoutMs: Long = 0
    private var userId: Long = 0
    private var mode: String? = "local"
    private var roundTimeMs: Int = 1200
    private var correctCount: Int = 0
    private var answers: ArrayList<String> = ArrayList()
    /**
     * Taken from game.gameLogic in init. Several methods use !! on these and throw if the game
     * supplied null.
     */
    private var db: QuizDatabase?
    private var userStore: AppPreferences?
    private var remote: RemoteQuizClient?
    private var creating: Boolean = false

    val local_userName: String
        get() {
            if (userStore != null) {
                return userStore!!.getUserName()
            }
            return ""
        }

    init {

        db = game.gameLogic.getQuestionDb()
        userStore = game.gameLogic.getUserSettings()
        remote = game.gameLogic.getAchievementsManager()

        loadState()
    }

    fun loadState() {
        // Fields are snapshots of the store. opponentId comes from province, mode from getUserType
        // and opponentName from getGoogleUserId. Only country and opponentName can stay null; the
        // others fall back to "" or 0.
        userName = loadUserName()

        country = userStore?.getCountryIso()

        opponentId = userStore?.province ?: ""

        roundTimeMs = AppSettings.getRatingLevel()
        timeoutMs = userStore?.getLastMaxId() ?: 0L
        userId = userStore?.getUserId() ?: 0L

        mode = userStore?.getUserType() ?: ""

        opponentName = userStore?.getGoogleUserId()
    }

    fun loadUserName(): String? {
        return local_userName
    }

    fun hasName(): Boolean {
        return AppUtils.isValidString(loadUserName())
    }

    fun getUserName(): String? {
        return userName
    }

    fun getCountry(): String? {
        return country
    }

    fun getTimeLimit(): Int {
        return roundTimeMs
    }

    fun getOpponentName(): String? {
        return opponentName
    }

    fun getOpponentId(): String? {
        return opponentId
    }

    fun getMode(): String? {
        return mode
    }

    fun getUserId(): Long {
        return userId
    }

    fun getCorrectCount(): Int {
        return correctCount
    }

    // Non-English languages read the value from the database; English falls back to 20000
    fun getLastMaxId(): Long {
        val lang = AppSettings.instance.language
        if (lang != "eng") {
            return db!!.maxParentLangId(lang)
        }
        // Only this path refreshes the cached timeoutMs, and 20000 replaces only a stored zero.
        timeoutMs = userStore!!.getLastMaxId()
        if (timeoutMs == 0L) {
            timeoutMs = 20000L
        }
        return timeoutMs
    }

    /**
     * This is the running total changed by computeOutcome and resetRank.
     */
    fun getScoreTotal(): Int {
        return this.userStore!!.matchPoints
    }

    fun getAnswerLog(): String {

        var r = ""

        // Each entry is followed by a slash, so entries "4:x" and "9:y" give "4:x/9:y/". An empty
        // log gives "".
        for (answer in answers) {
            r = r + "" + answer + "/"
        }

        return r
    }

    fun setUserId(id: Long) {
        userStore!!.setUserId(id)
        this.userId = id
    }

    fun setUserName(name: String) {
        this.userName = name
        userStore!!.setUserName(name)
    }

    /**
     * Unlike setUserId and setUserName, this does not write to the store, so loadState brings back
     * the stored country.
     */
    fun setCountry(countryLength: String) {
        this.country = countryLength
    }

    fun setCreating(n: Boolean) {
        creating = n
    }

    /**
     * clearAnswers and resetScore are separate, so a new match needs both calls.
     */
    fun clearAnswers() {
        answers = ArrayList()
    }

    fun resetScore() {
        correctCount = 0
    }

    private fun countIfCorrect(answerGiven: Answer.Verdict?) {
        if (answerGiven === Answer.Verdict.Correct) {
            correctCount++
        }
    }

    fun recordAnswer(question: Question?, answerGiven: Answer.Verdict) {
        // A null question is neither logged nor counted. Each entry is the question's cloudId, a
        // colon and Answer.toCode of the verdict.
        if (question == null) return
        var s = Answer.toCode(answerGiven)
        s = question.cloudId.toString() + ":" + s
        answers.add(s)
        countIfCorrect(answerGiven)
    }

    fun isSameCountry(otherCountry: String): Boolean {
        // An invalid own country never matches, even if otherCountry holds the same value.
        if (!AppUtils.isValidString(this.country)) return false
        return this.country == otherCountry
    }

    fun createUser(
        userName: String?,
        googleUserUid: String?,
        lang: String?,
        onDone: (Any?) -> Unit
    ) {
        // Cleared only by CreateUserCallback, so a request that never calls back keeps
        // promptUserName returning early.
        creating = true
        AppUtils.logDebug("±±± createUser1: $userName")
        if (remote == null) {
            remote = RemoteQuizClient(game)
        }
        AppUtils.logDebug("±±± createUser2: $userName")
        if (remote == null) {
            AppUtils.logDebug("±±± REMOTE IS NULL: ")
        }
        if (remote != null) {
            // The country sent comes from userStore.getCountry(), not from the country field.
            remote!!.createUser(
                userName,
                userStore!!.getCountry(),
                googleUserUid,
                lang,
                CreateUserCallback(userName, this, onDone)
            )
        }
    }

    fun getResultText(outcome: Outcome?): String {
        var resultText = ""

        if (outcome === Outcome.WIN) {
            resultText = game.getString(R.string.YouWin)
        } else if (outcome === Outcome.DRAW) {
            resultText = game.getString(R.string.Draw)
        } else if (outcome === Outcome.LOSS) {
            resultText = game.getString(R.string.OpponentWins)
        }

        return resultText
    }

    /**
     * Differs from getResultText only for LOSS, which names the friend. OPPONENT_LEFT and null
     * give "" in both methods.
     */
    fun getResultTextFor(
        outcome: Outcome?,
        friendName: String
    ): String {
        var resultText = ""

        if (outcome === Outcome.WIN) {
            resultText = game.getString(R.string.YouWin)
        } else if (outcome === Outcome.DRAW) {
            resultText = game.getString(R.string.Draw)
        } else if (outcome === Outcome.LOSS) {
            resultText = friendName + " " + game.getString(R.string.Xwins)
        }

        return resultText
    }

    /**
     * isFinished is checked first, so a departed opponent gives OPPONENT_LEFT and +1 point
     * whatever the counts. Otherwise 7 correct against 5 gives WIN and +1, equal counts give DRAW
     * and 0, and fewer give LOSS and -1. Points are added on every call, so two calls for one
     * match count twice.
     */
    fun computeOutcome(state: MatchState?): Outcome? {
        val points: Int
        val outcome: Outcome?

        if (state!!.isFinished) {
            // ! opponent left before us
            outcome = Outcome.OPPONENT_LEFT
            points = 1
        } else if (correctCount > state.correctCount) {
            points = 1
            outcome = Outcome.WIN
        } else if (correctCount == state.correctCount) {
            points = 0
            outcome = Outcome.DRAW
        } else if (correctCount < state.correctCount) {
            points = -1
            outcome = Outcome.LOSS
        } else {
            points = 0
            outcome = null
        }

        userStore!!.addMatchPoints(points)

        return outcome
    }

    /**
     * Makes the same decision as computeOutcome without touching match points, so repeated calls
     * are harmless.
     */
    fun outcomeFor(state: MatchState?, dbHelper: QuizDatabase?): Outcome? {

        if (state!!.isFinished) {
            // ! opponent left before us
            return Outcome.OPPONENT_LEFT
        } else if (correctCount > state.correctCount) {
            return Outcome.WIN
        } else if (correctCount == state.correctCount) {
            return Outcome.DRAW
        } else if (correctCount < state.correctCount) {
            return Outcome.LOSS
        } else {
            return null
        }
    }

    fun promptUserName(onDone: (Any?) -> Unit) {
        // creating is cleared by the callback once a result arrives. Until then, further
        // prompts return without showing a dialog.
        if (this.creating) {
            return
        }

        val msg = game.getString(R.string.EnterUserName)

        // The dialog result is cast to String, and an invalid name does nothing. A valid name is
        // saved locally before the server answers, then sent with googleUserUid "local" and an
        // empty language.
        val onFinish: (Any?) -> Unit = { obj: Any? ->
            val s = obj as String
            if (AppUtils.isValidString(s)) {
                setUserName(s)
                createUser(s, "local", "", onDone)
            }
        }

        game.runOnUiThread {
            showTitledDialog(this@MultiplayerMatch, msg, "", onFinish)
        }
    }

    enum class Outcome {
        WIN, LOSS, DRAW,
        OPPONENT_LEFT
    }

    internal class CreateUserCallback(
        private val name: String?,
        private val match: MultiplayerMatch,
        private val onDone: (Any?) -> Unit
    ) : (Any?) -> Unit {

        override fun invoke(obj: Any?) {

            val result = AppUtils.nullToEmpty(obj as String)

            AppUtils.logDebug("±±± createUser callback1$result")

            // A failed check clears creating and returns without calling onDone.
            if (!RemoteQuizClient.isValidResponse(result)) {
                AppUtils.logDebug("±±± createUser checkResult failed$name")
                match.setCreating(false)
                return
            }

            val id_str = result

            val user_id = AppUtils.parseLongSafe(id_str)

            AppUtils.logDebug("±±± createUser user_id$user_id")

            // Only a positive parsed id is stored. Any other value still clears creating and calls
            // onDone(null).
            if (0 < user_id) {
                match.setUserId(user_id)
            }

            match.setCreating(false)
            AppUtils.logDebug("±±± createUser onDONe ")
            onDone(null)
        }
    }

    companion object {

        /**
         * Every id is followed by a comma, including the last, and no friends gives "". The break
         * comes after appending once i exceeds 500, so at most 502 ids are returned.
         */
        fun buildFriendIdList(mDbHelper: QuizDatabase, top: Boolean): String? {

            var i = 0
            val friends = mDbHelper.getFriends(top, false, null)

            var response = ""

            for (friend in friends) {
                response += friend.userId
                response += ","

                if (500 < i) {
                    break
                }
                i++
            }

            AppUtils.logDebug("getFriendsUserIDs: $response")

            return response
        }

        /**
         * Adds -1 to the stored match points. userStore must not be null.
         */
        fun resetRank(userStore: AppPreferences?) {

            userStore!!.addMatchPoints(-1)
        }

        private fun showTitledDialog(
            match: MultiplayerMatch,
            title: String,
            subtitle: String,
            onFinish: (Any?) -> Unit
        ) {

            EditDialog.show(
                match.game,
                title,
                subtitle,
                onFinish,
                null
            )

        }

    }
}
