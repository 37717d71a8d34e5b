/*
 * Shows a text entry dialog with an optional title and subtitle, and hands the typed string to a
 * finish callback. Callers store the titles, initial text and callbacks in plain fields through
 * setTitles, setInitialText and setListeners before showing it, as the companion show does. These
 * must be set before showing because setUpViews reads the fields when onCreateView builds the
 * view. onCreate must run first so that screenWidth is known when the minimum width is set. The
 * finish button and the Enter key both read the field text, invoke onFinish and dismiss. A cancel
 * action is passed on only when a cancel callback was given.
 */
package app.ui

import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.core.AppUtils
import app.core.KeyboardHelper
import app.core.TypefaceCache
import com.selnevik.quizPro.R

class EditDialog : DialogFragment() {
    private var density: Float = 0.toFloat()
    /**
     * Stays -1 until onCreate measures the screen; setUpViews, reached later through onCreateView,
     * turns it into the minimum width.
     */
    private var screenWidth = -1
    private var rootView: View? = null
    private var title = ""
    private var subtitle = ""
    /**
     * Receives the field text on finish; onCancel, below, is always given an empty string instead.
     */
    private var onFinish: ((String?) -> Unit)? = null
    private var onCancel: ((String?) -> Unit)? = null
    private var editText: EditText? = null
    /**
     * Written into the field at the end of setUpViews, and only when AppUtils.isValidString
     * accepts it.
     */
    private var initialText: String? = ""

    fun getEditText(): EditText? {
        return editText
    }

    fun getCancelListener(): ((String) -> Unit)? {
        return onCancel
    }

    fun getFinishListener(): ((String) -> Unit)? {
        return onFinish
    }

    fun close() {
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val metrics = requireActivity().resources.displayMetrics
        density = metrics.density
        screenWidth = AppUtils.getScreenWidth(requireActivity())
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Drops the window's own title bar so that the layout's title row is the only heading.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.dialog_newsubtask, container, false)
        rootView = view

        // setUpViews dereferences rootView, so rootView must be assigned, just above, before this
        // call.
        setUpViews()

        return view
    }

    fun setTitles(title: String, subTitle: String) {
        this.title = title
        this.subtitle = subTitle
    }

    fun setInitialText(i: String?) {
        initialText = i
    }

    /** Sets the finish callback and the optional cancel callback */
    fun setListeners(
        onFinish: (String?) -> Unit,
        onCancel: ((String?) -> Unit)?
    ) {
        this.onFinish = onFinish
        this.onCancel = onCancel
    }

    fun setUpViews() {
        rootView!!.setBackgroundResource(TypefaceCache.primaryColor)


        editText = rootView!!.findViewById<View>(R.id.editextEnterCategory) as EditText
        val txtTitle = rootView!!.findViewById<View>(R.id.txtTitle) as TextView
        val txtSubTitle = rootView!!.findViewById<View>(R.id.txtSubTitle) as TextView
        val llTitleHolder = rootView!!.findViewById<View>(R.id.llTitleHolder)

        llTitleHolder.setBackgroundResource(0)

        editText!!.setTextColor(TypefaceCache.grayColor)

        if (AppUtils.isValidString(title)) {
            txtTitle.setTextColor(TypefaceCache.accentColor)
        } else {
            txtTitle.visibility = View.GONE
        }
        if (AppUtils.isValidString(subtitle)) {
            txtSubTitle.setTextColor(TypefaceCache.accentColor)
            txtSubTitle.text = subtitle
        } else {
            txtSubTitle.visibility = View.GONE
        }

        // The holder is hidden only when both texts are rejected; with one present, only the other
        // TextView is gone.
        if (!AppUtils.isValidString(title) && !AppUtils.isValidString(subtitle)) {
            llTitleHolder.visibility = View.GONE
        }

        // show keyboard
        KeyboardHelper.showKeyboard(requireActivity(), editText!!)
        // The dialog already exists here because onCreateDialog runs before onCreateView.
        val dialog = dialog
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // The title text is set even when its view was hidden above.
        txtTitle.text = title

        // Finish path for the button: the text is read before the keyboard is hidden and the
        // dialog dismissed; the lambda's argument is ignored.
        val onFinishLambda: ((Any?) -> Unit) = {
            val entby = editText!!.text.toString()
            KeyboardHelper.hideKeyboard(requireActivity(), editText)
            onFinish?.invoke(entby)
            dismiss()
        }
        // Left null when no cancel callback was set, so DialogButtons gets no cancel action; when
        // it is built, the callback gets an empty string rather than the typed text.
        val onCancelLambda: ((Any?) -> Unit)? =
            if (onCancel != null) {
                {
                    if (onCancel != null) {
                        KeyboardHelper.hideKeyboard(requireContext(), editText)
                        onCancel?.invoke("")
                        dismiss()
                    }
                    close()
                }
            } else {
                null
            }
        DialogButtons(requireContext(), rootView, onFinishLambda, onCancelLambda)

        // Integer division comes first: a width of 1082 gives 1082 / 5 = 216, times 4 = 864
        // pixels.
        rootView?.minimumWidth = screenWidth / 5 * 4


        // Acts on ACTION_DOWN only, so the matching key-up does not fire it a second time;
        // returning true consumes Enter, and other keys return false and reach the field as usual.
        editText!!.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                val entby = editText!!.text.toString()

                onFinish?.invoke(entby)
                dismiss()
                return@setOnKeyListener true
            }
            false
        }
        // Apply initial text if provided
        if (AppUtils.isValidString(initialText)) {
            editText!!.setText("")
            editText!!.append(initialText)
        }

    }

    override fun show(manager: FragmentManager, tag: String?) {
        // A fragment commit after the host's state is saved would throw IllegalStateException, so
        // the request is dropped silently instead.
        if (!manager.isStateSaved) {
            super.show(manager, tag)
        }
    }

    companion object {
        private val TAG = "DialogEdit"
        fun tag(): String {
            return TAG
        }

        /** Shows the dialog with the given titles and callbacks and an empty initial text */
        fun show(
            act: FragmentActivity,
            title: String,
            msg: String,
            action: (String?) -> Unit,
            closeAction: ((String?) -> Unit)?
        ) {
            val b = EditDialog()
            b.setTitles(title, msg)
            b.setListeners(action, closeAction)
            // Always passes an empty initial text.
            b.setInitialText("")
            val m = act.supportFragmentManager
            b.show(m, tag())
        }
    }
}
