/*
 * Runs one asynchronous quiz challenge against a friend, from setup to scored result. Setup goes
 * load, optional category and difficulty dialogs, initMatch, then a server reply through
 * dataCallback into handleInitMatchData, then a background question load whose image preload calls
 * startMatch. During play nextQuestion serves questions and advances currentPos, a 10 ms tick loop
 * per question fires onQuestionTimeout after 1200 ticks, and answers go into attempts, at most one
 * per question. finish saves results on a background scope and encodes the answers as
 * "<id>:<code>," entries, then endMatch on the UI thread shows the result popup unless the match
 * was forfeited. Both players' answer strings are scored only over their shared answered prefix.
 */
package app.challenge

import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Toast
import app.category.Answer
import app.category.AnswerRecord
import app.category.AnswerRecord2
import app.category.Category
import app.category.Friend
import app.category.MultiplayerMatch
import app.category.PlayerStats
import app.category.Question
import app.core.AppPreferences
import app.core.AppSettings
import app.core.AppUtils
import app.core.QuizDatabase
import app.dialog.DifficultyDialog
import app.dialog.OfflineMatchCategoryDialog
import com.selnevik.quiz.MGame.GameLogic
import com.selnevik.quiz.UI.Help.TimerView
import com.selnevik.quizPro.R
import kotlinx.coroutines.launch
import quiz.ui.solutions.FastModeSolutionsView

/**
 * logic is nullable so fromCursor can build a bare record through the no-argument constructor;
 * several methods reach logic with !! and so need it set.
 */
class ChallengeMatch(
    var logic: GameLogic?,
    var friend: Friend,
) {

    private var settings: AppPreferences? = null
    /**
     * Server-side match id; load treats a positive value with an empty own answer string as a
     * received challenge still to be played.
     */
    var cloudId: Long = 0
    /**
     * Local row id, filled from the "_id" column or from the return value of saveFriendMatch.
     */
    var matchId = 0L
    /**
     * load resets it to "pendingSend"; fromCursor overwrites it with the stored status.
     */
    var status = "pendingSend"

    /**
     * Read by isWaitingForFriend: a match more than 7 days old by daysSince no longer counts as
     * waiting.
     */
    var date = ""
    private var dbAdapter: QuizDatabase? = null

    // ------------------- offline match -------------------
    private val maxQuestions = 20
    /**
     * Set by both branches of load; nothing here clears it.
     */
    var isOfflineMode = false
        private set
    /**
     * true for a match this player starts, false when answering a received challenge; passed on to
     * the popup's bindFriendsMatch.
     */
    private var fastMode = false
    private var resultSaver: FastModeSolutionsView? = null
    fun getResultPopup(): FastModeSolutionsView? = resultSaver
    private var active = false
    fun isActive(): Boolean = active
    private var replay = false
    fun setReplay(replay: Boolean) {
        this.replay = replay
    }
    fun isReplay(): Boolean = replay

    /**
     * Emptied by buildAnswersString once the answer string is written, so readers after finish see
     * no questions.
     */
    var questions = ArrayList<Question>()
        private set
    /**
     * Index of the next question to serve, so once play starts the question on screen is at
     * currentPos - 1.
     */
    var currentPos = 0
    private var startTime = 0L
    /**
     * Set when a question is served; addAttempt measures answer time from it.
     */
    private var questionStartTime = 0L
    /**
     * Holds at most one record per question; the first answer recorded for a question wins.
     */
    private var attempts: MutableList<AnswerRecord2> = ArrayList()
    var timerView: TimerView? = null
        private set

    /**
     * Shared with the tick loop: true makes its next run reset progress and stop posting.
     */
    var isStopped = false
    /**
     * Ticks elapsed for the current question, from 0 up to 1200.
     */
    var progress = 0
    /**
     * Base for scheduling: tick n is posted for startUptime + n * 10 ms, so a late run doesn't
     * shift later ticks.
     */
    var startUptime = 0L
        private set
    /**
     * Time of the last accepted tap or timeout, used for canAnswer's 400 ms gap.
     */
    private var lastActionTime: Long = 0
    /**
     * Set only by close; endMatch then skips the friends panel and the result popup.
     */
    private var forfeited = false
    private var resultRecord: PlayerStats? = null
    /**
     * Per-question records built before the question list is cleared; persistMatch returns early
     * while this is null.
     */
    private var results: ArrayList<AnswerRecord2>? = null
    /**
     * This player's answers, one "<id>:<code>," entry per question; empty until the match is
     * saved.
     */
    var myAnswers = ""
    /**
     * Whole seconds from startMatch to saving, with the fraction dropped, so 12.9 s gives 12.
     */
    var elapsedSeconds: Int = 0
    // the tick loop of the question on screen; loops of earlier questions see they are stale and stop
    private var timerTick: Runnable? = null
    private var callback: ((Any?) -> Unit) = { _: Any? -> }

    var category: Category.BroadCategory? = null
    var difficulty: String? = null
        private set
    private var matchStarted = false
    /**
     * Set once pending matches are sent and the latest match looked up, so load does that lookup
     * only once.
     */
    var friendLoaded = false

    /**
     * Question ids from the server or the database; when empty, loadQuestions returns an empty
     * list.
     */
    var questionIds = ""
    /**
     * Milliseconds, either read from the database or summed from attempt timestamps by
     * saveProgress.
     */
    var timeSpent: Long = 0
    var friendTimeSpent: Long = 0

    /**
     * The server reply to initMatch arrives here; its element count picks the branch in
     * handleInitMatchData, and a reply that isn't an Array throws on the cast.
     */
    var dataCallback: ((Any?) -> Unit) = { m -> handleInitMatchData(m as Array<Any?>) }
        private set
    /**
     * Runs after the images preload; with no questions loaded the match never starts.
     */
    private var questionsLoadedCallback = { ->
        AppUtils.logDebug("xxx callbackQuestionsLoaded I")
        if (questions.size > 0) {
            startMatch()
        }
    }
    private var onDone: (() -> Unit) = {}
    /**
     * The friend's verdicts bound to questions; empty when the friend's answer string is empty,
     * and getScoreText shows a friend score only when this is non-empty.
     */
    private var friendAnswerList: List<FriendAnswer> = ArrayList()


    /**
     * Copies settings and the question database from logic once; a null logic leaves both null.
     */
    init {
        settings = logic?.getUserSettings()
        dbAdapter = logic?.getQuestionDb()
    }

    constructor() : this(null, Friend())

    /**
     * Compares by question through hasSameQuestion, which is how addAttempt drops a second answer
     * to the same question.
     */
    private fun containsAttempt(anAttempt: AnswerRecord2): Boolean {
        for (a in attempts) {
            if (a.hasSameQuestion(anAttempt)) {
                return true
            }
        }
        return false
    }

    /**
     * Writes one entry per question in list order, using cloudId in English and the
     * parent-language id otherwise, the same choice matchAnswers makes when reading. Unanswered
     * questions come from findAttempt as TimeOut. It then saves the match, keeps the returned id,
     * asks for the results to be sent and clears questions and attempts, so every counting step
     * has to run before it. Example: questions 5 and 7 give "5:<code>,7:<code>," with a trailing
     * comma.
     */
    private fun buildAnswersString() {
        myAnswers = ""
        for (q in questions) {
            val attempt = findAttempt(q)
            myAnswers = if (AppSettings.isEnglish()) {
                myAnswers + q.cloudId
            } else {
                myAnswers + q.getParentLangId()
            }
            myAnswers += ":" + Answer.toCode(attempt.answerGiven) + ","
        }
        elapsedSeconds = ((System.currentTimeMillis() - startTime) / 1000.0).toInt()
        matchId = logic?.getQuestionDb()!!.saveFriendMatch(this)
        logic?.getAchievementsManager()?.requestOfflineResultsSend(this, callback)
        questions = ArrayList()
        attempts = ArrayList()
    }

    /**
     * Order matters: countCorrect, buildAttempts and the answer string all read questions and
     * attempts, and buildAnswersString clears both, so it runs last.
     */
    private fun saveResults() {
        AppUtils.logDebug("saveResults")
        val mPlayerStats = PlayerStats().also { resultRecord = it }
        // Time since startMatch, in milliseconds.
        mPlayerStats.setLastUpdated(System.currentTimeMillis() - startTime)
        mPlayerStats.totalCount = questions.size
        mPlayerStats.correctCount = countCorrect()
        mPlayerStats.updatePercent()
        mPlayerStats.setStartDate("2010-01-01 00:00:00")
        mPlayerStats.setElo(AppSettings.ratingLevel)
        mPlayerStats.setCloudUser(logic?.getUserSettings()!!.getUserName())
        // A cloud key is set only when a user name is present.
        if (AppUtils.isValidString(mPlayerStats.cloudUser)) {
            mPlayerStats.setCloudKey(logic?.getUserSettings()?.getUserId().toString())
        }
        results = buildAttempts()
        buildAnswersString()
    }

    /**
     * Goes through findAttempt, so an unanswered question counts as failed.
     */
    private fun countCorrect(): Int {
        var correct = 0
        for (q in questions) {
            val attempt = findAttempt(q)
            if(attempt.result == AnswerRecord.Outcome.SUCCESS) {
                correct++
            }
        }
        return correct
    }

    /**
     * One record per question in question order; no question is skipped.
     */
    fun buildAttempts(): ArrayList<AnswerRecord2> {
        val attempts = ArrayList<AnswerRecord2>()
        for (q in questions) {
            var a = findAttempt(q) // empty TimeOut for unanswered
            attempts.add(a)
        }
        return attempts
    }

    /**
     * Matches by cloudId; when there is no record it builds a failed TimeOut record with a fixed
     * 600000 timestamp without storing it, so callers can treat every question as answered. A null
     * question throws.
     */
    private fun findAttempt(a: Question?): AnswerRecord2 {
        for (i in attempts) {
            if(i.question!!.cloudId == a!!.cloudId) {
                return i
            }
        }
        val attempt = AnswerRecord2()
        attempt.question = a
        attempt.result = AnswerRecord.Outcome.FAIL
        attempt.timestamp = 600000
        attempt.answerGiven = Answer.Verdict.TimeOut
        return attempt
    }

    /** Shows "<position>/<total>" for the question about to be displayed. */
    private fun updateQuestionCounter() {
        // currentPos is still the 0-based index here because nextQuestion increments it after this
        // call.
        val prefix = "${currentPos + 1}/"
        // The total is capped at maxQuestions: 8 questions give "1/8", 25 give "1/20".
        val counter = prefix + Math.min(maxQuestions, questions.size)
        logic?.getGameScreen()!!.setCounterText(counter)
    }

    /**
     * A 1200-tick countdown at 10 ms per tick, so a question times out after about 12 seconds.
     */
    private fun startTimer() { // to check timeout
        timerView = logic?.getActivity()?.findViewById<View>(R.id.vProgressChallenge) as TimerView
        progress = 0
        startUptime = SystemClock.uptimeMillis()
        isStopped = false
        timerView!!.max = 1200
        // Ticks after the first are posted to the main looper; only the first run happens on the
        // new thread.
        val timerHandler = Handler(Looper.getMainLooper())
        val timerRunnable =
            object : Runnable {
                override fun run() {
                    // A newer question's loop replaces this one.
                    if (timerTick !== this) return
                    // A stopped loop resets progress and posts nothing more, so it ends here.
                    if (isStopped) {
                        progress = 0
                    } else {
                        if (progress < 1200) {
                            progress = progress + 1
                            val act = logic?.getActivity()
                            act?.runOnUiThread {
                                timerView!!.setProgress(
                                    1200 - progress
                                )
                            }
                        } else {
                            // After the last tick the loop stops itself and runs the timeout on
                            // the UI thread; it still posts one more run, which sees isStopped and
                            // exits.
                            isStopped = true
                            val act = logic?.getActivity()
                            act?.runOnUiThread { onQuestionTimeout() }
                        }
                        // Example: at progress 300 the next run is due 3000 ms after startUptime.
                        val newUptime = startUptime + (progress * 10)
                        timerHandler.postAtTime(this, newUptime)
                    }
                }
            }
        // Registered before the thread starts so the first run passes the stale check.
        timerTick = timerRunnable
        val mTimerThread = Thread(timerRunnable)
        mTimerThread.start()
    }

    /**
     * endMatch touches views, so background callers such as finish go through here.
     */
    fun endMatchAsync() {
        logic?.getActivity()?.runOnUiThread {
            endMatch()
        }
    }

    /**
     * Puts the game back in Endless mode and asks for a new question; only for a match that wasn't
     * forfeited does it show the friends panel and the result popup.
     */
    private fun endMatch() {
        active = false
        isStopped = true
        logic?.setCurrentGameMode(GameLogic.GameMode.Endless)
        logic?.setNeedsNewQuestion(true)
        logic?.advanceToNextQuestion(0, true)
        logic?.getGameScreen()!!.showTopButtons()
        if (!forfeited) {
            logic?.getFriendsPanel()?.show(true)
            persistMatch()
        }
    }

    /**
     * With an empty id string it returns an empty list without a database call.
     */
    fun loadQuestions(): ArrayList<Question> {
        if (!AppUtils.isValidString(questionIds)) {
            return ArrayList()
        }
        return logic?.getQuestionDb()!!.getQuestionsByIdString(questionIds)
    }

    /**
     * Clears both answer strings before requesting a new match; the reply reaches
     * handleInitMatchData through dataCallback. Without a network only a toast is shown and
     * nothing is requested.
     */
    fun initMatch() {
        AppUtils.logDebug("xxx doInitMatch")
        friend.nickname = ""
        myAnswers = ""
        // The value of getLastMaxId is passed on as the request's timeout argument.
        val timeout = MultiplayerMatch(logic!!.getActivity()).getLastMaxId()
        if (!AppUtils.isNetworkAvailable(logic!!.getActivity())) {
            Toast.makeText(logic!!.getActivity(), logic!!.getActivity().getString(R.string.NoInternetConnection), Toast.LENGTH_SHORT).show()
        } else {
            logic?.getAchievementsManager()?.requestInitOfflineMatch(friend, category, difficulty, false, timeout, dataCallback)
        }
    }

    /**
     * Only an active match is forfeited; otherwise close does nothing.
     */
    fun close() {
        if (active) {
            AppUtils.logDebug("ON FORFEIT current_pos:${currentPos}")
            AppUtils.logDebug("ON FORFEIT questions.size:${questions.size}")
            forfeited = true
            Toast.makeText(logic!!.getActivity(), logic?.getActivity()?.getString(R.string.Forfeited), Toast.LENGTH_SHORT).show()
            // currentPos already points past the question on screen, so this fills TimeOut for
            // questions never served; the one on screen, if unanswered, becomes TimeOut later
            // through findAttempt.
            if (currentPos < questions.size) {
                for (i in currentPos until questions.size) {
                    val question = questions[i]
                    AppUtils.logDebug("ON FORFEIT FOR add timeout:${i}")
                    addAttempt(question, Answer.Verdict.TimeOut)
                }
            }
            finish()
        }
    }

    /**
     * Returns null once every question has been served. Each call restarts the timer, and the
     * previous question's loop stops on its next run because timerTick no longer points to it.
     */
    fun nextQuestion(): Question? {
        return if (questions.size <= currentPos) {
            null
        } else {
            val question = questions[currentPos]
            updateQuestionCounter()
            currentPos++
            questionStartTime = System.currentTimeMillis()
            startTimer()
            question
        }
    }

    fun persistMatch() {
        // The friend's answer string comes from friend.nickname, where fromCursor, load and
        // initMatch keep it.
        val score = buildResultSummary()
        val winning = FastModeSolutionsView.FriendsMatchResult()
        winning.own = score.myCorrect
        // total receives the friend's correct count, not the question count.
        winning.total = score.friendCorrect
        winning.title = category.toString()
        winning.subtitle = difficulty
        winning.friendName = friend.name
        winning.userName = settings!!.getUserName()
        // With no per-question results yet, no popup is shown.
        val mResults = results ?: return
        val fastModeSaver = FastModeSolutionsView(logic!!).also { resultSaver = it }
        fastModeSaver.show()
        fastModeSaver.showSummaryResult(resultRecord!!)
        fastModeSaver.bindFriendsMatch(winning, fastMode)
        AppUtils.logDebug("questions size ${questions.size}")
        fastModeSaver.setResults(mResults)
    }

    /** Scoring difference between my answer string and my opponent's, capped at min answered by either side. */
    fun buildResultSummary(): MatchScore {
        val myAnswers = myAnswers
        val friendAnswers = friend.nickname
        return computeScore(myAnswers, friendAnswers)
    }

    /**
     * Sends pending offline matches first, then loads the latest match with this friend into load;
     * friendLoaded is set first so that second load doesn't come back here.
     */
    fun loadFriendMatch() {
        val onSendDone = fun(data: Any?) {
            friendLoaded = true
            val match = logic?.getQuestionDb()?.getLatestMatchWithFriend(friend)

            // Only a match still missing an answer string or its question ids is resumed.
            if(match != null && match.hasUnfinishedMatch()) {
                load(match)
            } else {
                load(null)
            }
        }
        logic?.getAchievementsManager()?.sendPendingOfflineMatches(onSendDone)
    }

    /**
     * On the main scope it resets currentPos, marks the match active and records startTime, which
     * saving later measures from, before logic starts the offline game.
     */
    fun startMatch() {
        AppUtils.logDebug("xxx startMatch")
        logic?.getMainScope()?.launch {
            currentPos = 0
            active = true
            startTime = System.currentTimeMillis()
            logic?.startOfflineMatch()
            logic?.getGameScreen()?.setHeaderText(friend.name)
        }
    }

    /**
     * True when my answer string or the question id list is empty; the friend's string isn't
     * checked.
     */
    fun hasUnfinishedMatch(): Boolean {
        return !AppUtils.isValidString(myAnswers) || !AppUtils.isValidString(questionIds)
    }

    /**
     * Stops the timer at once, then saves on the default scope and hands endMatch to the UI
     * thread.
     */
    fun finish() {
        isStopped = true
        logic?.getDefaultScope()?.launch {
            saveResults()
            endMatchAsync()
        }
    }

    /**
     * Two elements carry the cloud id and question ids and start play. Four carry a friend to wait
     * for, stored on the multiplayer object with a retry that repeats the request with the flag
     * set to true. Any other size is ignored.
     */
    fun handleInitMatchData(data: Array<Any?>) {
        AppUtils.logDebug("xxx handleOnDoneInitMatch ${data.size}")
        if (data.size == 2) {
            cloudId = data[0] as Long
            questionIds = data[1] as String
            startParsedMatch()
        } else if (data.size == 4) {
            logic?.getMultiplayer()?.resetRound()
            logic?.getMultiplayer()?.seekId = data[0] as Long
            logic?.getMultiplayer()?.friendGoogleId = (data[1] as String)
            logic?.getMultiplayer()?.friendUserId = (data[2] as Long)
            logic?.getMultiplayer()?.friendName = (data[3] as String)
            logic?.getMultiplayer()?.seekFound = false
            logic?.getMultiplayer()?.friendWaiting = true
            logic?.getMultiplayer()?.friendChallengePending = true
            val retry: () -> Unit = {
                friend.nickname = ""
                myAnswers = ""
                val timeout = MultiplayerMatch(logic!!.getActivity()).getLastMaxId()
                logic?.getAchievementsManager()?.requestInitOfflineMatch(friend, category, difficulty, true, timeout, dataCallback)
            }
            logic?.getMultiplayer()?.retryFriendWait(retry)
        }
    }

    /**
     * A stored match with a cloud id and no answers of mine is a received challenge: its ids and
     * the friend's answer string are copied and play starts in non-fast mode. Otherwise a new
     * fast-mode match is set up, first loading the latest friend match when category or difficulty
     * choice is on, then showing dialogs, or with neither setting requesting a match with no
     * category or difficulty.
     */
    fun load(matchInit: ChallengeMatch?) {
        status = "pendingSend"
        if(matchInit != null &&  matchInit.cloudId > 0 && !AppUtils.isValidString(matchInit.myAnswers)) {
            AppUtils.logDebug("xxx START OFFLINE MATCH  useFastMode = false")
            isOfflineMode = true
            fastMode = false
            myAnswers = ""
            cloudId = matchInit.cloudId
            questionIds = matchInit.questionIds
            friend.nickname = matchInit.friend.nickname
            startParsedMatch()
            matchStarted = false
            return
        }

        AppUtils.logDebug("xxx START OFFLINE MATCH  useFastMode = true")
        isOfflineMode = true
        fastMode = true
        if (!friendLoaded) {
            if (logic?.getUserSettings()?.isUseOfflineCategories() == true) {
                loadFriendMatch()
                return
            }
            if (logic?.getUserSettings()?.isUseDiffInfoMatches() == true) {
                loadFriendMatch()
                return
            }
        }
        if (logic?.getUserSettings()?.isUseOfflineCategories() == true) {
            showCategoryDialog()
        } else if (logic?.getUserSettings()?.isUseDiffInfoMatches() == true) {
            showDifficultyDialog()
        } else {
            category = null
            difficulty = null
            initMatch()
        }
        matchStarted = true
    }

    /**
     * A missing or empty "CAT" value stops the setup here.
     */
    fun restoreCategory(args: Bundle?) {
        if (args == null) return
        val cat = args.getString("CAT")
        if (AppUtils.isValidString(cat)) {
            chooseCategory(cat!!)
        }
    }

    fun restoreDifficulty(args: Bundle?) {
        if (args == null) return
        val diff = args.getString("DIFF")
        if (AppUtils.isValidString(diff)) {
            chooseDifficulty(diff!!)
        }
    }

    fun showCategoryDialog() {
        val dialog = OfflineMatchCategoryDialog()
        dialog.setOnDone { args -> restoreCategory(args) }
        val fm = logic!!.getActivity().supportFragmentManager
        dialog.show(fm, OfflineMatchCategoryDialog.tag)
    }

    /**
     * The result comes back through restoreDifficulty; a result that isn't a Bundle throws on the
     * cast.
     */
    fun showDifficultyDialog() {
        val dialog = DifficultyDialog()
        dialog.setOnDone { args -> restoreDifficulty(args as Bundle?) }
        val fm = logic!!.getActivity().supportFragmentManager
        dialog.show(fm, DifficultyDialog.getDialogTag())
    }

    /**
     * Sets lastActionTime so canAnswer refuses a tap in the next 400 ms, then records a TimeOut
     * for the question on screen at currentPos - 1 and advances.
     */
    fun onQuestionTimeout() {
        lastActionTime = System.currentTimeMillis()
        val question = questions.get(currentPos - 1)
        answerQuestion(question, Answer.Verdict.TimeOut)
    }

    /**
     * Loading runs on the default scope; play starts later from questionsLoadedCallback.
     */
    fun startParsedMatch() {
        AppUtils.logDebug("xxx parseQuestionsAndStart I")
        logic?.getDefaultScope()?.launch {
            loadAndBindQuestions()
        }
    }

    fun sendInvite() {
        logic?.setChallengeMatch(friend, null)
    }

    /**
     * A null answer is stored as TimeOut and only Correct counts as SUCCESS. The time is measured
     * from questionStartTime, e.g. 3200 when answered 3.2 s after serving. A second record for the
     * same question is dropped.
     */
    fun addAttempt(a: Question?, answer: Answer.Verdict?) {
        val mAnswer = answer ?: Answer.Verdict.TimeOut
        val attempt = AnswerRecord2()
        attempt.question = a
        attempt.answerGiven = mAnswer
        val deltaMillis = System.currentTimeMillis() - questionStartTime
        attempt.timestamp = deltaMillis
        attempt.result = if(mAnswer == Answer.Verdict.Correct)  AnswerRecord.Outcome.SUCCESS else AnswerRecord.Outcome.FAIL
        if (!containsAttempt(attempt)) {
            attempts.add(attempt)
        }
    }

    /**
     * Accepts an action only more than 400 ms after the last one: with a last action at 1000 ms, a
     * tap at 1300 is refused and one at 1401 accepted and becomes the new reference.
     */
    fun canAnswer(): Boolean {
        if (System.currentTimeMillis() - lastActionTime > 400) {
            lastActionTime = System.currentTimeMillis()
            return true
        }
        return false
    }

    /**
     * Difficulty is chosen next when that setting is on; otherwise the match is requested with no
     * difficulty.
     */
    fun chooseCategory(cat: String) {
        category = Category.helper.fromName(cat)
        if (logic?.getUserSettings()?.isUseDiffInfoMatches() == true) {
            showDifficultyDialog()
        } else {
            difficulty = null
            initMatch()
        }
    }

    fun chooseDifficulty(diff: String) {
        difficulty = diff
        initMatch()
    }

    /**
     * Binds the friend's answers to the freshly loaded questions before preloading images, so
     * findFriendAnswer works once play starts.
     */
    fun loadAndBindQuestions() {
        questions = loadQuestions()
        friendAnswerList = matchAnswers(questions, friend.nickname)
        logic?.getTimeHelper()?.preloadImages(questions, questionsLoadedCallback, onDone)
    }

    /**
     * Returns null for a null question, a question with no bound friend entry, or an entry whose
     * verdict wasn't parsed.
     */
    fun findFriendAnswer(q: Question?): Answer.Verdict? {
        if (q == null) return null
        val qid = q.cloudId
        for (a in friendAnswerList) {
            if (a.question.cloudId == qid) {
                return a.answer
            }
        }
        return null
    }

    /**
     * Used for timeouts: records and moves straight on, whereas answer leaves advancing to the
     * game.
     */
    fun answerQuestion(question: Question?, answer: Answer.Verdict?) {
        addAttempt(question, answer)
        advanceOrFinish()
    }

    /** A tapped answer: the game's own answer handling shows it and then serves the next question. */
    fun answer(question: Question?, answer: Answer.Verdict?) {
        // Stops the tick loop first so it can't fire a timeout for this question after the tap.
        stopTimer()
        addAttempt(question, answer)
    }

    fun answerReplay(question: Question?, answer: Answer.Verdict?) {
        answerQuestion(question, answer)
    }

    /** Keeps the time spent so far, the sum of the answered questions' times, on the match. */
    fun saveProgress() {
        // Only recorded attempts are summed, so unanswered questions add nothing.
        timeSpent = attempts.sumOf { it.timestamp }
    }

    /** The header's running score: my correct answers so far, then the friend's on the same questions when known. */
    fun getScoreText(q: Question?): String {
        // Counts served questions only; the one on screen counts for me only once answered, as
        // findAttempt otherwise returns FAIL.
        var mine = 0
        var friends = 0
        for (i in 0 until minOf(currentPos, questions.size)) {
            if (findAttempt(questions[i]).result == AnswerRecord.Outcome.SUCCESS) mine++
            if (findFriendAnswer(questions[i]) == Answer.Verdict.Correct) friends++
        }
        // Example: 3 of mine and 2 of the friend's correct show "3 : 2"; with no friend answers
        // just "3".
        return if (friendAnswerList.isEmpty()) mine.toString() else "$mine : $friends"
    }

    /**
     * currentPos equal to the size means the last question has been served, so the match finishes.
     */
    fun advanceOrFinish() {
        if (questions.size == currentPos) {
            finish()
        } else {
            logic?.advanceToNextQuestion(0, true)
        }
    }

    /**
     * Only raises the flag; the tick loop sees it on its next run.
     */
    fun stopTimer() {
        isStopped = true
    }

    /**
     * Otherwise it is waiting when questions exist but the friend's answer string is still empty.
     */
    fun isWaitingForFriend(): Boolean {
        if (AppUtils.daysSince(date) > 7) return false
        return !AppUtils.isValidString(friend.nickname) && AppUtils.isValidString(questionIds)
    }

    fun bothAnswered(): Boolean {
        return AppUtils.isValidString(myAnswers) && AppUtils.isValidString(friend.nickname)
    }

    class FriendAnswer(val question: Question) {
        var answer: Answer.Verdict? = null
            private set

        fun setFriendAnswer(str: String) {
            AppUtils.logDebug("zzz setFriendAnswer str: $str")
            AppUtils.logDebug("zzz setFriendAnswer Answer.getAnswerFromString(str): ${Answer.parseVerdict(str)}")
            answer = Answer.parseVerdict(str)
        }
    }

    /**
     * A correct count of -1 marks a side whose answer string was empty; counts cover only the
     * common answered prefix.
     */
    class MatchScore(
        private var answered: Int,
        private var own: Int,
        private var friends: Int,
    ) {
        val answeredCount: Int get() = answered
        val myCorrect: Int get() = own
        val friendCorrect: Int get() = friends

        /** -1 losing, 0 draw, 1 win. */
        fun compareCorrect(): Int = when {
            // A -1 from an empty string loses to any real count: own 0 against friends -1 gives 1.
            own > friends -> 1
            own < friends -> -1
            else -> 0
        }
    }

    companion object {

        /** Maps one cursor row to a match. */
        fun fromCursor(cursor: Cursor): ChallengeMatch {
            // Built through the no-argument constructor, so logic on the result is null.
            val m = ChallengeMatch()
            m.matchId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"))
            m.friend = Friend()
            m.friend.setUserId(cursor.getLong(cursor.getColumnIndexOrThrow("friend_user_id")))
            m.friend.name = cursor.getString(cursor.getColumnIndexOrThrow("name"))
            m.myAnswers = cursor.getString(cursor.getColumnIndexOrThrow("answersStringMe"))
            // The friend's answer string column is kept in friend.nickname.
            m.friend.nickname = cursor.getString(cursor.getColumnIndexOrThrow("answersStringFriend"))
            m.cloudId = cursor.getLong(cursor.getColumnIndexOrThrow("cloud_id"))
            m.status = cursor.getString(cursor.getColumnIndexOrThrow("status"))
            m.questionIds = cursor.getString(cursor.getColumnIndexOrThrow("questionIDs"))
            m.questionIds = m.questionIds.trim()
            val catName = cursor.getString(cursor.getColumnIndexOrThrow("Category"))
            // A stored literal "null" is treated as no category.
            if (AppUtils.isValidString(catName) && catName != "null") {
                m.category = Category.helper.fromName(catName)
            }
            m.timeSpent = cursor.getLong(cursor.getColumnIndexOrThrow("timeSpent"))
            m.friendTimeSpent = cursor.getLong(cursor.getColumnIndexOrThrow("timeSpentFriend"))

            val dateString = cursor.getString(cursor.getColumnIndexOrThrow("date"))
            m.date = dateString

            return m
        }

        /** Splits [answersString] (`"<qid>:<answer>,"`) and binds each entry to the matching [questions] row. */
        fun matchAnswers(questions: List<Question>, answersString: String): List<FriendAnswer> {
            if (!AppUtils.isValidString(answersString)) return ArrayList()
            val split = answersString.split(",")
            // Binding covers the smaller of question count and entry count. A trailing comma adds
            // one empty entry: 3 questions and "5:C,7:X," split into 3 entries, so size is 3 and
            // the empty third entry is skipped below.
            var size = questions.size
            if (size > split.size) size = split.size

            val attempts = ArrayList<FriendAnswer>()
            // A FriendAnswer with no matching entry keeps a null answer.
            for (i in 0 until size) {
                attempts.add(FriendAnswer(questions[i]))
            }

            for (i in 0 until size) {
                val aAnswersSplit = split[i]
                val split2 = aAnswersSplit.split(":")
                if (split2.size != 2) continue
                // Entries are matched by id, not position, against cloudId in English and the
                // parent-language id otherwise, the same choice buildAnswersString makes.
                val questionId = AppUtils.parseLongSafe(split2[0])
                for (a in attempts) {
                    var idToCheck = a.question.cloudId
                    if (!AppSettings.isEnglish()) {
                        idToCheck = a.question.getParentLangId()
                    }
                    if (questionId == idToCheck) {
                        a.setFriendAnswer(split2[1])
                        break
                    }
                }
            }
            return attempts
        }

        /**
         * Scans up to [limit] entries of a `"<qid>:<ans>,"` answer string; returns `[attempted, correct]`.
         * A negative [limit] scans the whole string.
         */
        fun countAnswers(anAnswersString: String, limit: Int): Array<Int> {
            var correctCount = 0
            var attemptedCount = 0

            var split = anAnswersString.split(",")
            for (s in split) {

                var splitB = s.split(":")
                if (splitB.size != 2) continue
                // The limit is checked after the format check, so malformed or empty entries don't
                // use it up. Example: "1:C,2:X,3:C," gives [3, 2] with -1 and [2, 1] with limit 2.
                if (limit >= 0 && attemptedCount >= limit) break
                val verdict = splitB[1]
                attemptedCount++
                if (verdict == "C") correctCount++
            }
            return arrayOf(attemptedCount, correctCount)
        }

        /**
         * Both sides are compared on their common answered prefix so an unfinished side doesn't skew the
         * score. A side with an empty answer string reports a correct count of -1.
         */
        fun computeScore(myAnswers: String, friendAnswers: String): MatchScore {
            val initMe = countAnswers(myAnswers, -1)
            val initFriend = countAnswers(friendAnswers, -1)
            val myCount = initMe[0]
            val friendCount = initFriend[0]
            var me: Array<Int>
            var friend: Array<Int>
            if (friendCount != myCount) {
                val shortest = if (friendCount > myCount) myCount else friendCount
                me = countAnswers(myAnswers, shortest)
                friend = countAnswers(friendAnswers, shortest)
            } else {
                me = initMe
                friend = initFriend
            }
            var myCorrect = me[1]
            var friendCorrect = friend[1]
            // An empty string counts 0 correct; -1 lets MatchScore tell it apart from a real zero.
            if (!AppUtils.isValidString(myAnswers)) myCorrect = -1
            if (!AppUtils.isValidString(friendAnswers)) friendCorrect = -1
            return MatchScore(me[0], myCorrect, friendCorrect)
        }
    }
}
