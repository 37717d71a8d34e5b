/*
 * Sends requests to the quiz server and applies its replies, covering question uploads, rating
 * statistics, highscores, weekly challenges, friends, invites and multiplayer or offline matches.
 * Most public request methods wrap a private blocking sender in Dispatcher and hand it to
 * AppUtils.runInBackground. Results come back through (Any?) -> Unit callbacks as raw reply
 * strings, small arrays or ResultSummary objects. The private senders check the network, build
 * name/value lists and go through postForm; sendRatingUpdate uses postJson instead. The handle
 * methods parse JSON replies into the shared QuizDatabase and AppPreferences, and the schedule
 * methods reconfigure one shared SyncScheduler.
 */
package app.core

import android.content.Context
import app.category.AnswerRecord
import app.category.Category.BroadCategory
import app.category.ChallengeResult
import app.category.Friend
import app.category.MultiplayerMatch
import app.category.Question
import app.category.ResultSummary
import app.challenge.ChallengeMatch
import app.ratings.RatingDistributionHelper
import com.selnevik.quiz.MGame.RoundController
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * An instance is tied to one Context, which is used for every network check and whenever the
 * database has to be reopened.
 */
class RemoteQuizClient {

    val context: Context
    /**
     * Only this class can reassign it. syncFriendsWithoutUserId and syncWithServer replace it with
     * a freshly opened QuizDatabase when the current one reports that it is closed.
     */
    var dbHelper: QuizDatabase
        private set
    val prefs: AppPreferences
    /**
     * One SyncScheduler is built around this client and reused by every schedule method. Each of
     * those methods calls reset() on it, then its setters, and calls schedule() last.
     */
    private val scheduler: SyncScheduler = SyncScheduler(this)
    /**
     * Both stay at -1 until sendHighscore has parsed a two-part reply in this instance.
     */
    var highScore = -1
    var highScoreRank = -1

    /**
     * Opens its own QuizDatabase here, so the database is ready before any request runs.
     */
    constructor(ctx: Context) {
        context = ctx
        dbHelper = QuizDatabase(ctx).apply { open() }
        prefs = AppPreferences(ctx)
    }

    /**
     * Uses the given database and preferences as they are, and does not call open() on mDbHelper.
     */
    constructor(ctx: Context, mDbHelper: QuizDatabase, cfg: AppPreferences) {
        context = ctx
        this.dbHelper = mDbHelper
        this.prefs = cfg
    }

    /**
     * Wraps one blocking action so that the public request methods can return at once. The single
     * argument of the action is only ever passed null by run().
     */
    inner class Dispatcher(val action: (Any?) -> Unit) {

        /**
         * Each call of run() hands a new invocation to AppUtils.runInBackground, so calling it
         * twice runs the action twice.
         */
        fun run() {
            AppUtils.runInBackground {
                action(null)
            }
        }
    }

    // =======================================================================
    // Question posting
    // =======================================================================

    private fun postQuestion(
        question: Question?,
        isEdit: Boolean,
        isAdmin: Boolean,
        callback: ((Any?) -> Unit)?,
        fallbackFlag: Boolean,
    ): String? {

        // When offline, this returns the No Internet marker without calling callback. Past this
        // check, question must be non-null, or the !! below throws.
        if (!AppUtils.isNetworkAvailable(context)) {
            return "No Internet"
        }

        val params = ArrayList<Pair<String, String?>>()
        params.add("question" to question!!.question)
        params.add("answer" to question.correctAnswer)
        params.add("WA1" to question.wrongAnswer1)
        params.add("WA2" to question.wrongAnswer2)
        params.add("WA3" to question.wrongAnswer3)
        params.add("category" to question.category)
        params.add("region" to question.region)
        params.add("lang" to question.language)
        params.add("parentLangId" to question.parentLangId.toString())
        params.add("wikiLink" to AppUtils.nullToEmpty(question.wikiLink))
        params.add("searchTerm" to AppUtils.nullToEmpty(question.searchText))
        params.add("rating" to question.rating.toString())
        params.add("translFinished" to question.score.toString())
        params.add("recheckDate" to question.hint)
        params.add("q_alt1" to question.altQuestion)
        params.add("a_alt1" to question.altAnswer)
        params.add("WA1_alt1" to question.altWrongAnswer1)
        params.add("WA2_alt1" to question.altWrongAnswer2)
        params.add("WA3_alt1" to question.altWrongAnswer3)
        params.add("imgTitleQ" to question.imgTitle)

        // flags is sent only for a new upload with fallbackFlag set; requestPostQuestion passes
        // its isUpload value here. An edit never sends flags under this field.
        if (!isEdit && fallbackFlag) {
            params.add("flags" to question.flags)
        }

        // An edit names the stored question by cloudID. A BAD flag adds SET_BAD plus a fixed
        // marker field, and superuser is only ever sent with an edit. Example: isEdit=true,
        // flags=BAD, isAdmin=false adds cloudID, SET_BAD and the marker, but no superuser.
        if (isEdit) {
            params.add("cloudID" to question.cloudId.toString())
            if (question.flags != null && question.flags == "BAD") {
                params.add("SET_BAD" to question.flags)
                params.add("0384thasaa" to "true")
            }

            if (isAdmin) {
                params.add("superuser" to "true")
            }
        }

        // These two fields always go out with empty values, on new uploads and edits alike.
        params.add("j4touerg" to "")
        params.add("aksj12389kdjgs" to "")

        // callback gets exactly the string that is returned: the server body, an IOException
        // message, or Error from postForm.
        val result = postForm(params, createUrl)
        if (callback != null) {
            callback(result)
        }

        return result
    }

    // =======================================================================
    // Rating stats
    // =======================================================================

    private fun fetchAverageRatingFromServer(callback: ((Any?) -> Unit)?, includeDistribution: Boolean) {

        // When offline, callback gets null and nothing is sent. When online, the outcome is
        // written to prefs rather than passed to callback.
        if (!AppUtils.isNetworkAvailable(context)) {
            if (callback != null) {
                callback(null)
            }
            return
        }

        val params = ArrayList<Pair<String, String?>>()
        params.add("3asdgladj" to "")
        val settings = AppSettings.instance
        params.add("language" to settings.language)

        // forProgScore=1 follows the timer setting. fetchDistribution changes the expected reply
        // from a plain number to a JSON array of tier/count objects.
        if (settings.isShowTimer) {
            params.add("forProgScore" to "1")
        }

        if (includeDistribution) {
            params.add("fetchDistribution" to "true")
        }

        val result = postForm(params, ratingStatsUrl)

        AppUtils.logDebug("doFetchAverageRatingFromServer RESULT $result")

        // A distribution reply goes to handleRatingDistribution, and a parse failure is only
        // printed, so the stored data stays as it was. A plain reply is read as an integer and
        // stored with the fetch time only when it is above zero. For example, 1480 is saved, while
        // 0 keeps the old median.
        if (AppUtils.isValidString(result)) {
            if (includeDistribution) {
                try {
                    handleRatingDistribution(JSONArray(result))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                val avg = AppUtils.parseIntSafe(result)
                if (avg > 0) {
                    prefs.medianRating = avg
                    prefs.medianFetchTime = System.currentTimeMillis()
                }
            }
        }
    }

    /**
     * Follows the same flow as the rating fetch but always expects a JSON array. The intra-level
     * setting picks which distribution is requested, and handleProgScoreDistribution stores it
     * under the matching preference.
     */
    private fun fetchProgScoreDistributionFromServer(callback: ((Any?) -> Unit)?) {
        if (!AppUtils.isNetworkAvailable(context)) {
            if (callback != null) {
                callback(null)
            }
            return
        }

        val params = ArrayList<Pair<String, String?>>()
        params.add("3asdgladj" to "")
        val settings = AppSettings.instance
        params.add("language" to settings.language)

        if (settings.isIntraLevel()) {
            params.add("fetchIntraLevelScoreDistribution" to "1")
        } else {
            params.add("fetchProgScoreDistribution" to "1")
        }

        val result = postForm(params, ratingStatsUrl)
        AppUtils.logDebug("doFetchProgScoreDistrFromServer RESULT $result")

        if (AppUtils.isValidString(result)) {
            try {
                handleProgScoreDistribution(JSONArray(result))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // =======================================================================
    // Weekly challenge
    // =======================================================================

    private fun fetchWeeklyChallengeResults(date: String?, callback: ((Any?) -> Unit)?, dateOnly: Boolean) {

        // Sends the weekly date along with the stored weekly user id and name. With dateOnly set,
        // the server is asked only for rank and total, and handleWeeklyChallengeResults then skips
        // the results array.
        if (!AppUtils.isNetworkAvailable(context)) {
            if (callback != null) {
                callback(null)
            }
            return
        }

        val params = ArrayList<Pair<String, String?>>()
        params.add("weeklyChallengeDate" to date)
        params.add("language" to AppSettings.instance.language)
        params.add("fetchResults" to "true")

        if (dateOnly) {
            params.add("onlyRankAndTotal" to "true")
        }

        val userName = prefs.userName
        val userId = prefs.weeklyUserId
        params.add("userName" to userName)
        params.add("userID" to userId)

        val body = postForm(params, weeklyChallengeUrl)

        // A body that is not JSON, such as an error text, is caught here, so callback is not
        // called at all on that path.
        try {
            handleWeeklyChallengeResults(JSONObject(body), date, dateOnly, callback)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // =======================================================================
    // Offline matches
    // =======================================================================

    private fun initOfflineMatchFromServer(
        friend: Friend,
        category: BroadCategory?,
        difficulty: String?,
        den: Boolean,
        maxCloudId: Long,
        callback: (Any?) -> Unit,
    ): Boolean {
        // Returns false without calling callback when offline or when postForm reports Error.
        // Otherwise the shape of the reply decides what callback receives.
        if (!AppUtils.isNetworkAvailable(context)) {
            AppUtils.logDebug("xxx doInitOfflineMatch isNetworkAvailable FALSE")
            return false
        }
        AppUtils.logDebug("xxx doInitOfflineMatch")

        var success = false
        val params = ArrayList<Pair<String, String?>>()
        params.add("initOfflineMatch" to "1")
        params.add("friendName" to friend.name)
        params.add("friendUserId" to friend.userId.toString())
        params.add("userName" to prefs.userName)
        params.add("userId" to prefs.userId.toString())

        // The number of questions comes from prefs. maxCloudId is forwarded exactly as given.
        val playCount = prefs.numberOfQuestions
        params.add("nrQ" to playCount.toString())
        params.add("maxCloudId" to maxCloudId.toString())

        AppUtils.logDebug("kkk maxCloudId $maxCloudId")
        AppUtils.logDebug("[[[ nr of questions $playCount")

        if (AppUtils.isValidString(difficulty)) {
            params.add("difficulty" to difficulty)
        }

        System.currentTimeMillis()
        params.add("inclImg" to "1")

        val settings = AppSettings.instance
        params.add("region" to settings.country)

        // A null category is sent as an empty string, so the category field is always present.
        var categoryStr = ""
        if (category != null) {
            categoryStr = category.toString()
        }
        params.add("category" to categoryStr)
        params.add("lang" to settings.language)

        val body = postForm(params, friendsUrl)
        if (body == "Error") {
            return false
        }

        try {
            val json = JSONObject(body)
            // A reply can take one of two shapes. If it has seekLive and status
            // friendOnlinePendingAccept, callback gets [seekID, friendGoogleID, friendUserID,
            // friendName]. Any other JSON goes to handleSeekResponse, which passes [seekID,
            // selected_questions]. Example: that status without seekLive falls through to the
            // second shape.
            if (json.has("seekLive") && json.has("status") &&
                json.getString("status") == "friendOnlinePendingAccept"
            ) {
                val seekID = json.getLong("seekID")
                val friendGid = json.getString("friendGoogleID")
                val friendUserId = json.getLong("friendUserID")
                val name = json.getString("friendName")

                callback(arrayOf<Any?>(seekID, friendGid, friendUserId, name))
                return true
            }
            // If parsing throws, success stays false and callback is never called.
            success = handleSeekResponse(json, callback)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return success
    }

    // =======================================================================
    // Feedback
    // =======================================================================

    private fun sendFeedbackToServer(feedback: String, category: String): Boolean {
        // The reply is dropped, and true is returned without any network check, whatever happens
        // to the post.
        val params = ArrayList<Pair<String, String?>>()
        params.add("Feedback" to feedback)
        params.add("what" to category)
        params.add("type" to "endlessQuiz")
        postForm(params, feedbackUrl)
        return true
    }

    // =======================================================================
    // Result upload (challenge / weekly result)
    // =======================================================================

    private fun sendWeeklyChallengeResult(result: ChallengeResult?, callback: (Any?) -> Unit) {
        // When offline, callback gets null. When online, result must be non-null, or the !! throws
        // inside the dispatched action.
        if (!AppUtils.isNetworkAvailable(context)) {
            callback(null)
            return
        }

        val params = ArrayList<Pair<String, String?>>()
        params.add("weeklyChallengeDate" to result!!.weeklyChallengeDate)
        params.add("rCountSuccess" to result.resultCount.toString())
        params.add("rTotalMillis" to result.totalMillis.toString())
        params.add("rPercentCorrect" to result.percentCorrect.toString())
        params.add("rTotalQuestions" to result.questionCount.toString())
        params.add("userRating" to result.userRating.toString())
        val language = AppSettings.instance.language
        params.add("language" to language)
        params.add("userName" to result.userName)
        params.add("userID" to result.userId)
        params.add("wasAppUpdated" to "2")

        val body = postForm(params, weeklyChallengeUrl)

        // handleRankResponse passes a ResultSummary with rank, totalPlayers and an empty results
        // list. A non-JSON or incomplete reply is only printed, and callback is not called.
        try {
            handleRankResponse(JSONObject(body), callback)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // =======================================================================
    // Sync / send
    // =======================================================================

    private fun syncFriendsWithoutUserId(dismissCallback: () -> Unit): Boolean {
        // dismissCallback runs once on each return path: offline, nothing to resolve, an Error
        // reply, or in the finally block after parsing.
        if (!AppUtils.isNetworkAvailable(context)) {
            dismissCallback()
            return false
        }

        // The database may have been closed elsewhere, so it is reopened before
        // unresolvedGoogleIds is read.
        if (!dbHelper.isDatabaseOpen()) {
            dbHelper = QuizDatabase(context).apply { open() }
        }

        val unresolved = dbHelper.unresolvedGoogleIds
        // With no unresolved Google ids there is nothing to ask the server, and this counts as
        // success.
        if (!AppUtils.isValidString(unresolved)) {
            dismissCallback()
            return true
        }

        val params = ArrayList<Pair<String, String?>>()
        params.add("friendsWithoutUserId" to unresolved)

        var success = false
        val body = postForm(params, friendsUrl)
        if (body == "Error") {
            dismissCallback()
            return false
        } else {
            try {
                val json = JSONObject(body)
                // handleFriendsWithoutUserId writes each returned user id onto the friend with the
                // matching Google id.
                success = handleFriendsWithoutUserId(json)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                dismissCallback()
            }
        }

        return success
    }

    /**
     * Pulls the matches that changed since offlineMatchesSyncDate. Offline returns false without
     * calling callback. A non-JSON body calls callback(null). A JSON body goes to
     * handleSyncOfflineMatches, which calls the callback itself when it succeeds.
     */
    private fun syncUnsyncedOfflineMatches(callback: (Any?) -> Unit): Boolean {
        if (!AppUtils.isNetworkAvailable(context)) {
            return false
        }

        val params = ArrayList<Pair<String, String?>>()
        params.add("fetchUnsyncedOfflineMatches" to "true")
        params.add("userId" to prefs.userId.toString())
        params.add("lastSyncDate" to prefs.offlineMatchesSyncDate)

        // The invites-sent flag is set by registerInviteCodeRequest. From then on, this request,
        // sendOfflineResults and syncWithServer all add hasSentInvites=1.
        if (prefs.hasSentOutInvites()) {
            params.add("hasSentInvites" to "1")
        }

        val body = postForm(params, friendsUrl)

        var success = false
        try {
            val json = JSONObject(body)
            success = handleSyncOfflineMatches(json, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback(null)
        }

        return success
    }

    /**
     * Returns the raw body, or No Internet, without parsing it; acceptFriendChallenge hands it to
     * its caller.
     */
    private fun acceptFriendChallengeOrSeek(seekId: Long): String? {
        if (!AppUtils.isNetworkAvailable(context)) {
            return "No Internet"
        }

        val params = ArrayList<Pair<String, String?>>()
        params.add("what" to "acceptFriendChallengeOrSeek")
        params.add("userGoogleID" to prefs.googleUserId)
        params.add("userID" to prefs.userId.toString())
        params.add("user_name" to prefs.userName)
        params.add("seekID" to seekId.toString())

        return postForm(params, multiplayerUrl)
    }

    /**
     * Stores the inviter named in the reply as a friend. Apart from the offline marker, the raw
     * body is returned whether or not parsing succeeds.
     */
    private fun sendAcceptInvite(inviteCode: String, callback: ((Any?) -> Unit)?): String? {
        if (!AppUtils.isNetworkAvailable(context)) {
            return "No Internet"
        }

        val googleId = prefs.googleUserId
        val userName = prefs.userName
        val userId = prefs.userId

        val params = ArrayList<Pair<String, String?>>()
        params.add("acceptInvite" to inviteCode)
        params.add("userGoogleID" to googleId)
        params.add("userName" to userName)
        params.add("userId" to userId.toString())

        AppUtils.logDebug("±±± ACCEPT INVITE SEND POST: ")

        val body = postForm(params, friendsUrl)

        try {
            AppUtils.logDebug("±±± ACCEPT INVITE result: $body")
            AppUtils.logDebug("±±± TRY ACCEPT INVITEresult: ")

            val json = JSONObject(body)
            AppUtils.logDebug("±±± ACCEPT INVITEresult: " + json.toString(1))

            val friend = Friend()
            friend.name = json.getString("inviterName")
            friend.googleId = json.getString("inviterGoogleID")
            friend.userId = json.getLong("inviterUserID")
            AppUtils.logDebug("±±± ACCEPT INVITE userID: " + friend.userId)

            // The inviter is skipped when it is the user: the same positive user id, or the same
            // valid Google id. A missing name also skips it. Example: inviterUserID 42 with own
            // userId 42 adds nothing. An id of 0 with a different Google id and a name is added.
            if (!(friend.userId > 0L && friend.userId == prefs.userId) &&
                (!AppUtils.isValidString(friend.googleId) ||
                        friend.googleId != prefs.googleUserId) &&
                friend.hasName()
            ) {
                AppUtils.logDebug("±±± SEND INVITE insertOrUpdateFriend: " + friend.name)
                // The friends-added flag is set before the insert. callback(null) follows only
                // when a friend was actually stored.
                prefs.setFriendsAdded(true)
                dbHelper.insertOrUpdateFriend(friend, true)

                if (callback != null) {
                    callback(null)
                }
            }
        } catch (e: Exception) {
            AppUtils.logDebug("±±± EXCEPTION INVITEresult: ")
            e.printStackTrace()
        }

        return body
    }

    /**
     * The answer log is sent only when hasAnswerLog is true. The match's getOpponentName value is
     * sent under userGoogleID only when it is a valid string.
     */
    private fun checkOpponentAnswers(
        match: MultiplayerMatch,
        seekID: Long,
        hasAnswerLog: Boolean,
    ): String? {
        if (!AppUtils.isNetworkAvailable(context)) {
            return "No Internet"
        }

        val params = ArrayList<Pair<String, String?>>()
        params.add("seekID" to seekID.toString())
        params.add("what" to "checkOpponentAnswers")
        if (hasAnswerLog) {
            params.add("user_answers" to match.getAnswerLog())
        }
        params.add("user_id" to match.getUserId().toString())

        if (AppUtils.isValidString(match.getOpponentName())) {
            params.add("userGoogleID" to match.getOpponentName().toString())
        }

        return postForm(params, multiplayerUrl)
    }

    /**
     * Returns the raw reply; createUser hands it to onResult unparsed.
     */
    private fun requestNextUserId(googleId: String?, userName: String?, token: String?, lang: String?): String? {
        AppUtils.logDebug("±±± createUser3")
        if (!AppUtils.isNetworkAvailable(context)) {
            return "No Internet"
        }
        AppUtils.logDebug("±±± createUser4")

        val params = ArrayList<Pair<String, String?>>()
        params.add("what" to "getNextUserId")

        return postForm(params, multiplayerUrl)
    }

    /**
     * The invites-sent flag is set after the post whatever the reply, even an error body. From
     * then on, the sync requests carry hasSentInvites.
     */
    private fun registerInviteCodeRequest(inviteCode: String, callback: ((Any?) -> Unit)?): String? {
        if (!AppUtils.isNetworkAvailable(context)) {
            return "No Internet"
        }

        val googleId = prefs.googleUserId
        val userId = prefs.userId
        val userName = prefs.userName

        val params = ArrayList<Pair<String, String?>>()
        params.add("registerInviteCode" to inviteCode)
        params.add("userId" to userId.toString())
        params.add("userGoogleID" to googleId)
        params.add("userName" to userName)

        val body = postForm(params, friendsUrl)
        AppUtils.logDebug("hhh registerInviteCode result: $body")
        prefs.setHasSentOutInvites(true)

        return body
    }

    /**
     * Returns the raw body, or No Internet, for requestConfirmRematch to pass on.
     */
    private fun confirmSeekFriendRematch(seekID: Long): String? {
        if (!AppUtils.isNetworkAvailable(context)) {
            return "No Internet"
        }

        val params = ArrayList<Pair<String, String?>>()
        params.add("what" to "confirmationSeekFriendRematch")
        params.add("seekID" to seekID.toString())

        return postForm(params, multiplayerUrl)
    }

    /**
     * seekID is sent only when it is positive, so 0 leaves the field out. The other fields come
     * from the match getters under the names shown, for example getTimeLimit under user_elo and
     * getOpponentId under user_province.
     */
    private fun sendSeekNoFriend(match: MultiplayerMatch, seekID: Long): String? {
        if (!AppUtils.isNetworkAvailable(context)) {
            return "No Internet"
        }

        val params = ArrayList<Pair<String, String?>>()
        params.add("user_id" to match.getUserId().toString())
        params.add("what" to "snf")

        if (seekID > 0L) {
            params.add("seekID" to seekID.toString())
        }

        params.add("maxCloudId" to match.getLastMaxId().toString())
        params.add("user_name" to match.getUserName())
        params.add("user_country" to match.getCountry())
        params.add("user_province" to match.getOpponentId())
        params.add("user_elo" to match.getTimeLimit().toString())

        return postForm(params, multiplayerUrl)
    }

    /**
     * Uploads this device's answers for one offline match. In the same round trip it pulls the
     * matches changed since offlineMatchesSyncDate.
     */
    private fun sendOfflineResults(match: ChallengeMatch, callback: (Any?) -> Unit): String? {
        if (!AppUtils.isNetworkAvailable(context)) {
            return "No Internet"
        }

        val params = ArrayList<Pair<String, String?>>()
        params.add("sendOfflineResults" to "1")
        val userId = prefs.userId.toString()
        params.add("userId" to userId)

        val friendUserId = match.friend.userId.toString()
        params.add("friendUserId" to friendUserId)
        val answers = match.myAnswers
        params.add("answersString" to answers)

        val cloudId = match.cloudId.toString()
        params.add("seekID" to cloudId)
        val syncDate = prefs.offlineMatchesSyncDate
        params.add("lastSyncDate" to syncDate)

        if (prefs.hasSentOutInvites()) {
            params.add("hasSentInvites" to "1")
        }

        val body = postForm(params, friendsUrl)
        try {
            // The match is marked sent only once the body parses as JSON. A non-JSON reply, such
            // as an IOException message, or a null body leaves the match unmarked, so it is
            // retried.
            val json = JSONObject(body)
            // A JSON body that still contains the text Error is not marked sent either. The
            // returned matches are applied in both cases.
            if (body?.contains("Error") == false) {
                dbHelper.markMatchSent(match)
            }
            handleSyncOfflineMatches(json, callback)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return body
    }

    /**
     * checkReturn, which is requestSyncWithServer's isConnected, decides both the isonl flag and
     * whether the reply is parsed. With false, the post is sent, its reply is ignored and callback
     * is never called.
     */
    private fun syncWithServer(checkReturn: Boolean, callback: (Any?) -> Unit): String? {
        if (!AppUtils.isNetworkAvailable(context)) {
            return "No Internet"
        }

        val params = ArrayList<Pair<String, String?>>()
        val googleId = prefs.googleUserId
        var userName = prefs.userName
        val userId = prefs.userId
        val fbToken = prefs.firebaseToken
        val lastSyncDate = prefs.offlineMatchesSyncDate

        // An invalid name is sent as P1, so the userName field always has a value.
        if (!AppUtils.isValidString(userName)) {
            userName = "P1"
        }

        params.add("lastSyncDate" to lastSyncDate)
        params.add("userGoogleID" to googleId)
        params.add("userName" to userName)
        params.add("userId" to userId.toString())
        params.add("fbmsgtoken" to fbToken)

        if (prefs.hasSentOutInvites()) {
            params.add("hasSentInvites" to "1")
        }

        // The first-ping field is sent once a valid Google id exists. It is marked as sent before
        // the post, so it is not repeated even if this request fails.
        if (AppUtils.isValidString(googleId) && !prefs.isPingSent) {
            params.add("firstPingGoogleID" to "1")
            prefs.setPingSent(true)
        }

        if (prefs.isPlayLiveMatchesWithFriends()) {
            params.add("liveMatchesEnabled" to "1")
        }

        // Reopened here for the same reason as in syncFriendsWithoutUserId, because
        // unresolvedGoogleIds is read next.
        if (!dbHelper.isDatabaseOpen()) {
            dbHelper = QuizDatabase(context).apply { open() }
        }

        val unresolved = dbHelper.unresolvedGoogleIds
        // Unresolved Google ids are added only when the reply will be parsed and
        // prefs.isProgScoreUpdateDue holds.
        if (checkReturn &&
            AppUtils.isValidString(unresolved) &&
            prefs.isProgScoreUpdateDue
        ) {
            params.add("alsoSyncFriendsWithoutUserId" to unresolved)
        }

        val onlineFlag = if (!checkReturn) "0" else "1"
        params.add("isonl" to onlineFlag)

        val body = postForm(params, friendsUrl)
        if (checkReturn) {
            try {
                // handleSyncOfflineMatches catches its own errors. So a reply without matches
                // still lets the friend ids and newUserId be applied, and only a non-JSON body
                // skips all three.
                val json = JSONObject(body)
                handleSyncOfflineMatches(json, callback)
                handleFriendsWithoutUserId(json)

                if (json.has("newUserId")) {
                    val newUserId = json.getLong("newUserId")
                    // A positive newUserId replaces the stored user id; 0 or a negative value
                    // keeps the old one.
                    if (newUserId > 0L) {
                        prefs.userId = newUserId
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return body
    }

    /**
     * Returns the raw body, or No Internet, for requestRematch to pass on.
     */
    private fun rematchWithFriendRequest(friendGoogleID: String, oldSeekID: Long): String? {
        if (!AppUtils.isNetworkAvailable(context)) {
            return "No Internet"
        }

        val params = ArrayList<Pair<String, String?>>()
        params.add("what" to "rematchWithFriend")
        params.add("friendGoogleID" to friendGoogleID)
        params.add("oldSeekID" to oldSeekID.toString())

        return postForm(params, multiplayerUrl)
    }

    /**
     * Exactly one friend option is sent, in this priority: forceNormal gives forceNormalSeek,
     * otherwise isOnlineFriend gives friendOnline, otherwise the friend id list built from the
     * database. seekCounter is only logged, and seekID is sent only when positive.
     */
    private fun executeSendSeek(
        match: MultiplayerMatch,
        seekID: Long,
        seekCounter: Int,
        isOnlineFriend: Boolean,
        isRematch: Boolean,
        forceNormal: Boolean,
    ): String? {
        if (!AppUtils.isNetworkAvailable(context)) {
            return "No Internet"
        }

        val params = ArrayList<Pair<String, String?>>()
        params.add("user_id" to match.getUserId().toString())
        params.add("what" to "seek")

        if (seekID > 0L) {
            AppUtils.logDebug("bbb executeSendSeek seekID: $seekID")
            params.add("seekID" to seekID.toString())
        }

        AppUtils.logDebug("seek_counter $seekCounter")
        AppUtils.logDebug("executeSendSeek ")

        params.add("maxCloudId" to match.getLastMaxId().toString())
        params.add("user_name" to match.getUserName())

        val settings = AppSettings.instance
        params.add("language" to settings.language)
        params.add("user_elo" to match.getTimeLimit().toString())
        params.add("user_type" to match.getMode())
        params.add("user_googleID" to match.getOpponentName())

        System.currentTimeMillis()
        params.add("inclImg" to "1")
        params.add("region" to settings.country)

        if (isRematch) {
            params.add("firebaseSent" to "1")
        }

        if (forceNormal) {
            params.add("forceNormalSeek" to "1")
        } else if (isOnlineFriend) {
            params.add("friendOnline" to "1")
        } else {
            val friendsParam = MultiplayerMatch.buildFriendIdList(dbHelper, false)
            params.add("friends" to friendsParam)
        }

        return postForm(params, multiplayerUrl)
    }

    // =======================================================================
    // Public API
    // =======================================================================

    fun requestOpponentAnswers(
        user: MultiplayerMatch,
        seekID: Long,
        hasAnswerLog: Boolean,
        onResult: (Any?) -> Unit,
    ) {
        // onResult is called from inside the dispatched action with the raw string, which includes
        // the No Internet and Error markers.
        Dispatcher { _ ->
            val result = checkOpponentAnswers(user, seekID, hasAnswerLog)
            onResult(result)
        }.run()
    }

    fun requestConfirmRematch(seekID: Long, onResult: (Any?) -> Unit) {
        Dispatcher { _ ->
            val result = confirmSeekFriendRematch(seekID)
            onResult(result)
        }.run()
    }

    fun requestDummySeek(user: MultiplayerMatch, seekID: Long, onResult: (Any?) -> Unit) {
        AppUtils.logDebug("REMOTE SEND DUMMY SEEK")
        Dispatcher { _ ->
            val result = sendSeekNoFriend(user, seekID)
            onResult(result)
        }.run()
    }

    /**
     * onResult gets requestNextUserId's reply string as it is, including the No Internet marker
     * when offline.
     */
    fun createUser(
        googleId: String?,
        userName: String?,
        token: String?,
        lang: String?,
        onResult: (Any?) -> Unit,
    ) {
        AppUtils.logDebug("±±± createUser2")
        Dispatcher { _ ->
            val result = requestNextUserId(googleId, userName, token, lang)
            AppUtils.logDebug("±±± createUser5 result: $result")
            onResult(result)
        }.run()
    }

    /**
     * No callback reports back, and the post goes out without a network check.
     */
    fun sendFeedback(feedback: String, what: String) {
        Dispatcher { _ ->
            sendFeedbackToServer(feedback, what)
        }.run()
    }

    /**
     * When the reply parses, handleSyncOfflineMatches first calls onDone with null. The body
     * string follows from here, so onDone has to accept both kinds of value.
     */
    fun requestOfflineResultsSend(offlineMatch: ChallengeMatch, onDone: (Any?) -> Unit) {
        Dispatcher { _ ->
            val result = sendOfflineResults(offlineMatch, onDone)
            onDone(result)
        }.run()
    }

    /**
     * isConnected becomes syncWithServer's checkReturn. With true, the reply updates matches,
     * friend ids and the user id.
     */
    fun requestSyncWithServer(isConnected: Boolean, onDone: (Any?) -> Unit) {
        Dispatcher { _ ->
            syncWithServer(isConnected, onDone)
        }.run()
    }

    /**
     * The result is only logged here. The caller learns it only through callback, which
     * postQuestion calls only when online.
     */
    fun requestPostQuestion(
        question: Question?,
        isEdit: Boolean,
        isAdmin: Boolean,
        isUpload: Boolean,
        callback: ((Any?) -> Unit)?,
    ) {
        Dispatcher { _ ->
            val result = postQuestion(question, isEdit, isAdmin, callback, isUpload)
            AppUtils.logDebug("result $result")
        }.run()
    }

    /**
     * The answer records are loaded on the calling thread before dispatch. The same list is
     * therefore both sent and marked, even if more answers are stored meanwhile.
     */
    fun sendRatingUpdate() {
        AppUtils.logDebug("ccc sendRatingUpdate")
        AppUtils.logMessage("oiii SEND RATING UPDATE ")

        val answers = AnswerRecord.LOADER.loadAll(dbHelper)

        // When offline, this round is skipped and the records stay unsent for a later call.
        Dispatcher { _ ->
            if (!AppUtils.isNetworkAvailable(context)) {
                return@Dispatcher
            }

            try {
                val listArray = JSONArray()
                for (record in answers) {
                    val entry = JSONObject()
                    val question = record.question
                    entry.put("question_id", question.cloudId.toString())
                    entry.put("ratingChange", record.ratingChange.toString())
                    listArray.put(entry)
                }

                val payload = JSONObject()
                payload.put("list", listArray)
                payload.put("userRating", dbHelper.lastUserRating)
                payload.put("averageElo", dbHelper.averageRating)

                val settings = AppSettings.instance
                payload.put("nrQuestPlayed", settings.levelNumber.toString())
                payload.put("language", settings.language)
                payload.put("cntryIso2", prefs.country2)
                payload.put("p", prefs.province)
                payload.put("ceil", prefs.endGameLevelCeiling)
                payload.put("level", prefs.level)
                payload.put("progScore", dbHelper.lastProgScore.toString())
                payload.put("maxIntraLevelScore", dbHelper.maxIntraLevelProgScore().toString())

                // abprog mirrors isUseProgScore as 1 or 0.
                if (prefs.isUseProgScore) {
                    payload.put("abprog", 1)
                } else {
                    payload.put("abprog", 0)
                }
                payload.put("XAfterBugFix1", "true")

                val result = postJson(payload, ratingUpdateUrl)
                AppUtils.logDebug("RESULT RATING UPDATE: $result")
                // Only an exact OK reply marks the records sent and saves the sent time. Anything
                // else keeps them for the next call, including the empty string postJson returns
                // on failure.
                if (result == "OK") {
                    dbHelper.markListSent(answers)
                    prefs.saveRatingsSentTime()
                    AppUtils.logDebug("updatePlaySentToServer")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }.run()
    }

    fun requestRematch(friendID: String, oldSeekID: Long, onResult: (Any?) -> Unit) {
        AppUtils.logDebug("REMOTE SEND REMATCH")
        Dispatcher { _ ->
            val result = rematchWithFriendRequest(friendID, oldSeekID)
            onResult(result)
        }.run()
    }

    /**
     * onResult comes before seekCounter and the three flags. All of them are passed to
     * executeSendSeek unchanged.
     */
    fun requestSeek(
        user: MultiplayerMatch,
        seekID: Long,
        onResult: (Any?) -> Unit,
        seekCounter: Int,
        isOnlineFriend: Boolean,
        isRematch: Boolean,
        forceNormal: Boolean,
    ) {
        AppUtils.logDebug("REMOTE SEND SEEK")
        Dispatcher { _ ->
            val result = executeSendSeek(user, seekID, seekCounter, isOnlineFriend, isRematch, forceNormal)
            onResult(result)
        }.run()
    }

    /**
     * onSubmit gets null when offline, or a ResultSummary with rank and total. An unreadable reply
     * calls nothing.
     */
    fun submitWeeklyResult(result: ChallengeResult?, onSubmit: (Any?) -> Unit) {
        Dispatcher { _ ->
            sendWeeklyChallengeResult(result, onSubmit)
        }.run()
    }

    /**
     * onDone is called once whatever the outcome, because syncFriendsWithoutUserId calls it on
     * each return path.
     */
    fun syncFriends(onDone: () -> Unit) {
        Dispatcher { _ ->
            syncFriendsWithoutUserId(onDone)
        }.run()
    }

    /**
     * Each pending match gets its own dispatched send, and each send also pulls synced matches.
     * The separate pull runs only when nothing was pending. Example: 3 pending matches start 3
     * sends and no extra pull, while 0 pending starts one pull.
     */
    fun sendPendingOfflineMatches(onDone: (Any?) -> Unit) {
        Dispatcher { _ ->
            val pending = dbHelper.pendingSendMatches
            for (match in pending) {
                requestOfflineResultsSend(match, onDone)
            }

            val hasPending = pending.size != 0
            if (!hasPending) {
                syncUnsyncedOfflineMatches(onDone)
            }
        }.run()
    }

    /**
     * Entries rated outside 800–2600 are skipped: 750 or 2700 is dropped, while 1500 is written
     * with its percentCorrect and timesUpdated. Each stored entry is followed by a 5 ms pause, so
     * 400 stored entries add about 2 s. A missing field stops the loop there, and earlier entries
     * stay written.
     */
    fun updateFreshRatingsFromServer(cloudJson: JSONObject) {
        try {
            val ratings = cloudJson.getJSONArray("freshRatings")
            AppUtils.logDebug("eee START updateFreshRatingsFromServer SIZE: " + ratings.length())

            for (index in 0 until ratings.length()) {
                val entry = ratings.getJSONObject(index)
                val cloudId = entry.getLong("_id")
                val rating = entry.getInt("rating")
                val percentCorrect = entry.getInt("percentCorrect")
                val updateCount = entry.getInt("timesUpdated")

                if (rating < 800 || rating > 2600) {
                    continue
                }

                dbHelper.updateRating(cloudId, percentCorrect, rating, updateCount.toLong())
                Thread.sleep(5L)
            }
            AppUtils.logDebug("eee ON DONE updateFreshRatingsFromServer: ")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Configured from reset() with only the repeat flag, then scheduled.
     */
    fun scheduleSync() {
        scheduler.reset()
        scheduler.setRepeat(true)
        scheduler.schedule()
    }

    /**
     * onDone receives the raw attribute reply. When offline it is never called.
     */
    fun requestAttributes(onDone: (Any?) -> Unit) {
        Dispatcher { _ ->
            fetchAttributes(onDone)
        }.run()
    }

    /**
     * includeDistribution chooses between the median rating and the tier distribution. Either
     * result lands in prefs rather than in callback.
     */
    fun requestAverageRating(callback: ((Any?) -> Unit)?, includeDistribution: Boolean) {
        Dispatcher { _ ->
            fetchAverageRatingFromServer(callback, includeDistribution)
        }.run()
    }

    /**
     * Sets up a one-shot job that carries the seek id, the delay and the callback. delayMs goes to
     * setTimeout unchanged.
     */
    fun scheduleSeekTimeout(seekID: Long, delayMs: Int, callback: ((Any?) -> Unit)?) {
        scheduler.reset()
        scheduler.setOneShot(true)
        scheduler.setTimeout(delayMs)
        scheduler.setSeekId(seekID)
        scheduler.setCallback(callback)
        scheduler.schedule()
    }

    fun acceptFriendChallenge(seekId: Long, onResult: (Any?) -> Unit) {
        Dispatcher { _ ->
            val result = acceptFriendChallengeOrSeek(seekId)
            AppUtils.logDebug("REMOTE acceptFriendChallenge result: $result")
            onResult(result)
        }.run()
    }

    // Background question downloads (SyncWorker): every question of one kind, batch after batch
    // from the first id on, through the batch downloader.
    fun fetchRegionalQuestions() = scheduleKind("region", AppSettings.instance.country) { prefs.setRegionalQuestionsFetchedOnce(true) }

    fun fetchImageQuestions() = scheduleKind("imagesOnly", "1") { prefs.setImagesFetchedOnce(true) }

    fun fetchAlt1Questions() = scheduleKind("alt1", "1", null)

    // Loaded once a day; with the week's questions stored, the weekly date (which shows the weekly button) is kept.
    fun loadWeeklyChallengeData() = scheduleKind("weekly", "1") { prefs.saveWeeklyLoadDate(); if (it as Int > 0) prefs.setDailyChallengeDate() }

    /**
     * Seek id 0 and a single key/value query describe the kind of question to fetch. onDone may be
     * null, as fetchAlt1Questions passes.
     */
    private fun scheduleKind(key: String, value: String, onDone: ((Any?) -> Unit)?) {
        scheduler.reset()
        scheduler.setRepeat(true)
        scheduler.setSeekId(0L)
        scheduler.setQuery(key, value)
        scheduler.setCallback(onDone)
        scheduler.schedule()
    }

    /**
     * The timeout is 150000 ms, that is 150 s. Retries are set to 500.
     */
    fun scheduleSeekCheck(callback: ((Any?) -> Unit)?) {
        scheduler.reset()
        scheduler.setOneShot(true)
        scheduler.setTimeout(150000)
        scheduler.setRetries(500)
        scheduler.setCallback(callback)
        scheduler.schedule()
    }

    /**
     * callback gets null only when the inviter was stored as a friend; otherwise it is never
     * called.
     */
    fun acceptInvite(code: String, callback: ((Any?) -> Unit)?) {
        Dispatcher { _ ->
            sendAcceptInvite(code, callback)
        }.run()
    }

    /**
     * With sync=true, the request adds fetchAll.
     */
    fun requestFreshRatings(sync: Boolean) {
        Dispatcher { _ ->
            fetchFreshRatings(sync)
        }.run()
    }

    /**
     * Sets the date-reset flag with the same fixed early timestamp string that
     * scheduleForcedDateSync uses.
     */
    fun scheduleDateReset() {
        scheduler.reset()
        scheduler.setDateReset(true)
        scheduler.setDate("2010-01-01 00:00:00")
        scheduler.schedule()
    }

    /**
     * Outside debug mode, nothing is requested before the fixed epoch-millisecond cutoff, and
     * callback is not called. Debug mode ignores the cutoff.
     */
    fun requestProgScoreDistribution(callback: ((Any?) -> Unit)?) {
        if (AppUtils.isDebugMode()) {
            // allow
        } else if (System.currentTimeMillis() < 1715292000000L) {
            return
        }

        Dispatcher { _ ->
            fetchProgScoreDistributionFromServer(callback)
        }.run()
    }

    /**
     * Sets only the given date, with no repeat or one-shot flag.
     */
    fun scheduleSyncDate(date: String) {
        scheduler.reset()
        scheduler.setDate(date)
        scheduler.schedule()
    }

    fun scheduleFlagReset() {
        scheduler.reset()
        scheduler.setFlagReset(true)
        scheduler.schedule()
    }

    /**
     * Uses the same timestamp as scheduleDateReset, but with the forced flag instead of the
     * date-reset flag.
     */
    fun scheduleForcedDateSync() {
        scheduler.reset()
        scheduler.setForced(true)
        scheduler.setDate("2010-01-01 00:00:00")
        scheduler.schedule()
    }

    /**
     * The argument order differs from fetchWeeklyChallengeResults, which takes callback before
     * dateOnly.
     */
    fun requestWeeklyChallenge(date: String?, dateOnly: Boolean, callback: ((Any?) -> Unit)?) {
        Dispatcher { _ ->
            fetchWeeklyChallengeResults(date, callback, dateOnly)
        }.run()
    }

    fun requestInitOfflineMatch(
        friend: Friend,
        category: BroadCategory?,
        difficulty: String?,
        den: Boolean,
        maxCloudId: Long,
        onDone: (Any?) -> Unit,
    ) {
        Dispatcher { _ ->
            initOfflineMatchFromServer(friend, category, difficulty, den, maxCloudId, onDone)
        }.run()
    }

    /**
     * onDone gets the raw body, or No Internet, once registerInviteCodeRequest returns.
     */
    fun registerInviteCode(code: String, onDone: (Any?) -> Unit) {
        Dispatcher { _ ->
            val result = registerInviteCodeRequest(code, onDone)
            onDone(result)
        }.run()
    }

    /**
     * Unlike the dispatched requests, this runs on the calling thread. It blocks until postForm
     * returns, with its 15 s connect and 10 s read timeouts bounding each wait.
     */
    fun sendHighscore(score: Int, levelNumber: Int, level: Int) {
        if (!AppUtils.isNetworkAvailable(context)) {
            return
        }

        val params = ArrayList<Pair<String, String?>>()
        params.add("hscore" to score.toString())
        params.add("nrplayed" to levelNumber.toString())

        val settings = AppSettings.instance
        params.add("lang" to settings.language)
        params.add("region" to settings.country)
        params.add("level" to level.toString())

        // newCap is sent only when RoundController.maxRoundNumber is exactly 1000.
        if (RoundController.maxRoundNumber == 1000) {
            params.add("newCap" to "1")
        }

        params.add("au" to "1")

        val result = postForm(params, highscoreUrl)
        AppUtils.logDebug("sendAndReceiveHighscore result $result")

        // The reply is two numbers split on §. For example, 1840§37 sets highScore to 1840 and
        // highScoreRank to 37. A reply without exactly two parts keeps the previous values.
        if (AppUtils.isValidString(result) && result != "Error") {
            val parts = result!!.split("§")
            if (parts.size == 2) {
                highScore = AppUtils.parseIntSafe(parts[0])
                highScoreRank = AppUtils.parseIntSafe(parts[1])
            }
        }

    }

    /**
     * callback gets the raw body, even an error text. When offline, this returns false without
     * calling it.
     */
    private fun fetchAttributes(callback: (Any?) -> Unit): Boolean {
        if (!AppUtils.isNetworkAvailable(context)) {
            return false
        }

        val params = ArrayList<Pair<String, String?>>()
        params.add("fetchAttributes" to "true")
        params.add("passcode" to "<ATTRIBUTES_PASSCODE>")

        val result = postForm(params, fetchQuestionsUrl)
        AppUtils.logDebug("rrr dofetch Attributes result: $result")
        callback(result)
        return true
    }

    /**
     * Returns true only when the reply parses as JSON and handleFreshRatingsResponse reports
     * success. The isRtl setting adds superuser to the request.
     */
    private fun fetchFreshRatings(doSync: Boolean): Boolean {
        if (!AppUtils.isNetworkAvailable(context)) {
            return false
        }

        AppUtils.logMessage("oiii FETCH FRESH RATINGS")

        val params = ArrayList<Pair<String, String?>>()
        if (doSync) {
            params.add("fetchAll" to "true")
        }

        params.add("lastUpdate" to "notused")
        params.add("passcode" to "<FRESH_RATINGS_PASSCODE>")

        val settings = AppSettings.instance
        params.add("language" to settings.language)
        params.add("ctry" to settings.country)

        if (settings.isRtl) {
            params.add("superuser" to "true")
        }

        var success = false
        val result = postForm(params, freshRatingsUrl)
        try {
            AppUtils.logDebug("eee handleFetchFreshRatingsFromServer result: $result")
            val json = JSONObject(result)
            success = handleFreshRatingsResponse(json)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return success
    }

    /**
     * Rows are [tier, count], and the distribution is stored only when the counts total more than
     * 200. For example, 120 + 70 = 190 keeps the old distribution. 150 + 90 = 240 is bucketed,
     * normalized and smoothed with factor 2.0.
     */
    private fun handleProgScoreDistribution(array: JSONArray) {
        try {
            val rows = ArrayList<IntArray>()
            var total = 0
            AppUtils.logDebug("yyy__handleFetchPROGSCOREDistribution " + array.length())

            // This return also skips the fetch-time stamp below. An empty reply leaves
            // progScoreFetchTime unchanged, while a small or failing non-empty reply still stamps
            // it.
            if (array.length() == 0) {
                return
            }

            for (index in 0 until array.length()) {
                val row = IntArray(2)
                val entry = array.getJSONObject(index)
                row[0] = entry.getInt("tier")
                val count = entry.getInt("count")
                total += count
                row[1] = count
                rows.add(row)
            }

            if (total > 200) {
                val helper = RatingDistributionHelper()
                val buckets = helper.toBuckets(rows)
                val normalized = helper.normalize(buckets)
                val smoothed = helper.smooth(normalized, 2.0)

                // The intra-level setting is read again at this point to pick the preference,
                // matching the field chosen when the request was built.
                if (AppSettings.instance.isIntraLevel()) {
                    prefs.saveIntraLevelDistribution(smoothed)
                } else {
                    prefs.setProgScoreDistribution(smoothed)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        prefs.progScoreFetchTime = System.currentTimeMillis()
    }

    /**
     * Uses the same 200-count threshold as the prog-score handler, but buildDistribution does the
     * whole conversion in one step.
     */
    private fun handleRatingDistribution(rawData: JSONArray) {
        try {
            val rows = ArrayList<IntArray>()
            var totalEntries = 0

            AppUtils.logDebug("__handleFetchRatingDistribution " + rawData.length())
            // As in handleProgScoreDistribution, an empty array returns before the fetch time is
            // stamped.
            if (rawData.length() == 0) {
                return
            }

            for (index in 0 until rawData.length()) {
                val entry = rawData.getJSONObject(index)
                val tier = entry.getInt("tier")
                val count = entry.getInt("count")
                val row = IntArray(2)
                row[0] = tier
                row[1] = count
                totalEntries += count
                rows.add(row)
            }

            if (totalEntries > 200) {
                val helper = RatingDistributionHelper()
                val distribution = helper.buildDistribution(rows)
                prefs.setRatingDistribution(distribution)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        prefs.setRatingDistributionFetchTime(System.currentTimeMillis())
    }

    /**
     * The update time is saved in finally, so it is recorded whatever happens inside
     * updateFreshRatingsFromServer.
     */
    fun handleFreshRatingsResponse(cloudJson: JSONObject): Boolean {
        var success = false
        try {
            updateFreshRatingsFromServer(cloudJson)
            success = true
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            prefs.saveRatingsUpdateTime()
        }

        return success
    }

    /**
     * results is filled only when dateOnly is false. totalPlayers and rank are required in both
     * cases, and a missing one returns false without calling callback.
     */
    fun handleWeeklyChallengeResults(
        cloudJson: JSONObject,
        date: String?,
        dateOnly: Boolean,
        callback: ((Any?) -> Unit)?,
    ): Boolean {
        try {
            val result = ResultSummary()
            result.results = ArrayList()

            if (!dateOnly) {
                val array = cloudJson.getJSONArray("results")
                for (index in 0 until array.length()) {
                    val entry = array.getJSONObject(index)
                    val challengeResult = ChallengeResult.fromJson(entry)
                    result.results.add(challengeResult)
                }
            }

            result.totalPlayers = cloudJson.getInt("totalPlayers")
            result.rank = cloudJson.getInt("rank")

            // Rank and player count are saved per date only when both are positive.
            // markWeeklyResultFetched runs for any reply that parses this far.
            if (result.rank > 0 && result.totalPlayers > 0) {
                prefs.setWeeklyRank(date, result.rank)
                prefs.setWeeklyPlayerCount(date, result.totalPlayers)
            }

            prefs.markWeeklyResultFetched(date)
            if (callback != null) {
                callback(result)
            }

            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * The results list is left empty; only rank and totalPlayers are read from the reply.
     */
    fun handleRankResponse(cloudJson: JSONObject, onResult: (Any?) -> Unit): Boolean {
        try {
            val result = ResultSummary()
            result.results = ArrayList()
            result.rank = cloudJson.getInt("rank")
            result.totalPlayers = cloudJson.getInt("totalPlayers")
            onResult(result)

            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * onDone gets [seekID, selected_questions], with the question ids kept as the server's raw
     * string.
     */
    fun handleSeekResponse(cloudJson: JSONObject, onDone: (Any?) -> Unit): Boolean {
        try {
            val seekID = cloudJson.getLong("seekID")
            val questionIds = cloudJson.getString("selected_questions")

            onDone(arrayOf<Any?>(seekID, questionIds))
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * A missing friendsWO counts as success and leaves the load time untouched. Each entry is
     * applied only when it has a valid Google id and a positive user id, and the load time is
     * saved after the loop.
     */
    @Throws(JSONException::class)
    fun handleFriendsWithoutUserId(cloudJson: JSONObject): Boolean {
        AppUtils.logDebug("jjj handle handleSyncGoogleFriendsWithoutUserId JSONObject: " + cloudJson.toString(1))

        try {
            if (cloudJson.has("friendsWO")) {
                val friends = cloudJson.getJSONArray("friendsWO")
                for (index in 0 until friends.length()) {
                    val entry = friends.getJSONObject(index)
                    AppUtils.logDebug("jjj handle handleSyncGoogleFriendsWithoutUserId json: " + entry.toString(1))
                    val googleId = entry.getString("googleID")
                    val userId = entry.getLong("user_id")
                    if (AppUtils.isValidString(googleId) && userId > 0L) {
                        dbHelper.updateFriendUserId(googleId, userId)
                    }
                }

                prefs.saveFriendsLoadTime()
            }

        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

        return true
    }

    /**
     * Applies every returned match, then the invite accepts, then the sync timestamp, and calls
     * onDone(null) last. An exception anywhere returns false with no callback and no new
     * timestamp, but matches already saved stay saved.
     */
    fun handleSyncOfflineMatches(cloudJson: JSONObject, onDone: (Any?) -> Unit): Boolean {
        try {
            val matches = cloudJson.getJSONArray("matches")
            val timestamp = cloudJson.getString("timestamp")

            for (index in 0 until matches.length()) {
                val entry = matches.getJSONObject(index)
                AppUtils.logDebug(" handleSyncOfflineMatches json: " + entry.toString(1))

                val match = ChallengeMatch()
                match.status = entry.getString("status")
                match.cloudId = entry.getLong("_id")
                val timeSpentPlayer1 = entry.getInt("timeSpentPlayer1")
                val timeSpentPlayer2 = entry.getInt("timeSpentPlayer2")
                val answersPlayer1 = entry.getString("answersPlayer1")
                val answersPlayer2 = entry.getString("answersPlayer2")
                val idPlayer1 = entry.getLong("idPlayer1")
                val idPlayer2 = entry.getLong("idPlayer2")
                val namePlayer1 = entry.getString("namePlayer1")
                val namePlayer2 = entry.getString("namePlayer2")
                match.date = entry.getString("date")
                match.questionIds = entry.getString("selected_questions")
                val categoryName = entry.getString("category")

                if (AppUtils.isValidString(categoryName)) {
                    // valueOf throws for an unknown category name, which aborts the whole sync
                    // through the catch below.
                    match.category = BroadCategory.valueOf(categoryName)
                }

                // Roles come from the player ids: if player 1 is not this user, the user is player
                // 2. The opponent's answers go into friend.nickname and their time into
                // friend.rank; the user's own go into myAnswers and elapsedSeconds. Example:
                // idPlayer1 7 with own id 12 makes friend 7 the holder of the player-1 answers.
                if (idPlayer1 != prefs.userId) {
                    AppUtils.logDebug(" hhh user is player 2 ")
                    match.friend.userId = idPlayer1
                    match.friend.name = namePlayer1
                    match.friend.nickname = answersPlayer1
                    match.friend.rank = timeSpentPlayer1
                    match.myAnswers = answersPlayer2
                    match.elapsedSeconds = timeSpentPlayer2
                } else {
                    AppUtils.logDebug("hhh  user is player 1 ")
                    match.friend.userId = idPlayer2
                    match.friend.name = namePlayer2
                    match.friend.nickname = answersPlayer2
                    match.friend.rank = timeSpentPlayer2
                    match.myAnswers = answersPlayer1
                    match.elapsedSeconds = timeSpentPlayer1
                }

                dbHelper.saveFriendMatch(match)
            }

            if (cloudJson.has("inviteAccepts")) {
                val inviteAccepts = cloudJson.getJSONArray("inviteAccepts")
                AppUtils.logDebug("±±± has cloud JSON: inviteAccepts: $inviteAccepts")
                AppUtils.logDebug("±±± has cloud JSON: inviteAccepts.length(): " + inviteAccepts.length())

                for (index in 0 until inviteAccepts.length()) {
                    val entry = inviteAccepts.getJSONObject(index)
                    AppUtils.logDebug(" handle invite accepts json: " + entry.toString(1))
                    val acceptor = Friend()
                    acceptor.name = entry.getString("acceptorName")
                    acceptor.googleId = entry.getString("acceptorGoogleID")
                    acceptor.userId = entry.getLong("acceptorUserID")

                    // Acceptors without a name are skipped. Others are inserted or updated with
                    // false as the second argument, whereas sendAcceptInvite passes true.
                    if (acceptor.hasName()) {
                        AppUtils.logDebug("±±± has inviteAccepts. acceptorName: " + acceptor.name)
                        AppUtils.logDebug("±±± has inviteAccepts. acceptorUserID: " + acceptor.userId)
                        dbHelper.insertOrUpdateFriend(acceptor, false)
                    } else {
                        AppUtils.logDebug("±±± has inviteAccepts. id not OK 1")
                    }
                }
            } else {
                AppUtils.logDebug("±±± has no cloud JSON: inviteAccepts")
            }

            // The timestamp is stored only after all matches and accepts have been applied, so a
            // failure earlier on leaves the next sync starting from the previous date.
            if (AppUtils.isValidString(timestamp)) {
                prefs.offlineMatchesSyncDate = timestamp
            }

            if (AppUtils.isDebugMode()) {
                AppUtils.logDebug("JsonArray LENGTH sync offlinematches: " + matches.length())
            }

            onDone(null)

            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    companion object {

        /** The server's base address; the system property quiz.server points it elsewhere (the stand-in). */
        private val baseUrl get() = System.getProperty("quiz.server", "https://www.quizhost.example")
        /**
         * Each URL is a getter that is rebuilt from baseUrl on every access, so a change to the
         * quiz.server property applies to the next request.
         */
        private val quizUrl get() = baseUrl + "/remote/quiz/"
        private val feedbackUrl get() = baseUrl + "/remote/feedback.php"
        private val createUrl get() = quizUrl + "create.php"
        val fetchQuestionsUrl get() = quizUrl + "fetch_questions.php"
        val ratingUpdateUrl get() = quizUrl + "rating_update.php"
        private val highscoreUrl get() = quizUrl + "highscore.php"

        private val multiplayerUrl get() = quizUrl + "multiplayer.php"
        private val friendsUrl get() = quizUrl + "friends.php"
        private val ratingStatsUrl get() = quizUrl + "rating_stats.php"
        private val freshRatingsUrl get() = quizUrl + "fetch_fresh_ratings.php"
        private val weeklyChallengeUrl get() = quizUrl + "weeklychallenge.php"

        private val spellingCheckUrl get() = quizUrl + "Helper/AmericanBritishSpelling/check.php"

        /**
         * Rejects whatever AppUtils.isValidString rejects, plus three failure markers: No Internet
         * from the senders, Error from postForm, and upper-case ERROR.
         */
        fun isValidResponse(result: String?): Boolean {
            if (AppUtils.isValidString(result)) {
                if (result == "No Internet") {
                    return false
                }

                if (result == "ERROR") {
                    return false
                }

                if (result == "Error") {
                    return false
                }

                return true
            }

            return false
        }

        /**
         * Writes the JSON text as the request body and returns the reply. Any failure is printed
         * and returns an empty string, which sendRatingUpdate treats as not OK. The timeouts are
         * 15 s to connect and 10 s per read.
         */
        fun postJson(json: JSONObject, urlString: String?): String {
            var inputStream: InputStream? = null
            try {
                val url = URL(urlString)
                val connection = url.openConnection() as HttpURLConnection
                connection.readTimeout = 10000
                connection.connectTimeout = 15000
                connection.requestMethod = "POST"
                connection.doInput = true
                connection.doOutput = true

                val os = connection.outputStream
                val writer = BufferedWriter(OutputStreamWriter(os, "UTF-8"))
                writer.write(json.toString())
                writer.flush()
                writer.close()
                os.close()

                connection.connect()
                // Reading responseCode sends the request and waits for the status line before the
                // body stream is opened.
                connection.responseCode
                inputStream = connection.inputStream
                return AppUtils.readStream(inputStream, "UTF-8")
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    // Only the input stream needs closing here, because the writer and the output
                    // stream were closed right after writing.
                    inputStream?.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            return ""
        }

        /**
         * Form-encodes the pairs with AppUtils.buildQueryString and returns the reply body. An
         * IOException returns its message, which may be null, and any other exception returns
         * Error. Callers compare against Error or try to parse the text, and that JSON parsing
         * catches its own failures.
         */
        fun postForm(nameValuePairs: List<Pair<String, String?>>, urlString: String?): String? {
            var inputStream: InputStream? = null
            var result = ""
            try {
                val url = URL(urlString)
                val connection = url.openConnection() as HttpURLConnection
                connection.readTimeout = 10000
                connection.connectTimeout = 15000
                connection.requestMethod = "POST"
                connection.doInput = true
                connection.doOutput = true

                val os = connection.outputStream
                val writer = BufferedWriter(OutputStreamWriter(os, "UTF-8"))
                writer.write(AppUtils.buildQueryString(nameValuePairs))
                writer.flush()
                writer.close()
                os.close()

                connection.connect()
                inputStream = connection.inputStream
                result = AppUtils.readStream(inputStream, "UTF-8")
                AppUtils.logDebug("sendPost: result: $result")

                return result
            } catch (e: IOException) {
                e.printStackTrace()
                return e.message
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    inputStream?.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            return "Error"

        }
    }
}
