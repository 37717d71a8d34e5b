/*
 * Maps a country code to a fixed table of its subdivisions, each keyed by a short code and valued
 * by a display name. It also turns a country and subdivision pair into a bundled flag image path
 * or a display label. Every public method resolves the country through getProvinceMap, so a
 * country is supported exactly when that switch returns a table. The tables are built once in the
 * static initializer and only read afterwards. The province code "__" stands for a skipped choice
 * and gives the country's default flag or a localized skip label.
 */
package app.category;

import android.net.Uri;

import app.core.AppSettings;
import app.core.AppUtils;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

public final class RegionFlags {


    /**
     * Sole instance; the private constructor keeps callers from creating others, and all state
     * lives in static fields.
     */
    public static final RegionFlags INSTANCE = new RegionFlags();

    /**
     * Each table maps a subdivision code to its display name. Codes are unique only within one
     * table (BE is both a Swiss canton and a German state), so a lookup always goes through the
     * country first.
     */
    private static final Map austrianStates;
    private static final Map swissCantons;

    private static final Map germanStates;
    private static final Map ukCountries;

    private static final Map usStates;

    private static final Map italianRegions;

    private static final Map spanishCommunities;

    private static final Map canadianProvinces;

    private static final Map irishProvinces;

    private static final Map australianStates;

    private static final Map dutchProvinces;

    private static final Map belgianRegions;

    /**
     * True for exactly the twelve country codes matched in getProvinceMap; the match is
     * case-sensitive, so "at" is not supported.
     */
    public final boolean isSupportedRegion(String region) {
        Intrinsics.checkNotNullParameter(region, "region");
        return this.getProvinceMap(region) != null;
    }


    /**
     * Keys come back in the order they are listed in the static initializer, since Kotlin's mapOf
     * with several pairs keeps insertion order. An unsupported country gives an empty array rather
     * than null.
     */
    public final String[] getProvinces(String region) {
        Intrinsics.checkNotNullParameter(region, "region");
        Map provinceMap = this.getProvinceMap(region);
        return (String[]) (provinceMap == null ? new String[0] : (String[]) provinceMap.keySet().toArray(new String[0]));
    }


    public final Uri getFlagUri(String region, String province) {
        Intrinsics.checkNotNullParameter(region, "region");
        Intrinsics.checkNotNullParameter(province, "province");
        return !AppUtils.INSTANCE.isValidString(region) || !AppUtils.INSTANCE.isValidString(province)
                ? null
                : (Intrinsics.areEqual(region, "OO")
                ? null
                : (this.getProvinceMap(region) == null
                ? null
                : (Intrinsics.areEqual(province, "__")
                ? CountryNames.DefaultFlags.defaultFlagUri(region)
                : Uri.parse("file:///android_asset/regflags/" + region + "/" + province + ".png"))));
    }


    /**
     * Switches on String.hashCode and then confirms with equals, since different strings can share
     * a hash. For example, AT hashes to 65*31+84 = 2099, the first case. Any unmatched code,
     * including a lowercase one, returns null.
     */
    public final Map getProvinceMap(String region) {
        Intrinsics.checkNotNullParameter(region, "region");
        Map result;
        // A string whose hash hits a case but which differs from that case's code falls into the
        // else branch and yields null, never another country's table.
        switch (region.hashCode()) {
            case 2099:
                if (region.equals("AT")) {
                    result = austrianStates;
                } else {
                    result = null;
                }

                return result;
            case 2100:
                if (region.equals("AU")) {
                    result = australianStates;
                } else {
                    result = null;
                }

                return result;
            case 2115:
                if (region.equals("BE")) {
                    result = belgianRegions;
                } else {
                    result = null;
                }

                return result;
            case 2142:
                if (region.equals("CA")) {
                    result = canadianProvinces;
                } else {
                    result = null;
                }

                return result;
            case 2149:
                if (region.equals("CH")) {
                    result = swissCantons;
                } else {
                    result = null;
                }

                return result;
            case 2177:
                if (region.equals("DE")) {
                    result = germanStates;
                } else {
                    result = null;
                }

                return result;
            case 2222:
                if (region.equals("ES")) {
                    result = spanishCommunities;
                } else {
                    result = null;
                }

                return result;
            case 2267:
                if (region.equals("GB")) {
                    result = ukCountries;
                } else {
                    result = null;
                }

                return result;
            case 2332:
                if (region.equals("IE")) {
                    result = irishProvinces;
                } else {
                    result = null;
                }

                return result;
            case 2347:
                if (region.equals("IT")) {
                    result = italianRegions;
                } else {
                    result = null;
                }

                return result;
            case 2494:
                if (region.equals("NL")) {
                    result = dutchProvinces;
                } else {
                    result = null;
                }

                return result;
            case 2718:
                if (region.equals("US")) {
                    result = usStates;
                } else {
                    result = null;
                }

                return result;
            default:
                return null;
        }

    }

    /**
     * The region argument is only null-checked; the label depends solely on the app's language
     * setting. Languages are tested in order and the first match wins, with (Skip) as the fallback
     * when none matches.
     */
    public final String getSkipLabel(String region) {
        Intrinsics.checkNotNullParameter(region, "region");
        String label;
        if (AppSettings.instance.isEnglish()) {
            label = "(Skip this step)";
        } else if (AppSettings.instance.isGerman()) {
            label = "(Überspringen)";
        } else if (AppSettings.instance.isSpanish()) {
            label = "(Saltar)";
        } else if (AppSettings.instance.isFrench()) {
            label = "(Ignorer)";
        } else if (AppSettings.instance.isItalian()) {
            label = "(Nessuno)";
        } else if (AppSettings.instance.isRussian()) {
            label = "(Пропустить)";
        } else {
            label = "(Skip)";
        }

        String strValue = label;
        return strValue;
    }

    /**
     * "__" is the skip marker: with allowSkip it returns the localized skip label, otherwise an
     * empty string. An unsupported country or a code absent from its table also gives an empty
     * string, so callers never receive null.
     */
    public final String getProvinceName(String region, String province, boolean allowSkip) {
        Intrinsics.checkNotNullParameter(region, "region");
        Intrinsics.checkNotNullParameter(province, "province");
        if (Intrinsics.areEqual(province, "__")) {
            return allowSkip ? this.getSkipLabel(region) : "";
        } else {
            Map provinceMap = this.getProvinceMap(region);
            if (provinceMap == null) {
                return "";
            } else {
                // containsKey is checked first because String.valueOf on the null from a missing
                // entry would return the text "null" rather than an empty string. Names are
                // returned as stored, so US and Italian names keep their leading space.
                return provinceMap.containsKey(province) ? String.valueOf(provinceMap.get(province)) : "";
            }
        }
    }

    /**
     * Private so INSTANCE remains the only object.
     */
    private RegionFlags() {
    }

    static {
        // Runs once at class load, before any method can read the tables. Most keys are two
        // letters, but Australian and Belgian keys use three (NSW, BRU). These keys also form the
        // flag file names in getFlagUri.
        austrianStates = MapsKt.mapOf(TuplesKt.to("BU", "Burgenland"), TuplesKt.to("KA", "Kärnten"), TuplesKt.to("NI", "Niederösterreich"), TuplesKt.to("OB", "Oberösterreich"), TuplesKt.to("SA", "Salzburg"), TuplesKt.to("ST", "Steiermark"), TuplesKt.to("TI", "Tirol"), TuplesKt.to("VO", "Vorarlberg"), TuplesKt.to("WI", "Wien"));
        swissCantons = MapsKt.mapOf(TuplesKt.to("ZH", "Zürich"), TuplesKt.to("BE", "Bern"), TuplesKt.to("LU", "Luzern"), TuplesKt.to("UR", "Uri"), TuplesKt.to("SZ", "Schwyz"), TuplesKt.to("OW", "Obwalden"), TuplesKt.to("NW", "Nidwalden"), TuplesKt.to("GL", "Glarus"), TuplesKt.to("ZG", "Zug"), TuplesKt.to("FR", "Fribourg"), TuplesKt.to("SO", "Solothurn"), TuplesKt.to("BS", "Basel-Stadt"), TuplesKt.to("BL", "Basel-Landschaft"), TuplesKt.to("SH", "Schaffhausen"), TuplesKt.to("AR", "Appenzell Ausserrhoden"), TuplesKt.to("AI", "Appenzell Innerrhoden"), TuplesKt.to("SG", "St. Gallen"), TuplesKt.to("GR", "Graubünden"), TuplesKt.to("AG", "Aargau"), TuplesKt.to("TG", "Thurgau"), TuplesKt.to("TI", "Ticino"), TuplesKt.to("VD", "Vaud"), TuplesKt.to("VS", "Valais"), TuplesKt.to("NE", "Neuchâtel"), TuplesKt.to("GE", "Genève"), TuplesKt.to("JU", "Jura"));
        germanStates = MapsKt.mapOf(TuplesKt.to("BW", "Baden-Württemberg"), TuplesKt.to("BY", "Bayern"), TuplesKt.to("BE", "Berlin"), TuplesKt.to("BB", "Brandenburg"), TuplesKt.to("HB", "Bremen"), TuplesKt.to("HH", "Hamburg"), TuplesKt.to("HE", "Hessen"), TuplesKt.to("MV", "Mecklenburg-Vorpommern"), TuplesKt.to("NI", "Niedersachsen"), TuplesKt.to("NW", "Nordrhein-Westfalen"), TuplesKt.to("RP", "Rheinland-Pfalz"), TuplesKt.to("SL", "Saarland"), TuplesKt.to("SN", "Sachsen"), TuplesKt.to("ST", "Sachsen-Anhalt"), TuplesKt.to("SH", "Schleswig-Holstein"), TuplesKt.to("TH", "Thüringen"));
        ukCountries = MapsKt.mapOf(TuplesKt.to("EN", "England"), TuplesKt.to("WA", "Wales"), TuplesKt.to("SC", "Scotland"));
        // Names in this table and the Italian one start with a space, which getProvinceName passes
        // through unchanged.
        usStates = MapsKt.mapOf(TuplesKt.to("AL", " Alabama"), TuplesKt.to("AK", " Alaska"), TuplesKt.to("AZ", " Arizona"), TuplesKt.to("AR", " Arkansas"), TuplesKt.to("CA", " California"), TuplesKt.to("CO", " Colorado"), TuplesKt.to("CT", " Connecticut"), TuplesKt.to("DE", " Delaware"), TuplesKt.to("FL", " Florida"), TuplesKt.to("GA", " Georgia"), TuplesKt.to("HI", " Hawaii"), TuplesKt.to("ID", " Idaho"), TuplesKt.to("IL", " Illinois"), TuplesKt.to("IN", " Indiana"), TuplesKt.to("IA", " Iowa"), TuplesKt.to("KS", " Kansas"), TuplesKt.to("KY", " Kentucky"), TuplesKt.to("LA", " Louisiana"), TuplesKt.to("ME", " Maine"), TuplesKt.to("MD", " Maryland"), TuplesKt.to("MA", " Massachusetts"), TuplesKt.to("MI", " Michigan"), TuplesKt.to("MN", " Minnesota"), TuplesKt.to("MS", " Mississippi"), TuplesKt.to("MO", " Missouri"), TuplesKt.to("MT", " Montana"), TuplesKt.to("NE", " Nebraska"), TuplesKt.to("NV", " Nevada"), TuplesKt.to("NH", " New Hampshire"), TuplesKt.to("NJ", " New Jersey"), TuplesKt.to("NM", " New Mexico"), TuplesKt.to("NY", " New York"), TuplesKt.to("NC", " North Carolina"), TuplesKt.to("ND", " North Dakota"), TuplesKt.to("OH", " Ohio"), TuplesKt.to("OK", " Oklahoma"), TuplesKt.to("OR", " Oregon"), TuplesKt.to("PA", " Pennsylvania"), TuplesKt.to("RI", " Rhode Island"), TuplesKt.to("SC", " South Carolina"), TuplesKt.to("SD", " South Dakota"), TuplesKt.to("TN", " Tennessee"), TuplesKt.to("TX", " Texas"), TuplesKt.to("UT", " Utah"), TuplesKt.to("VT", " Vermont"), TuplesKt.to("VA", " Virginia"), TuplesKt.to("WA", " Washington"), TuplesKt.to("WV", " West Virginia"), TuplesKt.to("WI", " Wisconsin"), TuplesKt.to("WY", " Wyoming"), TuplesKt.to("DC", " District of Columbia"), TuplesKt.to("AS", " American Samoa"), TuplesKt.to("GU", " Guam"), TuplesKt.to("MP", " Northern Mariana Islands"), TuplesKt.to("PR", " Puerto Rico"), TuplesKt.to("UM", " U.S. Minor Outlying Islands"), TuplesKt.to("VI", " Virgin Islands"));
        italianRegions = MapsKt.mapOf(TuplesKt.to("AB", " Abruzzo"), TuplesKt.to("BA", " Basilicata"), TuplesKt.to("CA", " Calabria"), TuplesKt.to("CM", " Campania"), TuplesKt.to("AR", " Emilia-Romagna"), TuplesKt.to("LA", " Lazio"), TuplesKt.to("LI", " Liguria"), TuplesKt.to("LO", " Lombardia"), TuplesKt.to("MA", " Marche"), TuplesKt.to("MO", " Molise"), TuplesKt.to("PI", " Piemonte"), TuplesKt.to("PU", " Puglia"), TuplesKt.to("TO", " Toscana"), TuplesKt.to("UM", " Umbria"), TuplesKt.to("VE", " Veneto"));
        spanishCommunities = MapsKt.mapOf(TuplesKt.to("AN", "Andalucía"), TuplesKt.to("AR", "Aragón"), TuplesKt.to("AS", "Asturias"), TuplesKt.to("CN", "Canarias"), TuplesKt.to("CB", "Cantabria"), TuplesKt.to("CL", "Castilla y León"), TuplesKt.to("CM", "Castilla-La Mancha"), TuplesKt.to("CT", "Cataluña"), TuplesKt.to("CE", "Ceuta"), TuplesKt.to("EX", "Extremadura"), TuplesKt.to("GA", "Galicia"), TuplesKt.to("IB", "Islas Baleares"), TuplesKt.to("RI", "La Rioja"), TuplesKt.to("MD", "Madrid"), TuplesKt.to("ML", "Melilla"), TuplesKt.to("MC", "Murcia"), TuplesKt.to("NC", "Navarra"), TuplesKt.to("PV", "País Vasco"), TuplesKt.to("VC", "Valenciana"));
        canadianProvinces = MapsKt.mapOf(TuplesKt.to("AB", "Alberta"), TuplesKt.to("BC", "British Columbia"), TuplesKt.to("MB", "Manitoba"), TuplesKt.to("NB", "New Brunswick"), TuplesKt.to("NL", "Newfoundland and Labrador"), TuplesKt.to("NS", "Nova Scotia"), TuplesKt.to("ON", "Ontario"), TuplesKt.to("PE", "Prince Edward Island"), TuplesKt.to("QC", "Quebec"), TuplesKt.to("SK", "Saskatchewan"), TuplesKt.to("NT", "Northwest Territories"), TuplesKt.to("NU", "Nunavut"), TuplesKt.to("YT", "Yukon"));
        // Irish codes are doubled letters (CC, LL, MM, UU), so their flag paths look like
        // regflags/IE/CC.png.
        irishProvinces = MapsKt.mapOf(TuplesKt.to("CC", "Connaught"), TuplesKt.to("LL", "Leinster"), TuplesKt.to("MM", "Munster"), TuplesKt.to("UU", "Ulster"));
        australianStates = MapsKt.mapOf(TuplesKt.to("NSW", "New South Wales"), TuplesKt.to("QLD", "Queensland"), TuplesKt.to("SA", "South Australia"), TuplesKt.to("TAS", "Tasmania"), TuplesKt.to("VIC", "Victoria"), TuplesKt.to("WA", "Western Australia"), TuplesKt.to("ACT", "Australian Capital Territory"), TuplesKt.to("NT", "Northern Territory"));
        dutchProvinces = MapsKt.mapOf(TuplesKt.to("DR", "Drenthe"), TuplesKt.to("FL", "Flevoland"), TuplesKt.to("FR", "Friesland"), TuplesKt.to("GE", "Gelderland"), TuplesKt.to("GR", "Groningen"), TuplesKt.to("LI", "Limburg"), TuplesKt.to("NB", "Noord-Brabant"), TuplesKt.to("NH", "Noord-Holland"), TuplesKt.to("OV", "Overijssel"), TuplesKt.to("UT", "Utrecht"), TuplesKt.to("ZE", "Zeeland"), TuplesKt.to("ZH", "Zuid-Holland"));
        belgianRegions = MapsKt.mapOf(TuplesKt.to("BRU", "Bruxelles"), TuplesKt.to("VLG", "Vlaams Gewest"), TuplesKt.to("WAL", "Wallonie"));
    }
}
