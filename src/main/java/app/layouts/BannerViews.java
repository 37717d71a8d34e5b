package app.layouts;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.selnevik.quizPro.R;

import kotlin.jvm.internal.Intrinsics;

import app.core.AppUtils;

/**
 * Lazily builds the progress banner's views: questions played above the percentage, the level
 * under it and the upgrade button at the bottom. Each getter caches its view, so it is added to
 * the container at most once; every view starts GONE.
 */
public final class BannerViews {
    private final Activity activity;
    private final ConstraintLayout container;
    private final float unitSize;
    private final int padding;      // dp_10
    private final int smallMargin;  // dp_5
    private final int largeMargin;  // dp_20
    private TextView questionsView;
    private TextView percentView;
    private TextView levelView;
    private TextView upgradeView;
    private final int percentViewId;
    private final int levelViewId;

    public BannerViews(Activity act, ConstraintLayout container) {
        Intrinsics.checkNotNullParameter(act, "act");
        activity = act;
        this.container = container;
        AppUtils appUtils = AppUtils.INSTANCE;
        unitSize = appUtils.getDensity(act);
        padding = appUtils.dpToPx(unitSize, 10);
        smallMargin = appUtils.dpToPx(unitSize, 5);
        largeMargin = appUtils.dpToPx(unitSize, 20);
        // ids are fixed up front because the views are constrained to each other
        percentViewId = View.generateViewId();
        levelViewId = View.generateViewId();
    }

    private TextView createText(ConstraintLayout.LayoutParams params, int id, float textSize) {
        TextView pTextView = new TextView(activity);
        pTextView.setLayoutParams(params);
        if (id != 0) pTextView.setId(id);
        pTextView.setGravity(Gravity.CENTER);
        pTextView.setPadding(padding, padding, padding, padding);
        pTextView.setTextColor(ContextCompat.getColor(activity, R.color.GhostWhite));
        pTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        pTextView.setVisibility(View.GONE);
        if (container != null) container.addView(pTextView);
        return pTextView;
    }

    /** Questions played, above the percentage. */
    public TextView getQuestionsView() {
        if (questionsView == null) {
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, -2);
            params.startToStart = 0;
            params.endToEnd = 0;
            params.bottomToTop = percentViewId;
            params.bottomMargin = smallMargin;
            questionsView = createText(params, 0, 28);
        }
        return questionsView;
    }

    /** The percentage, centred in the container. */
    public TextView getPercentView() {
        if (percentView == null) {
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, -2);
            params.startToStart = 0;
            params.endToEnd = 0;
            params.topToTop = 0;
            params.bottomToBottom = 0;
            percentView = createText(params, percentViewId, 32);
        }
        return percentView;
    }

    /** The level, under the percentage. */
    public TextView getLevelView() {
        if (levelView == null) {
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, -2);
            params.startToStart = 0;
            params.endToEnd = 0;
            params.topToBottom = percentViewId;
            params.topMargin = smallMargin;
            levelView = createText(params, levelViewId, 28);
        }
        return levelView;
    }

    /** The upgrade button, under the level. */
    public TextView getUpgradeView() {
        if (upgradeView == null) {
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(-2, -2);
            params.startToStart = 0;
            params.endToEnd = 0;
            params.topToBottom = levelViewId;
            params.topMargin = largeMargin;
            upgradeView = createText(params, 0, 20);
            upgradeView.setBackgroundResource(R.color.button);
        }
        return upgradeView;
    }
}
