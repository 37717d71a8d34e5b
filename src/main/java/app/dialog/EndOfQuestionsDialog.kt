/*
 * Shows an end-of-level results dialog with the player's average rating and its change from the
 * previous level, an optional timed highscore with a percentile rank, and the best and worst broad
 * categories by accuracy. The host configures it before it is shown, using setLevel, setHighscore,
 * computePercentile and the two callback setters, because the view-creation path reads these
 * fields. Rating text is read from QuizDatabase on a background thread and posted back to the UI
 * thread, and category stats are read on an IO scope and then shown on the main scope. Sharing
 * hides the buttons, shows the app icon and name, captures the root view as a PNG in app storage,
 * and offers it through a FileProvider chooser.
 */
package app.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.banner.CategoriesHolder
import app.category.Category
import app.category.Category.BroadCategory
import app.core.AppSettings
import app.core.AppUtils
import app.core.QuizDatabase
import app.core.TypefaceCache
import app.ui.PressFeedbackListener
import com.selnevik.quizPro.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class EndOfQuestionsDialog : DialogFragment() {
    /**
     * Called with null from onDismiss whenever the dialog goes away, including after onDone has
     * fired.
     */
    private var onDismiss: ((Bundle?) -> Unit)? = null
    /**
     * Called first by dismissWithResult with the result bundle, before the dismiss that triggers
     * onDismiss.
     */
    private var onDone: ((Bundle?) -> Unit)? = null

    companion object {
        private var tag = "DialogEndOfQuestions"

        fun getTag(): String {
            return tag
        }
    }

    /**
     * Shared by both scopes so that a failing launch is printed instead of crashing the app.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        throwable.printStackTrace()
    }

    /**
     * Both scopes are created in onCreate and cancelled in onDestroy, so their launches end with
     * the fragment.
     */
    private var mainScope: CoroutineScope? = null
    private var ioScope: CoroutineScope? = null

    //region Views
    private var rootView: View? = null
    private var btnContinue: LinearLayout? = null
    private var txtContinue: TextView? = null
    private var txtShare: TextView? = null
    private var imgTryAgain: ImageView? = null
    private var imgShare: ImageView? = null
    private var btnShare: LinearLayout? = null
    private var imgAppIcon: ImageView? = null
    private var txtAppName: TextView? = null
    private var txtHeader: TextView? = null
    private var txtHeaderHighscore: TextView? = null
    private var txtHighscore: TextView? = null
    private var txtHeaderAverageElo: TextView? = null
    private var txtAverageElo: TextView? = null
    private var txtHeaderBestCategory: TextView? = null
    private var txtBestCategory: TextView? = null
    private var txtHeaderWorstCategory: TextView? = null
    private var txtWorstCategory: TextView? = null
    //endregion

    private var currentLevel = -1
    /**
     * Set through setHighscore; printed as-is in loadElo while the timer setting is on.
     */
    private var highscore = -1
    /**
     * Stays at -1 unless computePercentile runs, and loadElo then omits the "Top" suffix.
     */
    private var percentile = -1

    private val activityResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {

            }
        }

    /**
     * Runs on ioScope from onCreateView, so the database read stays off the main thread, and only
     * the final UI update is sent to mainScope.
     */
    private fun loadStats() {
        val sp = QuizDatabase(requireContext())
        sp.open()
        val answerCounters = CategoriesHolder.loadCategoryList(sp)
        var bestCategory: BroadCategory? = null
        var worstCategory: BroadCategory? = null
        var maxPercent = 0
        var minPercent = 100
        for (ac in answerCounters) {
            // Other, Any and Region are skipped, so they are never reported as best or worst.
            if (ac.level != BroadCategory.Other
                && ac.level != BroadCategory.Any
                && ac.level != BroadCategory.Region
            ) {
                // Each category is compared against both the maximum and the minimum. Ties keep
                // the earlier category.
                if (ac.accuracy > maxPercent) {
                    bestCategory = ac.level
                    maxPercent = ac.accuracy
                }
                if (ac.accuracy < minPercent) {
                    worstCategory = ac.level
                    minPercent = ac.accuracy
                }
            }
        }
        mainScope?.launch {
            showCategories(bestCategory, worstCategory, minPercent, maxPercent)
        }
    }

    /**
     * Reached only through restartCapture's delayed runnable, after the buttons are hidden, so the
     * captured image shows the app icon and name instead. Saving and sharing run on the background
     * thread, and the buttons are shown again on the main thread only when a bitmap was produced.
     */
    private fun captureBitmapAsync() {
        AppUtils.runInBackground {
            val v = getRootView()!!
            val bitmap = AppUtils.viewToBitmap(v)
            if (bitmap != null) {
                saveAndShare(bitmap)
                requireActivity().runOnUiThread {
                    Handler(Looper.getMainLooper()).post {
                        setButtonsVisible(true)
                    }
                }
            }
        }
    }

    /**
     * Sets a fixed header size per device class, falling back to 20 dip. applyLayoutSizes runs
     * later in onCreateView and gives the same header a uniform auto-size range.
     */
    private fun applyTextSizes() {
        val type = AppSettings.getDeviceType()
        txtHeader?.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP, when (type) {
                AppSettings.DeviceType.TinyPhone -> {
                    18F
                }

                AppSettings.DeviceType.SmallPhone -> {
                    19F
                }

                AppSettings.DeviceType.Phone -> {
                    20F
                }

                AppSettings.DeviceType.Tablet -> {
                    24F
                }

                AppSettings.DeviceType.BigTablet -> {
                    26F
                }

                else -> {
                    20F
                }
            }
        )
    }

    private fun updateHeader() {
        // A level of 1 or more gives "<level label> <LevelComplete2>". The default of -1, or 0,
        // gives the generic end-of-questions text.
        if (currentLevel > 0) {
            txtHeader?.text = getLevelLabel() + " " + requireContext().getString(
                R.string.LevelComplete2
            )
        } else txtHeader?.text = requireContext().getString(R.string.EndOfQuestions)
    }

    /**
     * Turns a rank into a percentage of participants, rounded to a whole number and raised to at
     * least 1. For example, rank 10 of 200 gives 5, and rank 1 of 1000 gives 0.1 before rounding
     * and ends up as 1.
     */
    fun computePercentile(participants: Int, currentRank: Int) {
        percentile = AppUtils.roundDouble(
            currentRank * 100.0 / participants, 0
        ).toInt()
        if (percentile < 1) {
            percentile = 1
        }
    }

    //region Share
    private fun saveAndShare(image: Bitmap) {
        saveBitmap(image)
        shareImage()
    }

    private val imageDir = "images"
    private val imageFileName = "image.png"

    /**
     * Writes to the same images/image.png under filesDir on every share, replacing the previous
     * capture, and shareImage reads back exactly that path.
     */
    private fun saveBitmap(image: Bitmap) {
        try {
            val cachePath = File(requireActivity().filesDir, imageDir)
            // mkdirs is needed on first use because FileOutputStream cannot create missing parent
            // directories.
            cachePath.mkdirs() // don't forget to make the directory
            val imagePath = File("$cachePath/$imageFileName")
            val stream = FileOutputStream(imagePath.absolutePath)
            image.compress(Bitmap.CompressFormat.PNG, 100, stream)
            stream.close()
        } catch (i: IOException) {
            i.printStackTrace()
        }
    }


    private fun shareImage() {
        val cachePath = File(requireActivity().filesDir, imageDir)
        val path = File("$cachePath/$imageFileName")
        // The FileProvider authority is the app's package name, so the provider declared in the
        // manifest has to use that authority for this lookup to succeed.
        val contentUri = FileProvider.getUriForFile(
            requireContext(), requireContext().packageName, path
        )
            ?: return
        val shareIntent = Intent(Intent.ACTION_SEND)
        // The grant flags let the app picked in the chooser open the content Uri without direct
        // file access.
        shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
        shareIntent.setDataAndType(contentUri, "image/png")
        val cIntent = Intent.createChooser(
            shareIntent, getString(R.string.ShareHighscore)
        )
        activityResult.launch(cIntent)
    }
    //endregion

    private val showDelayed = Runnable { if (isAdded) this.captureBitmapAsync() }

    //region Control Actions
    fun restartCapture() {
        setButtonsVisible(false)
        // The delay gives the layout a chance to redraw with the icon, the name and the new
        // background before the view is turned into a bitmap.
        Handler(Looper.getMainLooper()).postDelayed(showDelayed, 200)
    }

    fun onContinue() {
        // The "ondone" flag lets the onDone receiver tell a continue action apart from the null
        // bundle that onDismiss passes.
        val res = Bundle()
        res.putBoolean("ondone", true)
        dismissWithResult(res)
    }
    //endregion

    fun bindClickListeners() {
        btnShare!!.setOnTouchListener(
            PressFeedbackListener(
                { restartCapture() },
                0,
                R.color.selector
            )
        )
        btnContinue!!.setOnTouchListener(
            PressFeedbackListener(
                { onContinue() },
                0,
                R.color.selector
            )
        )
    }

    /**
     * Sets the initial results background, which setButtonsVisible(true) restores after a capture.
     */
    fun applyColors() {
        val root = rootView
        root?.setBackgroundResource(R.color.bg_om_results)
        txtAverageElo?.setTextColor(Color.WHITE)
        txtHeaderAverageElo?.setTextColor(Color.WHITE)
        txtHighscore?.setTextColor(Color.WHITE)
        txtHeaderHighscore?.setTextColor(Color.WHITE)

        txtContinue?.setTextColor(Color.WHITE)
        txtShare?.setTextColor(Color.WHITE)
        imgShare?.setImageResource(R.drawable.share)
        imgTryAgain?.setImageResource(R.drawable.icon_fwd)
    }

    fun applyRegularFont(tv: TextView?) {
        val ctx: Context = requireContext()
        val typeface = TypefaceCache.getRobotoRegularTypeface(ctx)
        if (typeface != null && tv != null) {
            tv.typeface = typeface
        }
    }

    fun applyBoldFont(tv: TextView?) {
        val ctx = requireContext()
        val typeface = TypefaceCache.getRobotoMediumTypeface(ctx)
        if (typeface != null && tv != null) {
            tv.typeface = typeface
        }
    }

    /**
     * Header texts get the medium typeface and value and button texts the regular one. A null
     * typeface from the cache leaves the view's current font in place.
     */
    fun applyFonts() {
        applyRegularFont(txtAppName)
        applyRegularFont(txtAverageElo)
        applyBoldFont(txtHeaderAverageElo)
        applyRegularFont(txtHighscore)
        applyBoldFont(txtHeaderHighscore)
        applyBoldFont(txtHeader)
        applyRegularFont(txtShare)
        applyRegularFont(txtContinue)
        applyBoldFont(txtHeaderBestCategory)
        applyBoldFont(txtHeaderWorstCategory)
    }

    /**
     * Phone layouts get sizes 2 dip larger than the others, except the header's auto-size ceiling
     * H, which is 18 on phones and 20 elsewhere.
     */
    fun applyLayoutSizes() {
        val isPhone = AppSettings.isPhoneLayout()
        val sizeName = if (isPhone) 16F else 14F
        val sizeAverage = if (isPhone) 16F else 14F
        val sizeButton = if (isPhone) 16F else 14F
        val sizeLabels = if (isPhone) 14F else 12F
        val H = if (isPhone) 18 else 20
        val headerHighscoreHeaderSize = if (isPhone) 16F else 14F
        val headerLabelSize = if (isPhone) 14F else 12F
        txtAppName?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeName)
        txtHeaderHighscore?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, headerLabelSize)
        txtHighscore?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, headerHighscoreHeaderSize)
        txtHeaderAverageElo?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeLabels)
        txtAverageElo?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeAverage)
        txtShare?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeButton)
        txtContinue?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeButton)
        // txtHeader must already be bound here, because bindViews runs earlier in onCreateView.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            txtHeader!!, 10, H, 1, TypedValue.COMPLEX_UNIT_DIP
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainScope = CoroutineScope(Dispatchers.Main + SupervisorJob() + exceptionHandler)
        ioScope = CoroutineScope(Dispatchers.IO + SupervisorJob() + exceptionHandler)
    }

    override fun onDestroy() {
        mainScope?.cancel()
        ioScope?.cancel()
        super.onDestroy()
    }

    /**
     * Removes the dialog's title area so that only the inflated layout is shown.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    fun getRootView(): View? {
        return this.rootView
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {

        val dialogView = inflater.inflate(R.layout.dialog_endofquestions, container, false)
        // rootView is the clHolder child found by bindViews, not this inflated view, so later
        // background changes and captures apply to clHolder.
        dialogView.setBackgroundResource(R.color.question_sheet)
        // Must come first, because every later step here reads the bound view fields.
        bindViews(dialogView)
        applyTextSizes()
        applyColors()
        bindClickListeners()
        applyFonts()
        applyLayoutSizes()
        // loadElo and updateHeader read currentLevel, highscore and percentile, so the host must
        // set these before the view is created.
        loadElo()
        updateHeader()
        ioScope?.launch {
            loadStats()
        }
        return dialogView
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Fires for every dismissal, whether from a back press, an outside touch or
        // dismissWithResult.
        onDismiss?.let { it(null) }
    }

    //region Utils
    fun setButtonsVisible(visible: Boolean) {
        if (visible) {
            btnContinue?.visibility = VISIBLE
            btnShare?.visibility = VISIBLE
            imgAppIcon?.visibility = GONE
            txtAppName?.visibility = GONE
            rootView?.setBackgroundResource(R.color.bg_om_results)
        } else {
            btnContinue?.visibility = GONE
            btnShare?.visibility = GONE
            imgAppIcon?.visibility = VISIBLE
            txtAppName?.visibility = VISIBLE
            rootView?.setBackgroundResource(R.color.EndOfQuestionsDialog)
        }
    }

    private fun showCategories(
        bestCategory: BroadCategory?,
        worstCategory: BroadCategory?,
        minPercent: Int,
        maxPercent: Int,
    ) {
        // The label reads as "<category name> (<percent>%)", for example "History (85%)".
        if (bestCategory != null) {
            var label = Category.helper.getLabel(requireContext(), bestCategory)
            val bestHeader: String = requireContext().getString(R.string.BestCat)
            label += " (" + maxPercent + "%)"
            txtBestCategory?.text = label
            txtHeaderBestCategory?.visibility = VISIBLE
            txtBestCategory?.visibility = VISIBLE
        } else {
            txtBestCategory?.visibility = GONE
            txtHeaderBestCategory?.visibility = GONE
        }
        if (worstCategory != null) {
            val label =
                Category.helper.getLabel(requireContext(), worstCategory) + " (" + minPercent + "%)"
            txtWorstCategory?.text = label
            txtWorstCategory?.visibility = VISIBLE
        } else {
            txtHeaderWorstCategory?.visibility = GONE
            txtWorstCategory?.visibility = GONE
        }
    }

    fun bindViews(dialogView: View) {
        rootView = dialogView.findViewById(R.id.clHolder)
        btnContinue = dialogView.findViewById(R.id.btnContinue)
        txtContinue = dialogView.findViewById(R.id.txtContinue)
        txtShare = dialogView.findViewById(R.id.txtShare)
        imgShare = dialogView.findViewById(R.id.imgShare)
        imgTryAgain = dialogView.findViewById(R.id.imgTryAgain)
        btnShare = dialogView.findViewById(R.id.btnShare)
        txtHeader = dialogView.findViewById(R.id.txtHeader)
        txtHeaderHighscore = dialogView.findViewById(R.id.txtHeaderHighscore)
        txtHighscore = dialogView.findViewById(R.id.txtHighscore)
        txtHeaderAverageElo = dialogView.findViewById(R.id.txtHeaderAverageElo)
        txtAverageElo = dialogView.findViewById(R.id.txtAverageElo)
        imgAppIcon = dialogView.findViewById(R.id.imgAppIcon)
        txtAppName = dialogView.findViewById(R.id.txtAppName)
        txtHeaderBestCategory = dialogView.findViewById(R.id.txtHeaderBestCategory)
        txtHeaderWorstCategory = dialogView.findViewById(R.id.txtHeaderWorstCategory)
        txtBestCategory = dialogView.findViewById(R.id.txtBestCategory)
        txtWorstCategory = dialogView.findViewById(R.id.txtWorstCategory)
    }

    fun setLevel(level: Int) {
        this.currentLevel = level
    }

    /**
     * Both highscore views start hidden, so they stay hidden until the background read completes
     * and the timer setting turns them on.
     */
    fun loadElo() {
        txtHighscore?.visibility = GONE
        txtHeaderHighscore?.visibility = GONE
        AppUtils.runInBackground {
            // buildScoreSpan runs on this background thread with the opened database, and only the
            // finished text is applied on the UI thread.
            val sp = QuizDatabase(requireContext())
            sp.open()
            val scoreBuilder = buildScoreSpan(sp)
            activity?.runOnUiThread {
                getAverageEloView()?.text = scoreBuilder

                if (AppSettings.isShowTimer()) {
                    getHighscoreView()?.text = highscore.toString()

                    // The "Top" suffix appears only for a percentile from 1 to 50. For example, a
                    // highscore of 95 with percentile 12 reads "95 (Top 12%)".
                    if (percentile <= 50 && percentile > 0) {
                        val percentileText =
                            highscore.toString() + " (Top " + percentile + "%)"
                        getHighscoreView()?.text = percentileText
                    }

                    getHighscoreView()?.visibility = VISIBLE
                    getHighscoreHeaderView()?.visibility = VISIBLE
                } else {
                    getHighscoreView()?.visibility = GONE
                    getHighscoreHeaderView()?.visibility = GONE
                }
            }
        }
    }

    /**
     * Compares the current level's average rating with that of the previous level, and only for
     * levels above 1. For example, 1520 against 1500 gives "1520  +20", with 1520 in white and the
     * suffix in green. 1480 against 1500 gives "1480  -20", with the suffix in red. An equal
     * average, or level 1 or below, gives the plain number.
     */
    fun buildScoreSpan(dbHelper: QuizDatabase): Spannable {
        val average = dbHelper.getAverageRatingForLevel(currentLevel)

        var score = SpannableString(average.toString())
        if (currentLevel > 1) {
            val previousLevelAverage = dbHelper.getAverageRatingForLevel(currentLevel - 1)
            val eloDiff = average - previousLevelAverage
            if (eloDiff > 0) {
                val addOn = "  +$eloDiff"
                score = SpannableString(average.toString() + addOn)
                score.setSpan(
                    ForegroundColorSpan(Color.WHITE),
                    0,
                    average.toString().length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                score.setSpan(
                    ForegroundColorSpan(Color.rgb(171, 209, 173)),
                    average.toString().length,
                    average.toString().length + addOn.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            } else if (eloDiff == 0) {
                score = SpannableString(average.toString())
            } else {
                val addOn = "  -${-eloDiff}"
                score = SpannableString(average.toString() + addOn)
                score.setSpan(
                    ForegroundColorSpan(Color.WHITE),
                    0,
                    average.toString().length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // The red span starts one character after the number, so it skips the first of the
                // two leading spaces, while the green span in the positive case starts right after
                // the number.
                score.setSpan(
                    ForegroundColorSpan(Color.rgb(251, 157, 157)),
                    average.toString().length + 1,
                    average.toString().length + addOn.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        return score
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Showing after the manager has saved its state would throw, so in that case the call does
        // nothing and the dialog is not shown.
        if (!manager.isStateSaved) {
            super.show(manager, tag)
        }
    }
    //endregion

    fun getAverageEloView(): TextView? {
        return txtAverageElo
    }

    fun getHighscoreHeaderView(): TextView? {
        return txtHeaderHighscore
    }

    fun getHighscoreView(): TextView? {
        return txtHighscore
    }

    /**
     * German puts the number first, as in "3. <LevelComplete1>", and other languages append it, as
     * in "<LevelComplete1> 3".
     */
    private fun getLevelLabel(): String {
        val header =
            requireContext().getString(R.string.LevelComplete1) + " " + currentLevel
        return if (!AppSettings.isGerman()) {
            header
        } else {
            currentLevel.toString() + ". " + requireContext().getString(
                R.string.LevelComplete1
            )
        }
    }

    fun getHighscore(): Int {
        return highscore
    }

    fun getPercentile(): Int {
        return percentile
    }

    fun setHighscore(elapsedSeconds: Int) {
        this.highscore = elapsedSeconds
    }

    fun setOnDismiss(onDismiss: (Bundle?) -> Unit) {
        this.onDismiss = onDismiss
    }

    fun setOnDone(onDone: (Bundle?) -> Unit) {
        this.onDone = onDone
    }

    /**
     * onDone receives the bundle before dismiss runs, and dismiss then leads to onDismiss being
     * called with null, so a continue action fires both callbacks in that order.
     */
    fun dismissWithResult(res: Bundle) {
        onDone?.let { it(res) }

        dismiss()
    }
}
