/*
 * Shows an image's attribution and licence in a title-less dialog with an OK button and a tappable
 * licence line. Callers pass the three strings through setLicence before the view is created.
 * onCreateView then finds the views, binds the strings, sets backgrounds, wires the OK button and
 * the link, and applies a theme-dependent typeface, in that order. Pressing OK builds a Bundle
 * with "ondone" set to true and finishes through finishWithResult. Tapping the link opens
 * licenceUrl with an ACTION_VIEW intent, but only when AppUtils.isValidString accepts it.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.core.AppPreferences;
import app.core.AppSettings;
import app.core.AppUtils;
import app.core.TypefaceCache;
import app.ui.PressFeedbackListener;

import com.selnevik.quizPro.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ImgLicenceDialog extends DialogFragment {
   public static final Companion Companion = new Companion((DefaultConstructorMarker)null);
   private static String TAG = "DialogImgLicence";
   private AppPreferences settings;
   /**
    * Empty defaults let bindData run even when setLicence was never called.
    */
   private String attributor = "";
   private String licenceText = "";
   /**
    * Also decides, in bindData, whether the link text is underlined.
    */
   private String licenceUrl = "";
   private TextView okButton;
   private View holder;
   private TextView licenceTitle;
   private TextView licenceLinkView;
   private TextView attributionText;
   private TextView headerText;
   private Function1 doneCallback;
   public static final String getDialogTag() {
      return TAG;
   }

   private final void initEmpty() {
   }

   /**
    * Invokes doneCallback when it is non-null, then dismisses the dialog.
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
    * A missing ID yields null. The later null checks tolerate that, except setupOkButton, which
    * needs okButton, and bindData, which needs licenceLinkView when the URL is valid.
    */
   public final void findViews(View view) {
      Intrinsics.checkNotNullParameter(view, "view");
      this.holder = view.findViewById(R.id.llHolder);
      this.okButton = (TextView)view.findViewById(R.id.btnOK);
      this.licenceTitle = (TextView)view.findViewById(R.id.txtLicenceTitle);
      this.licenceLinkView = (TextView)view.findViewById(R.id.txtLicenceLink);
      this.attributionText = (TextView)view.findViewById(R.id.txtAttributee);
      this.headerText = (TextView)view.findViewById(R.id.txtHeader);
   }

   /**
    * The Bundle carries a single boolean, "ondone" = true.
    */
   public final void finishWithDone() {
      Bundle b = new Bundle();
      b.putBoolean("ondone", true);
      this.finishWithResult(b);
   }

   /**
    * Requires okButton: checkNotNull throws NullPointerException when the layout lacks it. The OK
    * action is attached as a touch listener, not a click listener.
    */
   public final void setupOkButton() {
      View button = this.okButton;
      if (button != null) {
         button.setBackgroundResource(R.color.btnok_bg);
      }

      button = this.okButton;
      Intrinsics.checkNotNull(button);

      // Closes the dialog when the OK button is pressed
      final class FinishOnPress extends Lambda implements Function1 {
         /**
          * Arity 1 matches Function1; the argument passed in is ignored.
          */
         FinishOnPress() {
            super(1);
         }

         public final void handle(Object it) {
            ImgLicenceDialog.this.finishWithDone();
         }

         @Override
         public Object invoke(Object it) {
            this.handle(it);
            return Unit.INSTANCE;
         }
      }

      // PressFeedbackListener gets the finishing lambda plus two colour resources.
      button.setOnTouchListener(new PressFeedbackListener(new FinishOnPress(), R.color.btnok_bg, R.color.color_red_btn_start2_pressed));
      button = this.licenceLinkView;
      if (button != null) {
         button.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
               // The URL is rechecked at tap time, so a URL that isValidString rejects makes the
               // tap do nothing.
               if (AppUtils.INSTANCE.isValidString(ImgLicenceDialog.this.licenceUrl)) {
                  ImgLicenceDialog.this.openLink(ImgLicenceDialog.this.licenceUrl);
               }
            }
         });
      }

   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Context context = this.getContext();
      // settings stays null when the fragment has no context at this point.
      this.settings = context != null ? new AppPreferences(context) : null;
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
      View view = inflater.inflate(R.layout.dialog_img_licence, container, false);
      // Root background; applyBackground later gives the inner holder its own.
      view.setBackgroundResource(R.color.question_sheet);
      Intrinsics.checkNotNullExpressionValue(view, "view");
      this.findViews(view);
      // Must follow findViews because it writes into the found views. setLicence has to be called
      // before this point, or the empty defaults are shown.
      this.bindData();
      this.initEmpty();
      this.applyBackground();
      this.setupOkButton();
      this.applyTypeface();
      Intrinsics.checkNotNullExpressionValue(view, "view");
      return view;
   }

   /**
    * Only stores the strings; they reach the screen when onCreateView calls bindData. Calling this
    * after the view exists changes nothing visible.
    */
   public final void setLicence(String attributor, String licenceText, String licenceLink) {
      Intrinsics.checkNotNullParameter(attributor, "attributor");
      Intrinsics.checkNotNullParameter(licenceText, "licenceText");
      Intrinsics.checkNotNullParameter(licenceLink, "licenceLink");
      this.attributor = attributor;
      this.licenceText = licenceText;
      this.licenceUrl = licenceLink;
   }

   /**
    * Example: a licence text accepted by isValidString and a valid URL give a titled, underlined
    * link line. A rejected licence text hides both the title and the link view (8 is View.GONE).
    */
   public final void bindData() {
      TextView textView = this.attributionText;
      if (textView != null) {
         textView.setText((CharSequence)this.attributor);
      }

      if (AppUtils.INSTANCE.isValidString(this.licenceText)) {
         // The localized title gets a colon appended. When isEnglishOutsideAmericas returns false,
         // it is replaced by the fixed string "License:".
         String title = this.requireContext().getString(R.string.Licence) + ":";
         if (!AppSettings.instance.isEnglishOutsideAmericas()) {
            title = "License:";
         }

         textView = this.licenceTitle;
         if (textView != null) {
            textView.setText((CharSequence)title);
         }

         textView = this.licenceLinkView;
         if (textView != null) {
            textView.setText((CharSequence)this.licenceText);
         }
      } else {
         textView = this.licenceTitle;
         if (textView != null) {
            textView.setVisibility(8);
         }

         textView = this.licenceLinkView;
         if (textView != null) {
            textView.setVisibility(8);
         }
      }

      if (AppUtils.INSTANCE.isValidString(this.licenceUrl)) {
         textView = this.licenceLinkView;
         Intrinsics.checkNotNull(textView);
         TextView linkView = this.licenceLinkView;
         Intrinsics.checkNotNull(linkView);
         // underline the link text
         textView.setPaintFlags(linkView.getPaintFlags() | 8);
      }

   }

   @Override
   public void show(FragmentManager manager, String tag) {
      Intrinsics.checkNotNullParameter(manager, "manager");
      if (!manager.isStateSaved()) {
         super.show(manager, tag);
      }

   }

   /**
    * Sets the holder's background from resources. The root's background was already set right
    * after inflation.
    */
   public final void applyBackground() {
      ContextCompat.getColor(this.requireContext(), R.color.GhostWhite);
      View holderView = this.holder;
      if (holderView != null) {
         holderView.setBackgroundResource(R.color.bg_om_results);
      }

   }

   /**
    * Light theme picks Georgia, any other theme Roboto Regular. If the cache returns null, all
    * four views keep their current font.
    */
   public final void applyTypeface() {
      Typeface typeface;
      TypefaceCache typefaces;
      Context context;
      if (AppSettings.instance.isLightTheme()) {
         typefaces = TypefaceCache.INSTANCE;
         context = this.requireContext();
         Intrinsics.checkNotNullExpressionValue(context, "requireContext()");
         typeface = typefaces.getGeorgiaTypeface(context);
      } else {
         typefaces = TypefaceCache.INSTANCE;
         context = this.requireContext();
         Intrinsics.checkNotNullExpressionValue(context, "requireContext()");
         typeface = typefaces.getRobotoRegularTypeface(context);
      }

      if (typeface != null) {
         TextView textView = this.headerText;
         if (textView != null) {
            textView.setTypeface(typeface);
         }

         textView = this.attributionText;
         if (textView != null) {
            textView.setTypeface(typeface);
         }

         textView = this.licenceLinkView;
         if (textView != null) {
            textView.setTypeface(typeface);
         }

         textView = this.okButton;
         if (textView != null) {
            textView.setTypeface(typeface);
         }
      }

   }

   /**
    * Uri.parse does not validate its input, so any string becomes a URI. No launch options are
    * passed.
    */
   public final void openLink(String link) {
      Intrinsics.checkNotNullParameter(link, "link");
      Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(link));
      ContextCompat.startActivity(this.requireContext(), browserIntent, (Bundle)null);
   }

   public static final class Companion {
      public final String getTag() {
         return ImgLicenceDialog.getDialogTag();
      }

      private Companion() {
      }

      public Companion(DefaultConstructorMarker $constructor_marker) {
         this();
      }
   }
}
