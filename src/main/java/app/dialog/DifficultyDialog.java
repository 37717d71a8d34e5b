/*
 * Shows a two-choice difficulty picker in a title-less dialog fragment and returns the choice
 * through a callback. onCreate opens a QuizDatabase, builds AppPreferences and reads the display
 * mode. onCreateView then inflates the layout, finds the views, applies theme backgrounds and text
 * colour in updateColors, and sets fonts, captions and tap handlers in styleViews. A tap on either
 * label stores "easy" or "hard" in the difficulty field. sendResult then packs it under the key
 * "DIFF" into a Bundle, which finishWithResult passes to the callback registered with setOnDone
 * before dismissing the dialog.
 */
package app.dialog;

import app.category.DisplayMode;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.core.AppPreferences;
import app.core.AppSettings;
import app.core.QuizDatabase;
import app.core.TypefaceCache;

import com.selnevik.quizPro.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class DifficultyDialog extends DialogFragment {
   public static final Companion Companion = new Companion((DefaultConstructorMarker)null);
   /**
    * Returned both by getDialogTag and by Companion.getTag.
    */
   private static String TAG = "DialogDifficulty";
   private QuizDatabase dataStore;
   public AppPreferences settings;
   private DisplayMode theme = DisplayMode.Original;
   /**
    * Starts as "easy"; the two label handlers set the only other value, "hard". A result Bundle
    * therefore always carries one of these two strings.
    */
   private String difficulty = "easy";
   /**
    * Packed ARGB colour, where -1 is opaque white. updateColors resets it, and both methods apply
    * it to the two labels.
    */
   private int textColor = -1;
   private TextView easyLabel;
   private TextView hardLabel;
   private View rootView;
   private View easyContainer;
   private View hardContainer;
   private View extraContainer;
   /**
    * Receives the result Bundle. It stays null until setOnDone is called; in that case
    * finishWithResult only dismisses.
    */
   private Function1 doneCallback;
   public static final String getDialogTag() {
      return TAG;
   }

   /**
    * Runs after findViews and updateColors. Each step null-checks its view, so a layout lacking an
    * ID simply skips that step. It hides the third option container (8 is View.GONE), re-applies
    * the text colour, sets the medium Roboto typeface, wires the taps and sets the localized
    * captions.
    */
   private final void styleViews() {
      View container = this.extraContainer;
      if (container != null) {
         container.setVisibility(8);
      }

      TextView label = this.easyLabel;
      if (label != null) {
         label.setTextColor(this.textColor);
      }

      label = this.hardLabel;
      if (label != null) {
         label.setTextColor(this.textColor);
      }

      label = this.easyLabel;
      if (label != null) {
         TypefaceCache typefaces = TypefaceCache.INSTANCE;
         Context context = this.requireContext();
         Intrinsics.checkNotNullExpressionValue(context, "requireContext()");
         label.setTypeface(typefaces.getRobotoMediumTypeface(context));
      }

      label = this.hardLabel;
      if (label != null) {
         TypefaceCache typefaces = TypefaceCache.INSTANCE;
         Context context = this.requireContext();
         Intrinsics.checkNotNullExpressionValue(context, "requireContext()");
         label.setTypeface(typefaces.getRobotoMediumTypeface(context));
      }

      label = this.easyLabel;
      if (label != null) {
         // The choice is recorded before sendResult, so the Bundle built there already holds it.
         label.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
               DifficultyDialog.this.difficulty = "easy";
               DifficultyDialog.this.sendResult();
            }
         });
      }

      label = this.hardLabel;
      if (label != null) {
         label.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
               DifficultyDialog.this.difficulty = "hard";
               DifficultyDialog.this.sendResult();
            }
         });
      }

      label = this.easyLabel;
      if (label != null) {
         label.setText(this.getString(R.string.Easy));
      }

      label = this.hardLabel;
      if (label != null) {
         label.setText(this.getString(R.string.Hard));
      }

   }

   /**
    * The callback is invoked before dismiss is requested, so the receiver gets the Bundle while
    * this fragment is still showing.
    */
   public final void finishWithResult(Bundle b) {
      Intrinsics.checkNotNullParameter(b, "b");
      Function1 callback = this.doneCallback;
      if (callback != null) {
         callback.invoke(b);
      }

      this.dismiss();
   }

   /**
    * Must run before updateColors and styleViews, which read these fields. An ID missing from the
    * layout leaves its field null.
    */
   public final void findViews(View view) {
      Intrinsics.checkNotNullParameter(view, "view");
      this.rootView = view.findViewById(R.id.llHolder);
      this.easyLabel = view.findViewById(R.id.txtCat1);
      this.hardLabel = view.findViewById(R.id.txtCat2);
      this.extraContainer = view.findViewById(R.id.llCat3);
      this.easyContainer = view.findViewById(R.id.llCat1);
      this.hardContainer = view.findViewById(R.id.llCat2);
      this.extraContainer = view.findViewById(R.id.llCat3);
   }

   /**
    * Example: after a tap on the hard label, the Bundle holds DIFF = "hard".
    */
   public final void sendResult() {
      Bundle b = new Bundle();
      b.putString("DIFF", this.difficulty);
      this.finishWithResult(b);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // checkNotNull here only guards the field that was just assigned.
      this.dataStore = new QuizDatabase(this.requireContext());
      QuizDatabase database = this.dataStore;
      Intrinsics.checkNotNull(database);
      database.open();
      Context context = this.requireContext();
      Intrinsics.checkNotNullExpressionValue(context, "requireContext()");
      this.setSettings(new AppPreferences(context));
      // Read once at creation; updateColors asks AppSettings.isLightTheme directly instead.
      this.theme = AppSettings.instance.getTheme();
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      Dialog dialog = super.onCreateDialog(savedInstanceState);
      Intrinsics.checkNotNullExpressionValue(dialog, "super.onCreateDialog(savedInstanceState)");
      // Feature 1 is Window.FEATURE_NO_TITLE, so the dialog has no title bar.
      dialog.requestWindowFeature(1);
      return dialog;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Intrinsics.checkNotNullParameter(inflater, "inflater");
      View view = inflater.inflate(R.layout.categories_for_friendmatches, container, false);
      Intrinsics.checkNotNullExpressionValue(view, "view");
      // Views must be found before colours and styles touch them. styleViews runs last and sets
      // the same text colour again.
      this.findViews(view);
      this.updateColors();
      this.styleViews();
      Intrinsics.checkNotNullExpressionValue(view, "view");
      return view;
   }

   public final void setSettings(AppPreferences settings) {
      Intrinsics.checkNotNullParameter(settings, "<set-?>");
      this.settings = settings;
   }

   @Override
   public void show(FragmentManager manager, String tag) {
      Intrinsics.checkNotNullParameter(manager, "manager");
      // Committing the show transaction after the state is saved would throw
      // IllegalStateException. In that case the call is skipped and the dialog does not appear.
      if (!manager.isStateSaved()) {
         super.show(manager, tag);
      }

   }

   /**
    * Replaces any earlier callback; it only takes effect for taps made after this call.
    */
   public final void setOnDone(Function1<? super Bundle, Unit> onDone) {
      Intrinsics.checkNotNullParameter(onDone, "onDone");
      this.doneCallback = onDone;
   }

   /**
    * Light theme gets one gradient and button colour pair, any other theme another. Both option
    * containers share the chosen background, and both labels get white text.
    */
   public final void updateColors() {
      this.textColor = -1;
      int buttonBackground;
      if (AppSettings.instance.isLightTheme()) {
         View root = this.rootView;
         if (root != null) {
            root.setBackgroundResource(R.drawable.lt_gradient_weekly_challenge);
         }

         buttonBackground = R.color.lt_btn_match;
      } else {
         View root = this.rootView;
         if (root != null) {
            root.setBackgroundResource(R.drawable.gradient_question_sheet);
         }

         buttonBackground = R.color.button;
      }

      View container = this.easyContainer;
      if (container != null) {
         container.setBackgroundResource(buttonBackground);
      }

      container = this.hardContainer;
      if (container != null) {
         container.setBackgroundResource(buttonBackground);
      }

      TextView label = this.easyLabel;
      if (label != null) {
         label.setTextColor(this.textColor);
      }

      label = this.hardLabel;
      if (label != null) {
         label.setTextColor(this.textColor);
      }

   }

   public static final class Companion {
      /**
       * Same value as the outer getDialogTag.
       */
      public final String getTag() {
         return DifficultyDialog.getDialogTag();
      }

      private Companion() {
      }

      public Companion(DefaultConstructorMarker $constructor_marker) {
         this();
      }
   }
}
