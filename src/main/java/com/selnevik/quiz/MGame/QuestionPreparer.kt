/*
 * Supplies the next quiz question to the game while keeping a queue of pre-selected questions and
 * a history of shown ones, so that repeats are avoided. nextQuestion is the entry point: it can
 * hand over an image question loaded in advance, or it calls fetchQuestion, which takes from the
 * queue through fetchNextPreparedQuestion or falls back to direct database queries. Each take
 * calls launchPrefetch, and a coroutine then refills the queue through prepareQuestions and
 * prepareList. Rating windows come from computeMinElo and computeMaxElo and widen through stages
 * Zero to Three; in GameShow mode they follow per-round tables. The queue and history are shared
 * by the calling thread and the prefetch coroutine, and most access to them runs inside
 * synchronized(lock).
 */
package com.selnevik.quiz.MGame

import android.database.Cursor
import app.category.Category
import app.category.Question
import app.category.QuizConfig
import app.core.AppSettings
import app.core.AppUtils
import app.core.QuizDatabase
import app.core.Scheduler
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class QuestionPreparer(logic: GameLogic, database: QuizDatabase) {

    /**
     * Because these members sit in the companion object, lock and interstitialInterval are shared
     * by every QuestionPreparer instance, not held once per instance.
     */
    private companion object {
        val lock = Any()
        /**
         * Modulus used by shouldShowInterstitial: 12 substitutes every twelfth cursor row and 1
         * substitutes every row. Only updateInterstitialInterval and resetLevel assign it.
         */
        var interstitialInterval: Int = 12
        /**
         * Per-stage widths that computeMaxElo adds to the ceiling. For example, a ceiling of 1200
         * at stage Two gives an upper bound of 1700. computeCeiling also uses oneStageOffset.
         */
        const val zeroStageOffset = 200
        const val oneStageOffset = 300
        const val twoStageOffset = 500
        const val threeStageOffset = 800
    }

    private val gameLogic: GameLogic = logic
    /**
     * True until the first prepareList call, so the first batch is requested with easyRequestCount
     * and every later batch with requestCount.
     */
    private var firstPrepare: Boolean

    private val database: QuizDatabase

    /**
     * Passed to the database range queries in fetchRandomQuestion. nextQuestion sets both fields
     * after a question is accepted.
     */
    private var lastCategory: String = ""
    /**
     * questionFulfillsCurrentSpecs rejects a queued question whose broad category equals this one,
     * so two questions in a row do not share a broad category (Category mode excepted).
     */
    private var lastBroadCategory: String = ""
    /**
     * Batch sizes for prepareList. fetchQuestion reassigns both from levelNumber on every non-RTL
     * call.
     */
    private var easyRequestCount = 3
    private var requestCount = 6

    /**
     * In questionFulfillsCurrentSpecs, NONE rejects image questions, ONLY accepts nothing else,
     * and SOME applies no image check. The value is also passed through to the database queries.
     */
    enum class StatusFilter {
        NONE,
        SOME,
        ONLY
    }

    /**
     * Passed through to the database queries. chooseRatingFilter picks only between
     * IncorrectOrCorrectAboveRating and ALL.
     */
    enum class RatingFilter {
        NONE,
        IncludeIncorrect,
        IncorrectOrCorrectAboveRating,
        ALL
    }

    /**
     * Cycle of the advance-loaded image question: prepareIfImage moves IDLE to PREPARING, the
     * notify callbacks move it to READY, and takePreparedQuestion or resetPrepareImage returns it
     * to IDLE.
     */
    enum class ImageState {
        IDLE,
        PREPARING,
        READY
    }

    var statusFilter: StatusFilter
    private var ratingFilter: RatingFilter

    /**
     * isBroadCategoryOverused rejects only when a count is above this value, and counts rise after
     * each insert, so one cursor batch can hold up to 11 questions from the same broad category.
     */
    private val maxPerBroadCategory = 10
    /**
     * Rebuilt empty at the start of each cursor pass in loadQuestionsFromCursor, so the limit
     * applies per batch, not per session.
     */
    private var broadCategoryCounts: MutableMap<String, Int>
    private var imageState: ImageState
    private var preparedQuestion: Question? = null

    /**
     * When above zero, stage One has a one-in-three chance of using the regional cursor. The value
     * then steps 1→2→3→0 and stays at zero until setCounter sets it again.
     */
    private var cursorRound: Int

    enum class PrepareStage {
        Zero, One, Two, Three
    }

    /**
     * Count of preparedList entries already consumed. It grows for every inspected entry,
     * including rejected ones, and returns to 0 in reset.
     */
    private var queueIndex: Int
    /**
     * Incremented once per prepareList. Whenever it is a multiple of specialInterval, stage One
     * may switch to the 1800..3000 window in computeMinElo and computeMaxElo.
     */
    private var prepareRounds: Int
    /**
     * Cleared at the start of prepareList and set by notifyLogicOnUi, so the trailing preload
     * request in prepareList is skipped if a UI notify already happened in that call.
     */
    private var uiRefreshPending: Boolean
    /**
     * Only false at construction and true after checkOnlyHardQuestionsRemain sees fewer than 120
     * questions; nothing in this class sets it back.
     */
    private var onlyHardRemaining: Boolean
    private var adCounter: Int
    /**
     * Set by reset and cleared by nextQuestion. While it is set, handleAllQuestionsGoneThrough
     * returns early, so an empty stage right after a reset records no endpoint.
     */
    private var pendingReset: Boolean
    private val specialInterval = 8
    /**
     * Loaded lazily once and then reused. fetchFromFirstPool and fetchFromDefaultPool both read
     * firstPool, so whichever runs first decides its contents.
     */
    private var firstPool: MutableList<Question>? = null
    private var secondPool: MutableList<Question>? = null
    /**
     * Becomes true after prepareList asks the UI to preload, and is never cleared here, so that
     * request happens at most once per instance.
     */
    private var preloadRequested: Boolean

    /**
     * Compares by cloudId only. In portrait mode, a bookmarked question does not match a
     * non-bookmarked entry with the same id, so a bookmarked copy of a question can still pass as
     * unseen. A null list or null question gives false.
     */
    private fun containsSameQuestion(list: List<Question?>?, question: Question?): Boolean {
        if (list == null || question == null) return false
        synchronized(lock) {
            for (candidate in list) {
                if (candidate != null && question.cloudId == candidate.cloudId) {
                    if (AppSettings.instance.isPortrait) {
                        if (question.isBookmarked && !candidate.isBookmarked) continue
                    }
                    return true
                }
            }
        }
        return false
    }

    /**
     * A null question counts as already shown, which is what makes the loop in pickUnseenQuestion
     * run at least once. If preparedList is null, both lists are created and the question is
     * reported as not shown.
     */
    private fun isRecentlyShown(question: Question?): Boolean {
        if (question == null) {
            return true
        }
        if (preparedList == null) {
            preparedList = mutableListOf()
            historyList = mutableListOf()
            return false
        }
        return containsSameQuestion(preparedList, question) ||
            containsSameQuestion(historyList, question)
    }

    /**
     * Asks for more when fewer than two unconsumed entries remain. For example, size 6 with
     * queueIndex 5 gives 4 < 5, so it is true; sizes 0 and 1 always give true. A queue above 600
     * entries is cleared through reset first, and reset's nested synchronized on the same lock is
     * allowed because JVM monitors are reentrant.
     */
    private fun needsMoreQuestions(): Boolean {
        synchronized(lock) {
            var size = preparedList!!.size
            if (size > 600) {
                reset()
                size = 0
            }
            if (size >= 2) {
                return size - 2 < queueIndex
            }
        }
        return true
    }

    /**
     * Picks random entries from the lazily loaded pool and retries while the pick was recently
     * shown. After 20000 retries it keeps the last pick even if it was shown. The result is always
     * appended to historyList; an empty pool returns null.
     */
    private fun fetchFromFirstPool(limit: Int, showHelp: Boolean, showBonus: Boolean): Question? {
        if (firstPool == null) {
            firstPool = database.loadQuestions(limit, showHelp, showBonus)
        }
        if (firstPool!!.size == 0) {
            return null
        }
        var candidate = firstPool!![AppUtils.randomInRange(0, firstPool!!.size - 1)]
        var attempts = 0
        while (isRecentlyShown(candidate) && attempts < 20000) {
            candidate = firstPool!![AppUtils.randomInRange(0, firstPool!!.size - 1)]
            attempts++
        }
        historyList!!.add(candidate)
        return candidate
    }

    /**
     * Same random pick with retry as fetchFromFirstPool, over secondPool, which is loaded once
     * from getQuestionsByRegion with the current language and hintText settings.
     */
    private fun fetchFromSecondPool(): Question? {
        if (secondPool == null) {
            secondPool = database.getQuestionsByRegion(
                AppSettings.instance.language,
                AppSettings.instance.hintText,
            )
        }
        if (secondPool!!.size == 0) {
            return null
        }
        var candidate = secondPool!![AppUtils.randomInRange(0, secondPool!!.size - 1)]
        var attempts = 0
        while (isRecentlyShown(candidate) && attempts < 20000) {
            candidate = secondPool!![AppUtils.randomInRange(0, secondPool!!.size - 1)]
            attempts++
        }
        historyList!!.add(candidate)
        return candidate
    }

    /**
     * Same pick with retry, but the pool comes from getWeeklyQuestions. Because it fills
     * firstPool, it loads only if fetchFromFirstPool has not already filled it.
     */
    private fun fetchFromDefaultPool(): Question? {
        if (firstPool == null) {
            firstPool = database.getWeeklyQuestions(
                AppSettings.instance.language,
                AppSettings.instance.statusText,
            )
        }
        if (firstPool!!.size == 0) {
            return null
        }
        var candidate = firstPool!![AppUtils.randomInRange(0, firstPool!!.size - 1)]
        var attempts = 0
        while (isRecentlyShown(candidate) && attempts < 20000) {
            candidate = firstPool!![AppUtils.randomInRange(0, firstPool!!.size - 1)]
            attempts++
        }
        historyList!!.add(candidate)
        return candidate
    }

    /**
     * done is read only through isDone here; reset clears it to false.
     */
    fun setDone(b: Boolean) {
        done = b
    }

    fun setCounter(i: Int) {
        cursorRound = i
    }

    /**
     * Increments the count for broadCat, starting at 1 the first time; loadQuestionsFromCursor
     * calls it only for questions it inserts.
     */
    fun recordBroadCategory(broadCat: String) {
        val current = broadCategoryCounts[broadCat]
        if (current != null) {
            broadCategoryCounts[broadCat] = current + 1
        } else {
            broadCategoryCounts[broadCat] = 1
        }
    }

    /**
     * Both bounds are exclusive. For example, round 3 gives eloForLevel 1200 and eloForRating
     * 1400, so ratings 1201..1399 pass. It dereferences the game show controller with !!, so it
     * must only run when one exists, as in GameShow mode.
     */
    fun isInRatingRange(question: Question): Boolean {
        val round = gameLogic.getGameShowController()!!.round
        val minElo = eloForLevel(round)
        val maxElo = eloForRating(round)
        return question.rating in (minElo + 1)..maxElo - 1
    }

    fun isDone(): Boolean = done

    fun isOnlyHardRemainingFlag(): Boolean = onlyHardRemaining

    private var preparedList: MutableList<Question?>?
    private var historyList: MutableList<Question>?
    private var imageWaitCount: Int
    private var imageReady: Boolean
    private var answerImageReady: Boolean
    private var revealImageReady: Boolean
    private var finalImageReady: Boolean
    private var done: Boolean
    private var hasSpecialRating: Boolean
    /**
     * While an earlier load is PREPARING, the first two further calls only wait. The third
     * abandons that load, returns to IDLE and starts the current question instead. Image questions
     * load through loadQuestionFor; reverse-image questions load through loadImagesFor and need
     * all four parts reported to notifyRevAnswerImagePrepared.
     */
    fun prepareIfImage(currQuestion: Question?) {
        if (imageState == ImageState.PREPARING) {
            imageWaitCount++
            if (imageWaitCount <= 2) {
                AppUtils.logDebug("aaa waiting for prepare")
                return
            }
            AppUtils.logDebug("aaa cancel wait for prepare")
            imageWaitCount = 0
            imageState = ImageState.IDLE
        }
        AppUtils.logDebug("aaa prepareIfImage")
        if (currQuestion != null && currQuestion.isImage) {
            if (imageState == ImageState.IDLE) {
                AppUtils.logDebug("aaa preparing question img")
                imageState = ImageState.PREPARING
                preparedQuestion = currQuestion
                gameLogic.getGameScreen()?.loadQuestionFor(currQuestion)
            }
        } else if (currQuestion != null && currQuestion.isImageReverse) {
            if (imageState == ImageState.IDLE) {
                AppUtils.logDebug("aaa preparing answers img")
                imageState = ImageState.PREPARING
                preparedQuestion = currQuestion
                gameLogic.getGameScreen()?.loadImagesFor(currQuestion)
            }
        }
    }

    /**
     * Stores the filter and a fresh rating filter in fields that later cursor loads read. RTL
     * settings bypass the queue entirely. Batch sizes follow levelNumber: below 10 gives 1 and 2,
     * above 200 gives 3 and 10, and anything else gives 3 and 6.
     */
    private fun fetchQuestion(filter: StatusFilter): Question? {
        statusFilter = filter
        ratingFilter = chooseRatingFilter()
        if (AppSettings.instance.isRtl) {
            synchronized(lock) { return fetchFromDatabaseDirect() }
        }
        if (AppSettings.instance.levelNumber < 10) {
            easyRequestCount = 1
            requestCount = 2
        } else if (AppSettings.instance.levelNumber > 200) {
            easyRequestCount = 3
            requestCount = 10
        } else {
            easyRequestCount = 3
            requestCount = 6
        }
        synchronized(lock) {
            return fetchNextPreparedQuestion()
        }
    }

    // Takes the next queued question that fits the current filter, else fetches one directly.
    private fun fetchNextPreparedQuestion(): Question? {
        // The scan starts at queueIndex, and size is captured once, so entries added by a
        // concurrent prefetch during this scan are left for the next call.
        var index = queueIndex
        val size = preparedList!!.size
        var question: Question?
        while (true) {
            if (index >= size) {
                question = null
                break
            }
            // Advanced before the checks, so an entry rejected for the current filter is consumed
            // and never offered again.
            queueIndex++
            question = preparedList!![index]
            if (question != null && questionFulfillsCurrentSpecs(question, statusFilter)) {
                // Each successful take starts a background refill; needsMoreQuestions decides
                // there whether any work is done.
                launchPrefetch()
                break
            }
            index++
        }
        if (question == null) {
            AppUtils.logDebug("rrr q IS NULL fetchRandomQuestion_statusNew")
            // A queue with nothing usable falls back to a direct query, and a refill is still
            // launched so that later calls can use the queue.
            question = fetchRandomQuestion()
            launchPrefetch()
        }
        return question
    }

    /**
     * The checks run in order: image filter, then Category mode accepts everything else, then a
     * repeat of the last broad category is rejected, then GameShow mode adds the round's rating
     * window.
     */
    private fun questionFulfillsCurrentSpecs(question: Question, filter: StatusFilter): Boolean {
        if (filter == StatusFilter.NONE && question.isImageQuestion) {
            return false
        }
        if (filter == StatusFilter.ONLY && !question.isImageQuestion) {
            return false
        }
        if (gameLogic.getCurrentGameMode() == GameLogic.GameMode.Category) {
            return true
        }
        val broadCat = Category.helper.parseBroad(question.category).toString()
        AppUtils.logDebug("[[[ questionFulfillsCurrentSpecs lastBroadCategory: $lastBroadCategory")
        if (broadCat == lastBroadCategory) {
            AppUtils.logDebug("Specs: broadcategory is recent")
            return false
        }
        if (gameLogic.getCurrentGameMode() == GameLogic.GameMode.GameShow) {
            return isInRatingRange(question)
        }
        return true
    }

    /**
     * Category mode tries the stage One window in the selected category and then any question from
     * it. Other modes widen through stages One, Two and Three, and then take any random question.
     * For example, a ratingLevel of 1200 outside GameShow and outside special rounds gives windows
     * 0..1500, 0..1700 and 0..2000.
     */
    private fun fetchRandomQuestion(): Question? {
        var question: Question?
        if (gameLogic.getCurrentGameMode() == GameLogic.GameMode.Category) {
            val minRating = computeMinElo(AppSettings.instance.ratingLevel, PrepareStage.One)
            val maxRating = computeMaxElo(AppSettings.instance.ratingLevel, PrepareStage.One)
            question = database.fetchQuestionInRatingRange(
                gameLogic.getSelectedCategory(),
                minRating,
                maxRating,
                statusFilter,
            )
            if (question == null) {
                question = database.fetchNextQuestion(gameLogic.getSelectedCategory(), statusFilter)
            }
        } else {
            AppUtils.logDebug("[[[ fetchRandomQuestion_statusNew lastCategory: $lastCategory")
            val minRating = computeMinElo(AppSettings.instance.ratingLevel, PrepareStage.One)
            val maxRating = computeMaxElo(AppSettings.instance.ratingLevel, PrepareStage.One)
            question = database.fetchNextQuestionInRange(
                minRating,
                maxRating,
                lastCategory,
                statusFilter,
                ratingFilter,
            )
            if (question == null) {
                AppUtils.logDebug("prepare q is NULL")
                // Run when stage One is empty, so onlyHardRemaining and the endpoint check are
                // updated before wider windows are tried.
                checkOnlyHardQuestionsRemain()
                val minRating2 = computeMinElo(AppSettings.instance.ratingLevel, PrepareStage.Two)
                val maxRating2 = computeMaxElo(AppSettings.instance.ratingLevel, PrepareStage.Two)
                question = database.fetchNextQuestionInRange(
                    minRating2,
                    maxRating2,
                    lastCategory,
                    statusFilter,
                    ratingFilter,
                )
            }
            if (question == null) {
                val minRating = computeMinElo(AppSettings.instance.ratingLevel, PrepareStage.Three)
                val maxRating = computeMaxElo(AppSettings.instance.ratingLevel, PrepareStage.Three)
                question = database.fetchNextQuestionInRange(
                    minRating,
                    maxRating,
                    lastCategory,
                    statusFilter,
                    ratingFilter,
                )
            }
            if (question == null) {
                AppUtils.logDebug("prepare handleAllGoneThrough III")
                // All three windows came back empty: handleAllQuestionsGoneThrough may record an
                // endpoint before any question at all is taken.
                handleAllQuestionsGoneThrough()
                question = database.fetchRandomQuestion(statusFilter)
            }
        }
        // Under the NONE filter, an image question from the queries above is swapped once for a
        // random NONE-filtered question, and the replacement is not checked again.
        if (question != null) {
            if (statusFilter == StatusFilter.NONE) {
                if (question.isImageQuestion) {
                    question = database.fetchRandomQuestion(StatusFilter.NONE)
                }
            }
        }
        return question
    }

    /**
     * Falls back from an unchecked question, to a new one in 0..5000 for the selected category, to
     * one in 0..10000 without region, and finally to any random question with the SOME filter.
     */
    private fun fetchQuestionFromCache(): Question? {
        var question = database.fetchUncheckedQuestion()
        if (question == null) {
            question = database.fetchNewQuestion(0, 5000, gameLogic.getSelectedCategory())
        }
        if (question == null) {
            question = database.fetchNewQuestionNoRegion(0, 10000, gameLogic.getSelectedCategory())
        }
        if (question == null) {
            question = database.fetchRandomQuestion(StatusFilter.SOME)
        }
        // A null or already-shown result is swapped for one random SOME-filter question once the
        // counter passes 25, and that replacement is returned without another check.
        var attempts = 0
        while (isRecentlyShown(question)) {
            if (attempts > 25) {
                question = database.fetchRandomQuestion(StatusFilter.SOME)
                break
            }
            attempts++
        }
        return question
    }

    /**
     * Counts new questions up to computeCeiling. For example, 110 only sets onlyHardRemaining,
     * while 90 sets it and also calls handleAllQuestionsGoneThrough.
     */
    private fun checkOnlyHardQuestionsRemain() {
        val ceiling = computeCeiling()
        AppUtils.logDebug("prepare checkOnlyHardQuestionsRemain ceiling: $ceiling ")
        val countHard =
            database.countNewQuestionsUpToRating(ceiling, StatusFilter.NONE, true)
        if (countHard < 120) {
            onlyHardRemaining = true
        }
        if (countHard < 100) {
            AppUtils.logDebug(
                "eee SPECIAL: ONLY HARD QUESTIONS REMAIN ceiling: " +
                    ceiling +
                    ", " +
                    "number_played: " +
                    AppSettings.instance.levelNumber,
            )
            handleAllQuestionsGoneThrough()
        }
    }

    /**
     * Settings pick the source, checked in order: muted uses firstPool limited by streakCount, low
     * resolution uses the weekly pool, and large screen uses the regional pool. Otherwise it tries
     * an unchecked question and then a new one in 0..5000, adds the accepted one to history, and
     * returns null when both are absent or already shown.
     */
    fun fetchFromDatabaseDirect(): Question? {
        if (AppSettings.instance.isMuted) {
            return fetchFromFirstPool(
                AppSettings.instance.streakCount,
                AppSettings.instance.isShowHelp,
                AppSettings.instance.isShowBonus,
            )
        }
        if (AppSettings.instance.isLowRes) {
            return fetchFromDefaultPool()
        }
        if (AppSettings.instance.isLargeScreen) {
            return fetchFromSecondPool()
        }
        var question = database.fetchUncheckedQuestion()
        if (question != null && !isRecentlyShown(question)) {
            historyList?.add(question)
            return question
        }
        question = database.fetchNewQuestion(0, 5000, null)
        if (question != null && !isRecentlyShown(question)) {
            historyList?.add(question)
            return question
        }
        return null
    }

    /**
     * updateInterstitialInterval dereferences user settings with !! when offline and portrait, so
     * in that case gameLogic must already provide them at construction.
     */
    init {
        firstPrepare = true
        this.database = database
        lastCategory = ""
        lastBroadCategory = ""
        statusFilter = StatusFilter.SOME
        ratingFilter = RatingFilter.ALL
        broadCategoryCounts = mutableMapOf<String, Int>()
        imageState = ImageState.IDLE
        preparedQuestion = null
        cursorRound = 0
        queueIndex = 0
        prepareRounds = 0
        uiRefreshPending = false
        onlyHardRemaining = false
        adCounter = 0
        pendingReset = false
        preloadRequested = false
        preparedList = mutableListOf()
        historyList = mutableListOf()
        imageWaitCount = 0
        imageReady = false
        answerImageReady = false
        revealImageReady = false
        finalImageReady = false
        done = false
        hasSpecialRating = false
        updateInterstitialInterval()
    }

    /**
     * Hands over the advance-loaded question only when its state is READY and isAnswered is true;
     * the notify callbacks set that flag as a readiness mark. Afterwards the state returns to
     * IDLE, but preparedQuestion keeps its value until the next prepare or reset.
     */
    fun takePreparedQuestion(): Question? {
        val question = preparedQuestion ?: return null
        if (imageState != ImageState.READY) {
            return null
        }
        if (!question.isAnswered) {
            return null
        }
        imageState = ImageState.IDLE
        return preparedQuestion
    }

    /**
     * Posts the refresh to the UI thread because prepareList, its caller, can run on the prefetch
     * coroutine.
     */
    private fun notifyLogicOnUi() {
        uiRefreshPending = true
        gameLogic.getActivity().runOnUiThread { gameLogic.fetchUpdatedQuestionsIfIsTime() }
    }

    // Looks for a bookmarked question that was not shown recently; gives up after a few tries.
    private fun pickUnseenQuestion(): Question? {
        // Starting from null forces at least one fetch. Every fetched question is marked
        // bookmarked, which changes how containsSameQuestion treats it in portrait mode. The
        // function returns null when the database has none, or after the 22nd fetch.
        var bookmarked: Question? = null
        var attempts = 0
        while (isRecentlyShown(bookmarked)) {
            bookmarked = database.fetchIncorrectQuestion() ?: return null
            bookmarked.isBookmarked = true
            if (attempts > 20) return null
            attempts++
        }
        return bookmarked
    }

    /**
     * In GameShow mode the lower bound is eloForLevel(round) minus 100, 200 or 300 for stages One
     * or Zero, Two and Three; for example, round 5 at stage Two gives 1400 - 200 = 1200. On
     * special rounds with ceiling above 1600 and questionCount above 2, stage One uses 1800.
     * Otherwise the bound is 0.
     */
    private fun computeMinElo(ceiling: Int, stage: PrepareStage): Int {
        if (gameLogic.getCurrentGameMode() == GameLogic.GameMode.GameShow &&
            gameLogic.getGameShowController() != null
        ) {
            val round = gameLogic.getGameShowController()!!.round
            val base = eloForLevel(round)
            return when (stage) {
                PrepareStage.Two -> base - 200
                PrepareStage.Three -> base - 300
                else -> base - 100
            }
        }
        if (stage == PrepareStage.One &&
            ceiling > 1600 &&
            AppSettings.instance.questionCount > 2 &&
            prepareRounds % specialInterval == 0
        ) {
            return 1800
        }
        return defaultMinElo()
    }

    /**
     * The window is computed from the clamped getCeiling. Offline Category mode with a selected
     * category uses a random category cursor sized by requestCount, not by requestSize.
     */
    fun fetchListForStage(stage: PrepareStage, requestSize: Int): ArrayList<Question> {
        val minElo = computeMinElo(getCeiling(), stage)
        val maxElo = computeMaxElo(getCeiling(), stage)
        if (AppSettings.instance.isOffline &&
            gameLogic.getCurrentGameMode() == GameLogic.GameMode.Category &&
            gameLogic.getSelectedCategory() != null
        ) {
            return getQuestionListCategoryMode(requestCount)
        }
        return loadQuestionsFromCursor(minElo, maxElo, requestSize, stage)
    }

    /**
     * Once a batch accepts one question with attribute 5, 7 or 9, hasSpecialRating rejects any
     * further such question until the next cursor load clears the flag.
     */
    fun isExcludedDifficulty(attribute: Int): Boolean =
        (attribute == 5 || attribute == 7 || attribute == 9) && hasSpecialRating

    fun isBroadCategoryOverused(broadCat: String): Boolean {
        val count = broadCategoryCounts[broadCat]
        return count != null && count > maxPerBroadCategory
    }

    /**
     * Stage Zero uses an OnlyIncludeCore cursor, and stage One sometimes uses a one-row regional
     * cursor. Otherwise a Probability cursor is used, unless the question database is closed, in
     * which case an empty list is returned. Each row then passes filters for recent,
     * special-attribute, broad-category quota and same-category-as-previous.
     */
    fun loadQuestionsFromCursor(
        minRating: Int,
        maxRating: Int,
        requestSize: Int,
        stage: PrepareStage,
    ): ArrayList<Question> {
        val related = ArrayList<Question>()
        val cursor: Cursor?
        if (stage == PrepareStage.Zero) {
            cursor = database.fetchQuestionCursor(
                minRating,
                maxRating,
                requestSize,
                statusFilter,
                QuizConfig.ExclusionMode.OnlyIncludeCore,
                ratingFilter,
            )
        } else if (cursorRound > 0 &&
            stage == PrepareStage.One &&
            AppUtils.randomInRange(1, 3) == 3
        ) {
            // Steps cursorRound 1→2→3→0, so at most three regional picks follow each setCounter
            // call.
            if (cursorRound > 2) cursorRound = 0 else cursorRound++
            cursor = database.fetchRandomCursorByRegion(
                AppSettings.instance.country,
                1,
                statusFilter,
            )
        } else {
            val db = gameLogic.getQuestionDb()
            if (db != null && !db.isDatabaseOpen) {
                AppUtils.logDebug("rrr DB IS NOT OPEN")
                return related
            }
            cursor = database.fetchQuestionCursor(
                minRating,
                maxRating,
                requestSize,
                statusFilter,
                QuizConfig.ExclusionMode.Probability,
                ratingFilter,
            )
        }
        if (cursor != null) {
            broadCategoryCounts = mutableMapOf()
            hasSpecialRating = false
            var lastRelated: String? = null
            // The loop reads from the cursor's current position without moving to its first row,
            // so the database methods must return cursors already placed on the first row.
            while (!cursor.isAfterLast) {
                var question = Question.FACTORY.fromCursor(cursor)
                // On every interstitialInterval-th row the cursor row is replaced by an unseen
                // bookmarked incorrect question. When none exists and the interval is 1,
                // resetLevel clears the history.
                if (shouldShowInterstitial()) {
                    val recent = pickUnseenQuestion()
                    if (recent == null && interstitialInterval == 1) {
                        resetLevel()
                    }
                    if (recent != null) question = recent
                }
                val broadCat = Category.helper.parseBroad(question.category).toString()
                val qAttribute = question.attribute
                var insert = true
                if (isRecentlyShown(question) ||
                    isExcludedDifficulty(qAttribute) ||
                    isBroadCategoryOverused(broadCat)
                ) {
                    insert = false
                }
                // Rejects a question whose full category equals the one inserted just before it,
                // so consecutive queue entries differ in category.
                if (question.category == lastRelated) insert = false
                if (insert) {
                    recordBroadCategory(broadCat)
                    if (qAttribute == 5 || qAttribute == 7 || qAttribute == 9) {
                        hasSpecialRating = true
                    }
                    related.add(question)
                    lastRelated = question.category
                }
                // Rows are read until isAfterLast, so the whole cursor is consumed and closed even
                // after the list has enough questions.
                cursor.moveToNext()
            }
            cursor.close()
        }
        return related
    }

    /**
     * Marks the repeat in user settings before reset, so that reset's updateInterstitialInterval
     * call sees the new setting.
     */
    private fun resetLevel() {
        interstitialInterval = 12
        gameLogic.getUserSettings()!!.setAllQuestionsRepeatedOnce(true)
        reset()
    }

    /**
     * Empties the queue and history and restarts the counters and image state under the lock. The
     * interval is recomputed after the lock is released.
     */
    fun reset() {
        synchronized(lock) {
            if (preparedList == null) {
                preparedList = mutableListOf()
            }
            if (historyList == null) {
                historyList = mutableListOf()
            }
            preparedList!!.clear()
            historyList!!.clear()
            queueIndex = 0
            adCounter = 0
            prepareRounds = 0
            done = false
            resetPrepareImage()
            pendingReset = true
        }
        updateInterstitialInterval()
    }

    /**
     * Runs on gameLogic's default scope after 50 ms. prepareQuestions takes the lock itself, so
     * overlapping prefetches run one after another.
     */
    fun launchPrefetch() {
        gameLogic.getDefaultScope().launch {
            delay(50)
            prepareQuestions()
        }
    }

    /**
     * The && short-circuit means adCounter only advances when offline and portrait. With an
     * interval of 12, rows 12, 24 and so on trigger.
     */
    private fun shouldShowInterstitial(): Boolean =
        AppSettings.instance.isOffline &&
            AppSettings.instance.isPortrait &&
            ++adCounter % interstitialInterval == 0

    /**
     * Gives 1 only when offline, portrait, all questions gone through once and not yet repeated
     * once; every other case gives 12.
     */
    private fun updateInterstitialInterval() {
        interstitialInterval =
            if (AppSettings.instance.isOffline && AppSettings.instance.isPortrait) {
                if (gameLogic.getUserSettings()!!.allQuestionsGoneThroughOnce()) {
                    if (gameLogic.getUserSettings()!!.allQuestionsRepeatedOnce()) 12 else 1
                } else {
                    12
                }
            } else {
                12
            }
    }

    /**
     * At most 5 batches per call. In RTL mode each batch is one cache question, which may be null,
     * and fetchNextPreparedQuestion skips null entries. The lock is held for the whole refill, so
     * nextQuestion's synchronized steps wait for it.
     */
    private fun prepareQuestions() {
        val db = gameLogic.getQuestionDb()
        if (db != null && !db.isDatabaseOpen) {
            AppUtils.logDebug("rrr DB isOpen() == false: II prepareQuestions")
            return
        }
        synchronized(lock) {
            var round = 0
            while (needsMoreQuestions() && round < 5) {
                if (AppSettings.instance.isRtl) {
                    preparedList!!.add(fetchQuestionFromCache())
                } else {
                    val fetched = prepareList()
                    AppUtils.logDebug("rrr prepareList size: ${fetched.size}")
                    preparedList!!.addAll(fetched)
                }
                round++
            }
        }
    }

    fun resetPrepareImage() {
        AppUtils.logDebug("resetPrepareImage")
        imageState = ImageState.IDLE
        preparedQuestion = null
        imageWaitCount = 0
        imageReady = false
        answerImageReady = false
        revealImageReady = false
        finalImageReady = false
    }

    /**
     * With tips off, it returns a NONE-filtered question directly and skips the image handling and
     * the history and last-category updates below. Otherwise a ready prepared image question takes
     * priority.
     */
    fun nextQuestion(): Question? {
        pendingReset = false
        if (!AppSettings.instance.isShowTips) {
            return fetchQuestion(StatusFilter.NONE)
        }
        var question = takePreparedQuestion()
        if (question != null) {
            question.isAnswered = true
            return question
        }
        val filter =
            if (AppUtils.isDebugMode() && Scheduler.showOnlyImageQuestions()) {
                StatusFilter.ONLY
            } else {
                StatusFilter.SOME
            }
        question = fetchQuestion(filter) ?: return null

        // Debug-only paths that alter the chosen question for testing long text and image
        // attribution.
        if (AppUtils.isDebugMode()) {
            if (Scheduler.testLongQuestionText()) {
                question.imgTitle =
                    "What is the study of the motion of objects without considering the " +
                        "cause or the mass of the objects?"
            } else if (Scheduler.testImageAttribution()) {
                question = database.getQuestionByCloudId(63035) ?: return null
                question.imgAttribution =
                    "imgCorr±CSIRO§CC BY 3.0±img3±img4"
            }
        }

        // With the timer on, the chosen question is replaced by a random image question in the
        // current language.
        if (AppSettings.instance.isTimerOn) {
            question = database.fetchImageQuestion(
                AppSettings.instance.language,
                "RANDOM()",
                1,
            ) ?: return null
        }

        // An image question is not shown now: it is recorded, loaded for a later call through
        // prepareIfImage, and replaced by a NONE-filtered question.
        if (question!!.isImageQuestion) {
            synchronized(lock) { historyList!!.add(question!!) }
            prepareIfImage(question)
            question = fetchQuestion(StatusFilter.NONE) ?: return null
        }

        // Recording the question here and setting both last-category fields makes the next queue
        // scan and database query avoid it and its categories.
        synchronized(lock) { historyList!!.add(question) }
        lastCategory = question.category
        lastBroadCategory = Category.helper.parseBroad(question.category).toString()

        return question
    }

    /**
     * Marks the single-image load READY for any question without comparing it to preparedQuestion.
     */
    fun notifyImagePrepared(question: Question) {
        AppUtils.logDebug("qqq notifyIsImagePrepared")
        question.isAnswered = true
        imageState = ImageState.READY
        preparedQuestion = question
    }

    /**
     * A callback for a question other than preparedQuestion resets the whole image state. Parts 1
     * to 4 are tracked separately, other values are ignored, and READY is set only when all four
     * have arrived.
     */
    fun notifyRevAnswerImagePrepared(question: Question, revealing: Int) {
        AppUtils.logDebug("qqq notifyIsImageRevAnswerPrepared")
        if (preparedQuestion == null) {
            resetPrepareImage()
            return
        }
        if (question.cloudId != preparedQuestion!!.cloudId) {
            resetPrepareImage()
            return
        }
        when (revealing) {
            1 -> imageReady = true
            2 -> answerImageReady = true
            3 -> revealImageReady = true
            4 -> finalImageReady = true
        }
        if (imageReady && answerImageReady && revealImageReady && finalImageReady) {
            question.isAnswered = true
            imageState = ImageState.READY
            preparedQuestion = question
        }
    }

    /**
     * Stage order: levelNumber ≤ 5 uses stage Zero with 5 rows, and otherwise stage One is used.
     * An empty result tries stage Two after the hard-question check, then stage Three after a UI
     * notify, and finally calls handleAllQuestionsGoneThrough.
     */
    fun prepareList(): ArrayList<Question> {
        AppUtils.logDebug("rrr prepare")
        var requestSize: Int
        prepareRounds++
        uiRefreshPending = false

        requestSize = if (firstPrepare) easyRequestCount else requestCount

        var related = if (AppSettings.instance.levelNumber <= 5) {
            fetchListForStage(PrepareStage.Zero, 5)
        } else {
            fetchListForStage(PrepareStage.One, requestSize)
        }

        if (related.size == 0) {
            checkOnlyHardQuestionsRemain()
            AppUtils.logDebug("prepare SIZE is null stage 2")
            related = fetchListForStage(PrepareStage.Two, requestSize)
        }
        if (related.size == 0) {
            AppUtils.logDebug("prepare SIZE is null stage 3")
            notifyLogicOnUi()
            related = fetchListForStage(PrepareStage.Three, requestSize)
        }
        if (related.size == 0) {
            AppUtils.logDebug("eee prepare CROSSED THE THRESHOLD ")
            handleAllQuestionsGoneThrough()
        }
        // A one-time preload request is made only if no UI notify happened in this call, and only
        // when getLastMaxId is below 6300 or the layout is RTL.
        if (!uiRefreshPending && !preloadRequested) {
            if (gameLogic.getUserSettings()!!.getLastMaxId() < 6300 || AppSettings.instance.isRtl) {
                notifyLogicOnUi()
                preloadRequested = true
            }
        }
        firstPrepare = false
        return related
    }

    /**
     * Clamps ratingLevel: below 500 becomes 800 and above 3000 becomes 2600. For example, 400
     * gives 800, 3100 gives 2600 and 1500 is unchanged.
     */
    private fun getCeiling(): Int {
        var ceiling = AppSettings.instance.ratingLevel
        if (ceiling < 500) {
            ceiling = 800
        }
        if (ceiling > 3000) {
            ceiling = 2600
        }
        return ceiling
    }

    /**
     * Takes unseen questions from a random category cursor. If none remain, it tries 25 random
     * questions from the category with the same status filter and again drops the recent ones.
     */
    private fun getQuestionListCategoryMode(requestSize: Int): ArrayList<Question> {
        val related = ArrayList<Question>()
        var cursor = database.fetchRandomCursor(gameLogic.getSelectedCategory(), requestSize, statusFilter)
        if (cursor != null) {
            AppUtils.logDebug("getQuestionListCategoryMode count: " + cursor.count)
            while (!cursor.isAfterLast) {
                val question = Question.FACTORY.fromCursor(cursor)
                if (!isRecentlyShown(question)) {
                    related.add(question)
                }
                cursor.moveToNext()
            }
            cursor.close()
        }
        if (related.size == 0) {
            cursor = database.fetchRandomQuestions(gameLogic.getSelectedCategory(), 25, statusFilter)
            if (cursor != null) {
                AppUtils.logDebug(
                    "fetchRandomCursor_anyStatusAnyRating_CategoryMode count: " + cursor.count,
                )
                while (!cursor.isAfterLast) {
                    val question = Question.FACTORY.fromCursor(cursor)
                    if (!isRecentlyShown(question)) {
                        related.add(question)
                    }
                    cursor.moveToNext()
                }
                cursor.close()
            }
        }
        return related
    }

    fun chooseRatingFilter(): RatingFilter =
        if (AppSettings.instance.difficulty > 1) {
            RatingFilter.IncorrectOrCorrectAboveRating
        } else {
            RatingFilter.ALL
        }

    /**
     * In GameShow mode the upper bound is eloForRating(round) plus 0, 50, 300 or 800 for stages
     * Zero to Three; for example, round 5 at stage One gives 1600 + 50 = 1650. Special rounds give
     * 3000 at stage One. Otherwise it is the ceiling plus the stage offset.
     */
    private fun computeMaxElo(ceiling: Int, stage: PrepareStage): Int {
        if (gameLogic.getCurrentGameMode() == GameLogic.GameMode.GameShow &&
            gameLogic.getGameShowController() != null
        ) {
            val round = gameLogic.getGameShowController()!!.round
            val base = eloForRating(round)
            return base + when (stage) {
                PrepareStage.One -> 50
                PrepareStage.Two -> 300
                PrepareStage.Three -> 800
                else -> 0
            }
        }
        if (stage == PrepareStage.One &&
            ceiling > 1600 &&
            AppSettings.instance.questionCount > 2 &&
            prepareRounds % specialInterval == 0
        ) {
            return 3000
        }
        val offset = when (stage) {
            PrepareStage.Zero -> zeroStageOffset
            PrepareStage.One -> oneStageOffset
            PrepareStage.Two -> twoStageOffset
            PrepareStage.Three -> threeStageOffset
        }
        return ceiling + offset
    }

    /**
     * Outside GameShow mode and special rounds the lower bound is 0, so only the upper bound
     * narrows the window.
     */
    private fun defaultMinElo(): Int = 0

    /**
     * Raises the average rating for the difficulty to at least 800, then adds oneStageOffset. For
     * example, an average of 700 gives 1100, and an average of 1500 gives 1800.
     */
    fun computeCeiling(): Int {
        var averageElo = database.getAverageRatingForLevel(AppSettings.instance.difficulty)
        AppUtils.logDebug("ppp averageElo $averageElo")
        if (averageElo < 800) {
            averageElo = 800
        }
        val ceiling = oneStageOffset + averageElo
        return if (ceiling - averageElo > 800) averageElo + 800 else ceiling
    }

    /**
     * Lower rating bound per GameShow round. Rounds 14 and 15 share 2300, and any other round,
     * including 0, gives 100.
     */
    private fun eloForLevel(level: Int): Int = when (level) {
        1 -> 950
        2 -> 1100
        3 -> 1200
        4 -> 1300
        5 -> 1400
        6 -> 1500
        7 -> 1600
        8 -> 1700
        9 -> 1800
        10 -> 1900
        11 -> 2000
        12 -> 2100
        13 -> 2200
        14, 15 -> 2300
        else -> 100
    }

    /**
     * Upper rating bound per GameShow round, starting at round 0. Any round above 13 gives 3000.
     */
    private fun eloForRating(rating: Int): Int = when (rating) {
        0 -> 950
        1 -> 1200
        2 -> 1300
        3 -> 1400
        4 -> 1500
        5 -> 1600
        6 -> 1700
        7 -> 1800
        8 -> 1900
        9 -> 2000
        10 -> 2100
        11 -> 2200
        12 -> 2300
        13 -> 2400
        else -> 3000
    }

    /**
     * Returns early when the layout is RTL, when a reset is pending, when dark theme is on, when a
     * questions reset is pending, when fewer than 100 rounds have been played outside debug, or
     * when an endpoint was already set. Otherwise it stores levelNumber + requestCount as the
     * endpoint, for example 250 + 10 = 260, and marks it new so that later calls return early.
     */
    fun handleAllQuestionsGoneThrough() {
        val utils = AppUtils
        val settings = AppSettings.instance
        AppUtils.logDebug("Consts handleAllQuestionsGoneThrough PREPARER ${settings.roundNumber}")

        if (settings.isRtl) {
            return
        }

        if (pendingReset) {
            return
        }

        if (settings.isDarkTheme ||
            (gameLogic.getUserSettings() != null && gameLogic.getUserSettings()!!.isQuestionsResetPending())
        ) {
            return
        }

        if (settings.roundNumber < 100 && !utils.isDebugMode()) {
            return
        }

        if (gameLogic.getUserSettings() != null && gameLogic.getUserSettings()!!.wasFixedLevelSetNew()) {
            return
        }

        if (!gameLogic.getUserSettings()!!.wasFixedLevelSetNew()) {
            val fixedLevelEndpoint = settings.levelNumber + requestCount
            AppUtils.logDebug("Consts ppp Preparer SET fixedLevelEndpoint: $fixedLevelEndpoint")
            gameLogic.getUserSettings()?.setFixedLevelEndpoint(fixedLevelEndpoint)
            gameLogic.getUserSettings()?.setFixedLevelSetNew(true)
        }
    }
}
