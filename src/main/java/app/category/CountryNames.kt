package app.category

import android.content.Context
import android.net.Uri
import app.core.AppSettings
import app.core.AppUtils
import com.selnevik.quizPro.R
import java.util.Locale

/**
 * Country names from ISO 3166 two-letter codes, in the language the app's resources use. "OO"
 * is the "other country" choice.
 */
class CountryNames(private val ctx: Context) {

    fun getCountryName(code: String?): String {
        if (!AppUtils.isValidString(code)) return ""
        if (code == "OO") return ctx.getString(R.string.Other)
        return Locale("", code!!).getDisplayCountry(ctx.resources.configuration.locales[0])
    }

    /** Country flags and the countries offered per language. */
    object DefaultFlags {

        /** The country's flag in the assets, next to the province flags of RegionFlags. */
        @JvmStatic
        fun defaultFlagUri(code: String): Uri? {
            if (!AppUtils.isValidString(code) || code == "OO") return null
            return Uri.parse("file:///android_asset/flags/$code.png")
        }

        /**
         * The countries where the device's language (a two-letter code) is spoken, less those the
         * app's language already lists and less "OO"; empty for other languages.
         */
        @JvmStatic
        fun regionsFor(lang: String): Array<String> {
            val iso3 = when (lang) {
                "en" -> "eng"
                "de" -> "ger"
                "fr" -> "fra"
                "es" -> "spa"
                "it" -> "ita"
                "ru" -> "rus"
                else -> return arrayOf()
            }
            val shown = CountryCodes.instance.countriesFor(AppSettings.language)
            return CountryCodes.instance.countriesFor(iso3).filter { it != "OO" && it !in shown }.toTypedArray()
        }

        /** A move from one chosen country to another. */
        fun shouldShowRatingDialog(oldCountry: String?, newCountry: String): Boolean {
            return AppUtils.isValidString(oldCountry) && oldCountry != newCountry
        }

        /** Any change of country changes the regional questions on offer. */
        fun shouldRefresh(oldCountry: String?, newCountry: String): Boolean {
            return oldCountry != newCountry
        }
    }

    companion object {
        /**
         * Appended to the question filters, which already admit region '' or the country: without
         * a chosen country (or with "OO") only questions for every region remain. Built from
         * fixed text only.
         */
        @JvmStatic
        fun buildRegionClause(country: String?): String {
            if (!AppUtils.isValidString(country) || country == "OO") {
                return " AND region = '' "
            }
            return " "
        }
    }
}
