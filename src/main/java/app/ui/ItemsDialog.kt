/*
 * Shows a list of strings, with an optional title, as tappable rows; tapping row i passes i to a
 * callback and closes the dialog. configure stores the title, items and callback in fields and
 * must run before the dialog is shown, which the companion show does. onCreate converts dp sizes
 * to pixels and picks the colours. onCreateView then inflates the layout, bindViews sets the title
 * and finds the row container, and addItems fills it. useIcons chooses between plain text rows,
 * which carry their own divider, and icon rows, which get dividers added between them.
 */
package app.ui

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.core.AppUtils
import app.core.TypefaceCache
import com.selnevik.quizPro.R

/**
 * A dialog with a vertical list of items. Each item can be clicked and will trigger a callback.
 */
class ItemsDialog : DialogFragment() {


    /**
     * Set in onCreate; toPx depends on it, so every pixel size is computed there after density is
     * read.
     */
    private var density: Float = 0.toFloat()
    private var padding: Int = 0
    private var rowPadding: Int = 0
    private var spacingLarge: Int = 0
    private var spacingSmall: Int = 0

    private var backgroundRes: Int = 0
    private var pressedColor: Int = 0

    private var title: String? = ""
    private var items: Array<String>? = null
    private var onItemClick: ((Int) -> Unit)? = null

    /**
     * Indexed by row position, so when useIcons is on it needs at least as many entries as items.
     */
    private var icons: List<Int>? = null
    private var useIcons: Boolean = false
    private var textColor: Int = 0
    private var container: LinearLayout? = null
    /**
     * The small size is applied in dip and the large one in sp, so only the large text follows the
     * user's font scale setting.
     */
    private var textSizeSmall = 18
    private var textSizeLarge = 20

    private fun toPx(dp: Int): Int {
        // Rounds to the nearest pixel: 15 dp at density 1.5 gives 22.5 + 0.5 = 23.0, so 23 pixels.
        return (dp * density + 0.5f).toInt()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val metrics = resources.displayMetrics
        density = metrics.density

        padding = toPx(15)
        spacingLarge = toPx(25)
        rowPadding = toPx(10)
        spacingSmall = toPx(5)

        backgroundRes = R.color.GhostWhite
        pressedColor = TypefaceCache.highlightColor
        textColor = TypefaceCache.backgroundColor
        // Recreated by the system (after the process was ended), it has lost its items and callback:
        // it closes rather than show an empty list.
        if (onItemClick == null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.dialog_items, container, false)

        // bindViews assigns container, so it must run first; otherwise the safe addView calls in
        // addItems would add nothing.
        bindViews(view)

        addItems()

        return view
    }

    /**
     * Sets the dialog title, items to be shown and the callback for when any of those items get clicked
     */
    fun configure(title: String?, items: Array<String>, onItemClick: (Int) -> Unit) {
        this.title = title
        this.items = items
        this.onItemClick = onItemClick
    }

    fun bindViews(view: View) {
        val tc = TypefaceCache
        view.setBackgroundResource(tc.primaryColor)

        val llTitle = view.findViewById<View>(R.id.llTitle)
        val txtTitle = view.findViewById<View>(R.id.txtTitle) as TextView

        // Without a usable title the whole title row is hidden, not just the text.
        if (AppUtils.isValidString(title)) {
            txtTitle.text = title
            llTitle.visibility = View.VISIBLE
        } else {
            llTitle.visibility = View.GONE
        }

        // The title row colours are applied whether or not the row is visible.
        llTitle.setBackgroundResource(tc.secondaryColor)
        txtTitle.setTextColor(tc.grayColor)

        container = view.findViewById<View>(R.id.llHolder) as LinearLayout
    }

    /**
     * Add all the item rows to the container
     */
    private fun addItems() {
        // With no items the container stays empty and the dialog shows only its title.
        if (items == null) return
        val len: Int = items!!.size

        for (i in 0..<len) {
            val item: String = items!![i]
            // With three items, rows 0 and 1 are followed by a divider and row 2 is not.
            val isLast: Boolean = (i == len - 1)

            val view: View?
            if (useIcons) {
                // The callback is required here and the non-null assertion throws if configure was
                // never called.
                view = createIconRow(i, item, onItemClick!!)
            } else {
                view = createItemRow(i, item, onItemClick!!, isLast)
            }

            container?.addView(view)

            // Plain rows already hold their divider from createItemRow, so only icon rows get a
            // separate one here.
            if (!isLast) {
                if (useIcons) container?.addView(createDivider())
            }
        }
    }

    /**
     * Return a simple item row view that reacts to clicks
     */
    private fun createItemRow(row: Int, text: String?, onClick: (Int) -> Unit, isLast: Boolean): View {
        val layout = LinearLayout(requireContext())
        layout.setOrientation(LinearLayout.VERTICAL)
        layout.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        layout.setBackgroundResource(backgroundRes)

        val l: PressFeedbackListener
        // Each row captures its own index; the callback runs before the dialog is dismissed.
        l = PressFeedbackListener({ v ->
            onClick(row)
            dismiss()
        },backgroundRes,pressedColor)
        layout.setOnTouchListener(l)

        val txtTitle: TextView? = createSmallText(text)

        layout.addView(txtTitle)

        if (!isLast) {
            val divider: View = createDivider()
            layout.addView(divider)
        }

        return layout
    }

    /**
     * Create a simple divider line to go between items
     */
    private fun createDivider(): View {
        val divider = View(requireContext())
        divider.setBackgroundColor(Color.LTGRAY)
        // One dp tall: at density 1.5, toPx(1) gives 1.5 + 0.5 = 2 pixels.
        divider.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, toPx(1)))
        return divider
    }

    /**
     * Returns an item row with an icon and large text
     */
    private fun createIconRow(row: Int, text: String?, onClick: (Int) -> Unit): View {
        val layout = LinearLayout(requireContext())
        layout.setOrientation(LinearLayout.HORIZONTAL)
        layout.setLayoutParams(LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT)
        )
        // Only horizontal padding on the row; vertical spacing comes from the large text's own
        // padding.
        layout.setPadding(rowPadding, 0, rowPadding, 0)
        layout.setGravity(Gravity.CENTER_VERTICAL or Gravity.LEFT)
        layout.setBackgroundResource(backgroundRes)

        // Same action as the plain rows, but built with the five-argument form, which takes
        // defaultSlop from the listener's companion.
        val l = PressFeedbackListener(
            { v ->
                onClick(row)
                dismiss()
            },
            null,
            backgroundRes,
            pressedColor,
            PressFeedbackListener.companion.defaultSlop
        )
        layout.setOnTouchListener(l)

        // The row position doubles as the index into icons.
        val icon: ImageView = createIcon(icons!!.get(row))
        val txtTitle: TextView =  createLargeText(text)

        layout.addView(icon)
        layout.addView(txtTitle)

        return layout
    }

    /**
     * Return any kind of icon that goes inside an icon row
     */
    private fun createIcon(resource: Int): ImageView {
        val icon = ImageView(requireContext())
        icon.setImageResource(resource)
        return icon
    }

    /**
     * Return a view with text attached at the smaller size with the normal padding around it
     */
    private fun createSmallText(text: String?): TextView {
        val textView = TextView(requireContext())
        textView.setText(text)
        // Uses padding (15 dp) on all sides, while large text uses rowPadding (10 dp).
        textView.setPadding(padding, padding, padding, padding)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeSmall.toFloat())
        textView.setTextColor(textColor)
        textView.setEllipsize(TextUtils.TruncateAt.END)
        return textView
    }

    /**
     * Return a view with text attached at the larger size with the row padding around it
     */
    private fun createLargeText(text: String?): TextView {
        val textView = TextView(requireContext())
        textView.setText(text)
        textView.setPadding(rowPadding, rowPadding, rowPadding, rowPadding)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeLarge.toFloat())
        textView.setTextColor(textColor)
        textView.setEllipsize(TextUtils.TruncateAt.END)
        return textView
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Drops the request once the host's state is saved, where a commit would throw
        // IllegalStateException.
        if (!manager.isStateSaved) {
            super.show(manager, tag)
        }
    }

    companion object {
        fun show(
            act: FragmentActivity,
            title: String?,
            items: Array<String>,
            onItemClick: (Int) -> Unit,
            cancelable: Boolean
        ) {
            val fragment = ItemsDialog()
            fragment.configure(title, items, onItemClick)
            // With false, back presses and taps outside do not dismiss the dialog, so the user
            // leaves it by tapping a row.
            fragment.setCancelable(cancelable)
            val m = act.supportFragmentManager
            // Fixed tag under which the fragment manager holds this dialog.
            fragment.show(m, "DialogItems")
        }
    }
}
