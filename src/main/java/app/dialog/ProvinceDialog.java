/*
 * Shows a list dialog without a title bar that offers country codes, or a region's provinces when
 * hasRegion is true and the region is valid. onCreateView binds the outer holder, applies the
 * theme background, then builds the list through populateCountries or populateProvinces, both of
 * which end in setupList. A tapped entry that passes isValidString goes to the callback set by
 * setOnDone, and the dialog dismisses. No method here assigns hasRegion or region, so they stay
 * false and empty and the country list is the one that gets built.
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

public final class ProvinceDialog extends DialogFragment {
    public static final Companion companion = new Companion(null);

    /**
     * Fragment tags that the companion exposes to callers adding or looking up these dialogs.
     */
    private static String countriesTag = "DialogCountriesNew";

    private static String provinceTag = "DialogProvince";

    /**
     * ARGB int that applyBackground sets from the theme: -1 is opaque white and -16777216 is
     * opaque black.
     */
    private int backgroundColor = -1;

    private AppPreferences prefs;

    private ViewGroup outerHolder;

    /**
     * Private and assigned nowhere in this class, so it stays false: onCreateView takes the
     * country branch and onCancel never calls onDone.
     */
    private boolean hasRegion;
    private String region = "";
    @Nullable
    private Function1 onDone;

    public static final String getCountriesTag() {
        return countriesTag;
    }

    public static final String getProvinceTag() {
        return provinceTag;
    }

    private final void populateCountries(View view) {
        // Codes for the app language without "OO", then one "" entry, then the regions for the
        // device locale's language; codes A, OO, B with regions R1, R2 become A, B, "", R1, R2.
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
        // A leading "__" is always added, and a trailing "__" only when there are more than 15
        // provinces: 16 provinces give 18 items, while 15 give 16.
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
     * Copies items into a new array without the "OO" entries and keeps their order; the comparison
     * does not fail on null, so nulls are kept, and an empty input gives an empty array.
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
     * The adapter and the callback share countryCodes, so adapter positions index it directly;
     * gridLayout true would use 3 columns, while false gives a vertical list.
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
                // An invalid entry keeps the dialog open and reports nothing.
                if (AppUtils.INSTANCE.isValidString(code)) {
                    AppUtils.INSTANCE.logDebug("dfd ON SELECT REGION IN DLG: " + code);

                    Function1 callback = ProvinceDialog.this.getOnDone();
                    if (callback != null) {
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
        // Vertical divider drawn as a fully transparent rectangle 3dp high (3 px at density 1.0, 9
        // px at 3.0), so it acts only as spacing.
        DividerItemDecoration divider = new DividerItemDecoration(this.requireContext(), 1);

        ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
        float density = this.getResources().getDisplayMetrics().density;
        shapeDrawable.setIntrinsicHeight((int) (density * 3));
        shapeDrawable.setAlpha(0);
        divider.setDrawable(shapeDrawable);
        rvCountries.addItemDecoration(divider);
    }

    /**
     * Must run before applyBackground, which skips styling while outerHolder is null.
     */
    public final void bindOuterHolder(View view) {
        Intrinsics.checkNotNullParameter(view, "view");

        outerHolder = (ViewGroup) view.findViewById(R.id.llOuterHolder);

    }

    @Nullable
    public final Function1 getOnDone() {
        return onDone;
    }

    public final void hideHeader(View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        View header = view.findViewById(R.id.txtHeader);
        if (header != null) {
            header.setVisibility(View.GONE);
        }
    }

    /**
     * Calls onDone with "" only when hasRegion is true, then lets DialogFragment finish the
     * cancel.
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
        // Null if no context is available yet.
        prefs = context != null ? new AppPreferences(context) : null;

    }

    @NotNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Intrinsics.checkNotNullExpressionValue(dialog, "super.onCreateDialog(savedInstanceState)");

        // 1 is Window.FEATURE_NO_TITLE; requesting it before content is set gives a dialog without
        // a title bar.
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

        // Both conditions are needed: with hasRegion set but an invalid region, the countries are
        // still shown.
        if (hasRegion && AppUtils.INSTANCE.isValidString(region)) {

            hideHeader(view);

            populateProvinces(view);

        } else {
            populateCountries(view);

        }

        return view;
    }

    public final void setOnDone(@NotNull Function1<? super String, Unit> onDone) {
        Intrinsics.checkNotNullParameter(onDone, "onDone");

        this.onDone = onDone;
    }

    @Override
    public void show(@NotNull FragmentManager manager, @Nullable String tag) {
        Intrinsics.checkNotNullParameter(manager, "manager");
        // Showing after the state is saved would throw IllegalStateException, so the call is
        // dropped instead.
        if (!manager.isStateSaved()) {
            super.show(manager, tag);
        }
    }

    public final void applyBackground() {
        backgroundColor = -1;
        // The light theme gets the gradient drawable, and any other theme gets GhostWhite.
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

    /**
     * Forwards to the static getters so that callers can read the two tags through the companion
     * instance.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        public final String getCountriesTag() {
            return ProvinceDialog.getCountriesTag();
        }

        public final String getProvinceTag() {
            return ProvinceDialog.getProvinceTag();
        }
    }

}
