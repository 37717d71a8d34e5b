/*
 * Shows a list dialog without a title bar that lets the user pick either a country code or, when
 * setRegion was called first, one of that region's provinces. onCreateView binds the outer holder,
 * applies the theme background, and then builds the list through populateCountries or
 * populateProvinces, both of which end in setupList. A tapped entry that passes isValidString goes
 * to the onDone callback and the dialog dismisses; a cancel in province mode reports an empty
 * string instead. setRegion and setOnDone take effect only if they are called before the view is
 * created.
 */
package app.dialog;

import app.category.CountryCodes;
import app.category.CountryNames;
import app.category.RegionFlags;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.banner.CountryListAdapter;

import app.core.AppPreferences;
import app.core.AppSettings;
import app.core.AppUtils;

import app.util.ArrayUtils;

import com.selnevik.quizPro.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CountriesDialog extends DialogFragment {
    public static final Companion companion = new Companion(null);
    

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    /**
     * ARGB int that applyBackground sets from the theme: -1 is opaque white and -16777216 is
     * opaque black.
     */
    private int backgroundColor = -1;

    private AppPreferences prefs;

    private ViewGroup outerHolder;

    /**
     * Set only by setRegion; it selects province mode in onCreateView and makes onCancel report an
     * empty result.
     */
    private boolean hasRegion;
    private String region = "";
    @Nullable
    private Function1 onDone;


    private final void populateCountries(View view) {
        // Builds the country codes for the app's language with every "OO" entry removed, then one
        // empty-string entry, then the regions for the device locale's language. For example,
        // codes A, OO, B with regions R1, R2 become A, B, "", R1, R2, which puts the empty entry
        // at index 2 between the two groups.
        String[] countryCodes = CountryCodes.instance.countriesFor(AppSettings.instance.getLanguage());

        countryCodes = withoutPlaceholder(countryCodes);

        String[] countryPlaceholder = {""};

        String localeString = Locale.getDefault().getLanguage();
        Intrinsics.checkNotNullExpressionValue(localeString, "getDefault().language");


        String[] regions = CountryNames.DefaultFlags.regionsFor(localeString);

        countryCodes = ArrayUtils.concat(countryCodes, countryPlaceholder);
        countryCodes = ArrayUtils.concat(countryCodes, regions);

        setupList(view, countryCodes, false);
    }

    private final void populateProvinces(View view) {
        // A "__" entry always starts the list, and a second "__" is appended only when there are
        // more than 15 provinces. For example, 20 provinces give 22 items with "__" at index 0 and
        // index 21, while 10 provinces give 11 items.
        String[] provincesPlaceholder = {"__"};


        String[] provinces = RegionFlags.INSTANCE.getProvinces(this.region);


        String[] provincesPlaceholder2 = {"__"};


        String[] items = ArrayUtils.concat(provincesPlaceholder, provinces);

        // long lists get a trailing placeholder as well
        if (provinces.length > 15) {
            items = ArrayUtils.concat(items, provincesPlaceholder2);
        }

        setupList(view, items, false);


    }

    /**
     * Returns a new array with every entry equal to "OO" removed and the order kept. areEqual
     * compares without failing on null, so null entries are kept, and an empty input gives an
     * empty array.
     */
    private final String[] withoutPlaceholder(String[] items) {
        Collection result = new ArrayList();

        for(Object element : items) {
            String code = (String) element;
            if (!Intrinsics.areEqual(code, "OO")) {
                result.add(element);
            }
        }

        items = (String[]) result.toArray(new String[0]);


        return items;
    }

    /**
     * The adapter and the selection callback share the same countryCodes array, so a position
     * reported by the adapter indexes straight into it. gridLayout selects a 3-column grid; both
     * callers here pass false, which gives a vertical LinearLayoutManager.
     */
    private final void setupList(View view, final String[] countryCodes, boolean gridLayout) {

        RecyclerView rvCountries = (RecyclerView) view.findViewById(R.id.rvCountries);

        Context context = this.requireContext();
        Intrinsics.checkNotNullExpressionValue(context, "requireContext()");
        String currentRegion = this.region;
        CountryListAdapter adapter = new CountryListAdapter(context, countryCodes, currentRegion);
        rvCountries.setAdapter(adapter);

        if (gridLayout) {
            context = this.requireContext();
            GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
            rvCountries.setLayoutManager(layoutManager);
        } else {
            context = this.requireContext();
            LinearLayoutManager layoutManager = new LinearLayoutManager(context, 1, false);
            rvCountries.setLayoutManager(layoutManager);
        }

        Function1 onItemSelected = new Function1() {
            public final void selectRegion(int pos) {
                String code = countryCodes[pos];
                // An entry that fails isValidString is ignored, and the dialog stays open.
                if (AppUtils.INSTANCE.isValidString(code)) {
                    AppUtils.INSTANCE.logDebug("dfd ON SELECT REGION IN DLG: " + code);

                    Function1 callback = CountriesDialog.this.getOnDone();
                    if (callback != null) {
                        // The callback runs before dismiss, so the caller receives the code and
                        // then the dialog closes.
                        callback.invoke(code);
                    }

                    dismiss();
                }
            }

            @Override
            public Object invoke(Object position) {
                this.selectRegion(((Number) position).intValue());
                return Unit.INSTANCE;
            }
        };

        adapter.setOnItemSelected(onItemSelected);
        // Orientation 1 is vertical. The divider is a fully transparent rectangle 3dp high (6 px
        // at density 2.0), so it only adds spacing between rows.
        DividerItemDecoration divider = new DividerItemDecoration(this.requireContext(), 1);

        ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
        float density = this.getResources().getDisplayMetrics().density;
        shapeDrawable.setIntrinsicHeight((int) (density * 3));
        shapeDrawable.setAlpha(0);
        divider.setDrawable(shapeDrawable);
        rvCountries.addItemDecoration(divider);
    }


    /**
     * Must run before applyBackground, which does nothing while outerHolder is null.
     */
    public final void bindOuterHolder(View view) {
        Intrinsics.checkNotNullParameter(view, "view");

        outerHolder = (ViewGroup) view.findViewById(R.id.llOuterHolder);

    }

    @Nullable
    public final Function1 getOnDone() {
        return onDone;
    }

    /**
     * Province mode hides the txtHeader title.
     */
    public final void hideHeader(View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        View header = view.findViewById(R.id.txtHeader);
        if (header != null) {
            header.setVisibility(View.GONE);
        }
    }

    /**
     * In province mode a cancel sends an empty string to onDone; in country mode it sends nothing.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        AppUtils.INSTANCE.logDebug("xxx ON CANCEL");
        if (hasRegion) {
            Function1 callback = onDone;
            if (callback != null) {
                callback.invoke("");
            }
        }

        super.onCancel(dialog);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = this.getContext();
        // Null when the fragment has no context at this point.
        prefs = context != null ? new AppPreferences(context) : null;

    }

    @NotNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Intrinsics.checkNotNullExpressionValue(dialog, "super.onCreateDialog(savedInstanceState)");

        // Window.FEATURE_NO_TITLE (1), requested before any content is set, removes the dialog's
        // title bar.
        dialog.requestWindowFeature(1);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View view = inflater.inflate(R.layout.countries_new, container, false);

        Intrinsics.checkNotNullExpressionValue(view, "view");
        bindOuterHolder(view);
        applyBackground();

        // Province mode requires both an earlier setRegion call and a region that passes
        // isValidString; otherwise the country list is shown.
        if (hasRegion && AppUtils.INSTANCE.isValidString(region)) {

            hideHeader(view);

            populateProvinces(view);

        } else {
            populateCountries(view);

        }

        return view;
    }

    /**
     * Call this before showing, because onCreateView reads hasRegion and region only when it
     * builds the view.
     */
    public final void setRegion(@NotNull String region) {
        Intrinsics.checkNotNullParameter(region, "region");
        hasRegion = true;
        this.region = region;
    }

    public final void setOnDone(@NotNull Function1<? super String, Unit> onDone) {
        Intrinsics.checkNotNullParameter(onDone, "onDone");

        this.onDone = onDone;
    }

    public final void applyBackground() {
        backgroundColor = -1;
        // The light theme draws the gradient drawable behind the list; any other theme uses the
        // GhostWhite color resource.
        if (AppSettings.instance.isLightTheme()) {
            View holder = outerHolder;
            if (holder != null) {
                holder.setBackgroundResource(R.drawable.lt_gradient_weekly_challenge);
            }

            backgroundColor = -1;
        } else {
            backgroundColor = -16777216;
            View holder = outerHolder;
            if (holder != null) {
                holder.setBackgroundResource(R.color.GhostWhite);
            }
        }

    }

    @Override
    public void show(@NotNull FragmentManager manager, @Nullable String tag) {
        Intrinsics.checkNotNullParameter(manager, "manager");
        // Drops the show call once the manager has saved its state, because committing at that
        // point would throw IllegalStateException.
        if (!manager.isStateSaved()) {
            super.show(manager, tag);
        }
    }


    private static String countriesTag = "DialogCountriesNew";

    private static String provinceTag = "DialogProvince";

}
