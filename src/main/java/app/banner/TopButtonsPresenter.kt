/*
 * Runs the row of top buttons on the game screen and the two panels that can take its place: a
 * category panel and a game-show panel. Views are looked up from the hosting activity and kept in
 * nullable fields. The rating row is found at construction, while the category and game-show views
 * are found only when those modes start. Text, padding, typefaces, backgrounds and touch listeners
 * are set from AppSettings flags such as light theme, offline, portrait and phone size, and taps
 * are forwarded to GameLogic or GameScreen. The colour fields are read when backgrounds and
 * listeners are built, so applyColorTheme has to run before applyTypeface and the setup methods
 * for a theme to take effect. A posted layout check hides the match points button when the top
 * buttons crowd each other.
 */
package app.banner

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.SubscriptSpan
import android.text.style.SuperscriptSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.category.Answer
import app.category.Category
import app.core.AppSettings
import app.core.AppUtils
import app.core.TypefaceCache
import app.ui.FadeHelper
import app.ui.ImageFeedbackListener
import app.ui.PressFeedbackListener
import com.selnevik.quiz.Game
import com.selnevik.quiz.MGame.GameLogic
import com.selnevik.quiz.MGame.GameScreen
import com.selnevik.quizPro.R

/**
 * gameLogic supplies game state, settings and the targets of every tap. activity is used for
 * findViewById, strings and colours. game supplies the dp sizes, the topButtons container and the
 * tile and answered flags.
 */
class TopButtonsPresenter(
    val gameLogic: GameLogic,
    private val activity: Game,
    val game: GameScreen
) : TopButtonsView {

    /**
     * These are bound by findRatingViews, which init calls. The `as` casts throw if btnRating,
     * txtRating, btnMultiplayer, btnMatchPoints, btnFriends or btnExplain is missing, so after
     * construction these fields are non-null.
     */
    private var ratingButton: LinearLayout? = null
    private var ratingText: TextView? = null
    /**
     * The bars use a plain findViewById with no cast, so any of them may stay null, and every use
     * of them is null-safe. updateRatingBars toggles each bar together with its "a" twin.
     */
    private var ratingBar1: View? = null
    private var ratingBar2: View? = null
    private var ratingBar3: View? = null
    private var ratingBar4: View? = null

    private var ratingBar1a: View? = null
    private var ratingBar2a: View? = null
    private var ratingBar3a: View? = null
    private var ratingBar4a: View? = null

    private var multiplayerButton: TextView? = null
    private var matchPointsButton: TextView? = null
    private var explainButton: TextView? = null
    private var friendsButton: ImageView? = null
    /**
     * These stay null until findCategoryViews runs. showCategoryPanel checks categoriesHolder for
     * null to decide whether the category layout still has to be inflated.
     */
    private var categoriesHolder: RelativeLayout? = null

    private var closeCategoryButton: TextView? = null
    private var categoryText: TextView? = null
    private var categoryCountText: TextView? = null
    private var percentageLayout: View? = null
    private var percentageBar: View? = null

    /**
     * These stay null until findGameShowViews runs through setupGameShow. hasGameShowLayout
     * reports whether that has happened.
     */
    private var gameShowHolder: RelativeLayout? = null
    private var gameShowScore: TextView? = null
    /**
     * Readable from outside but only assigned here, by findGameShowViews.
     */
    var fiftyFiftyButton: TextView? = null
        private set
    private var passButton: TextView? = null
    var guessTwiceButton: TextView? = null
        private set
    private var gameShowLearnButton: TextView? = null

    /**
     * These are colour resource ids, not colour values. They start as R.color.button, and
     * applyColorTheme overwrites them. Each one serves both as a view background and as the
     * resting colour handed to PressFeedbackListener.
     */
    private var ratingColor = R.color.button
    private var categoryColor = R.color.button
    private var matchPointsColor = R.color.button
    private var friendsColor = R.color.button
    private var explainColor = R.color.button
    private var spareColor = R.color.button
    private var fiftyFiftyColor = R.color.button
    private var passColor = R.color.button
    private var guessTwiceColor = R.color.button
    /**
     * selectedRatingBackground is applied only by setRatingSelected. selectedGradient is the
     * pressed drawable passed to every PressFeedbackListener, and it is also the background a
     * game-show lifeline keeps after it succeeds.
     */
    private var selectedRatingBackground = R.drawable.selected_gradient
    var selectedGradient = R.drawable.selected_gradient
        private set

    /**
     * This runs during construction, so the activity's content view must already contain the
     * top-row views, or the casts in findRatingViews throw.
     */
    init {
        findRatingViews()
    }

    /**
     * When hints are enabled this returns at once, so the button is only hidden while hints are
     * off.
     */
    override fun hideFriendsButton() {
        if (AppSettings.instance.isHintsEnabled) {
            return
        }

        friendsButton?.visibility = View.GONE
    }

    /**
     * With the timer shown, the score comes from practiceStats, or from examStats in exam mode.
     * ifRating then chooses between the formatted score and the currentStats text, and the bars
     * follow userRating. With the timer hidden, ratingLevel is shown, either with its unit label
     * or as a plain number. For example, with the timer off, ifRating true and ratingLevel 1500,
     * the text becomes "1500 " plus the label, and the label is drawn small and lowered.
     */
    override fun updateRatingText(ifRating: Boolean) {
        val p = AppSettings.instance

        if (p.isShowTimer) {
            var lvl = p.practiceStats.score
            if (p.isExamMode()) {
                lvl = p.examStats.score
            }

            if (ifRating) {
                ratingText?.text = formatScoreWithSuperscript(lvl)
            } else {
                ratingText?.text = p.currentStats
            }

            updateRatingBars(p.userRating)

        } else if (ifRating) {
            ratingText?.text = formatScoreWithSubscript(p.ratingLevel)
        } else {
            ratingText?.text = p.ratingLevel.toString()
        }
    }

    // Rating followed by a small subscript unit label
    private fun formatScoreWithSubscript(rating: Int): SpannableString {
        // The label sits at the end of the string, so its start index is the total length minus
        // the label length. For example, with rating 1500 and a three-character label, s has 8
        // characters and the spans cover indices 5 to 8.
        val s = rating.toString() + " " + AppUtils.getRatingLabel()
        val string = SpannableString(s)
        val start = s.length - AppUtils.getRatingLabel().length
        // The size is 10 in dip units, because the second argument is true. Flags 0 leave the
        // span's behaviour at the text edges at the platform default.
        string.setSpan(AbsoluteSizeSpan(10, true), start, s.length, 0)
        string.setSpan(SubscriptSpan(), start, s.length, 0)
        return string
    }

    // In exam mode past the first level, the level number (difficulty) is prefixed as a small superscript
    private fun formatScoreWithSuperscript(level: Int): SpannableString {
        val p = AppSettings.instance
        // For example, with difficulty 3 and level 42 the text is "3 42" and the spans cover only
        // index 0. With difficulty 12 they cover the first two characters. With difficulty 1, or
        // outside exam mode, only "42" is shown, with no spans.
        val showRound = p.isExamMode() && p.difficulty > 1
        val plain = level.toString()
        val s = if (showRound) p.difficulty.toString() + " " + level else plain
        val string = SpannableString(s)
        if (showRound) {
            val length = p.difficulty.toString().length
            string.setSpan(AbsoluteSizeSpan(10, true), 0, length, 0)
            string.setSpan(SuperscriptSpan(), 0, length, 0)
        }
        return string
    }

    /**
     * Wrapping the call in runOnUiThread lets callers on other threads clear the container. If the
     * screen, holder or container is null, the chain simply does nothing.
     */
    override fun clearCategoryContainer() {
        this.activity.runOnUiThread {
            gameLogic.getGameScreen()?.holderLayout?.categoryContainer?.removeAllViews()
        }
    }

    /**
     * This restores the top row and hides only the category panel. The game-show panel keeps its
     * current visibility, unlike in showStandardMode.
     */
    override fun hideCategoryMode() {
        val v = game.topButtons
        v?.visibility = View.VISIBLE
        this.categoriesHolder?.visibility = View.GONE
    }

    /**
     * This reinstalls the label and touch listener that disableMultiplayerButton removes, and
     * restores the text colour that method greyed.
     */
    override fun resetMultiplayerButton() {
        setupMultiplayerTouch()
        multiplayerButton!!.setTextColor(
            ContextCompat.getColor(
                activity,
                R.color.GhostWhite
            )
        )
    }

    /**
     * The icon returns to WaitingForFriends. syncFriendIconHeights does nothing while the
     * multiplayer button still has height 0, so two passes are scheduled, at 100 ms and at 1000
     * ms, to catch a layout that finishes late.
     */
    override fun resetFriendsState() {
        setFriendsState(GameLogic.MatchStatus.WaitingForFriends)
        if (AppSettings.instance.isHintsEnabled) {
            updateFriendsDelayed(100L)
            updateFriendsDelayed(1000L)
        }
    }

    /**
     * This marks the tiles as shown on GameScreen and greys the explain text, using a theme colour
     * in the light theme. showExplainButton does the reverse, and refreshExplainColor picks
     * between the two from game.isTilesShown.
     */
    override fun updateExplainColor() {
        if (explainButton != null) {
            game.setTilesShown(true)
            if (AppSettings.instance.isLightTheme) {
                explainButton!!.setTextColor(
                    ContextCompat.getColor(
                        activity,
                        R.color.lt_learnbtn_greyed
                    )
                )
            } else {
                explainButton!!.setTextColor(Color.GRAY)
            }
        }
    }

    fun setMatchPointsText(s: String) {
        matchPointsButton?.text = s
    }

    /**
     * The order matters here. applyTopPadding and setupGameShowTouches read the fields that
     * findGameShowViews fills, and they skip any view that is still null.
     */
    override fun setupGameShow() {
        findGameShowViews()
        applyTopPadding()
        setupGameShowTouches()
    }

    /**
     * The hint is skipped in debug builds and up to level 15. Otherwise the help flag is set and
     * the explain button's background blinks.
     */
    override fun showExplainHint() {
        val p = AppSettings.instance

        if (!p.isDebug && p.levelNumber > 15) {
            p.setShowHelp(true)
            FadeHelper.blinkBackground(explainButton)
        }
    }

    override fun showRating() {
        ratingButton?.visibility = View.VISIBLE
    }

    /**
     * This only acts on small or tiny phones. Padding is dp5 when isSmallPhone is set, even if
     * isTinyPhone is also set, and dp10 for a tiny phone alone. Every top-row view also gets a 5
     * dp top margin. The casts assume the buttons sit in a RelativeLayout and throw otherwise.
     */
    fun applyTopMargins() {
        val p = AppSettings.instance

        if (p.isSmallPhone || p.isTinyPhone) {
            var padding = game.dp10
            if (p.isSmallPhone) {
                padding = game.dp5
            }

            ratingText!!.setPadding(padding, padding, padding, padding)
            explainButton!!.setPadding(padding, padding, padding, padding)
            matchPointsButton!!.setPadding(padding, padding, padding, padding)
            multiplayerButton!!.setPadding(padding, padding, padding, padding)
            friendsButton!!.setPadding(padding, padding, padding, padding)

            val mtop = game.dp5

            val params = ratingButton!!.layoutParams as RelativeLayout.LayoutParams
            params.topMargin = mtop
            // Assigning the params back through the setter makes the view request a new layout.
            // Changing topMargin alone would not re-layout the view.
            ratingButton!!.layoutParams = params

            val params2 = multiplayerButton!!.layoutParams as RelativeLayout.LayoutParams
            params2.topMargin = mtop
            multiplayerButton!!.layoutParams = params2

            val params3 = explainButton!!.layoutParams as RelativeLayout.LayoutParams
            params3.topMargin = mtop
            explainButton!!.layoutParams = params3

            val params4 = matchPointsButton!!.layoutParams as RelativeLayout.LayoutParams
            params4.topMargin = mtop
            matchPointsButton!!.layoutParams = params4

            val params5 = friendsButton!!.layoutParams as RelativeLayout.LayoutParams
            params5.topMargin = mtop
            friendsButton!!.layoutParams = params5

            // This applies the same sizing to the category and game-show views, but only when
            // offline and only to those views already found.
            applyTopPadding()
        }
    }

    override fun hasGameShowLayout(): Boolean {
        return gameShowHolder != null
    }

    override fun hideCategoryAndGameShow() {
        categoriesHolder?.visibility = View.GONE
        gameShowHolder?.visibility = View.GONE
    }

    /**
     * A new ImageFeedbackListener replaces the old one on each call. It receives both the icon id
     * and the background id chosen for the state and theme, and a tap calls
     * gameLogic.onClickFriends.
     */
    override fun setFriendsState(what: GameLogic.MatchStatus) {
        val ico = friendIconForState(what)
        val bck = friendBackgroundForState(what)
        friendsButton?.setImageResource(ico)
        friendsButton?.setOnTouchListener(ImageFeedbackListener({ v ->
            AppUtils.logDebug("xxx onclickFriends")
            gameLogic.onClickFriends()
        }, ico, bck))
    }

    /**
     * This only acts when offline and on a small or tiny phone, with the same padding rule as
     * applyTopMargins. Each view is null-checked because the category and game-show views may not
     * have been found yet. It is also called from setupGameShow, so views found later still get
     * the sizing.
     */
    fun applyTopPadding() {
        val p = AppSettings.instance

        if (p.isOffline) {
            if (p.isSmallPhone || p.isTinyPhone) {
                var pp10 = game.dp10
                if (p.isSmallPhone) {
                    pp10 = game.dp5
                }

                closeCategoryButton?.setPadding(pp10, pp10, pp10, pp10)
                gameShowScore?.setPadding(pp10, pp10, pp10, pp10)
                fiftyFiftyButton?.setPadding(pp10, pp10, pp10, pp10)
                passButton?.setPadding(pp10, pp10, pp10, pp10)
                guessTwiceButton?.setPadding(pp10, pp10, pp10, pp10)
                gameShowLearnButton?.setPadding(pp10, pp10, pp10, pp10)

                val mtop = game.dp5

                if (closeCategoryButton != null) {
                    val params = closeCategoryButton!!.layoutParams as RelativeLayout.LayoutParams
                    params.topMargin = mtop
                    closeCategoryButton!!.layoutParams = params
                }
                if (gameShowScore != null) {
                    val params = gameShowScore!!.layoutParams as RelativeLayout.LayoutParams
                    params.topMargin = mtop
                    gameShowScore!!.layoutParams = params
                }
                if (fiftyFiftyButton != null) {
                    val params = fiftyFiftyButton!!.layoutParams as RelativeLayout.LayoutParams
                    params.topMargin = mtop
                    fiftyFiftyButton!!.layoutParams = params
                }
                if (passButton != null) {
                    val params = passButton!!.layoutParams as RelativeLayout.LayoutParams
                    params.topMargin = mtop
                    passButton!!.layoutParams = params
                }
                if (guessTwiceButton != null) {
                    val params = guessTwiceButton!!.layoutParams as RelativeLayout.LayoutParams
                    params.topMargin = mtop
                    guessTwiceButton!!.layoutParams = params
                }
                if (gameShowLearnButton != null) {
                    val params = gameShowLearnButton!!.layoutParams as RelativeLayout.LayoutParams
                    params.topMargin = mtop
                    gameShowLearnButton!!.layoutParams = params
                }
            }
        }
    }

    /**
     * A positive value is passed on to FadeHelper.hideWithFadeOut together with the llTopButtons
     * container. Zero or less hides the five buttons at once and leaves the container's own
     * visibility unchanged. animateTopButtons is the counterpart that shows them.
     */
    override fun setTopButtonsVisibility(visibility: Int) {
        val v = this.gameLogic.getActivity().findViewById<View>(R.id.llTopButtons)

        if (visibility > 0) {
            FadeHelper.hideWithFadeOut(v, visibility)
        } else {
            multiplayerButton!!.visibility = View.GONE
            ratingButton!!.visibility = View.GONE
            friendsButton!!.visibility = View.GONE
            explainButton!!.visibility = View.GONE
            matchPointsButton!!.visibility = View.GONE
        }
    }

    /**
     * The game show layout must be inflated before setupGameShow, whose findGameShowViews casts
     * would throw without it. The score starts at formatPrice(0).
     */
    override fun showGameShowMode() {
        game.inflateGameShow()

        setupGameShow()

        // topButtons is dereferenced with !!, so this throws if GameScreen has no top-button
        // container.
        game.topButtons!!.visibility = View.GONE
        categoriesHolder?.visibility = View.GONE
        // The learn button starts hidden in game-show mode, so it has to be made visible from
        // outside before it can be tapped.
        gameShowLearnButton?.visibility = View.GONE
        gameShowHolder?.visibility = View.VISIBLE

        gameShowScore?.text = GameScreen.formatPrice(0L)
        AppUtils.logDebug("bbb startGameShowMode " + gameShowScore?.text.toString())
    }

    /**
     * This reverses updateExplainColor: the tiles are marked not shown, and the button becomes
     * visible in GhostWhite.
     */
    override fun showExplainButton() {
        if (explainButton != null) {
            game.setTilesShown(false)

            explainButton!!.visibility = View.VISIBLE
            explainButton!!.setTextColor(
                ContextCompat.getColor(
                    activity,
                    R.color.GhostWhite
                )
            )
        }
    }

    /**
     * The colour is re-applied from GameScreen's tile flag. When that flag is set,
     * updateExplainColor also sets it to true again, which changes nothing.
     */
    override fun refreshExplainColor() {
        if (game.isTilesShown) {
            updateExplainColor()
        } else {
            explainButton!!.setTextColor(
                ContextCompat.getColor(
                    activity,
                    R.color.GhostWhite
                )
            )
        }
    }

    /**
     * Only the fields are written here. Views already on screen keep their old backgrounds until
     * applyTypeface, setupGameShowTouches, setupCategoryMode or a setup method reads the fields
     * again. Listeners created earlier keep the colour ids they were built with.
     */
    override fun applyColorTheme() {
        val p = AppSettings.instance
        if (p.isLightTheme) {
            ratingColor = R.color.lt_btn_rating
            categoryColor = R.color.lt_btn_match
            matchPointsColor = R.color.lt_btn_match
            friendsColor = R.color.lt_btn_match
            explainColor = R.color.lt_btn_learn
            fiftyFiftyColor = R.color.lt_btn_rating
            passColor = R.color.lt_btn_match
            guessTwiceColor = R.color.lt_btn_learn
            // In the light theme the rating selection uses lt_selected_gradient, while the pressed
            // state uses selected_gradient in both themes.
            selectedRatingBackground = R.drawable.lt_selected_gradient
            selectedGradient = R.drawable.selected_gradient
        } else {
            ratingColor = R.color.button
            categoryColor = R.color.button
            matchPointsColor = R.color.button
            friendsColor = R.color.button
            explainColor = R.color.button
            fiftyFiftyColor = R.color.button
            passColor = R.color.button
            guessTwiceColor = R.color.button
            selectedGradient = R.drawable.selected_gradient
            selectedRatingBackground = R.drawable.selected_gradient
        }
    }

    /**
     * Positions come from the multiplayer button's left and top, which are relative to its parent,
     * not from window coordinates. As an example, take left 300, width 100, top 20 and height 60,
     * and assume dpToPixelsCached turns 5 into 10 and 10 into 20. Then the label goes to (250, 70)
     * and the icon to (280, 40).
     */
    fun showFriendBubble(friendName: String, ifShow: Boolean) {
        val holder = gameLogic.getGameScreen()?.holderLayout?.categoryContainer
        val b = multiplayerButton!!

        // The window location read here feeds only the two log lines. It plays no part in the
        // placement.
        var point = IntArray(2)
        b.getLocationInWindow(point)

        AppUtils.logDebug("aaa point x: " + point[0])
        AppUtils.logDebug("aaa point y: " + point[1])

        val x = b.left - (b.width / 2.0)

        val o = 5

        val x0 = b.left - AppUtils.dpToPixelsCached(
            activity,
            10
        )
        val y0 = ((b.top + b.height / 2.0) - AppUtils.dpToPixelsCached(activity, o)).toInt()
        val x1 = x.toInt()
        val y1 =
            (b.top + b.height - AppUtils.dpToPixelsCached(activity, o))

        // The container is cleared first, so repeated calls do not stack bubbles, and a call with
        // ifShow false only removes the current one.
        if (holder != null) holder.removeAllViews()

        if (ifShow && holder != null) {
            val iv = createFriendLabel(friendName)

            val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            params.leftMargin = x1
            params.topMargin = y1
            holder.addView(iv, params)

            val iv2 = createFriendIcon()

            val params2 = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            params2.leftMargin = x0
            params2.topMargin = y0

            holder.addView(iv2, params2)
        }
    }

    /**
     * All top-row views get dp2 padding. The text size is in dip and is set on the four TextViews
     * only, since friendsButton is an ImageView. The !! calls throw if findRatingViews did not
     * bind them.
     */
    override fun applyTextSize(textSize: Int) {
        val pp2 = game.dp2
        matchPointsButton?.setPadding(pp2, pp2, pp2, pp2)
        ratingText?.setPadding(pp2, pp2, pp2, pp2)
        multiplayerButton?.setPadding(pp2, pp2, pp2, pp2)
        explainButton?.setPadding(pp2, pp2, pp2, pp2)
        friendsButton?.setPadding(pp2, pp2, pp2, pp2)

        ratingText!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize.toFloat())
        multiplayerButton!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize.toFloat())
        explainButton!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize.toFloat())
        matchPointsButton!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize.toFloat())
    }

    /**
     * The work is posted to the main looper, so the resizing runs on the UI thread whichever
     * thread calls this.
     */
    fun updateFriendsDelayed(delayMillis: Long) {
        Handler(Looper.getMainLooper()).postDelayed({ syncFriendIconHeights() }, delayMillis)
    }

    /**
     * The text is always updated. The button is shown only for a positive point count and is GONE
     * for zero or less. getUserSettings is dereferenced with !! and throws if it returns null.
     */
    override fun updateMatchPoints() {
        val p = gameLogic.getUserSettings()!!

        val m_points = p.matchPoints

        setMatchPointsText(m_points.toString())
        if (m_points > 0) {
            this.matchPointsButton?.visibility = View.VISIBLE
        } else {
            this.matchPointsButton?.visibility = View.GONE
        }
    }

    /**
     * p10 is the horizontal padding and p0 the vertical padding for every text button that has
     * been found.
     */
    override fun setTextPadding(p10: Int, p0: Int) {
        ratingText?.setPadding(p10, p0, p10, p0)
        multiplayerButton?.setPadding(p10, p0, p10, p0)
        explainButton?.setPadding(p10, p0, p10, p0)
        matchPointsButton?.setPadding(p10, p0, p10, p0)

        if (closeCategoryButton != null) {
            closeCategoryButton!!.setPadding(p10, p0, p10, p0)
        }
        if (guessTwiceButton != null) guessTwiceButton!!.setPadding(p10, p0, p10, p0)
        if (fiftyFiftyButton != null) fiftyFiftyButton!!.setPadding(p10, p0, p10, p0)
        if (passButton != null) passButton!!.setPadding(p10, p0, p10, p0)

        if (gameShowLearnButton != null) gameShowLearnButton!!.setPadding(p10, p0, p10, p0)

        if (closeCategoryButton != null) {
            closeCategoryButton!!.setPadding(p10, p0, p10, p0)
        }
    }

    /**
     * The listener is removed along with the colour change, so taps do nothing until
     * resetMultiplayerButton or setupMultiplayerTouch installs a new one.
     */
    override fun disableMultiplayerButton() {
        val p = AppSettings.instance
        if (p.isLightTheme) {
            multiplayerButton!!.setTextColor(-3355444)
        } else {
            multiplayerButton!!.setTextColor(Color.GRAY)
        }
        multiplayerButton!!.setOnTouchListener(null)
    }

    /**
     * This switches between the theme's selected drawable and the rating colour held in
     * ratingColor.
     */
    override fun setRatingSelected(ifSelected: Boolean) {
        if (ifSelected) {
            ratingText?.setBackgroundResource(selectedRatingBackground)
        } else {
            ratingText?.setBackgroundResource(ratingColor)
        }
    }

    /**
     * A row is loaded only in Category mode and only when a category is selected. In any other
     * case the holder is left as it is.
     */
    override fun showCategoryList() {
        val sel = gameLogic.getSelectedCategory()
        if (gameLogic.getCurrentGameMode() == GameLogic.GameMode.Category && sel != null) {
            CategoriesHolder.loadRow(
                sel,
                activity,
                gameLogic.getQuestionDb(),
                categoriesHolder,
                true,
                false
            )
        }
    }

    /**
     * The casts throw if rlCategoriesHolder, btnCloseCategoryMode, txtCategory or txtCategoryCount
     * is absent from the activity's views. The two percentage views use a plain lookup and may
     * stay null.
     */
    fun findCategoryViews() {
        categoriesHolder = activity.findViewById<View>(R.id.rlCategoriesHolder) as RelativeLayout
        closeCategoryButton = activity.findViewById<View>(R.id.btnCloseCategoryMode) as TextView
        categoryText = activity.findViewById<View>(R.id.txtCategory) as TextView
        categoryCountText = activity.findViewById<View>(R.id.txtCategoryCount) as TextView
        percentageLayout = activity.findViewById(R.id.rlPercentage)
        percentageBar = activity.findViewById(R.id.vPercentage)
    }

    /**
     * The body is posted to the multiplayer button, so it runs on the UI thread after pending
     * layout and showFriendBubble reads measured left, top and size. The label changes only when
     * offline: Seek while a friend is shown, Mode otherwise.
     */
    override fun updateFriendStatus(friendName: String, ifShow: Boolean) {
        multiplayerButton!!.post {
            val p = AppSettings.instance

            if (p.isOffline) {
                if (ifShow) {
                    multiplayerButton?.text = activity.getString(R.string.Seek)
                } else {
                    multiplayerButton?.text = activity.getString(R.string.Mode)
                }
            }
            showFriendBubble(friendName, ifShow)
        }
    }

    /**
     * showGameShowMode inflates the game-show layout first, since each cast here throws if its
     * view is missing.
     */
    fun findGameShowViews() {
        gameShowHolder = activity.findViewById<View>(R.id.rlGameShowHolder) as RelativeLayout
        gameShowScore = activity.findViewById<View>(R.id.txtGameShowScore) as TextView
        fiftyFiftyButton = activity.findViewById<View>(R.id.btnFiftyFifty) as TextView
        passButton = activity.findViewById<View>(R.id.btnPass) as TextView
        guessTwiceButton = activity.findViewById<View>(R.id.btnGuessTwice) as TextView
        gameShowLearnButton = activity.findViewById<View>(R.id.btnGameShowLearn) as TextView
    }

    /**
     * With the timer on, the row is chained from btnMatchPoints: multiplayer sits right of match
     * points, and explain right of multiplayer. With the timer off, it is chained leftward from
     * btnRating. The opposite rule is removed first so a view never carries LEFT_OF and RIGHT_OF
     * together. Assigning the params back triggers the re-layout.
     */
    override fun updateLayoutRules() {
        val paramsExplain = explainButton!!.layoutParams as RelativeLayout.LayoutParams
        val paramsMultiplayer = multiplayerButton!!.layoutParams as RelativeLayout.LayoutParams

        if (AppSettings.instance.isShowTimer) {
            paramsExplain.removeRule(RelativeLayout.LEFT_OF)
            paramsExplain.addRule(RelativeLayout.RIGHT_OF, R.id.btnMultiplayer)

            paramsMultiplayer.removeRule(RelativeLayout.LEFT_OF)
            paramsMultiplayer.addRule(RelativeLayout.RIGHT_OF, R.id.btnMatchPoints)
        } else {
            paramsExplain.removeRule(RelativeLayout.RIGHT_OF)
            paramsExplain.addRule(RelativeLayout.LEFT_OF, R.id.btnRating)

            paramsMultiplayer.removeRule(RelativeLayout.RIGHT_OF)
            paramsMultiplayer.addRule(RelativeLayout.LEFT_OF, R.id.btnExplain)
        }

        explainButton!!.layoutParams = paramsExplain
        multiplayerButton!!.layoutParams = paramsMultiplayer
    }

    /**
     * Calling this again rebinds the fields to the views that are current in the activity. It also
     * forces the multiplayer button to be visible.
     */
    override fun findRatingViews() {
        ratingButton = activity.findViewById<View>(R.id.btnRating) as LinearLayout
        ratingText = activity.findViewById<View>(R.id.txtRating) as TextView
        ratingBar1 = activity.findViewById(R.id.vRatingBar1)
        ratingBar2 = activity.findViewById(R.id.vRatingBar2)
        ratingBar3 = activity.findViewById(R.id.vRatingBar3)
        ratingBar4 = activity.findViewById(R.id.vRatingBar4)

        ratingBar1a = activity.findViewById(R.id.vRatingBar1a)
        ratingBar2a = activity.findViewById(R.id.vRatingBar2a)
        ratingBar3a = activity.findViewById(R.id.vRatingBar3a)
        ratingBar4a = activity.findViewById(R.id.vRatingBar4a)

        multiplayerButton = activity.findViewById<View>(R.id.btnMultiplayer) as TextView
        matchPointsButton = activity.findViewById<View>(R.id.btnMatchPoints) as TextView
        friendsButton = activity.findViewById<View>(R.id.btnFriends) as ImageView
        explainButton = activity.findViewById<View>(R.id.btnExplain) as TextView
        multiplayerButton!!.visibility = View.VISIBLE
    }

    override fun showMultiplayerButton() {
        multiplayerButton!!.visibility = View.VISIBLE
    }

    /**
     * This is the main setup pass. It applies the typeface (Roboto regular in the light theme) and
     * the backgrounds from the colour fields, then margins, rating text, all top-row listeners,
     * friend state and layout rules. The overlap check runs last, with one retry allowed, after
     * the layout rules have changed positions. In landscape the match points button is then
     * hidden.
     */
    override fun applyTypeface() {
        var tf = game.getTypeface()
        val appSettings = AppSettings.instance
        if (appSettings.isLightTheme) {
            tf = TypefaceCache.getRobotoRegularTypeface(activity)
        }

        ratingText!!.typeface = tf
        multiplayerButton!!.typeface = tf
        matchPointsButton!!.typeface = tf
        explainButton!!.typeface = tf

        ratingText!!.setBackgroundResource(ratingColor)
        multiplayerButton!!.setBackgroundResource(categoryColor)
        matchPointsButton!!.setBackgroundResource(matchPointsColor)
        friendsButton!!.setBackgroundResource(friendsColor)
        explainButton!!.setBackgroundResource(explainColor)

        applyTopMargins()
        updateRatingText(true)
        setupRatingTouch()
        setupExplainTouch()
        setupMultiplayerTouch()
        setupMatchPointsTouch()
        resetFriendsState()
        updateLayoutRules()
        scheduleOverlapCheck(true)

        if (!appSettings.isPortrait) {
            matchPointsButton?.visibility = View.GONE
        }
    }

    /**
     * A tap calls gameLogic.initPlayGames with true.
     */
    fun setupMatchPointsTouch() {
        matchPointsButton!!.setOnTouchListener(
            PressFeedbackListener({ _v -> gameLogic.initPlayGames(true) }, matchPointsColor, selectedGradient)
        )
    }

    /**
     * Each handler fetches the game-show controller at tap time and does nothing when it is null.
     * When useAudience or useFifty returns true, its button's background is set to
     * selectedGradient. The result of usePhone is not used. After the listeners are set, each
     * button's resting background is applied from the colour fields.
     */
    fun setupGameShowTouches() {
        if (fiftyFiftyButton != null) {
            fiftyFiftyButton!!.setOnTouchListener(
                PressFeedbackListener({ v ->
                    val sel = gameLogic.getGameShowController()
                    if (sel != null) {
                        if (sel.useAudience()) {
                            if (fiftyFiftyButton != null) fiftyFiftyButton!!.setBackgroundResource(
                                selectedGradient
                            )
                        }
                    }
                }, fiftyFiftyColor, selectedGradient)
            )
        }
        if (passButton != null) {
            passButton!!.setOnTouchListener(
                PressFeedbackListener({ v ->
                    val sel = gameLogic.getGameShowController()
                    sel?.usePhone()
                }, passColor, selectedGradient)
            )
        }
        if (guessTwiceButton != null) {
            guessTwiceButton!!.setOnTouchListener(
                PressFeedbackListener({ v ->
                    val sel = gameLogic.getGameShowController()
                    if (sel != null) {
                        if (sel.useFifty()) {
                            if (guessTwiceButton != null) guessTwiceButton!!.setBackgroundResource(
                                selectedGradient
                            )
                        }
                    }
                }, guessTwiceColor, selectedGradient)
            )
        }

        // The learn button first marks the question as answered on GameScreen and then calls
        // onClickLearn, the same order used by categoryCountText.
        gameShowLearnButton?.setOnTouchListener(
            PressFeedbackListener({ v ->
                game.setAnswered(true)
                gameLogic.onClickLearn()
            }, explainColor, selectedGradient)
        )

        if (fiftyFiftyButton != null) {
            fiftyFiftyButton!!.setBackgroundResource(fiftyFiftyColor)
        }
        if (passButton != null) {
            passButton!!.setBackgroundResource(passColor)
        }
        if (guessTwiceButton != null) {
            guessTwiceButton!!.setBackgroundResource(guessTwiceColor)
        }
        if (gameShowLearnButton != null) {
            gameShowLearnButton!!.setBackgroundResource(categoryColor)
        }

        if (gameShowScore != null) {
            gameShowScore!!.setBackgroundResource(matchPointsColor)
            gameShowScore!!.setTextColor(-0x1)
        }
    }

    // Matches the friend icon heights to the multiplayer button once it has been laid out
    fun syncFriendIconHeights() {
        // These are declared as non-null ImageView, so a missing btnFriends, btnRefreshFriends or
        // btnAdjustFriends throws here. While the multiplayer button is missing or still has
        // height 0, nothing is changed, which is why callers schedule this with delays.
        val btnFriends: ImageView = activity.findViewById(R.id.btnFriends)
        val btnRefreshFriends: ImageView = activity.findViewById(R.id.btnRefreshFriends)
        val btnAdjustFriends: ImageView = activity.findViewById(R.id.btnAdjustFriends)

        val multiplayerHeight = multiplayerButton?.height

        if (multiplayerHeight != null && multiplayerHeight > 0) {
            var layoutParams = btnFriends.layoutParams

            if (layoutParams != null) {
                layoutParams.height = multiplayerHeight
            }
            // setLayoutParams is called even when the params are null. Assigning the params back
            // is what makes the new height take effect in the next layout.
            btnFriends.setLayoutParams(layoutParams)

            layoutParams = btnAdjustFriends.layoutParams

            if (layoutParams != null) {
                layoutParams.height = multiplayerHeight
            }
            btnAdjustFriends.setLayoutParams(layoutParams)

            layoutParams = btnRefreshFriends.layoutParams

            if (layoutParams != null) {
                layoutParams.height = multiplayerHeight
            }
            btnRefreshFriends.setLayoutParams(layoutParams)
        }
    }

    /**
     * Bars 1 to 4 and their "a" twins are set to GONE first. Then each bar and its twin become
     * visible together. A rating above 2000 shows four pairs, above 1600 three, above 1200 two,
     * and anything else only the first pair. The bounds are exclusive, so exactly 1600 shows two
     * pairs.
     */
    override fun updateRatingBars(rating: Double) {
        ratingBar1?.visibility = View.GONE
        ratingBar2?.visibility = View.GONE
        ratingBar3?.visibility = View.GONE
        ratingBar4?.visibility = View.GONE

        ratingBar1a?.visibility = View.GONE
        ratingBar2a?.visibility = View.GONE
        ratingBar3a?.visibility = View.GONE
        ratingBar4a?.visibility = View.GONE

        if (rating > 2000) {
            ratingBar1?.visibility = View.VISIBLE
            ratingBar2?.visibility = View.VISIBLE
            ratingBar3?.visibility = View.VISIBLE
            ratingBar4?.visibility = View.VISIBLE

            ratingBar1a?.visibility = View.VISIBLE
            ratingBar2a?.visibility = View.VISIBLE
            ratingBar3a?.visibility = View.VISIBLE
            ratingBar4a?.visibility = View.VISIBLE
        } else if (rating > 1600) {
            ratingBar1?.visibility = View.VISIBLE
            ratingBar2?.visibility = View.VISIBLE
            ratingBar3?.visibility = View.VISIBLE

            ratingBar1a?.visibility = View.VISIBLE
            ratingBar2a?.visibility = View.VISIBLE
            ratingBar3a?.visibility = View.VISIBLE
        } else if (rating > 1200) {
            ratingBar1?.visibility = View.VISIBLE
            ratingBar2?.visibility = View.VISIBLE

            ratingBar1a?.visibility = View.VISIBLE
            ratingBar2a?.visibility = View.VISIBLE
        } else {
            ratingBar1?.visibility = View.VISIBLE

            ratingBar1a?.visibility = View.VISIBLE
        }

        // After the visibility pass, all eight bars get the same background colour, whether shown
        // or hidden. The colour is lightblueforSpacer in the light theme and buttonlightershade
        // otherwise.
        val appSettings = AppSettings.instance
        val notSelectedBgr = if (appSettings.isLightTheme) R.color.lightblueforSpacer else R.color.buttonlightershade

        ratingBar1?.setBackgroundResource(notSelectedBgr)
        ratingBar2?.setBackgroundResource(notSelectedBgr)
        ratingBar3?.setBackgroundResource(notSelectedBgr)
        ratingBar4?.setBackgroundResource(notSelectedBgr)

        ratingBar1a?.setBackgroundResource(notSelectedBgr)
        ratingBar2a?.setBackgroundResource(notSelectedBgr)
        ratingBar3a?.setBackgroundResource(notSelectedBgr)
        ratingBar4a?.setBackgroundResource(notSelectedBgr)
    }

    /**
     * The when is exhaustive over the three MatchStatus values. In the light theme each state has
     * its own icon. In the dark theme, MatchCanBeStarted and WaitingForUser share the red icon.
     */
    fun friendIconForState(what: GameLogic.MatchStatus): Int {
        if (AppSettings.instance.isLightTheme) {
            return when (what) {
                GameLogic.MatchStatus.MatchCanBeStarted -> R.drawable.icon_friend_yellow
                GameLogic.MatchStatus.WaitingForFriends -> R.drawable.icon_friend_white
                GameLogic.MatchStatus.WaitingForUser -> R.drawable.icon_friend_red
            }
        }
        return when (what) {
            GameLogic.MatchStatus.MatchCanBeStarted -> R.drawable.icon_friend_red
            GameLogic.MatchStatus.WaitingForFriends -> R.drawable.icon_friend_white
            GameLogic.MatchStatus.WaitingForUser -> R.drawable.icon_friend_red
        }
    }

    /**
     * For every state this returns the red drawable in the light theme and the white one
     * otherwise. setFriendsState passes the result to ImageFeedbackListener together with the
     * icon.
     */
    fun friendBackgroundForState(what: GameLogic.MatchStatus): Int {
        if (AppSettings.instance.isLightTheme) {
            return when (what) {
                GameLogic.MatchStatus.MatchCanBeStarted,
                GameLogic.MatchStatus.WaitingForFriends -> R.drawable.icon_friend_red
                GameLogic.MatchStatus.WaitingForUser -> R.drawable.icon_friend_red
            }
        }
        return when (what) {
            GameLogic.MatchStatus.MatchCanBeStarted,
            GameLogic.MatchStatus.WaitingForFriends -> R.drawable.icon_friend_white
            GameLogic.MatchStatus.WaitingForUser -> R.drawable.icon_friend_white
        }
    }

    override fun dimPassButton() {
        passButton?.setTextColor(Color.GRAY)
    }

    /**
     * This restores the top row and hides both the category panel and the game-show panel.
     */
    override fun showStandardMode() {
        game.topButtons?.visibility = View.VISIBLE
        categoriesHolder?.visibility = View.GONE
        gameShowHolder?.visibility = View.GONE
    }

    override fun dimGuessTwiceButton() {
        guessTwiceButton?.setTextColor(Color.GRAY)
    }

    /**
     * Runs when the explain button is tapped. It records the learn hint as shown, marks the
     * question answered, and blocks touches on GameScreen when a new question is needed. Only then
     * does it call onClickLearn and set the help flag. getUserSettings is dereferenced with !! and
     * throws if it returns null.
     */
    private fun startMatchNow() {
        val p = gameLogic.getUserSettings()!!
        p.markLearnHintShown()

        game.setAnswered(true)
        game.setInterceptTouch(gameLogic.getNeedsNewQuestion())

        gameLogic.onClickLearn()
        AppSettings.instance.setShowHelp(true)
    }

    /**
     * The icon is added to the answer container at the offsets from getFriendAnswerPosition, using
     * wrap-content size.
     */
    private fun addFriendAnswerIndicator(answerView: View, topView: RelativeLayout) {
        val point = getFriendAnswerPosition(answerView)
        val icon = createFriendIcon()
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        params.leftMargin = point[0]
        params.topMargin = point[1]
        topView.addView(icon, params)
    }

    /**
     * The close button uses ratingColor both as its background and as its resting colour. A tap
     * ends category mode through gameLogic.
     */
    private fun setupCloseCategoryTouch() {
        closeCategoryButton?.setBackgroundResource(ratingColor)
        closeCategoryButton?.setOnTouchListener(
            PressFeedbackListener({ v -> gameLogic.endCategoryMode() }, ratingColor, selectedGradient)
        )
    }

    /**
     * The label is chosen once, when the listener is set up, but the tap re-reads isOffline.
     * Offline with an active challenge leads to startSeek, offline without one opens the mode
     * chooser, and online always leads to startSeek.
     */
    fun setupMultiplayerTouch() {
        if (AppSettings.instance.isOffline) {
            multiplayerButton!!.text = activity.getString(R.string.Mode)
        } else {
            multiplayerButton!!.text = activity.getString(R.string.Seek)
        }
        multiplayerButton!!.setOnTouchListener(PressFeedbackListener({ _v ->
            if (AppSettings.instance.isOffline) {
                val session = gameLogic.getMultiplayer()
                val hasActiveChallenge = session != null && session.isChallengeActive()
                if (hasActiveChallenge) {
                    gameLogic.startSeek()
                } else {
                    gameLogic.showModeChooser()
                }
            } else {
                gameLogic.startSeek()
            }
        }, categoryColor, selectedGradient))
    }

    /**
     * A tap on the rating text finishes the round on GameScreen.
     */
    fun setupRatingTouch() {
        ratingText!!.setOnTouchListener(
            PressFeedbackListener({ v -> game.finishRound() }, ratingColor, selectedGradient)
        )
    }

    fun setupExplainTouch() {
        explainButton!!.setOnTouchListener(
            PressFeedbackListener({ v -> startMatchNow() }, explainColor, selectedGradient)
        )
    }

    /**
     * This wires the category label to category selection and loads the list. The count text
     * behaves like the learn button and is coloured with explainColor. Text colours are the same
     * in both themes, and only the percentage bar and its layout change colour with the theme.
     */
    fun setupCategoryMode() {
        if (categoryText != null) {
            categoryText!!.setBackgroundResource(categoryColor)
            categoryText!!.setOnTouchListener(
                PressFeedbackListener({ v -> gameLogic.startCategorySelect() }, categoryColor, selectedGradient)
            )
        }

        showCategoryList()

        if (categoryCountText != null) {
            categoryCountText!!.setBackgroundResource(explainColor)
            categoryCountText!!.setOnTouchListener(
                PressFeedbackListener({ v ->
                    game.setAnswered(true)
                    gameLogic.onClickLearn()
                }, explainColor, selectedGradient)
            )
        }

        setupCloseCategoryTouch()

        val appSettings = AppSettings.instance
        if (appSettings.isLightTheme) {
            categoryText?.setTextColor(-0x1)
            categoryCountText?.setTextColor(-0x1)
            closeCategoryButton?.setTextColor(-0x1)

            percentageBar?.setBackgroundResource(R.color.lt_percentage_color)
            percentageLayout?.setBackgroundResource(R.color.lt_rlpercent_bg)
            gameShowLearnButton?.setTextColor(-0x1)
        } else {
            categoryText?.setTextColor(-0x1)
            categoryCountText?.setTextColor(-0x1)
            closeCategoryButton?.setTextColor(-0x1)

            percentageBar?.setBackgroundResource(R.color.percentage_color)
            percentageLayout?.setBackgroundResource(R.color.button)
            gameShowLearnButton?.setTextColor(-0x1)
        }
    }

    /**
     * This resets the friends button to the theme's resting colour. showFriendsIcon sets the
     * selected drawable instead.
     */
    override fun setFriendsBackground() {
        friendsButton?.setBackgroundResource(friendsColor)
    }

    /**
     * Nothing happens when there is no answer container, or when showing is asked for without a
     * verdict. The indicator is added in a post on the answer view so its offsets are read after
     * layout. Hiding removes every child of the answer container. getAnswerViews is dereferenced
     * with !!.
     */
    override fun showFriendAnswer(ifShow: Boolean, whichAnswer: Answer.Verdict?) {
        val topView = gameLogic.getGameScreen()?.holderLayout?.answerContainer ?: return
        if (ifShow) {
            if (whichAnswer == null) {
                return
            } else {
                val answerView = gameLogic.getAnswerViews()!!.getViewFor(whichAnswer)
                if (answerView != null) {
                    answerView.post { addFriendAnswerIndicator(answerView, topView) }
                }
            }
        } else {
            topView.removeAllViews()
        }
    }

    /**
     * The callback runs later on the UI thread, and only when the measured height is positive. A
     * missing or unmeasured button produces no call at all.
     */
    override fun getFriendsHeight(callback: (height: Int) -> Unit) {
        val q = friendsButton ?: return
        q.post {
            val height = q.height
            if (height > 0) {
                callback(height)
            }
        }
    }

    /**
     * The value is formatted by GameScreen.formatPrice, the same routine showGameShowMode uses for
     * the starting value 0.
     */
    override fun updateGameShowScore(millis: Long) {
        AppUtils.logDebug("bbb updateGameShowScore " + millis)
        val time = GameScreen.formatPrice(millis)
        gameShowScore?.text = time
    }

    /**
     * The icon is always the red friend drawable, whatever the theme or match state.
     */
    fun createFriendIcon(): ImageView {
        val icon = ImageView(activity)
        icon.setImageResource(R.drawable.icon_friend_red)
        return icon
    }

    override fun setGameShowColors() {
        fiftyFiftyButton?.setTextColor(-0x1)
        passButton?.setTextColor(-0x1)
        guessTwiceButton?.setTextColor(-0x1)

        fiftyFiftyButton?.setBackgroundResource(fiftyFiftyColor)
        passButton?.setBackgroundResource(passColor)
        guessTwiceButton?.setBackgroundResource(guessTwiceColor)
    }

    /**
     * A positive value is passed on to FadeHelper.showWithFadeIn together with the container.
     * Otherwise everything is shown at once. The match points button is shown only in portrait and
     * is left as it is in landscape. The friends button follows the hints flag, and when shown it
     * gets a height sync after 200 ms.
     */
    override fun animateTopButtons(show: Int) {
        val topButtonsHolder = gameLogic.getActivity().findViewById<View>(R.id.llTopButtons)

        if (show > 0) {
            FadeHelper.showWithFadeIn(topButtonsHolder, show)
        } else {
            topButtonsHolder!!.visibility = View.VISIBLE
            multiplayerButton!!.visibility = View.VISIBLE
            ratingButton!!.visibility = View.VISIBLE
            ratingText!!.visibility = View.VISIBLE
            explainButton!!.visibility = View.VISIBLE
            val appSettings = AppSettings.instance

            if (appSettings.isPortrait) {
                matchPointsButton!!.visibility = View.VISIBLE
            }

            if (appSettings.isHintsEnabled) {
                friendsButton!!.visibility = View.VISIBLE
                updateFriendsDelayed(200L)
            } else {
                friendsButton!!.visibility = View.GONE
            }
        }
    }

    /**
     * The layout is inflated only while categoriesHolder is still null, that is, before the first
     * findCategoryViews. The views are looked up again on every call before the panel is shown and
     * set up.
     */
    override fun showCategoryPanel(broadCategory: Category.BroadCategory?) {
        if (categoriesHolder == null) {
            inflateCategoryLayout()
        }
        findCategoryViews()
        game.topButtons?.visibility = View.GONE
        categoriesHolder?.visibility = View.VISIBLE

        setupCategoryMode()
    }

    /**
     * The four top-row buttons always get the size. The category and game-show views get it only
     * when offline, and each is skipped if not yet found.
     */
    override fun setTextSize(textSize: Int) {
        ratingText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize.toFloat())
        explainButton?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize.toFloat())
        multiplayerButton?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize.toFloat())
        matchPointsButton?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize.toFloat())

        val appS = AppSettings.instance
        if (appS.isOffline) {
            if (closeCategoryButton != null) {
                closeCategoryButton!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize.toFloat())
            }
            if (gameShowScore != null) gameShowScore!!.setTextSize(
                TypedValue.COMPLEX_UNIT_DIP,
                textSize.toFloat()
            )
            if (fiftyFiftyButton != null) fiftyFiftyButton!!.setTextSize(
                TypedValue.COMPLEX_UNIT_DIP,
                textSize.toFloat()
            )
            if (passButton != null) passButton!!.setTextSize(
                TypedValue.COMPLEX_UNIT_DIP,
                textSize.toFloat()
            )
            if (guessTwiceButton != null) guessTwiceButton!!.setTextSize(
                TypedValue.COMPLEX_UNIT_DIP,
                textSize.toFloat()
            )
            if (gameShowLearnButton != null) gameShowLearnButton!!.setTextSize(
                TypedValue.COMPLEX_UNIT_DIP,
                textSize.toFloat()
            )

            categoryText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize.toFloat())
            categoryCountText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize.toFloat())
        }
    }

    /**
     * The name is drawn at 12 dip, with the text colour chosen by theme.
     */
    fun createFriendLabel(name: String): TextView {
        val lbl = TextView(activity)
        lbl.text = name

        if (AppSettings.instance.isLightTheme) {
            lbl.setTextColor(-0xbbbbbc)
        } else {
            lbl.setTextColor(-0x1)
        }
        lbl.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)

        return lbl
    }

    /**
     * The fifty-fifty text is greyed, while pass and guess-twice only have their resting
     * backgrounds restored.
     */
    override fun dimGameShowButtons() {
        fiftyFiftyButton?.setTextColor(Color.GRAY)
        passButton?.setBackgroundResource(passColor)
        guessTwiceButton?.setBackgroundResource(guessTwiceColor)
    }

    /**
     * The x position is in window coordinates, so it can be compared across views with different
     * parents, as doButtonsOverlap does.
     */
    fun getViewLeft(view: View): Int {
        val point = IntArray(2)
        view.getLocationInWindow(point)
        val x = point[0]
        return x
    }

    override fun showFriendsIcon() {
        friendsButton?.visibility = View.VISIBLE
        friendsButton?.setBackgroundResource(R.drawable.selected_gradient)
    }

    /**
     * Right edge equals the window x plus the width. For example, a view at window x 40 with width
     * 120 gives 160.
     */
    fun getViewRight(view: View): Int {
        val point = IntArray(2)
        view.getLocationInWindow(point)
        val x = point[0]
        val max = x + view.width
        return max
    }

    /**
     * The match points button is shown only in portrait. The overlap check is then re-run with one
     * retry allowed, since the newly visible button may crowd its neighbours.
     */
    override fun showMatchPoints() {
        val appSettings = AppSettings.instance
        if (appSettings.isPortrait) {
            matchPointsButton?.visibility = View.VISIBLE

            scheduleOverlapCheck(true)
        }
    }

    /**
     * x is the offset that AppUtils.getOffsetX gives for the answer view, and y the offset that
     * getOffsetY gives for its parent. They are returned as [x, y]. The answer container is
     * dereferenced with !! and throws when absent.
     */
    fun getFriendAnswerPosition(v: View): Array<Int> {
        val topView = gameLogic.getGameScreen()?.holderLayout?.answerContainer
        val x = AppUtils.getOffsetX(v)
        val y = AppUtils.getOffsetY(v.parent as View)

        val point1 = IntArray(2)
        topView!!.getLocationInWindow(point1)

        val point2 = IntArray(2)
        v.getLocationInWindow(point2)
        return arrayOf<Int>(x, y)
    }

    /**
     * This does nothing in landscape or when the multiplayer button is missing. The check is
     * posted so it runs after pending layout. If the width is still 0, one retry is scheduled 500
     * ms later with ifTryAgain false, so there are at most two attempts.
     */
    override fun scheduleOverlapCheck(ifTryAgain: Boolean) {
        val isLandscape = AppUtils.isLandscape(gameLogic.getActivity())
        if (isLandscape) return
        val avail = multiplayerButton ?: return
        avail.post {

            // Not laid out yet: try once more a bit later
            if (avail.width == 0) {
                if (ifTryAgain) Handler(Looper.getMainLooper()).postDelayed(
                    { scheduleOverlapCheck(false) }, 500L
                )
                return@post
            }

            // An overlap hides the match points button and stores that choice in both AppSettings
            // and gameLogic.getUserSettings(), so it stays hidden beyond this screen.
            if (doButtonsOverlap()) {
                AppUtils.logDebug("BUTTONS OVERLAP")

                matchPointsButton?.visibility = View.GONE
                AppSettings.instance.setRated(false)
                gameLogic.getUserSettings()?.setShowButtonMatchPoints(false)

            } else {
                AppUtils.logDebug("BUTTONS DO NOT OVERLAP")
            }
        }
    }

    // Buttons count as overlapping when less than 16dp apart
    private fun doButtonsOverlap(): Boolean {
        // Three gaps are checked in window coordinates, and the first one that fails returns true.
        // For example, with the match points right edge at 400, 16 dp as 32 px and the multiplayer
        // left edge at 420, the check 420 < 432 reports an overlap. The !! calls need all four
        // buttons bound.
        val leftMultiplayerButton = getViewLeft(multiplayerButton!!)
        val rightMatchPointsButton = getViewRight(matchPointsButton!!)
        AppUtils.logDebug("tttt LEFT Match: " + leftMultiplayerButton)
        AppUtils.logDebug("tttt RIGHT Matchpoints: " + rightMatchPointsButton)

        if (leftMultiplayerButton < rightMatchPointsButton + AppUtils.dpToPixelsCached(
                gameLogic.getActivity(),
                16
            )
        ) {
            AppUtils.logDebug("tttt doButtonsOverlap == true")
            return true
        }

        val leftRatingButton = getViewLeft(ratingButton!!)
        val rightExplainButton = getViewRight(explainButton!!)
        if (leftRatingButton < rightExplainButton + AppUtils.dpToPixelsCached(
                gameLogic.getActivity(),
                16
            )
        ) {
            AppUtils.logDebug("tttt doButtonsOverlap == true")
            return true
        }

        val leftExplainButton = getViewLeft(explainButton!!)
        val rightMatchButton = getViewRight(matchPointsButton!!)
        if (leftExplainButton < rightMatchButton + AppUtils.dpToPixelsCached(
                gameLogic.getActivity(),
                16
            )
        ) {
            AppUtils.logDebug("tttt doButtonsOverlap == true")
            return true
        }

        return false
    }

    /**
     * rlCategoriesHolder is cleared and made visible before the category layout is added. Because
     * the layout is inflated with a null root, its root gets the layout params given here, with
     * full width and content height.
     */
    fun inflateCategoryLayout() {
        val items: RelativeLayout = activity.findViewById(R.id.rlCategoriesHolder)
        items.removeAllViews()
        items.visibility = View.VISIBLE

        items.addView(
            LayoutInflater.from(activity).inflate(R.layout.inflate_categories_topbtns, null),
            RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
        )
    }
}
