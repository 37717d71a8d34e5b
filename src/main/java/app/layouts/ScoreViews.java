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
 * Lazily builds the views of a finished match: the result text, the countdown under it and the
 * rematch button under that. Each getter creates its view on first use, caches it and adds it to
 * the container once; every view starts GONE.
 */
public final class ScoreViews {
    private final Activity activity;
    private final ConstraintLayout container;
    private final float unitSize;
    private final int margin;       // dp_10
    private final int padding;      // dp_10
    private TextView resultText;
    private TextView countdownText;
    private TextView rematchButton;
    private final int resultTextId;
    private final int countdownTextId;

    public ScoreViews(Activity act, ConstraintLayout container) {
        Intrinsics.checkNotNullParameter(act, "act");
        activity = act;
        this.container = container;
        AppUtils appUtils = AppUtils.INSTANCE;
        unitSize = appUtils.getDensity(act);
        margin = appUtils.dpToPx(unitSize, 10);
        padding = appUtils.dpToPx(unitSize, 10);
        // ids are fixed up front because the views are constrained to each other
        resultTextId = View.generateViewId();
        countdownTextId = View.generateViewId();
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

    /** The match result, centred in the container. */
    public TextView peekResultText() {
        if (resultText == null) {
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, -2);
            params.startToStart = 0;
            params.endToEnd = 0;
            params.topToTop = 0;
            params.bottomToBottom = 0;
            params.leftMargin = margin;
            params.rightMargin = margin;
            resultText = createText(params, resultTextId, 32);
        }
        return resultText;
    }

    /** The seconds left before the next round, under the result text. */
    public TextView peekCountdownText() {
        if (countdownText == null) {
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(-2, -2);
            params.startToStart = 0;
            params.endToEnd = 0;
            params.topToBottom = resultTextId;
            params.topMargin = margin;
            countdownText = createText(params, countdownTextId, 40);
        }
        return countdownText;
    }

    /** The rematch button, under the countdown. */
    public TextView peekRematchButton() {
        if (rematchButton == null) {
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(-2, -2);
            params.startToStart = 0;
            params.endToEnd = 0;
            params.topToBottom = countdownTextId;
            params.topMargin = margin;
            rematchButton = createText(params, 0, 20);
            rematchButton.setBackgroundResource(R.color.button);
            rematchButton.setText(activity.getString(R.string.Rematch));
        }
        return rematchButton;
    }
}
