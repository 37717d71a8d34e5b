/*
 * Builds and wires up the game's home screen: progress charts, the rating or progress-score panel,
 * a side menu, a weekly-challenge button and a list of recently played questions. setupViews is
 * the entry point and must run before anything else. It first reads display settings into fields,
 * then binds views through the shared GameLogic activity, and then starts a coroutine. That
 * coroutine loads recent questions from QuizDatabase and posts the rows back to the UI thread.
 * Menu taps, rating taps and settings dismissal all route back into this class, and leaving review
 * mode in settings rebuilds the whole screen through setupViews again.
 */
package com.selnevik.quiz.MGame

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager

import app.banner.StatsView
import app.category.AnswerRecord
import app.category.Question
import app.challenge.WeeklyChallengeManager
import app.core.AppPreferences
import app.core.AppSettings
import app.core.AppUtils
import app.core.QuizDatabase
import app.core.TypefaceCache
import app.dialog.QuestionSheetDialog
import app.dialog.SettingsDialog
import app.dialog.UpgradeDialog
import app.quiz.FeedbackDialog
import app.ratings.RatingChartController
import app.ui.ImageFeedbackListener
import app.ui.ItemsDialog
import app.ui.PressFeedbackListener

import com.bumptech.glide.Glide

import com.selnevik.quizPro.R

import kotlinx.coroutines.launch

/**
 * View and interaction callbacks for the game screen.
 *
 * This class handles UI setup and user interaction.
 */
class GameScreen2(val logic: GameLogic, private var mDbHelper: QuizDatabase, private var cfg: AppPreferences) {

    /**
     * Filled from AppSettings by loadDisplaySettings and read when building question rows, so rows
     * built before setupViews use these defaults.
     */
    private var compactLayout = false
    private var smallText = false
    private var typeface: Typeface? = null
    /**
     * Created lazily by the first createRecentQuestionRow call and reused for every later row.
     */
    private var inflater: LayoutInflater? = null
    /**
     * Bound by bindRatingViews; the recent-question methods dereference it with !!, so they need
     * setupViews to have run first.
     */
    private var recentQuestionsHolder: LinearLayout? = null
    private var sideMenuButton: ImageView? = null

    /**
     * Created on the first Category Stats menu choice and then reused, so callers reading it see
     * null until that happens.
     */
    var categoryStats: StatsView? = null
        private set

    private val statsHelper = RatingChartController(logic)

    private var baseTime = cfg.userId
    /**
     * Starts as a raw 5 and is replaced by 5dp converted to pixels in loadDisplaySettings; with a
     * density of 2 that becomes 10.
     */
    private var padding = 5

    private var selectorDrawable = R.drawable.selected_gradient


    // -------------------------------------------------------------------------
    // Main menu
    // -------------------------------------------------------------------------

    private fun showMainMenu() {
        // Options are added conditionally, so their count varies. Signed in and online gives
        // Achievements, Ranking, Upgrade and Settings. Signed out and offline gives only Category
        // Stats and Settings.
        val options = ArrayList<String>()

        val pgs = logic.getPlayGames()
        if (pgs != null && pgs.isSignedIn()) {
            options.add(logic.act.getString(R.string.Achievements))
            options.add(logic.act.getString(R.string.Ranking))
        }

        if (AppSettings.isOffline) {
            options.add(logic.act.getString(R.string.CategoryStats))
        } else {
            options.add(logic.act.getString(R.string.Upgrade))
        }

        options.add(logic.act.getString(R.string.Settings))

        val items = options.toTypedArray()
        // The chosen index is mapped back to its label, and handleMenuSelection dispatches on that
        // localized text.
        ItemsDialog.show(logic.act, null, items, { index -> handleMenuSelection(items[index]) }, true)
    }

    // -------------------------------------------------------------------------
    // UI state updates
    // -------------------------------------------------------------------------

    private fun updateWeeklyChallengesVisibility() {
        val btn = logic.act.findViewById<TextView>(R.id.btnWeeklyChallenges)
        // The weekly-challenge button's visibility starts from whether a daily challenge date is
        // stored. The manager being disabled clears it, and debug builds force it on. The language
        // check comes last, so outside German or English the button stays hidden even in debug
        // builds.
        var show = AppUtils.isValidString(cfg.dailyChallengeDate)
        if (!WeeklyChallengeManager.HELPERS.isEnabled()) show = false
        if (AppUtils.isDebugMode()) {
            if (AppSettings.isFirstRun) show = true
        }
        if (AppUtils.isDebugMode()) {
            if (AppSettings.isVibrate) show = true
        }
        // debug builds always show the button
        if (AppUtils.isDebugMode()) {
            show = true
        }

        if (!AppSettings.isGermanOrEnglish) {
            show = false
        }

        if (show) btn.visibility = View.VISIBLE
        else btn.visibility = View.GONE
    }

    // -------------------------------------------------------------------------
    // Screen reload and initialization
    // -------------------------------------------------------------------------

    private fun reloadScreen() {
        setupViews()
    }

    // -------------------------------------------------------------------------
    // Chart display
    // -------------------------------------------------------------------------

    private fun addProgressCharts() {
        val container = logic.act.findViewById<LinearLayout>(R.id.llChartsHolderView)
        // Old chart views are cleared so that calling setupViews again, after an orientation
        // change or settings reload, does not stack a second chart layout.
        container.removeAllViews()

        val inflater = LayoutInflater.from(logic.act)
        val chartView: View = if (AppUtils.isLandscape(logic.act)) {
            inflater.inflate(R.layout.progress_charts_include_landscape, null)
        } else {
            inflater.inflate(R.layout.progress_charts_include_portrait, null)
        }

        container.addView(chartView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    // -------------------------------------------------------------------------
    // Recent questions
    // -------------------------------------------------------------------------

    private fun loadRecentQuestions() {
        // Only the 25 most recently played questions are fetched. The rows are built on the UI
        // thread because views may only be touched there.
        val recent = mDbHelper.getRecentlyPlayedQuestions(25)
        logic.act.runOnUiThread { addQuestionRows(recent) }
    }

    private fun addQuestionRows(recent: List<Question>) {
        for (q in recent) {
            recentQuestionsHolder!!.addView(createRecentQuestionRow(q))
        }
        // Visibility is recomputed once after the rows are added, even when the recent list is empty.
        updateWeeklyChallengesVisibility()
    }

    private fun createRecentQuestionRow(question: Question): View {
        // Rows are inflated with a null parent, so they take their size from the LayoutParams the
        // holder assigns when they are added.
        if (inflater == null) inflater = LayoutInflater.from(logic.act)

        val row = inflater!!.inflate(R.layout.row_recent_question, null) as ConstraintLayout
        val tvQuestion = row.findViewById<TextView>(R.id.txtQuestion)
        val tvAnswer = row.findViewById<TextView>(R.id.txtAnswer)

        val settings = AppSettings
        val backgroundColor: Int
        // Light theme uses black text on the light recent-question colour. Dark theme uses -0x1,
        // which is opaque white (0xFFFFFFFF), on the shared button colour. The chosen colour is
        // also the answer's resting colour when pressed.
        if (settings.isLightTheme) {
            tvQuestion.setTextColor(Color.BLACK)
            tvAnswer.setTextColor(Color.BLACK)
            backgroundColor = R.color.lt_btn_recentq
            tvAnswer.setBackgroundResource(R.color.lt_btn_recentq)
        } else {
            tvQuestion.setTextColor(-0x1)
            tvAnswer.setTextColor(-0x1)
            backgroundColor = R.color.button
            tvAnswer.setBackgroundResource(R.color.button)
        }

        tvQuestion.text = question.question
        tvAnswer.text = question.correctAnswer

        // Text size in dip: 12 on tiny phones and 14 elsewhere when not in compact layout. Compact
        // layout gets 18 only on big tablets and otherwise keeps the layout's size.
        if (!compactLayout) {
            if (smallText) {
                tvQuestion.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
                tvAnswer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
            } else {
                tvQuestion.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                tvAnswer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            }
        } else if (settings.isBigTablet) {
            tvQuestion.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            tvAnswer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        }

        tvQuestion.typeface = typeface
        tvAnswer.typeface = typeface

        // Tapping the answer opens the question's wiki link, while tapping elsewhere on the row
        // opens the question sheet below.
        tvAnswer.setOnTouchListener(
            PressFeedbackListener({ openWikiLink(logic.act, question) }, backgroundColor, selectorDrawable)
        )

        val imgQuestion = row.findViewById<ImageView>(R.id.imgQuestion)
        val imgAnswer = row.findViewById<ImageView>(R.id.imgAnswer)

        // For image questions, the question text is hidden and its image is shown. The unused
        // answer image gets height 0, which in ConstraintLayout means its size comes from its
        // constraints.
        if (question.isImage) {
            tvQuestion.visibility = View.INVISIBLE
            tvAnswer.visibility = View.VISIBLE
            imgQuestion.visibility = View.VISIBLE
            imgAnswer.visibility = View.INVISIBLE
            (imgAnswer.layoutParams as ConstraintLayout.LayoutParams).height = 0

            // The URL is the quiz.media system property, or its built-in default, joined by a
            // slash to the question field. A question stored as cat.jpg therefore loads from
            // <base>/cat.jpg.
            val imageUrl = System.getProperty("quiz.media", "https://images.example") + "/" + question.question
            // Glide rejects a destroyed activity, so the row is returned early without the image
            // load and without the row touch listener set at the end.
            if (logic.act.isDestroyed || logic.act.isFinishing) {
                return row
            }
            Glide.with(logic.act)
                .load(imageUrl)
                .centerCrop()
                .placeholder(R.drawable.placeholder_img)
                .into(imgQuestion)
        } else if (question.isImageReverse) {
            tvQuestion.visibility = View.VISIBLE
            tvAnswer.visibility = View.INVISIBLE
            imgQuestion.visibility = View.INVISIBLE
            imgAnswer.visibility = View.VISIBLE
            (imgQuestion.layoutParams as ConstraintLayout.LayoutParams).height = 0

            // Same URL scheme as above, but built from correctAnswer instead of the question text.
            val imageUrl = System.getProperty("quiz.media", "https://images.example") + "/" + question.correctAnswer
            if (logic.act.isDestroyed || logic.act.isFinishing) {
                return row
            }
            Glide.with(logic.act)
                .load(imageUrl)
                .fitCenter()
                .placeholder(R.drawable.placeholder_img)
                .into(imgAnswer)
        } else {
            tvQuestion.visibility = View.VISIBLE
            tvAnswer.visibility = View.VISIBLE
            imgQuestion.visibility = View.INVISIBLE
            imgAnswer.visibility = View.INVISIBLE
            (imgAnswer.layoutParams as ConstraintLayout.LayoutParams).height = 0
            (imgQuestion.layoutParams as ConstraintLayout.LayoutParams).height = 0
        }

        row.setOnTouchListener(
            PressFeedbackListener({ showQuestionDialog(question) }, Color.TRANSPARENT, R.drawable.selected_gradient)
        )
        return row
    }

    private fun reloadRecentQuestionsAsync() {
        // Existing rows are removed synchronously before the background load, so repeated reloads
        // replace the list instead of appending to it.
        recentQuestionsHolder!!.removeAllViews()
        logic.getDefaultScope().launch { loadRecentQuestions() }
    }

    // -------------------------------------------------------------------------
    // Achievements & Ranking
    // -------------------------------------------------------------------------

    private fun openAchievements() {
        // Reached only from the menu, which offers Achievements only when Play Games exists and is
        // signed in, so the !! holds on that path.
        logic.getPlayGames()!!.showAchievements()
    }

    private fun syncPlayerScore() {
        if (logic.getPlayGames() == null) return

        // Timer mode shows the progress leaderboard, and otherwise the rating leaderboard. A false
        // result triggers a sign-in whose success callback retries the same choice.
        val synced = if (AppSettings.isShowTimer) {
            logic.getPlayGames()!!.showProgressLeaderboard()
        } else {
            logic.getPlayGames()!!.showRatingLeaderboard()
        }

        if (!synced) {
            logic.getPlayGames()!!.signIn({
                if (AppSettings.isShowTimer) {
                    logic.getPlayGames()!!.showProgressLeaderboard()
                } else {
                    logic.getPlayGames()!!.showRatingLeaderboard()
                }
            }, null)
        }
    }

    // -------------------------------------------------------------------------
    // Menu actions
    // -------------------------------------------------------------------------

    private fun handleMenuSelection(selected: String) {
        // Matching is done on localized strings, so each label here must equal the one added in
        // showMainMenu. A label that matches none of them does nothing.
        if (selected == logic.act.getString(R.string.Achievements)) {
            openAchievements()
        } else if (selected == logic.act.getString(R.string.Ranking)) {
            openRanking()
        } else if (selected == logic.act.getString(R.string.CategoryStats)) {
            openCategoryStats()
        } else if (selected == logic.act.getString(R.string.Upgrade)) {
            openUpgradeDialog()
        } else if (selected == logic.act.getString(R.string.Settings)) {
            openSettings()
        }
    }

    // -------------------------------------------------------------------------
    // User interaction
    // -------------------------------------------------------------------------

    private fun showQuestionDialog(question: Question) {
        // Until all fitted ratings are fetched, the feedback dialog opens instead of the question
        // sheet.
        if (!cfg.wereAllFittedRatingsFetched()) {
            FeedbackDialog.showFeedbackDialog(logic.act, question)
            return
        }

        // debounce rapid double-taps
        if (System.currentTimeMillis() - (AppSettings.startTime) < 300) {
            return
        }

        val sheet = QuestionSheetDialog()
        val arg = Bundle()
        // The sheet receives only the question's cloud ID under the q_cloudID key.
        arg.putLong("q_cloudID", question.cloudId)
        sheet.setArguments(arg)
        val fm: FragmentManager = logic.act.supportFragmentManager
        sheet.show(fm, QuestionSheetDialog.TAG)
    }

    private fun openCategoryStats() {
        if (categoryStats == null) {
            categoryStats = StatsView(logic)
        }
        categoryStats?.show()
    }

    private fun openRanking() {
        syncPlayerScore()
    }

    // -------------------------------------------------------------------------
    // UI setup
    // -------------------------------------------------------------------------

    private fun setSideMenuListener() {
        val menuButton = sideMenuButton
        menuButton!!.setOnTouchListener(
            ImageFeedbackListener(
                { showMainMenu() },
                R.drawable.menu,
                R.drawable.menu_pressed
            )
        )
    }

    private fun loadDisplaySettings() {
        // Every layout-affecting field is refreshed here, so bindRatingViews and row creation must
        // run after this.
        padding = AppUtils.dpToPixelsCached(logic.act, 5)
        val settings = AppSettings
        compactLayout = settings.isPhoneLayout
        smallText = settings.isTinyPhone
        selectorDrawable = if (settings.isLightTheme) R.drawable.lt_selected_gradient else R.drawable.selected_gradient
        typeface = TypefaceCache.getRobotoRegularTypeface(logic.act)
    }

    private fun bindRatingViews() {
        val tvProgress = logic.act.findViewById<TextView>(R.id.txtRatingProgress)
        val tvLabel = logic.act.findViewById<TextView>(R.id.txtRatingLabel)
        val tvRating = logic.act.findViewById<TextView>(R.id.txtRatingText)
        val ratingContainer = logic.act.findViewById<View>(R.id.btnEloRating)
        val progressBar = logic.act.findViewById<View>(R.id.svProgress)
        // Both views are stored in fields. setSideMenuListener and the recent-question loader
        // depend on them, which is why bindRatingViews precedes them in setupViews.
        sideMenuButton = logic.act.findViewById<ImageView>(R.id.btnSideMenu)
        recentQuestionsHolder = logic.act.findViewById<LinearLayout>(R.id.llHolderRecentQuestions)

        if (!compactLayout) {
            recentQuestionsHolder!!.setPadding(padding, padding, padding, padding)
        }

        val ratingParams = ratingContainer.layoutParams as LinearLayout.LayoutParams
        // The rating panel is pushed below the game screen's top inset, and getGameScreen must be
        // non-null here.
        ratingParams.topMargin = logic.getGameScreen()!!.insetTop
        ratingContainer.layoutParams = ratingParams

        val settings = AppSettings
        val backgroundColor: Int
        if (settings.isLightTheme) {
            ratingContainer.setBackgroundResource(R.color.lt_btn_rating)
            backgroundColor = R.color.lt_btn_rating
        } else {
            ratingContainer.setBackgroundResource(R.color.button)
            backgroundColor = R.color.button
        }

        // Timer mode shows the progress score. Otherwise the formatted rating is shown, at 26sp
        // when it exceeds AnswerRecord.LOADER.getCeiling() and at 32sp when it does not.
        if (settings.isShowTimer) {
            tvLabel.text = logic.act.getString(R.string.ProgScore)
            tvProgress.text = settings.currentStats
        } else {
            tvLabel.text = logic.act.getString(R.string.Rating)
            tvProgress.text = settings.formatRating(settings.userRating)
            if (settings.userRating > AnswerRecord.LOADER.getCeiling()) tvProgress.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                26f
            )
            else tvProgress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32f)
        }

        tvRating.visibility = View.GONE
        sideMenuButton!!.visibility = View.VISIBLE

        val pressedColor = if (settings.isLightTheme) {
            R.drawable.lt_selected_gradient
        } else {
            R.color.selector
        }

        // Tapping the rating panel opens the same leaderboard flow as the Ranking menu item.
        ratingContainer.setOnTouchListener(
            PressFeedbackListener({ syncPlayerScore() }, backgroundColor, pressedColor)
        )

        val params = progressBar.layoutParams as LinearLayout.LayoutParams
        // Landscape hides the rating panel and pushes the progress view down by 60dp plus the top
        // inset; at density 2 with a 48px inset that is 168px. Portrait uses a plain 10dp.
        if (AppUtils.isLandscape(logic.act)) {
            ratingContainer.visibility = View.GONE
            val offset = AppUtils.dpToPixelsCached(logic.act, 60)
            params.topMargin = offset + logic.getGameScreen()!!.insetTop
        } else {
            ratingContainer.visibility = View.VISIBLE
            params.topMargin = AppUtils.dpToPixelsCached(logic.act, 10)
        }
    }

    private fun openSettings() {
        val dialog = SettingsDialog()
        // After every dismissal the logic refreshes. If review mode was on, it is switched off and
        // the whole screen is rebuilt.
        dialog.setOnDismissListener {
            logic.updateAfterSettings()
            val settings = AppSettings
            if (settings.isReviewMode) {
                settings.setReviewMode(false)
                reloadScreen()
            }
        }

        val fm: FragmentManager = logic.act.supportFragmentManager
        dialog.show(fm, SettingsDialog.getDialogTag())
    }

    fun openUpgradeDialog() {
        val upgradeDialog = UpgradeDialog()
        // The callback is empty, so nothing on this screen refreshes after the upgrade dialog.
        upgradeDialog.setCallback { }

        upgradeDialog.setCancelable(true)
        val fm: FragmentManager = logic.act.supportFragmentManager
        upgradeDialog.show(fm, UpgradeDialog.TAG)
    }

    fun setupViews() {
        // Order matters: charts are inflated first, and display settings are loaded before any
        // view binding. Rating views, including the menu button and recent-question holder, are
        // bound before their listeners and the async load use them.
        addProgressCharts()
        loadDisplaySettings()

        statsHelper.bindViews()
        statsHelper.resizeCharts()
        statsHelper.checkRatingDistribution()
        statsHelper.bindTabs()
        statsHelper.reselectMode()

        bindRatingViews()

        setSideMenuListener()
        statsHelper.showPercentProgress()
        statsHelper.showAverageEloRating()

        reloadRecentQuestionsAsync()
        setupWeeklyChallengeButton()
        statsHelper.requestRatingUpdate()
    }

    // -------------------------------------------------------------------------
    // Menu buttons
    // -------------------------------------------------------------------------

    fun setupWeeklyChallengeButton() {
        // The button is set up hidden. Its visibility is recomputed once the recent questions have
        // been added.
        val btn = logic.act.findViewById<TextView>(R.id.btnWeeklyChallenges)

        val bgColor: Int
        // Light theme uses the match-button colour and dark theme uses the shared button colour;
        // the same value is the resting colour in the press listener.
        if (AppSettings.isLightTheme) {
            bgColor = R.color.lt_btn_match
        } else {
            bgColor = R.color.button
        }

        if (AppSettings.isLightTheme) {
            btn.setBackgroundResource(bgColor)
        } else {
            btn.setBackgroundResource(bgColor)
        }

        // The pressed drawable comes from selectorDrawable, so it reflects the theme only after
        // loadDisplaySettings has run.
        btn.setOnTouchListener(PressFeedbackListener({
            WeeklyChallengeManager.HELPERS.open(logic)
        }, bgColor, selectorDrawable))
        btn.visibility = View.GONE
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    companion object {

        /**
         * Held in the companion object, so one value is shared by every instance; setTextScale is
         * its only writer shown.
         */
        private var textScale = 0.0

        /**
         * Opens the question's wiki URL in whatever app handles ACTION_VIEW. Empty or invalid
         * links do nothing. Any exception from parsing or launching, including a null activity
         * hitting the !!, is printed and swallowed.
         */
        fun openWikiLink(activity: Activity?, q: Question) {
            val link = q.wikiUrl
            AppUtils.logDebug("WIKI LINK $link")
            if (AppUtils.isValidString(link)) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                    activity!!.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        fun setTextScale(value: Double) {
            textScale = value
        }
    }
}
