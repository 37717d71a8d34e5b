/*
 * Downloads quiz questions in batches through a remote client, then restarts the hosting activity
 * to show the loaded data. startLoading checks connectivity and hands off to LoadStarter, which
 * checks again on a background thread and begins the cycle. fetchBatch asks the client for the
 * next batch, and its callback, onDoneLoading, either counts the batch and fetches again or, on an
 * empty batch, finishes. In the non-RTL path, finishing first copies each of six languages into
 * its own database. showLoadingScreen reads the loading flag to decide whether to swap in the
 * loading layout.
 */
package app.quiz

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import app.core.AppSettings
import app.core.AppUtils
import app.core.QuizDatabase
import app.core.RemoteQuizClient
import app.core.TypefaceCache
import com.selnevik.quiz.MGame.GameLogic
import com.selnevik.quizPro.R

class QuestionLoader(val logic: GameLogic) {

    /**
     * True from startLoading until a fetch returns no questions, the batch cap is reached, or the
     * load aborts for lack of network.
     */
    private var loading = false

    fun isRunning(): Boolean = loading

    private var fetchCount = 0
    private var loadedCount = 0
    /**
     * Passed to the client as the batch size on every request.
     */
    private var batchSize = 1000

    /**
     * Any count above zero keeps loading true and adds to loadedCount, so batches of 1000 and 400
     * give 1400; zero or a negative count clears loading and ends the fetch loop.
     */
    private val onDoneLoading = { nrQuestionsLoaded: Int ->
        loading = nrQuestionsLoaded > 0

        AppUtils.logDebug("yyON onDoneLoading nrQuestionsLoaded: $nrQuestionsLoaded")

        if (nrQuestionsLoaded > 0) {
            loadedCount += nrQuestionsLoaded

            onBatchLoaded()
        } else {
            AppUtils.logDebug("_____________LOADING FINISHED__________________")
            AppUtils.logDebug("_______________________________________________")
            AppUtils.logDebug("_______________________________________________")
            AppUtils.logDebug("__TOTAL QUESTIONS LOADED: " + loadedCount)

            onFetchFinished()
        }
    }

    /**
     * May run on a background thread, so the restart is posted to the UI thread.
     */
    private val onFinished = Runnable {
        logic.getActivity().runOnUiThread {
            restartActivity(logic.getActivity())
        }
    }

    fun startLoading() {
        // Keeps the screen awake during the long load; the activity is finished or restarted
        // afterwards.
        logic.getActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        loading = true
        if (AppSettings.isRtl) {
            AppSettings.setAnimated(false)
        }
        AppUtils.logDebug("START LOADING " + AppSettings.isRtl)

        // When offline, the user sees a toast and the activity is finished a second later, with
        // loading reset so showLoadingScreen returns false.
        if (!AppUtils.isNetworkAvailable(logic.getActivity())) {
            AppUtils.logDebug("handle no internet")

            showNoInternet()
            loading = false
            return
        }

        LoadStarter().startLoad()
    }

    /**
     * Returns whether the loading layout was shown, so a caller can skip its normal layout while a
     * load runs.
     */
    fun showLoadingScreen(): Boolean {
        if (loading) {
            logic.getActivity().setContentView(R.layout.loading)

            styleLoadingScreen()

            return true
        }

        return false
    }

    fun styleLoadingScreen() {
        val rlBlobHolder = logic.getActivity().findViewById<View>(R.id.rlBlobHolder)
        rlBlobHolder.setBackgroundResource(R.color.black)

        val txtLoading = logic.getActivity().findViewById<TextView>(R.id.txtLoading)
        val txtDescription = logic.getActivity().findViewById<TextView>(R.id.txtDescription)
        txtLoading.setTypeface(TypefaceCache.getRobotoMediumTypeface(logic.getActivity()))
        txtDescription.setTypeface(TypefaceCache.getRobotoMediumTypeface(logic.getActivity()))
        if (AppSettings.isPhoneLayout) {
            txtLoading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
            txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        }
    }

    private fun startLoadCycle() {
        AppUtils.logDebug("startLoadCycle " + AppSettings.isRtl)
        // A fresh client is installed on logic before each cycle; fetchBatch reads it back from
        // logic.
        logic.setAchievementsManager(RemoteQuizClient(logic.getActivity()))
        loadedCount = 0
        fetchCount = 0

        fetchBatch()
    }

    private fun onBatchLoaded() {
        // Each non-empty batch counts once; after 1000 of them loading stops and the activity
        // restarts without the language split.
        fetchCount++
        if (fetchCount < 1000) {
            fetchBatch()
        } else {
            loading = false
            onFinished.run()
        }
    }

    private fun onFetchFinished() {
        // RTL skips the per-language copy and restarts directly.
        if (AppSettings.isRtl) {
            val dbSource = QuizDatabase(logic.getActivity(), "")
            dbSource.open()
            onFinished.run()
        } else {
            runAfterAd(AppSettings.isOffline())
        }
    }

    private fun runAfterAd(isOffline: Boolean) {
        // The copy runs off the UI thread; onFinished then posts the restart back to it.
        AppUtils.runInBackground { this.splitAllLanguages(isOffline) }
    }

    private fun splitAllLanguages(isOffline: Boolean) {
        splitLanguage("eng", isOffline)
        splitLanguage("ger", isOffline)
        splitLanguage("spa", isOffline)
        splitLanguage("fra", isOffline)
        splitLanguage("rus", isOffline)
        splitLanguage("ita", isOffline)

        val dbSource = QuizDatabase(logic.getActivity(), "")
        dbSource.open()

        onFinished.run()
    }

    // Copies the questions of one language from the shared database into its own database
    private fun splitLanguage(language: String, isOffline: Boolean) {
        val dbSource = QuizDatabase(logic.getActivity(), "")
        dbSource.open()

        val questions = dbSource.getQuestionsFromId(
                language,
                0,
                isOffline,
                false,
                false,
                0)
        AppUtils.logDebug("CreateSplit " + language + " COUNT: " + questions.size)

        dbSource.close()

        // The source is closed before the target is opened, and indexes are created before the
        // inserts.
        val db = QuizDatabase(logic.getActivity(), language)
        db.open()
        db.createIndexes()

        var i = 0
        for (question in questions) {
            i++
            db.upsertQuestion(question)
            // Logs progress only on every 100th question, e.g. at 100, 200 and 300 for 350
            // questions.
            if (i % 100 == 0) {
                AppUtils.logDebug(i.toString() + "_DB split " + language + " cloudID: " + question.cloudId)
            }
        }

        db.close()
    }

    private fun fetchBatch() {
        val settings = logic.getUserSettings()!!
        // Read afresh for each batch, so each request starts from whatever value the settings hold
        // at that moment.
        val lastMaxId = settings.getLastMaxId()
        AppUtils.logDebug("yyON doFetch lastMaxId $lastMaxId")

        // The callback's argument is cast to Int, so a value of another type throws
        // ClassCastException; when no client is set, nothing is requested and the callback never
        // runs.
        logic.getAchievementsManager()?.scheduleSeekTimeout(lastMaxId, batchSize) { n -> onDoneLoading(n as Int) }
    }

    private fun restartActivity(activity: Activity) {
        AppUtils.logDebug("restart Activity")

        val intent = activity.intent

        activity.finish()

        // The same intent is relaunched with flags that clear the existing task, so the activity
        // starts fresh.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)

        activity.startActivity(intent)
    }

    private fun finishActivity(activity: Activity) {
        AppUtils.logDebug("finish Activity")
        loading = false
        activity.finish()
    }

    private fun showNoInternet() {
        val toastMsg = logic!!.getActivity().getString(R.string.NoInternetConnection)

        val toast = Toast.makeText(logic!!.getActivity(), toastMsg, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()

        // The finish waits one second on the main looper, giving the toast time to appear first.
        Handler(Looper.getMainLooper()).postDelayed({
            logic!!.getActivity().runOnUiThread { finishActivity(logic!!.getActivity()) }
        }, 1000)
    }

    fun getLoadedCount(): Int {
        return loadedCount
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun setLoadedCount(loadedCount: Int) {
        this.loadedCount = loadedCount
    }

    /**
     * An inner class so it can update loading and call the loader's methods.
     */
    inner class LoadStarter {
        fun startLoad() {
            AppUtils.runInBackground { restartIfOnline() }
        }

        private fun restartIfOnline() {
            // Connectivity is checked again on the background thread; the toast is posted to the
            // UI thread because Toast needs a looper.
            if (!AppUtils.isNetworkAvailable(logic!!.getActivity())) {
                logic!!.getActivity().runOnUiThread { showNoInternet() }
                loading = false
                return
            }
            startLoadCycle()
        }
    }
}
