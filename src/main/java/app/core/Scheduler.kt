package app.core

import android.os.Handler
import android.os.Looper
import app.category.Question
import com.selnevik.quiz.MGame.GameLogic

/**
 * The beta-build debug driver (GameLogic builds it only when AppUtils.isBetaBuild()): it runs the
 * batch Simulator and the AnswerSimulator auto-clicker after a delay and owns the screenshot mode.
 * Outside debug mode it is disabled and does nothing.
 */
class Scheduler(private val logic: GameLogic) {
    private val handler = Handler(Looper.getMainLooper())
    private val screenshots = ScreenshotController(logic)
    private val infoPanel = Panel()
    private val activePanel = Panel()

    /** A panel the driver lays over the game, holding the question it is about. */
    class Panel {
        private var shown = false
        private var question: Question? = null

        fun isShown(): Boolean = shown

        fun getQuestion(): Question? = question

        fun dismiss() {
            shown = false
            question = null
        }
    }

    fun getInfoPanel(): Panel? = infoPanel

    fun getActivePanel(): Panel? = activePanel

    /** Starts the screenshot mode, which is the driver's default run. */
    fun start() {
        if (!instance.isEnabled) return
        current = this
        screenshots.scheduleStart()
    }

    /** In screenshot mode each new question moves on to the next mode. */
    fun onNextQuestion() {
        if (screenshots.isReady()) screenshots.switchMode()
    }

    fun onQuestionShown() {
        infoPanel.dismiss()
    }

    /** After delayMs, rates one question with the batch Simulator at the given strength. */
    fun scheduleTask(delayMs: Int, strength: Simulator.Strength, onDone: () -> Unit) {
        if (!instance.isEnabled) return
        handler.postDelayed({
            AppUtils.runInBackground { Simulator(logic).simulate(1, strength, 0, onDone) }
        }, delayMs.toLong())
    }

    /** After delayMs, answers one question on screen with the AnswerSimulator. */
    fun scheduleAnswerTask(delayMs: Int, mode: AnswerSimulator.AnswerMode, onDone: () -> Unit) {
        if (!instance.isEnabled) return
        handler.postDelayed({ AnswerSimulator(logic).startTest(1, mode, onDone, delayMs) }, delayMs.toLong())
    }

    companion object instance {
        private var current: Scheduler? = null

        val isEnabled: Boolean
            get() = AppUtils.isDebugMode()

        /** True while the screenshot mode runs. */
        fun isReady(): Boolean = current?.screenshots?.isReady() == true

        /** The screenshot mode's image modes ask for image questions only. */
        fun showOnlyImageQuestions(): Boolean {
            val s = current?.screenshots ?: return false
            if (!s.isReady()) return false
            val style = s.cardStyleForMode()
            return style == ScreenshotController.CardStyle.img || style == ScreenshotController.CardStyle.imgrev
        }

        /** Debug switches for layout tests; no run of this driver turns them on. */
        fun testLongQuestionText(): Boolean = false

        fun testImageAttribution(): Boolean = false
    }
}
