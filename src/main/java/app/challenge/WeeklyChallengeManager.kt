package app.challenge

import android.content.Intent
import android.os.Bundle
import androidx.work.Data
import app.category.Answer
import app.category.AnswerRecord
import app.category.AnswerRecord2
import app.category.ChallengeResult
import app.category.ResultSummary
import app.category.Question
import app.core.AppSettings
import app.core.AppUtils
import app.dialog.StartWeeklyChallengeDialog
import app.results.weekly.WeeklyChallengeResultsDialog
import com.selnevik.quiz.ChallengeResultsAct
import com.selnevik.quiz.Game
import com.selnevik.quiz.Helpers.SyncWorker
import com.selnevik.quiz.MGame.GameLogic
import java.util.Calendar

/**
 * Runs the weekly challenge: the week's questions one after another, each answer stored in
 * WeeklyChallResults, then the result stored in the prefs, submitted and shown in the
 * preliminary results popup.
 */
class WeeklyChallengeManager(val logic: GameLogic) {

    private var active = false
    private var questions: List<Question> = ArrayList()
    private var index = 0
    private var weeklyDate = ""
    private var startTime = 0L
    private var questionStartTime = 0L
    private var lastPressTime = 0L
    private var answers = ArrayList<AnswerRecord2>()

    fun isActive(): Boolean = active

    /** Loads this week's questions and starts the challenge; nothing happens when there are none. */
    fun start() {
        weeklyDate = formatWeekDate(Calendar.getInstance())
        questions = logic.getQuestionDb()!!.getWeeklyQuestions(AppSettings.language, weeklyDate)
        if (questions.isEmpty()) return
        index = 0
        answers = ArrayList()
        active = true
        startTime = System.currentTimeMillis()
        // started from the home panel: the game shows again
        logic.getGameScreen()?.closeMenu()
        logic.startWeeklyChallenge()
    }

    fun nextQuestion(): Question? {
        if (index >= questions.size) return null
        val q = questions[index]
        index++
        questionStartTime = System.currentTimeMillis()
        updateBanner()
        return q
    }

    /** Presses closer than 400 ms to the last accepted one are rejected. */
    fun canAnswer(): Boolean {
        if (System.currentTimeMillis() - lastPressTime > 400) {
            lastPressTime = System.currentTimeMillis()
            return true
        }
        return false
    }

    fun answer(q: Question?, verdict: Answer.Verdict?) {
        if (!active || q == null) return
        val record = AnswerRecord2()
        record.question = q
        record.answerGiven = verdict ?: Answer.Verdict.TimeOut
        record.result = if (verdict == Answer.Verdict.Correct) AnswerRecord.Outcome.SUCCESS else AnswerRecord.Outcome.FAIL
        record.timestamp = System.currentTimeMillis() - questionStartTime
        answers.add(record)
        val date = weeklyDate
        AppUtils.runInBackground { logic.getQuestionDb()?.insertWeeklyResult(record, date) }
        if (index >= questions.size) finish() else logic.advanceToNextQuestion(0, true)
    }

    /** Stores and submits the result, marks the week completed and shows the preliminary results. */
    fun finish() {
        if (!active) return
        active = false
        val millis = System.currentTimeMillis() - startTime
        val correct = answers.count { it.result == AnswerRecord.Outcome.SUCCESS }
        val prefs = logic.getUserSettings()!!
        prefs.setWeeklyResultCount(weeklyDate, correct)
        prefs.setWeeklyResultQuestionCount(weeklyDate, questions.size)
        prefs.setWeeklyResultMillis(weeklyDate, millis)
        prefs.setWeeklyCompletedDate(weeklyDate)

        val result = ChallengeResult()
        result.setWeeklyChallengeDate(weeklyDate)
        result.setUserName(prefs.getUserName())
        result.setUserId(prefs.weeklyUserId)
        result.setUserRating(AppSettings.ratingLevel)
        result.setResultCount(correct)
        result.setQuestionCount(questions.size)
        result.setTotalMillis(millis)
        result.compute()
        val date = weeklyDate
        logic.getAchievementsManager()?.submitWeeklyResult(result) { reply ->
            // the rank the popup waits for, stored after the player count it reads with it
            val summary = reply as ResultSummary?
            if (summary != null && summary.rank > 0 && summary.totalPlayers > 0) {
                prefs.setWeeklyPlayerCount(date, summary.totalPlayers)
                prefs.setWeeklyRank(date, summary.rank)
            }
        }

        val args = Bundle()
        args.putLong("rTotalMillis", millis)
        args.putInt("rCountSuccess", correct)
        args.putInt("rPercentCorrect", if (questions.isEmpty()) 0 else 100 * correct / questions.size)
        args.putInt("rTotalQuestions", questions.size)
        args.putString("WEEKLY_CHALLENGE_DATE", weeklyDate)
        val dialog = WeeklyChallengeResultsDialog()
        dialog.arguments = args
        dialog.show(logic.getActivity().supportFragmentManager, "WeeklyChallPrelimResults")
        backToEndless()
    }

    /** Leaves a running challenge without a result. */
    fun close() {
        if (!active) return
        active = false
        backToEndless()
    }

    fun resume() {
        updateBanner()
    }

    /**
     * Shows "n/total" on the game screen while the challenge runs. Otherwise (an Endless question
     * shown) the week's questions are fetched from the server once a day; once stored, the weekly
     * button shows.
     */
    fun updateBanner() {
        if (active) logic.getGameScreen()?.setCounterText("$index/${questions.size}")
        else if (logic.getUserSettings()?.isWeeklyChallengeLoadedToday() == false) {
            SyncWorker.enqueue(logic.getActivity(), Data.Builder().putBoolean("LOAD_WEEKLY_CHALLENGE_DATA", true), "loadWeeklyChallengeData")
        }
    }

    /** Marks the week completed once its result is stored, so the results screen lists it. */
    fun checkAchievements() {
        val date = formatWeekDate(Calendar.getInstance())
        val prefs = logic.getUserSettings() ?: return
        if (prefs.getWeeklyResultQuestionCount(date) > 0) prefs.setWeeklyCompletedDate(date)
    }

    private fun backToEndless() {
        logic.setCurrentGameMode(GameLogic.GameMode.Endless)
        logic.setNeedsNewQuestion(true)
        logic.advanceToNextQuestion(0, true)
        logic.getGameScreen()?.showTopButtons()
    }

    companion object HELPERS {

        /** The Pro edition (isOffline) plays every game mode, the weekly challenge among them. */
        fun isEnabled(): Boolean = AppSettings.isOffline

        fun open(logic: GameLogic) {
            // a week already played offers its results instead
            val date = formatWeekDate(Calendar.getInstance())
            showStartDialog(logic.getActivity(), logic.getUserSettings()!!.weeklyCompletedDates.contains(date))
        }

        /** The start dialog; its Start button begins the challenge, its results button opens the results screen. */
        fun showStartDialog(act: Game, showResults: Boolean) {
            val date = formatWeekDate(Calendar.getInstance())
            val dialog = StartWeeklyChallengeDialog()
            val args = Bundle()
            args.putString("weeklyChallengeDate", date)
            args.putInt("rTotalQuestions", act.getGameLogic().getQuestionDb()!!.getWeeklyQuestions(AppSettings.language, date).size)
            if (showResults) args.putBoolean("showResultDialogMini", true)
            dialog.arguments = args
            dialog.setOnDoneListener { data ->
                val b = data as Bundle?
                if (b?.getBoolean("STARTWEEKLY") == true) {
                    act.getGameLogic().getWeeklyChallengeManager()?.start()
                } else if (b?.getBoolean("STARTRESULTS") == true) {
                    val intent = Intent(act, ChallengeResultsAct::class.java)
                    intent.putExtra("WEEKLY_CHALLENGE_DATE", date)
                    act.startActivity(intent)
                }
            }
            dialog.show(act.supportFragmentManager, "StartWeeklyChallenge")
        }

        /** The week's date: the Sunday starting the week of [cal], as yyyy-MM-dd. */
        fun formatWeekDate(cal: Calendar): String {
            val c = cal.clone() as Calendar
            c.add(Calendar.DAY_OF_YEAR, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK))
            return AppUtils.formatCalendar(c, "yyyy-MM-dd")
        }
    }
}
