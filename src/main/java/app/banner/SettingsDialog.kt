package app.banner

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.category.CountryNames
import app.category.DisplayMode
import app.category.RegionFlags
import app.core.AppPreferences
import app.core.AppSettings
import app.core.AppUtils
import app.core.PurchasePrompt
import app.core.QuizDatabase
import app.dialog.CountriesDialog
import app.dialog.ProvinceDialog
import app.ui.PressFeedbackListener
import com.selnevik.quizPro.R

/**
 * Builds nothing itself: initialize() must be called with the inflated settings layout before any
 * other member, because almost every method dereferences the fields below with !!.
 */
class SettingsDialog(private val activity: FragmentActivity){

    /**
     * Created in initialize(); every toggle reads its current value from here at click time
     * instead of caching it, so the check image always reflects the stored preference.
     */
    private var settings: AppPreferences? = null

    private var repeatRow: View? = null
    private var repeatLabel: TextView? = null
    private var repeatCheck: ImageView? = null

    private var stopRow: View? = null
    private var stopCheck: ImageView? = null
    private var stopLabel: TextView? = null

    private var imagesRow: View? = null
    private var imagesCheck: ImageView? = null
    private var imagesLabel: TextView? = null

    private var scoringRow: View? = null
    private var scoringCheck: ImageView? = null
    private var scoringLabel: TextView? = null

    private var numberRow: View? = null
    private var numberCheck: ImageView? = null
    private var numberLabel: TextView? = null

    private var resetRow: View? = null
    private var resetCheck: ImageView? = null
    private var resetLabel: TextView? = null

    private var soundRow: View? = null
    private var soundCheck: ImageView? = null
    private var soundLabel: TextView? = null

    private var themeRow: LinearLayout? = null
    private var themeCheck: ImageView? = null
    private var themeLabel: TextView? = null

    /**
     * Snapshot of the stored theme taken once in initialize(); setCheckImage picks gray or white
     * drawables from it, so toggling the theme row does not switch the drawable palette until
     * initialize() runs again.
     */
    private var theme = DisplayMode.Original

    /**
     * Set only when the friends option is switched on; nothing in this class clears it.
     */
    private var needsRefresh = false

    private var friendsRow: View? = null
    private var friendsCheck: ImageView? = null
    private var friendsLabel: TextView? = null

    // Region/Language views
    private var mainLayout: View? = null

    private var regionButton: TextView? = null
    private var languageButton: TextView? = null
    private var regionText: TextView? = null
    private var languageText: TextView? = null

    /**
     * Toggling also zeroes the prog score fetch time, mirrors the new value into
     * AppSettings.isAutoAdvance and sets isReviewMode, so these four writes must stay together.
     */
    private fun setupResetScore() {
        val isChecked = settings!!.isResetScoreAfterEachLevel()
        setCheckImage(isChecked, resetCheck!!)
        resetRow?.setOnClickListener { _ ->
            val checked = !settings!!.isResetScoreAfterEachLevel()
            settings!!.setResetScoreAfterEachLevel(checked)
            settings!!.setProgScoreFetchTime(0)
            AppSettings.isAutoAdvance = checked
            AppSettings.isReviewMode = true
            setCheckImage(checked, resetCheck!!)
        }
    }

    /**
     * Order matters: setupFriendsRow binds the friends views itself, so it must run before
     * applyTextColors in initialize() for the friends label to get its colour; setupRegionButtons
     * reads AppSettings.isLightTheme rather than the theme snapshot.
     */
    fun populateView(view: View) {
        setupSound()
        setupThemeToggle()
        setupRepeatAndStop()
        setupFriendsRow(view)
        setupIncludeImages()
        setupScoringMode(activity)
        setupNumberPlayed()
        setupResetScore()
        updateRegionText(settings!!.getCountryIso(), settings!!.province, activity)
        updateLanguageText()
        setupRegionButtons(activity)
    }

    /**
     * When not offline the row and its image are hidden, but the stored state is still applied and
     * the listener still attached; numberCheck must already be bound or the !! throws.
     */
    private fun setupNumberPlayed() {
        if (!AppSettings.isOffline) {
            numberRow?.visibility = View.GONE
            numberCheck?.visibility = View.GONE
        }

        val isChecked = settings!!.isNumberPlayedScreenPro()
        setCheckImage(isChecked, numberCheck!!)
        numberRow?.setOnClickListener { _ ->
            val checked = !settings!!.isNumberPlayedScreenPro()
            settings!!.setNumberPlayedScreenPro(checked)
            // The toggled value is mirrored into AppSettings.isExpertMode as well as persisted.
            AppSettings.isExpertMode = checked
            setCheckImage(checked, numberCheck!!)
        }
    }

    private fun setupSound() {
        val isChecked = settings!!.isUseSound()
        setCheckImage(isChecked, soundCheck!!)
        soundRow?.setOnClickListener { _ ->
            val checked = !settings!!.isUseSound()
            settings!!.setUseSound(checked)
            setCheckImage(checked, soundCheck!!)
        }
    }

    /**
     * The image is inverted relative to the preference: it shows checked when prog score is off.
     * Clicking while prog score is on turns it off and checks the image; otherwise
     * requestFriendsSelection decides whether a purchase prompt is needed first.
     */
    private fun setupScoringMode(act: FragmentActivity) {
        val isChecked = !settings!!.isUseProgScore()
        setCheckImage(isChecked, scoringCheck!!)
        scoringRow?.setOnClickListener { _ ->
            if (settings!!.isUseProgScore()) {
                applyFriendsCallback(false, act)
                setCheckImage(true, scoringCheck!!)
            } else {
                requestFriendsSelection(act)
            }
        }
    }

    /**
     * Only the phone layout gets the larger 18sp labels; friendsLabel is still null here unless
     * the device is offline, so its call is skipped by the safe call.
     */
    private fun applyTextSizes() {
        if (AppSettings.isPhoneLayout) {
            stopLabel?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            repeatLabel?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            soundLabel?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            themeLabel?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            friendsLabel?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            imagesLabel?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            scoringLabel?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            numberLabel?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            resetLabel?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        }
    }

    /**
     * The block runs when PurchasePrompt invokes it, and only then is prog score switched on and
     * the scoring image unchecked, keeping the inverted image convention of setupScoringMode.
     */
    private fun showPremiumPrompt(activity: FragmentActivity) {
        PurchasePrompt().showPrompt(activity) {
            scoringCheck?.let { updateCheckbox(false, it) }
            applyFriendsCallback(true, activity)
        }
    }

    private fun requestFriendsSelection(activity: FragmentActivity) {
        // Local copy lets the null check smart-cast; with null settings the else branch runs and
        // applyFriendsCallback's settings!! would throw.
        val settings = settings
        if (settings != null && settings.isOldVersionProgScore()) {
            showPremiumPrompt(activity)
        } else {
            applyFriendsCallback(true, activity)
            setCheckImage(false, scoringCheck!!)
        }
    }

    /**
     * Opens a QuizDatabase on each call to read the last stored value for the mode being entered:
     * enabling restores the practice score from lastProgScore and shows the timer, disabling hides
     * the timer and restores the user rating. Both branches set isReviewMode.
     */
    private fun applyFriendsCallback(isEnabled: Boolean, context: Context) {
        val dbAdapter = QuizDatabase(context)
        dbAdapter.open()
        if (isEnabled) {
            settings!!.setUseProgScore(true)
            val practice = AppSettings.getPracticeStats()
            practice.score = dbAdapter.lastProgScore
            AppSettings.setShowTimerFlag(true)
            AppSettings.isReviewMode = true
        } else {
            settings!!.setUseProgScore(false)
            AppSettings.setShowTimerFlag(false)
            AppSettings.isReviewMode = true
            AppSettings.setUserRating(dbAdapter.lastUserRating)
        }
    }

    /**
     * Thin forwarder to setCheckImage used by the purchase callback.
     */
    private fun updateCheckbox(isPerfectScore: Boolean, letsPlayCheck: ImageView) {
        setCheckImage(isPerfectScore, letsPlayCheck)
    }

    /**
     * Only when offline, the theme row gets a 5dp top margin; the cast assumes the row's parent is
     * a LinearLayout, otherwise it throws ClassCastException.
     */
    private fun adjustThemeRowMargin() {
        if (AppSettings.isOffline) {
            val params = themeRow!!.getLayoutParams() as LinearLayout.LayoutParams
            params.topMargin = AppUtils.dpToPixelsCached(activity, 5)
            themeRow!!.setLayoutParams(params)
        }
    }

    /**
     * Four drawables cover the two palettes: gray for the Light snapshot, white for every other
     * DisplayMode.
     */
    private fun setCheckImage(isChecked: Boolean, imageView: ImageView) {
        if (theme == DisplayMode.Light) {
            if (isChecked) {
                imageView.setImageResource(R.drawable.chk_gray_checked)
            } else {
                imageView.setImageResource(R.drawable.chk_gray_unchecked)
            }
        } else {
            if (isChecked) {
                imageView.setImageResource(R.drawable.chk_white_checked)
            } else {
                imageView.setImageResource(R.drawable.chk_white_unchecked)
            }
        }
    }

    private fun setupIncludeImages() {
        val isChecked = settings!!.isUseImages()
        setCheckImage(isChecked, imagesCheck!!)
        imagesRow?.setOnClickListener { _ ->
            val checked = !settings!!.isUseImages()
            settings!!.setUseImages(checked)
            AppSettings.isShowTips = checked
            setCheckImage(checked, imagesCheck!!)
        }
    }

    /**
     * Checked means light theme. The click picks the opposite of AppSettings.isLightTheme, updates
     * the image, then stores the mode both in AppSettings and preferences and raises the
     * theme-changed flag for code elsewhere to react.
     */
    private fun setupThemeToggle() {
        val isChecked = AppSettings.isLightTheme
        setCheckImage(isChecked, themeCheck!!)
        themeRow?.setOnClickListener { _ ->
            val mode = if (AppSettings.isLightTheme) DisplayMode.Original else DisplayMode.Light
            val checked = mode == DisplayMode.Light
            setCheckImage(checked, themeCheck!!)

            AppSettings.theme = mode
            settings!!.setTheme(mode)
            AppSettings.setThemeChanged(true)
        }
    }


    /**
     * When not offline both rows are hidden and the method returns early, leaving them without
     * images or listeners.
     */
    private fun setupRepeatAndStop() {
        if (!AppSettings.isOffline) {
            repeatRow?.visibility = View.GONE
            stopRow?.visibility = View.GONE
            return
        } else {
            repeatRow?.visibility = View.VISIBLE
            stopRow?.visibility = View.VISIBLE
        }

        // Initialize checkbox states
        setCheckImage(settings!!.isRepeatIncorrectQuestions(), repeatCheck!!)
        setCheckImage(settings!!.isStopAfterEach(), stopCheck!!)

        // Set click listeners
        repeatRow?.setOnClickListener {
            // The new state is derived from AppSettings.isPortrait, not from the stored preference
            // used for the initial image, then written back to both; it also clears the
            // all-questions-repeated-once flag.
            val isChecked = !AppSettings.isPortrait
            AppSettings.isPortrait = isChecked
            settings!!.setRepeatIncorrectQuestions(AppSettings.isPortrait)
            settings!!.setAllQuestionsRepeatedOnce(false)
            setCheckImage(isChecked, repeatCheck!!)
        }

        stopRow?.setOnClickListener {
            // Same pattern as repeat: AppSettings.isShowStats is flipped and persisted as the
            // stop-after-each preference.
            val isChecked = !AppSettings.isShowStats
            AppSettings.isShowStats = isChecked
            settings!!.setStopAfterEach(AppSettings.isShowStats)
            setCheckImage(isChecked, stopCheck!!)
        }
    }

    /**
     * Unlike the other rows, this one binds its own label and image, and only when offline;
     * otherwise the row is hidden and friendsLabel and friendsCheck stay null.
     */
    fun setupFriendsRow(view: View) {
        friendsRow = view.findViewById(R.id.llChkFriends)
        if (AppSettings.isOffline) {
            friendsRow?.visibility = View.VISIBLE
            friendsLabel = view.findViewById(R.id.txtChkFriends)
            friendsCheck = view.findViewById(R.id.imgChkFriends)
            if (AppSettings.isPhoneLayout) {
                friendsLabel?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            }

            val isChecked = settings!!.isUseFriends()
            setCheckImage(isChecked, friendsCheck!!)
            friendsRow?.setOnClickListener {
                // Shadows the outer isChecked; this one is the inverted stored value at click
                // time.
                val isChecked = !settings!!.isUseFriends()
                AppUtils.logDebug(
                    "]]] IS CHECKED " + isChecked )
                settings?.setUseFriends(isChecked)
                setCheckImage(isChecked, friendsCheck!!)

                if (isChecked) {
                    needsRefresh = true
                }
            }
        } else {
            friendsRow?.visibility = View.GONE
        }
    }

    /**
     * settings and theme must exist before bindViews and populateView, since the setup methods
     * read both; colours, sizes and margin are applied last to the views those methods made
     * visible.
     */
    fun initialize(view: View) {
        settings = AppPreferences(activity)
        theme = settings!!.getTheme()

        bindViews(view)
        populateView(view)
        applyTextColors()
        applyTextSizes()
        adjustThemeRowMargin()
    }

    /**
     * Binds every row except the friends row; the hard casts throw if the layout lacks any of
     * these ids.
     */
    fun bindViews(view: View) {
        repeatRow = view.findViewById(R.id.llRepeatIncorrect)
        stopRow = view.findViewById(R.id.llStopAfterEach)
        repeatLabel = view.findViewById<View>(R.id.txtRepeatIncorrect) as TextView
        stopLabel = view.findViewById<View>(R.id.txtStopAfterEach) as TextView
        repeatCheck = view.findViewById<View>(R.id.imgRepeatIncorrect) as ImageView
        stopCheck = view.findViewById<View>(R.id.imgStopAfterEach) as ImageView

        imagesRow = view.findViewById(R.id.llChkIncludeImages)
        imagesCheck = view.findViewById(R.id.imgChkIncludeImages)
        imagesLabel = view.findViewById<TextView>(R.id.txtChkIncludeImages)

        scoringRow = view.findViewById(R.id.llChkSwitchScoringMode)
        scoringCheck = view.findViewById(R.id.imgChkSwitchScoringMode)
        scoringLabel = view.findViewById<TextView>(R.id.txtChkSwitchScoringMode)

        numberRow = view.findViewById(R.id.llChkShowNumberPlayedScreen)
        numberCheck = view.findViewById<ImageView>(R.id.imgChkShowNumberPlayedScreen)
        numberLabel = view.findViewById<TextView>(R.id.txtChkShowNumberPlayedScreen)

        resetRow = view.findViewById(R.id.llChkResetScoreAfterEachLevel)
        resetCheck = view.findViewById<ImageView>(R.id.imgChkResetScoreAfterEachLevel)
        resetLabel = view.findViewById<TextView>(R.id.txtChkResetScoreAfterEachLevel)

        soundRow = view.findViewById(R.id.llChkSound)
        themeRow = view.findViewById(R.id.llChkTheme)
        soundLabel = view.findViewById<View>(R.id.txtChkSound) as TextView
        themeLabel = view.findViewById<View>(R.id.txtChkTheme) as TextView
        soundCheck = view.findViewById<View>(R.id.imgChkSound) as ImageView
        themeCheck = view.findViewById<View>(R.id.imgChkTheme) as ImageView

        mainLayout = view.findViewById(R.id.mainll1)

        regionButton = view.findViewById<View>(R.id.btnRegion) as TextView
        languageButton = view.findViewById<View>(R.id.btnLanguage) as TextView
        regionText = view.findViewById<View>(R.id.txtRegionText) as TextView
        languageText = view.findViewById<View>(R.id.txtLanguageText) as TextView
    }

    /**
     * Returns null until bindViews has run.
     */
    fun getScoringCheck(): ImageView? {
        return scoringCheck
    }

    /**
     * The two values are colour resource ids, passed to PressFeedbackListener as normal and
     * pressed backgrounds.
     */
    fun setupRegionButtons(act: FragmentActivity) {
        val btnBackgroundColor: Int
        val btnPressedColor: Int
        if (AppSettings.isLightTheme) {
            btnBackgroundColor = R.color.lt_question_sheet_button
            btnPressedColor = R.color.lt_button_pressed
        } else {
            btnBackgroundColor = R.color.button
            btnPressedColor = R.color.selector
        }

        regionButton?.setBackgroundResource(btnBackgroundColor)
        languageButton?.setBackgroundResource(btnBackgroundColor)

        // The region button opens the country picker with isAlsoRegion true, so a supported
        // country continues into the province picker; the final callback refreshes the region
        // text.
        regionButton?.setOnTouchListener(PressFeedbackListener({ _ ->
            // show picker dialog
            showLanguagePicker(act, true) { regionCode, province ->
                updateRegionText(regionCode, province, act)
            }
        }, btnBackgroundColor, btnPressedColor))

        languageButton?.setOnTouchListener(PressFeedbackListener({ _ ->
            PurchasePrompt().openLanguageSelection(act)
        }, btnBackgroundColor, btnPressedColor))
    }

    fun updateLanguageText() {
        val langName = AppSettings.languageName
        languageText?.text = langName
    }

    /**
     * Display text comes from formatRegion, so the shortening and province suffix live in one
     * place.
     */
    fun updateRegionText(myRegion: String, province: String, ctx: Context) {
        val spacer = formatRegion(ctx, myRegion, province)

        regionText?.text = spacer
    }

    /**
     * Light theme uses the light gradient and a themed text colour, any other theme the dark
     * gradient and white; the two buttons stay white in both.
     */
    fun applyTextColors() {

        val color: Int
        if (AppSettings.isLightTheme) {
            mainLayout?.setBackgroundResource(R.drawable.lt_gradient_weekly_challenge)
            color = ContextCompat.getColor(activity, R.color.lt_text_question)
        } else {
            mainLayout?.setBackgroundResource(R.drawable.gradient_question_sheet)
            color = Color.WHITE
        }
        repeatLabel?.setTextColor(color)
        stopLabel?.setTextColor(color)
        soundLabel?.setTextColor(color)
        themeLabel?.setTextColor(color)
        friendsLabel?.setTextColor(color)
        regionText?.setTextColor(color)
        languageText?.setTextColor(color)

        imagesLabel?.setTextColor(color)
        scoringLabel?.setTextColor(color)
        numberLabel?.setTextColor(color)
        resetLabel?.setTextColor(color)

        languageButton?.setTextColor(Color.WHITE)
        regionButton?.setTextColor(Color.WHITE)
    }

    companion object {

        private var TAG = "SettingsDialog"

        /**
         * The previous ISO code is read before it is overwritten so the flags can compare old and
         * new codes; each comparison that passes raises its own AppSettings flag.
         */
        fun saveRegion(cfg: AppPreferences, regionCode: String) {
            val wasReported = cfg.getCountryIso()
            cfg.setCountryIso(regionCode)
            cfg.markRegionDialogOpened()
            val flags = CountryNames.DefaultFlags
            if (flags.shouldShowRatingDialog(wasReported, regionCode)) {
                AppSettings.setRegionChanged(true)
            }
            if (flags.shouldRefresh(wasReported, regionCode)) {
                AppSettings.setPendingRefresh(true)
            }
        }

        /**
         * A null selection is stored as an empty province. The callback receives the country code
         * passed in, not anything chosen in this dialog, paired with the province.
         */
        fun showRegionPicker(
            region: String,
            act: FragmentActivity,
            onDoneSelectRegion: (String, String) -> Unit
        ) {
            val dialog = CountriesDialog().apply {
                setRegion(region)
                setOnDone { selected ->
                    val s = selected ?: ""
                    val conf = AppPreferences(act)
                    conf.setProvince(s)

                    // call back with the country code and the chosen province
                    onDoneSelectRegion(region, s)
                }
                setCancelable(true)
            }
            dialog.show(act.supportFragmentManager, ProvinceDialog.getProvinceTag())
        }

        /**
         * The chosen country is saved through saveRegion before any callback; a null selection
         * becomes an empty string and is still saved.
         */
        fun showLanguagePicker(
            act: FragmentActivity,
            isAlsoRegion: Boolean,
            onDoneSelectRegion: (String, String) -> Unit
        ) {
            val dialog = ProvinceDialog().apply {
                setOnDone { selected ->
                    val myRegion = selected ?: ""
                    val prefs = AppPreferences(act)
                    saveRegion(prefs, myRegion)

                    // Check if this is a supported region with regions to choose
                    if (isAlsoRegion && isRegionValid(myRegion, act)) {
                        showRegionPicker(myRegion, act, onDoneSelectRegion)
                    } else {
                        onDoneSelectRegion(myRegion, "")
                    }
                }
                setCancelable(true)
            }
            dialog.show(act.supportFragmentManager, ProvinceDialog.getCountriesTag())
        }

        /**
         * The result depends only on region.
         */
        fun isRegionValid(region: String, act: FragmentActivity): Boolean {
            return RegionFlags.INSTANCE.isSupportedRegion(region)
        }

        /**
         * Starts from the localized country name, shortening exactly two names. If the province
         * and its looked-up name are both valid the name is appended, so a lookup returning P for
         * the United Kingdom yields "UK - P"; otherwise the country name is returned alone.
         */
        fun formatRegion(ctx: Context, myRegion: String, province: String?): String {
            val countryNames = CountryNames(ctx)
            var spacer = countryNames.getCountryName(myRegion)
            if (spacer == "United States of America") {
                spacer = "USA"
            } else if (spacer == "United Kingdom") {
                spacer = "UK"
            }

            if (AppUtils.isValidString(province)) {
                if (AppUtils.isValidString(
                        RegionFlags.INSTANCE.getProvinceName(
                            myRegion,
                            province!!,
                            false
                        )
                    )
                ) {
                    spacer += " - " + RegionFlags.INSTANCE.getProvinceName(myRegion, province, false)
                }
            }
            return spacer
        }
    }
}
