/*
 * Lists the commands a caller can give the game screen's header bar: switching between standard,
 * category and game-show layouts, friends and multiplayer state, rating display, the explain hint,
 * and styling such as theme, typeface and text size. Nearly every member is a command with no
 * result. The two exceptions are hasGameShowLayout, which answers directly, and getFriendsHeight,
 * which answers through a callback.
 */
package app.banner

import app.category.Answer
import app.category.Category
import com.selnevik.quiz.MGame.GameLogic

/**
 * The game screen's header bar as the game screen hands it out; TopButtonsPresenter is the one
 * implementation.
 */
interface TopButtonsView {
    fun hideFriendsButton()
    fun updateRatingText(ifRating: Boolean)
    fun clearCategoryContainer()
    fun hideCategoryMode()
    fun resetMultiplayerButton()
    fun updateExplainColor()
    fun setupGameShow()
    fun showExplainHint()
    fun showRating()
    fun hasGameShowLayout(): Boolean
    fun hideCategoryAndGameShow()
    fun setFriendsState(what: GameLogic.MatchStatus)
    fun setTopButtonsVisibility(visibility: Int)
    fun showGameShowMode()
    fun showExplainButton()
    fun refreshExplainColor()
    fun applyColorTheme()
    fun applyTextSize(textSize: Int)
    fun updateMatchPoints()
    fun setTextPadding(p10: Int, p0: Int)
    fun disableMultiplayerButton()
    fun setRatingSelected(ifSelected: Boolean)
    fun showCategoryList()
    fun updateFriendStatus(friendName: String, ifShow: Boolean)
    fun updateLayoutRules()
    fun showMultiplayerButton()
    fun applyTypeface()
    fun updateRatingBars(rating: Double)
    fun dimPassButton()
    fun showStandardMode()
    fun dimGuessTwiceButton()
    fun setFriendsBackground()
    /**
     * whichAnswer may be null, so an implementation has to handle a call that comes without a
     * verdict.
     */
    fun showFriendAnswer(ifShow: Boolean, whichAnswer: Answer.Verdict?)
    /**
     * The height comes through the callback rather than as a return value, so a caller that needs
     * it must act inside the callback.
     */
    fun getFriendsHeight(callback: (height: Int) -> Unit)
    fun updateGameShowScore(millis: Long)
    fun setGameShowColors()
    fun animateTopButtons(show: Int)
    fun showCategoryPanel(broadCategory: Category.BroadCategory?)
    fun setTextSize(textSize: Int)
    fun dimGameShowButtons()
    fun showFriendsIcon()
    fun showMatchPoints()
    fun scheduleOverlapCheck(ifTryAgain: Boolean)
    fun resetFriendsState()
    fun findRatingViews()
}
