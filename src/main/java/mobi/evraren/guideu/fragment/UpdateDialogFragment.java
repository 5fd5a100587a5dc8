/*
 * Builds a non-cancelable alert whose message depends on the isUpdate argument and reports the
 * pressed button to the host activity: Download calls updateAccepted, Not now calls updateRejected
 * with the same isUpdate flag. The callback is looked up each time a button is pressed, so a host
 * that does not implement UpdateDialogCallback gets no call while the dialog still closes.
 */
package mobi.evraren.guideu.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import mobi.evraren.guideu.R;

/**
 * Asks whether to download the guide data (first start) or its newer version (update). The
 * answer is reported to the host activity when it implements UpdateDialogCallback.
 */
public class UpdateDialogFragment extends DialogFragment {

    private static final String ARG_IS_UPDATE = "mobi.evraren.guideu.fragment.ARG_IS_UPDATE";

    public static UpdateDialogFragment newInstance(boolean isUpdate) {
        UpdateDialogFragment fragment = new UpdateDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_UPDATE, isUpdate);
        fragment.setArguments(args);
        // Only the buttons close it, so an answer always reaches the callback.
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments are read as false, which shows the first-start message.
        final boolean isUpdate = getArguments() != null && getArguments().getBoolean(ARG_IS_UPDATE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name);
        builder.setMessage(isUpdate ? R.string.text_update_data : R.string.text_download_data);
        // AlertDialog closes itself after either button's listener runs, so neither listener
        // dismisses it.
        builder.setPositiveButton(getString(R.string.btn_download), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Looked up at click time rather than stored, so after the activity is recreated
                // the current one receives the answer.
                UpdateDialogCallback callback = getCallback();
                if (callback != null) {
                    callback.updateAccepted();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.btn_not_now), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                UpdateDialogCallback callback = getCallback();
                if (callback != null) {
                    callback.updateRejected(isUpdate);
                }
            }
        });
        AlertDialog dialog = builder.create();
        // Touches outside the dialog are ignored too.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private UpdateDialogCallback getCallback() {
        // instanceof is false for null, so a detached fragment yields no callback.
        if (getActivity() instanceof UpdateDialogCallback) {
            return (UpdateDialogCallback) getActivity();
        }
        return null;
    }

    public interface UpdateDialogCallback {

        void updateAccepted();

        /**
         * @param isUpdate false when the data was never downloaded (first start)
         */
        void updateRejected(boolean isUpdate);
    }
}
