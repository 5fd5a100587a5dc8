/*
 * Shows an alert with the err_gps_disabled message and reports which button was pressed, or that
 * the dialog was cancelled. Callbacks go to the target fragment if it implements
 * LocationDisabledDialogFragmentListener, otherwise to the activity if it does, and otherwise
 * nowhere. Each callback carries getTargetRequestCode(), so one listener can tell several of these
 * dialogs apart.
 */
package mobi.evraren.guideu.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import mobi.evraren.guideu.R;

public class LocationDisabledDialogFragment extends DialogFragment {

    /**
     * Button codes passed to onLocationDisabledDialogFragmentButtonPressed: 0 means OK and 1 means
     * Cancel.
     */
    public static final int BUTTON_OK = 0;
    public static final int BUTTON_CANCEL = 1;

    /**
     * Takes no arguments. The request code sent to listeners is whatever setTargetFragment
     * supplied, and 0 if it was never called.
     */
    public static LocationDisabledDialogFragment newInstance() {
        return new LocationDisabledDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.err_gps_disabled);
        builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener is looked up at click time, so it always reflects the current
                // target fragment or activity.
                LocationDisabledDialogFragmentListener listener = getListener();
                if (listener != null) {
                    listener.onLocationDisabledDialogFragmentButtonPressed(getTargetRequestCode(), BUTTON_OK);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                LocationDisabledDialogFragmentListener listener = getListener();
                if (listener != null) {
                    listener.onLocationDisabledDialogFragmentButtonPressed(getTargetRequestCode(), BUTTON_CANCEL);
                }
            }
        });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A back press cancels the dialog and is reported here. The Cancel button is different: it
        // reports ButtonPressed with BUTTON_CANCEL.
        super.onCancel(dialog);
        LocationDisabledDialogFragmentListener listener = getListener();
        if (listener != null) {
            listener.onLocationDisabledDialogFragmentCanceled(getTargetRequestCode());
        }
    }

    private LocationDisabledDialogFragmentListener getListener() {
        // The target fragment takes priority over the activity. The result is null when neither
        // implements the listener, and every caller then skips its callback.
        return ((getTargetFragment() != null) && (getTargetFragment() instanceof LocationDisabledDialogFragmentListener)) ? (LocationDisabledDialogFragmentListener) getTargetFragment()
                : (getActivity() instanceof LocationDisabledDialogFragmentListener) ? (LocationDisabledDialogFragmentListener) getActivity() : null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Done in onStart, after onCreateDialog has built the dialog. Outside taps then no longer
        // cancel it, so back press is the only way to reach onCancel.
        getDialog().setCanceledOnTouchOutside(false);

    }

    public interface LocationDisabledDialogFragmentListener {

        public void onLocationDisabledDialogFragmentButtonPressed(int requestCode, int button);

        public void onLocationDisabledDialogFragmentCanceled(int requestCode);

    }

}
