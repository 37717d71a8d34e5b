package app.friends

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.category.Friend
import app.challenge.ChallengeMatch
import app.core.AppSettings
import com.selnevik.quiz.MGame.GameLogic
import com.selnevik.quizPro.R

/**
 * The friends panel's rows: the friend's name and the state of the last match with them. A tap
 * starts a match with the friend, resuming the one that is ready when there is one.
 */
class FriendsAdapter(val logic: GameLogic, private val friends: ArrayList<Friend>) :
    RecyclerView.Adapter<FriendsAdapter.FriendHolder>() {

    class FriendHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.txtFriendName)
        val status: TextView = view.findViewById(R.id.txtFriendStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FriendHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_friend, parent, false)
        return FriendHolder(view)
    }

    override fun getItemCount(): Int = friends.size

    override fun onBindViewHolder(holder: FriendHolder, position: Int) {
        val friend = friends[position]
        holder.name.text = friend.name
        holder.status.text = statusText(friend)
        holder.itemView.setBackgroundResource(
            if (AppSettings.isLightTheme) R.color.lt_btn_match else R.color.button
        )
        holder.itemView.setOnClickListener {
            logic.setChallengeMatch(friend, friend.findReadyGame())
        }
    }

    // "me : friend" once both have played the last match, otherwise whose turn it is.
    private fun statusText(friend: Friend): String {
        val ctx = logic.getActivity()
        val last: ChallengeMatch = friend.lastGame ?: return ctx.getString(R.string.FriendsNewMatch)
        if (last.bothAnswered()) {
            val score = ChallengeMatch.computeScore(last.myAnswers, last.friend.nickname)
            return "${score.myCorrect} : ${score.friendCorrect}"
        }
        if (last.isWaitingForFriend()) return ctx.getString(R.string.FriendsWaitingForFriend)
        return ctx.getString(R.string.FriendsYourTurn)
    }
}
