/*
 * Builds the views of a score board in code inside a ConstraintLayout and hands them out lazily.
 * Each view is created on first request, cached in its field and added to the container when one
 * was given. Where visibility is set, a view starts GONE, so callers decide when it shows.
 * createScoreFlags builds the left flag, the label beside it and the score row together. The two
 * waiting labels, the three full-size digits and the large digit are each built on their own first
 * request. Pixel sizes are converted from dp once, and views find each other through ids generated
 * in the constructor or through R.id.llTopBar.
 */
package app.layouts;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.selnevik.quizPro.R;

import kotlin.jvm.internal.Intrinsics;

import app.core.AppUtils;

public final class ScoreBoardViews {
    private final Activity activity;
    private final ConstraintLayout container;
    /**
     * Screen density from AppUtils; every pixel size below is computed from it once in the
     * constructor, and all are final, so a later density change is not picked up.
     */
    private final float unitSize;
    private final int digitPadding;
    private final int columnWidth;
    private final int textPadding;
    private final int endMargin;
    private final int innerMargin;
    private final int smallMargin;
    private final int tinyMargin;
    private final int hairlineMargin;
    private int flagLeftId;
    private ImageView flagLeftView;
    private TextView largeDigitView;
    private LinearLayoutCompat scoreRow;
    private int scoreRowId;
    private TextView digitOneView;
    private TextView digitTwoView;
    private TextView digitThreeView;
    private TextView rowLeftText;
    private ImageView rowRightImage;
    private TextView topRightLabel;
    private int topRightLabelId;
    private TextView waitingLabelLeft;
    private TextView waitingLabelRight;

    /**
     * act must be non-null, or the Kotlin intrinsic throws; container may be null, in which case
     * views are still created and cached but never attached to any parent.
     */
    public ScoreBoardViews(Activity act, ConstraintLayout container) {
        Intrinsics.checkNotNullParameter(act, "act");
        activity = act;
        this.container = container;
        AppUtils appUtils = AppUtils.INSTANCE;
        unitSize = appUtils.getDensity(act);
        digitPadding = appUtils.dpToPx(unitSize, 50);
        columnWidth = appUtils.dpToPx(unitSize, 40);
        textPadding = appUtils.dpToPx(unitSize, 24);
        endMargin = appUtils.dpToPx(unitSize, 20);
        innerMargin = appUtils.dpToPx(unitSize, 15);
        smallMargin = appUtils.dpToPx(unitSize, 10);
        tinyMargin = appUtils.dpToPx(unitSize, 5);
        hairlineMargin = appUtils.dpToPx(unitSize, 2);
        // ids are fixed up front because the views reference each other
        flagLeftId = View.generateViewId();
        topRightLabelId = View.generateViewId();
        scoreRowId = View.generateViewId();
    }

    private ImageView createFlagImage() {
        ImageView pImageView = new ImageView(activity);
        // Width is the fixed column width and height -1 (MATCH_PARENT) fills the row's height;
        // adjustViewBounds with CENTER_INSIDE lets the flag image shrink to fit without cropping.
        LinearLayoutCompat.LayoutParams params = new LinearLayoutCompat.LayoutParams(columnWidth, -1);
        pImageView.setLayoutParams(params);
        pImageView.setPadding(0, hairlineMargin, 0, hairlineMargin);
        pImageView.setAdjustViewBounds(true);
        pImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return pImageView;
    }

    /**
     * Cell for the score row. No layout params are set here, so the row supplies its defaults when
     * the cell is added. It starts at "0" and GONE, so the row shows only the flag until a caller
     * reveals the cell.
     */
    private TextView createScoreCell() {
        TextView pTextView = new TextView(activity);
        pTextView.setBackgroundResource(R.color.button);
        pTextView.setGravity(Gravity.CENTER);
        pTextView.setPadding(tinyMargin, tinyMargin, tinyMargin, tinyMargin);
        pTextView.setText("0");
        pTextView.setTextColor(ContextCompat.getColor(activity, R.color.GhostWhite));
        pTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        pTextView.setVisibility(View.GONE);
        return pTextView;
    }

    private TextView createDigitView(int value) {
        TextView pTextView = new TextView(activity);
        // A size of 0 by 0 is match-constraint in ConstraintLayout, and all four edges are tied to
        // the parent (id 0), so each digit view fills the whole container. The three digit views
        // therefore overlap, and the one added last draws on top when several are visible.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, 0);
        params.startToStart = 0;
        params.endToEnd = 0;
        params.topToTop = 0;
        params.bottomToBottom = 0;
        pTextView.setLayoutParams(params);
        pTextView.setBackgroundResource(R.color.button);
        pTextView.setGravity(Gravity.CENTER);
        pTextView.setPadding(digitPadding, digitPadding, digitPadding, digitPadding);
        pTextView.setText(String.valueOf(value));
        pTextView.setTextColor(ContextCompat.getColor(activity, R.color.GhostWhite));
        pTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 111);
        pTextView.setVisibility(View.GONE);
        return pTextView;
    }

    /**
     * Builds the three linked views in this order; because their ids already exist, the flag can
     * constrain to the label before the label is added. A second call returns the cached views and
     * adds nothing new.
     */
    public void createScoreFlags() {
        AppUtils.INSTANCE.logDebug("createScoresFlags");
        getFlagLeft();
        getTopRightLabel();
        getScoreRow();
    }

    /**
     * The flag, row and label peek methods never create anything and return null until
     * createScoreFlags has run; the digit peek methods below create their view on first use.
     */
    public ImageView peekFlagLeft() {
        return flagLeftView;
    }

    public ImageView peekFlagRight() {
        return rowRightImage;
    }

    public LinearLayoutCompat peekScoreRow() {
        return scoreRow;
    }

    public TextView peekTopRightLabel() {
        return topRightLabel;
    }

    public TextView peekRowLeftText() {
        return rowLeftText;
    }

    /**
     * Created once and spans the width between the parent edges, less endMargin on each side, just
     * below R.id.llTopBar. Repeat calls return the same view without adding it again.
     */
    public TextView getWaitingLabelLeft() {
        if (waitingLabelLeft != null) {
            TextView textView = waitingLabelLeft;
            Intrinsics.checkNotNull(textView);
            return textView;
        } else {
            TextView pTextView = new TextView(activity);
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, -2);
            params.startToStart = 0;
            params.endToEnd = 0;
            params.topToBottom = R.id.llTopBar;
            params.topMargin = smallMargin;
            params.rightMargin = endMargin;
            params.leftMargin = endMargin;
            pTextView.setLayoutParams(params);
            pTextView.setBackgroundResource(R.color.button);
            pTextView.setGravity(Gravity.CENTER);
            pTextView.setPadding(textPadding, 0, textPadding, 0);
            pTextView.setText(activity.getString(R.string.WaitingForOpponent));
            pTextView.setTextColor(ContextCompat.getColor(activity, R.color.GhostWhite));
            pTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            pTextView.setVisibility(View.GONE);
            waitingLabelLeft = pTextView;
            if (container != null) container.addView(pTextView);
            return pTextView;
        }
    }

    public TextView getWaitingLabelRight() {
        if (waitingLabelRight != null) {
            TextView textView = waitingLabelRight;
            Intrinsics.checkNotNull(textView);
            return textView;
        } else {
            TextView pTextView = new TextView(activity);
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, -2);
            // Fills the horizontal gap between the label and the score row and aligns its top with
            // the label's. The constraints use ids fixed in the constructor, so this label can be
            // built before or after createScoreFlags.
            params.startToEnd = topRightLabelId;
            params.endToStart = scoreRowId;
            params.topToTop = topRightLabelId;
            params.rightMargin = smallMargin;
            params.leftMargin = smallMargin;
            pTextView.setLayoutParams(params);
            pTextView.setBackgroundResource(R.color.button);
            pTextView.setGravity(Gravity.CENTER);
            pTextView.setPadding(textPadding, 0, textPadding, 0);
            pTextView.setText(activity.getString(R.string.WaitingForOpponent));
            pTextView.setTextColor(ContextCompat.getColor(activity, R.color.GhostWhite));
            pTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            pTextView.setVisibility(View.GONE);
            waitingLabelRight = pTextView;
            if (container != null) container.addView(pTextView);
            return pTextView;
        }
    }

    /**
     * Lazily creates and attaches the digit view showing 1; the next two methods do the same for 2
     * and 3, each cached in its own field.
     */
    public TextView peekCenterDigit() {
        if (digitOneView == null) {
            digitOneView = createDigitView(1);
            if (container != null) container.addView(digitOneView);
        }
        return digitOneView;
    }

    public TextView peekSecondaryDigit() {
        if (digitTwoView == null) {
            digitTwoView = createDigitView(2);
            if (container != null) container.addView(digitTwoView);
        }
        return digitTwoView;
    }

    public TextView peekTertiaryDigit() {
        if (digitThreeView == null) {
            digitThreeView = createDigitView(3);
            if (container != null) container.addView(digitThreeView);
        }
        return digitThreeView;
    }

    public TextView peekLargeDigit() {
        if (largeDigitView != null) {
            TextView textView = largeDigitView;
            Intrinsics.checkNotNull(textView);
            return textView;
        } else {
            TextView pTextView = new TextView(activity);
            // Unlike the digit views, the height wraps its content (-2) while the width stretches
            // between the parent edges minus endMargin. Top and bottom tied to the parent centre
            // it vertically, and topMargin nudges it downward.
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, -2);
            params.startToStart = 0;
            params.endToEnd = 0;
            params.topToTop = 0;
            params.bottomToBottom = 0;
            params.topMargin = smallMargin;
            params.leftMargin = endMargin;
            params.rightMargin = endMargin;
            pTextView.setLayoutParams(params);
            pTextView.setBackgroundResource(R.color.button);
            pTextView.setGravity(Gravity.CENTER);
            pTextView.setPadding(digitPadding, digitPadding, digitPadding, digitPadding);
            pTextView.setText("1");
            pTextView.setTextColor(ContextCompat.getColor(activity, R.color.GhostWhite));
            pTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
            pTextView.setVisibility(View.GONE);
            largeDigitView = pTextView;
            if (container != null) container.addView(pTextView);
            return pTextView;
        }
    }

    private ImageView getFlagLeft() {
        if (flagLeftView != null) {
            ImageView imageView = flagLeftView;
            Intrinsics.checkNotNull(imageView);
            return imageView;
        } else {
            ImageView pImageView = new ImageView(activity);
            // Width is the fixed column; height 0 stretches between the label's top and bottom, so
            // the flag is exactly as tall as the label. The flag's end is tied to the label's
            // start and the label's start to the flag's end, which keeps the two side by side.
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(columnWidth, 0);
            params.topToTop = topRightLabelId;
            params.bottomToBottom = topRightLabelId;
            params.startToStart = 0;
            params.endToStart = topRightLabelId;
            AppUtils.INSTANCE.logDebug("bbb SET MARGIN STAET " + endMargin);
            params.setMarginStart(endMargin);
            pImageView.setLayoutParams(params);
            pImageView.setId(flagLeftId);
            pImageView.setPadding(0, hairlineMargin, 0, hairlineMargin);
            pImageView.setAdjustViewBounds(true);
            pImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            flagLeftView = pImageView;
            if (container != null) container.addView(pImageView);
            return pImageView;
        }
    }

    private LinearLayoutCompat getScoreRow() {
        if (scoreRow != null) {
            LinearLayoutCompat linearLayoutCompat = scoreRow;
            Intrinsics.checkNotNull(linearLayoutCompat);
            return linearLayoutCompat;
        } else {
            LinearLayoutCompat pLinearLayoutCompat = new LinearLayoutCompat(activity);
            // Wraps its children and sits at the container's end edge, endMargin in, just below
            // R.id.llTopBar. It is not tied to the flag or the label; only the right waiting label
            // refers to it.
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(-2, -2);
            params.endToEnd = 0;
            params.topToBottom = R.id.llTopBar;
            params.topMargin = tinyMargin;
            params.setMarginEnd(endMargin);
            pLinearLayoutCompat.setLayoutParams(params);
            pLinearLayoutCompat.setId(scoreRowId);
            pLinearLayoutCompat.setGravity(Gravity.CENTER_VERTICAL);
            pLinearLayoutCompat.setPadding(0, hairlineMargin, 0, hairlineMargin);
            pLinearLayoutCompat.setOrientation(LinearLayout.HORIZONTAL);
            scoreRow = pLinearLayoutCompat;
            // The cell is added before the image, so in this horizontal row the score text sits
            // left of the flag. These two fields are assigned only here, which is why
            // peekRowLeftText and peekFlagRight return null until the row exists.
            rowLeftText = createScoreCell();
            rowRightImage = createFlagImage();
            if (scoreRow != null) {
                scoreRow.addView(rowLeftText);
            }
            if (scoreRow != null) {
                scoreRow.addView(rowRightImage);
            }
            if (container != null) container.addView(pLinearLayoutCompat);
            return pLinearLayoutCompat;
        }
    }

    private TextView getTopRightLabel() {
        if (topRightLabel != null) {
            TextView textView = topRightLabel;
            Intrinsics.checkNotNull(textView);
            return textView;
        } else {
            TextView pTextView = new TextView(activity);
            // Placed below R.id.llTopBar and right after the left flag (start to the flag's end),
            // so it appears beside the flag rather than at the right edge; it starts as "1" and
            // GONE.
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(-2, -2);
            params.topToBottom = R.id.llTopBar;
            params.startToEnd = flagLeftId;
            params.topMargin = tinyMargin;
            pTextView.setLayoutParams(params);
            pTextView.setBackgroundResource(R.color.button);
            pTextView.setId(topRightLabelId);
            pTextView.setGravity(Gravity.CENTER);
            pTextView.setPadding(tinyMargin, tinyMargin, tinyMargin, tinyMargin);
            pTextView.setText("1");
            pTextView.setTextColor(ContextCompat.getColor(activity, R.color.GhostWhite));
            pTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            pTextView.setVisibility(View.GONE);
            topRightLabel = pTextView;
            if (container != null) container.addView(pTextView);
            return pTextView;
        }
    }
}
