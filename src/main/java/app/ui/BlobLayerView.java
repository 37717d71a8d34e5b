/*
 * Keeps a list of animated blob images inside a holder RelativeLayout, plus one separate dark
 * blob. addBlobForDifficulty maps a difficulty to a BlobSize. createBlob then builds the ImageView
 * and its pixel size, and addBlob attaches it, fades it in and wraps it in a BlobAnimator stored
 * in blobs. After addBlob and removeLastBlob, every animator is given the current blob count.
 * removeLastBlob and cancelStreakBlobs fade views out and release their animators in the fade
 * callbacks. The holder must exist, found by findHolder or made by createHolder, before any blob
 * is added.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.category.BlobAnimator;
import app.category.ProfileImage;
import app.category.ProgressMeter;
import app.core.AppSettings;
import app.core.AppUtils;

import com.selnevik.quiz.MGame.GameLogic;
import com.selnevik.quizPro.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import kotlin.NotImplementedError;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class BlobLayerView implements BlobLayer {

    /**
     * Shared factory reached as BlobLayerView.Factory; its only job is putting the layer's
     * gradient on any view.
     */
    public static final BlobLayerFactory Factory = new BlobLayerFactory((DefaultConstructorMarker)null);
    /**
     * Screen size in pixels, read once in the constructor and handed to every BlobAnimator.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Opacity for both gradient colours; 255 is fully opaque.
     */
    private final int alpha;
    private int colorStart;
    private int colorEnd;
    private Activity activity;
    /**
     * Animators for the regular blobs in the order they were added, so the last entry is the one
     * removeLastBlob takes. clearBlobs swaps in a new list rather than emptying this one.
     */
    private List blobs;
    /**
     * The dark blob is kept apart from blobs, so it is not counted, not given the blob count and
     * not cleared by clearBlobs; only resetLayer disposes of it.
     */
    private BlobAnimator darkBlob;
    /**
     * Container every blob view is added to. It is null until findHolder finds it or createHolder
     * makes it, and any method that reaches it through checkNotNull throws NullPointerException
     * while it is null.
     */
    private RelativeLayout holder;
    /**
     * Picks the larger drawable set in createBlob.
     */
    private boolean nightMode;

    public BlobLayerView(Activity act, boolean nightMode) {
        Intrinsics.checkNotNullParameter(act, "act");
        this.activity = act;
        this.nightMode = nightMode;
        AppUtils utils = AppUtils.INSTANCE;
        this.screenWidth = utils.getScreenWidth(this.activity);
        this.screenHeight = utils.getScreenHeight(this.activity);
        this.findHolder();
        this.alpha = 255;
        // Both gradient ends get the same colour, so the gradient built from them shows one flat
        // colour.
        this.colorStart = Color.argb(this.alpha, 248, 252, 248);
        this.colorEnd = Color.argb(this.alpha, 248, 252, 248);
        this.blobs = (List) (new ArrayList());
    }

    /**
     * Passes the number of regular blobs to setSpeed on each of them; with four blobs, each gets
     * setSpeed(4). It is run after a blob is added or removed so that every animator sees the new
     * count.
     */
    private final void updateBlobCounts() {
        List list = this.blobs;
        Intrinsics.checkNotNull(list);
        int count = list.size();
        list = this.blobs;
        Intrinsics.checkNotNull(list);
        Iterator iterator = list.iterator();

        while (iterator.hasNext()) {
            BlobAnimator blob = (BlobAnimator) iterator.next();
            blob.setSpeed(count);
        }

    }

    /**
     * Builds a detached ImageView wrapped in a ProfileImage. Type 1 is a regular blob whose
     * drawable and setRank value depend on size and nightMode. Type 2 is the dark blob, and any
     * other type leaves the view without an image. The value given to setRank is the drawable's dp
     * size converted to pixels by dpToPixelsCached.
     */
    private final ProfileImage createBlob(int type, BlobSize size, int streak) {
        ProfileImage image = new ProfileImage();
        ImageView imageView = new ImageView(this.activity);
        image.setAvatarView(imageView);
        imageView = image.getAvatarView();
        Intrinsics.checkNotNull(imageView);
        // MATRIX scaling draws the drawable through the view's image matrix instead of fitting it
        // to the view bounds.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        switch (type) {
            case 1:
                // without a size no image is set
                if (size == null) {
                    break;
                }
                // Night mode uses a drawable one step larger for each size than day mode. Big is
                // blob1 at 220 dp here but blob1_medium at 150 dp below, and so on down to Tiny,
                // which is blob1_tiny at 60 dp here and blob1_supertiny at 40 dp in day mode.
                if (this.nightMode) {
                    switch (size) {
                        case Big:
                            imageView = image.getAvatarView();
                            Intrinsics.checkNotNull(imageView);
                            imageView.setImageResource(R.drawable.blob1);
                            image.setRank(AppUtils.INSTANCE.dpToPixelsCached(this.activity, 220));
                            break;
                        case Medium:
                            imageView = image.getAvatarView();
                            Intrinsics.checkNotNull(imageView);
                            imageView.setImageResource(R.drawable.blob1_medium);
                            image.setRank(AppUtils.INSTANCE.dpToPixelsCached(this.activity, 150));
                            break;
                        case Small:
                            imageView = image.getAvatarView();
                            Intrinsics.checkNotNull(imageView);
                            imageView.setImageResource(R.drawable.blob1_small);
                            image.setRank(AppUtils.INSTANCE.dpToPixelsCached(this.activity, 100));
                            break;
                        case Tiny:
                            imageView = image.getAvatarView();
                            Intrinsics.checkNotNull(imageView);
                            imageView.setImageResource(R.drawable.blob1_tiny);
                            image.setRank(AppUtils.INSTANCE.dpToPixelsCached(this.activity, 60));
                            break;
                    }
                } else {
                    switch (size) {
                        case Big:
                            imageView = image.getAvatarView();
                            Intrinsics.checkNotNull(imageView);
                            imageView.setImageResource(R.drawable.blob1_medium);
                            image.setRank(AppUtils.INSTANCE.dpToPixelsCached(this.activity, 150));
                            break;
                        case Medium:
                            imageView = image.getAvatarView();
                            Intrinsics.checkNotNull(imageView);
                            imageView.setImageResource(R.drawable.blob1_small);
                            image.setRank(AppUtils.INSTANCE.dpToPixelsCached(this.activity, 100));
                            break;
                        case Small:
                            imageView = image.getAvatarView();
                            Intrinsics.checkNotNull(imageView);
                            imageView.setImageResource(R.drawable.blob1_tiny);
                            image.setRank(AppUtils.INSTANCE.dpToPixelsCached(this.activity, 60));
                            break;
                        case Tiny:
                            imageView = image.getAvatarView();
                            Intrinsics.checkNotNull(imageView);
                            imageView.setImageResource(R.drawable.blob1_supertiny);
                            image.setRank(AppUtils.INSTANCE.dpToPixelsCached(this.activity, 40));
                    }
                }
                break;
            // The dark blob has one fixed drawable at 211 dp and ignores size.
            case 2:
                imageView = image.getAvatarView();
                Intrinsics.checkNotNull(imageView);
                imageView.setImageResource(R.drawable.lt_blob_dark);
                image.setRank(AppUtils.INSTANCE.dpToPixelsCached(this.activity, 211));
        }

        return image;
    }

    /**
     * Attaches a new regular blob to holder and fades it in over 15000 ms (15 s). It then tracks
     * the blob in blobs and refreshes the count given to every animator. holder must already be
     * set.
     */
    public final void addBlob(BlobSize size, int streak) {
        ProfileImage image = this.createBlob(1, size, streak);
        ViewGroup holderGroup = this.holder;
        Intrinsics.checkNotNull(holderGroup);
        // Appended as the last child, so it is drawn above the earlier blobs in holder.
        holderGroup.addView(image.getAvatarView());
        FadeHelper fadeHelper = FadeHelper.INSTANCE;
        View view = image.getAvatarView();
        fadeHelper.showWithFadeIn(view, 15000);
        BlobAnimator blob = new BlobAnimator(image, this.screenWidth, this.screenHeight, streak);
        List list = this.blobs;
        Intrinsics.checkNotNull(list);
        list.add(blob);
        this.updateBlobCounts();
    }

    /**
     * Makes a new full-size RelativeLayout with id rlBlobHolder and inserts it at index 0 of
     * viewgroup, so it is drawn beneath all the parent's other children. With a null viewgroup the
     * new holder stays detached. The previous holder reference is overwritten, not removed.
     */
    public void createHolder(ViewGroup viewgroup) {
        (this.holder = new RelativeLayout(this.activity)).setId(R.id.rlBlobHolder);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        if (viewgroup != null) {
            viewgroup.addView(this.holder, 0, params);
        }

    }

    public void onPause() {
    }

    /**
     * Tears the layer down and rebuilds it. It hides, releases and detaches the dark blob, clears
     * the regular blobs and empties the holder. It then replaces the holder with a fresh empty one
     * in the same parent.
     */
    public void resetLayer() {
        ImageView darkView = null;
        if (this.darkBlob != null) {
            ProfileImage darkImage = this.darkBlob.getBlobImage();
            if (darkImage != null) {
                darkView = darkImage.getAvatarView();
            }
        }

        // Set to GONE first so the dark blob disappears at once, before its animator is released
        // and its view removed.
        if (darkView != null) {
            darkView.setVisibility(View.GONE);
        }

        if (this.darkBlob != null) {
            this.darkBlob.release();
        }

        if (this.darkBlob != null) {
            ViewGroup holderGroup = this.holder;
            Intrinsics.checkNotNull(holderGroup);
            BlobAnimator dark = this.darkBlob;
            Intrinsics.checkNotNull(dark);
            ProfileImage darkImage = dark.getBlobImage();

            darkView = darkImage.getAvatarView();
            holderGroup.removeView(darkView);
        }

        // Running removeAllViews after clearBlobs also drops views that are not tracked in blobs.
        // Examples are regular blobs that removeLastBlob or cancelStreakBlobs faded out and left
        // in holder as GONE.
        this.clearBlobs();
        ViewGroup holderGroup = this.holder;
        Intrinsics.checkNotNull(holderGroup);
        holderGroup.removeAllViews();
        // The parent is read before the holder is detached, because getParent returns null once
        // the holder is removed; that parent then receives the replacement holder. If the holder
        // had no ViewGroup parent, the replacement is created detached.
        View holderView = this.holder;
        Intrinsics.checkNotNull(holderView);
        ViewParent parent = holderView.getParent();
        ViewGroup oldParent = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        holderView = this.holder;
        Intrinsics.checkNotNull(holderView);
        parent = holderView.getParent();
        ViewGroup currentParent = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        if (currentParent != null) {
            currentParent.removeView(this.holder);
        }

        this.createHolder(oldParent);
    }

    /**
     * Removes the most recently added regular blob. Its view fades out over 3000 ms and the
     * listener sets it GONE. BlobUpdater releases its animator only when the fade ends, but the
     * blob leaves blobs at once. cancelStreakBlobs then drops other blobs, and the count is
     * refreshed even when the list was empty.
     */
    public void removeLastBlob() {
        List list = this.blobs;
        Intrinsics.checkNotNull(list);
        if (list.size() > 0) {
            list = this.blobs;
            Intrinsics.checkNotNull(list);
            int lastIndex = list.size() - 1;
            list = this.blobs;
            Intrinsics.checkNotNull(list);
            BlobAnimator blob = (BlobAnimator) list.get(lastIndex);
            ProfileImage image = blob.getBlobImage();

            ImageView imageView = image.getAvatarView();

            FadeHelper fadeHelper = FadeHelper.INSTANCE;
            View view = imageView;
            int duration = 3000;
            Function1 onFaded = new BlobUpdater(blob);
            fadeHelper.hideWithFadeOutThen(view, duration, onFaded);
            list = this.blobs;
            Intrinsics.checkNotNull(list);
            // Removed before cancelStreakBlobs runs, so that scan cannot fade and release this
            // same blob a second time.
            list.remove(lastIndex);
            this.cancelStreakBlobs();
        }

        this.updateBlobCounts();
    }

    public void setPaused(boolean paused) {
    }

    /**
     * Counts only regular blobs; the dark blob is not included.
     */
    public int getBlobCount() {
        List list = this.blobs;
        Intrinsics.checkNotNull(list);
        return list.size();
    }

    public void onResume() {
    }

    /**
     * Releases each regular animator and removes its view from holder at once, with no fade, then
     * swaps in a new empty list. Blobs already dropped from the list are not touched here.
     */
    public void clearBlobs() {
        List list = this.blobs;
        Intrinsics.checkNotNull(list);
        Iterator iterator = list.iterator();

        while (iterator.hasNext()) {
            BlobAnimator blob = (BlobAnimator) iterator.next();
            blob.release();
            ViewGroup holderGroup = this.holder;
            Intrinsics.checkNotNull(holderGroup);
            ProfileImage image = blob.getBlobImage();

            ImageView imageView = image.getAvatarView();

            holderGroup.removeView(imageView);
        }

        this.blobs = (List) (new ArrayList());
    }

    public void onDestroy() {
    }

    /**
     * Adds one regular blob sized by difficulty: Easy gives Small, Hard gives Big, and Medium or
     * any other value gives Medium. The guard refuses only when more than 12 blobs exist, so the
     * list can reach 13: with 12 blobs one more is added, and with 13 nothing happens. For
     * example, Easy in day mode becomes Small, which createBlob draws as blob1_tiny at 60 dp.
     */
    public void addBlobForDifficulty(GameLogic.Difficulty diff, int streak) {
        Intrinsics.checkNotNullParameter(diff, "diff");
        List list = this.blobs;
        Intrinsics.checkNotNull(list);
        if (list.size() > 12) {
            return;
        }

        BlobSize size;
        // Case order does not matter in a Java switch; Hard still reaches its own case even though
        // default is written before it.
        switch (diff) {
            case Easy:
                size = BlobSize.Small;
                break;
            case Medium:
                size = BlobSize.Medium;
                break;
            default:
                size = BlobSize.Medium;
                break;
            case Hard:
                size = BlobSize.Big;
        }

        this.addBlob(size, streak);
    }

    public void setLevel(int level) {
    }

    /**
     * Creates the dark blob (type 2, no size, streak 0), adds it above the existing holder
     * children and fades it in over 15 s. It is stored only in darkBlob, so a later call replaces
     * the reference to the earlier one.
     */
    public void addDarkBlob() {
        AppUtils.INSTANCE.logDebug("addDarkBlob");
        ProfileImage image = this.createBlob(2, (BlobSize) null, 0);
        ViewGroup holderGroup = this.holder;
        Intrinsics.checkNotNull(holderGroup);
        holderGroup.addView(image.getAvatarView());
        FadeHelper fadeHelper = FadeHelper.INSTANCE;
        View view = image.getAvatarView();
        fadeHelper.showWithFadeIn(view, 15000);
        this.darkBlob = new BlobAnimator(image, this.screenWidth, this.screenHeight, 0);
    }

    /**
     * Sets holder's background to a new gradient; does nothing while holder is null.
     */
    public void updateBackground() {
        View holderView = this.holder;
        if (holderView != null) {
            holderView.setBackground(this.createGradient());
        }

    }

    public void onTick(int ticks) {
    }

    public void onStateChanged(ProgressMeter state) {
        Intrinsics.checkNotNullParameter(state, "state");
    }

    /**
     * Fades out over 3000 ms, and drops from blobs, every regular blob whose getSize() is 3 or
     * more, releasing each animator once its fade ends. For example, sizes [1, 3, 2, 4] are
     * visited as 4, 2, 3, 1 and leave [1, 2]. It does not refresh the count given to the
     * animators; removeLastBlob does that after calling it.
     */
    public void cancelStreakBlobs() {
        AppUtils utils = AppUtils.INSTANCE;
        List list = this.blobs;
        Intrinsics.checkNotNull(list);
        utils.logDebug("CANCEL STREAK BLOBS " + list.size());
        list = this.blobs;
        Intrinsics.checkNotNull(list);
        List blobList = this.blobs;
        Intrinsics.checkNotNull(blobList);
        // Starting the iterator at size() makes the first previous() return the last entry, and
        // iterator.remove() removes only the entry just returned.
        ListIterator iterator = list.listIterator(blobList.size());

        // walk backwards from the end so entries can be removed on the way
        while (iterator.hasPrevious()) {
            // A fresh ObjectRef for each entry gives each StreakBlobUpdater its own blob; a single
            // shared ref would leave every callback releasing whatever it last held.
            ObjectRef ref = new ObjectRef();
            Object current = iterator.previous();

            ref.element = current;
            utils = AppUtils.INSTANCE;

            utils.logDebug("vvv streak " + ((BlobAnimator) ref.element).getSize());
            if (((BlobAnimator) ref.element).getSize() >= 3) {
                FadeHelper fadeHelper = FadeHelper.INSTANCE;
                ProfileImage image = ((BlobAnimator) ref.element).getBlobImage();

                ImageView imageView = image.getAvatarView();

                View view = imageView;
                int duration = 3000;
                Function1 onFaded = new StreakBlobUpdater(ref);
                fadeHelper.hideWithFadeOutThen(view, duration, onFaded);
                iterator.remove();
            }
        }

    }

    /**
     * Looks the holder up in the activity layout by rlBlobHolder only when none is set yet. If
     * that view is missing or is not a RelativeLayout, holder stays null.
     */
    public void findHolder() {
        if (this.holder == null) {
            View view = this.activity.findViewById(R.id.rlBlobHolder);
            this.holder = view instanceof RelativeLayout ? (RelativeLayout) view : null;
        }

    }

    /**
     * Returns a new drawable on each call, running from bottom-right to top-left between
     * colorStart and colorEnd.
     */
    public final GradientDrawable createGradient() {
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BR_TL, this.getGradientColors());
        return gradient;
    }

    /**
     * A fresh two-element array, start colour first, in the form GradientDrawable takes.
     */
    public final int[] getGradientColors() {
        return new int[]{this.colorStart, this.colorEnd};
    }

    public static final class BlobLayerFactory {

        private BlobLayerFactory() {
        }

        public BlobLayerFactory(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Builds a throwaway BlobLayerView only to take its gradient, which it sets as root's
         * background. The constructor still reads the screen size and searches act for the holder.
         * settings.isPhoneLayout() fills the nightMode argument, which the gradient does not use.
         * A null root throws NullPointerException at checkNotNull.
         */
        public final void applyBackground(Activity act, View root) {
            Intrinsics.checkNotNullParameter(act, "act");
            AppSettings settings = AppSettings.INSTANCE;
            BlobLayerView layerView = new BlobLayerView(act, settings.isPhoneLayout());
            Intrinsics.checkNotNull(root);
            root.setBackground(layerView.createGradient());
        }
    }

}
