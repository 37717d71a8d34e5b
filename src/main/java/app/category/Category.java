/*
 * Maps quiz category names onto a smaller set of broad groups, then turns those groups into SQL
 * filters, random picks and display labels. Category holds the fine-grained names, and its
 * constant names are the same strings compared in belongsTo and written into the
 * MC_Questions.Category filters. BroadCategory groups several of them, for example Animals and
 * Plants under Biology. CategoryUtils, reached through the shared helper instance, holds stateless
 * conversions: toBroad and parseBroad go from a fine name to a group, belongsTo and
 * buildWhereClause go from a group back to the fine names it covers, and getLabel and
 * pickWeightedBroad serve the UI. Group membership is written out separately in belongsTo, toBroad
 * and buildWhereClause, so all three must be edited together.
 */
package app.category;

import android.content.Context;

import com.selnevik.quizPro.R;

import java.util.Map;
import java.util.Set;

import app.core.AppSettings;
import app.core.AppUtils;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * The constant names matter beyond this enum: parseBroad resolves them with valueOf, and belongsTo
 * and buildWhereClause compare the same spellings as literal strings. Renaming a constant
 * therefore silently stops it from matching in those places.
 */
public enum Category {
    General,
    History,
    Geography,
    Language,

    Physics,
    Chemistry,
    Biology,
    Science,
    Mathematics,
    Medicine,
    HumanAnatomy,
    Astronomy,
    Animals,
    Plants,

    Philosophy,
    Psychology,
    Economics,
    EarthScience,
    Art,
    Food,
    Architecture,
    Engineering,
    ComputerScience,
    Music,
    Finance,
    Business,
    Technology,

    Politics,
    Culture,
    SocialScience,

    Literature,
    Movies,
    Sports,
    Law,
    Religion,
    Military,
    /**
     * General and Custom have no case in toBroad, so both fall to its default and become
     * BroadCategory.Any.
     */
    Custom;

    /**
     * Shared stateless instance that callers use to reach the utility methods; it is built through
     * the marker constructor, which passes null and delegates to the private one.
     */
    public static final CategoryUtils helper = new CategoryUtils(null);

    /**
     * Coarse grouping of Category values. Any, Other and Region are never produced by toBroad from
     * a specific category, except that Any is its fallback. None of the three gets a SQL condition
     * in buildWhereClause.
     */
    public enum BroadCategory {
        History,
        Geography,
        Literature,
        Art,
        Music,
        FilmHistory,

        Physics,
        Chemistry,
        Biology,
        Medicine,
        EarthScience,
        Astronomy,

        Technology,
        Mathematics,
        Language,
        SocialSciences,
        Philosophy,
        Religion,

        BusinessFinance,
        Sports,
        FoodDrink,

        /**
         * Other appears as a key in the weight table of pickWeightedBroad, but that method returns
         * Any in its place. getLabel still has a label for it.
         */
        Other,
        Any,

        /**
         * Region is not a Category constant. belongsTo matches it only against the literal string
         * "Region", and getLabel shows the configured country name for it instead of a fixed
         * label.
         */
        Region
    }

    public static final class CategoryUtils {

        /**
         * Tests whether the raw category string cat is one of the fine names grouped under
         * broadCategory. The test is an exact, case-sensitive string comparison, so "Animals"
         * matches Biology but "animals" does not. Any and Other reach the final return and never
         * match.
         */
        public final boolean belongsTo(BroadCategory broadCategory, String cat) {
            Intrinsics.checkNotNullParameter(broadCategory, "broadCategory");
            // A null category string is treated as belonging to no group, rather than failing the
            // null check that broadCategory gets.
            if (cat == null) {
                return false;
            }
            if (broadCategory == BroadCategory.History) {
                return Intrinsics.areEqual(cat, "History");
            }
            if (broadCategory == BroadCategory.Geography) {
                return Intrinsics.areEqual(cat, "Geography");
            }
            if (broadCategory == BroadCategory.Literature) {
                return Intrinsics.areEqual(cat, "Literature");
            }
            if (broadCategory == BroadCategory.Art) {
                // Art is one of the groups that covers more than one fine name; these pairings
                // mirror the ones in toBroad and the OR lists in buildWhereClause.
                return Intrinsics.areEqual(cat, "Art") || Intrinsics.areEqual(cat, "Architecture");
            }
            if (broadCategory == BroadCategory.Music) {
                return Intrinsics.areEqual(cat, "Music");
            }
            if (broadCategory == BroadCategory.FilmHistory) {
                return Intrinsics.areEqual(cat, "Movies");
            }
            if (broadCategory == BroadCategory.Physics) {
                return Intrinsics.areEqual(cat, "Physics");
            }
            if (broadCategory == BroadCategory.Chemistry) {
                return Intrinsics.areEqual(cat, "Chemistry");
            }
            if (broadCategory == BroadCategory.Biology) {
                return Intrinsics.areEqual(cat, "Biology") || Intrinsics.areEqual(cat, "Animals") || Intrinsics.areEqual(cat, "Plants");
            }
            if (broadCategory == BroadCategory.Medicine) {
                return Intrinsics.areEqual(cat, "Medicine") || Intrinsics.areEqual(cat, "HumanAnatomy");
            }
            if (broadCategory == BroadCategory.EarthScience) {
                return Intrinsics.areEqual(cat, "EarthScience");
            }
            if (broadCategory == BroadCategory.Astronomy) {
                return Intrinsics.areEqual(cat, "Astronomy");
            }
            if (broadCategory == BroadCategory.Technology) {
                return Intrinsics.areEqual(cat, "Technology") || Intrinsics.areEqual(cat, "Engineering") || Intrinsics.areEqual(cat, "ComputerScience");
            }
            if (broadCategory == BroadCategory.Mathematics) {
                return Intrinsics.areEqual(cat, "Mathematics");
            }
            if (broadCategory == BroadCategory.Language) {
                return Intrinsics.areEqual(cat, "Language");
            }
            if (broadCategory == BroadCategory.SocialSciences) {
                return Intrinsics.areEqual(cat, "SocialScience") || Intrinsics.areEqual(cat, "Politics") || Intrinsics.areEqual(cat, "Law") || Intrinsics.areEqual(cat, "Culture");
            }
            if (broadCategory == BroadCategory.Philosophy) {
                return Intrinsics.areEqual(cat, "Philosophy");
            }
            if (broadCategory == BroadCategory.Religion) {
                return Intrinsics.areEqual(cat, "Religion");
            }
            if (broadCategory == BroadCategory.BusinessFinance) {
                return Intrinsics.areEqual(cat, "Business") || Intrinsics.areEqual(cat, "Finance") || Intrinsics.areEqual(cat, "Economics");
            }
            if (broadCategory == BroadCategory.Sports) {
                return Intrinsics.areEqual(cat, "Sports");
            }
            if (broadCategory == BroadCategory.FoodDrink) {
                return Intrinsics.areEqual(cat, "Food");
            }
            if (broadCategory == BroadCategory.Region) {
                return Intrinsics.areEqual(cat, "Region");
            }
            // Reached for Any and Other, which have no fine names of their own.
            return false;
        }

        /**
         * Inverse of belongsTo for typed values: several fine categories collapse onto one group,
         * for example Engineering and ComputerScience both give Technology.
         */
        public final BroadCategory toBroad(Category cat) {
            Intrinsics.checkNotNullParameter(cat, "cat");
            switch (cat) {
                case History:
                    return BroadCategory.History;
                case Geography:
                    return BroadCategory.Geography;
                case Literature:
                    return BroadCategory.Literature;
                case Art:
                    return BroadCategory.Art;
                case Architecture:
                    return BroadCategory.Art;
                case Music:
                    return BroadCategory.Music;
                case Movies:
                    return BroadCategory.FilmHistory;
                case Physics:
                    return BroadCategory.Physics;
                case Chemistry:
                    return BroadCategory.Chemistry;
                case Biology:
                    return BroadCategory.Biology;
                case Animals:
                    return BroadCategory.Biology;
                case Plants:
                    return BroadCategory.Biology;
                case Medicine:
                    return BroadCategory.Medicine;
                case HumanAnatomy:
                    return BroadCategory.Medicine;
                case EarthScience:
                    return BroadCategory.EarthScience;
                case Astronomy:
                    return BroadCategory.Astronomy;
                case Technology:
                    return BroadCategory.Technology;
                case Engineering:
                    return BroadCategory.Technology;
                case ComputerScience:
                    return BroadCategory.Technology;
                case Mathematics:
                    return BroadCategory.Mathematics;
                case Language:
                    return BroadCategory.Language;
                case SocialScience:
                    return BroadCategory.SocialSciences;
                case Politics:
                    return BroadCategory.SocialSciences;
                case Law:
                    return BroadCategory.SocialSciences;
                case Culture:
                    return BroadCategory.SocialSciences;
                case Philosophy:
                    return BroadCategory.Philosophy;
                case Religion:
                    return BroadCategory.Religion;
                case Business:
                    return BroadCategory.BusinessFinance;
                case Finance:
                    return BroadCategory.BusinessFinance;
                case Economics:
                    return BroadCategory.BusinessFinance;
                case Sports:
                    return BroadCategory.Sports;
                case Food:
                    return BroadCategory.FoodDrink;
                // Catches General and Custom, which are the only Category constants without their
                // own case.
                default:
                    return BroadCategory.Any;
            }
        }

        /**
         * Resolves a category name string to its broad group. For example "Plants" becomes
         * Category.Plants and then Biology, while "plants" or "Region" fail valueOf and give Any.
         */
        public final BroadCategory parseBroad(String strCat) {
            Intrinsics.checkNotNullParameter(strCat, "strCat");
            // Strings rejected by AppUtils.isValidString skip the lookup and map straight to Any.
            if (!AppUtils.INSTANCE.isValidString(strCat)) {
                return BroadCategory.Any;
            }
            Category cat = null;
            try {
                cat = Category.valueOf(strCat);
            } catch (Exception e) {
                return BroadCategory.Any;
            }
            return toBroad(cat);
        }

        /**
         * Builds the SQL condition that restricts MC_Questions.Category to the fine names of one
         * broad group. When withAnd is true, the condition is prefixed with AND so it can be
         * appended to an existing WHERE clause. For example, Biology with withAnd true gives " AND
         * (MC_Questions.Category = 'Biology' OR ... 'Plants')  ". The OR lists must stay in step
         * with belongsTo.
         */
        public final String buildWhereClause(BroadCategory strBroad, boolean withAnd) {
            String q = "";
            if (strBroad == null) {
                // A null group yields a single space, so concatenating the result into a query
                // adds no condition.
                return " ";
            }
            switch (strBroad) {
                case History:
                    q = " MC_Questions.Category = 'History' ";
                    break;
                case Geography:
                    q = "  MC_Questions.Category = 'Geography' ";
                    break;
                case Literature:
                    q = " MC_Questions.Category = 'Literature' ";
                    break;
                case Art:
                    // Multi-name groups are wrapped in parentheses so the OR cannot bind with
                    // conditions the caller joins using AND.
                    q = " ( MC_Questions.Category = 'Art' OR MC_Questions.Category = 'Architecture' ) ";
                    break;
                case Music:
                    q = " MC_Questions.Category = 'Music' ";
                    break;
                case FilmHistory:
                    q = " MC_Questions.Category = 'Movies' ";
                    break;
                case Physics:
                    q = " MC_Questions.Category = 'Physics' ";
                    break;
                case Chemistry:
                    q = " MC_Questions.Category = 'Chemistry' ";
                    break;
                case Biology:
                    q = " (MC_Questions.Category = 'Biology' OR MC_Questions.Category = 'Animals' OR MC_Questions.Category = 'Plants') ";
                    break;
                case Medicine:
                    q = " (MC_Questions.Category = 'Medicine' OR MC_Questions.Category = 'HumanAnatomy') ";
                    break;
                case EarthScience:
                    q = " MC_Questions.Category = 'EarthScience' ";
                    break;
                case Astronomy:
                    q = " MC_Questions.Category = 'Astronomy' ";
                    break;
                case Technology:
                    q = " (MC_Questions.Category = 'Technology' OR MC_Questions.Category = 'Engineering' OR MC_Questions.Category = 'ComputerScience') ";
                    break;
                case Mathematics:
                    q = " MC_Questions.Category = 'Mathematics' ";
                    break;
                case Language:
                    q = " MC_Questions.Category = 'Language' ";
                    break;
                case SocialSciences:
                    q = " (MC_Questions.Category = 'SocialScience' OR MC_Questions.Category = 'Politics' OR MC_Questions.Category = 'Law' OR MC_Questions.Category = 'Culture') ";
                    break;
                case Philosophy:
                    q = " MC_Questions.Category = 'Philosophy' ";
                    break;
                case Religion:
                    q = " MC_Questions.Category = 'Religion' ";
                    break;
                case BusinessFinance:
                    q = " ( MC_Questions.Category = 'Business' OR MC_Questions.Category = 'Finance' OR MC_Questions.Category = 'Economics') ";
                    break;
                case Sports:
                    q = " MC_Questions.Category = 'Sports' ";
                    break;
                case FoodDrink:
                    q = " MC_Questions.Category = 'Food' ";
                    break;
            }
            // Any, Other and Region have no case above, so q keeps its initial value; for them the
            // result depends on whether isValidString accepts that value.
            if (AppUtils.INSTANCE.isValidString(q)) {
                return withAnd ? " AND " + q + " " : q;
            }
            return " ";
        }

        /**
         * Looks up a broad group by its exact enum name, using toString, which this enum does not
         * override. A name with no match gives Any, so an unknown string behaves like "no filter"
         * rather than failing.
         */
        public final BroadCategory fromName(String str) {
            Intrinsics.checkNotNullParameter(str, "str");
            BroadCategory[] values = BroadCategory.values();
            int length = values.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    // The whole array was scanned without a match.
                    return BroadCategory.Any;
                }
                BroadCategory candidate = values[i];
                if (!Intrinsics.areEqual(str, candidate.toString())) {
                    i++;
                } else {
                    return candidate;
                }
            }
        }

        /**
         * Same lookup as fromName, but it returns null on no match, so callers can tell an unknown
         * name apart from a real "Any".
         */
        public final BroadCategory fromNameOrNull(String str) {
            Intrinsics.checkNotNullParameter(str, "str");
            for (BroadCategory candidate : BroadCategory.values()) {
                if (Intrinsics.areEqual(str, candidate.toString())) {
                    return candidate;
                }
            }
            return null;
        }

        // Picks a broad category at random, weighted by the fixed numbers below; Other counts as Any
        public final BroadCategory pickWeightedBroad() {
            // The upper bound 12891 equals the sum of all weights in the table below, so each
            // group's share of the range is its weight divided by 12891. Any change to a weight
            // needs a matching change to this bound.
            int r = AppUtils.INSTANCE.randomInRange(1, 12891);
            // Running total of the weights visited so far; the first entry whose total exceeds r
            // is chosen.
            int cumulative = 0;
            BroadCategory result = BroadCategory.Any;

            // Kotlin's mapOf with several pairs keeps the pairs in the order listed, and the
            // cumulative walk depends on that order. The pair keyed by result is Any with weight
            // 1500. Together with Other's 835, which is remapped to Any below, Any's effective
            // weight is 2335.
            Map weights = MapsKt.mapOf(TuplesKt.to(BroadCategory.Geography, 1597), TuplesKt.to(result, 1500), TuplesKt.to(BroadCategory.History, 1447), TuplesKt.to(BroadCategory.Biology, 1193), TuplesKt.to(BroadCategory.Other, 835), TuplesKt.to(BroadCategory.Medicine, 816), TuplesKt.to(BroadCategory.Technology, 643), TuplesKt.to(BroadCategory.Literature, 535), TuplesKt.to(BroadCategory.Music, 433), TuplesKt.to(BroadCategory.Chemistry, 428), TuplesKt.to(BroadCategory.Language, 417), TuplesKt.to(BroadCategory.Physics, 407), TuplesKt.to(BroadCategory.SocialSciences, 381), TuplesKt.to(BroadCategory.EarthScience, 349), TuplesKt.to(BroadCategory.Art, 319), TuplesKt.to(BroadCategory.Sports, 260), TuplesKt.to(BroadCategory.FoodDrink, 251), TuplesKt.to(BroadCategory.Astronomy, 242), TuplesKt.to(BroadCategory.FilmHistory, 235), TuplesKt.to(BroadCategory.Religion, 233), TuplesKt.to(BroadCategory.BusinessFinance, 185), TuplesKt.to(BroadCategory.Philosophy, 185));
            Set<Map.Entry<BroadCategory, Integer>> entries = weights.entrySet();
            for (Map.Entry entry : entries) {
                BroadCategory key = (BroadCategory) entry.getKey();
                int w = ((Number) entry.getValue()).intValue();
                cumulative += w;
                // The comparison is strict. For r = 1596 the total after Geography is 1597, so
                // Geography is picked. For r = 1597 it is not, and the next entry, Any, brings the
                // total to 3097 and is picked. An r equal to the full total of 12891 matches no
                // entry and falls through to Any.
                if (cumulative > r) {
                    BroadCategory picked = key;
                    // Other is never handed out; it is turned into Any, so the weighted pick
                    // yields no group that has no label, filter or mapping.
                    if (picked == BroadCategory.Other) {
                        key = BroadCategory.Any;
                    }
                    return key;
                }
            }
            return result;
        }

        /**
         * Returns the localized display name for a broad group, using one string resource per
         * constant. FilmHistory uses the Film resource rather than one named after the constant.
         */
        public final String getLabel(Context ctx, BroadCategory broad) {
            Intrinsics.checkNotNullParameter(ctx, "ctx");
            // Region is checked before the null check and switch because its label is not a fixed
            // resource: it is the name, from CountryNames, of the country stored in AppSettings.
            if (broad == BroadCategory.Region) {
                return new CountryNames(ctx).getCountryName(AppSettings.INSTANCE.getCountry());
            }
            // A null group gives an empty label instead of an exception.
            if (broad == null) {
                return "";
            }
            switch (broad) {
                case History:
                    String historyLabel = ctx.getString(R.string.History);
                    // Kotlin-style check that throws if getString returned null, so the declared
                    // non-null return value holds.
                    Intrinsics.checkNotNullExpressionValue(historyLabel, "ctx.getString(R.string.History)");
                    return historyLabel;
                case Geography:
                    String geographyLabel = ctx.getString(R.string.Geography);
                    Intrinsics.checkNotNullExpressionValue(geographyLabel, "ctx.getString(R.string.Geography)");
                    return geographyLabel;
                case Literature:
                    String literatureLabel = ctx.getString(R.string.Literature);
                    Intrinsics.checkNotNullExpressionValue(literatureLabel, "ctx.getString(R.string.Literature)");
                    return literatureLabel;
                case Art:
                    String artLabel = ctx.getString(R.string.Art);
                    Intrinsics.checkNotNullExpressionValue(artLabel, "ctx.getString(R.string.Art)");
                    return artLabel;
                case Music:
                    String musicLabel = ctx.getString(R.string.Music);
                    Intrinsics.checkNotNullExpressionValue(musicLabel, "ctx.getString(R.string.Music)");
                    return musicLabel;
                case FilmHistory:
                    String filmHistoryLabel = ctx.getString(R.string.Film);
                    Intrinsics.checkNotNullExpressionValue(filmHistoryLabel, "ctx.getString(R.string.Film)");
                    return filmHistoryLabel;
                case Physics:
                    String physicsLabel = ctx.getString(R.string.Physics);
                    Intrinsics.checkNotNullExpressionValue(physicsLabel, "ctx.getString(R.string.Physics)");
                    return physicsLabel;
                case Chemistry:
                    String chemistryLabel = ctx.getString(R.string.Chemistry);
                    Intrinsics.checkNotNullExpressionValue(chemistryLabel, "ctx.getString(R.string.Chemistry)");
                    return chemistryLabel;
                case Biology:
                    String biologyLabel = ctx.getString(R.string.Biology);
                    Intrinsics.checkNotNullExpressionValue(biologyLabel, "ctx.getString(R.string.Biology)");
                    return biologyLabel;
                case Medicine:
                    String medicineLabel = ctx.getString(R.string.Medicine);
                    Intrinsics.checkNotNullExpressionValue(medicineLabel, "ctx.getString(R.string.Medicine)");
                    return medicineLabel;
                case EarthScience:
                    String earthScienceLabel = ctx.getString(R.string.EarthScience);
                    Intrinsics.checkNotNullExpressionValue(earthScienceLabel, "ctx.getString(R.string.EarthScience)");
                    return earthScienceLabel;
                case Astronomy:
                    String astronomyLabel = ctx.getString(R.string.Astronomy);
                    Intrinsics.checkNotNullExpressionValue(astronomyLabel, "ctx.getString(R.string.Astronomy)");
                    return astronomyLabel;
                case Technology:
                    String technologyLabel = ctx.getString(R.string.Technology);
                    Intrinsics.checkNotNullExpressionValue(technologyLabel, "ctx.getString(R.string.Technology)");
                    return technologyLabel;
                case Mathematics:
                    String mathematicsLabel = ctx.getString(R.string.Mathematics);
                    Intrinsics.checkNotNullExpressionValue(mathematicsLabel, "ctx.getString(R.string.Mathematics)");
                    return mathematicsLabel;
                case Language:
                    String languageLabel = ctx.getString(R.string.Language);
                    Intrinsics.checkNotNullExpressionValue(languageLabel, "ctx.getString(R.string.Language)");
                    return languageLabel;
                case SocialSciences:
                    String socialSciencesLabel = ctx.getString(R.string.SocialSciences);
                    Intrinsics.checkNotNullExpressionValue(socialSciencesLabel, "ctx.getString(R.string.SocialSciences)");
                    return socialSciencesLabel;
                case Philosophy:
                    String philosophyLabel = ctx.getString(R.string.Philosophy);
                    Intrinsics.checkNotNullExpressionValue(philosophyLabel, "ctx.getString(R.string.Philosophy)");
                    return philosophyLabel;
                case Religion:
                    String religionLabel = ctx.getString(R.string.Religion);
                    Intrinsics.checkNotNullExpressionValue(religionLabel, "ctx.getString(R.string.Religion)");
                    return religionLabel;
                case BusinessFinance:
                    String businessFinanceLabel = ctx.getString(R.string.BusinessFinance);
                    Intrinsics.checkNotNullExpressionValue(businessFinanceLabel, "ctx.getString(R.string.BusinessFinance)");
                    return businessFinanceLabel;
                case Sports:
                    String sportsLabel = ctx.getString(R.string.Sports);
                    Intrinsics.checkNotNullExpressionValue(sportsLabel, "ctx.getString(R.string.Sports)");
                    return sportsLabel;
                case FoodDrink:
                    String foodDrinkLabel = ctx.getString(R.string.FoodDrink);
                    Intrinsics.checkNotNullExpressionValue(foodDrinkLabel, "ctx.getString(R.string.FoodDrink)");
                    return foodDrinkLabel;
                case Any:
                    String anyLabel = ctx.getString(R.string.Any);
                    Intrinsics.checkNotNullExpressionValue(anyLabel, "ctx.getString(R.string.Any)");
                    return anyLabel;
                case Other:
                    String otherLabel = ctx.getString(R.string.Other);
                    Intrinsics.checkNotNullExpressionValue(otherLabel, "ctx.getString(R.string.Other)");
                    return otherLabel;
                // Every constant other than Region has its own case, and Region returns before the
                // switch.
                default:
                    return "";
            }
        }

        /**
         * Private, so instances can only be made through the marker constructor below, as the
         * helper field does.
         */
        private CategoryUtils() {
        }

        /**
         * The marker argument is not used; it only gives this constructor a signature distinct
         * from the private one, so the helper field can create the instance.
         */
        public CategoryUtils(DefaultConstructorMarker marker) {
            this();
        }
    }

}
