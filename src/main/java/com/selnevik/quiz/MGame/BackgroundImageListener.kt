/*
 * Glide listener for an answer image at a given position. A failed load tells the mode selector,
 * if any, to reset its image preparation. A successful load in BG mode first reports the prepared
 * image for this question and position. In every mode it then shows the answer at that position.
 */
package com.selnevik.quiz.MGame

import android.graphics.drawable.Drawable
import app.category.Question
import app.core.AppUtils
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class BackgroundImageListener(
    private val position: Int,
    private val updateMode: GameLogic.QuestionUpdateMode,
    private val screen: GameScreen,
    private val question: Question
) : RequestListener<Drawable?> {

    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable?>,
        isFirstResource: Boolean
    ): Boolean {
        AppUtils.logDebug("aaa onLoad Answer img FAILED 1")
        val mode = screen.logic.getModeSelector()
        mode?.resetPrepareImage()
        e?.printStackTrace()
        // Returning false lets Glide go on with its normal failure handling on the target.
        return false
    }

    override fun onResourceReady(
        drawable: Drawable,
        model: Any,
        target: Target<Drawable?>?,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        AppUtils.logDebug("aaa onResourceReady $position")
        if (updateMode == GameLogic.QuestionUpdateMode.BG) {
            val mode = screen.logic.getModeSelector()
            mode?.notifyRevAnswerImagePrepared(question, position)
        }
        // This runs in every update mode, not only in BG mode.
        screen.showAnswerAt(position, question, false)
        return false
    }
}
