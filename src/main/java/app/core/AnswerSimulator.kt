/*
 * Answers quiz questions automatically on a timer, as a self-test that only starts in debug mode.
 * startTest stores the run settings, sets the three time settings to 100 and starts loop(0)
 * through AppUtils.runInBackground. Each loop checks the stop conditions and, if none is met,
 * posts continueLoop to the main handler after delayMs. continueLoop answers once through
 * pickAnswer and calls loop with the next index. pickAnswer turns answerMode into a slot from 1 to
 * 4 and passes that slot's layout and text view to logic.answerQuestion.
 */
package app.core

import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import com.selnevik.quiz.MGame.GameLogic
import com.selnevik.quizPro.R
import java.io.File

class AnswerSimulator(private val logic: GameLogic) {

    private var numberOfQuestions: Int
    private var running: Boolean = false
    /**
     * finished is set when any stop condition is met and nothing here clears it, so an instance
     * runs at most once.
     */
    private var finished: Boolean = false

    private var answerMode: AnswerMode
    private var answer1Count: Int = 0
    private var answer2Count: Int = 0
    private var answer3Count: Int = 0
    private var answer4Count: Int = 0
    private var delayMs: Int = 500
    /**
     * Created in startTest; while it is null, loop schedules nothing and the run stalls after its
     * stop checks.
     */
    private var handler: Handler? = null
    private var helper: QuizDatabase
    private val firstList = ArrayList<Any>()
    private val secondList = ArrayList<Any>()
    private val history = ArrayList<Any>()
    private var testFile: File? = null
    /**
     * The answer views are looked up once at construction, so the activity's layout must already
     * be set when this object is created.
     */
    private val answerLayout1: LinearLayout = logic.getActivity().findViewById(R.id.llAnswer1)
    private val answerLayout2: LinearLayout = logic.getActivity().findViewById(R.id.llAnswer2)
    private val answerLayout3: LinearLayout = logic.getActivity().findViewById(R.id.llAnswer3)
    private val answerLayout4: LinearLayout = logic.getActivity().findViewById(R.id.llAnswer4)

    private val answerButton1: TextView = logic.getActivity().findViewById(R.id.txtAnswer1)
    private val answerButton2: TextView = logic.getActivity().findViewById(R.id.txtAnswer2)
    private val answerButton3: TextView = logic.getActivity().findViewById(R.id.txtAnswer3)
    private val answerButton4: TextView = logic.getActivity().findViewById(R.id.txtAnswer4)
    private var onFinish: (() -> Unit)? = null

    init {
        helper = QuizDatabase(logic.getActivity())
        helper.open()
        numberOfQuestions = 1000
        answerMode = AnswerMode.AlwaysWrong
        running = false
        finished = false
        createTestFile()


    }

    /**
     * Makes sure filesDir/testFolder exists and creates an empty testFile.doc in it; createNewFile
     * leaves an existing file as it is, and failures are only printed.
     */
    private fun createTestFile() {
        val dirPath = logic.getActivity().filesDir.path + "/testFolder"
        val dir = File(dirPath)
        if (!dir.exists()) {
            dir.mkdirs()
        }

        testFile = File(dir, "testFile.doc")
        try {
            testFile!!.createNewFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun postAnswerStep() {

        // pickAnswer touches views, so it goes through runOnUiThread; when called from the handler
        // on the main thread, it runs at once.
        logic.getActivity().runOnUiThread { pickAnswer(this@AnswerSimulator) }

    }

    val isRunning: Boolean
        get() = running


    /**
     * Stops in this order: dark theme set in AppSettings, mode selector done, only hard questions
     * remaining, then index above numberOfQuestions. Each stop clears running, sets finished and
     * calls onFinish. With numberOfQuestions 3, indices 0 to 3 each schedule one answer and
     * loop(4) stops, giving four answers unless an earlier check ends the run.
     */
    fun loop(i: Int) {
        running = true
        AppUtils.logDebug("looping $i")
        if (i % 10 == 0) {
            AppUtils.logDebug("rnlmd SIMUL number_played: " + AppSettings.instance.levelNumber +
                    " rating: " + AppSettings.instance.userRating)
        }

        if (AppSettings.instance.isDarkTheme) {
            AppUtils.logDebug("jjj break showFinalDlgPending END OF SIMUL")
            running = false
            finished = true
            if (onFinish != null) onFinish!!.invoke()
            return
        }

        // getModeSelector must return non-null while a run is active, or the !! throws.
        if (logic.getModeSelector()!!.isDone()) {
            AppUtils.logDebug("eee DTester END allQuestionsGoneThrough BREAK")
            running = false
            finished = true
            if (onFinish != null) onFinish!!.invoke()
            return
        }

        if (logic.getModeSelector()!!.isOnlyHardRemainingFlag()) {
            AppUtils.logDebug("jjj onlyHardQuestionsRemain END OF SIMUL")
            running = false
            finished = true
            if (onFinish != null) onFinish!!.invoke()
            return
        }

        if (i > numberOfQuestions) {
            AppUtils.logDebug("jjj i > numberOfQuestions END OF SIMUL")
            running = false
            finished = true
            if (onFinish != null) onFinish!!.invoke()
        } else {
            handler?.postDelayed({ continueLoop(this@AnswerSimulator, i) }, delayMs.toLong())
        }

    }


    /**
     * Returns at once outside debug mode, or when a run is active or finished. Setting running
     * before the background start makes a second call ignore the request.
     */
    fun startTest(
        numberOfQuestions: Int,
        answerWhat: AnswerMode,
        onFinish: (() -> Unit)?,
        delayTime: Int
    ) {

        AppUtils.logDebug("xxx START TEST")
        if (!AppUtils.isDebugMode()) {
            return
        }
        if (!running) {

            if (!finished) {

                running = true
                this.numberOfQuestions = numberOfQuestions
                this.onFinish = onFinish
                this.delayMs = delayTime
                this.answerMode = answerWhat
                handler = Handler(Looper.getMainLooper())

                AppSettings.instance.setMinTime(100)
                AppSettings.instance.setMediumTime(100)
                AppSettings.instance.setMaxTime(100)

                AppUtils.runInBackground {
                    loop(0)
                }

            }

        }

    }

    enum class AnswerMode {
        AlwaysRight,
        AlwaysWrong,
        Random,
        Medium,
        Strong
    }

    companion object {


        /**
         * Starts from randomInRange(1, 4). AlwaysRight uses logic.getSelectedSlot(). AlwaysWrong
         * uses the lowest slot that differs from it: 2 when it is 1, otherwise 1. Random keeps the
         * draw. Medium uses the selected slot when the draw is at most 2, Strong when it is at
         * most 3, and both otherwise use the AlwaysWrong choice.
         */
        private fun pickAnswer(sim: AnswerSimulator) {

            var rand = AppUtils.randomInRange(1, 4)
            when (sim.answerMode) {

                AnswerSimulator.AnswerMode.AlwaysRight -> rand = sim.logic.getSelectedSlot()

                AnswerSimulator.AnswerMode.AlwaysWrong -> {
                    for (i in 1..4) {
                        if (sim.logic.getSelectedSlot() != i) {
                            rand = i
                            break
                        }
                    }
                }

                AnswerSimulator.AnswerMode.Random -> {
                    // Keep the random pick.
                }

                AnswerSimulator.AnswerMode.Medium -> {
                    if (rand <= 2) {
                        rand = sim.logic.getSelectedSlot()
                    } else {
                        for (i in 1..4) {
                            if (sim.logic.getSelectedSlot() != i) {
                                rand = i
                                break
                            }
                        }
                    }
                }
                AnswerSimulator.AnswerMode.Strong -> {
                    if (rand <= 3) {
                        rand = sim.logic.getSelectedSlot()
                    } else {
                        for (i in 1..4) {
                            if (sim.logic.getSelectedSlot() != i) {
                                rand = i
                                break
                            }
                        }
                    }
                }
            }

            // A slot outside 1 to 4 answers nothing and counts nothing.
            when (rand) {
                1  -> {
                    sim.logic.answerQuestion(
                        rand, sim.answerLayout1, sim.answerButton1, null)
                    sim.answer1Count++
                }
                2 -> {
                    sim.logic.answerQuestion(
                            rand,
                            sim.answerLayout2,
                            sim.answerButton2, null)
                    sim.answer2Count++
                }

                3 -> {
                    sim.logic.answerQuestion(
                            rand, sim.answerLayout3, sim.answerButton3, null)
                    sim.answer3Count++
                }
                4  -> {
                    sim.logic.answerQuestion(
                        rand, sim.answerLayout4, sim.answerButton4, null)
                    sim.answer4Count++
                }
            }

        }


        private fun continueLoop(sim: AnswerSimulator, i: Int) {
            sim.postAnswerStep()
            sim.loop(i + 1)
        }
    }

}
