/*
 * Builds and runs a result overlay for the end of a game show. At construction it inflates the
 * dialog layout, makes the info view a tap-to-hide overlay and paints a radial red gradient behind
 * the blob holder. A caller passes the result and score to setResult, then calls show. show fills
 * the title, score and highscore texts, wires the three buttons, swaps the layout into the info
 * container and fades in both the container and the info view. Repeat, exit, overlay tap and reset
 * all work through GameLogic, and the first three end in hide, which fades the overlay out and
 * makes the overlay tap do nothing.
 */
package app.dialog

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import app.core.AppPreferences
import app.core.AppSettings
import app.core.AppUtils
import app.ui.ConfirmDialogFragment
import app.ui.FadeHelper
import app.ui.PressFeedbackListener
import com.selnevik.quiz.MGame.GameLogic
import com.selnevik.quiz.MGame.GameScreen
import com.selnevik.quizPro.R

class GameShowDialog(
    private val logic: GameLogic,
    private val onCloseDialog: (Any?) -> Unit
) {

    // --- state ---
    private var result: String = ""
    private var score: Long = 0L
    private var showing: Boolean = false

    /**
     * The !! makes construction throw if getUserSettings returns null.
     */
    private val stats: AppPreferences = logic.getUserSettings()!!

    // background
    private val baseColor: Int = Color.argb(255, 152, 20, 20)
    /**
     * Second colour stop of the gradient, derived from baseColor by AppUtils.scaleValue with 85f.
     */
    private val fadedColor: Int = AppUtils.scaleValue(baseColor, 85f)

    // views
    private var layout: RelativeLayout? = null
    private var container: ViewGroup? = null
    private var inflater: LayoutInflater = LayoutInflater.from(logic.getActivity())

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so stats, the
     * colours and inflater are already set when init() runs.
     */
    init {
        init()
    }

    // --- Public API ---

    fun setResult(result: String, score: Long) {
        this.result = result
        this.score = score
    }

    fun updateBackground() {
        AppUtils.logDebug("setThisBackground")
        val bg = createBackground()
        val blobHolder = layout?.findViewById<RelativeLayout>(R.id.rlBlobHolder)
        applyBackground(bg, blobHolder)
    }

    fun show() {
        setTextViews()
        setupButtons()
        container!!.removeAllViews()
        container!!.addView(layout)
        FadeHelper.showWithFadeIn(container, 600)
        FadeHelper.showWithFadeIn(logic.getInfoView(), 600)
        showing = true
        enableOverlayClose()
    }

    fun hide() {
        FadeHelper.hideWithFadeOut(container, 400)
        FadeHelper.hideWithFadeOut(logic.getInfoView(), 400)
        showing = false
        disableOverlayClick()
    }

    fun isShowing(): Boolean = showing

    fun getStats(): AppPreferences = stats

    fun getLayout(): RelativeLayout? = layout

    // --- Private implementation ---

    private fun init() {
        if (!AppUtils.isValidString(result)) {
            hide()
        }
        // Inflating must come first, because updateBackground looks up rlBlobHolder inside layout.
        // setupOverlay assigns the container that show later fills.
        inflateLayout()
        setupOverlay()
        updateBackground()
    }

    private fun setupOverlay() {
        container = logic.getInfoLayout()
        inflater = LayoutInflater.from(logic.getActivity())
        // tap outside container to hide
        logic.getInfoView()?.setOnClickListener { hide() }
    }

    fun inflateLayout() {
        // With a null parent, the root's layout_ attributes from the XML are not turned into
        // layout params.
        val v = inflater.inflate(R.layout.gameshowdialog, null)
        // The cast throws if the layout's root is not a RelativeLayout.
        layout = v as RelativeLayout
    }

    private fun setTextViews() {
        AppUtils.logDebug("setTextViews score $score")
        val txtTitle = layout!!.findViewById<TextView>(R.id.txtTitle) // e.g. SUCCESS / FAILURE
        val txtResult = layout!!.findViewById<TextView>(R.id.txtGameShowResult) // score
        val txtHighscore = layout!!.findViewById<TextView>(R.id.txtHighscore)

        val appSettings = AppSettings
        // The phone-layout check wins. The small-phone branch runs only when isPhoneLayout is
        // false, and it leaves txtHighscore at its default size.
        if (appSettings.isPhoneLayout) {
            txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            txtResult.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            txtHighscore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        } else if (appSettings.isSmallPhone) {
            txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            txtResult.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        }

        // Any other result string leaves the title text unchanged.
        when (result) {
            "SUCCESS" -> txtTitle.text = logic.getActivity().getString(R.string.GameShowSuccess)
            "TAKEMONEY" -> txtTitle.text = logic.getActivity().getString(R.string.GameShowTakeMoney)
            "FAILURE" -> txtTitle.text = logic.getActivity().getString(R.string.GameShowFailure)
        }

        txtResult.text = GameScreen.formatPrice(score)

        val highscore = stats.getHighScore()
        // The comparison is strict. With score 500 and a stored highscore of 500, the text reads
        // "(" + the highscore label + ": " + formatPrice(500) + ")".
        if (score > highscore) {
            txtHighscore.text = logic.getActivity().getString(R.string.GameShowNewHighscore)
        } else {
            val hsText = GameScreen.formatPrice(highscore)
            txtHighscore.text = "(" + logic.getActivity().getString(R.string.GameShowHighscore) + ": " + hsText + ")"
        }
        // The line is made visible again because the reset confirmation sets it to GONE.
        txtHighscore.visibility = View.VISIBLE

        // The score goes to updateHighScore only after the comparison, so the comparison reads the
        // value stored before this game.
        stats.updateHighScore(score)
    }

    private fun setupButtons() {
        val btnRepeat = layout!!.findViewById<TextView>(R.id.btnRepeatGameShow)
        val btnExit = layout!!.findViewById<TextView>(R.id.btnExitGameShow)
        val btnReset = layout!!.findViewById<TextView>(R.id.btnResetHighscore)

        // Press feedback listeners for both buttons
        btnRepeat.setOnTouchListener(
            PressFeedbackListener(
                { _ -> repeatGame() },
                R.color.button,
                R.drawable.selected_gradient
            )
        )
        btnExit.setOnTouchListener(
            PressFeedbackListener(
                { _ -> exitGame() },
                R.color.button,
                R.drawable.selected_gradient
            )
        )

        // Reset button: shows confirm dialog, then resets and hides itself
        btnReset.setOnTouchListener(
            PressFeedbackListener(
                { _ -> resetHighscore() },
                R.color.button,
                R.drawable.selected_gradient
            )
        )

        // Initial visibility for Reset based on saved highscore
        if (stats.getHighScore() == 0L) {
            btnReset.visibility = View.GONE
        } else {
            btnReset.visibility = View.VISIBLE
        }

        // Font size scaling
        if (AppSettings.isPhoneLayout) {
            btnReset.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            btnRepeat.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            btnExit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        }
    }

    private fun resetHighscore() {
        val mess = logic.getActivity().getString(R.string.QuestionResetHighscore)
        val price = GameScreen.formatPrice(stats.getHighScore())

        // The cancel callback is null, so cancelling leaves the highscore and views unchanged.
        ConfirmDialogFragment.show(
            logic.getActivity(),
            mess,
            price,
            logic.getActivity().getString(R.string.OK),
            logic.getActivity().getString(R.string.Cancel),
            { _ ->
                // setTextViews saves the shown score as a record, so it runs before the reset.
                setTextViews()
                // setupButtons reads the highscore again after this call to decide whether the
                // reset button stays visible.
                stats.resetHighScore()
                setupButtons() // hides reset button when 0
                // also hide the highscore text line
                val txtHigh = layout!!.findViewById<TextView>(R.id.txtHighscore)
                txtHigh.setVisibility(View.GONE)
            },
            null,
            true
        )
    }

    private fun repeatGame() {
        logic.setCurrentGameMode(GameLogic.GameMode.GameShow)
        // The safe call skips the restart when there is no game-show controller, but hide still
        // runs.
        logic.getGameShowController()?.restart()
        hide()
    }

    private fun exitGame() {
        // The game ends in GameLogic before the overlay fades out.
        logic.endGameShow()
        hide()
    }

    /**
     * Reached only through the overlay tap armed by enableOverlayClose. It hides, then calls the
     * callback with null.
     */
    private fun onClose() {
        hide()
        onCloseDialog(null)
    }

    /**
     * Replaces the overlay click listener with a no-op once the dialog is hidden.
     */
    private fun disableOverlayClick() {
        // Returns quietly when there is no info view, unlike enableOverlayClose.
        if (logic.getInfoView() == null) return
        logic.getInfoView()!!.setOnClickListener { /* no-op */ }
    }

    /**
     * Used after show() to enable closing via overlay tap.
     */
    private fun enableOverlayClose() {
        // The !! throws if the info view is null. This replaces the hide-only listener set in
        // setupOverlay.
        logic.getInfoView()!!.setOnClickListener { onClose() }
    }

    // --- Background management ---

    private fun gradientColors(): IntArray =
        intArrayOf(baseColor, fadedColor)

    fun applyBackground(bg: GradientDrawable, target: View?) {
        // The !! throws if rlBlobHolder was not found or layout is null.
        target!!.background = bg
    }

    fun createBackground(): GradientDrawable {
        val gd = GradientDrawable(GradientDrawable.Orientation.BR_TL, gradientColors())
        gd.gradientType = GradientDrawable.RADIAL_GRADIENT
        // The coordinates are relative to the bounds. x 0.5 is the horizontal middle, and y 1.5
        // puts the centre half a height below the bottom edge, so only the upper part of the
        // gradient is visible.
        gd.setGradientCenter(0.5f, 1.5f)
        // The radius is 2.6 times the size from AppUtils.getOrientedSize, so it scales with the
        // screen.
        gd.gradientRadius = 2.6f * AppUtils.getOrientedSize(logic.getActivity())
        return gd
    }
}
