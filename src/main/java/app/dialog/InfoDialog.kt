package app.dialog

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.core.AppSettings
import app.ui.PressFeedbackListener
import com.selnevik.quizPro.R

/** GameScreen2's menu opens the same prompt under this name. */
typealias UpgradeDialog = InfoDialog

/**
 * The upgrade prompt: tells of the paid edition and opens its store page. Opened by ProgressBanner's
 * upgrade button and by the home panel's Upgrade menu entry.
 */
class InfoDialog : DialogFragment() {

    private var onResult: ((Bundle?) -> Unit)? = null

    fun setResultListener(listener: (Bundle?) -> Unit) {
        onResult = listener
    }

    fun setCallback(listener: (Bundle?) -> Unit) = setResultListener(listener)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_info, container, false)
        val upgradeButton = view.findViewById<TextView>(R.id.btnUpgrade)
        val dismissButton = view.findViewById<TextView>(R.id.btnDismiss)
        upgradeButton?.setOnTouchListener(PressFeedbackListener({ _ ->
            // The store page of the paid edition; buying happens there, not in this app.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AppSettings.instance.getMarketUrl())))
            } catch (e: ActivityNotFoundException) {
                // no store app on this device
            }
            finishWithResult(true)
        }, R.color.btnok_bg, R.color.selector))
        dismissButton?.setOnTouchListener(PressFeedbackListener({ _ -> finishWithResult(false) }, R.color.LightGrey2, R.color.selector))
        return view
    }

    private fun finishWithResult(upgrade: Boolean) {
        val b = Bundle()
        b.putBoolean("upgrade", upgrade)
        onResult?.invoke(b)
        dismiss()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        if (!manager.isStateSaved) {
            super.show(manager, tag)
        }
    }

    companion object {
        val tag: String = "DialogInfo"
        val TAG: String
            get() = tag
    }
}
