package app.category;

import android.net.Uri;

import app.core.AppSettings;
import app.core.AppUtils;
import j4.o_2;
import k4.f0_2;
import w4.k_2;

import java.util.Map;

/**
 * Lookup of sub-national flags and names, keyed by a country code and then a province code, with
 * "__" as the province code for no province.
 */
public final class RegionFlags {


    /**
     * Single shared instance. The constructor is private, so callers use INSTANCE.
     */
    public static final RegionFlags INSTANCE = new RegionFlags();

    /**
     * Each map goes from a province code to its display name. Codes repeat across countries ("BE"
     * is a Swiss canton and a German state), so a lookup is only meaningful within one region.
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
     * True exactly when getProvinceMap returns a map for the region.
     */
    public final boolean isSupportedRegion(String region) {
        k_2.e(region, "region");
        return this.getProvinceMap(region) != null;
    }


    /**
     * An unsupported region gives an empty array rather than null, so callers can iterate the
     * result directly.
     */
    public final String[] getProvinces(String region) {
        k_2.e(region, "region");
        Map provinceMap = this.getProvinceMap(region);
        return (String[]) (provinceMap == null ? new String[0] : (String[]) provinceMap.keySet().toArray(new String[0]));
    }


    public final Uri getFlagUri(String region, String province) {
        k_2.e(region, "region");
        k_2.e(province, "province");
        return !AppUtils.INSTANCE.isValidString(region) || !AppUtils.INSTANCE.isValidString(province)
                ? null
                : (k_2.a(region, "OO")
                ? null
                : (this.getProvinceMap(region) == null
                ? null
                : (k_2.a(province, "__")
                ? CountryNames.DefaultFlags.getFlagUri(region)
                : Uri.parse("file:///android_asset/regflags/" + region + "/" + province + ".png"))));
    }


    /**
     * Returns the shared map for a supported region, or null for any other code.
     */
    public final Map getProvinceMap(String region) {
        k_2.e(region, "region");
        Map result;
        // The case labels are String.hashCode values of the two-letter codes, e.g. "AT" is 65*31 +
        // 84 = 2099. A new region needs its hash computed the same way. The equals check is still
        // required because a different string can share a hash, and such a string falls through to
        // null.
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
     * The first matching language wins, checked in the order shown. Any language not listed gets
     * "(Skip)".
     */
    public final String getSkipLabel(String region) {
        k_2.e(region, "region");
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
     * Never returns null. The result is "" for an unknown region, an unknown province, or "__"
     * when allowSkip is false.
     */
    public final String getProvinceName(String region, String province, boolean allowSkip) {
        k_2.e(region, "region");
        k_2.e(province, "province");
        // "__" is the no-province choice. It is handled before the map lookup, so it works even
        // for unsupported regions.
        if (k_2.a(province, "__")) {
            return allowSkip ? this.getSkipLabel(region) : "";
        } else {
            Map provinceMap = this.getProvinceMap(region);
            if (provinceMap == null) {
                return "";
            } else {
                // The stored name is returned unchanged, including the leading space carried by
                // the US and Italian entries.
                return provinceMap.containsKey(province) ? String.valueOf(provinceMap.get(province)) : "";
            }
        }
    }

    private RegionFlags() {
    }

    static {
        // The tables are built once when the class loads. Keys are usually two letters, but the
        // Australian and Belgian codes have three, and the flag asset file names must match these
        // keys.
        austrianStates = f0_2.i(o_2.a("BU", "Burgenland"), o_2.a("KA", "Kärnten"), o_2.a("NI", "Niederösterreich"), o_2.a("OB", "Oberösterreich"), o_2.a("SA", "Salzburg"), o_2.a("ST", "Steiermark"), o_2.a("TI", "Tirol"), o_2.a("VO", "Vorarlberg"), o_2.a("WI", "Wien"));
        swissCantons = f0_2.i(o_2.a("ZH", "Zürich"), o_2.a("BE", "Bern"), o_2.a("LU", "Luzern"), o_2.a("UR", "Uri"), o_2.a("SZ", "Schwyz"), o_2.a("OW", "Obwalden"), o_2.a("NW", "Nidwalden"), o_2.a("GL", "Glarus"), o_2.a("ZG", "Zug"), o_2.a("FR", "Fribourg"), o_2.a("SO", "Solothurn"), o_2.a("BS", "Basel-Stadt"), o_2.a("BL", "Basel-Landschaft"), o_2.a("SH", "Schaffhausen"), o_2.a("AR", "Appenzell Ausserrhoden"), o_2.a("AI", "Appenzell Innerrhoden"), o_2.a("SG", "St. Gallen"), o_2.a("GR", "Graubünden"), o_2.a("AG", "Aargau"), o_2.a("TG", "Thurgau"), o_2.a("TI", "Ticino"), o_2.a("VD", "Vaud"), o_2.a("VS", "Valais"), o_2.a("NE", "Neuchâtel"), o_2.a("GE", "Genève"), o_2.a("JU", "Jura"));
        germanStates = f0_2.i(o_2.a("BW", "Baden-Württemberg"), o_2.a("BY", "Bayern"), o_2.a("BE", "Berlin"), o_2.a("BB", "Brandenburg"), o_2.a("HB", "Bremen"), o_2.a("HH", "Hamburg"), o_2.a("HE", "Hessen"), o_2.a("MV", "Mecklenburg-Vorpommern"), o_2.a("NI", "Niedersachsen"), o_2.a("NW", "Nordrhein-Westfalen"), o_2.a("RP", "Rheinland-Pfalz"), o_2.a("SL", "Saarland"), o_2.a("SN", "Sachsen"), o_2.a("ST", "Sachsen-Anhalt"), o_2.a("SH", "Schleswig-Holstein"), o_2.a("TH", "Thüringen"));
        ukCountries = f0_2.i(o_2.a("EN", "England"), o_2.a("WA", "Wales"), o_2.a("SC", "Scotland"));
        // These names start with a space, unlike the other tables. Code that compares or trims
        // names sees that difference.
        usStates = f0_2.i(o_2.a("AL", " Alabama"), o_2.a("AK", " Alaska"), o_2.a("AZ", " Arizona"), o_2.a("AR", " Arkansas"), o_2.a("CA", " California"), o_2.a("CO", " Colorado"), o_2.a("CT", " Connecticut"), o_2.a("DE", " Delaware"), o_2.a("FL", " Florida"), o_2.a("GA", " Georgia"), o_2.a("HI", " Hawaii"), o_2.a("ID", " Idaho"), o_2.a("IL", " Illinois"), o_2.a("IN", " Indiana"), o_2.a("IA", " Iowa"), o_2.a("KS", " Kansas"), o_2.a("KY", " Kentucky"), o_2.a("LA", " Louisiana"), o_2.a("ME", " Maine"), o_2.a("MD", " Maryland"), o_2.a("MA", " Massachusetts"), o_2.a("MI", " Michigan"), o_2.a("MN", " Minnesota"), o_2.a("MS", " Mississippi"), o_2.a("MO", " Missouri"), o_2.a("MT", " Montana"), o_2.a("NE", " Nebraska"), o_2.a("NV", " Nevada"), o_2.a("NH", " New Hampshire"), o_2.a("NJ", " New Jersey"), o_2.a("NM", " New Mexico"), o_2.a("NY", " New York"), o_2.a("NC", " North Carolina"), o_2.a("ND", " North Dakota"), o_2.a("OH", " Ohio"), o_2.a("OK", " Oklahoma"), o_2.a("OR", " Oregon"), o_2.a("PA", " Pennsylvania"), o_2.a("RI", " Rhode Island"), o_2.a("SC", " South Carolina"), o_2.a("SD", " South Dakota"), o_2.a("TN", " Tennessee"), o_2.a("TX", " Texas"), o_2.a("UT", " Utah"), o_2.a("VT", " Vermont"), o_2.a("VA", " Virginia"), o_2.a("WA", " Washington"), o_2.a("WV", " West Virginia"), o_2.a("WI", " Wisconsin"), o_2.a("WY", " Wyoming"), o_2.a("DC", " District of Columbia"), o_2.a("AS", " American Samoa"), o_2.a("GU", " Guam"), o_2.a("MP", " Northern Mariana Islands"), o_2.a("PR", " Puerto Rico"), o_2.a("UM", " U.S. Minor Outlying Islands"), o_2.a("VI", " Virgin Islands"));
        italianRegions = f0_2.i(o_2.a("AB", " Abruzzo"), o_2.a("BA", " Basilicata"), o_2.a("CA", " Calabria"), o_2.a("CM", " Campania"), o_2.a("AR", " Emilia-Romagna"), o_2.a("LA", " Lazio"), o_2.a("LI", " Liguria"), o_2.a("LO", " Lombardia"), o_2.a("MA", " Marche"), o_2.a("MO", " Molise"), o_2.a("PI", " Piemonte"), o_2.a("PU", " Puglia"), o_2.a("TO", " Toscana"), o_2.a("UM", " Umbria"), o_2.a("VE", " Veneto"));
        spanishCommunities = f0_2.i(o_2.a("AN", "Andalucía"), o_2.a("AR", "Aragón"), o_2.a("AS", "Asturias"), o_2.a("CN", "Canarias"), o_2.a("CB", "Cantabria"), o_2.a("CL", "Castilla y León"), o_2.a("CM", "Castilla-La Mancha"), o_2.a("CT", "Cataluña"), o_2.a("CE", "Ceuta"), o_2.a("EX", "Extremadura"), o_2.a("GA", "Galicia"), o_2.a("IB", "Islas Baleares"), o_2.a("RI", "La Rioja"), o_2.a("MD", "Madrid"), o_2.a("ML", "Melilla"), o_2.a("MC", "Murcia"), o_2.a("NC", "Navarra"), o_2.a("PV", "País Vasco"), o_2.a("VC", "Valenciana"));
        canadianProvinces = f0_2.i(o_2.a("AB", "Alberta"), o_2.a("BC", "British Columbia"), o_2.a("MB", "Manitoba"), o_2.a("NB", "New Brunswick"), o_2.a("NL", "Newfoundland and Labrador"), o_2.a("NS", "Nova Scotia"), o_2.a("ON", "Ontario"), o_2.a("PE", "Prince Edward Island"), o_2.a("QC", "Quebec"), o_2.a("SK", "Saskatchewan"), o_2.a("NT", "Northwest Territories"), o_2.a("NU", "Nunavut"), o_2.a("YT", "Yukon"));
        irishProvinces = f0_2.i(o_2.a("CC", "Connaught"), o_2.a("LL", "Leinster"), o_2.a("MM", "Munster"), o_2.a("UU", "Ulster"));
        australianStates = f0_2.i(o_2.a("NSW", "New South Wales"), o_2.a("QLD", "Queensland"), o_2.a("SA", "South Australia"), o_2.a("TAS", "Tasmania"), o_2.a("VIC", "Victoria"), o_2.a("WA", "Western Australia"), o_2.a("ACT", "Australian Capital Territory"), o_2.a("NT", "Northern Territory"));
        dutchProvinces = f0_2.i(o_2.a("DR", "Drenthe"), o_2.a("FL", "Flevoland"), o_2.a("FR", "Friesland"), o_2.a("GE", "Gelderland"), o_2.a("GR", "Groningen"), o_2.a("LI", "Limburg"), o_2.a("NB", "Noord-Brabant"), o_2.a("NH", "Noord-Holland"), o_2.a("OV", "Overijssel"), o_2.a("UT", "Utrecht"), o_2.a("ZE", "Zeeland"), o_2.a("ZH", "Zuid-Holland"));
        belgianRegions = f0_2.i(o_2.a("BRU", "Bruxelles"), o_2.a("VLG", "Vlaams Gewest"), o_2.a("WAL", "Wallonie"));
    }
}
