package app.core

import com.selnevik.quiz.MGame.GameLogic
import stubs.ads.InterstitialAdStandIn

/**
 * The interstitial between plays (GameLogic.advanceToNextQuestion, builds without game modes).
 * The ad SDK is a stand-in that never has an ad, so nothing is shown.
 */
class AdHelper(private val logic: GameLogic) {

    fun show() {
        val ad = InterstitialAdStandIn(logic.getActivity())
        if (ad.isLoaded()) {
            ad.show()
        }
    }
}
