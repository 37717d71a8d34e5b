/*
 * Hosts the settings screen as a title-less dialog fragment and reports its closing through an
 * optional callback. onCreateView inflates the layout and hands it to a newly built
 * app.banner.SettingsDialog, created from the host activity, whose initialize call fills the view.
 * When the dialog is dismissed, onDismiss runs the callback set with setOnDismissListener and then
 * lets the base class finish the dismissal.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.core.AppUtils;

import com.selnevik.quizPro.R;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SettingsDialog extends DialogFragment {
   public static final Companion Companion = new Companion((DefaultConstructorMarker)null);
   private static String TAG = "SettingsDialog";
   /**
    * Rebuilt on each onCreateView call; the field keeps a reference to the most recent one.
    */
   private app.banner.SettingsDialog settingsLayout;
   private Function0 onDismiss;
   public static final String getDialogTag() {
      return TAG;
   }

   /**
    * Replaces any earlier callback.
    */
   public final void setOnDismissListener(Function0 onDismiss) {
      Intrinsics.checkNotNullParameter(onDismiss, "onDismiss");
      this.onDismiss = onDismiss;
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
      View view = inflater.inflate(R.layout.dialog_settings, container, false);
      // requireActivity throws IllegalStateException when the fragment is not attached to an
      // activity.
      FragmentActivity activity = this.requireActivity();
      Intrinsics.checkNotNullExpressionValue(activity, "requireActivity()");
      this.settingsLayout = new app.banner.SettingsDialog(activity);
      app.banner.SettingsDialog layout = this.settingsLayout;
      Intrinsics.checkNotNull(layout);
      Intrinsics.checkNotNullExpressionValue(view, "view");
      layout.initialize(view);
      return view;
   }

   @Override
   public void onDismiss(DialogInterface dialog) {
      Intrinsics.checkNotNullParameter(dialog, "dialog");
      AppUtils.INSTANCE.logDebug("onDismiss");
      Function0 callback = this.onDismiss;
      // Null when setOnDismissListener was never called; then only the base dismissal runs.
      if (callback != null) {
         callback.invoke();
      }

      super.onDismiss(dialog);
   }

   @Override
   public void show(FragmentManager manager, String tag) {
      Intrinsics.checkNotNullParameter(manager, "manager");
      // Committing after the state is saved would throw IllegalStateException, so the dialog is
      // simply not shown in that case.
      if (!manager.isStateSaved()) {
         super.show(manager, tag);
      }

   }

   public static final class Companion {
      public final String getTag() {
         return SettingsDialog.getDialogTag();
      }

      private Companion() {
      }

      public Companion(DefaultConstructorMarker $constructor_marker) {
         this();
      }
   }
}
