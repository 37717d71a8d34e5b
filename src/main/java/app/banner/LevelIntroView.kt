/*
 * Shows a level banner over the game screen, then hands control back to the game. show() builds
 * three text views from TopNumberViews, hides two of them, styles all three and fades in the
 * first, then calls scheduleDismiss(). Every step runs on a main-looper Handler: the level is
 * reset at 600 ms, the label starts fading out at 1500 ms, and at 2100 ms the game layout is
 * animated in and the animating flag is cleared.
 */
package app.banner

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.core.AppSettings
import app.core.AppUtils
import app.core.TypefaceCache
import app.layouts.TopNumberViews
import app.ui.FadeHelper
import com.selnevik.quiz.MGame.GameLogic
import com.selnevik.quizPro.R
import kotlinx.coroutines.launch

class LevelIntroView(val gameLogic: GameLogic, private val layout: ConstraintLayout?) {

    private var animating = false
    var levelText: TextView? = null
        private set
    private var topText: TextView? = null
    private var bottomText: TextView? = null

    /**
     * Serves both as the fade duration and as the post delay, so the work queued in startFadeOut
     * lands as the fade ends.
     */
    private val delayShort = 600
    private val delayLong = 1500L

    private fun resetLevel() {
        gameLogic.advanceToNextQuestion(0, false)
    }

    /**
     * Reuses the caller's handler so finishIntro is queued on the same main looper, 600 ms after
     * the fade-out starts.
     */
    private fun startFadeOut(handler: Handler) {
        FadeHelper.hideWithFadeOut(levelText, delayShort)
        handler.postDelayed({ finishIntro() }, delayShort.toLong())
    }

    private fun finishIntro() {
        gameLogic.getGameScreen()?.animateGameLayout(delayShort)
        animating = false
    }

    // Builds the label in the background scope, then sets it from the main scope.
    private fun setLevelLabel() {
        gameLogic.getDefaultScope().launch {
            // The difficulty is appended after a space to the LevelX string.
            val label = gameLogic.getActivity().getString(R.string.LevelX) + " " + AppSettings.instance.difficulty
            gameLogic.getMainScope().launch {
                levelText?.text = label
            }
        }
    }

    /**
     * Sizes are in dp, so the tablet branch only raises the base size (34 vs 26 for the label, 26
     * vs 22 for the other two) and density scaling still applies.
     */
    private fun applyTextSizes() {
        val isTablet = AppUtils.isTablet(gameLogic.getActivity())
        val levelSize: Float
        val smallSize: Float
        if (isTablet) {
            levelSize = 34F
            smallSize = 26F
        } else {
            levelSize = 26F
            smallSize = 22F
        }
        levelText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, levelSize)
        topText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallSize)
        bottomText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallSize)
    }

    private fun applyTextColors() {
        if (AppSettings.instance.isLightTheme) {
            levelText?.setTextColor(Color.BLACK)
            topText?.setTextColor(Color.BLACK)
            bottomText?.setTextColor(Color.BLACK)
        } else {
            levelText?.setTextColor(Color.WHITE)
            topText?.setTextColor(Color.WHITE)
            bottomText?.setTextColor(Color.WHITE)
        }
    }

    private fun applyTypeface() {
        levelText?.typeface = TypefaceCache.getRobotoMediumTypeface(gameLogic.getActivity())
        topText?.typeface = TypefaceCache.getRobotoMediumTypeface(gameLogic.getActivity())
        bottomText?.typeface = TypefaceCache.getRobotoMediumTypeface(gameLogic.getActivity())
    }

    private fun fadeInLevelText() {
        FadeHelper.showWithFadeIn(levelText, 300)
    }

    /**
     * Both delays count from this call, not from each other, so the reset at 600 ms runs before
     * the fade-out at 1500 ms.
     */
    fun scheduleDismiss() {
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({ resetLevel() }, delayShort.toLong())
        handler.postDelayed({ startFadeOut(handler) }, delayLong)
    }

    fun show() {
        animating = true
        gameLogic.getGameScreen()?.setChallengeMode(100)
        val handler = Handler(Looper.getMainLooper())
        val numberViews = TopNumberViews(gameLogic.getActivity(), gameLogic.getGameScreen()?.gameImageSet)
        levelText = numberViews.topView
        topText = numberViews.bottomView
        bottomText = numberViews.sideView
        // Only the level label is shown, and the other two views are still styled below but stay
        // gone.
        topText?.visibility = View.GONE
        bottomText?.visibility = View.GONE
        setLevelLabel()
        applyTextColors()
        applyTextSizes()
        applyTypeface()
        // Posting with zero delay defers the fade-in until after show() returns, while the label
        // text may still be arriving from setLevelLabel's coroutine.
        handler.postDelayed({ fadeInLevelText() }, 0L)
        scheduleDismiss()
    }

    companion object {
    }
}
