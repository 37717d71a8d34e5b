/*
 * Shows a yes/no style dialog with an optional title and message, a positive button, and a
 * negative button that appears only when its label is valid. Companion.showDialog builds the
 * fragment, passes in texts, actions and the cancelable flag through the setters, then shows it on
 * the activity's support fragment manager; the static show simply forwards to it. Texts and
 * callbacks live only in instance fields, so they must be set before the dialog is created. A
 * click on either button calls the matching callback with null.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.core.AppUtils;

public final class ConfirmDialogFragment extends DialogFragment {

    private String title;
    private String message;
    private String positiveLabel;
    private String negativeLabel;
    /**
     * Each callback receives null as its only argument, because the button listeners ignore the
     * dialog and the button index they are given.
     */
    private Function1 positiveAction;
    private Function1 negativeAction;

    public ConfirmDialogFragment() {}

    /**
     * Does nothing if positiveAction is null; otherwise calls it with null.
     */
    private static final void onPositiveClick(ConfirmDialogFragment confirmDialogFragment, DialogInterface dialogInterface, int i) {
        Intrinsics.checkNotNullParameter(confirmDialogFragment, "this$0");
        Function1 function1 = confirmDialogFragment.positiveAction;
        if (function1 != null) {
            function1.invoke(null);
        }
    }

    private static final void onNegativeClick(ConfirmDialogFragment confirmDialogFragment, DialogInterface dialogInterface, int i) {
        Intrinsics.checkNotNullParameter(confirmDialogFragment, "this$0");
        Function1 function1 = confirmDialogFragment.negativeAction;
        if (function1 != null) {
            function1.invoke(null);
        }
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final void setButtonLabels(String positiveLabel, String negativeLabel) {
        this.positiveLabel = positiveLabel;
        this.negativeLabel = negativeLabel;
    }

    /**
     * positiveAction must not be null, or the check throws; negativeAction may be null, and a
     * negative click then does nothing.
     */
    public final void setActions(final Function1 positiveAction, Function1 negativeAction) {
        Intrinsics.checkNotNullParameter(positiveAction, "onClickPos");
        this.positiveAction = positiveAction;
        this.negativeAction = negativeAction;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Recreated by the system (after the process was ended), it has lost its texts and actions:
        // it closes rather than show a dialog whose choice goes nowhere.
        if (this.positiveAction == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The title and message are set only when AppUtils.isValidString accepts them; otherwise
        // the builder leaves them out.
        if (AppUtils.INSTANCE.isValidString(this.title)) {
            builder.setTitle(this.title);
        }
        if (AppUtils.INSTANCE.isValidString(this.message)) {
            builder.setMessage(this.message);
        }
        ConfirmDialogFragment confirmDialogFragment = this;
        // The positive button is always added, even when its label would fail the validity check.
        // The negative button is added only when its label passes.
        builder.setPositiveButton(this.positiveLabel, (dialogInterface, i) -> ConfirmDialogFragment.onPositiveClick(confirmDialogFragment, dialogInterface, i));
        if (AppUtils.INSTANCE.isValidString(this.negativeLabel)) {
            builder.setNegativeButton(this.negativeLabel, (dialogInterface, i) -> ConfirmDialogFragment.onNegativeClick(confirmDialogFragment, dialogInterface, i));
        }
        Dialog create = builder.create();
        Intrinsics.checkNotNullExpressionValue(create, "mBuilder.create()");
        return create;
    }

    @Override
    public void show(FragmentManager fragmentManager, String str) {
        Intrinsics.checkNotNullParameter(fragmentManager, "manager");
        // Once the manager has saved its state, committing the show transaction would throw
        // IllegalStateException. Returning here means the dialog silently does not appear and no
        // callback ever runs.
        if (fragmentManager.isStateSaved()) {
            return;
        }
        super.show(fragmentManager, str);
    }

    public static final class Companion {

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * onPositive must not be null, because both this check and setActions throw on null.
         * cancelable false stops back presses and outside touches from dismissing the dialog, so
         * one of the buttons has to be used.
         */
        public final void showDialog(FragmentActivity act, String title, String message, String positiveLabel, String negativeLabel, final Function1 onPositive, Function1 onNegative, boolean cancelable) {
            Intrinsics.checkNotNullParameter(act, "act");
            Intrinsics.checkNotNullParameter(onPositive, "onClickPos");
            ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
            confirmDialogFragment.setTitle(title);
            confirmDialogFragment.setMessage(message);
            confirmDialogFragment.setButtonLabels(positiveLabel, negativeLabel);
            confirmDialogFragment.setActions(onPositive, onNegative);
            confirmDialogFragment.setCancelable(cancelable);
            FragmentManager supportFragmentManager = act.getSupportFragmentManager();
            Intrinsics.checkNotNullExpressionValue(supportFragmentManager, "act.supportFragmentManager");
            confirmDialogFragment.show(supportFragmentManager, EditDialog.Companion.tag());
        }

        private Companion() {}
    }

    public static final Companion companion = new Companion(null);

    /**
     * A Java-friendly entry point that takes the same arguments as Companion.showDialog.
     */
    public static void show(FragmentActivity act, String title, String message, String positiveLabel, String negativeLabel, Function1 onPositive, Function1 onNegative, boolean cancelable) {
        companion.showDialog(act, title, message, positiveLabel, negativeLabel, onPositive, onNegative, cancelable);
    }
}
