/*
 * Shows a full-screen category statistics page inside the game screen's root layout, built from
 * the stats_holder layout with a header bar whose close action calls hide. show builds the page
 * and hands its inner list to an embedded CategoriesHolder whose rows do not react to taps. hide
 * empties and collapses the root layout. isVisible only mirrors the last show or hide call.
 */
package app.banner

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import app.core.AppSettings
import app.core.AppUtils
import app.ui.HeaderBar

import com.selnevik.quiz.MGame.GameLogic
import com.selnevik.quizPro.R

class StatsView(private val logic: GameLogic) {

    private var isVisible = false

    /**
     * Clears the shared root layout before adding the page, so any earlier content there is
     * discarded; the background is question_sheet, replaced by GhostWhite in light theme.
     */
    private fun createStatsView(title: String): ViewGroup? {
        val relativeLayout = logic.getGameScreen()?.holderLayout?.rootLayout
        relativeLayout?.removeAllViews()
        relativeLayout?.visibility = View.VISIBLE
        relativeLayout?.setBackgroundResource(R.color.question_sheet)
        if (AppSettings.isLightTheme) {
            relativeLayout?.setBackgroundResource(R.color.GhostWhite)
        }

        val gameScreen = logic.getGameScreen()!!

        // The inflater is created once and stored on the game screen for reuse.
        if (gameScreen.inflater == null) {
            gameScreen.inflater = LayoutInflater.from(logic.getActivity())
        }
        val inflater = gameScreen.inflater

        val statsView =
            inflater!!.inflate(R.layout.stats_holder, null) as ViewGroup?

        relativeLayout?.addView(statsView)

        // The top margin clears the screen's top inset; tablets get 100 dp side margins in
        // landscape and 50 dp in portrait, phones none.
        var layoutParams: RelativeLayout.LayoutParams =
            statsView?.layoutParams as RelativeLayout.LayoutParams

        layoutParams.topMargin = gameScreen.insetTop

        if (AppUtils.isTablet(logic.getActivity()) && AppUtils.isLandscape(logic.getActivity())) {
            layoutParams.leftMargin = AppUtils.dpToPixelsCached(logic.getActivity(), 100)
            layoutParams.rightMargin = AppUtils.dpToPixelsCached(logic.getActivity(), 100)

        } else if (AppUtils.isTablet(logic.getActivity())) {
            layoutParams.leftMargin = AppUtils.dpToPixelsCached(logic.getActivity(), 50)
            layoutParams.rightMargin = AppUtils.dpToPixelsCached(logic.getActivity(), 50)
        }
        statsView?.layoutParams = layoutParams

        // Header contrast colour: white in the dark theme, black in the light one.
        var colorSecond = Color.WHITE
        if (AppSettings.isLightTheme) {
            colorSecond = Color.BLACK
        }

        statsView.let {

            HeaderBar.bindHeaderToGroup(logic.getActivity(), it, title, colorSecond) {
                   hide()
            }
        }

        return statsView
    }

    fun hide() {
        val relativeLayout = logic.getGameScreen()?.holderLayout?.rootLayout
        relativeLayout?.removeAllViews()
        relativeLayout?.visibility = View.GONE
        isVisible = false
    }


    fun isVisible(): Boolean {
        return isVisible
    }

    /**
     * The flag is set before building. The embedded holder fills llHolder only when
     * AppSettings.isOffline is set.
     */
    fun show() {
        isVisible = true
        val statsView =
            createStatsView(logic.getActivity().getString(R.string.CategoryStats))
        val hueb = statsView?.findViewById<View>(R.id.llHolder) as LinearLayout?
        if (hueb != null) {

            CategoriesHolder(
                logic, hueb, false
            )

        }
    }

}
