/*
 * Displays a fast-mode results panel inside the game's stats layout, with an overlay that closes
 * it when tapped. show() inflates the layout into the container and binds the child views.
 * setResults, setCorrectText and bindFriendsMatch fill those views, and the methods that use
 * non-null assertions need show() to have run first. hide() empties and hides the container, so
 * each show() inflates a fresh copy. Colours and backgrounds follow the light or dark theme
 * setting.
 */
package quiz.ui.solutions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.category.AnswerRecord2
import app.category.ChallengeResult
import app.category.PlayerStats
import app.core.AppSettings
import app.core.AppUtils
import app.ui.BlobBackground
import app.ui.BlobLayerView
import app.ui.HeaderBar
import app.ui.PressFeedbackListener
import com.selnevik.quiz.MGame.GameLogic
import com.selnevik.quizPro.R

class FastModeSolutionsView(logicIn: GameLogic) {

    private val logic: GameLogic = logicIn
    private val inflater: LayoutInflater = LayoutInflater.from(logic.act)

    private var holderLayout: LinearLayout? = null
    /**
     * Overlay obtained from the game logic on each show; a click on it hides the panel.
     */
    private var overlayView: View? = null
    private var container: LinearLayout? = null

    private var correctHeaderTop: TextView? = null
    private var correctHeader: TextView? = null
    private var correctOutOf: TextView? = null
    private var scoreText: TextView? = null
    private var userNameText: TextView? = null
    private var friendNameText: TextView? = null
    private var rematchButton: TextView? = null
    private var friendsResultsLayout: View? = null

    /**
     * Tracks show/hide calls, not the real visibility of the views.
     */
    private var isShowing = false

    private fun onContainerClick(v: View) {
        hide()
    }

    private fun bindViews(layout: ViewGroup) {
        holderLayout = layout.findViewById<View>(R.id.llHolder) as LinearLayout
        correctOutOf = layout.findViewById<View>(R.id.txtCorrectOutOf) as TextView
        correctHeader = layout.findViewById<View>(R.id.txtCorrectHeader) as TextView
        scoreText = layout.findViewById(R.id.txtScore)
        userNameText = layout.findViewById(R.id.txtUserName)
        friendNameText = layout.findViewById(R.id.txtFriendName)
        rematchButton = layout.findViewById(R.id.btnRematch)
        friendsResultsLayout = layout.findViewById(R.id.llFriendsMatchResults)
    }

    private fun showCorrectToast() {
        val correctText = logic.act.getString(R.string.ResultCorrect)
        val c = ContextCompat.getColor(logic.act, R.color.GhostWhite)
        val color: Int = if (AppSettings.instance.isLightTheme) {
            ContextCompat.getColor(logic.act, R.color.lt_text_question)
        } else {
            c
        }
        HeaderBar.bindHeaderToActivity(logic.act, correctText, color) { hide() }
    }

    fun show() {
        container = logic.statsLayout
        // With attachToRoot set, inflate returns the container itself, so bindViews searches the
        // whole container.
        val view = inflater.inflate(R.layout.solutions_fastmode, container!!, true) as ViewGroup
        container!!.visibility = View.VISIBLE
        // Must come before the setup calls below, which read the bound views.
        bindViews(view)
        setupRematchTouch()
        applyButtonStyle()
        updateMargins()
        // Runs after applyButtonStyle, so the gradient set here is the container's final
        // background.
        applyTheme()
        // The header's close action also calls hide().
        showCorrectToast()
        overlayView = logic.getInfoView()
        overlayView?.visibility = View.VISIBLE
        overlayView?.setOnClickListener { v -> onContainerClick(v) }
        isShowing = true
    }

    fun setResults(results: ArrayList<AnswerRecord2>) {
        AppUtils.logDebug("sss results size: " + results.size)
        // Clears earlier rows so repeated calls do not stack duplicates; throws if show() has not
        // bound the holder.
        holderLayout!!.removeAllViews()
        val reviewRinflater: ReviewRowInflater = ReviewRowInflater(logic.act)
        for (ansRec in results) {
            // Each record must have a non-null question.
            holderLayout!!.addView(reviewRinflater.inflateReviewRow(ansRec.question!!, ansRec.answerGiven, true, logic.act))
        }
    }

    fun hide() {
        // Null-safe calls make hide() a no-op for views when show() was never called.
        container?.removeAllViews()
        container?.visibility = View.GONE
        overlayView?.visibility = View.GONE
        isShowing = false
    }

    val isVisible: Boolean
        get() = isShowing

    fun onRematch() {
        // Does nothing when the game has no offline match.
        logic.getOfflineMatch()?.sendInvite()
    }

    fun applyButtonStyle() {
        if (AppSettings.instance.isLightTheme) {
            BlobLayerView.Factory.applyBackground(logic.act, container)
        } else {
            BlobBackground.companion.applyBackground(logic.act, container)
        }
    }

    fun setupRematchTouch() {
        val isLightTheme = AppSettings.instance.isLightTheme
        val bgColor = if (isLightTheme) R.color.lt_btn_rating else R.color.button
        // Needs bindViews to have run; the pressed-state colour depends on the theme.
        rematchButton!!.setOnTouchListener(PressFeedbackListener({ onRematch() }, bgColor, R.drawable.selected_gradient))
    }

    // Margins depend on screen size and orientation, added to the game screen's insets.
    fun updateMargins() {
        val ip = logic.getGameScreen()!!
        val baseMarginDp = ip.dp20
        val sideMarginDp: Int
        val verticalMarginDp: Int

        // Example: tablet in portrait gets 25 at the sides and 50 top and bottom, both converted
        // via dpToPixelsCached. A non-tablet, non-small screen in portrait gets 20 at the sides
        // and the screen's dp20 vertically.
        if (AppUtils.isTablet(logic.act)) {
            if (AppUtils.isLandscape(logic.act)) {
                sideMarginDp = AppUtils.dpToPixelsCached(logic.act, 70)
                verticalMarginDp = baseMarginDp
            } else {
                sideMarginDp = AppUtils.dpToPixelsCached(logic.act, 25)
                verticalMarginDp = AppUtils.dpToPixelsCached(logic.act, 50)
            }
        } else if (AppUtils.isSmallScreen(logic.act)) {
            if (AppUtils.isLandscape(logic.act)) {
                sideMarginDp = AppUtils.dpToPixelsCached(logic.act, 20)
                verticalMarginDp = baseMarginDp
            } else {
                sideMarginDp = AppUtils.dpToPixelsCached(logic.act, 0)
                verticalMarginDp = AppUtils.dpToPixelsCached(logic.act, 20)
            }
        } else if (AppUtils.isLandscape(logic.act)) {
            sideMarginDp = AppUtils.dpToPixelsCached(logic.act, 40)
            verticalMarginDp = baseMarginDp
        } else {
            sideMarginDp = AppUtils.dpToPixelsCached(logic.act, 20)
            verticalMarginDp = baseMarginDp
        }

        // Cast assumes the container sits inside a ConstraintLayout.
        val layoutParams = container!!.layoutParams as ConstraintLayout.LayoutParams
        // Each margin adds the game screen's inset on that side to the size-based margin.
        layoutParams.leftMargin = logic.getGameScreen()!!.insetLeft + sideMarginDp
        layoutParams.rightMargin = logic.getGameScreen()!!.insetRight + sideMarginDp
        layoutParams.topMargin = logic.getGameScreen()!!.insetTop + verticalMarginDp
        layoutParams.bottomMargin = logic.getGameScreen()!!.insetBottom + verticalMarginDp
    }

    fun bindFriendsMatch(fmr: FriendsMatchResult, hideResults: Boolean) {
        if (hideResults) {
            friendsResultsLayout?.visibility = View.GONE
        } else {
            friendsResultsLayout?.visibility = View.VISIBLE
            // Example: own 3 and total 10 give "3   :   10".
            val score = "" + fmr.own + "   :   " + fmr.total
            scoreText?.text = score
            userNameText?.text = fmr.userName
            friendNameText?.text = fmr.friendName
        }
    }

    fun setCorrectText(correct: Int, total: Int, percent: Int) {
        var text: String
        // Example: 7 correct of 10 at 70 percent gives "7 <OutOf text> 10 (70%)".
        text = "" + correct + " "
        text += "" + logic.act.getString(R.string.OutOf) + " "
        text += "" + total
        text += " (" + percent
        text += "%" + ")"
        correctOutOf!!.text = text
    }

    fun showScoreResult(result: ChallengeResult) {
        // Maps the challenge's result count, question count and percentage onto the same "out of"
        // line.
        setCorrectText(result.resultCount, result.questionCount, result.percentCorrect)
    }

    fun showSummaryResult(stats: PlayerStats) {
        // Same "out of" line built from overall player stats.
        setCorrectText(stats.correctCount, stats.totalCount, stats.percent)
    }

    fun applyTheme() {
        val rawColor = ContextCompat.getColor(logic.act, R.color.GhostWhite)
        val textColor = if (AppSettings.instance.isLightTheme) {
            ContextCompat.getColor(logic.act, R.color.lt_text_question)
        } else {
            rawColor
        }
        correctHeaderTop?.setTextColor(textColor)
        correctOutOf?.setTextColor(textColor)
        correctHeader?.setTextColor(textColor)
        // Dark gradient is the default; light theme replaces it just below.
        container?.setBackgroundResource(R.drawable.gradient_weekly_challenge)
        if (AppSettings.instance.isLightTheme) {
            container?.setBackgroundResource(R.drawable.lt_gradient_weekly_challenge)
        }
        val ogc = ContextCompat.getColor(logic.act, R.color.GhostWhite)
        val c: Int
        val bg: Int
        if (AppSettings.instance.isLightTheme) {
            c = ContextCompat.getColor(logic.act,R.color.lt_text_question)
            bg = R.color.lt_btn_match
        } else {
            c = ogc
            bg = R.color.button
        }
        scoreText?.setTextColor(c)
        userNameText?.setTextColor(c)
        friendNameText?.setTextColor(c)
        // -1 is opaque white as an ARGB int, used in both themes.
        rematchButton?.setTextColor(-1)
        rematchButton?.setBackgroundResource(bg)
    }

    /**
     * Plain holder read by bindFriendsMatch; own and total form the score line.
     */
    class FriendsMatchResult {
        var own: Int = 0
        var total: Int = 0
        var title: String = ""
        var subtitle: String? = ""
        var friendName: String = ""
        var userName: String = ""
    }
}
