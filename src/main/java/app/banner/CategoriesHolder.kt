/*
 * Builds a panel of per-category answer statistics, one inflated row per broad category. The panel
 * sits either in the game's info layout as a pickable menu, or in a caller-supplied LinearLayout
 * as a read-only list. Tallies are read from the question database on the logic's default
 * coroutine scope, cached in AppSettings.wordList, and turned into rows on the UI thread. Row
 * text, the proportional percentage bar and theme colours come from companion functions that can
 * also refresh a single row by themselves. show and hide fade the panel and swap the info view's
 * click handler, and tapping a row hides the panel and starts or ends category play.
 */
package app.banner

import app.category.Category
import app.category.Category.BroadCategory
import app.category.AnswerCounter
import app.category.CategoryTally
import app.core.AppSettings
import app.core.AppUtils
import app.core.QuizDatabase
import app.ui.BlobBackground
import app.ui.BlobLayerView
import app.ui.FadeHelper
import android.app.Activity
import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import com.selnevik.quiz.MGame.GameLogic
import com.selnevik.quizPro.R

import kotlinx.coroutines.launch
import kotlin.math.floor

class CategoriesHolder {

    /**
     * Menu mode: replaces the info layout's contents with a fresh holder, makes rows clickable,
     * hides percentages and starts loading at once; until show is called, a tap on the info view
     * only hides the panel.
     */
    constructor(logic: GameLogic, listener: ((Any?) -> Unit)?) {
        this.logic = logic
        this.listener = listener
        inflater = LayoutInflater.from(logic.getActivity())

        inflateHolder()
        this.rowMarginTop = AppUtils.dpToPixelsCached(logic.getActivity(), 10)
        paddingPx = AppUtils.dpToPixelsCached(logic.getActivity(), 25)
        rowClickEnabled = true
        showPercentages = false
        // Load data asynchronously
        this.loadCategories(categoriesContainerLayout)
        // Paints infoLayout, which inflateHolder has just taken from the logic, with the
        // background for the current theme.
        applyTheme()

    }

    /**
     * Embedded mode: rows go into llHolder, createRow decides whether they react to taps, and
     * counts show wrong over total unless the device is a small phone. No holder is inflated and
     * no listener is kept, so infoLayout and infoView stay null; rows are loaded only when
     * AppSettings.isOffline is set, otherwise llHolder is left as given.
     */
    constructor(logic: GameLogic, llHolder: LinearLayout, createRow: Boolean) {
        this.logic = logic
        inflater = LayoutInflater.from(logic.getActivity())
        categoriesContainerLayout = llHolder
        this.rowMarginTop = AppUtils.dpToPixelsCached(logic.getActivity(), 10)
        paddingPx = AppUtils.dpToPixelsCached(logic.getActivity(), 25)
        rowClickEnabled = createRow
        showPercentages = true
        if (AppSettings.isSmallPhone) {
            showPercentages = false
        }

        if (AppSettings.isOffline) {
            llHolder.visibility = View.VISIBLE
            this.loadCategories(categoriesContainerLayout)
        }
    }

    val logic: GameLogic
    private var categoriesContainerLayout: LinearLayout? = null
    private var listener: ((Any?) -> Unit)? = null

    private lateinit var holderView: View
    private var infoLayout: LinearLayout? = null
    private var infoView: View? = null
    private var headerTextView: TextView? = null
    private var isPanelVisible = false
    /**
     * Used by inflateHolder when adding the holder view: full width, height wrapping its content.
     */
    private val layoutParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    private lateinit var inflater: LayoutInflater
    /**
     * Gap above each row, 10 dp in pixels, applied per row in createRow.
     */
    private var rowMarginTop: Int = 0
    /**
     * Set to 25 dp in pixels by both constructors; inflateHolder passes it as the top and bottom
     * padding of holderView.
     */
    private var paddingPx: Int = 0
    /**
     * Decides in createRow whether a row gets a click listener.
     */
    private var rowClickEnabled: Boolean = true
    /**
     * Chooses the count format passed to fillRow and updateRow.
     */
    private var showPercentages: Boolean = false


    /**
     * Clears the container first so a reload never duplicates rows, then reads tallies off the UI
     * thread; the container must be non-null or the !! throws before anything is launched.
     */
    private fun loadCategories(categoriesContainerLayout: LinearLayout?) {

        categoriesContainerLayout!!.removeAllViews()

        logic.getDefaultScope().launch {
            val cl = fillCategoryList()
            refreshCategories(cl)
        }
    }

    /**
     * Called from the coroutine; views may only change on the main thread, so row building is
     * posted there.
     */
    private fun refreshCategories(cl: List<AnswerCounter>) {
        logic.getActivity().runOnUiThread {
            addCategoryRows(cl)
        }
    }

    /**
     * Reads the database only when the cached AppSettings.wordList is null or empty; otherwise
     * every holder reuses the same list, so new stats appear only after something clears that
     * cache. The unchecked cast relies on the cache holding AnswerCounter items, as
     * loadCategoryList returns.
     */
    private fun fillCategoryList(): List<AnswerCounter> {
        if (AppSettings.wordList == null || (AppSettings.wordList?.isEmpty() == true)) {
            AppSettings.wordList = loadCategoryList(logic.getQuestionDb()!!)
        }
        @Suppress("UNCHECKED_CAST")
        return AppSettings.wordList as List<AnswerCounter>
    }

    companion object {
        /**
         * Applies theme colours to one row's views on the UI thread, then fills its text and bar
         * through updateRow. The percentage views are looked up as nullable, so a row layout
         * without them still works.
         */
        private fun fillRow(data: AnswerCounter, logic: Activity, categoryRow: View, goToExplainMode: Boolean, showPercentages: Boolean) {
            val txtCategory = categoryRow.findViewById<View>(R.id.txtCategory) as TextView
            val txtCount = categoryRow.findViewById<View>(R.id.txtCategoryCount) as TextView
            val txtPercentage = categoryRow.findViewById<View>(R.id.txtPercentage) as TextView
            val vPercentage = categoryRow.findViewById<View?>(R.id.vPercentage)
            val rlPercentage = categoryRow.findViewById<View?>(R.id.rlPercentage)
            logic.runOnUiThread {
                if (AppSettings.isLightTheme) {
                    txtCategory.setTextColor(Color.WHITE)
                    txtCount.setTextColor(Color.DKGRAY)
                    txtPercentage.setTextColor(Color.WHITE)
                    vPercentage?.setBackgroundResource(R.color.lt_percentage_color)
                    txtCategory.setBackgroundResource(R.color.lt_btn_match)
                    rlPercentage?.setBackgroundResource(R.color.lt_perc_background_color)
                } else {
                    txtCategory.setTextColor(Color.WHITE)
                    txtCount.setTextColor(Color.WHITE)
                    txtPercentage.setTextColor(Color.WHITE)
                    txtCategory.setBackgroundResource(R.color.button)
                    vPercentage?.setBackgroundResource(R.color.percentage_color)
                    rlPercentage?.setBackgroundResource(R.color.button)
                }
            }

            updateRow(data, logic, categoryRow, goToExplainMode, showPercentages)
        }



        /**
         * Produces exactly one AnswerCounter per BroadCategory value, in enum declaration order,
         * letting CategoryTally.tallyFor pick each category's figures out of the raw list.
         */
        fun fillAllCategories(list: ArrayList<CategoryTally>): ArrayList<AnswerCounter> {
            val resultList = ArrayList<AnswerCounter>()

            for (category in BroadCategory.values()) {
                resultList.add(
                    CategoryTally.tallyFor(list, category)
                )
            }

            return resultList
        }

        /**
         * The region tally is appended to the list from getCategoryStats, in place, only when it
         * has at least one hit and isOOCountry is false; fillAllCategories then expands the stats
         * to the full category set.
         */
        fun loadCategoryList(dbHelper: QuizDatabase): ArrayList<AnswerCounter> {
            val categoryListFromStats = dbHelper.getCategoryStats(AppSettings.language)
            val regionStats = loadRegionCategory(dbHelper)
            if (regionStats.hits > 0 && !AppSettings.isOOCountry) {
                categoryListFromStats.add(regionStats)
            }

            return fillAllCategories(categoryListFromStats)
        }

        /**
         * Region figures are keyed by both the current language and the country setting.
         */
        fun loadRegionCategory(dbHelper: QuizDatabase): CategoryTally {
            val countryCode = AppSettings.country
            val lang = AppSettings.language
            return dbHelper.getRegionStats(lang, countryCode)
        }

        /**
         * Computes all strings on the calling thread and posts only the view updates, so it can
         * run from a background thread as loadRow does. Every view lookup tolerates null, so a
         * null row changes nothing.
         */
        fun updateRow(
            cat: AnswerCounter, act: Activity, categoryRow: View?, goToExplainMode: Boolean,
            showPercentages: Boolean
        ) {
            val txtCategory = categoryRow?.findViewById<TextView?>(R.id.txtCategory)
            val txtCount = categoryRow?.findViewById<TextView?>(R.id.txtCategoryCount)
            val txtPercentage = categoryRow?.findViewById<TextView?>(R.id.txtPercentage)
            val vPercentage = categoryRow?.findViewById<View?>(R.id.vPercentage)
            val rlPercentage = categoryRow?.findViewById<View?>(R.id.rlPercentage)


            val totalCount = cat.total

            // Correct answers are total minus wrong, clamped at zero: total 40 with wrong 12 gives
            // 28, total 40 with wrong 45 gives 0.
            var rightCnt = totalCount - cat.wrong
            if (rightCnt < 0) {
                rightCnt = 0
            }

            val percentage = cat.accuracy

            val strPercent = "$percentage%"


            // With percentages the count reads "(wrong / total)" with wrong capped at total, so
            // wrong 7 and total 5 shows "(5 / 5)"; without them only the clamped correct count is
            // shown, e.g. "(28)".
            val mCount =
                if (showPercentages) {
                    val f = cat.wrong

                    "(${if (f > totalCount) totalCount else f} / $totalCount)"

                } else {

                    "($rightCnt)"
                }


            act.runOnUiThread {
                txtCategory?.text = Category.helper.getLabel(act, cat.level)
                txtPercentage?.text = strPercent

                txtCount?.text = mCount

                var percCorrect = percentage

                // Explain mode halves the bar, rounding down (accuracy 75 gives 37), and replaces
                // the count with the Explain label.
                if (goToExplainMode) {
                    percCorrect = floor(percCorrect / 2.0).toInt()
                    txtCount?.text = act.getString(R.string.Explain)

                }

                // The bar width is the percentage taken as dp, so 100% draws a 100 dp bar, or 50
                // dp in explain mode.
                val params = RelativeLayout.LayoutParams(AppUtils.dpToPixelsCached(act, percCorrect), ViewGroup.LayoutParams.MATCH_PARENT)

                vPercentage?.layoutParams = params

                // The bar container is made invisible rather than gone when there are no wrong
                // answers, so the row keeps its space; explain mode always shows it.
                if (cat.wrong < 1 && !goToExplainMode) {
                    rlPercentage?.visibility = View.INVISIBLE
                } else {
                    rlPercentage?.visibility = View.VISIBLE
                }

            }
        }

        /**
         * Rebuilds one row from fresh database counts on a background thread. Region reads the
         * combined region stats; every other category runs three count queries for the current
         * language. questionDb must be non-null.
         */
        fun loadRow(
            category: BroadCategory?, act: Activity, questionDb: QuizDatabase?, categoryRow: View?,
            goToExplainMode: Boolean, showPercentages: Boolean
        ) {
            AppUtils.runInBackground {
                val rightCnt: Int
                val wrongCnt: Int
                val playCount: Int
                if (category == BroadCategory.Region) {
                    val stats = questionDb!!.getRegionStats(AppSettings.language, AppSettings.country)
                    playCount = stats.hits
                    wrongCnt = stats.misses
                    rightCnt = stats.points
                } else {
                    playCount = questionDb!!.countCloudIds(category, AppSettings.language)
                    val failCnt = questionDb.countFail(category, AppSettings.language)
                    rightCnt = questionDb.countSuccess(category, AppSettings.language)
                    // failed plus successful answers
                    wrongCnt = failCnt + rightCnt
                }
                // The assembled counter goes through the same updateRow path as cached rows, so
                // display rules stay identical.
                val data = AnswerCounter()
                data.level = category
                data.total = playCount
                data.wrong = wrongCnt
                data.correct = rightCnt

                updateRow(data, act, categoryRow, goToExplainMode, showPercentages)
            }
        }


    }

    /**
     * Other and Any never get a row; Region is dropped for isOOCountry users or when it has fewer
     * than 25 plays, so a total of 24 is skipped and 25 is shown. The header becomes visible only
     * after all rows are added.
     */
    private fun addCategoryRows(categoryList: List<AnswerCounter>) {
        for (data in categoryList) {
            if (data.level != BroadCategory.Other && data.level != BroadCategory.Any) {

                if ((data.level == BroadCategory.Region && AppSettings.isOOCountry)
                    || (data.level == BroadCategory.Region && data.total < 25)
                ) {
                    continue
                }

                val categoryRow = createRow(data)
                categoriesContainerLayout!!.addView(categoryRow)
            }
        }
        headerTextView?.visibility = View.VISIBLE
    }

    /**
     * Each row gets its own layout params with the top margin; the click listener is attached only
     * when rowClickEnabled is set, and it captures that row's data.
     */
    private fun createRow(data: AnswerCounter): View {
        val categoryRow = inflater.inflate(R.layout.categories_row, null)

        fillRow(data, logic.getActivity(), categoryRow, false, showPercentages)
        if (rowClickEnabled) {
            categoryRow.setOnClickListener { onRowClick(data, it) }
        }
        categoryRow.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = rowMarginTop }
        return categoryRow
    }

    /**
     * Needs inflater and logic set beforehand. Replaces whatever the info layout holds with the
     * freshly inflated holder and points categoriesContainerLayout at the holder's inner list.
     */
    private fun inflateHolder() {
        holderView = inflater.inflate(R.layout.categories_holder, null)
        headerTextView = holderView.findViewById<View>(R.id.txtHeader) as TextView

        infoLayout = logic.getInfoLayout()
        infoLayout?.removeAllViews()
        infoLayout?.addView(holderView, layoutParams)

        categoriesContainerLayout = holderView.findViewById<View>(R.id.llCategoriesHolder) as LinearLayout

        infoView = logic.getInfoView()
        // This first handler hides the panel without notifying the listener; show later replaces
        // it.
        infoView?.setOnClickListener { onToggleClick(it) }

        val mainScrollView: ScrollView = holderView.findViewById(R.id.svCats)

        // The scroll view is kept inside the screen insets plus 10 dp on every side; getGameScreen
        // must be non-null.
        var margin = AppUtils.dpToPixelsCached(logic.getActivity(), 10)
        val mainParams = mainScrollView.layoutParams as RelativeLayout.LayoutParams
        mainParams.topMargin = logic.getGameScreen()!!.insetTop + margin
        mainParams.bottomMargin = logic.getGameScreen()!!.insetBottom + margin
        mainParams.leftMargin = logic.getGameScreen()!!.insetLeft + margin
        mainParams.rightMargin = logic.getGameScreen()!!.insetRight + margin
        mainScrollView.layoutParams = mainParams

        // Horizontal padding depends on device class: big tablets get 70 dp, or 180 dp in
        // landscape; phone layouts get 50 dp, or 150 dp in landscape. Other devices keep the
        // layout's own padding and text size.
        headerTextView?.apply {
            when {
                AppSettings.isBigTablet -> {
                    margin = AppUtils.dpToPixelsCached(logic.getActivity(), 70)
                    if (AppUtils.isLandscape(logic.getActivity())) {
                        margin = AppUtils.dpToPixelsCached(logic.getActivity(), 180)
                    }
                    holderView.setPadding(margin, paddingPx, margin, paddingPx)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                }

                AppSettings.isPhoneLayout -> {
                    margin = if (AppUtils.isLandscape(logic.getActivity())) {
                        AppUtils.dpToPixelsCached(logic.getActivity(), 150)
                    } else {
                        AppUtils.dpToPixelsCached(logic.getActivity(), 50)
                    }
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                    holderView.setPadding(margin, paddingPx, margin, paddingPx)
                }
            }

            if (AppSettings.isLightTheme) {
                setTextColor(Color.GRAY)
            } else {
                setTextColor(Color.WHITE)
            }
        }
    }

    /**
     * Gives the tapped row a theme-dependent pressed colour before the panel fades out.
     */
    private fun onRowClick(data: AnswerCounter, view: View) {
        if (AppSettings.isLightTheme) {
             view.setBackgroundResource(R.color.lt_btn_rating)
        }else{
             view.setBackgroundResource(R.color.button)
        }

        selectCategory(data.level)
    }

    /** Swallows clicks while the panel is hidden. */
    private fun ignoreClick(view: View) {
    }

    /**
     * Bound by show: closing through the info view hides the panel and calls the listener with
     * null.
     */
    private fun onToggleClose(view: View) {
        hide()
        listener?.invoke(null)
    }

    private fun onToggleClick(view: View) {
        hide()
    }

    /**
     * A null level ends category mode instead of starting a game; the panel is hidden first in
     * both cases.
     */
    private fun selectCategory(cat: BroadCategory?) {
        hide()
        if (cat != null) {
            logic.startCategoryGame(cat)
        } else {
            logic.endCategoryMode()
        }
    }

    /**
     * Fades both views out over 400 ms and sets the info view's handler to a no-op, so later taps
     * do nothing until show; infoView must be non-null.
     */
    fun hide() {
        FadeHelper.hideWithFadeOut(infoLayout, 400)
        FadeHelper.hideWithFadeOut(infoView, 400)
        isPanelVisible = false
        clearToggleListener()
    }

    private fun bindToggleClose() {
        infoView!!.setOnClickListener { onToggleClose(it) }
    }

    private fun clearToggleListener() {
        infoView!!.setOnClickListener { ignoreClick(it) }
    }

    /**
     * Fades in over 600 ms, then binds the close handler so the next info-view tap hides the panel
     * and notifies the listener.
     */
    fun show() {
        FadeHelper.showWithFadeIn(infoLayout, 600)
        FadeHelper.showWithFadeIn(infoView, 600)
        isPanelVisible = true
        bindToggleClose()
    }

    fun isShown(): Boolean {
        return isPanelVisible
    }

    /**
     * Light theme uses the blob layer background and dark theme the blob background, both applied
     * to infoLayout.
     */
    fun applyTheme() {
        val fl = infoLayout
        if (AppSettings.isLightTheme) {
            BlobLayerView.Factory.applyBackground(logic.getActivity(), fl)
        } else {
            BlobBackground.companion.applyBackground(logic.getActivity(), fl)
        }
    }

}
