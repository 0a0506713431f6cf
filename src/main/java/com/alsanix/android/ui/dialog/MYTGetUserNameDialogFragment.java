/*
 * Asks the user for a name before sharing a quiz score, using a standard alert dialog built around
 * an inflated layout with one text field. Share passes the typed text to the listener, if one is
 * set, and closes the dialog. Cancel just closes it. It extends DialogFragment directly, so none
 * of the resizing or retain handling of MYTBaseDialog applies here.
 */
package com.alsanix.android.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.alsanix.android.R;

/**
 * Dialog fragment that asks the user to enter their name to share the score.
 */
public class MYTGetUserNameDialogFragment extends DialogFragment {
    /**
     * Package-private and optional; when it is null, Share only closes the dialog.
     */
    @Nullable
    FragmentListener mFragmentListener;
    private EditText mEditText;

    /**
     * Callback notified with the entered name.
     */
    public interface FragmentListener {
        void onNameEntered(String userName);
    }

    public static MYTGetUserNameDialogFragment newInstance() {
        return new MYTGetUserNameDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the alert dialog supplies the container for its custom
        // view.
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_name_for_quiz_score, null);
        mEditText = (EditText) v.findViewById(R.id.name_edittext);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setView(v)
                .setTitle(R.string.share_score)
                .setMessage(R.string.enter_your_name_below_to_share_your_score)
                .setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (mFragmentListener != null) {
                            // The text is passed exactly as typed, with no trimming, and may be
                            // empty.
                            mFragmentListener.onNameEntered(mEditText.getText().toString());
                        }

                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        return builder.create();
    }

    /**
     * May be called at any time before Share is pressed; null turns notification off.
     */
    public void setFragmentListener(@Nullable FragmentListener fragmentListener) {
        mFragmentListener = fragmentListener;
    }
}
