/*
 * Glide listener for a question's main image. A failed load resets the mode selector's image
 * preparation. A successful load in BG mode notifies the selector that this question's image is
 * prepared. In every mode the screen then aligns the image attribution, starting at attempt 0.
 */
package com.selnevik.quiz.MGame

import android.graphics.drawable.Drawable
import app.category.Question
import app.core.AppUtils
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class ImageListener(
    private val updateMode: GameLogic.QuestionUpdateMode,
    private val screen: GameScreen,
    private val question: Question
) : RequestListener<Drawable?> {

    override fun onLoadFailed(
        e: GlideException?, model: Any?, target: Target<Drawable?>, isFirstResource: Boolean,
    ): Boolean {
        AppUtils.logDebug("nnn onLoad Image FAILED")
        val mode = screen.logic.getModeSelector()
        mode?.resetPrepareImage()
        e?.printStackTrace()
        return false
    }

    override fun onResourceReady(
        drawable: Drawable,
        model: Any,
        target: Target<Drawable?>?,
        dataSource: DataSource,
        isFirstResource: Boolean,
    ): Boolean {
        if (updateMode == GameLogic.QuestionUpdateMode.BG) {
            AppUtils.logDebug("nnn image ready")
            val mode = screen.logic.getModeSelector()
            mode?.notifyImagePrepared(question)
        }
        // Attempt 0 starts the sequence that imageRetryLoop continues by passing position + 1.
        screen.alignImageAttribution(drawable, question, 0)
        return false
    }
}
