package com.torvotro.android.babymonitor.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.lang.ref.WeakReference;

/**
 * Single-choice list dialog; the items, checked index and listener live only in fields, so they
 * are gone after the system recreates the fragment, which then closes at once.
 */
public class SingleChoiseDialogFragment extends DialogFragment {
    private CharSequence[] items;
    private int checkedItem;
    /**
     * Held weakly; if the caller drops the listener, choices are still shown but clicks do
     * nothing.
     */
    private WeakReference<DialogInterface.OnClickListener> onClickListenerRef;

    public static SingleChoiseDialogFragment newFragment(
            CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
        SingleChoiseDialogFragment singleChoiseDialogFragment = new SingleChoiseDialogFragment();
        singleChoiseDialogFragment.items = items;
        singleChoiseDialogFragment.checkedItem = checkedItem;
        singleChoiseDialogFragment.setOnClickListener(listener);
        return singleChoiseDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt by the system: the caller's choices and what a choice does are gone, so no empty
        // dialog is shown; the caller's row opens it again.
        if (items == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Build dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A checkedItem of -1 shows no item selected.
        builder.setSingleChoiceItems(items, checkedItem, getOnClickListener());

        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        return dialog;
    }

    private void setOnClickListener(DialogInterface.OnClickListener listener) {
        this.onClickListenerRef = new WeakReference<DialogInterface.OnClickListener>(listener);
    }

    private DialogInterface.OnClickListener getOnClickListener() {
        return (onClickListenerRef != null ? onClickListenerRef.get() : null);
    }
}
