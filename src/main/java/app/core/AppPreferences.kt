/*
 * Wraps one private SharedPreferences file and offers typed reads and writes for settings,
 * one-time upgrade flags, timestamps, counters, per-date weekly challenge results and score
 * distributions. Every write goes through the one shared editor as a put followed by apply. Reads
 * from the same prefs object see the value at once, and the disk write happens in the background.
 * Time checks compare a stored System.currentTimeMillis() value against a fixed window, and a
 * timestamp that was never written reads as 0, which puts it far outside any window. Some setters
 * also pass their value to AppSettings, and the property block near the end exposes many accessors
 * again as Kotlin properties.
 */
package app.core

import app.category.Category
import app.category.Category.BroadCategory
import app.category.DisplayMode
import app.challenge.WeeklyChallengeManager
import com.selnevik.quiz.MGame.GameLogic
import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.Locale

/**
 * The file name passed to getSharedPreferences is fixed, so every instance, whatever Context it is
 * built from, reads and writes the same store.
 */
class AppPreferences(ctx: Context)  {

    private val context:Context = ctx

    /**
     * Opened once in the constructor; every getter below reads through this one instance, and
     * MODE_PRIVATE limits the file to this app.
     */
    private val prefs: SharedPreferences = ctx.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)

    /**
     * One editor is created here and reused by every setter. Each setter calls apply right after
     * its put, so no value waits for a later write. A put added without apply would stay pending
     * in this shared editor until some other setter applies.
     */
    private val editor: SharedPreferences.Editor = prefs.edit()
    /**
     * The key under which setTheme stores the DisplayMode name and getTheme reads it back.
     */
    private val themeKey = "THEME"
    private val dashSeparator = "-"
    private val lastTimeDeductEloKey = "LAST_TIME_DEDUCT_ELO"
    private val eloDeductFactor = 1.0
    private val lastDayPotentialViolationKey = "LAST_DAY_POTENTIAL_VIOLATION"

    /**
     * Builds the per-date key for the dismissed flag. Kotlin turns a null date into the text null
     * when it joins the strings, so every null call shares one key.
     */
    private fun weeklyDismissedKeyOf(date:String?):String
    {
        return "WEEKLY_CHALLENGE_DISMISSED_" + date
    }

    /**
     * Each upgrade flag in this group reads false on a fresh install until its matching setter
     * stores true; nothing in this class clears them again.
     */
    fun wasParentLangUpgraded():Boolean
    {
        return prefs.getBoolean("WAS_UPGRADED_COLUMN_PARENT_LANG_ID", false)

    }

    fun setParentLangUpgraded(value:Boolean)
    {
        editor.putBoolean("WAS_UPGRADED_COLUMN_PARENT_LANG_ID", value)
        editor.apply()
    }



    fun wasRegionUpgraded():Boolean
    {
        return prefs.getBoolean("WAS_UPGRADED_COLUMN_REGION", false)
    }



    fun wasPercentUpgraded():Boolean
    {
        return prefs.getBoolean("WAS_UPGRADED_COLUMN_PERCENT", false)
    }



    fun wasRegion2Upgraded():Boolean
    {
        return prefs.getBoolean("WAS_UPGRADED_COLUMN_REGION2", false)
    }



    /**
     * Written both by setMultiplayerPressedUpgraded, which takes a value, and by
     * markMultiplayerPressed, which always stores true.
     */
    fun wasMultiplayerPressed():Boolean
    {
        return prefs.getBoolean("WAS_BTN_MULTIPLAYER_PRESSED", false)
    }

    /**
     * Separate from the useGameEndCap key that enableGameEndCap sets; this one only records that
     * markGameEndCapUpdated has run.
     */
    fun wasGameEndCapUpdated():Boolean
    {
        return prefs.getBoolean("wasUseGameEndCapUpdated", false)
    }


    /**
     * Unlike most flags here this one defaults to true, so an install that never wrote it reads
     * true.
     */
    fun isNewLeaderBoardMatchPoints():Boolean
    {
        return prefs.getBoolean("useNewLeaderBoardMatchPoints2021", true)
    }

    fun setNewLeaderBoardMatchPoints(value:Boolean)
    {
        editor.putBoolean("useNewLeaderBoardMatchPoints2021", value)
        editor.apply()
    }


    fun wasLevelColumnUpgraded():Boolean
    {
        return prefs.getBoolean("WAS_UPGRADED_COLUMN_LEVEL", false)
    }

    fun setLevelColumnUpgraded(value:Boolean)
    {
        editor.putBoolean("WAS_UPGRADED_COLUMN_LEVEL", value)
        editor.apply()
    }


    fun wasFriendsTableUpgraded():Boolean
    {
        return prefs.getBoolean("WAS_UPGRADED_TABLE_FRIENDS", false)
    }


    fun wasColumnAttributeUpgraded():Boolean
    {
        return prefs.getBoolean("WAS_UPGRADED_COLUMN_ATTRIBUTE", false)
    }


    fun wasColumnCheckedUpgraded():Boolean
    {
        return prefs.getBoolean("WAS_UPGRADED_COLUMN_CHECKED", false)
    }


    fun wasColumnImgAttribUpgraded():Boolean
    {
        return prefs.getBoolean("WAS_UPGRADED_COLUMN_IMG_ATTRIB", false)
    }


    fun wasColumnImgTitleUpgraded():Boolean
    {
        return prefs.getBoolean("WAS_UPGRADED_COLUMN_IMG_TITLEQ", false)
    }


    /**
     * Only markIntraLevelEndUpgraded writes this key, and only ever with true.
     */
    fun wasIntraLevelEndUpgraded():Boolean
    {
        return prefs.getBoolean("wasUpgradedColumnIntraLvlScoreEnd", false)
    }


    fun wasLevelsTableUpgraded():Boolean
    {
        return prefs.getBoolean("WAS_UPGRADED_TABLE_LEVELS", false)
    }


    fun wasQuestionCorrectUpgraded():Boolean
    {
        return prefs.getBoolean("WAS_UPGRADED_COLUMN_WAS_QUESTION_CORRECT", false)
    }



    /**
     * Debug builds pass at once. Otherwise the first start must be more than 24 minutes back. If
     * saveFirstStartTime never ran, the stored start is 0, the minute count becomes the time since
     * the epoch, and the check passes.
     */
    fun isAppOldEnoughForPrompt():Boolean
    {
        if(AppUtils.isDebugMode())
            return true

        return getMinutesSinceFirstStart() >24
    }


    fun isStopAfterEach():Boolean
    {
        return prefs.getBoolean("STOP_AFTER_EACH", false)
    }

    fun setStopAfterEach(value:Boolean)
    {
        editor.putBoolean("STOP_AFTER_EACH", value)
        editor.apply()
    }


    /**
     * The same key backs setQuestionsResetPending and the questionsResetPending property.
     */
    fun isQuestionsResetPending():Boolean
    {
        return prefs.getBoolean("pendingShowDialogQuestionsReset", false)
    }


    fun hasSentOutInvites():Boolean
    {
        return prefs.getBoolean("HASSENTOUTINVITES", false)
    }

    fun setHasSentOutInvites(value:Boolean)
    {
        editor.putBoolean("HASSENTOUTINVITES", value)
        editor.apply()
    }


    fun isPlayLiveMatchesWithFriends():Boolean
    {
        return prefs.getBoolean("PLAYLIVEMATCHESWITHFRIENDS", false)
    }


    /**
     * Defaults to false, while the older match-points board flag above defaults to true.
     */
    fun isNewEloLeaderBoard():Boolean
    {
        return prefs.getBoolean("useNewEloLeaderBoard2024", false)
    }


    /**
     * Defaults to true when the key was never written.
     */
    fun isGdprShown():Boolean
    {
        return prefs.getBoolean("XSHOWXGDPRX", true)
    }


    fun hasReceivedPaidUserData(): Boolean
    {
        return prefs.getBoolean("RECEIVED_USER_DATA_FOR_PAID", false)
    }

    fun setReceivedPaidUserData(value:Boolean)
    {
        editor.putBoolean("RECEIVED_USER_DATA_FOR_PAID", value)
        editor.apply()
    }


    fun isShowMatchPointsButton():Boolean
    {
        return prefs.getBoolean("showBtnMatchPoints", true)
    }




    /**
     * Writes the key that wasGameEndCapUpdated reads, always with true.
     */
    fun markGameEndCapUpdated()            {
        editor.putBoolean("wasUseGameEndCapUpdated", true)
        editor.apply()
    }






    /**
     * Reads the count, adds one and stores it. Example: a fresh install goes from 0 to 1, and a
     * stored 3 becomes 4.
     */
    fun incrementStartCount() {
        var startCount: Int = getStartCount()
        startCount++
        editor.putInt("NR_OF_STARTS", startCount)
        editor.apply()
    }




    /**
     * After a reset, isRatingsSendDue stays false until the count passes 1 again. Once fresh
     * ratings were fetched, isFreshRatingsNeeded also stays false until the count reaches 5.
     */
    fun resetStartCount() {
        val startCount = 0
        editor.putInt("NR_OF_STARTS", startCount)
        editor.apply()
    }


    /**
     * Needs more than one start, then compares the last send against a three-day window of
     * 259,200,000 ms. Example: with two starts and nothing ever sent, the stored time is 0 and the
     * result is true. With one start the result is false whatever the time.
     */
    fun isRatingsSendDue(): Boolean {
        val startCount = getStartCount()
        if (startCount <= 1)
            return false

        val lastSend = getLastRatingsSentTime()
        return (lastSend <
                System.currentTimeMillis() - 3 * 24 * 3600 * 1000)
    }

    /**
     * Stale once more than 900,000 ms (15 minutes) have passed since saveFriendsLoadTime. A list
     * never loaded has time 0 and is always stale.
     */
    fun isFriendsListStale(): Boolean {
        val lastLoad = lastFriendsListLoadTime()
        return (System.currentTimeMillis()
                - lastLoad) > 15 * 60 * 1000
    }


    fun wereAttributesFetchedOnce():Boolean
    {
        return prefs.getBoolean("WERE_ATTRIBUTES_FETCHED_ONCE", false)
    }


    fun setAttributesFetchedOnce(value:Boolean)
    {
        editor.putBoolean("WERE_ATTRIBUTES_FETCHED_ONCE", value)
        editor.apply()
    }





    /**
     * Reads the level (default 1), adds one, passes the new value to AppSettings.setDifficulty and
     * then stores it. Example: a fresh install goes from 1 to 2.
     */
    fun incrementLevel()
    {
        val level: Int = getLevel() + 1
        AppSettings.setDifficulty(level)
        editor.putInt("level", level)
        editor.apply()
    }



    /**
     * saveSyncFriendsTime writes this clock, and isProgScoreUpdateDue reads it as well.
     */
    fun getLastFriendsSyncTimeWithoutUserId():Long
    {
        return prefs.getLong("LASTTIMESYNCFRIENDSWITHOUTUSERID", 0)
    }


    /**
     * The only way the high score goes down, since updateHighScore can only raise it.
     */
    fun resetHighScore()
    {
        editor.putLong("GAME_SHOW_HIGH_SCORE", 0)
        editor.apply()
    }

    /**
     * Writes only when the new score is strictly higher. Example: with 500 stored, a value of 500
     * writes nothing and 501 replaces it.
     */
    fun updateHighScore(value:Long)
    {
        if (value > getHighScore())
        {
            editor.putLong("GAME_SHOW_HIGH_SCORE", value)
            editor.apply()
        }
    }



    fun hasUseReviewApi():Boolean
    {
        return prefs.getBoolean("useReviewAPI", false)
    }

    fun setUseReviewApi(value:Boolean)
    {
        editor.putBoolean("useReviewAPI", value)
        editor.apply()
    }

    fun isPingSent():Boolean
    {
        return prefs.getBoolean("wasPingSentWithGoogleID", false)
    }


    fun setPingSent(value:Boolean) {
        editor.putBoolean("wasPingSentWithGoogleID", value)
        editor.apply()
    }


    fun markIntraLevelEndUpgraded() {
        editor.putBoolean("wasUpgradedColumnIntraLvlScoreEnd", true)
        editor.apply()
    }


    fun setWeeklyRetroFixLogged(value:Boolean)
    {
        editor.putBoolean("WAS_LOGGED_WEEKLY_RETROACTIVEFIX", value)
        editor.apply()
    }


    fun  setFriendsTableUpgraded(value:Boolean)
    {
        editor.putBoolean("WAS_UPGRADED_TABLE_FRIENDS", value)
        editor.apply()
    }


    fun  setColumnAttributeUpgraded(value:Boolean)
    {
        editor.putBoolean("WAS_UPGRADED_COLUMN_ATTRIBUTE", value)
        editor.apply()
    }


    fun  setColumnCheckedUpgraded(value:Boolean)
    {
        editor.putBoolean("WAS_UPGRADED_COLUMN_CHECKED", value)
        editor.apply()
    }


    fun setImgAttribUpgraded(value:Boolean)
    {
        editor.putBoolean("WAS_UPGRADED_COLUMN_IMG_ATTRIB", value)
        editor.apply()
    }


    fun  setImgTitleUpgraded(value:Boolean)
    {
        editor.putBoolean("WAS_UPGRADED_COLUMN_IMG_TITLEQ", value)
        editor.apply()
    }


    fun setLevelsTableUpgraded( value:Boolean)
    {
        editor.putBoolean("WAS_UPGRADED_TABLE_LEVELS", value)
        editor.apply()
    }



    fun  setRegionUpgraded(value:Boolean)
    {
        editor.putBoolean("WAS_UPGRADED_COLUMN_REGION", value)
        editor.apply()
    }




    fun setPercentUpgraded(value:Boolean)
    {
        editor.putBoolean("WAS_UPGRADED_COLUMN_PERCENT", value)
        editor.apply()
    }



    fun  setRegion2Upgraded(value:Boolean)
    {
        editor.putBoolean("WAS_UPGRADED_COLUMN_REGION2", value)
        editor.apply()
    }


    fun  setMultiplayerPressedUpgraded(value:Boolean)
    {
        editor.putBoolean("WAS_BTN_MULTIPLAYER_PRESSED", value)
        editor.apply()
    }






    fun setFriendsAdded(value:Boolean)
    {
        editor.putBoolean("ARE_FRIENDS_ADDED", value)
        editor.apply()
    }



    fun  setWasSeenUpgraded(value:Boolean) {
        editor.putBoolean("WAS_UPGRADED_COLUMN_WAS_SEEN", value)
        editor.apply()
    }


    fun  setQuestionSheetColumnsUpgraded(value:Boolean) {
        editor.putBoolean("WAS_UPGRADED_COLUMNS_Q_SHEET", value)
        editor.apply()
    }



    /**
     * Writes the key that isQuestionsResetPending reads.
     */
    fun setQuestionsResetPending( value:Boolean) {
        editor.putBoolean("pendingShowDialogQuestionsReset", value)
        editor.apply()
    }



    fun setUseFriends( value:Boolean)
    {
        AppSettings.setHintsEnabledFlag(value)
        editor.putBoolean("useFriends", value)
        editor.apply()
    }

    fun isUseFriends():Boolean
    {
        return prefs.getBoolean("useFriends", false)
    }

    fun setUseSound( value:Boolean) {
        editor.putBoolean("useSound", value)
        editor.apply()
    }

    /**
     * Sound defaults to off when the key was never written.
     */
    fun isUseSound():Boolean
    {
        return prefs.getBoolean("useSound", false)
    }




    fun markQuestionCorrectUpgraded()     {
        editor.putBoolean("WAS_UPGRADED_COLUMN_WAS_QUESTION_CORRECT", true)
        editor.apply()
    }




    /**
     * The matching getter, allQuestionsGoneThroughOnce, and the property of the same name read
     * this key back with a default of false.
     */
    fun setAllQuestionsGoneThroughOnce(value:Boolean)
    {
        editor.putBoolean("AllQuestionsGoneThroughOnce", value)

        AppSettings.setHasNetwork(true)

        editor.apply()
    }



    fun allQuestionsGoneThroughOnce():Boolean
    {
        return prefs.getBoolean("AllQuestionsGoneThroughOnce", false)
    }




    fun setAllQuestionsRepeatedOnce( value:Boolean)
    {
        editor.putBoolean("AllQuestionsGoneThroughOnceRepeated", value)
        editor.apply()
    }



    fun allQuestionsRepeatedOnce():Boolean
    {
        return prefs.getBoolean("AllQuestionsGoneThroughOnceRepeated", false)
    }




    fun setRepeatIncorrectQuestions( value:Boolean) {
        editor.putBoolean("REPEAT_INCORRECT_QUESTIONS", value)
        editor.apply()
    }

    fun isRepeatIncorrectQuestions():Boolean
    {
        return prefs.getBoolean("REPEAT_INCORRECT_QUESTIONS", false)
    }




    fun  setAttributesUpdated( value:Boolean) {
        editor.putBoolean("wasUpdatedUseAttributes", value)
        editor.apply()
    }



    fun isAttributesUpdated():Boolean {
        return prefs.getBoolean("wasUpdatedUseAttributes", false)
    }



    fun setResetScoreAfterEachLevel( value:Boolean)
    {
        editor.putBoolean("resetScoreAfterEachLevel", value)
        editor.apply()
    }

    /**
     * Defaults to true when the key was never written.
     */
    fun isResetScoreAfterEachLevel():Boolean
    {
        return prefs.getBoolean("resetScoreAfterEachLevel", true)
    }




    /**
     * In RTL mode the call returns without writing, and isEncrypted reports false there whatever
     * is stored, so the flag only has an effect outside RTL.
     */
    fun setEncrypt(value:Boolean)    {
        if (AppSettings.isRtl())
            return

        editor.putBoolean("ENCRYPT", value)
        editor.apply()
    }


    fun  setEncryptedColumnUpgraded(value:Boolean)
    {
        editor.putBoolean("WAS_UPGRADED_COLUMN_ISENCRYPTED", value)
        editor.apply()
    }








    fun  setParentLanguageAdded(value:Boolean)
    {
        editor.putBoolean("ISDB_COLUMN_PARENT_LANGUAGE_ADDED", value)
        editor.apply()
    }




    /**
     * Read back by getFixedLevelEndpoint, which defaults to 0, and by the fixedLevelEndpoint
     * property.
     */
    fun  setFixedLevelEndpoint(value:Int)
    {
        editor.putInt("FixedLevelEndpointNew", value)
        editor.apply()
    }


    fun  setFixedLevelSetNew(value:Boolean)
    {
        editor.putBoolean("wasFixedLevelEndpointSetNew", value)
        editor.apply()
    }

    /**
     * The key keeps its own spelling; getEndGameLevelCeiling reads the same text and defaults to
     * 10000.
     */
    fun  setEndGameLevelCeiling(value:Int) {
        editor.putInt("endGameLevelCeilling", value)
        editor.apply()
    }

    fun  setNewEloLeaderBoard( value:Boolean) {
        editor.putBoolean("useNewEloLeaderBoard2024", value)
        editor.apply()
    }



    /**
     * Each row is written as its first and second values joined by &, into a string set. Order is
     * lost, and two rows with the same pair collapse into one entry. Only the first two ints of
     * each array are used, and an array shorter than two throws. Example: [700, 2] becomes 700&2.
     */
    fun saveDistribution(list:List<IntArray>, tag:String)
    {
        AppUtils.logDebug( "yyy update " + tag +" list size: " + list.size)

        val stringSet:MutableSet<String> = HashSet()

        for(item in list)
        {
            var row:String = ""+ item[0] + "&"
            row+= item[1]
            stringSet.add(row)
        }

        editor.putStringSet(tag, stringSet)
        editor.apply()
    }

    /**
     * Reverses saveDistribution. It reads the string set under the tag, or an empty set when there
     * is none, and splits each entry on &. Entries with exactly two parts are kept, and both parts
     * go through AppUtils.parseIntSafe. Rows come back in no fixed order, so a caller that needs
     * them ordered by the first value must sort them. Example: 1025&62 yields [1025, 62], while an
     * entry with no & or with two of them is dropped.
     */
    fun parseDistribution(tag:String):Array<IntArray>
    {
        val list:MutableList<IntArray> = ArrayList()

        val stringSet:Set<String>? = prefs.getStringSet(tag, HashSet())

        var row:String
        // The Android getter's return type is nullable even though a default is given; this turns
        // it into a non-null set for the loop.
        val stringSet2: Set<String> =  stringSet ?: HashSet()

        for(item in stringSet2)
        {
            row  = item

            val arr = row.split("&".toRegex()).toTypedArray()

            if(arr.size==2)
            {
                val id = AppUtils.parseIntSafe(arr[0])
                val count = AppUtils.parseIntSafe(arr[1])

                val item = intArrayOf(id, count)
                list.add(item)
            }
        }

        // Copies the kept rows into a fresh two-column array. The result has one row per kept
        // entry and is empty when no entry parsed.
        val arr = Array(list.size) { IntArray(2) }

        for(i in arr.indices)
        {
            arr[i] = intArrayOf(list[i][0], list[i][1])
        }

        return arr
    }

    /**
     * getLastRatingsUpdateTime reads this, and isFreshRatingsNeeded compares it against its
     * one-day or twenty-day window.
     */
    fun saveRatingsUpdateTime( ) {
        val now = System.currentTimeMillis()
        editor.putLong("LAST_UPDATE_RATINGS_FROM_SERVER", now)
        editor.apply()
    }

    /**
     * isRtlRatingsUpdateDue measures from this time. resetLastServerUpdateTime writes 0, which
     * makes the next check due in every branch.
     */
    fun saveLastServerUpdateTime( ) {
        val now = System.currentTimeMillis()
        editor.putLong("LAST_TIME_UPDATED_FROM_SERVER", now)
        editor.apply()
    }

    fun resetLastServerUpdateTime( ) {
        editor.putLong("LAST_TIME_UPDATED_FROM_SERVER", 0)
        editor.apply()
    }

    /**
     * isRatingsSendDue measures its three-day window from this time.
     */
    fun saveRatingsSentTime( ) {
        val now = System.currentTimeMillis()
        editor.putLong("LAST_TIME_RATINGS_SENT_TO_SERVER", now)
        editor.apply()
    }

    /**
     * Uses the same key that isProgScoreUpdateDue reads, so each call here also restarts that
     * one-day window.
     */
    fun saveSyncFriendsTime( ) {
        val now = System.currentTimeMillis()
        editor.putLong("LASTTIMESYNCFRIENDSWITHOUTUSERID", now)
        editor.apply()
    }

    /**
     * isFriendsListStale measures its 15-minute window from this time.
     */
    fun saveFriendsLoadTime( ) {
        val now = System.currentTimeMillis()
        editor.putLong("lastTimeLoadFriendsList", now)
        editor.apply()
    }


    fun markFixedProversionSeen()
    {
        editor.putBoolean("WAS_FIXED_PROVERSION_WAS_SEEN", true)
        editor.apply()
    }


    fun markProgScoreDropSanitized()
    {
        editor.putBoolean("wasSanitizedProgScoreDrop", true)
        editor.apply()
    }



    /**
     * Stores todayDateString, which isWeeklyChallengeLoadedToday compares for equality. In debug
     * builds with vibrate on, that string comes from the week-date formatter.
     */
    fun saveWeeklyLoadDate()
    {
        val dateToday: String = todayDateString
        editor.putString("LAST_COMPLETED_LOAD_DATE_WEEKLY_CHALLENGE", dateToday)
        editor.apply()
    }


    /**
     * Adds the date to the stored %%-joined list if it is not there yet, then rewrites the whole
     * list. Invalid or null dates are ignored. Example: a stored A%% reads as [A, ""]; adding B
     * gives [A, "", B], and the loop writes A%%B%%.
     */
    fun setWeeklyCompletedDate(date:String?)
    {
        if(!AppUtils.isValidString(date) || date == null)
            return

        // The getter builds a new list on each read, so adding to it changes nothing until the
        // string is written back below.
        val list = weeklyCompletedDates

        if (!list.contains(date))
        {
            list.add(date)
        }

        val delimiter = "%%"
        var dates = ""

        for(item in list)
        {
            // the trailing delimiter yields an empty entry on reading; it is not stored again
            if (item.isEmpty())
                continue

            dates += item
            dates += delimiter
        }


        editor.putString("WEEKLY_CHALLENGE_COMPLETED_DATES", dates)
        editor.apply()

    }



    /**
     * Passing null removes the key under the Android editor contract, and
     * getSuperuserWeeklyFetchDate then returns its fixed default string.
     */
    fun setSuperuserWeeklyFetchDate( date:String?) {
        editor.putString("SUPERUSER_LAST_DATE_FETCH_WEEKLY_FROM_SERVER", date)
        editor.apply()
    }



    fun getRatingDistribution():Array<IntArray>
    {
        return parseDistribution("RATING_DISTRIBUTION")
    }

    fun setRatingDistribution(list:ArrayList<IntArray>)
    {
        saveDistribution(list, "RATING_DISTRIBUTION")
    }

    /**
     * Outside debug builds, overwrites the stored table with fixed pairs of a first value and a
     * count. The first values step by 25 from 700 to 2375. Debug builds return early and leave
     * whatever is stored.
     */
    fun  seedDefaultRatingDistribution( ) {
        if (AppUtils.isDebugMode())
            return

        val list:ArrayList<IntArray> = ArrayList()

        list.add(intArrayOf(700 , 2  ))
        list.add(intArrayOf(725 , 1  ))
        list.add(intArrayOf(750 , 2  ))
        list.add(intArrayOf(775 , 3  ))
        list.add(intArrayOf(800 , 3  ))
        list.add(intArrayOf(825 , 9  ))
        list.add(intArrayOf(850 , 9  ))
        list.add(intArrayOf(875 , 10  ))
        list.add(intArrayOf(900 , 19  ))
        list.add(intArrayOf(925 , 20  ))
        list.add(intArrayOf(950 , 37  ))
        list.add(intArrayOf(975 , 26  ))
        list.add(intArrayOf(1000 , 65  ))
        list.add(intArrayOf(1025 , 62  ))
        list.add(intArrayOf(1050 , 77  ))
        list.add(intArrayOf(1075 , 112  ))
        list.add(intArrayOf(1100 , 105  ))
        list.add(intArrayOf(1125 , 156  ))
        list.add(intArrayOf(1150 , 150  ))
        list.add(intArrayOf(1175 , 198  ))
        list.add(intArrayOf(1200 , 225  ))
        list.add(intArrayOf(1225 , 301  ))
        list.add(intArrayOf(1250 , 366  ))
        list.add(intArrayOf(1275 , 408  ))
        list.add(intArrayOf(1300 , 495  ))
        list.add(intArrayOf(1325 , 521  ))
        list.add(intArrayOf(1350 , 616  ))
        list.add(intArrayOf(1375 , 716  ))
        list.add(intArrayOf(1400 , 732  ))
        list.add(intArrayOf(1425 , 705  ))
        list.add(intArrayOf(1450 , 798  ))
        list.add(intArrayOf(1475 , 819  ))
        list.add(intArrayOf(1500 , 815  ))
        list.add(intArrayOf(1525 , 727  ))
        list.add(intArrayOf(1550 , 697  ))
        list.add(intArrayOf(1575 , 678  ))
        list.add(intArrayOf(1600 , 599  ))
        list.add(intArrayOf(1625 , 569  ))
        list.add(intArrayOf(1650 , 532  ))
        list.add(intArrayOf(1675 , 470  ))
        list.add(intArrayOf(1700 , 374  ))
        list.add(intArrayOf(1725 , 363  ))
        list.add(intArrayOf(1750 , 281  ))
        list.add(intArrayOf(1775 , 228  ))
        list.add(intArrayOf(1800 , 183  ))
        list.add(intArrayOf(1825 , 149  ))
        list.add(intArrayOf(1850 , 110  ))
        list.add(intArrayOf(1875 , 72  ))
        list.add(intArrayOf(1900 , 61  ))
        list.add(intArrayOf(1925 , 48  ))
        list.add(intArrayOf(1950 , 30  ))
        list.add(intArrayOf(1975 , 26  ))
        list.add(intArrayOf(2000 , 22  ))
        list.add(intArrayOf(2025 , 16  ))
        list.add(intArrayOf(2050 , 14  ))
        list.add(intArrayOf(2075 , 11  ))
        list.add(intArrayOf(2100 , 7  ))
        list.add(intArrayOf(2125 , 9  ))
        list.add(intArrayOf(2150 , 6  ))
        list.add(intArrayOf(2175 , 5  ))
        list.add(intArrayOf(2200 , 4  ))
        list.add(intArrayOf(2225 , 3  ))
        list.add(intArrayOf(2250 , 1  ))
        list.add(intArrayOf(2275 , 2  ))
        list.add(intArrayOf(2300 , 4  ))
        list.add(intArrayOf(2325 , 3  ))
        list.add(intArrayOf(2350 , 5  ))
        list.add(intArrayOf(2375 , 13  ))





        // Goes through saveDistribution, so the table is stored as an unordered string set and
        // comes back from getRatingDistribution in no fixed order.
        setRatingDistribution(list)

    }



    fun getProgScoreDistribution():Array<IntArray>
    {
        return parseDistribution("PROG_SCORE_DISTRIBUTION")
    }

    fun setProgScoreDistribution(list:List<IntArray>)
    {
        saveDistribution(list, "PROG_SCORE_DISTRIBUTION")
    }

    /**
     * Follows the same pattern with 33 rows whose first values step by 100 from 0 to 3200. Debug
     * builds skip it.
     */
    fun  seedDefaultProgScoreDistribution( ) {
        if (AppUtils.isDebugMode())
            return

        val list:MutableList<IntArray> = ArrayList()

        list.add(intArrayOf(0 , 	1400))

        list.add(intArrayOf(100 , 	727))

        list.add(intArrayOf(200 , 	697))

        list.add(intArrayOf(300 , 	678))

        list.add(intArrayOf(400 , 	599))

        list.add(intArrayOf(500 , 	569))

        list.add(intArrayOf(600 , 	532))

        list.add(intArrayOf(700 , 	470))

        list.add(intArrayOf(800 , 	374))

        list.add(intArrayOf(900 , 	363))

        list.add(intArrayOf(1000 , 	281))

        list.add(intArrayOf(1100 , 	228))

        list.add(intArrayOf(1200 , 	183))

        list.add(intArrayOf(1300 , 	149))

        list.add(intArrayOf(1400 , 	110))

        list.add(intArrayOf(1500 , 	72))

        list.add(intArrayOf(1600 , 	61))

        list.add(intArrayOf(1700 , 	48))

        list.add(intArrayOf(1800 , 	30))

        list.add(intArrayOf(1900 , 	26))

        list.add(intArrayOf(2000 , 	22))

        list.add(intArrayOf(2100 , 	16))

        list.add(intArrayOf(2200 , 	14))

        list.add(intArrayOf(2300 , 	11))

        list.add(intArrayOf(2400 , 	7))

        list.add(intArrayOf(2500 , 	9))

        list.add(intArrayOf(2600 , 	6))

        list.add(intArrayOf(2700 , 	5))

        list.add(intArrayOf(2800 , 	4))

        list.add(intArrayOf(2900 , 	3))

        list.add(intArrayOf(3000 , 	5))

        list.add(intArrayOf(3100 , 	6))

        list.add(intArrayOf(3200 , 	4))


        setProgScoreDistribution(list)

        // The same list is also saved under the intra-level tag, so after this call
        // getProgScoreDistribution and getIntraLevelScoreDistribution return the same pairs.
        saveIntraLevelDistribution(list)


    }


    fun  markRegionConfirmShown( ) {
        editor.putBoolean("WAS_SHOWN_DIALOG_CONFIRM_REGION", true)
        editor.apply()
    }


    fun  markRegionDialogOpened(  )    {
        editor.putBoolean("WAS_OPENED_DLG_REGION", true)
        editor.apply()
    }


    /**
     * The key is the prefix joined with the date, so wasMiniShown only matches the exact same date
     * text; a null date becomes the shared text null.
     */
    fun  markMiniShown( date:String?) {
        editor.putBoolean("WAS_MINI" + date, true)
        editor.apply()
    }

    fun  wasRegionDialogConfirmShown( ):Boolean {
        return prefs.getBoolean("WAS_SHOWN_DIALOG_CONFIRM_REGION", false)
    }

    fun  wasRegionDialogOpened( ):Boolean {
        return prefs.getBoolean("WAS_OPENED_DLG_REGION", false)
    }


    fun wasMiniShown( date:String? ):Boolean
    {
        return prefs.getBoolean("WAS_MINI" + date, false)
    }



    /**
     * Reads the count (default 0), adds one and stores it. Example: after three calls on a fresh
     * install, getFeedbacksSent returns 3.
     */
    fun  incrementFeedbacksSent( ) {
        val value: Int = getFeedbacksSent() +1
        editor.putInt("NUMBEROFFEEDBACKSSENT", value)
        editor.apply()
    }

    fun getFeedbacksSent():Int
    {
        return prefs.getInt("NUMBEROFFEEDBACKSSENT", 0)
    }



    /**
     * Overwrites on every call, so the minute counts below measure from the latest call, not the
     * very first one.
     */
    fun  saveFirstStartTime( ) {

        val now = System.currentTimeMillis()
        editor.putLong("MILLIS_FIRST_START", now)
        editor.apply()
    }

    /**
     * Divides the millisecond difference by 60,000 and truncates. Example: 1,500,000 ms gives 25
     * minutes, enough for isAppOldEnoughForPrompt, which needs more than 24.
     */
    fun getMinutesSinceFirstStart():Int
    {
        val firstStart = prefs.getLong("MILLIS_FIRST_START", 0)
        return ((System.currentTimeMillis() - firstStart) / 1000 / 60).toInt()
    }

    fun getStartCount():Int
    {
        return prefs.getInt("NR_OF_STARTS", 0)
    }

    fun getLastRatingsUpdateTime():Long
    {
        return prefs.getLong("LAST_UPDATE_RATINGS_FROM_SERVER", 0)
    }

    fun getLastServerUpdateTime():Long
    {
        return prefs.getLong("LAST_TIME_UPDATED_FROM_SERVER", 0)
    }

    fun getLastRatingsSentTime():Long
    {
        return prefs.getLong("LAST_TIME_RATINGS_SENT_TO_SERVER", 0)
    }



    /**
     * Measures from getLastServerUpdateTime. In RTL mode the window is 180,000 ms (3 minutes).
     * Otherwise, unless the promo branch applies, it is 345,600,000 ms (4 days). A stored 0 makes
     * every branch due.
     */
    fun isRtlRatingsUpdateDue():Boolean
    {
        val lastTime = getLastServerUpdateTime()
        val now = System.currentTimeMillis()

        AppUtils.logDebug("rrr isTimeForUpdateFromServer lastTime: $lastTime")
        AppUtils.logDebug("rrr isTimeForUpdateFromServer now: $now")

        if(AppSettings.isRtl())
        {
            return now - lastTime > 1000*60*3
        }



        AppUtils.logDebug("rrr isTimeForUpdateFromServer now: $now")

        if (AppSettings.isPromoActive())
            return now - lastTime > 864000

        return now - lastTime > 1000*60*60*24*4
    }


    /**
     * Until setWereAllFreshRatingsFetched(true) is called, the result is always true. After that
     * nothing is needed before the fifth start. From then on, the last ratings update must be
     * older than one day in RTL mode, or twenty days (1,728,000,000 ms) otherwise. Example: six
     * starts, last update two days ago, not RTL gives false.
     */
    fun isFreshRatingsNeeded():Boolean {

        if (!wereAllFreshRatingsFetched())
            return true

        if (getStartCount() < 5)
            return false

        var lastSend: Long = getLastRatingsUpdateTime()
        val now = System.currentTimeMillis()
        if (AppSettings.isRtl()) {
            if (lastSend < (now - 1000 * 60 * 60 * 24)) // once a day
            {
                return true
            }
        } else if (lastSend < (now - 1000 * 60 * 60 * 24 * 20)) {
            return true
        }
        return false
    }



    /**
     * Falls back to a fixed default timestamp string when nothing is stored; orEmpty only covers
     * the nullable return type.
     */
    fun getLastServerFetchDate():String
    {
        return prefs.getString("LAST_DATE_FETCH_FROM_SERVER", "2024-04-21 15:30:00").orEmpty()
    }

    fun setLastServerFetchDate(date:String?)
    {
        AppUtils.logDebug("update_LastDateForFetchFromServer $date")
        editor.putString("LAST_DATE_FETCH_FROM_SERVER", date)
        editor.apply()
    }



    /**
     * Paired with markBroadcastRatingReceived; nothing in this class sets it back to false.
     */
    fun wasUserRatingReceivedFromBroadcast( ): Boolean {
        return prefs.getBoolean("wasUserRatingReceivedFromBroadCastReceiver", false)
    }

    fun getFirebaseToken(): String {
        return prefs.getString("FirMesTOK", "").orEmpty()
    }

    fun markBroadcastRatingReceived() {
        editor.putBoolean("wasUserRatingReceivedFromBroadCastReceiver", true)
        editor.apply()
    }








    fun isGooglePlayGamesInitiated(): Boolean {
        return prefs.getBoolean("IS_GOOGLE_PLAY_GAMES_INITIATED", false)
    }


    fun  setGooglePlayGamesInitiated(value:Boolean) {
        editor.putBoolean("IS_GOOGLE_PLAY_GAMES_INITIATED", value)
        editor.apply()
    }

    fun setShowResetAllButton(value:Boolean)
    {
        editor.putBoolean("SHOW_BTN_RESET_ALL", value)
        editor.apply()
    }


    fun  setNumberOfQuestions(roundTo:Int) {
        editor.putInt("NROFQUESTIONS", roundTo)
        editor.apply()
    }




    /**
     * Five questions when the key was never written.
     */
    fun getNumberOfQuestions():Int
    {
        return prefs.getInt("NROFQUESTIONS", 5)
    }




    fun  enableGameEndCap( )    {
        editor.putBoolean("useGameEndCap", true)
        editor.apply()
    }


    fun isGameEndCapEnabled():Boolean
    {
        return prefs.getBoolean("useGameEndCap", false)
    }





    /**
     * Reads the friends-sync time rather than a key of its own, so saveSyncFriendsTime restarts
     * this window. Debug builds use 1,000 ms and other builds 86,400,000 ms (one day). A stored 0
     * is due at once.
     */
    fun isProgScoreUpdateDue():Boolean
    {
        val lastTime = getLastFriendsSyncTimeWithoutUserId()
        val now = System.currentTimeMillis()

        if (AppUtils.isDebugMode())
            return now - lastTime > 1000*1

        return now - lastTime > 1000*3600*24*1
    }


    /**
     * A null language removes the key under the Android editor contract, so getLanguage goes back
     * to its default.
     */
    fun setLanguage(language:String?)
    {
        editor.putString("LANGUAGE", language)
        editor.apply()
    }



    fun getLanguage():String
    {
        return prefs.getString("LANGUAGE", "eng").orEmpty()
    }


    fun setProvince(province:String)
    {
        AppSettings.setFeedbackText(province)
        editor.putString("PROVINCE", province)
        editor.apply()
    }


    fun setCountryIso(ctry:String)
    {
        AppSettings.setCountry(ctry)
        editor.putString("COUNTRY_ISO2", ctry)
        editor.apply()
    }

    /**
     * Returns the stored code if it is valid. Otherwise it takes the default locale's country,
     * unless AppSettings hides it or turns off locale use, and falls back to the literal OO when
     * that is empty. The result is stored through setCountryIso, which also passes it to
     * AppSettings.setCountry, so later calls return it without looking at the locale again.
     */
    fun getCountryIso():String
    {
        val country = prefs.getString("COUNTRY_ISO2", "")

        if (AppUtils.isValidString(country))
            return country!!

        var result = "OO"
        val localeCountry: String = if (!AppSettings.isCountryHidden() && !AppSettings.isLocaleCountryDisabled())
            Locale.getDefault().country
        else
            "OO"

        if (AppUtils.isValidString(localeCountry))
            result = localeCountry

        setCountryIso(result)
        return result
    }

    /**
     * Reads the key Country, not the COUNTRY_ISO2 key that getCountryIso and setCountryIso use.
     */
    fun getCountry():String
    {
        return prefs.getString("Country", "").orEmpty()
    }


    fun getEndGameLevelCeiling():Int
    {
        return prefs.getInt("endGameLevelCeilling", 10000)
    }


    fun getFixedLevelEndpoint():Int
    {
        return prefs.getInt("FixedLevelEndpointNew", 0)
    }


    fun wasFixedLevelSetNew():Boolean
    {
        return prefs.getBoolean("wasFixedLevelEndpointSetNew", false)
    }



    /**
     * Empty when no name is stored; setUserName(null) removes the key, which also leads here.
     */
    fun getUserName():String
    {
        return AppUtils.nullToEmpty(prefs.getString("USER_NAME", ""))

    }


    fun wereFriendsAdded():Boolean
    {
        return prefs.getBoolean("ARE_FRIENDS_ADDED", false)
    }

    /**
     * Returns false in RTL mode before the stored flag is read, to match setEncrypt ignoring
     * writes there.
     */
    fun isEncrypted():Boolean
    {
        if (AppSettings.isRtl())
            return false

        return prefs.getBoolean("ENCRYPT", false)
    }

    fun  setRatingButtonPressed( )    {
        editor.putBoolean("BTNRATINGPRESSED", true)
        editor.apply()
    }


    fun  setShowButtonMatchPoints( value:Boolean)
    {
        editor.putBoolean("showBtnMatchPoints", value)
        editor.apply()
    }


    fun isRatingButtonPressed():Boolean
    {
        return prefs.getBoolean("BTNRATINGPRESSED", false)
    }


    fun  markMultiplayerPressed( ) {
        editor.putBoolean("WAS_BTN_MULTIPLAYER_PRESSED", true)
        editor.apply()
    }


    fun wasFixedProversionSeen():Boolean
    {
        return prefs.getBoolean("WAS_FIXED_PROVERSION_WAS_SEEN", false)
    }


    fun  markFeelingsAboutAppShown( ) {
        editor.putBoolean("wasShownFeelingsAboutApp", true)
        editor.apply()
    }


    /**
     * Returns a fixed early default timestamp string when no sync was ever stored.
     */
    fun getOfflineMatchesSyncDate():String
    {
        return AppUtils.nullToEmpty(prefs.getString("LAST_SYNC_DATE_OFFLINEMATCHES", "2010-01-01 00:00:00"))
    }


    fun  setOfflineMatchesSyncDate(  date:String) {
        editor.putString("LAST_SYNC_DATE_OFFLINEMATCHES", date)
        editor.apply()
    }


    fun  setUserName( value:String?) {
        editor.putString("USER_NAME", value)
        editor.apply()
    }



    /**
     * Adds to the current total read through matchPoints; a negative addValue lowers it. Example:
     * 40 stored plus 15 stores 55.
     */
    fun  addMatchPoints( addValue:Int)
    {
        val points = matchPoints + addValue

        editor.putInt("MATCH_POINTS", points)
        editor.apply()
    }



    fun  setMatchPoints( value:Int)
    {
        editor.putInt("MATCH_POINTS", value)
        editor.apply()
    }

    fun wereImagesFetchedOnce():Boolean
    {
        return prefs.getBoolean("WERE_IMAGES_FETCHED_ONCE", false)
    }

    fun  setImagesFetchedOnce( value:Boolean)
    {
        editor.putBoolean("WERE_IMAGES_FETCHED_ONCE", value)
        editor.apply()
    }

    fun wereRegionalQuestionsFetchedOnce():Boolean
    {
        return prefs.getBoolean("WERE_REGIONAL_QUESTIONS_FETCHED_ONCE", false)
    }

    fun  setRegionalQuestionsFetchedOnce( value:Boolean)
    {
        editor.putBoolean("WERE_REGIONAL_QUESTIONS_FETCHED_ONCE", value)
        editor.apply()
    }

    fun  markLearnHintShown( )
    {
        editor.putBoolean("WAS_SHOWN_HINT_LEARN_BUTTON", true)
        editor.apply()
    }


    fun wasLearnHintShown():Boolean {
        return prefs.getBoolean("WAS_SHOWN_HINT_LEARN_BUTTON", false)
    }

    fun  markStopHintShown( )   {
        editor.putBoolean("WAS_SHOWN_HINT_STOP_AFTER_QUESTION", true)
        editor.apply()
    }


    fun wasStopAfterQuestionHintShown():Boolean
    {
        return prefs.getBoolean("WAS_SHOWN_HINT_STOP_AFTER_QUESTION", false)
    }






    /**
     * isFreshRatingsNeeded returns true for as long as this flag is false.
     */
    fun  setWereAllFreshRatingsFetched( value:Boolean)
    {
        editor.putBoolean("WERE_ALL_FRESH_RATINGS_FETCHED", value)
        editor.apply()
    }

    fun wereAllFreshRatingsFetched():Boolean
    {
        return prefs.getBoolean("WERE_ALL_FRESH_RATINGS_FETCHED", false)
    }

    fun  setWereAllFittedRatingsFetched( value:Boolean)
    {
        editor.putBoolean("WERE_ALL_FITTED_RATINGS_FETCHED", value)
        editor.apply()
    }

    fun wereAllFittedRatingsFetched():Boolean
    {
        return prefs.getBoolean("WERE_ALL_FITTED_RATINGS_FETCHED", false)
    }


    /**
     * Uses the same key scheme as isWeeklyResultFetched; a null date becomes the text null.
     */
    fun  markWeeklyResultFetched( date:String?)
    {
        editor.putBoolean("WAS_RESULT_FETCHED_FOR_WEEKLY" + date, true)
        editor.apply()
    }


    /**
     * An invalid date counts as already fetched, so the caller sees nothing to do for it.
     */
    fun isWeeklyResultFetched(date:String?):Boolean
    {
        if(!AppUtils.isValidString(date))
            return true

        return prefs.getBoolean("WAS_RESULT_FETCHED_FOR_WEEKLY" + date, false)
    }


    fun  markWeeklyDismissed( date:String?)
    {
        editor.putBoolean(weeklyDismissedKeyOf(date), true)
        editor.apply()
    }


    fun wasWeeklyDismissed( date:String?):Boolean
    {
        return prefs.getBoolean(weeklyDismissedKeyOf(date), false)
    }

    /**
     * False when no load date is stored, because the empty default fails AppUtils.isValidString;
     * otherwise the stored date must equal todayDateString exactly.
     */
    fun isWeeklyChallengeLoadedToday():Boolean
    {
        val dateLoaded = weeklyChallengeLoadDate
        return AppUtils.isValidString(dateLoaded) && dateLoaded == todayDateString
    }

    val weeklyChallengeLoadDate: String
        get() = prefs.getString("LAST_COMPLETED_LOAD_DATE_WEEKLY_CHALLENGE", "")
            ?: ""

    fun wereRatingsFetchedAfterRegion():Boolean
    {
        return prefs.getBoolean("WERE_RATINGS_FETCHEDONCE_AFTERREGIONUPD", false)
    }

    fun  setRatingsFetchedAfterRegion( value:Boolean)
    {
        editor.putBoolean("WERE_RATINGS_FETCHEDONCE_AFTERREGIONUPD", value)
        editor.apply()
    }

    fun  markResultsPopupShown( date:String?) {
        editor.putBoolean("WAS_RESULTS_POPUP_SHOWN_FORWEEKLY_CHALL_" + date, true)
        editor.apply()
    }

    fun  setWeeklyPlayerCount( date:String?, value:Int) {
        editor.putInt("WEEKLY_CHALLENGE_NR_PLAYERS_" + date, value)
        editor.apply()
    }

    /**
     * Returns -1 when no count is stored for that date, like the rank and success-count getters
     * below; the question count and millis getters default to 0 instead.
     */
    fun getWeeklyPlayerCount(date:String?):Int
    {
        return prefs.getInt("WEEKLY_CHALLENGE_NR_PLAYERS_" + date, -1)
    }

    fun  setWeeklyRank( date:String?, value:Int)
    {
        editor.putInt("WEEKLY_CHALLENGE_RANK_" + date, value)
        editor.apply()
    }

    fun getWeeklyRank( date:String?):Int
    {
        return prefs.getInt("WEEKLY_CHALLENGE_RANK_" + date, -1)
    }

    fun  setWeeklyResultCount( date:String?, value:Int)
    {
        editor.putInt("WEEKLY_CHALL_RESULT_COUNT_SUCCESS" + date, value)
        editor.apply()
    }

    fun getWeeklyResultCount( date:String?):Int
    {
        return prefs.getInt("WEEKLY_CHALL_RESULT_COUNT_SUCCESS" + date, -1)
    }

    fun  setWeeklyResultQuestionCount( date:String?, value:Int)
    {
        editor.putInt("WEEKLY_CHALL_RESULT_QUESTION_COUNT" + date, value)
        editor.apply()
    }

    fun getWeeklyResultQuestionCount( date:String?):Int
    {
        return prefs.getInt("WEEKLY_CHALL_RESULT_QUESTION_COUNT" + date, 0)
    }

    fun  setWeeklyResultMillis( date:String?, value:Long)
    {
        editor.putLong("WEEKLY_CHALL_RESULT_TOTAL_MILLIS" + date, value)
        editor.apply()
    }

    fun getWeeklyResultMillis( date:String?):Long
    {
        return prefs.getLong("WEEKLY_CHALL_RESULT_TOTAL_MILLIS" + date, 0)
    }



    fun  setUserId( value:Long) {
        editor.putLong("USER_ID", value)
        editor.apply()
    }

    /**
     * 0 means no id is stored; isLoggedIn and weeklyUserId both rely on this.
     */
    fun getUserId():Long
    {
        return prefs.getLong("USER_ID", 0)
    }

    fun  setGoogleUserId( value:String?) {
        editor.putString("USER_GOOGLEID", value)
        editor.apply()
    }

    fun  getGoogleUserId():String
    {
        return AppUtils.nullToEmpty(prefs.getString("USER_GOOGLEID", ""))
    }


    fun  setUserType(userType:String?)
    {
        editor.putString("USER_TYPE", userType)
        editor.apply()
    }

    /**
     * Returns local when no type is stored.
     */
    fun  getUserType():String
    {
        return prefs.getString("USER_TYPE", "local").orEmpty()
    }


    fun  setUseOfflineCategories( value:Boolean)
    {
        editor.putBoolean("USECATSFOROFFLINEMATCHES", value)
        editor.apply()
    }

    fun isUseOfflineCategories():Boolean
    {
        return prefs.getBoolean("USECATSFOROFFLINEMATCHES", false)
    }





    fun  setUseDiffInfoMatches(  value:Boolean)
    {
        editor.putBoolean("USEDIFFINFRMATCHES", value)
        editor.apply()
    }


    fun isUseDiffInfoMatches():Boolean
    {
        return prefs.getBoolean("USEDIFFINFRMATCHES", false)
    }



    fun  setUseImages( value:Boolean)
    {
        editor.putBoolean("useImages", value)
        editor.apply()
    }

    /**
     * Images default to on when the key was never written.
     */
    fun isUseImages():Boolean
    {
        return prefs.getBoolean("useImages", true)
    }


    fun setUseAttributes(value:Boolean)
    {
        editor.putBoolean("useAttributes", value)
        editor.apply()
    }

    fun isUseAttributes():Boolean
    {
        return prefs.getBoolean("useAttributes", false)
    }



    fun getAdCounter():Int
    {
        return prefs.getInt("AD_COUNTER", 0)
    }


    fun getLastInterstitialRequestTime():Long
    {
        return prefs.getLong("LAST_TIME_INTERSTITIAL_REQUEST_INIT", 0)
    }

    fun getLastAdShownTime():Long
    {
        return prefs.getLong("LAST_TIME_AD_SHOWN", 0)
    }


    /**
     * Divides the millisecond gap by 60,000 and truncates. If the ad time was never stored it is
     * 0, and the result is the minutes since the epoch.
     */
    fun getMinutesSinceAdShown():Int
    {
        val lastTimeAdShown = getLastAdShownTime()
        val diff:Long = System.currentTimeMillis().minus(lastTimeAdShown)
        val diffMinutes = diff / (60 * 1000)

        return diffMinutes.toInt()
    }


    /**
     * Stores todayDateString, which isDailyChallengeDue compares, so the challenge stops being due
     * for the rest of that date.
     */
    fun  setDailyChallengeDate( )  {
        val dateToday:String = todayDateString
        editor.putString("LAST_DATE_DAILY_CHALLENGE", dateToday)
        editor.apply()
    }



    fun getDailyChallengeDate():String
    {
        return prefs.getString("LAST_DATE_DAILY_CHALLENGE", "").orEmpty()
    }






    fun  setNumberPlayedScreenPro(value:Boolean) {
        editor.putBoolean("showNumberPlayedScreenPro", value)
        editor.apply()
    }


    fun  isNumberPlayedScreenPro():Boolean
    {
        return prefs.getBoolean("showNumberPlayedScreenPro", false)
    }


    fun  setStatusCatModeUpgraded( value:Boolean)
    {
        editor.putBoolean("WAS_UPGRADED_COLUMN_STATUS_CAT_MODE", value)
        editor.apply()
    }

    /**
     * Sets the level back to 1, the same value getLevel returns when nothing is stored.
     */
    fun  resetLevel( ) {
        editor.putInt("level", 1)
        editor.apply()
    }








    fun getLevel():Int
    {
        return prefs.getInt("level", 1)
    }


    fun  setUseProgScore( value:Boolean) {
        editor.putBoolean("useProgScore", value)
        editor.apply()
    }


    fun isUseProgScore():Boolean
    {
        return prefs.getBoolean("useProgScore", false)
    }








    fun  getHighScore():Long
    {
        return prefs.getLong("GAME_SHOW_HIGH_SCORE", 0)
    }



    val matchPoints: Int
        get() = prefs.getInt("MATCH_POINTS", 0)


    fun  markIndecesCreated( ) {
        editor.putBoolean("INDECES_PROVERSION_CATEGORIES_CREATED2", true)
        editor.apply()
    }

    fun isIndecesCreated():Boolean
    {
        return prefs.getBoolean("INDECES_PROVERSION_CATEGORIES_CREATED2", false)
    }

    /**
     * Due at once when no median fetch time was ever stored.
     */
    fun isWeeklyFetchDue():Boolean {
        val toFetch: Boolean
        val lastTime = getLastMedianFetchTime()
        val now = System.currentTimeMillis()
        if (lastTime == 0L) {
            return true
        } else if (!AppSettings.isOffline()) {
            return false
        } else {
            // 604,800,000 ms is seven days.
            toFetch = now - lastTime > 1000 * 3600 * 24 * 7
            return toFetch
        }
    }

    fun getLastMedianFetchTime():Long
    {
        return prefs.getLong("LAST_DATE_FETCH_MEDIAN", 0L)
    }

    fun  setMedianFetchTime( value:Long) {
        editor.putLong("LAST_DATE_FETCH_MEDIAN", value)
        editor.apply()
    }



    /**
     * Splits the stored %%-joined string into a new list on each read. Kotlin's split keeps a
     * trailing empty piece, so A%%B%% gives [A, B, ""] and an empty store gives [""];
     * setWeeklyCompletedDate skips those empty pieces when it writes.
     */
    val weeklyCompletedDates: ArrayList<String>
        get() {
            val dates = java.util.ArrayList<String>()

            val x = prefs.getString("WEEKLY_CHALLENGE_COMPLETED_DATES", "")

            var dat = x
            if(dat==null)
            {
                dat = ""
            }
            val delimiter = "%%"
            val values = dat.split(delimiter.toRegex()).toTypedArray()

            for (item in values) {
                dates.add(item)
            }


            return dates

        }

    /**
     * Joins the toString of each category, with § after each one, so three categories become
     * X§Y§Z§.
     */
    fun  saveRandomCategories( cats:Array<BroadCategory>) {

        val separator = "§"
        var valueToStore = ""

        for (cat in cats) {
            valueToStore += "" + cat + separator
        }

        editor.putString("LASTRNDCATS", valueToStore)
        editor.apply()
    }


    /**
     * Returns null for an empty store. Otherwise it drops one trailing § and splits on §. Anything
     * other than exactly three pieces, a piece that fails AppUtils.isValidString, or a name that
     * Category.helper.fromNameOrNull does not map also returns null. Example: a save of four
     * categories gives four pieces here, so the read returns null.
     */
    fun getLastRandomCategories(): Array<BroadCategory>? {

        var lastcats = prefs.getString("LASTRNDCATS", "") ?: ""

        if( AppUtils.isValidString(lastcats) )
        {
            val separator = "§"

            val arr:List<String> = lastcats.removeSuffix(separator).split(separator)

            if(arr.size!=3)
                return null

            val name1 = arr[0]
            val name2 = arr[1]
            val name3 = arr[2]


            if(!AppUtils.isValidString(name1) || !AppUtils.isValidString(name2) || !AppUtils.isValidString(name3) )
                return null


            val cat1 = Category.helper.fromNameOrNull(name1)
            val cat2 = Category.helper.fromNameOrNull(name2)
            val cat3 = Category.helper.fromNameOrNull(name3)

            if(cat1 == null || cat2 == null || cat3 == null )
                return null

            return arrayOf(cat1, cat2, cat3)
        }

        return null
    }




    fun saveIntraLevelDistribution(list:List<IntArray>)
    {
        saveDistribution(list, "INTRA_LEVEL_SCORE_DISTRIBUTION")
    }

    fun getIntraLevelScoreDistribution():Array<IntArray>
    {
        return parseDistribution("INTRA_LEVEL_SCORE_DISTRIBUTION")
    }




    fun  setWeeklyUserId(userId:String?)
    {
        editor.putString("USER_ID_FOR_WEEKLY", userId)
        editor.apply()
    }

    /**
     * Returns the stored weekly id when it is valid. If none is stored and the user id is not 0,
     * that id is returned as decimal text without being saved, so a later setUserId changes the
     * answer. If the user id is 0, a random id from AppUtils.randomId is stored and then read
     * back.
     */
    val weeklyUserId: String
        get() {
            val userId = prefs.getString("USER_ID_FOR_WEEKLY", "")

            if (AppUtils.isValidString(userId)) {
                return userId!!
            } else {
                val storedUserId = getUserId()

                if (storedUserId == 0L) {
                    val wId = AppUtils.randomId()

                    setWeeklyUserId(wId)

                    // apply updates the in-memory map at once, so this read sees the id written
                    // just above.
                    return prefs.getString("USER_ID_FOR_WEEKLY", "")!!
                }

                return java.lang.Long.toString(storedUserId)
            }
        }


    fun  setOldVersionProgScore( value:Boolean)
    {
        editor.putBoolean("isOldVersionProgScore", value)
        editor.apply()
    }

    fun isOldVersionProgScore():Boolean
    {
        // Defaults to true when the key was never written.
        return prefs.getBoolean("isOldVersionProgScore", true)
    }


    /**
     * isProgScoreDistributionFetchDue subtracts this value from System.currentTimeMillis(), so it
     * must be an epoch time in milliseconds.
     */
    fun  setProgScoreFetchTime( value:Long)
    {
        editor.putLong("LAST_DATE_FETCH_PROG_SCORE_DISTRIBUTION_FROM_SERVER", value)
        editor.apply()
    }

    fun getSuperuserWeeklyFetchDate():String
    {
        return prefs.getString("SUPERUSER_LAST_DATE_FETCH_WEEKLY_FROM_SERVER", "2010-01-01 00:00:00")
            ?: "2010-01-01 00:00:00"
    }

    fun lastProgScoreFetchTime():Long
    {
        return prefs.getLong("LAST_DATE_FETCH_PROG_SCORE_DISTRIBUTION_FROM_SERVER", 0)
    }

    /**
     * Due when no fetch time is stored, otherwise after 2,592,000,000 ms (30 days); the literal
     * needs its L suffix because it is larger than the Int maximum.
     */
    fun isProgScoreDistributionFetchDue():Boolean
    {
        val lastTime = lastProgScoreFetchTime()

        if (lastTime == 0L)
            return true

        return System.currentTimeMillis() - lastTime > 2592000000L
    }

    fun getLastRatingDistributionFetchTime():Long
    {
        return prefs.getLong("LAST_DATE_FETCH_RATING_DISTRIBUTION_FROM_SERVER", 0)
    }

    fun  setRatingDistributionFetchTime( value:Long)
    {
        editor.putLong("LAST_DATE_FETCH_RATING_DISTRIBUTION_FROM_SERVER", value)
        editor.apply()
    }

    /**
     * Due when no fetch time is stored, otherwise after 604,800,000 ms (seven days).
     */
    fun isRatingDistributionFetchDue():Boolean
    {
        val lastTime = getLastRatingDistributionFetchTime()

        if (lastTime == 0L)
            return true

        return System.currentTimeMillis() - lastTime > 604800000L
    }

    fun lastFriendsListLoadTime():Long
    {
        return prefs.getLong("lastTimeLoadFriendsList", 0)
    }

    fun wasEncryptedColumnUpgraded():Boolean
    {
        return prefs.getBoolean("WAS_UPGRADED_COLUMN_ISENCRYPTED", false)
    }


    fun setMaxQuestionTextSize(value:Int)
    {
        editor.putInt("MAXQUESTIONTEXTSIZE", value)
        editor.apply()
    }

    /**
     * -1 means no size is stored, as with getMaxButtonTextSize.
     */
    fun getMaxQuestionTextSize():Int
    {
        return prefs.getInt("MAXQUESTIONTEXTSIZE", -1)
    }




    fun setMaxButtonTextSize(value:Int)
    {
        editor.putInt("MAXBUTTONTEXTSIZE", value)
        editor.apply()
    }

    fun getMaxButtonTextSize():Int
    {
        return prefs.getInt("MAXBUTTONTEXTSIZE", -1)
    }



    fun  setMaxId( maxId:Long)
    {
        editor.putLong("LAST_MAX_ID", maxId)
        editor.apply()
    }


    fun getLastMaxId(): Long {
        return prefs.getLong("LAST_MAX_ID", 0)
    }


    fun getTimesPlayed():Int
    {
        return prefs.getInt("TIMES_PLAYED", 0)
    }






    /**
     * Returns 1401 when no median was stored.
     */
    fun  getMedianRating():Int
    {
        return prefs.getInt("MEDIAN_RATING_FROM_SERVER", 1401)
    }





    val province: String

        get() = prefs.getString("PROVINCE", "").orEmpty()




    fun  setMedianRating( rating:Int) {
        editor.putInt("MEDIAN_RATING_FROM_SERVER", rating)
        editor.apply()
    }



    /**
     * Debug builds with AppSettings.isVibrate() are always due. Otherwise it is due only on Sunday
     * from 06:00 onward, and only if the stored daily date is empty or differs from
     * todayDateString. Example: Sunday 07:00 with a stored date from an earlier day gives true;
     * after setDailyChallengeDate that same Sunday, it gives false.
     */
    val isDailyChallengeDue: Boolean
        get() {
            if( AppUtils.isDebugMode() && AppSettings.isVibrate() )
                return true

            if (!isSundayAfterFive())
                return false

            val dateString = getDailyChallengeDate()

            if (!AppUtils.isValidString(dateString) || dateString != todayDateString) {
                return true
            }

            return false
        }

    fun markAppReset( ) {
        editor.putBoolean("WAS_APP_RESETO", true)
        editor.apply()
    }




    /**
     * getTheme parses this text with DisplayMode.valueOf, so the stored text has to be the
     * constant's name.
     */
    fun setTheme( theme:DisplayMode)
    {
        editor.putString(themeKey, theme.toString())
        editor.apply()
    }

    /**
     * An unknown stored name makes valueOf throw IllegalArgumentException, which is caught, so the
     * method falls back to Original instead of failing.
     */
    fun getTheme():DisplayMode
    {
        val name = prefs.getString(themeKey, DisplayMode.Original.toString()) ?: DisplayMode.Original.toString()

        try {
            return  DisplayMode.valueOf(name)
        }
        catch (ex:IllegalArgumentException)
        {
            ex.printStackTrace()
        }

        return DisplayMode.Original
    }



    /**
     * Adds one to TIMES_PLAYED. In the freemium branch the read and the write run in a coroutine
     * on the game's default scope, so the call returns before the count changes; otherwise the
     * write happens at once. setQuestionCounter writes the same key directly.
     */
    fun recordPlay(game: GameLogic, isFreemiumVersion: Boolean) {
        if (isFreemiumVersion) {
            game.getDefaultScope().launch {
                val numberOfPlays = getTimesPlayed() + 1

                // This local prefs shadows the class field and is the shared editor, not the
                // SharedPreferences instance.
                val prefs = editor
                prefs.putInt("TIMES_PLAYED", numberOfPlays)
                prefs.apply()
            }
        } else {
            val numberOfPlays = getTimesPlayed() + 1
            editor.putInt("TIMES_PLAYED", numberOfPlays)
            editor.apply()
        }
    }

    fun getLastQuestionLoad(): Long
    {
        return prefs.getLong("LAST_QUESTION_LOAD", 0)
    }

    fun setLastQuestionLoad(value: Long)
    {
        editor.putLong("LAST_QUESTION_LOAD", value)
        editor.apply()
    }

    /**
     * A region counts as selected once the region confirmation was shown; the country code alone
     * is no sign, since every start stores the locale's (getCountryIso).
     */
    fun isRegionSelected(): Boolean
    {
        return wasRegionDialogConfirmShown()
    }

    fun wasHighScoreShown(): Boolean
    {
        return prefs.getBoolean("WAS_HIGH_SCORE_SHOWN", false)
    }

    fun setHighScoreShown(value: Boolean)
    {
        editor.putBoolean("WAS_HIGH_SCORE_SHOWN", value)
        editor.apply()
    }

    /** The questions-played count the other edition sends (read back by getTimesPlayed). */
    fun setQuestionCounter(value: Int)
    {
        editor.putInt("TIMES_PLAYED", value)
        editor.apply()
    }

    fun setRoundInProgress(value: Boolean)
    {
        editor.putBoolean("ROUND_IN_PROGRESS", value)
        editor.apply()
    }

    /** Logged in to the quiz server: createUser has given this install a user id. */
    fun isLoggedIn(): Boolean
    {
        return getUserId() > 0
    }

    // Property forms of the accessors above, for the Kotlin callers that read and write them as
    // properties; the JvmNames keep them apart from the functions on the JVM.
    val country2: String
        get() = getCountryIso()
    /**
     * Like country2 above, which calls getCountryIso and may store a country code from the locale
     * on its first read, these properties only forward to the functions, so they keep those
     * functions' defaults and side effects.
     */
    var userName: String
        @JvmName("userNameProperty") get() = getUserName()
        @JvmName("userNameProperty") set(value) = setUserName(value)
    var userId: Long
        @JvmName("userIdProperty") get() = getUserId()
        @JvmName("userIdProperty") set(value) = setUserId(value)
    val googleUserId: String
        @JvmName("googleUserIdProperty") get() = getGoogleUserId()
    val userType: String
        @JvmName("userTypeProperty") get() = getUserType()
    val lastMaxId: Long
        @JvmName("lastMaxIdProperty") get() = getLastMaxId()
    val numberOfQuestions: Int
        @JvmName("numberOfQuestionsProperty") get() = getNumberOfQuestions()
    var offlineMatchesSyncDate: String
        @JvmName("offlineMatchesSyncDateProperty") get() = getOfflineMatchesSyncDate()
        @JvmName("offlineMatchesSyncDateProperty") set(value) = setOfflineMatchesSyncDate(value)
    val firebaseToken: String
        @JvmName("firebaseTokenProperty") get() = getFirebaseToken()
    val endGameLevelCeiling: Int
        @JvmName("endGameLevelCeilingProperty") get() = getEndGameLevelCeiling()
    val level: Int
        @JvmName("levelProperty") get() = getLevel()
    val dailyChallengeDate: String
        @JvmName("dailyChallengeDateProperty") get() = getDailyChallengeDate()
    val feedbacksSent: Int
        @JvmName("feedbacksSentProperty") get() = getFeedbacksSent()
    val highScore: Long
        @JvmName("highScoreProperty") get() = getHighScore()
    var theme: DisplayMode
        @JvmName("themeProperty") get() = getTheme()
        @JvmName("themeProperty") set(value) = setTheme(value)
    var medianRating: Int
        @JvmName("medianRatingProperty") get() = getMedianRating()
        @JvmName("medianRatingProperty") set(value) = setMedianRating(value)
    var medianFetchTime: Long
        get() = getLastMedianFetchTime()
        @JvmName("medianFetchTimeProperty") set(value) = setMedianFetchTime(value)
    var progScoreFetchTime: Long
        get() = lastProgScoreFetchTime()
        @JvmName("progScoreFetchTimeProperty") set(value) = setProgScoreFetchTime(value)
    var fixedLevelEndpoint: Int
        @JvmName("fixedLevelEndpointProperty") get() = getFixedLevelEndpoint()
        @JvmName("fixedLevelEndpointProperty") set(value) = setFixedLevelEndpoint(value)
    var fixedLevelSetNew: Boolean
        get() = wasFixedLevelSetNew()
        @JvmName("fixedLevelSetNewProperty") set(value) = setFixedLevelSetNew(value)
    var allQuestionsGoneThroughOnce: Boolean
        get() = allQuestionsGoneThroughOnce()
        @JvmName("allQuestionsGoneThroughOnceProperty") set(value) = setAllQuestionsGoneThroughOnce(value)
    var questionsResetPending: Boolean
        get() = isQuestionsResetPending()
        @JvmName("questionsResetPendingProperty") set(value) = setQuestionsResetPending(value)
    val isPingSent: Boolean
        @JvmName("isPingSentProperty") get() = isPingSent()
    val isProgScoreUpdateDue: Boolean
        @JvmName("isProgScoreUpdateDueProperty") get() = isProgScoreUpdateDue()
    val isOldVersionProgScore: Boolean
        @JvmName("isOldVersionProgScoreProperty") get() = isOldVersionProgScore()
    var isUseProgScore: Boolean
        @JvmName("isUseProgScoreProperty") get() = isUseProgScore()
        @JvmName("isUseProgScoreProperty") set(value) = setUseProgScore(value)
    var isUseSound: Boolean
        @JvmName("isUseSoundProperty") get() = isUseSound()
        @JvmName("isUseSoundProperty") set(value) = setUseSound(value)
    var isUseImages: Boolean
        @JvmName("isUseImagesProperty") get() = isUseImages()
        @JvmName("isUseImagesProperty") set(value) = setUseImages(value)
    var isUseFriends: Boolean
        @JvmName("isUseFriendsProperty") get() = isUseFriends()
        @JvmName("isUseFriendsProperty") set(value) = setUseFriends(value)
    var isStopAfterEach: Boolean
        @JvmName("isStopAfterEachProperty") get() = isStopAfterEach()
        @JvmName("isStopAfterEachProperty") set(value) = setStopAfterEach(value)
    var isRepeatIncorrectQuestions: Boolean
        @JvmName("isRepeatIncorrectQuestionsProperty") get() = isRepeatIncorrectQuestions()
        @JvmName("isRepeatIncorrectQuestionsProperty") set(value) = setRepeatIncorrectQuestions(value)
    var isResetScoreAfterEachLevel: Boolean
        @JvmName("isResetScoreAfterEachLevelProperty") get() = isResetScoreAfterEachLevel()
        @JvmName("isResetScoreAfterEachLevelProperty") set(value) = setResetScoreAfterEachLevel(value)
    var isNumberPlayedScreenPro: Boolean
        @JvmName("isNumberPlayedScreenProProperty") get() = isNumberPlayedScreenPro()
        @JvmName("isNumberPlayedScreenProProperty") set(value) = setNumberPlayedScreenPro(value)

    /**
     * Members here use only the clock, AppUtils, AppSettings and the week-date formatter, never
     * the stored preferences, so they work without an instance.
     */
    companion object
    {
        // Formats the current day as yyyy-MM-dd. In debug builds with AppSettings.isVibrate() it
        // uses WeeklyChallengeManager.formatWeekDate instead, and the same condition also makes
        // isDailyChallengeDue true.
        val todayDateString: String
            get() {
                val today: Calendar = Calendar.getInstance()

                var dateToday = AppUtils.formatCalendar(today, "yyyy-MM-dd")

                if (AppUtils.isDebugMode()) {
                    if (AppSettings.isVibrate()) {

                        dateToday = WeeklyChallengeManager.formatWeekDate(today)
                    }
                }

                return dateToday
            }

        // HOUR_OF_DAY runs from 0 to 23 and must be above 5, so the window is Sunday from 06:00 to
        // 23:59. Example: Sunday 05:45 has hour 5 and gives false; Sunday 06:00 gives true.
        fun isSundayAfterFive():Boolean
        {
            val today: Calendar = Calendar.getInstance()

            if (today.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
                &&
                today.get(Calendar.HOUR_OF_DAY) > 5)
            return true

            return false
        }


    }

}
