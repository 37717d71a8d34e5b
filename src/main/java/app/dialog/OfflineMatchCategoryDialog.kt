/*
 * Shows three broad quiz categories for an offline match and hands the tapped one back to the
 * caller. onCreate prepares the preference store and opens the database. onCreateView then
 * inflates the layout, binds the views, themes them and fills them, in that order, because theming
 * and filling work only through the bound view fields. The three categories are kept in
 * preferences, so a reopened dialog can offer the same set. A tap packs the chosen category's
 * string form into a Bundle, passes it to the callback from setOnDone and closes the dialog.
 */
package app.dialog

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.category.Category
import app.category.Category.BroadCategory
import app.category.DisplayMode
import app.core.AppPreferences
import app.core.AppSettings
import app.core.QuizDatabase
import app.core.TypefaceCache
import com.selnevik.quizPro.R

class OfflineMatchCategoryDialog : DialogFragment() {

    /**
     * Null when the fragment has no context in onCreate; every use here goes through a safe call,
     * so then nothing is read or stored.
     */
    private var dataStore: AppPreferences? = null
    private lateinit var dataLoader: QuizDatabase
    private var onDone: ((Bundle?) -> Unit)? = null
    private var sortMode: DisplayMode = DisplayMode.Original

    private var holderView: View? = null
    private var cat1Text: TextView? = null
    private var cat2Text: TextView? = null
    private var cat3Text: TextView? = null
    private var cat1Layout: View? = null
    private var cat2Layout: View? = null
    private var cat3Layout: View? = null
    /**
     * Colour that applyTheme gives to all three labels; both theme branches leave it white.
     */
    private var textColor = Color.WHITE

    companion object {
        /**
         * Read-only access to the private TAG string.
         */
        val tag: String
            get() = TAG
        private var TAG = "DialogOfflineMatchCategory"
    }

    fun bindViews(view: View) {
        holderView = view.findViewById(R.id.llHolder)
        cat1Text = view.findViewById(R.id.txtCat1)
        cat2Text = view.findViewById(R.id.txtCat2)
        cat3Text = view.findViewById(R.id.txtCat3)
        cat1Layout = view.findViewById(R.id.llCat1)
        cat2Layout = view.findViewById(R.id.llCat2)
        cat3Layout = view.findViewById(R.id.llCat3)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dataStore = context?.let { AppPreferences(it) }
        dataLoader = QuizDatabase(context)
        // The database is opened as soon as the fragment is created, before any view exists.
        dataLoader.open()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(STYLE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.categories_for_friendmatches, container, false)
        // Binding must come first: applyTheme and loadCategories touch only the view fields, which
        // stay null until bindViews fills them, so their safe calls would otherwise do nothing.
        bindViews(view)
        applyTheme()
        loadCategories()
        return view
    }

    // Reuses the stored categories, otherwise picks new ones and stores them
    fun loadCategories() {
        // The .also belongs to randomCategories() alone, so saving happens only when no stored set
        // comes back: a stored [A, B, C] is shown and not rewritten, while a null result draws a
        // fresh set and stores it. With no dataStore, a fresh set is drawn each time and never
        // kept.
        val categories = dataStore?.getLastRandomCategories() ?: randomCategories()
            .also { dataStore?.saveRandomCategories(it) }
        // Each label reports its position 0, 1 or 2, which selects the matching entry; that
        // entry's toString() becomes the "CAT" value, so tapping the second label sends
        // categories[1].
        bindCategories(categories) { index ->
            categories[index as Int]?.let { category ->
                val data = Bundle()
                data.putString("CAT", category.toString())
                deliverResult(data)
            }
        }
    }

    // Picks three distinct categories
    fun randomCategories(): Array<BroadCategory> {
        // Rejection sampling: each later pick is redrawn until it differs by identity from the
        // earlier ones, so draws A, A, B, A, C give [A, B, C]. Because the draws are weighted, a
        // rarely drawn category can take several tries to appear.
        val category1: BroadCategory = Category.helper.pickWeightedBroad()
        var category2: BroadCategory
        while (true) {
            category2 = Category.helper.pickWeightedBroad()
            if (category2 !== category1) break
        }
        var category3: BroadCategory
        while (true) {
            category3 = Category.helper.pickWeightedBroad()
            if (category3 !== category2 && category3 !== category1) break
        }
        return arrayOf(category1, category2, category3)
    }

    /**
     * Expects at least three entries, since indexes 0 to 2 are read directly and a shorter array
     * throws. Slot n's click reports n through onItemsClick.
     */
    private fun bindCategories(categories: Array<BroadCategory>, onItemsClick: (Any) -> Unit) {
        cat1Text?.typeface = TypefaceCache.getRobotoMediumTypeface(requireContext())
        cat2Text?.typeface = TypefaceCache.getRobotoMediumTypeface(requireContext())
        cat3Text?.typeface = TypefaceCache.getRobotoMediumTypeface(requireContext())
        cat1Text?.setOnClickListener { onItemsClick(0) }
        cat2Text?.setOnClickListener { onItemsClick(1) }
        cat3Text?.setOnClickListener { onItemsClick(2) }
        cat1Text?.text = Category.helper.getLabel(requireContext(), categories[0])
        cat2Text?.text = Category.helper.getLabel(requireContext(), categories[1])
        cat3Text?.text = Category.helper.getLabel(requireContext(), categories[2])
    }

    /**
     * Resets textColor first so a repeated call starts from white. The light theme uses its
     * gradient and match-button colour, the dark one the question-sheet gradient and the plain
     * button colour.
     */
    fun applyTheme() {
        textColor = Color.WHITE
        val backgroundRes: Int

        if (AppSettings.isLightTheme()) {
            holderView?.setBackgroundResource(R.drawable.lt_gradient_weekly_challenge)
            textColor = Color.WHITE
            backgroundRes = R.color.lt_btn_match
        } else {
            holderView?.setBackgroundResource(R.drawable.gradient_question_sheet)
            backgroundRes = R.color.button
        }
        cat1Layout?.setBackgroundResource(backgroundRes)
        cat2Layout?.setBackgroundResource(backgroundRes)
        cat3Layout?.setBackgroundResource(backgroundRes)
        cat1Text?.setTextColor(textColor)
        cat2Text?.setTextColor(textColor)
        cat3Text?.setTextColor(textColor)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // After the state is saved, committing the show transaction would throw, so the call is
        // skipped and the dialog simply does not appear.
        if (!manager.isStateSaved) {
            super.show(manager, tag)
        }
    }

    /**
     * Needs to be set before a category is tapped; otherwise deliverResult only closes the dialog.
     */
    fun setOnDone(onDone: (Bundle?) -> Unit) {
        this.onDone = onDone
    }

    /**
     * Invokes the callback first, then closes; with no callback set, the result is dropped and the
     * dialog still closes.
     */
    fun deliverResult(b: Bundle) {
        onDone?.invoke(b)
        dismiss()
    }

}
