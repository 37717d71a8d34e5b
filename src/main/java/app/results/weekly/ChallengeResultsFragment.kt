/*
 * Shows the weekly challenge leaderboard for the date passed in the fragment arguments.
 * onCreateView reads that date and the player's name and id from AppPreferences, sets up the
 * RecyclerView and starts loadResults. The network callback of loadResults hops to the UI thread
 * to call showResults. showResults fills a separate player row, the list through ResultsAdapter
 * and the summary line, and the list rows and player row share bindHolder and ResultHolder. The
 * started flag, kept by onStart and onStop, is read in the callback to decide whether to drop the
 * response.
 */
package app.results.weekly

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.category.ChallengeResult
import app.category.ResultSummary
import app.core.AppPreferences
import app.core.RemoteQuizClient
import com.selnevik.quizPro.R

class ChallengeResultsFragment : Fragment() {
    private lateinit var quizDb: AppPreferences
    private var context: Context? = null

    private var recyclerView: RecyclerView? = null
    private var layoutManager: LinearLayoutManager? = null
    private var adapter: ResultsAdapter? = null
    private var started = false
    private var playerName: String = ""
    private var playerId: String = ""
    private var challengeDate: String = ""

    fun isStarted(): Boolean = started

    private fun loadResults() {
        // Skips the request when there is no live activity, because RemoteQuizClient is built from
        // the activity.
        if (isDetached || activity == null || requireActivity().isFinishing || requireActivity().isDestroyed) return

        val quizClient = RemoteQuizClient(requireActivity())
        // A null payload is ignored, so the screen keeps its empty list.
        quizClient.requestWeeklyChallenge(challengeDate, false) { data ->
            if (data != null) {
                val summary = data as ResultSummary
                // The teardown check is repeated because the response arrives later than the
                // request; it only bails out while started is true.
                if (isStarted() && (isDetached || activity == null || requireActivity().isFinishing || requireActivity().isDestroyed)) {
                    return@requestWeeklyChallenge
                }

                val activity = activity
                // Views are touched only inside runOnUiThread, and a null activity drops the
                // update.
                activity?.runOnUiThread { showResults(summary) }
            }
        }
    }

    private fun showResults(data: ResultSummary) {
        // Finds the first entry in the server list that matches the stored player name and id.
        val results = data.getResults()!!
        var ownResult: ChallengeResult? = null
        for (result in results) {
            if (result!!.isSameUser(playerName, playerId)) {
                ownResult = result
                break
            }
        }

        val rootView = view ?: return
        val userRow: View = rootView.findViewById(R.id.llUserResultRow)
        // A count of zero or more means a result for this date is stored locally.
        val storedResultCount = quizDb.getWeeklyResultCount(challengeDate)

        // A stored local result takes precedence over the server entry. Time, question count and
        // result count come from preferences, rank and player count come from the response, and
        // compute() derives the display values from them.
        if (storedResultCount >= 0) {
            userRow.visibility = View.VISIBLE
            val local = ChallengeResult()
            local.setUserName(playerName)
            local.setUserId(playerId)
            local.setTotalMillis(quizDb.getWeeklyResultMillis(challengeDate))
            local.setQuestionCount(quizDb.getWeeklyResultQuestionCount(challengeDate))
            local.setResultCount(storedResultCount)
            local.setRank(data.getRank())
            local.setPlayerCount(data.getTotalPlayers())
            local.compute()
            showUserRow(local)
        } else {
            // Without a local result, the server entry is shown if one matched, otherwise the
            // player row is hidden.
            if (ownResult != null) {
                userRow.visibility = View.VISIBLE
                showUserRow(ownResult)
            } else {
                userRow.visibility = View.GONE
            }
        }

        // The full list, including the player's own entry, goes to the adapter, and bindHolder
        // highlights that entry.
        setAdapterList(data.getResults())
        updateSummary(data)
    }

    private fun showUserRow(result: ChallengeResult) {
        val rootView = view ?: return
        val row = rootView.findViewById<View?>(R.id.llUserResultRow) ?: return
        // The player row is bound through a ResultHolder, so its layout needs the same
        // txtUserName, txtRank, txtTime and txtPercent ids as row_challenge_results, or building
        // the holder throws.
        bindHolder(result, ResultHolder(row))
    }

    private fun setAdapterList(results: List<ChallengeResult?>?) {
        // Each call creates a new adapter rather than updating the old one.
        adapter = ResultsAdapter(results)
        recyclerView!!.adapter = adapter
    }

    private fun setupRecycler(rootView: View) {
        recyclerView = rootView.findViewById<View>(R.id.recyclerView) as RecyclerView
        recyclerView?.setHasFixedSize(true)
        layoutManager = LinearLayoutManager(context)
        recyclerView?.layoutManager = layoutManager
    }

    private fun updateSummary(data: ResultSummary) {
        val summaryText = view!!.findViewById<TextView>(R.id.txtResultInfo)
        val rank = data.getRank()
        val players = data.getTotalPlayers()
        val percent = ChallengeResult.percentFor(rank, players)
        var info = ""

        // The top-percent phrase appears only for a positive rank with a percent strictly between
        // 0 and 50; otherwise only the bracketed player count is shown. Example: percent 12 of 340
        // players gives the YouArePlacedTop1 and TopPercent texts, then 12% (OutOf 340
        // OutOfPlayers) with the string resources in place of their names.
        if (rank > 0 && percent < 50 && percent > 0) {
            info = info + "" + context?.getString(R.string.YouArePlacedTop1)
            info = info + getString(R.string.TopPercent) + " "
            info = info + percent
            info = info + "%"
            info = info + " ("
            info = info + getString(R.string.OutOf)
            info = info + " "
            info = info + data.getTotalPlayers()
            info = info + " "
            info = info + getString(R.string.OutOfPlayers)
            info = info + ") "
        } else {
            info = info + "" + "("
            info = info + getString(R.string.OutOf)
            info = info + " "
            info = info + data.getTotalPlayers()
            info = info + " "
            info = info + getString(R.string.OutOfPlayers)
            info = info + ") "
        }

        summaryText.text = info
    }

    fun bindHolder(result: ChallengeResult?, holder: ResultHolder) {
        val resultVal = result ?: return
        holder.getRankView().text = resultVal.getRankText()
        holder.getNameView().text = resultVal.getUserName()
        holder.getPercentView().text = resultVal.getPercentLabel()
        holder.getTimeView().text = resultVal.getTimeText()
        // Rank, percent and time use a monospaced face so their digits line up from row to row.
        holder.getRankView().typeface = Typeface.MONOSPACE
        holder.getPercentView().typeface = Typeface.MONOSPACE
        holder.getTimeView().typeface = Typeface.MONOSPACE

        if (holder.getRowView() == null) {
            return
        }

        // The background is reset for other users because RecyclerView reuses holders, so a
        // highlighted row could otherwise carry its colour onto another user's entry.
        if (resultVal.isSameUser(playerName, playerId)) {
            val rowView = holder.getRowView()
            rowView?.setBackgroundResource(R.color.button)
        } else {
            val rowView = holder.getRowView()
            rowView?.setBackgroundResource(0)
        }
    }

    inner class ResultsAdapter(private val data: List<ChallengeResult?>?) : RecyclerView.Adapter<ResultHolder>() {
        private val inflater: LayoutInflater = LayoutInflater.from(activity)

        /**
         * The list must be non-null; showResults passes the response list as given.
         */
        override fun getItemCount(): Int = data!!.size

        override fun getItemId(position: Int): Long = -1

        override fun onBindViewHolder(holder: ResultHolder, position: Int) {
            val item = data!![position]
            bindHolder(item, holder)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultHolder {
            val rowView = inflater.inflate(R.layout.row_challenge_results, parent, false)
            return ResultHolder(rowView)
        }
    }

    inner class ResultHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val rowView: View? = v
        private val nameView: TextView = itemView.findViewById(R.id.txtUserName)
        private val rankView: TextView = itemView.findViewById(R.id.txtRank)
        private val timeView: TextView = itemView.findViewById(R.id.txtTime)
        private val percentView: TextView = itemView.findViewById(R.id.txtPercent)

        fun getRowView(): View? = rowView

        fun getPercentView(): TextView = percentView

        fun getRankView(): TextView = rankView

        fun getTimeView(): TextView = timeView

        fun getNameView(): TextView = nameView
    }

    /**
     * Preferences and the player's name and id are read before loadResults, since showResults
     * matches entries against them.
     */
    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.challenge_results, parent, false) as ViewGroup
        context = activity?.applicationContext
        challengeDate = arguments?.getString("WEEKLY_CHALLENGE_DATE") ?: ""
        setupRecycler(rootView)
        quizDb = AppPreferences(requireActivity())
        playerName = quizDb.getUserName()
        playerId = quizDb.weeklyUserId
        loadResults()
        return rootView
    }

    override fun onStart() {
        super.onStart()
        started = true
    }

    override fun onStop() {
        started = false
        super.onStop()
    }
}
