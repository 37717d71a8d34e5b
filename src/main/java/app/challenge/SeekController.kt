/*
 * Runs an online quiz match from the search to the end of the round. startSearch sends seek
 * requests through the remote client, and handleSeekResponse turns every reply's JSON status into
 * a SeekResult. From that result it polls again, waits for a friend, or starts the match through
 * resumeGame on the UI thread. During a match, onAnswerGiven records the player's answer,
 * advanceRound polls for the opponent's answers, and nextQuestion steps through the server's
 * question ids until the score gap or question count ends the round. When searching runs out of
 * retries, finishGame requests a dummy seek, and after that the opponent's answers come from local
 * timers. Every delay runs on one main-looper Handler, and the stopped flag makes queued polls and
 * late replies do nothing.
 */
package app.challenge

import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import app.banner.MatchController
import app.category.Answer
import app.category.MatchState
import app.category.MultiplayerMatch
import app.category.Question
import app.core.AppPreferences
import app.core.AppSettings
import app.core.AppUtils
import app.core.QuizDatabase
import app.core.RemoteQuizClient
import app.layouts.ScoreBoardViews
import app.ui.FadeHelper
import com.selnevik.quiz.MGame.GameLogic
import com.selnevik.quiz.MGame.QuestionPreparer
import com.selnevik.quizPro.R
import org.json.JSONObject

/**
 * Built from the GameLogic that supplies the activity, screen, question database, settings and
 * remote client; the views, database, settings, client and match objects are read once here at
 * construction.
 */
class SeekController(val logic: GameLogic) {

    /**
     * Only read here: startSearch uses it as the seek id when it accepts a pending friend
     * challenge.
     */
    private var challengeTime = 0L
    /**
     * A challenge counts as current only while this is under 3000 ms old (see isChallengeActive);
     * endRound sets it back to 0.
     */
    private var challengeReceivedTime = 0L
    /**
     * Sent with every poll; true while a friend challenge is pending and after restartSeekSearch,
     * and cleared by resetState.
     */
    var friendWaiting = false
    /**
     * Index into questionList; nextQuestion increments it, while resetRound and restartSeekSearch
     * set it back to 0.
     */
    private var questionPos = 0
    /**
     * Server id of the current seek; most replies overwrite it from "seekID", and every poll,
     * answer request and rematch confirmation sends it back.
     */
    var seekId: Long = 0L
    /**
     * Set by finishGame; from then on advanceRound uses the local opponent timers instead of
     * polling the server.
     */
    private var gameOver = false
    private var questionIds: String? = null
    /**
     * Question ids in play order as sent by the server; questions holds the matching rows fetched
     * from the database.
     */
    private var questionList: ArrayList<Long>? = null
    private var questions: ArrayList<Question>? = null
    /**
     * Set when the player answers; checkOpponentAnswers gives up 16000 ms after this time.
     */
    private var roundStartTime = 0L
    var answered = false
    /**
     * Set true by advanceRound and false after a poll that brings no new answers; sent with each
     * opponent-answer request.
     */
    var opponentPending = false
    private var currentQuestion: Question? = null
    /**
     * Start of the current search; isGameExpired needs more than 5000 ms since then, canCancel
     * more than 40000 ms.
     */
    private var startTime = 0L
    var retryCount = 0
    /**
     * Set by resetRound and restartSeekSearch, cleared by resetState; isSearching combines it with
     * the controller's own active flag.
     */
    private var active = false
    /**
     * Once true, pollTask, reloadTask, handleSeekResponse and resumeGame return without acting;
     * only resetRound sets it back to false.
     */
    private var stopped = false
    /**
     * Count of "not found" replies polled so far; it is also sent to the server with each poll.
     */
    private var notFoundRetries = 0
    /**
     * Polls made while a friend has not yet accepted; capped at 3 by both retryFriendWait methods.
     */
    private var friendRetries = 0
    var seekFound = false
    var friendChallengePending = false
    private var challengeStarted = false
    private var rematchFound = false
    var friendUserId = 0L

    /**
     * Every delayed task in the class is posted here, so all of them run on the main thread in
     * order of their due times.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Read once at construction; null when there is no game screen, and the status labels are then
     * left alone.
     */
    private val views: ScoreBoardViews? = logic.getGameScreen()?.gameShowView
    /**
     * Sends one seek request carrying the retry count and the friend flags; the reply comes back
     * through onStatusResponse.
     */
    private val pollTask = Runnable {
        if (!stopped) {
            seekService!!.requestSeek(roundState!!, seekId, onStatusResponse, notFoundRetries, friendChallengePending, friendWaiting, ready)
        }
    }
    /**
     * Sent with each poll; resetRound sets it false, while resetState and restartSeekSearch set it
     * true.
     */
    private var ready = true
    private val restartTask = Runnable { resumeGame() }
    /**
     * Server callbacks receive Any? and cast it to String before dispatching; a reply of another
     * type throws ClassCastException at the cast.
     */
    private val onStatusResponse: (Any?) -> Unit = {
        handleSeekResponse(it as String)
    }
    var friendGoogleId: String = ""
    var friendName: String = ""
    private val showNameTask = Runnable {
        logic.getActivity().runOnUiThread {
            logic.getGameScreen()?.getHeader()?.updateFriendStatus(friendName, false)
        }
    }
    private val onGameDataCallback: (Any?) -> Unit = {
        handleSeekResponse(it as String)
    }
    val onPollResponse: (Any?) -> Unit = {
        handleSeekResponse(it as String)
    }
    private val onCompleteCallback: (Any?) -> Unit = {
        handleSeekResponse(it as String)
    }
    /**
     * Confirms a pending rematch; the reply goes through handleSeekResponse, so another
     * "pendingRematch" posts this task again after 1500 ms.
     */
    private val reloadTask = Runnable {
        if (!stopped) {
            seekService?.requestConfirmRematch(seekId, onCompleteCallback)
        }
    }
    private val onReadySuccess: () -> Unit = {}
    private val onReadyFailure: () -> Unit = {}
    /**
     * Posted by advanceRound and checkOpponentAnswers to request the opponent's answers.
     */
    private val opponentCheckTask = Runnable { submitAnswers() }
    val nextQuestionTask = Runnable { nextQuestion() }
    private val onSeekStatus: (Any?) -> Unit = {
        handleSeekResponse(it as String)
    }

    // Simulated opponent answer for a dummy seek
    private val finishRoundTask = Runnable {
        opponent?.recordOwnAnswer(currentQuestion)
        gameController?.updateReady(true)
        // The round may have ended during the random delay, so feedback is shown only if the match
        // is still running.
        if (gameController!!.active) {
            logic.getActivity().runOnUiThread {
                logic.showAnswerFeedback(opponent!!.lastAnswer)
            }
        }
    }
    private val questionRepo: QuizDatabase? = logic.getQuestionDb()
    val storage: AppPreferences? = logic.getUserSettings()
    private val seekService: RemoteQuizClient? = logic.getAchievementsManager()
    /**
     * Each found or accepted match replaces this with a fresh MatchState; only this class can set
     * it.
     */
    var opponent: MatchState? = MatchState()
        private set
    private val roundState: MultiplayerMatch? = MultiplayerMatch(logic.getActivity())
    /**
     * Receives the MatchState instance held in opponent at construction time.
     */
    val gameController: MatchController? = MatchController(logic, roundState, opponent)

    /**
     * Runs after the user-name prompt; the retry flag decides whether a new search starts, and a
     * server sync is requested when friends are enabled.
     */
    private class QuestionLoadCallback(
        private val retry: Boolean,
        private val controller: SeekController
    ) : (Any?) -> Unit {
        override fun invoke(o: Any?) {
            // Limits the loop startSearch → fetchStatus → callback → startSearch to five
            // attempts. The count is reset only by startSearch(true), and this call passes false
            // so the count keeps growing.
            if (retry && controller.retryCount < 5) {
                controller.retryCount++
                controller.startSearch(false)
            }
            val settings = controller.storage
            if (settings != null && settings.isUseFriends()) {
                controller.logic.getAchievementsManager()?.requestSyncWithServer(true) {}
            }
        }
    }

    /**
     * Asks the match to prompt for a user name; z becomes the callback's retry flag.
     */
    private fun fetchStatus(z: Boolean) {
        roundState?.promptUserName(QuestionLoadCallback(z, this))
    }

    /**
     * Absolute gap in correct answers between player and opponent, for example 5 against 3 gives 2
     * and 3 against 3 gives 0.
     */
    private fun getRoundDifference(): Int {
        val result: Int
        val result1: Int
        if (roundState!!.getCorrectCount() > opponent!!.correctCount) {
            result1 = roundState!!.getCorrectCount()
            return result1 - opponent!!.correctCount
        } else if (roundState!!.getCorrectCount() < opponent!!.correctCount) {
            result = opponent!!.correctCount
            return result - roundState!!.getCorrectCount()
        }

        return 0
    }

    /**
     * Malformed JSON, or a missing key that makes getString or getLong throw, both end as
     * SeekResult.ERROR.
     */
    private fun parseSeekResponse(s: String): SeekResult {
        return try {
            handleSeekJson(JSONObject(s))
        } catch (e1: Exception) {
            e1.printStackTrace()
            SeekResult.ERROR
        }
    }

    /**
     * Reached when "not found" retries run out; setting gameOver first makes later rounds use
     * scheduleOpponentCheck, and the dummy seek reply goes through the same handleSeekResponse
     * path.
     */
    private fun finishGame() {
        gameOver = true
        seekService!!.requestDummySeek(roundState!!, seekId, onSeekStatus)
        if (AppUtils.isDebugMode()) {
            logic.getActivity().runOnUiThread {
                Toast.makeText(logic.getActivity(), "Dummy Seek", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Matches by cloudId in English and by parentLangId in other languages; an image question is
     * returned only when isAnswered is true, otherwise null so the caller looks elsewhere.
     */
    private fun findQuestionById(id: Long): Question? {
        val list = questions ?: return null
        for (q in list) {
            if (AppSettings.isEnglish && q.cloudId == id || !AppSettings.isEnglish && q.parentLangId == id) {
                if (q.isImageQuestion) {
                    val prepared = q.isAnswered
                    AppUtils.logDebug("zzz getFromList; $q.cloudID : is Img prep: $prepared")
                    if (!q.isAnswered) {
                        return null
                    }
                }
                return q
            }
        }
        return null
    }

    /**
     * Looks up the question at questionPos in a fixed order: preloaded list, then database by id
     * (image questions dropped), then any question in range 0 to 5000, then a random one. Returns
     * false only when the position is past the list or every lookup gives null.
     */
    private fun loadCurrentQuestion(): Boolean {
        // With 9 ids, position 9 already returns false here.
        if (questionList!!.size <= questionPos) {
            return false
        }
        val questionId = questionList!![questionPos]
        currentQuestion = findQuestionById(questionId)

        if (currentQuestion == null) {
            currentQuestion = if (AppSettings.isEnglish) {
                questionRepo!!.getQuestionByCloudId(questionId)
            } else {
                questionRepo!!.getQuestionByParentId(questionId, AppSettings.language)
            }
            if (currentQuestion != null && currentQuestion!!.isImageQuestion) {
                currentQuestion = null
            }
        }

        if (currentQuestion == null) {
            currentQuestion = questionRepo!!.fetchNextQuestionInRange(0, 5000, "", QuestionPreparer.StatusFilter.NONE, QuestionPreparer.RatingFilter.ALL)
        }

        if (currentQuestion == null) {
            currentQuestion = questionRepo!!.fetchRandomQuestion(QuestionPreparer.StatusFilter.NONE)
        }

        return currentQuestion != null
    }

    /**
     * An "error" key wins even when answers are also present; OK needs addOpponentAnswers to
     * report new answers, and a reply with neither key is ERROR.
     */
    private fun handleOpponentAnswers(json: JSONObject): AnswerResult {
        AppUtils.logDebug("xxx handleOpponentAnswers $json")
        if (json.has("error")) {
            AppUtils.logDebug("xxx json has name error")
            return AnswerResult.ERROR
        } else if (json.has("opponent_answers")) {
            val answers = json.getString("opponent_answers")
            AppUtils.logDebug("xxx opponent_answers: $answers")
            return if (opponent!!.addOpponentAnswers(answers)) {
                AppUtils.logDebug("handleOpponentAnswers  Result.OK")
                AnswerResult.OK
            } else {
                AppUtils.logDebug("xxx return NO_NEW_ANSWERS")
                AnswerResult.NO_NEW_ANSWERS
            }
        }
        return AnswerResult.ERROR
    }

    /**
     * Each status branch writes seekId before returning. Found-type branches load the question ids
     * and the first question before reading the opponent fields, so a failed load returns ERROR
     * with opponent left as a fresh, unnamed MatchState.
     */
    private fun handleSeekJson(json: JSONObject): SeekResult {
        if (!json.has("status")) {
            AppUtils.logDebug(" ERROR json.has(status) ")
            return SeekResult.ERROR
        }
        val status = AppUtils.nullToEmpty(json.getString("status"))
        AppUtils.logDebug("handleSeekFound STATUS $status")

        if (status == "not found") {
            seekId = json.getLong("seekID")
            AppUtils.logDebug("SEEK NOT FOUND seekID $seekId")
            return SeekResult.NOT_FOUND
        } else if (status == "found") {
            seekId = json.getLong("seekID")
            opponent = MatchState()
            questionIds = json.getString("question_ids")
            currentQuestion = null
            AppUtils.logDebug("handleSeekFound question_ids $questionIds")
            loadQuestionIds(questionIds)
            if (!loadCurrentQuestion()) {
                AppUtils.logDebug("ERROR SETTING QUESTION")
                return SeekResult.ERROR
            }
            opponent?.playerName = json.getString("opponent")
            opponent?.setProvider(json.getString("opponent_type"))
            opponent?.subject = json.getString("opponent_country")
            opponent?.locale = json.getString("opponent_province")
            opponent?.setChallengeId(json.getString("opponent_googleID"))
            opponent?.setElo(json.getInt("opponent_elo"))
            return SeekResult.FOUND
        } else if (status == "rematchFound" || status == "OKstartChall" || status == "challAcceptSuccess" || status == "friendChallAccepted") {
            seekId = json.getLong("seekID")
            opponent = MatchState()
            questionIds = json.getString("question_ids")
            currentQuestion = null
            AppUtils.logDebug("handle friendChallAccepted question_ids $questionIds")
            loadQuestionIds(questionIds)
            if (!loadCurrentQuestion()) {
                AppUtils.logDebug("ERROR SETTING QUESTION")
                return SeekResult.ERROR
            }
            opponent?.playerName = json.getString("opponent")
            opponent?.setProvider(json.getString("opponent_type"))
            opponent?.setChallengeId(json.getString("opponent_googleID"))
            // The else case cannot be reached, because the enclosing condition only admits the
            // four listed statuses.
            return when (status) {
                "rematchFound" -> SeekResult.REMATCH_FOUND
                "OKstartChall" -> SeekResult.START_FRIEND_CHALL
                "challAcceptSuccess" -> SeekResult.FRIEND_CHALL_ACCEPT_SUCCESS
                "friendChallAccepted" -> SeekResult.FRIEND_CHALL_ACCEPTED
                else -> SeekResult.ERROR
            }
        } else if (status == "friendOnlinePendingAccept") {
            // Only the friend fields change here; the question ids arrive later with
            // "friendChallAccepted" or a similar status.
            seekId = json.getLong("seekID")
            friendGoogleId = json.getString("friendGoogleID")
            friendUserId = json.getLong("friendUserID")
            friendName = json.getString("friendName")
            return SeekResult.FRIEND_ONLINE_PENDING_ACCEPT
        } else if (status == "friendNotAcceptedYet") {
            return SeekResult.FRIEND_NOT_ACCEPTED_YET
        } else if (status == "pendingRematch") {
            seekId = json.getLong("seekID")
            return SeekResult.PENDING_REMATCH
        }
        return SeekResult.ERROR
    }

    /**
     * Dispatches each parsed result: found statuses start the match after 1000 ms or at once, "not
     * found" and friend waits poll again, a pending rematch confirms again, and ERROR stops the
     * search.
     */
    private fun handleSeekResponse(s: String) {
        if (stopped) {
            return
        }
        if (!RemoteQuizClient.isValidResponse(s)) {
            AppUtils.logDebug("ERROR ")
            return
        }
        val result = parseSeekResponse(s)

        if (result == SeekResult.FOUND) {
            seekFound = true
            scheduleSeekPoll()
        } else if (result == SeekResult.NOT_FOUND) {
            seekFound = false
            retryNotFound()
        } else if (result == SeekResult.FRIEND_ONLINE_PENDING_ACCEPT) {
            seekFound = false
            friendWaiting = true
            friendChallengePending = true
            retryFriendWait()
        } else if (result == SeekResult.FRIEND_NOT_ACCEPTED_YET) {
            seekFound = false
            friendWaiting = true
            friendChallengePending = true
            retryFriendWait()
        } else if (result == SeekResult.FRIEND_CHALL_ACCEPTED) {
            seekFound = true
            resumeGame()
        } else if (result == SeekResult.START_FRIEND_CHALL) {
            seekFound = true
            challengeStarted = true
            resumeGame()
        } else if (result == SeekResult.FRIEND_CHALL_ACCEPT_SUCCESS) {
            seekFound = true
            enterGameScreen()
        } else if (result == SeekResult.PENDING_REMATCH) {
            seekFound = true
            // reloadTask re-confirms the rematch and feeds the reply back here.
            handler.postDelayed(reloadTask, 1500)
        } else if (result == SeekResult.REMATCH_FOUND) {
            seekFound = true
            rematchFound = true
            challengeStarted = true
            resumeGame()
        } else if (result == SeekResult.ERROR) {
            logic.getGameScreen()?.getHeader()?.resetMultiplayerButton()
            resetState()
            AppUtils.logDebug("ERROR $result")
        }
    }

    // Answers for the dummy opponent come after a random delay within the remaining round time
    private fun scheduleOpponentCheck() {
        val remaining = 12000 - gameController!!.elapsedMillis
        // remaining is a Long; any value below Int.MAX_VALUE, negatives included, is narrowed to
        // Int, and the next line replaces a limit under 2500 with 3000.
        val limit: Int = if (remaining < Int.MAX_VALUE) remaining.toInt() else 3000
        val upper = if (limit >= 2500) limit else 3000
        val delay = AppUtils.randomInRange(2500, upper)
        scheduleWaitingMessages(1000, delay)
        handler.postDelayed(finishRoundTask, delay.toLong())
        handler.postDelayed(nextQuestionTask, delay + 1500L)
    }

    /**
     * Applies the theme colours and a monospace font on the UI thread, fades the view in over 500
     * ms, keeps it for l1 ms, then fades it out over 500 ms.
     */
    private fun styleStatusView(view: TextView?, str: String, l1: Long) {
        if (view == null) {
            return
        }
        logic.getActivity().runOnUiThread {
            if (AppSettings.isLightTheme) {
                view.setTextColor(Color.parseColor("#d77a38"))
                view.setBackgroundColor(Color.parseColor("#fdf1d1"))
            } else {
                view.setTextColor(Color.WHITE)
                view.setBackgroundResource(R.color.button)
            }
            view.text = str
            view.typeface = Typeface.MONOSPACE
            FadeHelper.showWithFadeInThen(view, 500, DelayedFadeCallback(this, l1, view))
        }
    }

    private class DelayedFadeCallback(
        private val controller: SeekController,
        private val delayMs: Long,
        private val view: TextView
    ) : (Any?) -> Unit {
        override fun invoke(it: Any?) {
            controller.handler.postDelayed({ FadeHelper.hideWithFadeOut(view, 500) }, delayMs)
        }
    }

    /**
     * Hides the opponent-side label and shows the forfeit text on the left for 2000 ms.
     */
    fun showForfeited() {
        logic.getActivity().runOnUiThread {
            views?.waitingLabelRight?.visibility = View.GONE
            styleStatusView(views?.waitingLabelLeft, logic.getActivity().getString(R.string.Forfeited), 2000)
        }
    }

    private fun showOpponentLeftAsync() {
        logic.getActivity().runOnUiThread {
            styleStatusView(views?.waitingLabelLeft, logic.getActivity().getString(R.string.OpponentLeftGame), 2000)
        }
    }

    fun showTimeOut() {
        logic.getActivity().runOnUiThread {
            styleStatusView(views?.waitingLabelRight, logic.getActivity().getString(R.string.OpponentTimeOut), 2000)
        }
    }

    /**
     * Shown only while the match runs, and held for just 50 ms before fading out.
     */
    private fun showWaitingStatus() {
        if (!isOpponentWaiting()) {
            return
        }
        logic.getActivity().runOnUiThread {
            styleStatusView(views?.waitingLabelRight, logic.getActivity().getString(R.string.WaitingForOpponent), 50)
        }
    }

    /**
     * Posts every message at once by recursion; for example, delay 1000 and limit 6000 post at
     * 1000, 3000 and 5000 ms.
     */
    private fun scheduleWaitingMessages(delay: Long, limit: Int) {
        if (delay < limit) {
            handler.postDelayed({
                showWaitingStatus()
            }, delay)
            scheduleWaitingMessages(delay + 2000, limit)
        }
    }

    /**
     * True once more than 5000 ms have passed since startTime; startSearch refuses to start a new
     * search before then.
     */
    private fun isGameExpired(): Boolean {
        return System.currentTimeMillis() - 5000 > startTime
    }

    /**
     * The round ends when the score gap reaches 2 or questionPos reaches 9 after the increment, so
     * at most 9 questions are played. For example, a 4–2 score ends it early.
     */
    private fun nextQuestion() {
        answered = false
        if (!gameController!!.active) {
            AppUtils.logDebug("XXX RETURN FROM reset(false);")
            return
        }
        questionPos++
        if (getRoundDifference() >= 2 || questionPos >= 9) {
            gameController?.onSubmit()
            endRound(false)
        } else if (loadCurrentQuestion()) {
            gameController?.initGame(currentQuestion)
        } else {
            AppUtils.logDebug("XXX ERROR SETTING THE QUESTION")
            opponent?.isFinished = true
            gameController?.onSubmit()
            endRound(false)
            logic.getActivity().runOnUiThread {
                opponent?.isFinished = true
                Toast.makeText(logic.getActivity(), logic.getActivity().getString(R.string.OpponentLeftGame), Toast.LENGTH_SHORT).show()
                logic.clearAnswerViews()
            }
        }
    }

    /**
     * Starts the match on the UI thread with the question handleSeekJson loaded, and keeps the
     * screen on until endRound.
     */
    private fun resumeGame() {
        if (stopped) {
            return
        }
        logic.getActivity().runOnUiThread {
            setKeepScreenOn(true)
            gameController?.markActive()
            gameController?.startRound(currentQuestion, opponent!!)
        }
    }

    /**
     * Polls again every 2000 ms until roundStartTime + 16000; for example, after answering at t
     * the last poll is posted before t + 16000, after which the opponent is treated as having left
     * and the round ends.
     */
    private fun checkOpponentAnswers() {
        val now = System.currentTimeMillis()
        val checkTime = roundStartTime + 12000 + 4000
        AppUtils.logDebug("noAnswersYetFromOpponent checkTime - now: ${checkTime - now}")
        if (checkTime > now) {
            handler.postDelayed(opponentCheckTask, 2000)
            showWaitingStatus()
        } else {
            logic.getActivity().runOnUiThread {
                opponent?.isFinished = true
                showOpponentLeftAsync()
                gameController?.onSubmit()
                endRound(false)
            }
        }
    }

    private fun parseOpponentAnswers(s: String): AnswerResult {
        return try {
            handleOpponentAnswers(JSONObject(s))
        } catch (e1: Exception) {
            e1.printStackTrace()
            AnswerResult.ERROR
        }
    }

    /**
     * Preloads the images of the fetched questions; both callbacks are empty.
     */
    private fun loadQuestionSet() {
        logic.getTimeHelper()!!.preloadImages(questions!!, onReadySuccess, onReadyFailure)
    }

    /**
     * Splits the ids on "-", so "12-34-56" gives [12, 34, 56] and blank parts are skipped. Both
     * lists are always replaced, so an invalid string leaves them empty and loadCurrentQuestion
     * then returns false.
     */
    private fun loadQuestionIds(questionIds: String?): Boolean {
        questionList = ArrayList()
        questions = ArrayList()
        if (AppUtils.isValidString(questionIds)) {
            val questionIdArray = questionIds!!.split("-")
            for (s1 in questionIdArray) {
                if (AppUtils.isValidString(s1)) {
                    questionList?.add(AppUtils.parseLongSafe(s1))
                }
            }
            val lang = AppSettings.language
            questions = questionRepo!!.getQuestionsByIds(lang, questionList!!)
            if (AppUtils.isDebugMode()) {
                AppUtils.logDebug("zzz questions.size: ${questions!!.size} ")
            }
            loadQuestionSet()
            return true
        }
        return false
    }

    /**
     * On OK, marks the opponent ready, shows their answer and moves on after 1000 ms; any other
     * result clears opponentPending and lets checkOpponentAnswers choose between waiting and
     * giving up.
     */
    private fun submitAnswers() {
        seekService!!.requestOpponentAnswers(roundState!!, seekId, opponentPending) { o ->
            val s = o as String
            if (parseOpponentAnswers(s) == AnswerResult.OK) {
                gameController?.updateReady(true)
                logic.getActivity().runOnUiThread {
                    logic.showAnswerFeedback(opponent!!.lastAnswer)
                }
                handler.postDelayed(nextQuestionTask, 1000)
            } else {
                opponentPending = false
                checkOpponentAnswers()
            }
        }
    }

    /**
     * markStopped comes first so queued tasks and late replies are dropped while the controller is
     * reset with z; the challenge flags and the keep-screen-on flag are cleared after that.
     */
    fun endRound(z: Boolean) {
        markStopped()
        gameController?.pauseTimer()
        answered = false
        resetState()
        gameController?.resetRound(z)
        friendChallengePending = false
        challengeReceivedTime = 0L
        challengeStarted = false
        rematchFound = false
        logic.getGameScreen()?.getHeader()?.resetMultiplayerButton()
        setKeepScreenOn(false)
    }

    /**
     * Leaves seekId, questionPos and gameOver alone; resetRound resets those when a new search
     * starts.
     */
    fun resetState() {
        stopped = true
        notFoundRetries = 0
        friendRetries = 0
        seekFound = false
        answered = false
        active = false
        challengeStarted = false
        friendWaiting = false
        friendName = ""
        friendGoogleId = ""
        friendUserId = 0
        ready = true
    }

    /**
     * The limit is drawn again on every reply as randomInRange(5, 10) + 1; for example, with 6
     * retries done and a draw of 5 the limit is 6, so finishGame runs.
     */
    private fun retryNotFound() {
        val rand = AppUtils.randomInRange(5, 10)
        if (notFoundRetries < rand + 1) {
            handler.postDelayed(pollTask, 1500)
            notFoundRetries++
        } else {
            finishGame()
        }
    }

    /**
     * Polls up to 3 times at 1000 ms intervals, then falls back to a normal seek.
     */
    private fun retryFriendWait() {
        if (friendRetries < 3) {
            handler.postDelayed(pollTask, 1000)
            friendRetries++
        } else {
            restartSeekSearch()
        }
    }

    /**
     * Same count and timing, but the caller chooses what happens when the friend has not accepted.
     */
    fun retryFriendWait(onNotAccepted: () -> Unit) {
        if (friendRetries < 3) {
            handler.postDelayed(pollTask, 1000)
            friendRetries++
        } else {
            onNotAccepted()
        }
    }

    fun onConfigChanged() {
        gameController?.findViews()
    }

    /** Binds a running match's names, scores and flags to the views laid out after a configuration change. */
    fun restoreAfterConfig() {
        if (gameController!!.active) gameController.bindAndStart()
    }

    fun refreshViews() {
        gameController?.resetTimer()
        gameController?.setViewsVisible(false)
    }

    fun hideQuestionDelayed() {
        gameController?.postHideDelayed(2000)
    }

    /**
     * Unlike endRound, this neither sets stopped nor clears the search state, so any queued polls
     * still run.
     */
    fun cancelRound(z: Boolean) {
        gameController?.resetRound(z)
        answered = false
    }

    fun markStopped() {
        stopped = true
    }

    /**
     * Clears stopped, so it must run before pollTask or acceptFriendChallenge or their replies are
     * ignored.
     */
    fun resetRound() {
        questionPos = 0
        seekId = 0L
        notFoundRetries = 0
        stopped = false
        seekFound = false
        gameOver = false
        friendChallengePending = false
        // The name and user id may have been set since (friends panel, sync).
        roundState?.loadState()
        roundState?.resetScore()
        roundState?.clearAnswers()
        active = true
        // Starts the clock used by isGameExpired and canCancel.
        startTime = System.currentTimeMillis()
        rematchFound = false
        // A new search first asks for a friend (friends list, or friendOnline once one is pending);
        // restartSeekSearch falls back to a normal seek.
        ready = false
    }

    /**
     * Starts the match through resumeGame after 1000 ms; scheduleSeekPoll below posts the same
     * task.
     */
    fun enterGameScreen() {
        handler.postDelayed(restartTask, 1000)
    }

    fun scheduleSeekPoll() {
        handler.postDelayed(restartTask, 1000)
    }

    /**
     * Resets the friend fields and polls straight away as a normal seek; it leaves stopped
     * unchanged, so after a stop the poll does nothing.
     */
    fun restartSeekSearch() {
        friendRetries = 0
        seekFound = false
        answered = false
        active = true
        challengeStarted = false
        friendWaiting = true
        friendName = ""
        friendGoogleId = ""
        friendUserId = 0
        friendChallengePending = false
        ready = true
        questionPos = 0
        seekId = 0
        notFoundRetries = 0
        startTime = System.currentTimeMillis()
        pollTask.run()
    }

    /**
     * Checks in order: a user name, a pending friend challenge, at least 5000 ms since the last
     * search, and a network. Returns true only when a request was sent; z set to true also resets
     * retryCount.
     */
    fun startSearch(z: Boolean): Boolean {
        if (!roundState!!.hasName()) {
            fetchStatus(true)
            return false
        }
        if (isChallengeActive()) {
            resetRound()
            // Assigned after resetRound, because resetRound sets seekId to 0.
            seekId = challengeTime
            seekService!!.acceptFriendChallenge(seekId, onStatusResponse)
            return true
        }
        if (!isGameExpired()) {
            return false
        }
        if (!AppUtils.isNetworkAvailable(logic.getActivity())) {
            return false
        }
        if (z) {
            retryCount = 0
        }
        resetRound()
        pollTask.run()
        return true
    }

    fun isActive(): Boolean = active

    fun setActive(active: Boolean) {
        this.active = active
    }

    /** A search is running while no match has started yet. */
    fun isSearching(): Boolean = active && !gameController!!.active

    fun isAnswerLocked(): Boolean = answered

    fun stopTimer() {
        gameController?.pauseTimer()
    }

    fun reset() {
        endRound(false)
    }

    /** While a match runs, the match scores the answers and moves on, not the endless flow. */
    fun hasRatedResult(): Boolean = gameController!!.active

    fun showCorrectResult() {
        gameController?.updateScoreTexts()
    }

    fun showWrongResult() {
        gameController?.updateScoreTexts()
    }

    fun isTimeOutShown(): Boolean = views?.waitingLabelRight?.visibility == View.VISIBLE

    /**
     * True once more than 40000 ms have passed since the search started.
     */
    fun canCancel(): Boolean = System.currentTimeMillis() - 40000 > startTime

    /**
     * Needs both timestamps set, a friend name, and a challenge received under 3000 ms ago; for
     * example, 2000 ms old passes and 4000 ms does not.
     */
    fun isChallengeActive(): Boolean {
        return challengeReceivedTime > 0L && challengeTime > 0L && AppUtils.isValidString(friendName) && challengeReceivedTime > System.currentTimeMillis() - 3000
    }

    fun isQuestionAvailable(): Boolean {
        return gameController!!.initialized
    }

    fun isOpponentWaiting(): Boolean {
        return gameController!!.active
    }

    fun isChallengeStarted(): Boolean = challengeStarted

    fun isGameOver(): Boolean = gameOver

    /**
     * After finishGame the opponent is simulated locally; otherwise z polls for answers now, and
     * false polls after 2000 ms.
     */
    fun advanceRound(z: Boolean) {
        if (gameOver) {
            scheduleOpponentCheck()
            return
        }
        opponentPending = true
        roundStartTime = System.currentTimeMillis()
        if (z) {
            opponentCheckTask.run()
        } else {
            handler.postDelayed(opponentCheckTask, 2000)
        }
    }

    /**
     * Returns false and starts the name prompt when no user name exists; z decides whether a
     * search follows.
     */
    fun ensureLoaded(z: Boolean): Boolean {
        if (!roundState!!.hasName()) {
            fetchStatus(z)
            return false
        }
        return true
    }

    fun pauseGame() {
        gameController?.pauseTimer()
    }

    fun unpauseGame() {
        gameController?.unpause()
    }

    /**
     * Ignored when no question is loaded or the controller is not initialized; otherwise it locks
     * answers, pauses the timer, records the verdict and polls for the opponent.
     */
    fun onAnswerGiven(answerGiven: Answer.Verdict) {
        if (currentQuestion == null) {
            return
        }
        if (!gameController!!.initialized) {
            return
        }
        answered = true
        gameController?.pauseTimer()
        roundState?.recordAnswer(currentQuestion, answerGiven)
        advanceRound(false)
    }

    fun setKeepScreenOn(z: Boolean) {
        if (z) {
            logic.getActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            logic.getActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * One value for each server status handleSeekJson recognises, plus ERROR for anything else or
     * a failed parse.
     */
    enum class SeekResult {
        FOUND,
        NOT_FOUND,
        FRIEND_ONLINE_PENDING_ACCEPT,
        FRIEND_CHALL_ACCEPTED,
        START_FRIEND_CHALL,
        FRIEND_CHALL_ACCEPT_SUCCESS,
        FRIEND_NOT_ACCEPTED_YET,
        PENDING_REMATCH,
        REMATCH_FOUND,
        ERROR
    }

    /**
     * Result of one opponent-answer poll: new answers, nothing new, or an error or unparsable
     * reply.
     */
    enum class AnswerResult {
        OK,
        NO_NEW_ANSWERS,
        ERROR
    }

    companion object
}
