/*
 * Builds and runs the friends panel inside the game screen's holder root. Construction inflates
 * the layout, sets up the RecyclerView with spacing and swipe-to-delete, and binds the buttons.
 * show() marks the panel visible, loads friends from the question database on the default
 * coroutine scope and posts an adapter rebuild to the UI thread. refresh() either hands
 * fetchListener to the Play Games friends fetch or goes straight to sending pending offline
 * matches, and both routes end by passing refreshListener to sendPendingOfflineMatches. The
 * friendsVisible flag, set by show and cleared by close, decides which header buttons
 * refreshAdapter reveals.
 */
package app.friends

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.selnevik.quiz.MGame.GameLogic
import com.selnevik.quizPro.R

import app.category.Friend
import app.category.MultiplayerMatch
import app.dialog.OfflineMatchesSettingsDialog
import app.ui.ConfirmDialogFragment
import app.ui.EditDialog
import app.ui.ImageFeedbackListener

import app.core.AppSettings
import app.core.AppUtils
import app.core.RemoteQuizClient
import app.core.TypefaceCache

import kotlinx.coroutines.launch

/**
 * Drives the friends panel inside the game screen's games holder. The init block builds the views
 * at once, so logic.getGameScreen() and its holder layout must exist before construction.
 */
class FriendsController(val logic: GameLogic) {

    lateinit var view: View

    lateinit var llHolder: ConstraintLayout


    private var layoutContainer: RelativeLayout? = null

    /**
     * Set only by show and cleared only by close; refreshAdapter uses it to choose which header
     * buttons to reveal.
     */
    private var friendsVisible = false

    private val inflater: LayoutInflater = LayoutInflater.from(logic.getActivity())

    var settingsButton: ImageView? = null
        private set
    var refreshButton: ImageView? = null
        private set


    private var addFriendsButton: TextView? = null

    private var enterCodeButton: TextView? = null

    lateinit var recyclerView: RecyclerView

    /**
     * Ignores its argument, reloads the sorted list from the database on the calling thread, then
     * posts the adapter rebuild to the UI thread.
     */
    val refreshListener = { _: Any? -> fetchFromDb(); updateRecyclerView()
    }

    /**
     * Runs after the friends list fetch, or directly when there is no Play Games client. A Google
     * user whose ping is not yet sent triggers a server sync; a user with no Google id and no user
     * name is asked for a name. Either way it then sends pending offline matches with
     * refreshListener as the callback.
     */
    private val fetchListener: () -> Unit = {
            AppUtils.logDebug("ccc onDoneFetchFriendsList ")
            if (AppUtils.isValidString(logic.getUserSettings()?.getGoogleUserId())) {
                if (logic.getUserSettings()?.isPingSent() == false) {
                    logic.getAchievementsManager()?.requestSyncWithServer(true, DoNothingCallback)
                }
            } else {
                if (!AppUtils.isValidString( logic.getUserSettings()?.getUserName())) {
                    MultiplayerMatch(logic.getActivity()).promptUserName(DoNothingCallback)
                }
            }
            logic.getAchievementsManager()?.sendPendingOfflineMatches(refreshListener)
    }

    private var backgroundRes = R.drawable.selected_gradient

    /**
     * Replaced wholesale by fetchFromDb and shrunk in place by removeFriend; it starts empty, so
     * the first adapter built in initViews shows no rows.
     */
    var friends = arrayListOf<Friend>()
        private set

    private val friendComparator = Friend.FriendComparator()


    private var typeface: Typeface? = null

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this block has to
     * stay below inflater and friends, which initViews reads.
     */
    init {
        initViews()
    }


    /**
     * Gives every row spacing on the left, right and bottom, and only the first row spacing on
     * top, so with spacing 3 the list starts 3 px down and neighbouring rows are 3 px apart, not
     * 6.
     */
    class SpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = spacing
            }
            outRect.left = spacing
            outRect.right = spacing
            outRect.bottom = spacing
        }
    }

    private fun onInviteClick(view: View) {
        sendInvite()
    }

    private fun onEnterCodeClick(view: View) {
        showEnterCodeDialog()
    }


    private fun confirmRemoveFriend(position: Int, friend: Friend) {
        ConfirmDialogFragment.show(
            logic.getActivity(), logic.getActivity().getString(R.string.QuestionRemoveFriend), friend.name,
            logic.getActivity().getString(R.string.OK),
            logic.getActivity().getString(R.string.Cancel),
            { removeFriend(position, friend) },
            null, true
        )
    }

    /**
     * fetchFromDb swaps in a new list object, so a fresh FriendsAdapter is built from the current
     * field each time. Settings ends up visible only when the panel is shown, the list is
     * non-empty and the app is offline, because updateRefreshVisibility runs last and hides it
     * whenever online; refresh is revealed whenever the panel is shown.
     */
    private fun refreshAdapter() {
        if (recyclerView == null) {
            initViews()
        }
        recyclerView.adapter = FriendsAdapter(logic, friends)
        recyclerView.adapter?.notifyDataSetChanged()
        if (friendsVisible) {

            bindViews()

            if (friends.size == 0) {
                refreshButton?.setVisibility(View.VISIBLE)
                settingsButton?.visibility = View.GONE
            } else {
                refreshButton?.setVisibility(View.VISIBLE)
                settingsButton?.setVisibility(View.VISIBLE)
            }
        } else {
            refreshButton?.setVisibility(View.GONE)
            settingsButton?.setVisibility(View.GONE)
        }
        updateRefreshVisibility()
    }

    /**
     * Registers a random token as an invite code with the server without waiting for the reply,
     * then opens the system share chooser with a plain-text message whose link carries the same
     * token.
     */
    private fun sendInvite() {
        val token = AppUtils.randomString(15, 64)
        RemoteQuizClient(logic.getActivity()).registerInviteCode(token, InviteCodeCallback())
        val link = "https://game.example/quiz.php?invite=$token"
        var msg: String = " " + logic.getActivity().getString(R.string.InviteLetsPlay) + " " + logic.getActivity().getString(R.string.InviteAppName)
        msg += "!\n " + logic.getActivity().getString(R.string.InviteAcceptFriendRequest) + "\n\n" + link
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_TEXT, msg)
        shareIntent.type = "text/plain"
        val intent4 = Intent.createChooser(shareIntent, null)
        logic.getActivity().startActivity(intent4)
    }


    /**
     * Marks the friend deleted in the database first, then removes it from the in-memory list by
     * equality and redraws the whole list.
     */
    fun removeFriend(position: Int, f: Friend) {
        logic.getQuestionDb()?.markFriendDeleted(f)
        friends.remove(f)
        recyclerView?.adapter?.notifyDataSetChanged()
    }


    /**
     * getMovementFlags below takes over from the flags given to SimpleCallback, so rows can be
     * swiped toward START or END and dragged up or down.
     */
    fun attachSwipeToDelete() {
        val itemTouchHelperCallback: ItemTouchHelper.Callback =
            object : ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.ACTION_STATE_IDLE,
                ItemTouchHelper.RIGHT
            ) {
                override fun isItemViewSwipeEnabled(): Boolean {
                    return true
                }

                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    return true
                }

                override fun getMovementFlags(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder
                ): Int {
                    return makeMovementFlags(
                        ItemTouchHelper.UP or ItemTouchHelper.DOWN,
                        ItemTouchHelper.START or ItemTouchHelper.END
                    )
                }

                // A swipe only opens the confirm dialog and redraws the swiped row; the deletion
                // itself happens in removeFriend.
                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, i: Int) {
                    val position = viewHolder.bindingAdapterPosition
                    val f = friends.get(position)
                    confirmRemoveFriend(position, f)
                    recyclerView.adapter?.notifyItemChanged(position)
                }
            }

        val itemTouchhelper = ItemTouchHelper(itemTouchHelperCallback)
        itemTouchhelper.attachToRecyclerView(recyclerView)
    }


    /**
     * Called from initViews and again from refreshAdapter while the panel is visible, so each call
     * looks the views up afresh and replaces their click and touch listeners instead of stacking
     * them.
     */
    fun bindViews() {
        typeface = TypefaceCache.getRobotoMediumTypeface(logic.getActivity())

        addFriendsButton = llHolder.findViewById<TextView>(R.id.btnAddFriends) as TextView?

        refreshButton = logic.getActivity().findViewById<ImageView>(R.id.btnRefreshFriends) as ImageView?
        settingsButton = logic.getActivity().findViewById<ImageView>(R.id.btnAdjustFriends) as ImageView?

        enterCodeButton = llHolder.findViewById<TextView>(R.id.txtEnterCode) as TextView?

        backgroundRes = if (AppSettings.isLightTheme) R.drawable.lt_selected_gradient else R.drawable.selected_gradient

        addFriendsButton?.setOnClickListener{view -> onInviteClick(view)}

        enterCodeButton?.setOnClickListener{view -> onEnterCodeClick(view)}


        if (AppSettings.isLightTheme) {
            settingsButton?.setBackgroundResource(R.color.lt_btn_match)
            addFriendsButton?.setBackgroundResource(R.color.lt_btn_rating)

            settingsButton?.setImageResource(R.drawable.icon_settings64)

            refreshButton?.setImageResource(R.drawable.icon_refresh64)
            refreshButton?.setBackgroundResource(R.color.lt_btn_learn)

            enterCodeButton?.setTextColor(Color.DKGRAY)
        } else {
            settingsButton?.setBackgroundResource(R.color.button)
            refreshButton?.setBackgroundResource(R.color.button)
            refreshButton?.setImageResource(R.drawable.icon_refresh64)

            addFriendsButton?.setBackgroundResource(R.color.button)
            settingsButton?.setImageResource(R.drawable.icon_settings64)

            enterCodeButton?.setTextColor(Color.WHITE)
        }



        addFriendsButton?.setTextColor(Color.WHITE)

        settingsButton?.setOnTouchListener(
            ImageFeedbackListener(
                { showInfoDialog() },
                R.drawable.icon_settings64, R.drawable.icon_settings64_pressed
            )
        )

        // Refresh asks for a remote refresh, which still falls back to sending offline matches
        // only when internet use is not allowed.
        refreshButton?.setOnTouchListener(
            ImageFeedbackListener(
                { refresh(true) }, R.drawable.icon_refresh64,
                R.drawable.icon_refresh64_pressed
            )
        )



        adjustHeight()


        updateRefreshVisibility()


    }


    /**
     * Opens an edit dialog with empty initial text; only a valid code string is passed on to
     * Friend.acceptFriendCode, and any other input is dropped.
     */
    fun showEnterCodeDialog() {
        EditDialog.show(logic.getActivity(), "",
            logic.getActivity().getString(R.string.EnterCodeFromFriend), { code ->
                val c = code as String
                if (AppUtils.isValidString(c)) {
                    Friend.acceptFriendCode(logic, c)
                }
            }, null)

    }

    fun showInfoDialog() {
        val newFragment = OfflineMatchesSettingsDialog()
        val fragmentManager = logic.getActivity().supportFragmentManager
        newFragment.show(fragmentManager, OfflineMatchesSettingsDialog.getDialogTag())
    }


    /**
     * show calls this from the default coroutine scope, so the rebuild is posted to the UI thread,
     * where Android requires view changes.
     */
    fun updateRecyclerView() {
        AppUtils.logDebug("ccc updateRecyclerView " + friends.size)
        logic.getActivity().runOnUiThread {
            refreshAdapter()
        }
    }


    fun checkInternetConnection() {
        if (!AppUtils.isNetworkAvailable(logic.getActivity())) {
            Toast.makeText(
                logic.getActivity(),
                logic.getActivity().getString(R.string.NoInternetConnection), Toast.LENGTH_SHORT
            ).show()
        }
    }


    /**
     * createFriendsView must run first because it assigns view, from which llHolder and the
     * RecyclerView are read.
     */
    fun initViews() {
        createFriendsView()
        llHolder = view.findViewById<View?>(R.id.llFriendsHolder) as ConstraintLayout
        recyclerView = llHolder.findViewById<RecyclerView>(R.id.recycler_view_friends)
        var spacingInPixels = AppUtils.dpToPixelsCached(logic.getActivity(), 1)
        recyclerView.addItemDecoration(SpacingDecoration(spacingInPixels))

        recyclerView.adapter = FriendsAdapter(logic, friends)
        attachSwipeToDelete()


        bindViews()

    }


    /**
     * The database load runs on the background scope. Remote fetching also needs doFetch, and
     * while the list is fresh (under 15 minutes) it only sends pending offline matches.
     */
    fun show(doFetch: Boolean) {

        AppUtils.logDebug("ccc display doFetch $doFetch")
        friendsVisible = true
        layoutContainer?.visibility = View.VISIBLE

        logic.getGameScreen()?.getHeader()?.showFriendsIcon()
        logic.getGameScreen()?.getHeader()?.setFriendsState(GameLogic.MatchStatus.WaitingForFriends)

        updateRefreshVisibility()

        checkInternetConnection()


        // The coroutine is not awaited, so the refresh below can start before the database load
        // and adapter rebuild have finished.
        logic.getDefaultScope().launch {
            fetchFromDb()

            updateRecyclerView()
        }
        if (doFetch) {
            refresh(logic.getUserSettings()?.isFriendsListStale() == true)
        }
    }


    /**
     * The loaded list is sorted with FriendComparator before it is assigned, so the field never
     * holds an unsorted load.
     */
    fun fetchFromDb() {

        val matches = logic.getQuestionDb()!!.getFriendMatches(500)
        val list = logic.getQuestionDb()!!.getFriends(true, false, matches)
        list.sortWith(friendComparator)
        friends = list

        AppUtils.logDebug("ccc fetchFromDB offlineMatches size: " + matches.size)
        AppUtils.logDebug("ccc fetchFromDB friends size: " + friends.size)
    }

    /**
     * A remote fetch needs both doRemote and isInternetAllowed; otherwise only the offline matches
     * are sent. Both branches end by sending pending offline matches with refreshListener, the
     * remote branch reaching it through fetchListener.
     */
    fun refresh(doRemote : Boolean) {
        AppUtils.logDebug("ccc fetchRemoteDataAndDisplay $doRemote")
        if (doRemote && AppUtils.isInternetAllowed(logic.getActivity())) {
            // Without Play Games there is no friends list to load: the rest of the refresh still runs.
            logic.getPlayGames()?.fetchFriendsList(fetchListener) ?: fetchListener()

        } else {
            logic.getAchievementsManager()?.sendPendingOfflineMatches(refreshListener)
        }

    }

    fun createFriendsView() {
        layoutContainer = logic.getGameScreen()?.holderLayout?.rootLayout
        layoutContainer!!.removeAllViews()

        // Inflated without a parent, so the layout's own root parameters are not applied; the
        // explicit parameters below size it instead.
        view = inflater.inflate(R.layout.friends, null)

        // -1 is MATCH_PARENT for width and height; the margins keep the panel inside the game
        // screen's insets.
        val layoutParams = RelativeLayout.LayoutParams(-1, -1)
        layoutParams.topMargin = logic.getGameScreen()!!.insetTop
        layoutParams.leftMargin = logic.getGameScreen()!!.insetLeft
        layoutParams.rightMargin = logic.getGameScreen()!!.insetRight
        layoutParams.bottomMargin = logic.getGameScreen()!!.insetBottom
        layoutContainer?.addView(view, layoutParams)
    }

    fun isShown(): Boolean {
        return this.friendsVisible
    }


    fun fetchRemote() {
        logic.getAchievementsManager()?.sendPendingOfflineMatches(refreshListener)
    }


    /**
     * Hides the panel, shows the game screen holder again and hides both header buttons; the
     * friends header background changes only when closing from challenge seek. After
     * resetFriendsState the header is set to WaitingForFriends, the same state show sets.
     */
    fun close(fromChallengeSeek: Boolean) {
        AppUtils.logDebug("yyy HIDE FRIENDS")

        friendsVisible = false
        layoutContainer?.setVisibility(View.GONE)
        val view: View? = logic.getGameScreen()?.getHolderLayout()
        view?.visibility = View.VISIBLE

        if (fromChallengeSeek) {
            logic.getGameScreen()?.getHeader()?.setFriendsBackground()
        }
        logic.getGameScreen()?.getHeader()?.resetFriendsState()
        settingsButton?.visibility = View.GONE
        refreshButton?.visibility = View.GONE

        logic.getGameScreen()?.getHeader()?.setFriendsState(GameLogic.MatchStatus.WaitingForFriends)
    }

    /**
     * Online, settings is always hidden and refresh is pinned to the parent's right edge; offline,
     * both buttons stay as the caller set them.
     */
    fun updateRefreshVisibility() {
        if (!AppSettings.isOffline) {

            settingsButton?.visibility = View.GONE

            var layoutParams = refreshButton?.layoutParams as RelativeLayout.LayoutParams
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            refreshButton?.layoutParams = layoutParams

        }
    }


    /**
     * The header supplies the target height through a callback, and both buttons take that height;
     * reassigning layoutParams makes the change take effect.
     */
    fun adjustHeight() {

        logic.getGameScreen()?.getHeader()?.getFriendsHeight { height: Int ->
            val lr11 = settingsButton?.layoutParams
            lr11?.height = height
            settingsButton?.layoutParams = lr11

            val lr = refreshButton?.layoutParams
            lr?.height = height
            refreshButton?.layoutParams = lr
        }
    }
}
