/*
 * Shows a dialog without a title bar that displays the user's region, starting from the device
 * locale's country, and lets the user either open a region picker or confirm. onCreateView binds
 * the views first, then fills the region label, sizes and styles the text, and wires the two
 * buttons, so every helper that reads a view field depends on bindViews having run. Picking a
 * region in the picker only updates the label through showRegion. Pressing OK records in
 * AppPreferences that the confirmation was shown, hands a Bundle to the callback set by setOnDone,
 * and then dismisses.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.banner.SettingsDialog;

import app.core.AppPreferences;
import app.core.AppSettings;
import app.core.AppUtils;
import app.core.TypefaceCache;

import app.ui.PressFeedbackListener;

import com.selnevik.quizPro.R;

import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ConfirmRegionDialog extends DialogFragment {
    /**
     * Static holder whose getDialogTag returns the fixed tag for this dialog.
     */
    public static final Companion companion = new Companion(null);

    /**
     * Passed unchanged to the region picker in openRegionPicker; it is private and nothing in this
     * class assigns it, so it stays false.
     */
    private boolean confirmed;
    private AppPreferences prefs;
    private String selectedRegion = "OO";

    private View container;
    private TextView headerText;
    private TextView regionText;
    private TextView okButton;
    private TextView regionButton;

    /**
     * Result callback that finishWithResult invokes with the result Bundle; when it is null, the
     * dialog only dismisses.
     */
    private Function1 onDone;

    public static final String getDialogTag() {
        return dialogTag;
    }

    /**
     * Picks sizes in dip from the device type that AppSettings reports, with one switch per text
     * role; for example, TinyPhone gives header 18, region 14 and button 12. The button switch
     * lists Phone rather than SmallPhone, so Phone gets 16 while SmallPhone falls to the default
     * 14. Any view that bindViews did not find is left alone.
     */
    private void applyTextSizes() {
        float headerSize;
        switch (AppSettings.instance.getDeviceType()) {
            case BigTablet:
                headerSize = 26f;
                break;
            case Tablet:
                headerSize = 24f;
                break;
            case SmallPhone:
                headerSize = 19f;
                break;
            case TinyPhone:
                headerSize = 18f;
                break;
            default:
                headerSize = 20f;
                break;
        }
        if (headerText != null) {
            headerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, headerSize);
        }

        float regionSize;
        switch (AppSettings.instance.getDeviceType()) {
            case BigTablet:
                regionSize = 18f;
                break;
            case Tablet:
                regionSize = 20f;
                break;
            case SmallPhone:
                regionSize = 15f;
                break;
            case TinyPhone:
                regionSize = 14f;
                break;
            default:
                regionSize = 16f;
                break;
        }
        if (regionText != null) {
            regionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, regionSize);
        }

        float buttonSize;
        switch (AppSettings.instance.getDeviceType()) {
            case BigTablet:
                buttonSize = 20f;
                break;
            case Tablet:
                buttonSize = 18f;
                break;
            case Phone:
                buttonSize = 16f;
                break;
            case TinyPhone:
                buttonSize = 12f;
                break;
            default:
                buttonSize = 14f;
                break;
        }
        if (regionButton != null) {
            regionButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonSize);
        }
    }

    /**
     * Delivers b to onDone when a callback is set, then dismisses; confirmSelection is the caller
     * that builds b.
     */
    public final void finishWithResult(@NotNull Bundle b) {
        Intrinsics.checkNotNullParameter(b, "b");
        if (onDone != null) {
            onDone.invoke(b);
        }
        this.dismiss();
    }

    /**
     * Caches the layout's views in fields. It must run before applyTextSizes, applyBackground,
     * setupButtons and applyTypeface, which read those fields and skip, or in setupButtons fail,
     * when they are null.
     */
    public final void bindViews(@NotNull View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        container = view.findViewById(R.id.llHolder);

        okButton = (TextView) view.findViewById(R.id.btnOK);
        regionButton = (TextView) view.findViewById(R.id.btnRegion);
        regionText = (TextView) view.findViewById(R.id.txtRegionText);
        headerText = (TextView) view.findViewById(R.id.txtHeader);
    }

    /**
     * Opens the SettingsDialog picker on the host activity; requireActivity throws if this
     * fragment is detached. The listener receives the chosen region code and province and only
     * refreshes the label, so the dialog stays open until OK is pressed.
     */
    public final void openRegionPicker() {
        SettingsDialog.Companion settingsCompanion = SettingsDialog.Companion;
        FragmentActivity activity = this.requireActivity();
        Intrinsics.checkNotNullExpressionValue(activity, "requireActivity()");
        final class RegionChosenListener extends Lambda implements Function2 {
            RegionChosenListener() {
                super(2);
            }

            public final void onRegionChosen(@NotNull String regionCode, @NotNull String province) {
                Intrinsics.checkNotNullParameter(regionCode, "regionCode");
                Intrinsics.checkNotNullParameter(province, "province");

                // A code that fails isValidString leaves the current label unchanged.
                if (AppUtils.INSTANCE.isValidString(regionCode)) {

                    showRegion(regionCode, province);

                }
            }

            @Override
            public Object invoke(Object regionCode, Object province) {
                // Adapts the two-argument Kotlin function call to onRegionChosen; Unit stands for
                // Kotlin's empty return.
                this.onRegionChosen((String) regionCode, (String) province);
                return Unit.INSTANCE;
            }
        }

        settingsCompanion.showLanguagePicker(activity, this.confirmed, new RegionChosenListener());
    }

    /**
     * Builds the result with the key "ondone" set to true, records through AppPreferences that the
     * region confirmation was shown, then closes through finishWithResult.
     */
    public final void confirmSelection() {
        Bundle b = new Bundle();
        b.putBoolean("ondone", true);
        prefs.markRegionConfirmShown();
        this.finishWithResult(b);
    }

    public final void setupButtons() {
        // The OK button gets the btnok_bg background and the btnoktext2 text color before its
        // touch listener is attached.
        View okView = okButton;
        if (okView != null) {
            okView.setBackgroundResource(R.color.btnok_bg);
        }

        TextView okText = okButton;
        if (okText != null) {
            okText.setTextColor(ContextCompat.getColor(this.requireContext(), R.color.btnoktext2));
        }

        View okTouchView = okButton;
        // Throws if bindViews found no btnOK, so a layout without that id fails here instead of
        // leaving an unwired button.
        Intrinsics.checkNotNull(okTouchView);

        final class ConfirmTouchListener extends Lambda implements Function1 {
            ConfirmTouchListener() {
                super(1);
            }

            public final void onConfirmTouch(Object element) {
                confirmSelection();
            }

            @Override
            public Object invoke(Object element) {
                this.onConfirmTouch(element);
                return Unit.INSTANCE;
            }
        }

        // PressFeedbackListener receives the callback plus two color resources; a touch on OK ends
        // in confirmSelection.
        okTouchView.setOnTouchListener(new PressFeedbackListener(new ConfirmTouchListener(), R.color.btnok_bg, R.color.color_red_btn_start2_pressed));

        View regionView = regionButton;
        if (regionView != null) {
            regionView.setBackgroundResource(R.color.button);
        }

        // The region button is optional: if the layout has no btnRegion, it gets neither a
        // background nor a listener.
        regionView = regionButton;
        if (regionView != null) {

            final class RegionTouchListener extends Lambda implements Function1 {
                RegionTouchListener() {
                    super(1);
                }

                public final void onRegionTouch(Object element) {
                    openRegionPicker();
                }

                @Override
                public Object invoke(Object element) {
                    this.onRegionTouch(element);
                    return Unit.INSTANCE;
                }
            }

            // A touch on the region button runs openRegionPicker; button and selector are the two
            // color resources passed with it.
            regionView.setOnTouchListener(new PressFeedbackListener(new RegionTouchListener(), R.color.button, R.color.selector));
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = this.getContext();
        // Created once per fragment instance from the current context, or left null when
        // getContext returns none.
        prefs = context != null ? new AppPreferences(context) : null;

    }

    @NotNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Intrinsics.checkNotNullExpressionValue(dialog, "super.onCreateDialog(savedInstanceState)");


        // Feature id 1 is Window.FEATURE_NO_TITLE, so the dialog has no title bar; this feature
        // has to be requested before content is added, which is why it happens here.
        dialog.requestWindowFeature(1);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // Inflated without attaching to container, because DialogFragment places the returned view
        // into the dialog itself.
        View view = inflater.inflate(R.layout.dialog_confirm_region, container, false);
        view.setBackgroundResource(R.color.question_sheet);
        Intrinsics.checkNotNullExpressionValue(view, "view");

        this.bindViews(view);
        // The label starts from the default locale's country code with no province;
        // openRegionPicker can replace it later.
        String myRegion = Locale.getDefault().getCountry();
        Intrinsics.checkNotNullExpressionValue(myRegion, "getDefault().country");
        this.showRegion(myRegion, "");
        this.applyTextSizes();
        this.applyBackground();
        this.setupButtons();
        this.applyTypeface();
        return view;
    }

    /**
     * Must be set before the user presses OK; otherwise finishWithResult only dismisses.
     */
    public final void setOnDone(@NotNull Function1 onDone) {
        Intrinsics.checkNotNullParameter(onDone, "onDone");
        this.onDone = onDone;
    }

    /**
     * Gives the llHolder container the bg_om_results color resource when bindViews found it.
     */
    public final void applyBackground() {
        ContextCompat.getColor(this.requireContext(), R.color.GhostWhite);
        if (container != null) {
            container.setBackgroundResource(R.color.bg_om_results);
        }

    }

    /**
     * Asks SettingsDialog to turn the code and province into display text and writes that text
     * into the region label; province may be empty, as onCreateView passes it. requireContext
     * throws if the fragment is detached.
     */
    public final void showRegion(@NotNull String myRegion, @NotNull String province) {
        Intrinsics.checkNotNullParameter(myRegion, "myRegion");
        Intrinsics.checkNotNullParameter(province, "province");
        SettingsDialog.Companion settingsCompanion = SettingsDialog.Companion;
        Context context = this.requireContext();
        Intrinsics.checkNotNullExpressionValue(context, "requireContext()");

        String regionString = settingsCompanion.formatRegion(context, myRegion, province);
        if (regionText != null) {
            regionText.setText(regionString);
        }

    }

    /**
     * Skips showing once the FragmentManager has saved its state, because committing the fragment
     * transaction after that point throws IllegalStateException; the call is then dropped
     * silently.
     */
    @Override
    public void show(@NotNull FragmentManager manager, @Nullable String tag) {
        Intrinsics.checkNotNullParameter(manager, "manager");
        if (!manager.isStateSaved()) {
            super.show(manager, tag);
        }

    }

    /**
     * The light theme uses the Georgia typeface from TypefaceCache, and any other theme uses
     * Roboto regular; a null typeface leaves every font unchanged. The region label, the region
     * button and the OK button receive it, while the header keeps its layout font.
     */
    public final void applyTypeface() {
        Typeface tf;
        if (AppSettings.instance.isLightTheme()) {
            TypefaceCache typefaces = TypefaceCache.INSTANCE;
            Context context = this.requireContext();
            Intrinsics.checkNotNullExpressionValue(context, "requireContext()");
            tf = typefaces.getGeorgiaTypeface(context);
        } else {
            TypefaceCache typefaces = TypefaceCache.INSTANCE;
            Context context = this.requireContext();
            Intrinsics.checkNotNullExpressionValue(context, "requireContext()");
            tf = typefaces.getRobotoRegularTypeface(context);
        }

        if (tf != null) {
            if (regionText != null) {
                regionText.setTypeface(tf);
            }

            if (regionButton != null) {
                regionButton.setTypeface(tf);
            }

            if (okButton != null) {
                okButton.setTypeface(tf);
            }

        }
    }

    public ConfirmRegionDialog() {
    }

    /**
     * Its DefaultConstructorMarker constructor delegates to the private no-argument one, and its
     * only accessor is getDialogTag.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        public final String getDialogTag() {
            return ConfirmRegionDialog.getDialogTag();
        }
    }

/**
 * Fixed fragment tag returned by getDialogTag.
 */
private static String dialogTag = "DialogConfirmRegion";


}
