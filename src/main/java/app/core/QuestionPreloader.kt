/*
 * Preloads question and answer images through Glide and reports when all of them are ready.
 * preloadImages measures the target views and stores the callbacks. In logic's default scope it
 * then calls prepare, which resets each question's flags, tracks image questions and starts the
 * loads. The listeners record progress on each Question: isSynced, hidden, isSkipped and
 * isFavorite stand for answer images 1 to 4, and isAnswered marks a completed question. onReady
 * runs when allQuestionsPrepared finds every tracked question marked.
 */
package app.core

import android.graphics.drawable.Drawable
import app.category.Question
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.selnevik.quiz.MGame.GameLogic
import kotlinx.coroutines.launch

class QuestionPreloader(private val logic: GameLogic) {

    /**
     * preloadImages sets this to a new list before prepare; while it is null, prepare tracks
     * nothing and allQuestionsPrepared throws.
     */
    var questions: ArrayList<Question>? = null
    var onReady: (() -> Unit)? = null
        private set
    var onError: (() -> Unit)? = null
        private set
    private var slotWidth = 0
    private var slotHeight = 0
    private var boxWidth = 0
    private var boxHeight = 0

    /**
     * An empty list gives false. Otherwise the result is true only when every tracked question is
     * marked, so two questions with one marked give false.
     */
    private fun allQuestionsPrepared(): Boolean {
        AppUtils.logDebug("[[[ ALL Qs prepared??? " + questions?.size)
        if (questions?.size == 0) return false
        for (q in questions!!) {
            if (!q.isAnswered) return false
        }
        AppUtils.logDebug("[[[ ALL Qs prepared")
        return true
    }

    /**
     * Every answer image is sized to the first answer view. If the activity is destroyed or
     * finishing, the load is skipped and no listener call comes for that image.
     */
    private fun loadImage(q: Question, url: String?, position: Int) {
        if (logic.getActivity().isDestroyed || logic.getActivity().isFinishing) return
        
        Glide.with(logic.getActivity())
                .load(url)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(AnswerImageListener(position, q, this))
        .submit(boxWidth, boxHeight)

    }

    private fun loadAllImages(q: Question) {
        loadImage(q, q.correctAnswerImageUrl, 1)
        loadImage(q, q.wrongAnswer1ImageUrl, 2)
        loadImage(q, q.wrongAnswer2ImageUrl, 3)
        loadImage(q, q.wrongAnswer3ImageUrl, 4)
    }

    private fun loadAnswerImage(q: Question) {
        if (logic.getActivity().isDestroyed || logic.getActivity().isFinishing) return
        
        Glide.with(logic.getActivity())
                .load(q.questionImageUrl)
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(QuestionImageListener(q, this))
                .submit(slotWidth, slotHeight)

    }

    /**
     * A view that has not been laid out yet reports 0, which becomes Target.SIZE_ORIGINAL so Glide
     * loads the image at its own size.
     */
    private fun measureSlots() {

        slotWidth = logic.getGameScreen()!!.questionImage!!.width
        slotHeight = logic.getGameScreen()!!.questionImage!!.height

        boxWidth = logic.getGameScreen()!!.answerImage1!!.width
        boxHeight = logic.getGameScreen()!!.answerImage1!!.height

        if (slotWidth == 0) {
            slotWidth = Target.SIZE_ORIGINAL
        }
        if (slotHeight == 0) {
            slotHeight = Target.SIZE_ORIGINAL
        }

        if (boxWidth == 0) {
            boxWidth = Target.SIZE_ORIGINAL
        }
        if (boxHeight == 0) {
            boxHeight = Target.SIZE_ORIGINAL
        }

    }

    /**
     * Clears the five flags the listeners reuse and tracks questions that have isImageQuestion.
     * isImage questions load one question image, and isImageReverse questions load four answer
     * images. A question with both flags loads only the question image.
     */
    fun prepare(questions: ArrayList<Question>) {

        for (q in questions) {
            q.isAnswered = false
            q.isSynced = false
            q.hidden = false
            q.isSkipped = false
            q.isFavorite = false
            if (q.isImageQuestion) {
                this.questions?.add(q)
            }
        }

        for (q in questions) {
            if (q.isImage) {
                loadAnswerImage(q)
            } else if (q.isImageReverse) {
                loadAllImages(q)
            }

        }

    }

    /** Starts the image loads for the given questions; null preloads nothing. */
    fun preload(questions: ArrayList<Question>?) {
        if (questions != null) prepare(questions)
    }

    fun preloadImages(
        questions: ArrayList<Question>,
        callback: () -> Unit,
        onError: () -> Unit
    ) {
        AppUtils.logDebug("pop9 preload image questions")
        measureSlots()
        this.onReady = callback
        this.onError = onError

        logic.getDefaultScope().launch {
            this@QuestionPreloader.questions = ArrayList()
            prepare(questions)

            // With no tracked questions, no listener will ever report readiness, so the callback
            // is called here directly.
            if (this@QuestionPreloader.questions?.size == 0) {
                callback.invoke()
            }
        }

    }

    class AnswerImageListener(
        private val position: Int,
        private val q: Question,
        private val preloader: QuestionPreloader
    ) : RequestListener<Drawable> {

        /**
         * Each failed image calls onError, so several failures call it several times. Returning
         * false leaves the failure to Glide's normal handling.
         */
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>,
            isFirstResource: Boolean
        ): Boolean {
            AppUtils.logDebug("nnn onLoad Image FAILED")
            preloader.onError?.invoke()
            e?.printStackTrace()
            return false
        }

        override fun onResourceReady(
            resource: Drawable,
            model: Any,
            target: Target<Drawable>?,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            AppUtils.logDebug("[[[ onResourceReady ANSSER " + position)
            // Marks this position as loaded; the question counts as prepared only once all four
            // positions are marked.
            when (position) {
                1 -> q.isSynced = true
                2 -> q.hidden = true
                3 -> q.isSkipped = true
                4 -> q.isFavorite = true
            }
            if (q.isSynced && q.hidden && q.isSkipped && q.isFavorite) {
                q.isAnswered = true

                if (isReady(preloader)) {
                    preloader.onReady?.invoke()
                }
            }
            return false
        }
    }

    class QuestionImageListener(
        private val q: Question,
        private val preloader: QuestionPreloader
    ) : RequestListener<Drawable> {

        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>,
            isFirstResource: Boolean
        ): Boolean {
            AppUtils.logDebug("pop9 onLoad Image FAILED")
            preloader.onError?.invoke()
            e?.printStackTrace()
            return false
        }

        override fun onResourceReady(
            resource: Drawable,
            model: Any,
            target: Target<Drawable>?,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            AppUtils.logDebug("pop9  onResourceReady")
            // A single question image is enough to complete the question.
            q.isAnswered = true

            if (isReady(preloader)) {
                preloader.onReady?.invoke()
            }
            return false
        }
    }

    companion object {

        private fun isReady(preloader: QuestionPreloader): Boolean {
            return preloader.allQuestionsPrepared()
        }
    }

}
