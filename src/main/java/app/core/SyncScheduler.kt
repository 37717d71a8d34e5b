package app.core

import app.category.Question
import org.json.JSONObject

/**
 * RemoteQuizClient's question download from fetch_questions.php: one batch of up to `timeout`
 * questions with a cloud id above `seekId` (the stored last max id), each stored through
 * QuizDatabase.upsertQuestion; the callback gets the number of questions stored, so 0 ends a
 * loader's loop. The reply is a JSON object {"questions": [ ... ]} whose records carry the keys
 * Question.fromJson reads. With a date set only questions changed since then are asked for
 * ("2010-01-01 00:00:00" asks for all again). A repeating run fetches batches until one comes
 * back empty; a failed request is tried again up to `retries` times. An extra query field asks for
 * one kind of question only (regional, image, alternative-language, weekly).
 * The reply's "timestamp" (server time) is kept as the date of the next sync of changed questions.
 * Settings hold until reset(); schedule() runs on a background thread.
 */
class SyncScheduler(private val client: RemoteQuizClient) {
    private var repeat = false
    private var oneShot = false
    private var batchSize = DEFAULT_BATCH
    private var seekId = -1L
    private var callback: ((Any?) -> Unit)? = null
    private var retries = 0
    private var dateReset = false
    private var date: String? = null
    private var flagReset = false
    private var forced = false
    private var query: Pair<String, String>? = null

    fun reset() {
        repeat = false
        oneShot = false
        batchSize = DEFAULT_BATCH
        seekId = -1L
        callback = null
        retries = 0
        dateReset = false
        date = null
        flagReset = false
        forced = false
        query = null
    }

    fun setRepeat(value: Boolean) { repeat = value }

    fun setOneShot(value: Boolean) { oneShot = value }

    fun setTimeout(value: Int) { batchSize = value }

    fun setSeekId(value: Long) { seekId = value }

    fun setCallback(value: ((Any?) -> Unit)?) { callback = value }

    fun setRetries(value: Int) { retries = value }

    fun setDateReset(value: Boolean) { dateReset = value }

    fun setDate(value: String) { date = value }

    fun setFlagReset(value: Boolean) { flagReset = value }

    fun setForced(value: Boolean) { forced = value }

    /** One more request field that picks the kind of questions (region, images, ...). */
    fun setQuery(key: String, value: String) { query = key to value }

    fun schedule() {
        val runRepeat = repeat && !oneShot
        val firstId = if (seekId >= 0L) seekId else client.prefs.getLastMaxId()
        val size = batchSize
        val onDone = callback
        val tries = retries
        val dated = date != null
        val params = ArrayList<Pair<String, String?>>()
        params.add("fetchQuestions" to "true")
        params.add("language" to AppSettings.instance.language)
        params.add("nrQuestions" to size.toString())
        date?.let { params.add("since" to it) }
        if (dateReset) params.add("dateReset" to "1")
        if (flagReset) params.add("flagReset" to "1")
        if (forced) params.add("forced" to "1")
        query?.let { params.add(it.first to it.second) }
        AppUtils.runInBackground {
            var lastId = firstId
            var total = 0
            do {
                val stored = fetchBatch(params, lastId, tries, dated) ?: break
                total += stored.first
                lastId = stored.second
            } while (runRepeat && stored.first > 0)
            onDone?.invoke(total)
        }
    }

    /** Stores one batch; returns (number stored, new max id), or null when every try failed. */
    private fun fetchBatch(baseParams: List<Pair<String, String?>>, afterId: Long, tries: Int, dated: Boolean): Pair<Int, Long>? {
        val params = ArrayList(baseParams)
        params.add("lastMaxId" to afterId.toString())
        var attempt = 0
        while (true) {
            if (AppUtils.isNetworkAvailable(client.context)) {
                try {
                    val reply = RemoteQuizClient.postForm(params, RemoteQuizClient.fetchQuestionsUrl)
                    val json = JSONObject(reply ?: "")
                    val records = json.getJSONArray("questions")
                    var maxId = afterId
                    for (i in 0 until records.length()) {
                        val q = Question.FACTORY.fromJson(records.getJSONObject(i))
                        client.dbHelper.upsertQuestion(q)
                        if (q.cloudId > maxId) maxId = q.cloudId
                    }
                    if (maxId > client.prefs.getLastMaxId()) client.prefs.setMaxId(maxId)
                    if (dated) {
                        // a sync of changed questions asks next time from the server's time of this one
                        client.prefs.saveLastServerUpdateTime()
                        if (json.has("timestamp")) client.prefs.setLastServerFetchDate(json.getString("timestamp"))
                    }
                    return records.length() to maxId
                } catch (e: Exception) {
                    AppUtils.logDebug("SyncScheduler fetch failed: " + e.message)
                }
            }
            if (attempt++ >= tries) return null
            Thread.sleep(RETRY_PAUSE_MS)
        }
    }

    private companion object {
        const val DEFAULT_BATCH = 500
        const val RETRY_PAUSE_MS = 2000L
    }
}
