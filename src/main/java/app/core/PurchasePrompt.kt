package app.core

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import app.dialog.ResetAllDialog
import app.ui.ConfirmDialogFragment
import com.selnevik.quiz.Game
import com.selnevik.quizPro.R

/**
 * The settings dialog's prompts: the confirmation before switching an old install to the
 * progressive score, and the language selection (ResetAllDialog), which stores the chosen
 * language and starts the game anew in it (its locale and its questions).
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
                // A fresh start in that language: Game's attachBaseContext reads LANGUAGE, and with
                // the start count at 0 GameStartup sets the game up anew from the "resetAll" extra;
                // the last downloaded question id was the old language's, so downloads start over.
                val prefs = AppPreferences(act)
                prefs.setLanguage(lang)
                prefs.resetStartCount()
                prefs.setMaxId(0)
                act.startActivity(Intent(act, Game::class.java).putExtra("resetAll", lang))
                act.finish()
            }
        }
        dialog.show(act.supportFragmentManager, ResetAllDialog.getDialogTag())
    }
}
