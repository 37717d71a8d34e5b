/*
 * Builds an answer panel in code inside the game screen's root holder. The panel shows the
 * question, the correct answer in the right-answer colour, and the wiki URL as a tappable line.
 * show clears the holder, adds the panel centred and makes the holder visible. It then hands
 * GameLogic a LearnDialog that wraps a DetailsPanel, through which the panel can later be checked
 * with isShown or removed with close.
 */
package com.selnevik.quiz.MGame

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.category.Question
import com.selnevik.quiz.Game
import com.selnevik.quizPro.R

/**
 * The Explain/Learn button's answer explanation: a panel over the game with the question, its
 * right answer and the wiki link. A tap on the panel closes it; the link opens the article.
 */
class LearnDialog(private val panel: DetailsPanel) {

    fun getDetailsPanel(): DetailsPanel = panel

    class DetailsPanel(private val holder: RelativeLayout, private val view: View) {
        /**
         * Shown only while the panel is still attached and the holder is visible; a close, or any
         * other removal from the holder, makes this false.
         */
        fun isShown(): Boolean = view.parent != null && holder.visibility == View.VISIBLE

        fun close() {
            holder.removeView(view)
            holder.visibility = View.GONE
        }
    }

    companion object {
        @JvmStatic
        fun show(act: Game, q: Question) {
            val logic = act.getGameLogic()
            // With no game screen or holder there is nothing to draw on, so show does nothing and
            // registers no LearnDialog.
            val holder = logic.getGameScreen()?.holderLayout?.rootLayout ?: return
            // Clearing the holder first means repeated calls leave one panel, not a stack of them.
            holder.removeAllViews()

            val box = LinearLayout(act)
            box.orientation = LinearLayout.VERTICAL
            box.setBackgroundResource(R.color.question_sheet)
            // One padding value, dp20 from the game screen, pads the box on every side and the
            // answer above and below.
            val pad = logic.getGameScreen()!!.dp20
            box.setPadding(pad, pad, pad, pad)

            val question = TextView(act)
            question.text = q.getQuestion()
            question.textSize = 18f
            box.addView(question)

            val answer = TextView(act)
            answer.text = q.getCorrectAnswer()
            answer.textSize = 22f
            answer.setTextColor(act.getColor(R.color.answer_correct))
            answer.setPadding(0, pad, 0, pad)
            box.addView(answer)

            val link = TextView(act)
            link.text = q.getWikiUrl()
            // The link has its own listener, so a tap on it opens the URL in a viewing app instead
            // of closing the panel.
            link.setOnClickListener { act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(q.getWikiUrl()))) }
            box.addView(link)

            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.CENTER_IN_PARENT)
            holder.addView(box, params)
            holder.visibility = View.VISIBLE

            val panel = DetailsPanel(holder, box)
            // A tap elsewhere on the box removes it and hides the holder.
            box.setOnClickListener { panel.close() }
            logic.setLearnDialog(LearnDialog(panel))
        }
    }
}
