/*
 * Runs the on-screen side of a multiplayer quiz match: a three-step digit countdown, a 10 ms
 * answer timer, score and avatar labels, and the result screen with an optional rematch.
 * startRound binds the opponent and views, then chains fades through the tertiary, secondary and
 * center digits; the chain ends in initGame, which starts the timer. The timer stops when it runs
 * out (onTimeOut) or when stopped from outside, and onSubmit shows the result. The result screen
 * then calls resetRound, which clears scores and drops the active flag. Every countdown step and
 * initGame check active, so markActive must come before startRound, and cleanUp halts any pending
 * step.
 */
package app.banner

import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.LinearLayoutCompat
import app.category.Answer
import app.category.CountryNames
import app.category.MatchState
import app.category.MultiplayerMatch
import app.category.Question
import app.category.RegionFlags
import app.challenge.SeekController
import com.bumptech.glide.Glide
import com.selnevik.quiz.MGame.GameLogic
import com.selnevik.quiz.UI.Help.TimerView
import com.selnevik.quizPro.R
import app.core.AppSettings
import app.core.AppUtils
import app.core.SoundPlayer
import app.core.TypefaceCache
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.layouts.ScoreBoardViews
import app.layouts.ScoreViews
import app.ui.FadeHelper

/**
 * Manages the match gameplay: timer, views, scoring, and game state
 * transitions for multiplayer matches.
 */
class MatchController internal constructor(
    val logic: GameLogic,
    private val matchLogic: MultiplayerMatch?,
    private var opponent: MatchState?
) {
    /**
     * The question for the current round, set by startRound and initGame and handed to initGame
     * when the digit countdown finishes.
     */
    var game: Question? = null
        private set
    private var gameState: SeekController? = null
    var initialized = false
        private set
    var active = false
        private set
    private var playersView: View? = null
    private var meNameView: TextView? = null
    private var opponentNameView: TextView? = null
    private var meScoreView: TextView? = null
    private var opponentScoreView: TextView? = null
    var meAvatar: ImageView? = null
        private set
    private var opponentAvatar: ImageView? = null
    private var scoreRow: LinearLayoutCompat? = null
    var progressBar: TimerView? = null
        private set
    var timerStopped = false
    /**
     * Counts timer ticks of 10 ms each, not seconds; 1200 ticks make the 12 s answer window, and
     * the progress bar shows 1200 minus this value.
     */
    var elapsedSeconds = 0
    /**
     * Uptime in ms that tick n is measured from: tick n is posted for startTime + n * 10.
     */
    var startTime: Long = 0
    private var opponentReady = false
    private var selfReady = false
    private var won = false
    private var opponentClicked = false
    private var rematchFriendId = ""
    /**
     * Generation counter for tick chains: each startTimer and pauseTimer bumps it, and a chain
     * whose captured value no longer matches ends on its next tick.
     */
    private var timerRun = 0
    val elapsedMillis: Long
        get() = SystemClock.uptimeMillis() - startTime
    /**
     * Both screen helpers are read once at construction, so building this controller throws if the
     * game screen or either helper is still null.
     */
    val gameViews: ScoreBoardViews = logic.getGameScreen()!!.gameShowView!!
    private var scoreViews: ScoreViews = logic.getGameScreen()!!.gameHelper!!

    /**
     * findViews must run first, because setTimerVisible dereferences progressBar with !!.
     */
    init {
        findViews()
        setTimerVisible(false)
        setViewsVisible(false)
    }

    /**
     * Start the answer timer.
     *
     * @param resetTimer if true, reset elapsed time
     */
    private fun startTimer(resetTimer: Boolean) {
        // Passing false keeps elapsedSeconds, so a paused timer resumes where it stopped.
        if (resetTimer) {
            resetTimer()
        }
        timerStopped = false
        setTimerVisible(true)
        progressBar!!.max = 1200
        // Back-dates the start so the schedule continues from the kept count: with elapsedSeconds
        // 300 and uptime 50000, startTime is 47000 and the next tick is due at 47000 + 301 * 10 =
        // 50010.
        startTime = SystemClock.uptimeMillis() - elapsedSeconds * 10
        AppUtils.logDebug("MM mStartTime: $startTime")
        val chain = ++timerRun

        logic.resumeBackground()
        val handler = Handler(Looper.getMainLooper())
        val timer: Runnable = object : Runnable {
            override fun run() {
                // A newer startTimer or a pauseTimer has bumped timerRun, so this chain ends
                // without touching elapsedSeconds; that is how pauseTimer keeps the count for
                // unpause.
                if (chain != timerRun) return
                // Reached after stopTimer or resetTimer without a bump of timerRun: the count is
                // zeroed and the chain ends.
                if (timerStopped) {
                    elapsedSeconds = 0
                    return
                }
                // A pending selection value from logic replaces the count, and startTime moves
                // back by that many ticks so the next post time stays close to the current
                // schedule; e.g. with startTime 10000 and a value of 500, startTime becomes 5000
                // and the next tick is due at 5000 + 501 * 10 = 10010.
                if (logic.getLastSelection() != -1) {
                    elapsedSeconds = logic.getLastSelection()
                    logic.setLastSelection(-1)
                    startTime -= elapsedSeconds * 10
                }
                if (elapsedSeconds < 1200) {
                    elapsedSeconds += 1
                    logic.getActivity().runOnUiThread { progressBar!!.setProgress(1200 - elapsedSeconds) }
                } else {
                    timerStopped = true
                    logic.getActivity().runOnUiThread { onTimeOut() }
                }
                logic.setBackgroundTheme(elapsedSeconds)
                val next = startTime + elapsedSeconds * 10
                // The first tick runs on the new thread below, and every later tick runs on the
                // main looper at an absolute uptime, so handler delays do not add drift to the
                // schedule.
                handler.postAtTime(this, next)
            }
        }
        val thread = Thread(timer)
        thread.start()
    }

    private fun stopTimer() {
        timerStopped = true
    }

    private fun bindViews() {
        meScoreView = gameViews.peekTopRightLabel()
        opponentScoreView = gameViews.peekRowLeftText()
        meAvatar = gameViews.peekFlagLeft()
        opponentAvatar = gameViews.peekFlagRight()
        scoreRow = gameViews.peekScoreRow()
    }

    /**
     * Bumping timerRun before setting timerStopped makes the pending tick return early instead of
     * zeroing elapsedSeconds; unpause can then resume the count.
     */
    fun pauseTimer() {
        timerRun++
        stopTimer()
    }

    /** Restarts the ticks without zeroing the elapsed time. */
    fun unpause() {
        startTimer(false)
    }

    /**
     * true marks this player ready and false marks the opponent ready; clearRoundState and
     * onRoundEnded both pass false.
     */
    fun updateReady(youOrOpponent: Boolean) {
        if (youOrOpponent) { // selfReady
            selfReady = true
        } else {
            opponentReady = true
        }
        if (selfReady && selfReady) {
            opponentReady = false
            selfReady = false
            logic.getActivity().runOnUiThread { updateScores() }
        }
    }

    private fun updateScores() {
        meScoreView?.text = matchLogic!!.getCorrectCount().toString()
        opponentScoreView?.text = opponent!!.correctCount.toString()
    }

    fun clearRoundState() {
        resetInitialized()
        updateReady(false)
    }

    /**
     * A started challenge with a valid friend name gets the result screen with a rematch button
     * and a five-second countdown; every other case gets the plain result text on the large digit.
     */
    fun onSubmit() {
        if (gameState!!.isChallengeStarted()) {
            if (AppUtils.isValidString(gameState!!.friendName)) {
                showResultDetails()
            } else {
                showResult()
            }
        } else {
            showResult()
        }
        logic.onReturnFromMatch()
    }

    fun onRoundEnded() {
        resetInitialized()
        updateReady(false)
    }

    fun setViewsVisible(visible: Boolean) {
        logic.getActivity().runOnUiThread { applyVisibility(visible) }
    }

    /**
     * Despite the parameter name, true fades the timer, own score, own avatar and score row out
     * over 1000 ms, while false hides them, the opponent avatar and the players view at once; the
     * players view is hidden in both cases.
     */
    private fun applyVisibility(visible: Boolean) {
        playersView?.visibility = View.GONE
        if (visible) {
            FadeHelper.hideWithFadeOut(progressBar, 1000)
            FadeHelper.hideWithFadeOut(meScoreView, 1000)
            FadeHelper.hideWithFadeOut(meAvatar, 1000)
            FadeHelper.hideWithFadeOut(scoreRow, 1000)
        } else {
            progressBar?.visibility = View.GONE
            playersView?.visibility = View.GONE
            meScoreView?.visibility = View.GONE
            scoreRow?.visibility = View.GONE
            meAvatar?.visibility = View.GONE
            opponentAvatar?.visibility = View.GONE
        }
    }

    /**
     * Fade out countdown digit 1, then start game.
     */
    private fun startGameAfterDelay() {
        if (!active) return
        FadeHelper.hideWithFadeOutThen(gameViews.peekCenterDigit(), 500) { initGame(game) }
    }

    private fun revealOpponentAfterDelay() {
        if (!active) return
        FadeHelper.hideWithFadeOutThen(gameViews.peekSecondaryDigit(), 500) { showAndStartAfterDelay() }
    }

    private fun showAndStartAfterDelay() {
        if (!active) return
        FadeHelper.showWithFadeInThen(gameViews.peekCenterDigit(), 500) { startGameAfterDelay() }
    }

    private fun showAfterDelay() {
        if (!active) return
        FadeHelper.hideWithFadeOutThen(gameViews.peekTertiaryDigit(), 500) { callShowSecond() }
    }

    private fun callShowSecond() {
        if (!active) return
        FadeHelper.showWithFadeInThen(gameViews.peekSecondaryDigit(), 500) { revealOpponentAfterDelay() }
    }

    /**
     * Runs after the result text has faded in: wait 1000 ms (1500 after a win), fade the large
     * digit out over 500 ms (800), wait 100 ms, then finishRound with 500 ms (800). Waits run on
     * the default scope and view work on the main scope.
     */
    private fun startRoundTimers() {
        val handler = Handler(Looper.getMainLooper())
        var elapsed = 1000L
        var numberelapsed = 100L
        var fadeOutMillis = 500
        var endRoundDelay = 500
        if (won) {
            elapsed = 1500L
            fadeOutMillis = 800
            endRoundDelay = 800
        }
        logic.getDefaultScope().launch {
            delay(elapsed)
            logic.getMainScope().launch {
                FadeHelper.hideWithFadeOut(gameViews.peekLargeDigit(), fadeOutMillis)
                logic.getDefaultScope().launch {
                    delay(numberelapsed)
                    logic.getMainScope().launch { finishRound(endRoundDelay) }
                }
            }
        }
    }

    /**
     * Called on the UI thread when the tick count reaches 1200: records a TimeOut verdict for the
     * current question, advances the round and marks it answered, then highlights the correct
     * answer and pauses the background. The toast is skipped while the activity is finishing.
     */
    private fun onTimeOut() {
        matchLogic!!.recordAnswer(game, Answer.Verdict.TimeOut)
        gameState!!.advanceRound(true)
        gameState!!.answered = true
        if (!logic.getActivity().isFinishing) {
            Toast.makeText(logic.getActivity(), logic.getActivity().getString(R.string.TimeOut), Toast.LENGTH_SHORT)
                .show()
        }
        logic.getActivity().runOnUiThread { finishMatch() }
        logic.pauseBackground()
    }

    private fun finishMatch() {
        logic.highlightCorrect()
    }

    /**
     * Hides the three countdown digits after delay ms, as INVISIBLE so they keep their layout
     * space; the hide is skipped if the activity is finishing by then.
     */
    fun postHideDelayed(delay: Int) {
        Handler(Looper.getMainLooper()).postDelayed({ logic.getActivity().runOnUiThread { hideViews() } }, delay.toLong())
    }

    private fun hideViews() {
        if (!logic.getActivity().isFinishing) {
            gameViews.peekCenterDigit()!!.visibility = View.INVISIBLE
            gameViews.peekSecondaryDigit()!!.visibility = View.INVISIBLE
            gameViews.peekTertiaryDigit()!!.visibility = View.INVISIBLE
        }
    }

    private fun resetInitialized() {
        initialized = false
    }

    /**
     * Zeroes both sides' scores and answers; it dereferences matchLogic and opponent with !!, so
     * both must be set.
     */
    private fun resetMatch() {
        matchLogic!!.resetScore()
        matchLogic!!.clearAnswers()
        opponent!!.resetAnswers()
        opponent!!.reset()
    }

    /**
     * The layout params are saved before progressBar.reset() and set again afterwards, so the bar
     * keeps its size and weight after the reset.
     */
    fun fixTimerLayout() {
        val params = progressBar!!.layoutParams as LinearLayout.LayoutParams
        progressBar!!.reset()
        progressBar!!.layoutParams = params
    }

    /**
     * Sets timerStopped, so a running tick chain zeroes the count and ends on its next tick.
     */
    fun resetTimer() {
        timerStopped = true
        elapsedSeconds = 0
        startTime = 0L
    }

    /**
     * Clearing active stops both the digit countdown and initGame, and resetTimer ends the tick
     * chain; resetRound calls this after every result.
     */
    fun cleanUp() {
        opponent?.resetAnswers()
        matchLogic?.clearAnswers()
        resetInitialized()
        active = false
        resetMatch()
        resetTimer()
        gameState?.pauseGame()
    }

    private fun finishRound(delayMillis: Int) {
        logic.getActivity().runOnUiThread { finishRoundOnUi(delayMillis) }
    }

    /**
     * Shows the text answers, hides the game overlay after delayMillis, and asks logic for a new
     * question at once.
     */
    private fun finishRoundOnUi(delayMillis: Int) {
        logic.getGameScreen()?.showTextAnswers()
        logic.showGameOverlay(false, delayMillis)
        logic.setNeedsNewQuestion(true)
        logic.advanceToNextQuestion(0, true)
    }

    private fun applyTextSizes() {
        if (AppSettings.isTinyPhone()) {
            meNameView!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
            opponentNameView!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
            // setPadding takes pixels, so logic.getPendingDelay() is used as a pixel value.
            val padding = logic.getPendingDelay()
            meNameView!!.setPadding(padding, padding, padding, padding)
            opponentNameView!!.setPadding(padding, padding, padding, padding)
        }
    }

    private fun setMeName() {
        meNameView!!.text = matchLogic!!.getUserName()
    }

    private fun setOpponentName() {
        opponentNameView!!.text = opponent!!.playerName
    }

    fun updateScoreTexts() {
        meScoreView?.text = matchLogic!!.getCorrectCount().toString()
        opponentScoreView!!.text = opponent!!.correctCount.toString()
    }

    /**
     * Dark theme: phone 20, tiny 12, else 14; light theme: phone 24, neither phone nor tiny 18,
     * tiny 14. Phone layout wins when both checks are true, e.g. light, not phone, not tiny gives
     * 18.
     */
    private fun applyScoreTextSize() {
        var res = 14
        if (AppSettings.isPhoneLayout()) {
            res = 20
        } else if (AppSettings.isTinyPhone()) {
            res = 12
        }
        if (AppSettings.isLightTheme()) {
            res = 14
            if (AppSettings.isPhoneLayout()) {
                res = 24
            } else if (!AppSettings.isTinyPhone()) res = 18
        }
        meScoreView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, res.toFloat())
        opponentScoreView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, res.toFloat())
    }

    /**
     * Background resource 0 removes the view's background. Light theme uses DKGRAY text, Georgia
     * type and the lt_ drawables; dark theme uses white text, Roboto Medium and the button color.
     */
    fun applyTheme() {
        if (AppSettings.isLightTheme()) {
            gameViews.peekLargeDigit()?.setBackgroundResource(0)
            scoreViews.peekResultText()?.setBackgroundResource(0)
            gameViews.peekLargeDigit()?.typeface = TypefaceCache.getGeorgiaTypeface(logic.getActivity())
            scoreViews.peekResultText()?.typeface = TypefaceCache.getGeorgiaTypeface(logic.getActivity())
            scoreViews.peekCountdownText()?.typeface = TypefaceCache.getGeorgiaTypeface(logic.getActivity())
            scoreViews.peekRematchButton()?.typeface = TypefaceCache.getGeorgiaTypeface(logic.getActivity())
            progressBar?.setBackgroundResource(R.drawable.lt_progress_fill)
            meNameView?.setBackgroundResource(R.color.lt_btn_match)
            opponentNameView?.setBackgroundResource(R.color.lt_btn_learn)
            meScoreView?.setBackgroundResource(0)
            meScoreView?.setTypeface(null, Typeface.BOLD)
            opponentScoreView?.setBackgroundResource(0)
            opponentScoreView?.setTypeface(null, Typeface.BOLD)
            meScoreView?.setTextColor(Color.DKGRAY)
            opponentScoreView?.setTextColor(Color.DKGRAY)
            gameViews.peekCenterDigit()?.setTextColor(Color.DKGRAY)
            gameViews.peekSecondaryDigit()?.setTextColor(Color.DKGRAY)
            gameViews.peekTertiaryDigit()?.setTextColor(Color.DKGRAY)
            gameViews.peekCenterDigit()?.setBackgroundResource(0)
            gameViews.peekSecondaryDigit()?.setBackgroundResource(0)
            gameViews.peekTertiaryDigit()?.setBackgroundResource(0)
        } else {
            gameViews.peekLargeDigit()?.typeface = TypefaceCache.getRobotoMediumTypeface(logic.getActivity())
            scoreViews.peekResultText()?.typeface = TypefaceCache.getRobotoMediumTypeface(logic.getActivity())
            scoreViews.peekCountdownText()?.typeface = TypefaceCache.getRobotoMediumTypeface(logic.getActivity())
            scoreViews.peekRematchButton()?.typeface = TypefaceCache.getRobotoMediumTypeface(logic.getActivity())
            progressBar?.setBackgroundResource(R.drawable.progress_fill)
            meNameView?.setBackgroundResource(R.color.button)
            opponentNameView?.setBackgroundResource(R.color.button)
            meScoreView?.setBackgroundResource(R.color.button)
            opponentScoreView?.setBackgroundResource(R.color.button)
            gameViews.peekCenterDigit()?.setTextColor(Color.WHITE)
            gameViews.peekSecondaryDigit()?.setTextColor(Color.WHITE)
            gameViews.peekTertiaryDigit()?.setTextColor(Color.WHITE)
            gameViews.peekLargeDigit()?.setBackgroundResource(0)
            scoreViews.peekResultText()?.setBackgroundResource(0)
            meScoreView?.setTextColor(Color.WHITE)
            opponentScoreView?.setTextColor(Color.WHITE)
        }
    }

    /**
     * cleanUp comes first, so active is false and both scores are zeroed before the views change;
     * the timer progress is then set to 1000.
     */
    fun resetRound(keepRunning: Boolean) {
        cleanUp()
        setViewsVisible(keepRunning)
        logic.setTimerProgress(1000)
    }

    /**
     * Counts down from [count] to 0, updating the digit display,
     * then finishes the round.
     */
    fun countdown(count: Int) {
        if (count <= 0) {
            finishRound(300)
            FadeHelper.hideWithFadeOut(scoreViews.peekResultText(), 1000)
            FadeHelper.hideWithFadeOut(scoreViews.peekCountdownText(), 1000)
            FadeHelper.hideWithFadeOut(scoreViews.peekRematchButton(), 1000)
            return
        }
        scoreViews.peekCountdownText()?.text = count.toString()
        Handler(Looper.getMainLooper()).postDelayed({ countdown(count - 1) }, 1000)
    }

    private fun showViews() {
        // INVISIBLE keeps the timer's layout space until startTimer makes it visible.
        progressBar?.visibility = View.INVISIBLE
        playersView?.visibility = View.VISIBLE
        meScoreView?.visibility = View.VISIBLE
        opponentScoreView?.visibility = View.VISIBLE
        scoreRow?.visibility = View.VISIBLE
        meAvatar?.visibility = View.VISIBLE
        opponentAvatar?.visibility = View.VISIBLE
        applyScoreTextSize()
        logic.refreshRatingHeader()
        logic.closeMenuIfOpen()
    }

    fun findViews() {
        progressBar = logic.getActivity().findViewById<TimerView>(R.id.progressBar)
        playersView = logic.getActivity().findViewById(R.id.players)
        meNameView = logic.getActivity().findViewById<TextView>(R.id.txtMe)
        opponentNameView = logic.getActivity().findViewById<TextView>(R.id.txtOpponent)
    }

    fun setTimerVisible(show: Boolean) {
        progressBar!!.visibility = if (show) View.VISIBLE else View.INVISIBLE
    }

    /**
     * The outcome and result text are read before resetRound, because resetRound clears both
     * scores through cleanUp and resetMatch. won sets the delays in startRoundTimers.
     */
    private fun showResult() {
        val outcome = matchLogic!!.computeOutcome(opponent)
        if (outcome == MultiplayerMatch.Outcome.WIN) {
            logic.getSoundPlayer()!!.playSoundIfEnabled(SoundPlayer.SoundType.PIANOWIN)
            won = true
        } else {
            won = false
        }
        if (logic.getPlayGames() != null) {
            logic.getPlayGames()!!.submitMatchResult(matchLogic, logic.getUserSettings())
        }
        logic.refreshRatingHeader()
        val resultText = matchLogic!!.getResultText(outcome)
        gameViews.peekLargeDigit()!!.text = resultText
        if (AppSettings.isLightTheme()) {
            gameViews.peekLargeDigit()?.setTextColor(Color.DKGRAY)
        } else {
            gameViews.peekLargeDigit()?.setTextColor(Color.WHITE)
        }
        FadeHelper.showWithFadeInThen(gameViews.peekLargeDigit(), 1000) { startRoundTimers() }
        resetRound(false)
        logic.showTimerAnimation(600)
    }

    private fun showResultDetails() {
        opponentClicked = false
        // endRound clears the friend right after this screen, before a rematch is asked for.
        rematchFriendId = gameState!!.friendGoogleId
        // The outcome is taken from the opponent state and the question database; the friend name
        // set for the challenge goes into the result text.
        val outcome = matchLogic!!.outcomeFor(opponent, logic.getQuestionDb())
        if (outcome == MultiplayerMatch.Outcome.WIN) {
            logic.getSoundPlayer()!!.playSoundIfEnabled(SoundPlayer.SoundType.PIANOWIN)
        }
        val resultText = matchLogic!!.getResultTextFor(outcome, gameState!!.friendName)
        scoreViews.peekResultText()!!.text = resultText
        if (AppSettings.isLightTheme()) {
            scoreViews.peekResultText()?.setTextColor(Color.DKGRAY)
            scoreViews.peekRematchButton()?.setTextColor(Color.DKGRAY)
            scoreViews.peekCountdownText()?.setTextColor(Color.DKGRAY)
        } else {
            scoreViews.peekResultText()?.setTextColor(Color.WHITE)
            scoreViews.peekRematchButton()?.setTextColor(Color.WHITE)
            scoreViews.peekCountdownText()?.setTextColor(Color.WHITE)
        }
        // The rematch button works only while the five-second countdown below runs; after that,
        // finishRound moves on to the next question.
        scoreViews.peekRematchButton()?.setOnClickListener { view -> onOpponentClick(view) }
        countdown(5)
        FadeHelper.showWithFadeInThen(scoreViews.peekResultText(), 1000) { }
        FadeHelper.showWithFadeInThen(scoreViews.peekRematchButton(), 1000) { }
        FadeHelper.showWithFadeInThen(scoreViews.peekCountdownText(), 1000) { }
        resetRound(false)
        logic.showTimerAnimation(1000)
    }

    private fun onOpponentClick(opponentStarted: View) {
        opponentClicked = true
        // endRound stopped the match; the rematch is a new round, whose replies are handled again.
        val oldSeekId = gameState!!.seekId
        gameState!!.resetRound()
        logic.getAchievementsManager()!!.requestRematch(
            rematchFriendId,
            oldSeekId,
            gameState!!.onPollResponse
        )
    }

    private fun startGameSequence() {
        if (!active) return

        FadeHelper.showWithFadeInThen(gameViews.peekTertiaryDigit(), 500) { showAfterDelay() }
        logic.showTimerAnimation(1000)
    }

    /**
     * markActive must already have been called, or startGameSequence returns at once and initGame
     * never runs. resetMatch runs before bindAndStart, so the score labels show the cleared
     * counts.
     */
    fun startRound(q: Question?, opponent: MatchState) {
        this.opponent = opponent
        game = q
        gameState = logic.getMultiplayer()
        opponent.isFinished = false
        startGameSequence()
        logic.getGameScreen()?.reloadImagesAsync()
        resetMatch()
        bindAndStart()
        showViews()
    }

    fun markActive() {
        active = true
    }

    /**
     * An invalid country on either side becomes "OO" before a flag is chosen. A region flag is
     * used only when both players share a country, and the default flag is used when no region
     * flag comes back.
     */
    fun loadAvatars() {
        if (!AppUtils.isValidString(matchLogic!!.getCountry()!!)) {
            matchLogic!!.setCountry("OO")
        }

        // Glide loads are tied to the activity, so no avatar load starts once the activity is
        // destroyed or finishing.
        if (logic.getActivity().isDestroyed || logic.getActivity().isFinishing) {
            return
        }

        run {
            var uri: Uri? = null
            if (matchLogic!!.isSameCountry(opponent!!.subject)) {
                uri = RegionFlags.INSTANCE.getFlagUri(matchLogic!!.getCountry()!!, matchLogic!!.getOpponentId()!!)
            }
            if (uri == null) {
                uri = CountryNames.DefaultFlags.defaultFlagUri(matchLogic!!.getCountry()!!)
            }
            val drawableRequestBuilder = Glide.with(logic.getActivity()).load(uri)
            drawableRequestBuilder.into(meAvatar!!)
        }

        if (!AppUtils.isValidString(opponent!!.subject)) {
            opponent!!.subject = "OO"
        }
        AppUtils.logDebug("fff opponent!!.country!! " + opponent!!.subject)
        var uri: Uri? = null
        if (matchLogic!!.isSameCountry(opponent!!.subject)) {
            uri = RegionFlags.INSTANCE.getFlagUri(opponent!!.subject!!, opponent!!.locale!!)
        }
        if (uri == null) {
            uri = CountryNames.DefaultFlags.defaultFlagUri(opponent!!.subject)
        }

        val drawableRequestBuilder = Glide.with(logic.getActivity()).load(uri)
        drawableRequestBuilder.into(opponentAvatar!!)
    }

    fun bindAndStart() {
        // The layout pass creates the score views, so it runs before they are read.
        logic.getGameScreen()?.getHeader()?.findRatingViews()
        logic.getGameScreen()?.layoutHelper?.relayout()

        // bindViews has to come before the theme, names, sizes, scores and avatars, because each
        // of those writes to the views it reads.
        bindViews()
        applyTheme()
        setMeName()
        setOpponentName()
        applyTextSizes()
        updateScoreTexts()
        loadAvatars()

        logic.getFriendsPanel()?.close(false)
    }

    /**
     * Initialize the game: show overlay, start timer, bind question to UI.
     */
    fun initGame(question: Question?) {
        if (!active) return
        if (question == null) return
        initialized = true
        game = question
        AppUtils.logDebug("INIT GAME " + question.question)

        logic.showGameOverlay(true, 300)

        startTimer(true)
        logic.setCurrentQuestion(question)
    }

    companion object
}
