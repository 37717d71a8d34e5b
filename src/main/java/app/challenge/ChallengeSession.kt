package app.challenge

import app.category.Answer
import app.category.AnswerRecord
import app.category.AnswerRecord2
import app.category.ChallengeResult
import app.category.Question
import app.core.AppSettings
import app.core.AppUtils
import com.selnevik.quiz.MGame.GameLogic
import com.selnevik.quiz.MGame.QuestionPreparer
import com.selnevik.quiz.UI.Help.TimerView
import com.selnevik.quizPro.R
import quiz.ui.solutions.FastModeSolutionsView
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Runs a 20-question challenge round: fetching and preloading the questions,
 * the per-question timer, answer recording, forfeit handling, and building and
 * showing the round's result.
 */
class ChallengeSession(val logic: GameLogic) {

    var questions: ArrayList<Question>? = null
    val questionCount = 20
    var startTime: Long = 0
    var currentIndex = 0
    var running = false
    fun isActive(): Boolean = running
    // minimum number of fetched questions needed to start a round
    private val sessionThreshold = 10
    var forfeited = false
    private var lastPressTime: Long = 0
    private var resultRecord: ChallengeResult? = null
    private var questionStartTime: Long = 0
    var answers: MutableList<AnswerRecord2> = ArrayList()
    private var submitter: FastModeSolutionsView? = null
    fun getResultPopup(): FastModeSolutionsView? = submitter
    private var resultSnapshot: ArrayList<AnswerRecord2>? = null
    var timerView: TimerView? = null
        private set
    var elapsedSeconds = 0
    var startUptime: Long = 0
        private set
    var timeUp = false
    // the tick loop of the question on screen; loops of earlier questions see they are stale and stop
    private var timerTick: Runnable? = null

    /**
     * This retries the start with the questions already fetched.
     */
    private val resetCallback: () -> Unit = {
        startSessionIfReady()
    }
    /**
     * This replaces the list with a fresh fetch, flag false and no status filter, then retries the
     * start.
     */
    private val nextCallback: () -> Unit = {
        questions =
            logic.getQuestionDb()!!.getRandomQuestions(AppSettings.language,
                questionCount,
                false,
                QuestionPreparer.StatusFilter.NONE)
        startSessionIfReady()
    }

    private fun isAnswered(record: AnswerRecord2): Boolean {
        for (existing in answers) {
            if (existing.hasSameQuestion(record)) return true
        }
        return false
    }

    private fun prepareResult() {
        val result = ChallengeResult()
        resultRecord = result
        result.totalMillis = System.currentTimeMillis() - startTime
        // The count is capped to the questions actually fetched; with 15 fetched, the result
        // reports 15, not 20.
        result.questionCount = minOf(questionCount, questions!!.size)
        result.resultCount = countCorrect()
        result.compute()
        result.dateTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        result.userRating = AppSettings.ratingLevel
        result.userName = logic.getUserSettings()!!.userName
        // The weekly id is attached only when a user name is present.
        if (AppUtils.isValidString(result.userName)) {
            result.userId = logic.getUserSettings()!!.weeklyUserId
        }
        // The snapshot is built before flushAnswers, which clears both lists on its thread.
        resultSnapshot = buildAnswers()
        flushAnswers()
    }

    private fun submitResult() {
        val snapshot = resultSnapshot
        // When no snapshot was prepared, nothing is shown.
        if (snapshot == null) return

        val fastModeSolutionsView = FastModeSolutionsView(logic)
        submitter = fastModeSolutionsView
        fastModeSolutionsView.show()
        fastModeSolutionsView.showScoreResult(resultRecord!!)

        AppUtils.logDebug("questions size " + questions!!.size)

        fastModeSolutionsView.setResults(snapshot)
    }

    private fun startTimer() {
        timerView = logic.getActivity().findViewById<View>(R.id.vProgressChallenge) as TimerView
        val i = 1200
        elapsedSeconds = 0
        AppUtils.logDebug("START TIMER SET TO ZERO")
        startUptime = SystemClock.uptimeMillis()
        timeUp = false
        timerView!!.max = i
        timerView!!.visibility = View.VISIBLE

        val handler = Handler(Looper.getMainLooper())
        // Only the first tick runs on this thread. Every later tick is posted to the main looper
        // through the handler.
        val tick = object : Runnable {
            override fun run() {
                // A newer question's loop replaces this one.
                if (timerTick !== this) return
                // Any path that sets timeUp (timeout, finish, endRound) stops this loop at
                // its next tick, and no further tick is posted.
                if (timeUp) {
                    elapsedSeconds = 0
                    return
                }
                // The bar counts down: progress is the remaining ticks, i - elapsedSeconds.
                if (elapsedSeconds < i) {
                    elapsedSeconds++
                    logic.getActivity().runOnUiThread { timerView!!.setProgress(i - elapsedSeconds) }
                } else {
                    timeUp = true
                    logic.getActivity().runOnUiThread { onTimeout() }
                }
                // one tick every 10 ms, measured from the timer's start
                val mSecs = startUptime + elapsedSeconds * 10

                handler.postAtTime(this, mSecs)
            }
        }
        timerTick = tick
        val timerId = Thread(tick)

        timerId.start()
    }

    private fun updateProgressText() {
        val txt = (currentIndex + 1).toString() + "/" + minOf(questionCount, questions!!.size)
        logic.getGameScreen()!!.setChallengeCount(txt)
    }

    /**
     * Starts the round once at least {@code sessionThreshold} questions have been fetched.
     */
    private fun startSessionIfReady() {
        val q = questions ?: return
        // With fewer than 10 fetched questions, the round does not start.
        if (q.size >= sessionThreshold) {
            logic.getMainScope().launch {
                forfeited = false
                // The per-round state is reset inside the UI scope, before the first question is
                // served.
                answers = ArrayList()
                currentIndex = 0
                running = true
                logic.startTwentyQuestions()
                startTime = System.currentTimeMillis()
                startTimer()
            }
        }
    }

    /** End the round, then show the result unless the round was forfeited. */
    private fun endRound() {
        running = false
        timeUp = true
        timerView?.visibility = View.GONE
        // Ending the round returns the game to Endless mode.
        logic.setCurrentGameMode(GameLogic.GameMode.Endless)
        logic.setNeedsNewQuestion(true)
        logic.advanceToNextQuestion(0, true)
        logic.getGameScreen()!!.showTopButtons()

        // A forfeited round ends without a result screen.
        if (!forfeited) submitResult()
    }

    /** Timer ran out — record a TimeOut verdict for the current question. */
    fun onTimeout() {
        lastPressTime = System.currentTimeMillis()
        // nextQuestion increments currentIndex after serving a question, so the question on screen
        // sits at currentIndex - 1.
        val q = questions!![currentIndex - 1]
        answer(q, Answer.Verdict.TimeOut)
    }

    /** The question the round is currently on, or null when none could be found. */
    fun currentQuestion(): Question? {
        var q: Question? = questions!![currentIndex]
        // An image question whose image isn't prepared can't be served, so swap in
        // a question fetched from the database instead.
        if (q != null && q.isImageQuestion && !q.isAnswered) {
            AppUtils.logDebug("zzz image is not prepared")
            q = if (logic.getQuestionDb() != null) logic.getQuestionDb()!!.fetchNextQuestionInRange(
                0,
                5000,
                "",
                QuestionPreparer.StatusFilter.NONE,
                QuestionPreparer.RatingFilter.ALL
            ) else null
            if (q == null) {
                q = logic.getQuestionDb()?.fetchRandomQuestion(QuestionPreparer.StatusFilter.NONE)
            }
        }
        if (q == null) AppUtils.logDebug("fff 20q IS NULL")
        return q
    }

    fun start() {
        AppUtils.logDebug("[[[ POINT I")

        logic.getDefaultScope().launch {
            fetchQuestions()

            AppUtils.logDebug("[[[ POINT II")
        }
    }

    fun fetchQuestions() {
        AppUtils.logDebug("[[[ dofetchQuestions")
        // An existing but closed database aborts the fetch, leaving questions unchanged.
        if (logic.getQuestionDb() != null && !logic.getQuestionDb()!!.isDatabaseOpen) {
            return
        }
        val settings = AppSettings
        var statusFilter = QuestionPreparer.StatusFilter.SOME
        if (!settings.isShowTips) statusFilter = QuestionPreparer.StatusFilter.NONE
        questions =
            logic.getQuestionDb()!!.getRandomQuestions(settings.language,
                questionCount,
                true,
                statusFilter)
        // If the first fetch returns fewer than 20 questions, the whole list is replaced by a
        // fetch with the flag set to false.
        if (questions!!.size < 20) questions =
            logic.getQuestionDb()!!.getRandomQuestions(settings.language,
                questionCount,
                false,
                statusFilter)
        // Nothing to preload when the fetch came back empty.
        if (questions!!.isEmpty()) return

        logic.getTimeHelper()!!.preloadImages(questions!!, resetCallback, nextCallback)
    }

    /**
     * Anti-spam gate: true (and resets the window) only when more than 400 ms
     * have passed since the last press, so rapid taps don't each count.
     */
    fun canAnswer(): Boolean {
        val diff = System.currentTimeMillis() - lastPressTime
        AppUtils.logDebug("yyyxxx checkWeeklyButtonPressTime diff $diff")
        // Presses within 400 ms of the last accepted one are rejected without moving the window.
        if (diff > 400) {
            lastPressTime = System.currentTimeMillis()
            return true
        }
        return false
    }

    /** Hop onto the UI thread and tear the round down. */
    fun postEndRound() {
        logic.getActivity().runOnUiThread { endRound() }
    }

    /**
     * Forfeit the 20-question round. No-op when no round is running.
     * Ends the round without showing a result.
     */
    fun close() {
        // Forfeiting is a no-op unless a round is running.
        if (!running) return

        forfeited = true
        Toast.makeText(logic.getActivity(),
            logic.getActivity().getString(R.string.Forfeited),
            Toast.LENGTH_SHORT).show()

        postEndRound()
    }

    /**
     * Moves on to the next question of the round and starts its timer unless fast mode is on.
     * Returns null once all questions have been served.
     */
    fun nextQuestion(): Question? {
        if (questions!!.size <= currentIndex) {
            return null
        }

        val q = currentQuestion()

        updateProgressText()

        // The increment comes after currentQuestion and updateProgressText, so index 0 shows as
        // "1/20". From here on, currentIndex counts the questions already served, which
        // answer uses to detect the last one.
        currentIndex++
        questionStartTime = System.currentTimeMillis()

        if (!AppSettings.isFastMode) {
            startTimer()
        }

        return q
    }

    /** Number of correctly answered questions in this round (its "score"). */
    private fun countCorrect(): Int {
        var count = 0
        for (question in questions!!) {
            // Unanswered questions get a FAIL placeholder from findAnswer, so they never add to
            // the score.
            if (findAnswer(question).result === AnswerRecord.Outcome.SUCCESS) {
                count++
            }
        }
        return count
    }

    /** Write the round's question statuses and answer logs to the database off the UI thread. */
    private fun flushAnswers() {
        val flushedQuestions = questions
        val flushedAnswers = answers
        val records = buildAnswers()
        AppUtils.runInBackground {
            for (answerRecord in records) {
                logic.getQuestionDb()!!.updateQuestionStatus("done",
                    answerRecord.question!!.cloudId,
                    answerRecord.result === AnswerRecord.Outcome.SUCCESS)
                logic.getQuestionDb()!!.insertLog(answerRecord.question,
                    answerRecord.result,
                    true)
            }
            if (questions === flushedQuestions) questions = ArrayList()
            if (answers === flushedAnswers) answers = ArrayList()
        }
    }

    /** Stored answer for a round question, or a failed placeholder (10 min) when unanswered. */
    private fun findAnswer(question: Question?): AnswerRecord2 {
        for (record in answers) {
            if (record.question!!.cloudId == question!!.cloudId) {
                return record
            }
        }

        val ar = AnswerRecord2()
        ar.question = question
        ar.result = AnswerRecord.Outcome.FAIL
        // This is a placeholder duration of 600000 ms for a question with no recorded answer.
        ar.timestamp = (10 * 60 * 1000).toLong()
        ar.answerGiven = Answer.Verdict.WA1
        return ar
    }

    /** The answer records of the round, in question order. */
    fun buildAnswers(): ArrayList<AnswerRecord2> {
        val resultList = ArrayList<AnswerRecord2>()
        for (q in questions!!) {
            resultList.add(findAnswer(q))
        }
        return resultList
    }

    /**
     * Record the player's answer (or timeout) for a question, then finish the round after the
     * last question or advance to the next one.
     */
    fun answer(q: Question?, answer: Answer.Verdict?) {
        val ansRec = AnswerRecord2()
        ansRec.question = q
        ansRec.answerGiven = answer!!
        // This is the time spent on this question, measured from when nextQuestion served it.
        ansRec.timestamp = System.currentTimeMillis() - questionStartTime

        if (answer === Answer.Verdict.Correct) {
            ansRec.result = AnswerRecord.Outcome.SUCCESS
        } else {
            ansRec.result = AnswerRecord.Outcome.FAIL
        }

        // Only the first record per question is kept. A timeout or second press arriving after an
        // answer is dropped.
        val isAnswered = isAnswered(ansRec)
        if (!isAnswered) {
            answers.add(ansRec)
        }

        // After the last question has been served, currentIndex equals the list size, so the round
        // finishes instead of advancing. For example, with 20 questions, answering the twentieth
        // gives 20 >= 20.
        if (currentIndex >= questions!!.size) {
            finish()
        } else {
            logic.advanceToNextQuestion(0, true)
        }
    }

    fun finish() {
        timeUp = true
        prepareResult()
        postEndRound()
    }

    companion object
}
