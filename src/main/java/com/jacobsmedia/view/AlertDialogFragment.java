/*
 * Shows an alert built from fragment arguments, with an OK button and, when asked, a Cancel
 * button, and reports presses and cancellation to two separately set listeners. The newInstance
 * overloads put the message, title, cancel flag and optional string resource id into the
 * arguments, and onCreateDialog reads them back each time the dialog is built. The listeners live
 * only in fields, so a fragment recreated by the system has none until they are set again.
 */
package com.jacobsmedia.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * A message with OK (and Cancel when asked), telling its listeners which was pressed.
 */
public class AlertDialogFragment extends DialogFragment {

    public interface AlertDialogFragmentListener {
        void onAlertDialogPositiveButton(AlertDialogFragment dialog);

        void onAlertDialogNegativeButton(AlertDialogFragment dialog);
    }

    public interface AlertDialogFragmentCancelListener {
        void onCancelled(AlertDialogFragment dialog);
    }

    private AlertDialogFragmentListener _listener;
    private AlertDialogFragmentCancelListener _cancelListener;

    public static AlertDialogFragment newInstance(String message, String title, boolean hasCancel) {
        Bundle b = new Bundle(3);
        b.putString("message", message);
        b.putString("title", title);
        b.putBoolean("hasCancel", hasCancel);
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(b);
        return fragment;
    }

    public static AlertDialogFragment newInstance(int messageId, boolean hasCancel) {
        AlertDialogFragment fragment = newInstance(null, null, hasCancel);
        // Added after the shared overload, so onCreateDialog sees a nonzero id and prefers it over
        // the null message.
        fragment.requireArguments().putInt("messageId", messageId);
        return fragment;
    }

    public void setAlertDialogFragmentListener(AlertDialogFragmentListener listener) {
        _listener = listener;
    }

    public void setAlertDialogFragmentCancelListener(AlertDialogFragmentCancelListener listener) {
        _cancelListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // getInt gives 0 when the key is absent, which is how an instance made from a string falls
        // back to its message text.
        int messageId = args.getInt("messageId");
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("title"))
                .setMessage(messageId != 0 ? getString(messageId) : args.getString("message"))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (_listener != null) _listener.onAlertDialogPositiveButton(this);
                });
        // Without the flag no negative button exists, so onAlertDialogNegativeButton fires only
        // for instances made with hasCancel true.
        if (args.getBoolean("hasCancel")) {
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                if (_listener != null) _listener.onAlertDialogNegativeButton(this);
            });
        }
        return builder.create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Called for back presses or touches outside the dialog, not for the buttons, which
        // dismiss rather than cancel.
        if (_cancelListener != null) _cancelListener.onCancelled(this);
    }
}
