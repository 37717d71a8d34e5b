/*
 * Prepares the game when the activity starts. setUpConfig copies stored preferences into the
 * global AppSettings. On the first start (start count zero) it runs setUpGame, which copies the
 * bundled question database over the existing file, reopens it and seeds many preference defaults.
 * It then launches applyConfig on the default coroutine scope and loads the questions.
 * applyIntentExtras and applyStartFlags copy intent extras into AppSettings, mostly only while
 * isRtl is set. setUpGame reads isFriendsShown, and setUpConfig reads isRtl; applyIntentExtras
 * sets both, so its extras only count if it runs first.
 */
package com.selnevik.quiz.MGame

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import app.banner.CategoriesHolder
import app.challenge.WeeklyChallengeManager
import app.core.AppPreferences
import app.core.AppSettings
import app.core.AppUtils
import app.core.QuestionLoader
import app.core.QuizDatabase
import app.core.RemoteQuizClient
import app.ui.PressFeedbackListener
import com.selnevik.quiz.Game
import com.selnevik.quizPro.R
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale

/**
 * Start-up logic: database provisioning, language / country setup, config application and
 * intent-extra wiring. Holds no state of its own.
 */
class GameStartup {

    /**
     * Overwrites the file at the question database's path with the asset "databases/<name>" and
     * then sets user_version to 1. If the path is invalid, the file is missing or an IOException
     * occurs, it sets Game.enabled to false instead.
     */
    private fun copyDatabase(logic: GameLogic, context: Context) {
        val dbPath = logic.getQuestionDb()!!.dbPath

        if (AppUtils.isValidString(dbPath)) {
            AppUtils.logDebug("DB PATH: $dbPath")

            var myInput: InputStream? = null
            var myOutput: OutputStream? = null
            val buffer = ByteArray(1024)
            var length: Int
            val myDbFile = File(dbPath!!)

            // The copy only replaces a file that already exists. If the file is absent, nothing is
            // created and the game is disabled.
            if (!myDbFile.exists()) {
                AppUtils.logDebug("myDbFile does not exist ")
                Game.enabled = false
                return
            }
            // The open connection is closed before its file is overwritten. setUpGame opens a new
            // QuizDatabase on the copied file afterwards.
            logic.getQuestionDb()!!.close()
            try {
                val lang = AppSettings.getLanguage()
                var splitDBName = QuizDatabase.holder.dbNameFor(lang)
                // When isRtl is set, the asset name is forced to "data" whatever the language is.
                if (AppSettings.isRtl) {
                    splitDBName = "data"
                }

                AppUtils.logDebug("COPY splitDBName $splitDBName")

                val input = context.assets.open("databases/" + splitDBName)
                myInput = input
                val output = FileOutputStream(myDbFile)
                myOutput = output
                // Copies in 1024-byte chunks until read returns no more bytes. For example, a
                // 2500-byte asset is written as 1024, 1024 and 452 bytes.
                while ((input.read(buffer).also { length = it }) > 0) {
                    output.write(buffer, 0, length)
                }
                output.flush()

                // Opens the database named by QuizDatabase.holder.getDbName() in the app's private
                // database directory, not dbPath itself.
                val db = context.openOrCreateDatabase(QuizDatabase.holder.getDbName(), Context.MODE_PRIVATE, null)
                db.execSQL("PRAGMA user_version = 1")
                db.close()
            } catch (e: IOException) {
                // A failed copy disables the game, and by then the file may be partly written.
                e.printStackTrace()
                Game.enabled = false
            } finally {
                // Output is closed first; a failing close is only logged
                try {
                    myOutput?.close()
                    myInput?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        } else {
            AppUtils.logDebug("DB filePath IS NULL")
            Game.enabled = false
        }
    }

    /**
     * Stores the default locale's two-letter country in the user settings, if present, and in
     * AppSettings. An empty country leaves both unchanged.
     */
    private fun setIsoCountry(logic: GameLogic) {
        val iso2Country = Locale.getDefault().country
        AppUtils.logDebug("setIso2CountryOnStart $iso2Country")
        if (AppUtils.isValidString(iso2Country)) {
            val settings = logic.getUserSettings()
            settings?.setCountryIso(iso2Country)

            AppSettings.setCountry(iso2Country)
        }

    }

    /**
     * First start: sets language and country, copies the bundled database and seeds the default preferences.
     */
    private fun setUpGame(logic: GameLogic, cfg: AppPreferences) {
        AppUtils.logDebug("qqq setUP STARTS IS ZERO")

        // The language starts as the device's three-letter code. It is replaced by the logic's
        // language only when isFriendsShown is set (applyIntentExtras does this for the "resetAll"
        // extra) and that language is a valid string.
        AppSettings.setLanguage(AppUtils.getLanguageCode3())
        if (logic.isFriendsShown && AppUtils.isValidString(logic.getLanguage())) {
            AppSettings.setLanguage(logic.getLanguage())
        }

        setIsoCountry(logic)
        cfg.setLanguage(AppSettings.getLanguage())

        // If the game is already disabled, the copy and all default seeding are skipped and only
        // the encrypt flag is set.
        if (Game.enabled) {

            // The loading layout is shown first because the copy runs synchronously inside this
            // call.
            logic.getActivity().setContentView(R.layout.loading)

            AppUtils.logDebug("COPY DATABASE")
            copyDatabase(logic, logic.getActivity())
            AppUtils.logDebug("FINISHED COPY DATABASE")

            // An exception while closing is only printed, so the reopen below still runs.
            try {
                logic.getQuestionDb()!!.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Later reads in setUpConfig, such as countDone, go through this new handle.
            logic.setQuestionDb(QuizDatabase(logic.getActivity()))
            logic.getQuestionDb()!!.open()
            // The client made before the copy holds the closed handle: a new one opens the copy.
            logic.setAchievementsManager(RemoteQuizClient(logic.getActivity()))

            // Marks fetches and upgrades as already done on a fresh install. The checks in
            // applyStartFlags (rating fetches, index creation) and in applyConfig (attributes,
            // game end cap) then find them complete.
            cfg.setParentLanguageAdded(true)
            cfg.setEncrypt(true)
            cfg.markIndecesCreated()

            cfg.setWereAllFreshRatingsFetched(true)
            cfg.setWereAllFittedRatingsFetched(true)
            cfg.setRatingsFetchedAfterRegion(true)

            cfg.setImagesFetchedOnce(true)
            cfg.setAttributesFetchedOnce(true)
            cfg.setPercentUpgraded(true)
            cfg.setWasSeenUpgraded(true)
            cfg.setStatusCatModeUpgraded(true)

            cfg.setUseReviewApi(true)
            cfg.enableGameEndCap()
            cfg.markGameEndCapUpdated()

            cfg.saveFirstStartTime()

            cfg.setUseAttributes(true)
            cfg.setAttributesUpdated(true)

            cfg.setUseProgScore(false)

            // setUpConfig later copies this ceiling into RoundController.maxRoundNumber.
            cfg.setEndGameLevelCeiling(1000)
            cfg.setNewEloLeaderBoard(true)
            cfg.setResetScoreAfterEachLevel(true)
            cfg.setOldVersionProgScore(false)

            cfg.markIntraLevelEndUpgraded()
            cfg.seedDefaultRatingDistribution()
            cfg.seedDefaultProgScoreDistribution()

            cfg.setRegionUpgraded(true)

            // setUpConfig sets the offline flag only after setUpGame returns, so this still sees
            // the value AppSettings held before.
            if (AppSettings.isOffline()) {
                cfg.markFixedProversionSeen()
                cfg.setWeeklyRetroFixLogged(true)
                cfg.markProgScoreDropSanitized()
            }

            // On a first start, questions are loaded here with false and then again by
            // setUpConfig's own load call.
            val loader = QuestionLoader(logic, cfg)
            loader.load(false)

            if (AppUtils.isDarkTheme(logic.getActivity())) {
                AppUtils.sendProRequest(logic.getActivity())
            }
            if (AppUtils.isDebugMode() && AppSettings.isRtl) {
                WeeklyChallengeManager.HELPERS.showStartDialog(logic.getActivity(), false)
            }

        } else if (!Game.enabled) {
            cfg.setEncrypt(true)
        }
    }

    /** Applies start flags (rating fetches, index creation, weekly-start extras) from the config and the incoming intent. Returns true. */
    fun applyStartFlags(logic: GameLogic, cfg: AppPreferences, intent: Intent): Boolean {
        if (AppUtils.isDebugMode()) {
            logic.getActivity().reportFullyDrawn()
        }

        // The two checks below are independent. If both flags are unset,
        // fetchFreshRatingsIfIsTime(true) is called twice.
        if (!cfg.wereAllFittedRatingsFetched()) {
            logic.fetchFreshRatingsIfIsTime(true)
        }

        if (!cfg.wereRatingsFetchedAfterRegion()) {
            logic.fetchFreshRatingsIfIsTime(true)
        }

        // The flag is marked only after createIndexes returns. If that throws, the flag stays
        // unset and the next start checks again.
        if (AppSettings.isOffline() && !cfg.isIndecesCreated()) {
            logic.getDefaultScope().launch {
                logic.getQuestionDb()!!.createIndexes()
                cfg.markIndecesCreated()
            }
        }

        if (AppSettings.isRtl) {
            // Under isRtl, the timer is on exactly when the "playImgRev" extra is present.
            AppSettings.setTimerOn(intent.hasExtra("playImgRev"))

            // "forceStartWeekly" turns on vibrate and first run, sets fromMainMenu, and takes
            // premium from whether "playWeeklyOnly" is present. Without it, vibrate and first run
            // are cleared.
            if (intent.hasExtra("forceStartWeekly")) {
                AppUtils.logDebug("forceStartWeekly")
                AppSettings.setRtl(true)

                AppSettings.setVibrate(true)
                AppSettings.setFirstRun(true)
                logic.fromMainMenu = true

                AppSettings.setHasPremium(intent.hasExtra("playWeeklyOnly"))
            } else {
                AppSettings.setVibrate(false)
                AppSettings.setFirstRun(false)
            }
        }

        // The level number comes from cfg.getTimesPlayed() in setUpConfig. For example, 5001 shows
        // the reset-all button and 5000 does not.
        if (AppSettings.getLevelNumber() > 5000) {
            cfg.setShowResetAllButton(true)
        }
        return true
    }

    /** Reads the start intent's extras into [AppSettings] and hands the intent on to [GameLogic]. */
    fun applyIntentExtras(logic: GameLogic, intent: Intent) {
        // "noSuperUser" takes precedence over "SuperUser", and "SuperUser" sets isRtl only in
        // debug mode.
        if (intent.hasExtra("noSuperUser")) {
            AppSettings.setRtl(false)
        } else if (intent.hasExtra("SuperUser")) {
            if (AppUtils.isDebugMode()) {
                AppSettings.setRtl(true)
            }
        }

        if (intent.hasExtra("resetAll")) {
            logic.isFriendsShown = true
            // A missing or null string extra becomes "". setUpGame ignores that because it is not
            // a valid string.
            logic.setLanguage(intent.getStringExtra("resetAll") ?: "")
        }

        // Each extra's else branch clears its flag, so values left in AppSettings from an earlier
        // intent do not carry over.
        if (AppSettings.isRtl) {
            if (intent.hasExtra("playFirstOrLastXQuestions")) {
                AppSettings.setMuted(true)
                AppSettings.setShowHelp(intent.getBooleanExtra("firstNotLast", false))
                AppSettings.setShowBonus(intent.getBooleanExtra("includeGoneThrough", false))
                // getIntExtra returns 100 when the extra holds no int.
                AppSettings.setStreakCount(intent.getIntExtra("playFirstOrLastXQuestions", 100))
            } else {
                AppSettings.setMuted(false)
            }
            if (intent.hasExtra("playWeeklyOnlySpecial")) {
                AppSettings.setLowRes(true)
                AppSettings.setStatusText(intent.getStringExtra("playWeeklyOnlySpecial") ?: "")
            } else {
                AppSettings.setLowRes(false)
            }
            if (intent.hasExtra("playRegionalSU")) {
                AppSettings.setLargeScreen(true)
                AppSettings.setHintText(intent.getStringExtra("playRegionalSU") ?: "")
            } else {
                AppSettings.setLargeScreen(false)
            }
        }

        // After this method, isRtl is false whenever debug mode is off, so the isRtl branches here
        // and elsewhere only act in debug builds.
        if (!AppUtils.isDebugMode()) {
            AppSettings.setRtl(false)
        }


    }

    /** Wires settings from [AppPreferences]; always returns true. */
    fun setUpConfig(logic: GameLogic, cfg: AppPreferences, intent: Intent) : Boolean {
        AppSettings.setCountry(cfg.getCountryIso())
        logic.setPendingDelay(AppUtils.dpToPixelsCached(logic.getActivity(), 2))

        AppSettings.setShowAds(cfg.isGdprShown())

        AppSettings.loadScaledDensity(logic.getActivity())

        // A start count of zero means first start. incrementStartCount below raises it, so
        // setUpGame runs once per fresh set of preferences.
        if (cfg.getStartCount() == 0) {
            setUpGame(logic, cfg)
        }

        RoundController.maxRoundNumber = cfg.getEndGameLevelCeiling()

        AppSettings.setLevelNumber(cfg.getTimesPlayed())

        // This needs an open question database. On a first start, that is the copy reopened in
        // setUpGame.
        AppSettings.setRoundNumber(logic.getQuestionDb()!!.countDone())

        AppUtils.logDebug("nlmd ONCREATE number_played_bystatus " + AppSettings.getRoundNumber())

        // Dark theme or isRtl switches to offline and takes two settings from preferences.
        // Otherwise both settings are forced false.
        if (AppUtils.isDarkTheme(logic.getActivity()) || AppSettings.isRtl) {
            AppSettings.setOffline(true)
            AppSettings.setPortrait(cfg.isRepeatIncorrectQuestions())
            AppSettings.setShowStats(cfg.isStopAfterEach())

        } else {
            AppSettings.setPortrait(false)
            AppSettings.setOffline(false)
        }

        // applyConfig runs off the main thread and reads the round number and the offline flag, so
        // both have to be set above before the launch.
        logic.getDefaultScope().launch {
            applyConfig(cfg, logic)
        }

        PressFeedbackListener.companion.setDefaultSlop(AppUtils.dpToPixelsCached(logic.getActivity(), 15))

        AppSettings.setLanguage(cfg.getLanguage())

        // The stored value "local" is mapped to "eng".
        if (AppSettings.getLanguage() == "local") {
            AppSettings.setLanguage("eng")
        }

        // Rated only when the match-points button is shown and matchPoints is positive. For
        // example, 0 points gives false.
        if (cfg.isShowMatchPointsButton()) {
            AppSettings.setRated(cfg.matchPoints > 0)
        } else {
            AppSettings.setRated(false)
        }

        val loader = QuestionLoader(logic, cfg)
        loader.load()

        // The "lang" extra overrides and persists the language only under isRtl, and only after
        // the loader above has already run with the previous language.
        if (AppSettings.isRtl && intent.hasExtra("lang")) {
            AppSettings.setLanguage(intent.getStringExtra("lang") ?: "")
            cfg.setLanguage(AppSettings.getLanguage())
        }

        AppSettings.setAnimated(cfg.isEncrypted())

        if (logic.loadQuestionsFirstTimeIfNeeded()) {
            AppUtils.logDebug("LOAD QUESTIONS FIRST TIME")

        }

        AppSettings.setTheme(cfg.getTheme())

        AppSettings.setPhoneLayout(AppUtils.isTablet(logic.getActivity()))
        AppSettings.setBigTablet(AppUtils.isTenInch(logic.getActivity()))

        AppSettings.setTinyPhone(AppUtils.isTinyPhone(logic.getActivity()))
        AppSettings.setSmallPhone(AppUtils.isSmallScreen(logic.getActivity()))

        AppSettings.setAnswerLog(cfg.isRatingButtonPressed())

        // Tiny phones are locked to portrait orientation.
        if (AppSettings.isTinyPhone()) {
            logic.getActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // The count is incremented before it is read, so a first start reports 1 as the question
        // count.
        cfg.incrementStartCount()

        AppSettings.setQuestionCount(cfg.getStartCount())

        AppSettings.setShowTips(cfg.isUseImages())
        AppSettings.setShowLeaderboard(cfg.isUseAttributes())
        AppSettings.setShowTimerFlag(cfg.isUseProgScore())
        AppSettings.setAutoAdvance(cfg.isResetScoreAfterEachLevel())
        AppSettings.setHintsEnabledFlag(cfg.isUseFriends())
        if (AppSettings.isOffline()) {
            AppSettings.setExpertMode(cfg.isNumberPlayedScreenPro())
        }

        AppUtils.logDebug("bbb end of setUpConfig")

        return true
    }

    /**
     * Runs in the coroutine launched by setUpConfig and reads the round number and offline flag
     * set there. The attribute migration happens once: offline gives false, otherwise true, and
     * then it is marked updated.
     */
    fun applyConfig(cfg: AppPreferences, logic: GameLogic) {

        AppSettings.setHasNetwork(cfg.allQuestionsGoneThroughOnce())

        if (!cfg.isAttributesUpdated()) {
            if (AppSettings.isOffline()) {
                cfg.setUseAttributes(false)
            } else {
                cfg.setUseAttributes(true)
            }
            cfg.setAttributesUpdated(true)
        }

        AppSettings.setDebug(cfg.wasLearnHintShown())

        cfg.saveRatingsUpdateTime()

        // Category list is read from the question database, so that database must be open when
        // this coroutine runs.
        AppSettings.setWordList(CategoriesHolder.loadCategoryList(logic.getQuestionDb()!!))

        // The cap is enabled and marked only below 7000 rounds. At 6999 it is enabled. At 7000
        // nothing is marked, so the check repeats on every later start. A first start skips this
        // because setUpGame already marked it.
        if (!cfg.wasGameEndCapUpdated() && AppSettings.getRoundNumber() < 7000) {
            cfg.enableGameEndCap()
            cfg.markGameEndCapUpdated()
        }

        AppSettings.setShowPractice(cfg.isGameEndCapEnabled())

    }
}
