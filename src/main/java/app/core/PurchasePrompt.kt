package app.core

import androidx.fragment.app.FragmentActivity
import app.dialog.ResetAllDialog
import app.ui.ConfirmDialogFragment
import com.selnevik.quizPro.R

/**
 * The settings dialog's prompts: the confirmation before switching an old install to the
 * progressive score, and the language selection (ResetAllDialog), which stores the chosen
 * language and restarts the activity so the new locale and question set are used.
 */
class PurchasePrompt {

    fun showPrompt(act: FragmentActivity, onAccepted: () -> Unit) {
        ConfirmDialogFragment.show(
            act,
            act.getString(R.string.SwitchScoringMode),
            act.getString(R.string.SwitchScoringModeMessage),
            act.getString(R.string.OK),
            act.getString(R.string.Cancel),
            { _: Any? -> onAccepted() },
            null,
            true
        )
    }

    fun openLanguageSelection(act: FragmentActivity) {
        val dialog = ResetAllDialog()
        dialog.setOnDone { result ->
            val lang = result.getString("StartResetAll")
            if (AppUtils.isValidString(lang)) {
                AppPreferences(act).setLanguage(lang)
                AppSettings.language = lang
                act.recreate()
            }
        }
        dialog.show(act.supportFragmentManager, ResetAllDialog.getDialogTag())
    }
}
