/*
 * Groups the app's helpers: date parsing, formatting and day arithmetic on Calendar; window
 * measurement and sorting into ScreenSize2; locale checks and language-code mapping; string and
 * number parsing; and intents that start a search, a translation page or a custom broadcast.
 * Parsers fall back instead of throwing. parseDate, and so parseCalendar, formatDateString and
 * daysSince, yield the current time for empty or unparsable input, while parseIntSafe and
 * parseLongSafe yield 0. The only mutable state is cachedDensity, which the first dpToPixelsCached
 * call fills. Locale checks read Locale.getDefault, which withLocale changes, so they follow the
 * last withLocale call that switched language.
 */
package app.core

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowMetrics
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import app.category.Question
import app.ui.EditDialog
import app.quiz.FeedbackDialog
import com.selnevik.quiz.Game
import com.selnevik.quiz.SuperUser.Search
import com.selnevik.quizPro.R
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URLEncoder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import java.util.regex.Pattern
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

object AppUtils {

    fun isKindleFire(): Boolean {
        // The manufacturer must match exactly, while the model may match exactly or only by its
        // two-letter prefix.
        return Build.MANUFACTURER == "Amazon" && (Build.MODEL == "Kindle Fire" || Build.MODEL.startsWith(
            "KF"
        ))
    }

    fun showSearchPicker(act: FragmentActivity) {
        // The dialog's action result is cast to String, and input that isValidString rejects
        // (null, empty or the literal "null") starts no search.
        EditDialog.show(
            act,
            title = "SEARCH",
            msg = "",
            action = {
                val str = (it as String)
                if (isValidString(str)) {
                    startSearch(act, str)
                }
            },
            closeAction = null
        )
    }

    private fun startSearch(act: Activity, search: String) {
        // The query goes to the Search activity under the extra key "search", so that activity
        // must read that same key.
        val i = Intent(act, Search::class.java)
        i.putExtra("search", search)
        logDebug("SEARCH $search")
        act.startActivity(i)
    }

    fun runInBackground(r: () -> Unit) {
        // Each call starts a new unpooled thread, so r must not touch views. Exceptions from r are
        // not caught here.
        Thread {
            runAction(r)
        }.start()
    }

    private fun runAction(r: () -> Unit) {
        r()
    }

    fun roundDouble(d: Double, precision: Int): Double {
        require(precision >= 0)
        var bd = BigDecimal(d)
        // BigDecimal(d) takes the exact binary value of d, so HALF_UP works on that value. For
        // example, 2.675 is stored slightly below 2.675 and rounds to 2.67 at precision 2. A
        // negative precision fails the require with IllegalArgumentException.
        bd = bd.setScale(precision, RoundingMode.HALF_UP)
        return bd.toDouble()
    }

    fun isValidString(str: String?): Boolean {
        // The literal text "null" counts as absent, the same rule nullToEmpty applies.
        return str != null && str != "null" && str.isNotEmpty()
    }

    /**
     * -1 marks "not yet read". After the first successful read, later calls reuse this density and
     * ignore their activity argument.
     */
    private var cachedDensity: Float = -1f
    fun dpToPixelsCached(activity: Activity?, dpi: Int): Int {
        if (cachedDensity == -1f)
            // Only the first call needs a non-null activity, because getDensity dereferences it
            // with !!.
            cachedDensity = getDensity(activity)
        val density = cachedDensity
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 10 dp at density
        // 2.75 gives 27.5 + 0.5 = 28.
        return (dpi * density + 0.5f).toInt()
    }


    fun readStream(inputStream: InputStream?, charSetName: String?): String {
        val reader = BufferedReader(InputStreamReader(inputStream, charSetName))
        val sb = StringBuilder()
        // Line terminators are dropped, so "a\nb" comes back as "ab". forEachLine already closes
        // the reader once it has read everything.
        reader.forEachLine { sb.append(it) }
        try {
            reader.close()
        } catch (e1: Exception) {
            e1.printStackTrace()
        }
        return sb.toString()
    }

    fun isDebugMode(): Boolean {
        return false
    }

    fun formatDate(activity: Activity?, cal: Calendar?): String {
        // The output is day, localized short month name and year, separated by spaces. For
        // example, day 5 with month index 2 gives "5 <R.string.Mar text> <year>". cal must be
        // non-null.
        return (cal!!.get(Calendar.DAY_OF_MONTH).toString() + " " + getMonthName(
            activity,
            cal.get(Calendar.MONTH)
        )
                + " " + cal.get(Calendar.YEAR).toString())
    }

    fun formatDateString(activity: Activity?, date: String?): String {
        // The string is parsed in local time. Empty or unparsable input falls back to the current
        // time, so this then shows today's date.
        val jCal = parseCalendar(date, "yyyy-MM-dd", false)
        return formatDate(activity, jCal)
    }

    fun randomId(): String {
        // The random value from 10..30 is used as the radix of the conversion below, not as a
        // character count, so ids are base-10 to base-30 digit strings of varying length.
        val length = randomInRange(10, 30)
        val r = Math.abs(Random().nextLong())
        return r.toString(length)
    }

    fun randomString(length1: Int, length2: Int): String {
        val length = randomInRange(length1, length2)
        // The charset holds the 52 ASCII letters, upper case first, then the 10 digits. Characters
        // are drawn independently, so repeats are possible.
        val source = CharArray(52) { if (it < 26) 'A' + it else 'a' + (it - 26) }
        val digits = CharArray(10) { '0' + it }
        val combinedCharset = source + digits

        return (1..length)
            .map { combinedCharset.random()
            }.joinToString("")
    }

    /**
     * Hilfsfunktion um einen DateFormat und einen String Jahr,Monat,Tag zu einem Calendar
     * Objekt zu konvertieren
     */
    fun parseCalendar(strDate: String?, format: String?, isGMT: Boolean): Calendar {
        // Uses the default time zone. Through parseDate, null, empty or unparsable input yields a
        // Calendar at the current time.
        val cal = Calendar.getInstance()
        val d = parseDate(strDate, format, isGMT)
        cal.time = d
        return cal
    }

    fun truncateToStartOfDay(cal: Calendar): Calendar {
        // Mutates and returns the same instance. Use copyCalendar first if the caller's Calendar
        // must stay unchanged.
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal
    }

    fun truncateToEndOfDay(cal: Calendar): Calendar {
        // Mutates the passed Calendar to the last millisecond of its day (23:59:59.999) and
        // returns it.
        cal.set(Calendar.HOUR_OF_DAY, 23)
        cal.set(Calendar.MINUTE, 59)
        cal.set(Calendar.SECOND, 59)
        cal.set(Calendar.MILLISECOND, 999)
        return cal
    }

    fun copyCalendar(cal: Calendar): Calendar {
        // The copy takes only the instant and the default time zone and locale, not any zone or
        // settings of cal.
        val ret = Calendar.getInstance()
        ret.timeInMillis = cal.timeInMillis
        return ret
    }

    fun scaleValue(v: Int, density: Float): Int {
        val densityScaler = DensityScaler(v)
        // The conversion is delegated entirely to DensityScaler.
        return densityScaler.scaleTo(density)
    }

    fun scaleIfBelow(value: Int, min: Float): Int {
        val densityScaler = DensityScaler(value)
        // Values whose current scale already reaches min are returned unchanged. Only smaller ones
        // are scaled up to min.
        if (densityScaler.currentScale() < min) {
            return densityScaler.scaleTo(min)
        }
        return value
    }

    fun formatNow(format: String?, isGMT: Boolean): String {
        val date = Date()
        val dateFormat = SimpleDateFormat(format, Locale.US)

        if (isGMT) {
            // Without isGMT the device's default time zone is used.
            dateFormat.timeZone = TimeZone.getTimeZone("GMT")
        }
        return dateFormat.format(date)
    }

    fun getRatingLabel(): String {
        var ratingLabel = "Elo"
        // A Russian setting in AppSettings switches the label to its Cyrillic spelling. Every
        // other language keeps "Elo".
        if (AppSettings.instance.isRussian) {
            ratingLabel = "Эло"
        }
        return ratingLabel
    }

    fun getLanguageCode3(): String {
        var lng = "eng"
        val x = Locale.getDefault()
        var cc = x.language

        logDebug("getLanguage LNG: $cc")
        // Only six languages are mapped. Any other or empty language keeps the "eng" default, so
        // this never returns "por" or "dut" even though toTwoLetterCode accepts them.
        if (isValidString(cc)) {
            when (cc) {
                "en" -> {
                    lng = "eng"
                }

                "de" -> {
                    lng = "ger"
                }

                "fr" -> {
                    lng = "fra"
                }

                "it" -> {
                    lng = "ita"
                }

                "ru" -> {
                    lng = "rus"
                }

                "es" -> {
                    lng = "spa"
                }
            }
        }
        return lng
    }

    fun toTwoLetterCode(threeLetterCode: String): String? {
        // Codes not in the map, including two-letter input, return null.
        return mapOf(
            "eng" to "en",
            "ger" to "de",
            "fra" to "fr",
            "ita" to "it",
            "rus" to "ru",
            "spa" to "es",
            "por" to "pt",
            "dut" to "nl"
        )[threeLetterCode]
    }

    fun openTranslate(act: Activity, q: Question?) {
        if (q == null)
            return
        // The text goes into the URL fragment with auto-detected source language and English as
        // target. "%0A%0A" puts a blank line after the question, and "%0A" puts a line break after
        // each answer.
        var qString = "https://translate.google.com/#auto/en/"
        var params = ""
        params += Uri.encode(q.question)
        params += "%0A%0A"
        params += Uri.encode(q.correctAnswer)
        params += "%0A"
        params += Uri.encode(q.wrongAnswer1)
        params += "%0A"
        params += Uri.encode(q.wrongAnswer2)
        params += "%0A"
        params += Uri.encode(q.wrongAnswer3)
        params += "%0A"
        qString += params

        val c = Intent(Intent.ACTION_VIEW, Uri.parse(qString))
        // A null question returns early without starting anything.
        act.startActivity(c)
    }

    fun dpToPx(dp: Float, density: Int): Int {
        // density is an integer multiplier. For example, dp 10 at density 2 gives 20.5, which
        // truncates to 20.
        return (density * dp + 0.5f).toInt()
    }

    fun getDensity(activity: Activity?): Float {
        val dm = activity!!.resources.displayMetrics
        return dm.density
    }

    fun getScreenWidth(activity: Activity?): Int {
        // From API 30 the current window bounds are used. Older releases read the default display
        // metrics. Both branches need a non-null activity.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = activity!!.windowManager.getCurrentWindowMetrics()
            windowMetrics.bounds.width()
        } else {
            var metrics = DisplayMetrics()
            activity!!.windowManager.defaultDisplay.getMetrics(metrics);
            metrics.widthPixels;
        }
    }

    fun getOrientedSize(act: Activity): Int {
        var w = getScreenWidth(act)
        var h = getScreenHeight(act)

        // Gives the screen's vertical extent for the configured orientation: the shorter side in
        // landscape and the longer side otherwise. For example, 2400x1080 in landscape returns
        // 1080, and 1080x2400 in portrait returns 2400.
        if (isLandscape(act)) {
            return if (w < h) {
                w
            } else {
                h
            }
        } else {
            return if (w > h) {
                w
            } else {
                h
            }
        }
    }

    fun getScreenHeight(activity: Activity?): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics: WindowMetrics = activity!!.windowManager.currentWindowMetrics
            windowMetrics.bounds.height()
        } else {
            val metrics = DisplayMetrics()
            activity!!.windowManager.defaultDisplay.getMetrics(metrics)
            metrics.heightPixels
        }
    }


          fun isLandscape(ctx: Context): Boolean {
              // Orientations other than landscape, including undefined, count as not landscape.
              return ctx.getResources().configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
          }

          fun isNetworkAvailable(context: Context?): Boolean {
              if (context == null) return false
              val connectivityManager = context
                  .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
              // Needs the ACCESS_NETWORK_STATE permission. No active network or no capabilities
              // means false.
              val activeNetwork = connectivityManager.activeNetwork ?: return false
              val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                  ?: return false
              // Only Wi-Fi, cellular and Ethernet transports count. A network reporting only other
              // transports gives false, and actual internet reachability is not checked.
              return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                      capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                      capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
          }

    fun parseDate(strDate: String?, format: String?, isGMT: Boolean): Date {
        // Null or empty input returns the current time rather than failing.
        if (strDate == null || strDate.length == 0) {
            return Date()
        }

        var d: Date = Date()
        // The format is lenient by default, so out-of-range fields roll over; a 13th month becomes
        // January of the next year. isValidDate turns leniency off to reject such dates.
        var dateFormat = SimpleDateFormat(format, Locale.US)

        if (isGMT) {
            dateFormat.timeZone = TimeZone.getTimeZone("GMT")
        }
        try {
            d = dateFormat.parse(strDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return d
    }

    fun parseIntSafe(num: String?): Int {
        return if (num == null)
            // Null and any unparsable text both return 0. That includes surrounding spaces and
            // out-of-range values, so a 0 result does not tell a real "0" from bad input.
            0 else try {
            num.toInt()
        } catch (e: Exception) {
            0
        }
    }

    /**
     * The pattern accepts an optional minus, no leading zeros, an optional fraction and an
     * uppercase E with unsigned digits. "-0.5" and "1E5" match; "01", ".5", "1e5" and "1E-5" do
     * not.
     */
    private val numberPattern =
        Pattern.compile("^(-?0|-?[1-9]\\d*)(\\.\\d+)?(E\\d+)?$")

    fun daysBetween(oldValue: Long, newValue: Long): Int {
        var diff = 0.0
        if (oldValue > newValue) {
            // Argument order does not matter: the absolute difference is taken.
            diff = (oldValue - newValue).toDouble()

        } else {
            diff = (newValue - oldValue).toDouble()
        }
        // 86,400,000 ms per day, then floored. For example, 36 hours gives 1.5, which becomes 1
        // day.
        diff = diff / (1000 * 60 * 60 * 24 * 1.0)
        return floor(diff).toInt()

    }

    fun logDebug(msg: String) {
        // Debug logging is disabled in this build
    }

    fun logMessage(msg: String) {
        // Message logging is disabled in this build
    }

    fun isFirstValue(value: Int): Boolean {
        return value == 1
    }

    fun sendProRequest(act: Game) {
        val intent = Intent()
        intent.action = "com.selnevik.quiz.updatePro"
        intent.putExtra("requestUserData", true)
        val settings = AppSettings.instance
        intent.putExtra("lang", settings.language)
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast also reach apps that are in the stopped
        // state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
        // The receiver is registered before the broadcast goes out, so a reply is not missed.
        act.registerDataReceiver()
        act.sendBroadcast(intent)
        logDebug("ppp SEND BROAD CAST requestUserData FROM PRO")
    }

    fun getMonthName(activity: Activity?, monthNum: Int): String {
        if (activity == null)
            return " "
        // monthNum is 0-based, as Calendar.MONTH returns it. A null activity gives a single space,
        // and any index outside 0..11 gives "".
        return (when (monthNum) {
            0 -> activity.getString(R.string.Jan)
            1 -> activity.getString(R.string.Feb)
            2 -> activity.getString(R.string.Mar)
            3 -> activity.getString(R.string.Apr)
            4 -> activity.getString(R.string.May_short)
            5 -> activity.getString(R.string.Jun)
            6 -> activity.getString(R.string.Jul)
            7 -> activity.getString(R.string.Aug)
            8 -> activity.getString(R.string.Sep)
            9 -> activity.getString(R.string.Oct)
            10 -> activity.getString(R.string.Nov)
            11 -> activity.getString(R.string.Dec)
            else -> ""
        })
    }

    fun parseLongSafe(longNum: String?): Long {
        try {
            // Null makes !! throw inside the try, so null and unparsable text both end at the 0
            // return.
            return longNum!!.toLong()
        } catch (e: Exception) {
            logDebug("LONG:$longNum")
            e.printStackTrace()
        }
        return 0
    }

    fun daysSince(oldDate: String): Int {
        // The stored timestamp is read in local time. If it does not parse, the fallback is the
        // current time, and the result is 0.
        val cal = parseCalendar(oldDate, "yyyy-MM-dd HH:mm:ss", false)
        val now = Calendar.getInstance()
        val days = daysBetweenDates(cal, now)
        return days
    }

    fun daysBetweenDates(cal1: Calendar, cal2: Calendar): Int {
        // Works on copies so the callers' Calendars are not moved to midnight.
        val cal1Start = copyCalendar(cal1)
        val cal2Start = copyCalendar(cal2)

        cal1Start.set(Calendar.HOUR_OF_DAY, 0)
        cal1Start.set(Calendar.MINUTE, 0)
        cal1Start.set(Calendar.SECOND, 0)
        cal1Start.set(Calendar.MILLISECOND, 0)

        cal2Start.set(Calendar.HOUR_OF_DAY, 0)
        cal2Start.set(Calendar.MINUTE, 0)
        cal2Start.set(Calendar.SECOND, 0)
        cal2Start.set(Calendar.MILLISECOND, 0)

        // Adding zone and DST offsets turns each instant into local wall-clock milliseconds. A day
        // shortened to 23 hours by a DST change then still spans 24 hours and counts as 1 instead
        // of flooring to 0. The result is never negative.
        val days = daysBetween(
            cal1Start.timeInMillis + cal1Start.get(Calendar.ZONE_OFFSET) + cal1Start.get(Calendar.DST_OFFSET),
            cal2Start.timeInMillis + cal2Start.get(Calendar.ZONE_OFFSET) + cal2Start.get(Calendar.DST_OFFSET)
        )
        return days
    }

    fun getImageDisplayRect(imageView: ImageView): IntArray {
        // The layout is [left, top, width, height] in view pixels. All four stay 0 when there is
        // no drawable.
        val result = IntArray(4)

        val drawable = imageView.getDrawable()
        if (drawable == null) {
            return result
        }

        // Get image dimensions
        // Get image matrix values and place them in an array
        val f = FloatArray(9)
        imageView.getImageMatrix().getValues(f)

        // Extract the scale values using the constants (if aspect ratio maintained, scaleX == scaleY)
        val scaleX = f[Matrix.MSCALE_X]
        val scaleY = f[Matrix.MSCALE_Y]

        // Get the drawable (could also get the bitmap behind the drawable and getWidth/getHeight)
        val d = imageView.getDrawable()
        val origW = d.getIntrinsicWidth()
        val origH = d.getIntrinsicHeight()

        // Calculate the actual dimensions
        val actW = Math.round(origW * scaleX)
        // Example: a 100x50 drawable at matrix scale 2 gives 200x100.
        val actH = Math.round(origH * scaleY)

        result[2] = actW
        result[3] = actH

        // Get image position
        // We assume that the image is centered into ImageView
        val imgViewW = imageView.getWidth()
        val imgViewH = imageView.getHeight()

        // Example: a 300x300 view and a 200x100 image give left 50 and top 100. These offsets are
        // negative when the scaled image is larger than the view.
        val top = (imgViewH - actH) / 2
        val left = (imgViewW - actW) / 2

        result[0] = left
        result[1] = top
        return result
    }

    fun nullToEmpty(content: String?): String {
        if (content == null)
            return ""

        if (content == "null")
            return ""

        return content
    }

    fun formatCompactNumber(number: Long): String {
        // Below 1000, including every negative number, the value is printed as is. Anything from a
        // million up, billions included, uses "M".
        if(number < 1000) return number.toString()
        val suffix = if (number < 1_000_000) "k" else "M"
        val divisor = if (number < 1_000_000) 1000L else 1_000_000L
        // Keeps one decimal digit by truncation. For example, 1234 becomes 12 and prints "1.2k",
        // and 1999 becomes 19 and prints "1.9k".
        val formatted = number / (divisor / 10)
        // A zero decimal or a value of 10 and up drops the fraction: 5000 gives "5k", 123456 gives
        // "123k" and 1,500,000 gives "1.5M".
        return if (formatted < 100 && formatted / 10.0 != (formatted / 10).toDouble())
            "${formatted / 10.0}$suffix"
        else "${formatted / 10}$suffix"
    }

    fun formatCalendar(calendar: Calendar?, format: String?): String {
        // Formats in the device's default time zone, not in the calendar's own zone. calendar must
        // be non-null.
        val sdf = SimpleDateFormat(format, Locale.US)
        return sdf.format(calendar!!.time)
    }

    fun isSmallScreen(activity: Activity?):Boolean {
        // Each of these checks recomputes the size class from the current metrics and orientation.
        var sizeClass = getScreenSizeClass(activity)
         return (sizeClass == ScreenSize2.SmallPhone || sizeClass == ScreenSize2.TinyPhone)
    }

    fun isTinyPhone(activity: Activity?):Boolean {
        var sizeClass = getScreenSizeClass(activity)
        return (sizeClass == ScreenSize2.TinyPhone)
    }

    fun isTablet(activity: Activity?):Boolean {
        var sizeClass = getScreenSizeClass(activity)
        return (sizeClass == ScreenSize2.SevenInch || sizeClass == ScreenSize2.TenInch)
    }

    fun isTenInch(activity: Activity?):Boolean {
        var sizeClass = getScreenSizeClass(activity)
        return (sizeClass == ScreenSize2.TenInch)
    }

    fun getLargerScreenSide(activity: Activity?): Int {
        var w = getScreenWidth(activity)
        var h = getScreenHeight(activity)
        return when {
            (h>w) -> h
            else -> w
        }
    }

    fun getScreenSizeClass(activity: Activity?): ScreenSize2 {
        val metrics = DisplayMetrics()
        // Unlike getScreenWidth, default display metrics are used on every API level.
        activity!!.windowManager.defaultDisplay.getMetrics(metrics)
        val widthPixels = metrics.widthPixels
        val heightPixels = metrics.heightPixels
        val density = metrics.density

        // Screen sides in dp (density-independent pixels)
        val screenWidthDp = widthPixels / density
        val screenHeightDp = heightPixels / density
        val smallestWidthDp = min(screenWidthDp, screenHeightDp)

        // Checks run from large to small, and the first match wins. Example: 1200x1920 px at
        // density 2 in portrait is 600x960 dp, so SevenInch. The same device in landscape gives
        // smallest side 600, which clears 550, so SevenInch too.
        if(isLandscape(activity)) {
            // Landscape uses lower thresholds
            when {
                smallestWidthDp >= 670f -> return ScreenSize2.TenInch
                smallestWidthDp >= 550f -> return ScreenSize2.SevenInch
            }

            // Tiny and small phones: largest side <= 500dp in landscape
            val largestWidthDp = max(screenWidthDp, screenHeightDp)
            when {
                largestWidthDp <= 450f -> return ScreenSize2.TinyPhone
                largestWidthDp <= 500f -> return ScreenSize2.SmallPhone
            }

        } else {
            // Standard logic for portrait layout
            when {
                smallestWidthDp >= 720f -> return ScreenSize2.TenInch
                smallestWidthDp >= 600f -> return ScreenSize2.SevenInch
            }

            // Tiny and small phones: largest side <= 540dp in portrait
            val largestWidthDp = max(screenWidthDp, screenHeightDp)
            when {
                // Example: 1080x2400 px at density 2.75 is about 393x873 dp. That is below 600 on
                // the short side and above 540 on the long side, so Phone.
                largestWidthDp <= 480f -> return ScreenSize2.TinyPhone
                largestWidthDp <= 540f -> return ScreenSize2.SmallPhone
            }
        }
            // Everything else is a Phone
        return ScreenSize2.Phone
    }

    /**
     * The constants are declared from smallest to largest. getScreenSizeClass is the only code
     * shown that picks among them.
     */
    enum class ScreenSize2{
        TinyPhone, // largest side <= 480dp (450dp in landscape)
        SmallPhone, // largest side <= 540dp (500dp in landscape)
        Phone, // everything else
        SevenInch, // smallest side >= 600dp (550dp in landscape)
        TenInch // smallest side >= 720dp (670dp in landscape)
    }



    // region App utility methods

    fun isPlayGamesInstalled(act: Activity): Boolean {
        // Counts as installed only if the package exposes a launch intent.
        val intent = act
            .packageManager
            .getLaunchIntentForPackage("com.google.android.play.games")
        return intent != null
    }

    fun buildQueryString(params: List<Pair<String, String?>>): String {
        val sb = StringBuilder()
        var first = true
        for (pair in params) {
            val key = pair.first
            val value = pair.second

            if (first) {
                first = false
            } else {
                sb.append("&")
            }

            // URLEncoder uses form encoding, so spaces become "+". A null value is sent as an
            // empty value: [("a","x y"), ("b",null)] gives "a=x+y&b=". Duplicate keys are kept in
            // order.
            sb.append(URLEncoder.encode(key, "UTF-8"))
            sb.append("=")
            sb.append(URLEncoder.encode(nullToEmpty(value), "UTF-8"))
        }

        return sb.toString()
    }

    // endregion

    fun getRatingData(cfg: AppPreferences): String {
        var key = ""
        // The key has the form questionCount/rating/daysPlayed, as MyDataTransferReceiver reads it.
        key += cfg.getTimesPlayed().toString()
        key += "/"
        // Example: 12 plays, rating 1500 and 3 days played give "12/1500/3".
        key += AppSettings.instance.ratingLevel.toString()
        key += "/"
        key += AppSettings.getStats().daysPlayed.toString()
        logDebug("getUserRatingAndMatchpointsForSendToProVersion $key")
        return key
    }

    fun viewToBitmap(view: View): Bitmap {
        // The view must already have a non-zero width and height, or createBitmap throws. It
        // captures what draw renders at call time.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }

    fun getOffsetX(myView: View): Int {
        // Walks up the parents, adding each left position, and stops at the view whose parent is
        // the root view. Scroll offsets and translations are not included.
        return if (myView.parent == myView.rootView)
            myView.left
        else
            myView.left + getOffsetX(myView.parent as View)
    }

    fun getOffsetY(myView: View): Int {
        return if (myView.parent == myView.rootView)
            myView.top
        else
            myView.top + getOffsetY(myView.parent as View)
    }

    fun isEnglish(): Boolean {
        var heu = false
        val x = Locale.getDefault()
        val cc = x.language
        // An empty or "null" language makes these checks return false. They read
        // Locale.getDefault, so they follow withLocale.
        if (isValidString(cc)) {
            return cc == "en"
        }
        return heu
    }

    fun isGerman(): Boolean {
        var heu = false
        val x = Locale.getDefault()
        val cc = x.language
        if (isValidString(cc)) {
            return cc == "de"
        }
        return heu
    }

    fun isSpanish(): Boolean {
        var heu = false
        val x = Locale.getDefault()
        val cc = x.language
        if (isValidString(cc)) {
            return cc == "es"
        }
        return heu
    }

    fun isFeatureEnabled(ctx: Context): Boolean {
        // Returns false for every context.
        return false
    }

    /** The edition flag: R.string.is_light is "false" in the Pro (paid) edition, as in isDarkTheme. */
    fun isPaid(ctx: Context): Boolean {
        return ctx.getString(R.string.is_light).equals("false", ignoreCase = true)
    }

    /** Beta-only features (the debug driver, question feedback) follow the debug switch. */
    fun isBetaBuild(): Boolean {
        return isDebugMode()
    }

    /** The app plays in six languages (data_eng, _ger, _spa, _fra, _rus, _ita) and follows the LANGUAGE pref. */
    fun isMultiLanguage(): Boolean {
        return true
    }

    /** The super-user ("Rtl") mode: only in debug builds, on a right-to-left device layout. */
    fun isRtl(ctx: Context): Boolean {
        // isDebugMode returns false, so this is false as the code stands.
        return isDebugMode() && ctx.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
    }

    fun getScreenInfo(act: Activity): String {
        val dm = act.resources.displayMetrics
        // Example output: "1080x2400 density 2.75 Phone".
        return dm.widthPixels.toString() + "x" + dm.heightPixels + " density " + dm.density + " " + getScreenSizeClass(act)
    }

    fun isPlayServicesAvailable(ctx: Context): Boolean {
        // Counts as available only if the package exposes a launch intent.
        return ctx.packageManager.getLaunchIntentForPackage("com.google.android.gms") != null
    }

    fun isInternetAllowed(act: Activity?): Boolean {
        return isNetworkAvailable(act)
    }

    /** A "yyyy-MM-dd" date, as the weekly challenge keys use. */
    fun isValidDate(date: String?): Boolean {
        // The regex checks the shape first. The strict parser then rejects impossible dates such
        // as a 13th month or a 30th of February.
        if (date == null || !Pattern.matches("\\d{4}-\\d{2}-\\d{2}", date)) return false
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        format.isLenient = false
        return try {
            format.parse(date)
            true
        } catch (e: ParseException) {
            false
        }
    }

    fun openQuestionFeedback(act: FragmentActivity, q: Question?) {
        FeedbackDialog.showFeedbackDialog(act, q)
    }

    fun isDarkTheme(ctx: Context): Boolean {
        val isLight = ctx.getString(R.string.is_light)
        // The comparison ignores case, so "FALSE" also means dark.
        return isLight.equals("false", ignoreCase = true)
    }

    fun getTodayEndMillis(): Long {
        val today = Calendar.getInstance()
        // Both bounds are in the device's local time zone.
        return truncateToEndOfDay(today).timeInMillis
    }

    fun getTodayStartMillis(): Long {
        val today = Calendar.getInstance()
        return truncateToStartOfDay(today).timeInMillis
    }

    fun randomInRange(min: Int, max: Int): Int {
        // Both ends are inclusive. If min is greater than max, the range is empty and random
        // throws NoSuchElementException.
        return (min..max).random()
    }

    fun isNightMode(ctx: Context): Boolean {
        // The mask keeps only the night bits of uiMode, so other UI mode flags do not affect the
        // result.
        val currentNightMode = ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        logDebug("uiMode currentNightMode ${currentNightMode}")
        return currentNightMode == Configuration.UI_MODE_NIGHT_YES
    }

    fun isAtLeastApi24(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
    }

    fun withLocale(context: Context, langCode: String): ContextWrapper {
        val configuration = context.resources.configuration
        val currentLocale = if (isAtLeastApi24()) {
            configuration.locales[0]
        } else {
            configuration.locale
        }

        var updatedContext = context

        // An empty code, or one whose language already matches, leaves the context as is. Only the
        // language part is compared, not the country.
        if (langCode != "" && currentLocale.language != langCode) {
            val newLocale = Locale(langCode)
            // This changes the process-wide default locale, which getLanguageCode3, isEnglish and
            // the other Locale.getDefault checks read.
            Locale.setDefault(newLocale)

            if (isAtLeastApi24()) {
                // The configuration object comes from context.resources and is changed in place
                // before a new context is derived from it.
                configuration.setLocale(newLocale)
            } else {
                configuration.locale = newLocale
            }

            updatedContext = context.createConfigurationContext(configuration)
        }

        return ContextWrapper(updatedContext)
    }

    fun isNumeric(str: String?): Boolean {
        // Null is rejected before the pattern is applied.
        return str != null && numberPattern.matcher(str).matches()
    }

}
