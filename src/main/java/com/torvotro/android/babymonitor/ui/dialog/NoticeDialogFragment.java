/*
 * Builds a non-cancelable alert that shows one string resource, with optional OK and Cancel
 * buttons that each forward to their own listener. The message id goes into the fragment arguments
 * so it survives recreation, while the listeners are held only through weak references in fields.
 * A button is added only if its listener is still reachable when onCreateDialog runs, so a
 * listener that nothing else holds can be collected and its button dropped. After recreation both
 * references are gone and the dialog shows no buttons.
 */
package com.torvotro.android.babymonitor.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torvotro.android.babymonitor.R;

import java.lang.ref.WeakReference;

public class NoticeDialogFragment extends DialogFragment {
    private static final String ARGS_MESSAGE_ID = "NoticeDialogFragment.Args.MessageId";

    private int messageId;
    private WeakReference<OnDialogListener> dialogPositiveListenerRef;
    private WeakReference<OnDialogListener> dialogNegativeListenerRef;

    public interface OnDialogListener {
        public void onClick();
    }

    public static NoticeDialogFragment newFragment(int messageId,
            OnDialogListener dialogPositiveListener, OnDialogListener dialogNegativeListener) {

        NoticeDialogFragment dialog = new NoticeDialogFragment();
        dialog.setMessageId(messageId);
        dialog.setOnDialogPositiveListener(dialogPositiveListener);
        dialog.setOnDialogNegativeListener(dialogNegativeListener);
        // Back presses and taps outside the dialog do not close it.
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Build dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The id is read from the arguments rather than the messageId field, because only the
        // arguments are restored when the system rebuilds the fragment.
        builder.setMessage(getArguments().getInt(ARGS_MESSAGE_ID));

        // Set positive button
        final OnDialogListener dialogPositiveListener = getOnDialogPositiveClickListener();
        if (dialogPositiveListener != null) {
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (dialogPositiveListener != null) {
                        dialogPositiveListener.onClick();
                    }
                }
            });
        }

        // Set negative button
        final OnDialogListener dialogNegativeListener = getOnDialogNegativeClickListener();
        if (dialogNegativeListener != null) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (dialogNegativeListener != null) {
                        dialogNegativeListener.onClick();
                    }
                }
            });
        }

        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        return dialog;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
        // Kept in the arguments, which the system gives back to a fragment it rebuilds.
        Bundle args = new Bundle();
        args.putInt(ARGS_MESSAGE_ID, messageId);
        setArguments(args);
    }

    public void setOnDialogPositiveListener(OnDialogListener listener) {
        // Wraps even null, which the getter then returns as null.
        this.dialogPositiveListenerRef = new WeakReference<OnDialogListener>(listener);
    }

    public OnDialogListener getOnDialogPositiveClickListener() {
        // Returns null when no listener was set, when null was set, or when the listener has been
        // collected.
        return (dialogPositiveListenerRef != null ? dialogPositiveListenerRef.get() : null);
    }

    public void setOnDialogNegativeListener(OnDialogListener listener) {
        this.dialogNegativeListenerRef = new WeakReference<OnDialogListener>(listener);
    }

    public OnDialogListener getOnDialogNegativeClickListener() {
        return (dialogNegativeListenerRef != null ? dialogNegativeListenerRef.get() : null);
    }
}
