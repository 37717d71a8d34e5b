/*
 * Animates a game screen's background: a radial gradient whose outer color drifts one RGB unit at
 * a time toward a target color, plus fading, moving blob images laid over it. A main-looper
 * Handler reruns colorTask every delayMs; each run steps fillColor through stepColor and rebuilds
 * the holder's background. Targets come from onTick (time used), onStateChanged (which pair of
 * colors to alternate between) and toggleColorScheme (switches within that pair once a target is
 * reached). Blob views live in blobHolder and are driven by BlobAnimator instances kept in blobs;
 * onPause, onResume and onDestroy start and stop the color loop.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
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

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public final class BlobBackground implements BlobLayer {
   public static final BlobBackground.Companion companion = new BlobBackground.Companion();
   /**
    * Inner color of every gradient; the outer color is the per-instance fillColor.
    */
   private static int gradientStartColor;
   private static final int GRADIENT_END_COLOR;
   /**
    * RGB triples, red at index 0 and blue at index 2, that loadTargetColors and onTick copy into
    * the target fields.
    */
   private static int[] redRgb;
   private static int[] orangeRgb;
   private static int[] transitionRgb;
   private static int[] blueRgb;
   private static int[] greenRgb;
   private static int[] green2Rgb;
   private Activity activity;
   private RelativeLayout blobHolder;
   private boolean lowPower;
   private boolean stopped;
   private boolean running;
   private Handler handler;
   private boolean lightTheme;
   private boolean useLightBlobs;
   private int screenWidth;
   private int screenHeight;
   private BlobAnimator darkBlob;
   /**
    * The pair that toggleColorScheme alternates between; onStateChanged replaces both.
    */
   private BlobColor primaryColor;
   private BlobColor secondaryColor;
   private BlobColor currentColor;
   /**
    * Color each channel of the current fields moves toward, one unit per stepColor call.
    */
   private int targetRed;
   private int targetGreen;
   private int targetBlue;
   /**
    * Channel values stepColor edits in place; they start away from the targets so the first frames
    * already animate.
    */
   private int currentRed;
   private int currentGreen;
   private int currentBlue;
   /**
    * Outer gradient color last produced by stepColor and read by getGradientColors.
    */
   private int fillColor;
   /**
    * Pause between colorTask runs: 90 ms normally, 40 ms after setPaused(true).
    */
   private int delayMs;
   private Runnable colorTask;
   /**
    * Active blob animators in the order they were added, so the last entry is the newest;
    * removeLastBlob depends on this order.
    */
   private List<BlobAnimator> blobs;

   /**
    * Only sets up state: the color loop does not start until onDestroy, and no blob is added until
    * addSizedBlob or addDarkBlob is called.
    */
   public BlobBackground(Activity act, boolean blobsize) {
      super();
      this.activity = act;
      this.useLightBlobs = blobsize;
      AppUtils appUtils = AppUtils.INSTANCE;
      this.screenWidth = appUtils.getScreenWidth(act);
      this.screenHeight = appUtils.getScreenHeight(this.activity);
      // blobHolder is looked up in the activity's layout here; it stays null if no RelativeLayout
      // with that id exists, and later view calls need it to be set.
      this.findHolder();
      this.currentColor = BlobColor.BLUE;
      this.primaryColor = this.currentColor;
      this.secondaryColor = BlobColor.TRANSITION;
      this.targetRed = 111;
      this.targetGreen = 244;
      this.targetBlue = 244;
      this.currentRed = 60;
      this.currentGreen = 170;
      this.currentBlue = 255;
      // The first gradient uses the blue table directly, before any step has run.
      this.fillColor = Color.argb(255, blueRgb[0], blueRgb[1], blueRgb[2]);
      this.delayMs = 90;
      // Steps the background color and reschedules itself until stopped
      this.colorTask = new Runnable() {
         public void run() {
            // The first run happens synchronously inside onDestroy on the calling thread; later
            // runs come from the main-looper handler.
            BlobBackground.this.setRunning(true);

            try {
               // Returning here still goes through finally, but isStopped() is true there too, so
               // the loop ends without rescheduling.
               if (BlobBackground.this.isStopped()) {
                  return;
               }

               // Three steps per run means up to three channel units of change every delayMs.
               if (BlobBackground.this.isLowPower()) {
                  for (int i = 0; i < 3; ++i) {
                     BlobBackground.this.fillColor = BlobBackground.this.stepColor();
                  }
               } else {
                  for (int i = 0; i < 3; ++i) {
                     BlobBackground.this.fillColor = BlobBackground.this.stepColor();
                  }
               }

               BlobBackground.this.updateBackground();
            } catch (Exception e) {
               e.printStackTrace();
            } finally {
               // Rescheduling sits in finally so an exception from a step or from updateBackground
               // does not end the loop.
               if (!BlobBackground.this.isStopped()) {
                  Handler handler = BlobBackground.this.getHandler();
                  handler.postDelayed(this, (long) BlobBackground.this.delayMs);
               }

            }
         }
      };
      // Starts empty; blobs are added only through addSizedBlob.
      this.blobs = new ArrayList<>();
   }

   // Moves one randomly chosen channel a step toward the target; switches scheme once all channels match
   private final int stepColor() {
      // Picks one channel index; a channel that differs from its target moves one unit only if it
      // is the chosen one, so each call changes at most one channel by 1.
      AppUtils appUtilsCompat = AppUtils.INSTANCE;
      int target = appUtilsCompat.randomInRange(0, 2);
      boolean reachedTarget = true;
      if (this.currentRed != this.targetRed) {
         reachedTarget = false;
         if (target == 0) {
            if (this.targetRed > this.currentRed) {
               this.currentRed = this.currentRed + 1;
            } else {
               this.currentRed = this.currentRed - 1;
            }
         }
      }

      if (this.currentGreen != this.targetGreen) {
         reachedTarget = false;
         if (target == 1) {
            if (this.targetGreen > this.currentGreen) {
               this.currentGreen = this.currentGreen + 1;
            } else {
               this.currentGreen = this.currentGreen - 1;
            }
         }
      }

      // The blue mismatch does not clear reachedTarget; the toggle below is only reached when blue
      // already matches, so in effect all three channels must match.
      if (this.currentBlue != this.targetBlue) {
         if (target == 2) {
            if (this.targetBlue > this.currentBlue) {
               this.currentBlue = this.currentBlue + 1;
            } else {
               this.currentBlue = this.currentBlue - 1;
            }
         }
      } else if (reachedTarget && !this.lowPower) {
         // Example: with current and target both at (130, 249, 202), currentColor BLUE and primary
         // BLUE, the scheme flips to the secondary color and new targets load; in low power mode
         // the targets stay put instead.
         this.toggleColorScheme();
      }

      int color = Color.argb(255, this.currentRed, this.currentGreen, this.currentBlue);
      int threshold;
      if (this.lightTheme) {
         threshold = 35;
      } else {
         threshold = 85;
      }

      // The returned value is the packed color after scaling with the theme threshold (35 or 85),
      // while the current fields keep the unscaled channels for the next step.
      return this.lightTheme ? appUtilsCompat.scaleValue(color, (float) threshold) : appUtilsCompat.scaleIfBelow(color, (float) threshold);
   }

   /**
    * Copies the RGB table of currentColor into the target fields; the current channels are
    * untouched, so the visible color then drifts over many steps rather than jumping.
    */
   private final void loadTargetColors() {
      BlobColor color = this.currentColor;
      switch (color) {
      case RED:
         this.targetRed = redRgb[0];
         this.targetGreen = redRgb[1];
         this.targetBlue = redRgb[2];
         break;
      case ORANGE:
         this.targetRed = orangeRgb[0];
         this.targetGreen = orangeRgb[1];
         this.targetBlue = orangeRgb[2];
         break;
      case TRANSITION:
         this.targetRed = transitionRgb[0];
         this.targetGreen = transitionRgb[1];
         this.targetBlue = transitionRgb[2];
         break;
      case BLUE:
         this.targetRed = blueRgb[0];
         this.targetGreen = blueRgb[1];
         this.targetBlue = blueRgb[2];
         break;
      case GREEN:
         this.targetRed = greenRgb[0];
         this.targetGreen = greenRgb[1];
         this.targetBlue = greenRgb[2];
         break;
      case GREEN2:
         this.targetRed = green2Rgb[0];
         this.targetGreen = green2Rgb[1];
         this.targetBlue = green2Rgb[2];
         break;
      default:
         break;
      }

   }

   /**
    * If currentColor is neither of the pair, for example BLUE after onStateChanged set RED and
    * ORANGE, the switch goes to primaryColor.
    */
   private final void toggleColorScheme() {
      BlobColor current = this.currentColor;
      if (current == this.primaryColor) {
         this.currentColor = this.secondaryColor;
      } else {
         this.currentColor = this.primaryColor;
      }

      this.loadTargetColors();
   }

   /**
    * Each animator is told the total blob count, so this runs after every add or removal.
    */
   private final void notifyBlobCount() {
      int count = this.blobs.size();
      for (BlobAnimator it : this.blobs) {
         it.setSpeed(count);
      }

   }

   // Mode 1 is a regular blob (a streak blob from level 3 on), mode 2 the dark blob
   private final ProfileImage createBlobView(int mode, BlobSize size, int level) {
      // The ImageView is created inside the new ProfileImage, and each branch sets its image
      // resource and a pixel size computed from dp through setRank.
      ProfileImage blobImage = new ProfileImage();
      blobImage.setAvatarView(new ImageView(this.activity));
      ImageView avatarView = blobImage.getAvatarView();
      avatarView.setScaleType(ImageView.ScaleType.MATRIX);
      // Level 3 or more takes priority over size: the streak image at alpha 0.1 and 50 dp,
      // whatever size was requested.
      if (mode == 1 && level >= 3) {
         ImageView streakView = blobImage.getAvatarView();
         streakView.setImageResource(R.drawable.blob_streak);
         View fadedView = blobImage.getAvatarView();
         fadedView.setAlpha(0.1F);
         // Uses the cached dp-to-pixel conversion helper; each branch below stores its own dp size
         // the same way.
         blobImage.setRank(AppUtils.INSTANCE.dpToPixelsCached(this.activity, 50));
      } else if (mode == 1) {
         if (this.useLightBlobs) {
            if (size == BlobSize.Big) {
               ImageView blobView = blobImage.getAvatarView();
               blobView.setImageResource(R.drawable.blob1);
               blobImage.setRank(AppUtils.INSTANCE.dpToPixelsCached(this.activity, 220));
            } else if (size == BlobSize.Medium) {
               ImageView blobView = blobImage.getAvatarView();
               blobView.setImageResource(R.drawable.blob1_medium);
               blobImage.setRank(AppUtils.INSTANCE.dpToPixelsCached(this.activity, 150));
            } else if (size == BlobSize.Small) {
               ImageView blobView = blobImage.getAvatarView();
               blobView.setImageResource(R.drawable.blob1_small);
               blobImage.setRank(AppUtils.INSTANCE.dpToPixelsCached(this.activity, 100));
            } else if (size == BlobSize.Tiny) {
               ImageView blobView = blobImage.getAvatarView();
               blobView.setImageResource(R.drawable.blob1_tiny);
               blobImage.setRank(AppUtils.INSTANCE.dpToPixelsCached(this.activity, 60));
            }
         } else if (size != null) {
            // Without light blobs every size uses the next smaller image
            ImageView blobView;
            switch (size) {
            case Big:
               blobView = blobImage.getAvatarView();
               blobView.setImageResource(R.drawable.blob1_medium);
               blobImage.setRank(AppUtils.INSTANCE.dpToPixelsCached(this.activity, 150));
               break;
            case Medium:
               blobView = blobImage.getAvatarView();
               blobView.setImageResource(R.drawable.blob1_small);
               blobImage.setRank(AppUtils.INSTANCE.dpToPixelsCached(this.activity, 100));
               break;
            case Small:
               blobView = blobImage.getAvatarView();
               blobView.setImageResource(R.drawable.blob1_tiny);
               blobImage.setRank(AppUtils.INSTANCE.dpToPixelsCached(this.activity, 60));
               break;
            case Tiny:
               blobView = blobImage.getAvatarView();
               blobView.setImageResource(R.drawable.blob1_supertiny);
               blobImage.setRank(AppUtils.INSTANCE.dpToPixelsCached(this.activity, 40));
               break;
            default:
               break;
            }
         }

         // Every regular blob ends at alpha 0.5; if size is null and useLightBlobs is false, no
         // image or size is set.
         View fadedView = blobImage.getAvatarView();
         fadedView.setAlpha(0.5F);
      } else if (mode == 2) {
         ImageView darkView = blobImage.getAvatarView();
         darkView.setImageResource(R.drawable.blob_dark);
         blobImage.setRank(AppUtils.INSTANCE.dpToPixelsCached(this.activity, 211));
      }

      return blobImage;
   }

   public final boolean isLowPower() {
      return this.lowPower;
   }

   public final boolean isStopped() {
      return this.stopped;
   }

   public final void setRunning(boolean running) {
      this.running = running;
   }

   /**
    * Setting stopped keeps colorTask from rescheduling; a run already posted still executes once
    * and then ends.
    */
   @Override
   public void onPause() {
      this.stopped = true;
      if (this.blobs != null) {
         for (BlobAnimator it : this.blobs) {
            it.setPaused(true);
         }
      }

   }

   /**
    * Tears down the dark blob and every regular blob, then swaps blobHolder for a new empty holder
    * in the same parent.
    */
   @Override
   public void resetLayer() {
      AppUtils.INSTANCE.logDebug("xxxLIGHT removeAllBlobs");
      ImageView darkView;
      ProfileImage darkImage;
      if (this.darkBlob != null && (darkImage = this.darkBlob.getBlobImage()) != null) {
         darkView = darkImage.getAvatarView();
      } else {
         darkView = null;
      }

      if (darkView != null) {
         darkView.setVisibility(8);
      }

      // The dark blob is hidden, released and removed from the old holder before that holder is
      // discarded.
      if (this.darkBlob != null) {
         this.darkBlob.release();
      }

      if (this.darkBlob != null) {
         this.blobHolder.removeView(this.darkBlob.getBlobImage().getAvatarView());
      }

      this.clearBlobs();
      this.blobHolder.removeAllViews();
      // The parent is captured before the holder is removed, because removeView clears the
      // holder's parent.
      ViewParent holderParent = this.blobHolder.getParent();
      ViewGroup parentGroup = holderParent instanceof ViewGroup ? (ViewGroup) holderParent : null;
      ViewParent currentParent = this.blobHolder.getParent();
      ViewGroup removeFrom = currentParent instanceof ViewGroup ? (ViewGroup) currentParent : null;
      if (removeFrom != null) {
         removeFrom.removeView(this.blobHolder);
      }

      // The new holder goes in at child index 0 of the old parent; if there was no parent it is
      // created but not attached.
      this.createHolder(parentGroup);
   }

   /**
    * Fades the newest blob out over 3000 ms and releases its animator only after the fade; it
    * leaves the list at once, so getBlobCount drops immediately.
    */
   @Override
   public void removeLastBlob() {
      AppUtils appUtils = AppUtils.INSTANCE;
      appUtils.logDebug("REMOVE BLOB  " + this.blobs.size());
      if (this.blobs.size() > 0) {
         int lastIndex = this.blobs.size() - 1;
         final BlobAnimator animator = this.blobs.get(lastIndex);
         FadeHelper.INSTANCE.hideWithFadeOutThen(animator.getBlobImage().getAvatarView(), 3000, new Function1<Object, Unit>() {
            @Override
            public Unit invoke(Object it) {
               animator.release();
               return Unit.INSTANCE;
            }
         });
         this.blobs.remove(lastIndex);
         // Every removal also fades out all streak blobs.
         this.cancelStreakBlobs();
      }

      // Runs even when the list was already empty.
      this.notifyBlobCount();
   }

   @Override
   public void addBlobForDifficulty(GameLogic.Difficulty diff, int level) {
      // The check is strictly greater than 12, so blobs can reach 13 entries before further calls
      // do nothing.
      if (this.blobs.size() > 12) {
         return;
      }

      // Easy gives Small, Hard gives Big, any other difficulty keeps Medium.
      BlobSize size = BlobSize.Medium;
      switch (diff) {
      case Easy:
         size = BlobSize.Small;
         break;
      case Hard:
         size = BlobSize.Big;
         break;
      default:
         break;
      }

      this.addSizedBlob(size, level);
   }

   /**
    * Adds the view to blobHolder, fades it in over 15000 ms, stores the animator last in blobs and
    * informs all animators of the new count.
    */
   public final void addSizedBlob(BlobSize size, int level) {
      ProfileImage blobImage = this.createBlobView(1, size, level);
      this.blobHolder.addView(blobImage.getAvatarView());
      FadeHelper.INSTANCE.showWithFadeIn(blobImage.getAvatarView(), 15000);
      BlobAnimator animator = new BlobAnimator(blobImage, this.screenWidth, this.screenHeight, level);
      this.blobs.add(animator);
      this.notifyBlobCount();
   }

   /**
    * The flag passed here becomes lowPower: true shortens the delay to 40 ms, which blocks scheme
    * toggling in stepColor, and sets targets at once.
    */
   @Override
   public void setPaused(boolean lowpower) {
      this.lowPower = lowpower;
      if (lowpower) {
         this.delayMs = 40;
         // 100 seconds is below the 120 s threshold, so this selects the green2 target.
         this.onTick(100);
         // One immediate step and redraw, so the change shows without waiting for the next
         // scheduled run.
         this.fillColor = this.stepColor();
         this.updateBackground();
      } else {
         this.delayMs = 90;
      }

   }

   /**
    * Takes effect at the next reschedule, since the delay is read in colorTask's finally block.
    */
   public void setDelayMs(int delayMs) {
      this.delayMs = delayMs;
   }

   // The dark layer has no level-dependent look.
   @Override
   public void setLevel(int level) {
   }

   /**
    * The dark blob is held in darkBlob, not in blobs, so it does not count toward getBlobCount or
    * the 12-blob cap.
    */
   @Override
   public void addDarkBlob() {
      AppUtils.INSTANCE.logDebug("addDarkBlob");
      ProfileImage blobImage = this.createBlobView(2, null, 0);
      this.blobHolder.addView(blobImage.getAvatarView());
      FadeHelper.INSTANCE.showWithFadeIn(blobImage.getAvatarView(), 15000);
      this.darkBlob = new BlobAnimator(blobImage, this.screenWidth, this.screenHeight, 0);
   }

   /**
    * A new GradientDrawable is built on every call, using the current fillColor.
    */
   @Override
   public void updateBackground() {
      View holderView = this.blobHolder;
      holderView.setBackground(this.createGradient());
   }

   @Override
   public int getBlobCount() {
      return this.blobs.size();
   }

   /**
    * Restarts only after onPause set stopped; a second call without a pause between returns here.
    */
   @Override
   public void onResume() {
      AppUtils appUtils = AppUtils.INSTANCE;
      appUtils.logDebug("Background TRY resume");
      if (!this.stopped) {
         return;
      }

      appUtils.logDebug("Background resume SUCCESS");
      this.stopped = false;
      // Pending runs are removed from the old handler before onDestroy replaces it, so two loops
      // never run at once.
      if (this.handler != null) {
         this.handler.removeCallbacks(this.colorTask);
      }
      // onDestroy reads the theme, creates a new handler and runs colorTask once, which restarts
      // the loop.
      this.onDestroy();
      if (this.blobs != null) {
         for (BlobAnimator it : this.blobs) {
            it.setPaused(false);
            it.start();
         }
      }

   }

   /**
    * Picks targets by the share of a 1200 s span: 960 s or more red, 720 orange, 480 transition,
    * 240 blue, 120 green, below that green2. Example: 500 s is at least 480 but under 720, so
    * transition.
    */
   @Override
   public void onTick(int usedSeconds) {
      if ((double) usedSeconds >= 0.8D * (double) 1200) {
         this.targetRed = redRgb[0];
         this.targetGreen = redRgb[1];
         this.targetBlue = redRgb[2];
      } else if ((double) usedSeconds >= 0.6D * (double) 1200) {
         this.targetRed = orangeRgb[0];
         this.targetGreen = orangeRgb[1];
         this.targetBlue = orangeRgb[2];
      } else if ((double) usedSeconds >= 0.4D * (double) 1200) {
         this.targetRed = transitionRgb[0];
         this.targetGreen = transitionRgb[1];
         this.targetBlue = transitionRgb[2];
      } else if ((double) usedSeconds >= 0.2D * (double) 1200) {
         this.targetRed = blueRgb[0];
         this.targetGreen = blueRgb[1];
         this.targetBlue = blueRgb[2];
      } else if ((double) usedSeconds >= 0.1D * (double) 1200) {
         this.targetRed = greenRgb[0];
         this.targetGreen = greenRgb[1];
         this.targetBlue = greenRgb[2];
      } else {
         this.targetRed = green2Rgb[0];
         this.targetGreen = green2Rgb[1];
         this.targetBlue = green2Rgb[2];
      }

   }

   /**
    * Releases, hides and detaches every regular blob without fading; the dark blob is left alone.
    */
   @Override
   public void clearBlobs() {
      for (BlobAnimator it : this.blobs) {
         it.release();
         ImageView blobView = it.getBlobImage().getAvatarView();
         if (blobView != null) {
            blobView.setVisibility(8);
         }

         this.blobHolder.removeView(it.getBlobImage().getAvatarView());
      }

      // A new list replaces the old one rather than clearing it in place.
      this.blobs = new ArrayList<>();
   }

   /**
    * Below a third of the range the pair is red and orange, from two thirds up green2 and green,
    * otherwise blue and transition.
    */
   @Override
   public void onStateChanged(ProgressMeter state) {
      if (state.isInRange(0.0F, 0.33F)) {
         this.primaryColor = BlobColor.RED;
         this.secondaryColor = BlobColor.ORANGE;
      } else if (state.isInRange(0.66F, 1.0F)) {
         this.primaryColor = BlobColor.GREEN2;
         this.secondaryColor = BlobColor.GREEN;
      } else {
         this.primaryColor = BlobColor.BLUE;
         this.secondaryColor = BlobColor.TRANSITION;
      }

      // Targets follow currentColor, which may still belong to the old pair; it joins the new pair
      // only at the next toggle.
      this.loadTargetColors();
   }

   /**
    * Starts the color loop: reads the theme flag used for stepColor's threshold, then runs
    * colorTask directly.
    */
   @Override
   public void onDestroy() {
      AppUtils appUtils = AppUtils.INSTANCE;
      appUtils.logDebug("startColorChange");
      this.lightTheme = appUtils.isNightMode(this.activity);
      // Posting to the main looper keeps later runs on the UI thread, where the holder's
      // background is changed.
      this.handler = new Handler(Looper.getMainLooper());
      this.colorTask.run();
   }

   /**
    * Builds a full-size holder (-1 is MATCH_PARENT) and puts it at child index 0 so it is drawn
    * behind the parent's other children.
    */
   public void createHolder(ViewGroup rlGame) {
      this.blobHolder = new RelativeLayout(this.activity);
      this.blobHolder.setId(R.id.rlBlobHolder);
      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -1);
      if (rlGame != null) {
         rlGame.addView(this.blobHolder, 0, lp);
      }

   }

   /**
    * Walks blobs with an iterator so matching entries can be removed during the pass.
    */
   public void cancelStreakBlobs() {
      AppUtils appUtils = AppUtils.INSTANCE;
      appUtils.logDebug("CANCEL STREAK BLOBS " + this.blobs.size());
      ListIterator<BlobAnimator> iter = this.blobs.listIterator(0);

      while (iter.hasNext()) {
         final BlobAnimator animator = iter.next();
         AppUtils.INSTANCE.logDebug("vvv streak " + animator.getSize());
         // Animators whose getSize() is 3 or more fade out over 3000 ms and are released after the
         // fade; they leave the list at once.
         if (animator.getSize() >= 3) {
            FadeHelper.INSTANCE.hideWithFadeOutThen(animator.getBlobImage().getAvatarView(), 3000, new Function1<Object, Unit>() {
               @Override
               public Unit invoke(Object it) {
                  animator.release();
                  return Unit.INSTANCE;
               }
            });
            iter.remove();
         }
      }

   }

   /**
    * Only looks the holder up while it is null, so a holder made by createHolder is not replaced.
    */
   public void findHolder() {
      if (this.blobHolder == null) {
         View holderView = this.activity.findViewById(R.id.rlBlobHolder);
         this.blobHolder = holderView instanceof RelativeLayout ? (RelativeLayout) holderView : null;
      }

   }

   /**
    * The gradient is radial (type 1), centered mid-width at 1.5 times the height, below the bottom
    * edge, with a radius of 2.6 times the larger screen side, so only the inner part of the blend
    * shows.
    */
   public final GradientDrawable createGradient() {
      GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.BR_TL, this.getGradientColors());
      drawable.setGradientType(1);
      drawable.setGradientCenter(0.5F, 1.5F);
      drawable.setGradientRadius(AppUtils.INSTANCE.getLargerScreenSide(this.activity) * 2.6F);
      return drawable;
   }

   /**
    * The dark start color is always first, so fillColor sets the outer color.
    */
   public final int[] getGradientColors() {
      return new int[]{gradientStartColor, this.fillColor};
   }

   public final Handler getHandler() {
      return this.handler;
   }

   static {
      // Values are packed with full alpha; the tables below are the targets the color steps move
      // toward.
      gradientStartColor = Color.argb(255, 0, 22, 30);
      GRADIENT_END_COLOR = Color.argb(255, 120, 255, 204);
      redRgb = new int[]{255, 1, 1};
      orangeRgb = new int[]{241, 187, 58};
      transitionRgb = new int[]{114, 231, 255};
      blueRgb = new int[]{130, 249, 202};
      greenRgb = new int[]{11, 255, 118};
      green2Rgb = new int[]{130, 255, 11};
   }

   public static final class Companion {
      private Companion() {
      }

      /**
       * Builds a throwaway instance only for its gradient; no loop runs, so the background keeps
       * the initial blue fillColor.
       */
      public final void applyBackground(Activity act, View root) {
         BlobBackground background = new BlobBackground(act, AppSettings.instance.isPhoneLayout());
         root.setBackground(background.createGradient());
      }
   }

   /**
    * Color schemes the background alternates between; loadTargetColors maps each to its RGB table.
    */
   public static enum BlobColor {
      RED,
      ORANGE,
      TRANSITION,
      BLUE,
      GREEN,
      GREEN2;
   }
}
