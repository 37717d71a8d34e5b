/*
 * Keeps one mutable copy of the app's display, device, language, timing and quiz-progress values,
 * each behind a plain getter and setter, with defaults filled in by the protected constructor.
 * Several accessors with different names read or write the same field. levelNumber backs both the
 * level and times-played accessors, roundNumber backs round and times-played-new, showStats backs
 * isFastMode, autoAdvance backs isIntraLevel, and rtl backs both isRtl and isSuperUser. Two
 * ScoreCalculator instances track exam and practice scoring apart, and examMode picks which one
 * getCurrentStats reports. addAnswer routes an answered category to the matching AnswerCounter in
 * the list installed by setWordList, while a group of methods near the end return fixed values and
 * read no state.
 */
package app.core;

import app.category.AnswerCounter;
import app.category.AnswerRecord;
import app.category.Category;
import app.category.DisplayMode;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import kotlin.math.MathKt;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * Process-wide holder of UI, device, language and quiz state. Only addAnswer takes a lock; every
 * other field is read and written with no synchronization. Its one instance is the Kotlin object
 * AppSettings (AppSettings.kt), which Kotlin reaches as AppSettings.x and Java as
 * AppSettings.instance or AppSettings.INSTANCE.
 */
public class AppSettingsBase {

    private boolean animated;
    private boolean autoAdvance;
    private boolean darkTheme;
    private boolean debug;
    private boolean debugMode;
    private boolean expertMode;
    private boolean firstRun;
    private boolean largeScreen;
    private boolean minimalUI;
    private boolean lowRes;
    private boolean muted;
    private boolean soundEffectsEnabled;
    private int questionCount;
    private boolean offline;
    private boolean onCloudLoginOpen;
    private boolean onLoadOpen;
    private boolean pendingRefresh;
    private boolean portrait;
    private boolean rated;
    private boolean ratingDialogShown;
    private boolean retina;
    private boolean reviewMode;
    private boolean showBonus;
    /**
     * Written through setRoundNumber and setTimesPlayedNew alike, so both names always see the
     * same count.
     */
    private int roundNumber;
    private boolean tablet;
    private boolean showHelp;
    private boolean bigTablet;
    private boolean showIntro;
    private boolean tinyPhone;
    private boolean smallPhone;
    private boolean showLeaderboard;
    private boolean showPractice;
    private boolean showStats;
    private boolean statsEnabled;
    private boolean statsVisible;
    /**
     * Raw list whose elements addAnswer casts to AnswerCounter. It is also the object addAnswer
     * locks on, and it stays null until setWordList installs one.
     */
    private List categoryList;
    /**
     * Shared by the level accessors and the times-played accessors; the simulator adds one per
     * answered question through setLevelNumber.
     */
    private int levelNumber;
    private int streakCount;
    private long timerStart;
    private boolean toastEnabled;
    /**
     * Three-letter language code such as "eng" or "ger". The language checks and the switch in
     * getLanguageName dereference it, so setting it to null makes them throw NullPointerException.
     */
    private String language;
    /**
     * Two-letter country code or empty. Every country check calls equals on a constant, so a null
     * country fails the match instead of throwing.
     */
    private String country;
    private String title;
    private boolean hasSound;
    private boolean showAds;
    /**
     * Player rating, starting at 800.0; getRatingLevel rounds it and formatRating renders it.
     */
    private double userRating;
    private String appPackage;
    private String marketUrl;
    private DisplayMode theme;
    private float fontScale;
    private boolean hasNetwork;
    private boolean showTips;
    private boolean hintsEnabled;
    /**
     * Updated by simulateExample, and reported by getCurrentStats only when examMode is false.
     */
    private ScoreCalculator practiceStats;
    /**
     * Updated by simulate, and reported by getCurrentStats while examMode is true, which is the
     * constructor's default.
     */
    private ScoreCalculator examStats;
    private boolean showTimer;
    private int difficulty;
    private boolean examMode;
    /**
     * These three are returned by wrongBtnDelay (800), correctAnswerDelay (400) and endRoundDelay
     * (2500) under the constructor's defaults, with no conversion.
     */
    private int minTime;
    private int mediumTime;
    private int maxTime;
    private String statusText;
    private String lockCode;
    private boolean rtl;
    private boolean vibrate;
    private boolean timerOn;
    private boolean learnUsed;
    private boolean altLanguageChanged;
    private boolean databaseSetupPending;
    private boolean hasPending;
    private boolean hasPremium;
    private boolean answerLog;
    private int answeredCount;
    /**
     * Initialised to empty strings at declaration, so getHintText returns "" rather than null
     * before setHintText runs.
     */
    private String hintText = "";
    private String feedbackText = "";

    /**
     * Protected, so only a subclass can create the instance. Fields not assigned here keep Java
     * defaults: booleans false, counts 0, and categoryList null until setWordList, which addAnswer
     * treats as nothing to record. offline starts false, so isAdFree and hasGameModes report false
     * until setOffline(true).
     */
    protected AppSettingsBase() {
        this.language = "eng";
        this.country = "";
        this.title = "";
        this.hasSound = true;
        this.showAds = true;
        this.userRating = 800.0;
        this.appPackage = "com.example.quizPro";
        this.marketUrl = "market://details?id=com.example.quizPro";
        this.theme = DisplayMode.Light;
        this.fontScale = 1.0F;
        this.hasNetwork = true;
        this.showTips = true;
        this.hintsEnabled = true;
        this.practiceStats = new ScoreCalculator();
        this.examStats = new ScoreCalculator();
        this.showTimer = true;
        this.difficulty = 1;
        this.examMode = true;
        this.minTime = 800;
        this.mediumTime = 400;
        this.maxTime = 2500;
        this.statusText = "";
        this.lockCode = "";
    }

    /**
     * Both scores are read, but the exam one is returned unless examMode is false. With examMode
     * true and an exam score of 37 the result is "37", whatever the practice score.
     */
    public String getCurrentStats() {
        String examRound = String.valueOf(this.examStats.getScore());
        return !this.examMode ? String.valueOf(this.practiceStats.getScore()) : examRound;
    }

    public int getRatingLevel() {
        return roundRating(this.userRating);
    }

    /**
     * Kotlin's roundToInt rounds to the nearest int with halves going up, so 1234.5 gives 1235; it
     * throws IllegalArgumentException on NaN.
     */
    public int roundRating(double rating) {
        return MathKt.roundToInt(rating);
    }

    // Ratings above the threshold are shown with one decimal place
    public String formatRating(double rating) {
        String text;
        if (rating > AnswerRecord.getCeiling()) {
            // Locale.US fixes the decimal point and comma grouping regardless of the device
            // locale. With both fraction-digit limits at 1, 1234.56 prints "1,234.6" and 1500
            // prints "1,500.0".
            NumberFormat formatter = NumberFormat.getInstance(Locale.US);
            formatter.setMaximumFractionDigits(1);
            formatter.setMinimumFractionDigits(1);
            text = formatter.format(rating);
        } else {
            // At or below the ceiling the rating is rounded to a whole number, so 812.4 prints
            // "812".
            text = String.valueOf(roundRating(rating));
        }
        return text;
    }

    public String getLanguageName() {
        String name = "English";
        // Codes outside the five cases, including "eng" and "por", keep the default "English".
        switch (this.language) {
            case "fra":
                name = "Fran\u00e7ais";
                break;
            case "ger":
                name = "Deutsch";
                break;
            case "ita":
                name = "Italiano";
                break;
            case "rus":
                name = "\u0420\u0443\u0441\u0441\u043a\u0438\u0439";
                break;
            case "spa":
                name = "Espa\u00f1ol";
                break;
            default:
                break;
        }
        return name;
    }

    /**
     * Looks up the broad category of the answered question and records the answer on the first
     * counter whose level equals it. A null category, a null list or no matching counter records
     * nothing and raises no error.
     */
    public void addAnswer(String category, AnswerCounter.AnswerType addType) {
        if (category == null) {
            return;
        }
        Category.BroadCategory type = Category.helper.parseBroad(category);
        // Read once into a local, so a concurrent setWordList cannot swap the list between the
        // null check and the loop.
        List list = this.categoryList;
        if (list == null) {
            return;
        }
        // Locks the list object itself, so other code that iterates or mutates the same list under
        // its monitor cannot interleave with the count.
        synchronized (list) {
            // The unchecked cast means any element that is not an AnswerCounter throws
            // ClassCastException when the loop reaches it.
            for (AnswerCounter counter : (List<AnswerCounter>) list) {
                Object counterType = counter.getLevel();
                if (counterType != null && counterType.equals(type)) {
                    counter.record(addType);
                    // Stops at the first match, so if two counters share a category only the
                    // earlier one in the list is counted.
                    break;
                }
            }
        }
    }

    /**
     * Feeds one result into the exam calculator and returns its updated score. simulateExample
     * below does the same for the practice calculator, and neither changes examMode.
     */
    public final int simulate(int first, int second, boolean flag, QuizDatabase quizDatabase) {
        this.examStats.update(first, second, flag, quizDatabase);
        return this.examStats.getScore();
    }

    public final int simulateExample(int first, int second, boolean flag, QuizDatabase quizDatabase) {
        this.practiceStats.update(first, second, flag, quizDatabase);
        return this.practiceStats.getScore();
    }

    public final ScoreCalculator getExamStats() {
        return this.examStats;
    }

    public final ScoreCalculator getPracticeStats() {
        return this.practiceStats;
    }

    public void loadSoundEffectsSetting(Context ctx) {
        // A missing system setting reads as 0, so sound effects default to off; any non-zero value
        // turns them on.
        this.soundEffectsEnabled = Settings.System.getInt(ctx.getContentResolver(), "sound_effects_enabled", 0) != 0;
    }

    public boolean isSoundEffectsEnabled() {
        return this.soundEffectsEnabled;
    }

    public void loadScaledDensity(Activity activity) {
        // Replaces the 1.0 default with the display's scaled density, which includes the user's
        // font-size preference.
        this.fontScale = activity.getResources().getDisplayMetrics().scaledDensity;
    }

    public AppSettings.DeviceType getDeviceType() {
        // The tablet flag is tested first: when true, the phone flags are ignored and bigTablet
        // picks BigTablet over Tablet. When false, tinyPhone is checked before smallPhone, so both
        // true gives TinyPhone and neither gives Phone. The tablet field is the one setPhoneLayout
        // writes.
        return !this.tablet ? this.tinyPhone ? AppSettings.DeviceType.TinyPhone : this.smallPhone ? AppSettings.DeviceType.SmallPhone : AppSettings.DeviceType.Phone : this.bigTablet ? AppSettings.DeviceType.BigTablet : AppSettings.DeviceType.Tablet;
    }

    public String getLanguage() {
        return this.language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean isEnglish() {
        // Exact, case-sensitive comparison against a three-letter code, as in the checks below;
        // "ENG" matches none of them.
        return this.language.equals("eng");
    }

    public boolean isGerman() {
        return this.language.equals("ger");
    }

    public boolean isItalian() {
        return this.language.equals("ita");
    }

    public boolean isFrench() {
        return this.language.equals("fra");
    }

    public boolean isRussian() {
        return this.language.equals("rus");
    }

    public boolean isSpanish() {
        return this.language.equals("spa");
    }

    public boolean isPortuguese() {
        return this.language.equals("por");
    }

    public boolean isGermanOrEnglish() {
        return isEnglish() || isGerman();
    }

    public boolean isEnglishOutsideAmericas() {
        // An empty or null country counts as outside the Americas, so English with no country set
        // returns true.
        return isEnglish() && !"US".equals(this.country) && !"CA".equals(this.country);
    }

    public boolean isGermanSwiss() {
        return this.language.equals("ger") && "CH".equals(this.country);
    }

    public boolean isGermanLiechtenstein() {
        return this.language.equals("ger") && "LI".equals(this.country);
    }

    public boolean isOOCountry() {
        return "OO".equals(this.country);
    }

    public boolean isPromoActive() {
        return isPortuguesePromoActive();
    }

    public boolean isPortuguesePromoActive() {
        // Compares the device clock with a fixed epoch-millisecond cutoff. Once that instant
        // passes the result stays false, and it follows any change the user makes to the device
        // time.
        return isPortuguese() && System.currentTimeMillis() < 1577833200000L;
    }

    public String getCountry() {
        return this.country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStatusText() {
        return this.statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public String getLockCode() {
        return this.lockCode;
    }

    public void setLockCode(String lockCode) {
        this.lockCode = lockCode;
    }

    public void setTheme(DisplayMode displayMode) {
        this.theme = displayMode;
    }

    public DisplayMode getTheme() {
        return this.theme;
    }

    public boolean isLightTheme() {
        // Identity comparison, exact for enum constants. The constructor starts the theme at
        // Light, and it is kept apart from the darkTheme flag.
        return this.theme == DisplayMode.Light;
    }

    public double getUserRating() {
        return this.userRating;
    }

    public void setUserRating(double rating) {
        // setUserRating and updateUserRating both overwrite the rating with no range check.
        this.userRating = rating;
    }

    public void updateUserRating(double rating) {
        this.userRating = rating;
    }

    /**
     * Returns the same list object addAnswer locks on, so code that changes its contents should
     * hold that list's monitor.
     */
    public List getWordList() {
        return this.categoryList;
    }

    public void setWordList(List list) {
        this.categoryList = list;
    }

    public int getQuestionCount() {
        return this.questionCount;
    }

    public void setQuestionCount(int count) {
        this.questionCount = count;
    }

    public int getLevelNumber() {
        return this.levelNumber;
    }

    public void setLevelNumber(int level) {
        this.levelNumber = level;
    }

    public int getStreakCount() {
        return this.streakCount;
    }

    public void setStreakCount(int count) {
        this.streakCount = count;
    }

    public int getRoundNumber() {
        return this.roundNumber;
    }

    public void setRoundNumber(int rounds) {
        this.roundNumber = rounds;
    }

    public int getDifficulty() {
        return this.difficulty;
    }

    public void setDifficulty(int value) {
        this.difficulty = value;
    }

    public long getStartTime() {
        return this.timerStart;
    }

    public int wrongBtnDelay() {
        return this.minTime;
    }

    public void setMinTime(int time) {
        this.minTime = time;
    }

    public int correctAnswerDelay() {
        return this.mediumTime;
    }

    public void setMediumTime(int time) {
        this.mediumTime = time;
    }

    public int endRoundDelay() {
        return this.maxTime;
    }

    public void setMaxTime(int time) {
        this.maxTime = time;
    }

    public boolean isAnimated() {
        return this.animated;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public boolean isAutoAdvance() {
        return this.autoAdvance;
    }

    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    public boolean isDarkTheme() {
        return this.darkTheme;
    }

    public void setDarkTheme(boolean darkTheme) {
        this.darkTheme = darkTheme;
    }

    public boolean isDebug() {
        return this.debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isDebugMode() {
        return this.debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isExpertMode() {
        return this.expertMode;
    }

    public void setExpertMode(boolean expertMode) {
        this.expertMode = expertMode;
    }

    public boolean isFirstRun() {
        return this.firstRun;
    }

    public void setFirstRun(boolean firstRun) {
        this.firstRun = firstRun;
    }

    public boolean isLargeScreen() {
        return this.largeScreen;
    }

    public void setLargeScreen(boolean largeScreen) {
        this.largeScreen = largeScreen;
    }

    public boolean isMinimalUI() {
        return this.minimalUI;
    }

    public void setMinimalUI(boolean minimalUI) {
        this.minimalUI = minimalUI;
    }

    public boolean isLowRes() {
        return this.lowRes;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isOffline() {
        return this.offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean isOnCloudLoginOpen() {
        return this.onCloudLoginOpen;
    }

    public void setOnCloudLoginOpen(boolean onCloudLoginOpen) {
        this.onCloudLoginOpen = onCloudLoginOpen;
    }

    public boolean isOnLoadOpen() {
        return this.onLoadOpen;
    }

    public void setOnLoadOpen(boolean onLoadOpen) {
        this.onLoadOpen = onLoadOpen;
    }

    public boolean isPendingRefresh() {
        return this.pendingRefresh;
    }

    public void setPendingRefresh(boolean pendingRefresh) {
        this.pendingRefresh = pendingRefresh;
    }

    public boolean isPortrait() {
        return this.portrait;
    }

    public void setPortrait(boolean portrait) {
        this.portrait = portrait;
    }

    public boolean isRated() {
        return this.rated;
    }

    public void setRated(boolean rated) {
        this.rated = rated;
    }

    public boolean wasRegionChanged() {
        // Reads the ratingDialogShown field, which setRegionChanged writes.
        return this.ratingDialogShown;
    }

    public void setRegionChanged(boolean ratingDialogShown) {
        this.ratingDialogShown = ratingDialogShown;
    }

    public boolean wasThemeChanged() {
        // Backed by the retina field, which setThemeChanged writes.
        return this.retina;
    }

    public void setThemeChanged(boolean retina) {
        this.retina = retina;
    }

    public boolean isReviewMode() {
        return this.reviewMode;
    }

    public void setReviewMode(boolean reviewMode) {
        this.reviewMode = reviewMode;
    }

    public boolean isShowBonus() {
        return this.showBonus;
    }

    public void setShowBonus(boolean showBonus) {
        this.showBonus = showBonus;
    }

    public boolean isPhoneLayout() {
        // Returns the tablet field, the same one getDeviceType tests first.
        return this.tablet;
    }

    public void setPhoneLayout(boolean tablet) {
        this.tablet = tablet;
    }

    public boolean isShowHelp() {
        return this.showHelp;
    }

    public void setShowHelp(boolean showHelp) {
        this.showHelp = showHelp;
    }

    public boolean isBigTablet() {
        return this.bigTablet;
    }

    public void setBigTablet(boolean bigTablet) {
        this.bigTablet = bigTablet;
    }

    public boolean isShowIntro() {
        return this.showIntro;
    }

    public void setShowIntro(boolean showIntro) {
        this.showIntro = showIntro;
    }

    public boolean isTinyPhone() {
        return this.tinyPhone;
    }

    public void setTinyPhone(boolean tinyPhone) {
        this.tinyPhone = tinyPhone;
    }

    public boolean isSmallPhone() {
        return this.smallPhone;
    }

    public void setSmallPhone(boolean smallPhone) {
        this.smallPhone = smallPhone;
    }

    public boolean isShowLeaderboard() {
        return this.showLeaderboard;
    }

    public boolean isShowPractice() {
        return this.showPractice;
    }

    public void setShowPractice(boolean showPractice) {
        this.showPractice = showPractice;
    }

    public boolean isShowStats() {
        return this.showStats;
    }

    public void setShowStats(boolean showStats) {
        this.showStats = showStats;
    }

    public boolean isStatsEnabled() {
        return this.statsEnabled;
    }

    public void setStatsEnabled(boolean statsEnabled) {
        this.statsEnabled = statsEnabled;
    }

    public boolean isStatsVisible() {
        return this.statsVisible;
    }

    public void setStatsVisible(boolean statsVisible) {
        this.statsVisible = statsVisible;
    }

    public boolean isToastEnabled() {
        return this.toastEnabled;
    }

    public void setToastEnabled(boolean toastEnabled) {
        this.toastEnabled = toastEnabled;
    }

    public boolean hasSound() {
        return this.hasSound;
    }

    public void setHasSound(boolean hasSound) {
        this.hasSound = hasSound;
    }

    public String getMarketUrl() {
        return this.marketUrl;
    }

    public boolean isShowAds() {
        return this.showAds;
    }

    public void setHasNetwork(boolean hasNetwork) {
        this.hasNetwork = hasNetwork;
    }

    public boolean isShowTips() {
        return this.showTips;
    }

    public void setShowTips(boolean showTips) {
        this.showTips = showTips;
    }

    public boolean isHintsEnabled() {
        return this.hintsEnabled;
    }

    public void setHintsEnabledFlag(boolean hintsEnabled) {
        this.hintsEnabled = hintsEnabled;
    }

    public boolean isShowTimer() {
        return this.showTimer;
    }

    public void setShowTimerFlag(boolean showTimer) {
        this.showTimer = showTimer;
    }

    public boolean isExamMode() {
        return this.examMode;
    }

    public void setExamMode(boolean examMode) {
        this.examMode = examMode;
    }

    /** The super-user flag (GameStartup sets it from the "SuperUser" extras in debug builds only). */
    public boolean isRtl() {
        return this.rtl;
    }

    public void setRtl(boolean rtl) {
        this.rtl = rtl;
    }

    public boolean isVibrate() {
        return this.vibrate;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public boolean isTimerOn() {
        return this.timerOn;
    }

    public void setTimerOn(boolean timerOn) {
        this.timerOn = timerOn;
    }

    public String getHintText() {
        return this.hintText;
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
    }

    public void setFeedbackText(String feedbackText) {
        this.feedbackText = feedbackText;
    }

    public boolean isMuted() {
        return this.muted;
    }

    public void setLowRes(boolean lowRes) {
        this.lowRes = lowRes;
    }

    public void setShowLeaderboard(boolean showLeaderboard) {
        this.showLeaderboard = showLeaderboard;
    }

    public void setShowAds(boolean showAds) {
        this.showAds = showAds;
    }

    public boolean wasLearnUsed() {
        return this.learnUsed;
    }

    public void setLearnUsed(boolean learnUsed) {
        this.learnUsed = learnUsed;
    }

    public boolean isAltLanguageChanged() {
        return this.altLanguageChanged;
    }

    public void setAltLanguageChanged(boolean altLanguageChanged) {
        this.altLanguageChanged = altLanguageChanged;
    }

    /** Set while the worker builds the question database, so an empty queue waits for it. */
    public void setDatabaseSetupPending(boolean databaseSetupPending) {
        this.databaseSetupPending = databaseSetupPending;
    }

    /**
     * Same flag as setDatabaseSetupPending, read under another name.
     */
    public boolean isDownloadingQuestions() {
        return this.databaseSetupPending;
    }

    public void setHasPending(boolean hasPending) {
        this.hasPending = hasPending;
    }

    public void setHasPremium(boolean hasPremium) {
        this.hasPremium = hasPremium;
    }

    public void setAnswerLog(boolean answerLog) {
        this.answerLog = answerLog;
    }

    public void setAnsweredCount(int count) {
        this.answeredCount = count;
    }

    /** The plays counter: the same number as levelNumber, which GameStartup loads from the prefs. */
    public int getTimesPlayed() {
        return this.levelNumber;
    }

    public void setTimesPlayed(int count) {
        // Writes levelNumber, so getLevelNumber reports the new value too.
        this.levelNumber = count;
    }

    /** Questions played by status ("number played by status"): the same number as roundNumber. */
    public int getTimesPlayedNew() {
        return this.roundNumber;
    }

    public void setTimesPlayedNew(int count) {
        // Writes roundNumber, so getRoundNumber changes with it.
        this.roundNumber = count;
    }

    /** "Stop after each question" (the settings row that writes showStats). */
    public boolean isFastMode() {
        return this.showStats;
    }

    /** The progress score counts within the level (the reset-score-after-each-level setting). */
    public boolean isIntraLevel() {
        return this.autoAdvance;
    }

    /** No setting hides the country or keeps the device locale's country from being used. */
    public boolean isCountryHidden() {
        return false;
    }

    public boolean isLocaleCountryDisabled() {
        return false;
    }

    /** The super-user flag under the name GameLogic and QuizDatabase ask for. */
    public boolean isSuperUser() {
        return this.rtl;
    }

    /**
     * This build has no account sign-in of its own (Play Games is a stand-in that never signs
     * in), so the player counts as anonymous and never as having skipped a login.
     */
    public boolean hasSkippedLogin() {
        return false;
    }

    public boolean isAnonymous() {
        return true;
    }

    /** Region 0: the worldwide question set; the region filter itself goes by getCountry(). */
    public int getRegion() {
        return 0;
    }

    /** No code path opens the region dialog or a setup run through these settings. */
    public boolean isRegionDialogShown() {
        return false;
    }

    public boolean isSetupRunning() {
        return false;
    }

    /** Achievements count all answers, rating uploads are not skipped, the answer colours are the normal ones. */
    public boolean useRegionStats() {
        return false;
    }

    public boolean skipRatingUpdate() {
        return false;
    }

    public boolean useAltColors() {
        return false;
    }

    /** The end-of-questions check of endless mode runs; the ranking cap of 1200 is not applied. */
    public boolean isEndlessCheckEnabled() {
        return true;
    }

    public boolean isRankingEnabled() {
        return false;
    }

    /** The Pro edition (isOffline, set from R.string.is_light) plays every game mode and shows no ads. */
    public boolean hasGameModes() {
        return isOffline();
    }

    public boolean isAdFree() {
        return isOffline();
    }
}
