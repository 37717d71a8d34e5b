/*
 * Lets the user set three offline-match preferences: whether categories are used, whether
 * difficulty is used, and how many questions a match has. onCreate builds AppPreferences, opens a
 * QuizDatabase and records the display mode. onCreateView inflates the layout, finds the views,
 * binds the controls to the stored values and then applies theme colours. Each checkbox row flips
 * its boolean preference on tap and swaps its icon through updateCheckIcon. The seek bar's 0–34
 * progress is bucketed into seven question counts by progressToQuestionCount and written to
 * preferences on every change. questionCountToProgress maps a saved count back to a slider
 * position.
 */
package app.dialog;

import app.category.DisplayMode;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.core.AppPreferences;
import app.core.AppSettings;
import app.core.AppUtils;
import app.core.QuizDatabase;

import com.selnevik.quizPro.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class OfflineMatchesSettingsDialog extends DialogFragment {
   public static final Companion Companion = new Companion((DefaultConstructorMarker)null);
   private static String TAG = "SettingsOfflineMatchesDialog";
   /**
    * Compared against DisplayMode.Light to choose icons. It stays Original until onCreate reads
    * the current mode.
    */
   private DisplayMode theme = DisplayMode.Original;
   private QuizDatabase dataStore;
   private AppPreferences settings;
   private View categoriesRow;
   private ImageView categoriesCheck;
   private TextView categoriesLabel;
   private View difficultyRow;
   private ImageView difficultyCheck;
   private TextView difficultyLabel;
   private View questionsRow;
   private TextView questionsLabel;
   private TextView questionsValue;
   private View rootView;
   public static final String getDialogTag() {
      return TAG;
   }

   /**
    * Light mode uses the gray icon pair and every other mode the white pair; on picks the checked
    * image of the pair.
    */
   private final void updateCheckIcon(boolean on, ImageView image) {
      if (this.theme == DisplayMode.Light) {
         if (on) {
            image.setImageResource(R.drawable.chk_gray_checked);
         } else {
            image.setImageResource(R.drawable.chk_gray_unchecked);
         }
      } else if (on) {
         image.setImageResource(R.drawable.chk_white_checked);
      } else {
         image.setImageResource(R.drawable.chk_white_unchecked);
      }

   }

   /**
    * Needs non-null settings: the initial flag reads tolerate null, but the seek bar setup and
    * both tap handlers call checkNotNull and throw NullPointerException. It also needs both check
    * images and the seek bar in the layout.
    */
   private final void bindControls(View view) {
      AppPreferences prefs = this.settings;
      // With no settings, the box starts unchecked.
      boolean useCategories = prefs != null && prefs.isUseOfflineCategories();

      ImageView checkImage = this.categoriesCheck;
      Intrinsics.checkNotNull(checkImage);
      this.updateCheckIcon(useCategories, checkImage);
      View row = this.categoriesRow;
      if (row != null) {
         // Flips the stored flag read at tap time rather than trusting the icon, then redraws the
         // icon from the new value.
         row.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
               AppPreferences current = OfflineMatchesSettingsDialog.this.settings;
               Intrinsics.checkNotNull(current);
               boolean on = !current.isUseOfflineCategories();
               AppUtils.INSTANCE.logDebug("aaa ON CLICK llChkCategories " + on);
               current = OfflineMatchesSettingsDialog.this.settings;
               if (current != null) {
                  current.setUseOfflineCategories(on);
               }

               ImageView image = OfflineMatchesSettingsDialog.this.categoriesCheck;
               Intrinsics.checkNotNull(image);
               OfflineMatchesSettingsDialog.this.updateCheckIcon(on, image);
            }
         });
      }

      SeekBar seekBar = (SeekBar)view.findViewById(R.id.seekBarNrQuestions);
      // Max 34 gives 35 positions: seven bands of five, one band per selectable question count.
      seekBar.setMax(34);
      prefs = this.settings;
      Intrinsics.checkNotNull(prefs);
      // Example: a stored 10 shows the label "10" and sets progress 18, inside the 15–19 band that
      // maps back to 10.
      int currNumber = prefs.getNumberOfQuestions();
      TextView valueView = this.questionsValue;
      if (valueView != null) {
         valueView.setText((CharSequence)String.valueOf(currNumber));
      }

      AppUtils.INSTANCE.logDebug("]]]]currNumber " + currNumber);
      AppUtils.INSTANCE.logDebug("]]]currNumber getSeekBarProgressByNrQ(currNumber)" + this.questionCountToProgress(currNumber));
      // The listener is attached only after this call, so placing the thumb does not fire
      // onProgressChanged or rewrite the stored count.
      seekBar.setProgress(this.questionCountToProgress(currNumber));
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Intrinsics.checkNotNullParameter(seekBar, "seekBar");
            int currentNumberOfQuestions = OfflineMatchesSettingsDialog.this.progressToQuestionCount(progress);
            AppPreferences current = OfflineMatchesSettingsDialog.this.getSettings();
            if (current != null) {
               current.setNumberOfQuestions(currentNumberOfQuestions);
            }

            TextView output = OfflineMatchesSettingsDialog.this.getQuestionsValue();
            if (output != null) {
               output.setText((CharSequence)String.valueOf(currentNumberOfQuestions));
            }

            AppUtils.INSTANCE.logDebug("onProgressChanged " + currentNumberOfQuestions);
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {
            Intrinsics.checkNotNullParameter(seekBar, "seekBar");
         }

         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {
            Intrinsics.checkNotNullParameter(seekBar, "seekBar");
         }
      });
      Intrinsics.checkNotNullExpressionValue(seekBar, "seekBar");
      // The seek bar is tinted here, inside bindControls; updateColors does not touch it.
      this.tintSeekBar(seekBar);
      prefs = this.settings;
      boolean useDifficulty = prefs != null && prefs.isUseDiffInfoMatches();

      checkImage = this.difficultyCheck;
      Intrinsics.checkNotNull(checkImage);
      this.updateCheckIcon(useDifficulty, checkImage);
      row = this.difficultyRow;
      if (row != null) {
         // Same flip-and-redraw pattern as the categories row, applied to the difficulty flag.
         row.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
               AppUtils.INSTANCE.logDebug("aaa ON CLICK llChkDifficulty");
               AppPreferences current = OfflineMatchesSettingsDialog.this.settings;
               Intrinsics.checkNotNull(current);
               boolean on = !current.isUseDiffInfoMatches();
               current = OfflineMatchesSettingsDialog.this.settings;
               if (current != null) {
                  current.setUseDiffInfoMatches(on);
               }

               ImageView image = OfflineMatchesSettingsDialog.this.difficultyCheck;
               Intrinsics.checkNotNull(image);
               OfflineMatchesSettingsDialog.this.updateCheckIcon(on, image);
            }
         });
      }

   }

   /**
    * onCreateView calls this before bindControls and updateColors, which use these fields.
    */
   public final void findViews(View view) {
      Intrinsics.checkNotNullParameter(view, "view");
      this.categoriesRow = view.findViewById(R.id.llChkCategories);
      this.categoriesLabel = (TextView)view.findViewById(R.id.txtChkCategories);
      this.categoriesCheck = (ImageView)view.findViewById(R.id.imgChkCategories);
      this.difficultyRow = view.findViewById(R.id.llChkUseDifficulty);
      this.difficultyLabel = (TextView)view.findViewById(R.id.txtChkUseDifficulty);
      this.difficultyCheck = (ImageView)view.findViewById(R.id.imgChkUseDifficulty);
      this.questionsRow = view.findViewById(R.id.llNrOfQuestions);
      this.questionsLabel = (TextView)view.findViewById(R.id.txtNrOfQuestions);
      this.questionsValue = (TextView)view.findViewById(R.id.txtSeekbarOutputNrQ);
      this.rootView = view.findViewById(R.id.mainll1);
   }

   public final AppPreferences getSettings() {
      return this.settings;
   }

   /**
    * Splits progress into bands of five: 0–4→3, 5–9→5, 10–14→8, 15–19→10, 20–24→15, 25–29→20,
    * 30–34→25. Any value outside 0–34 yields 12, which the slider cannot produce while its max is
    * 34.
    */
   public final int progressToQuestionCount(int progress) {
      byte count;
      switch(progress) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
         count = 3;
         break;
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
         count = 5;
         break;
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
         count = 8;
         break;
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
         count = 10;
         break;
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
         count = 15;
         break;
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
         count = 20;
         break;
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
         count = 25;
         break;
      default:
         count = 12;
      }

      return count;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Context context = this.getContext();
      this.settings = context != null ? new AppPreferences(context) : null;
      QuizDatabase database = new QuizDatabase(this.getContext());
      this.dataStore = database;
      database.open();
      // Read before the view exists, so updateCheckIcon in bindControls already sees the current
      // mode.
      this.theme = AppSettings.instance.getTheme();
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      Dialog dialog = super.onCreateDialog(savedInstanceState);
      Intrinsics.checkNotNullExpressionValue(dialog, "super.onCreateDialog(savedInstanceState)");
      dialog.requestWindowFeature(1);
      return dialog;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Intrinsics.checkNotNullParameter(inflater, "inflater");
      View view = inflater.inflate(R.layout.dialog_settings_offlinematches, container, false);
      Intrinsics.checkNotNullExpressionValue(view, "view");
      this.findViews(view);
      Intrinsics.checkNotNullExpressionValue(view, "view");
      // Must follow findViews. updateColors afterwards changes only the background and text
      // colours.
      this.bindControls(view);
      this.updateColors();
      Intrinsics.checkNotNullExpressionValue(view, "view");
      return view;
   }

   /**
    * Maps a saved count to a position inside its band, e.g. 5→8, 10→18, 15→23, 20→28, 25→33, and
    * 3→3. Any other count, such as 8 or 12, gives 13, which progressToQuestionCount turns into 8.
    */
   public final int questionCountToProgress(int questions) {
      byte progress;
      switch(questions) {
      case 3:
         progress = 3;
         break;
      case 5:
         progress = 8;
         break;
      case 10:
         progress = 18;
         break;
      case 15:
         progress = 23;
         break;
      case 20:
         progress = 28;
         break;
      case 25:
         progress = 33;
         break;
      default:
         progress = 13;
      }

      return progress;
   }

   public final TextView getQuestionsValue() {
      return this.questionsValue;
   }

   /**
    * Both themes share the same track background tint; only the progress and thumb colours differ.
    * SRC_ATOP paints the colour over the drawable's own pixels, keeping its shape and
    * transparency.
    */
   public final void tintSeekBar(SeekBar seekBar) {
      Intrinsics.checkNotNullParameter(seekBar, "seekBar");
      int colorButtonCheckMarkAndKnob;
      int colorProgress;
      int colorBGTint;
      if (AppSettings.instance.isLightTheme()) {
         colorButtonCheckMarkAndKnob = Color.parseColor("#ed8466");
         colorProgress = Color.parseColor("#ed8466");
         colorBGTint = Color.parseColor("#fdd6c9");
      } else {
         colorButtonCheckMarkAndKnob = Color.parseColor("#fbfdfd");
         colorProgress = Color.parseColor("#fbfdfd");
         colorBGTint = Color.parseColor("#fdd6c9");
      }

      ColorStateList backgroundTint = ColorStateList.valueOf(colorBGTint);
      Intrinsics.checkNotNullExpressionValue(backgroundTint, "valueOf(colorBGTint)");
      PorterDuffColorFilter progressColorFilter = new PorterDuffColorFilter(colorProgress, PorterDuff.Mode.SRC_ATOP);
      PorterDuffColorFilter knobColorFilter = new PorterDuffColorFilter(colorButtonCheckMarkAndKnob, PorterDuff.Mode.SRC_ATOP);
      seekBar.setProgressBackgroundTintList(backgroundTint);
      seekBar.getProgressDrawable().setColorFilter(progressColorFilter);
      seekBar.getThumb().setColorFilter(knobColorFilter);
   }

   @Override
   public void show(FragmentManager manager, String tag) {
      Intrinsics.checkNotNullParameter(manager, "manager");
      if (!manager.isStateSaved()) {
         super.show(manager, tag);
      }

   }

   /**
    * Light theme reads the text colour from resources, while any other theme uses -1, opaque
    * white. The same colour goes to the three labels and to the value text.
    */
   public final void updateColors() {
      int textColor;
      if (AppSettings.instance.isLightTheme()) {
         View root = this.rootView;
         if (root != null) {
            root.setBackgroundResource(R.drawable.lt_gradient_weekly_challenge);
         }

         textColor = ContextCompat.getColor(this.requireContext(), R.color.lt_text_question);
      } else {
         View root = this.rootView;
         if (root != null) {
            root.setBackgroundResource(R.drawable.gradient_question_sheet);
         }

         textColor = -1;
      }

      TextView label = this.categoriesLabel;
      if (label != null) {
         label.setTextColor(textColor);
      }

      label = this.difficultyLabel;
      if (label != null) {
         label.setTextColor(textColor);
      }

      label = this.questionsLabel;
      if (label != null) {
         label.setTextColor(textColor);
      }

      label = this.questionsValue;
      if (label != null) {
         label.setTextColor(textColor);
      }

   }

   public static final class Companion {
      public final String getTag() {
         return OfflineMatchesSettingsDialog.getDialogTag();
      }

      private Companion() {
      }

      public Companion(DefaultConstructorMarker $constructor_marker) {
         this();
      }
   }
}
