/*
 * Shows a dialog that lists languages by display name and passes the tapped Language to the
 * hosting activity. newInstance puts the title and the list into the arguments, and onCreateDialog
 * reads both back and fills the private adapter with the list. On a tap, items.get(position) goes
 * to the activity if it implements LangChoiceDialogFragmentListener; otherwise the tap just closes
 * the dialog.
 */
package mobi.evraren.guideu.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.evraren.guideu.data.Language;

public class LangChoiceDialogFragment extends DialogFragment {

    private static final String ARG_ITEMS = "com.obvara.touristroutes.ARG_ITEMS";
    private static final String ARG_TITLE = "com.obvara.touristroutes.ARG_TITLE";

    /**
     * The list is an ArrayList so it can be stored as Serializable in the Bundle. Its order is the
     * order of the rows, so a tapped position indexes straight into it.
     */
    public static LangChoiceDialogFragment newInstance(String title, ArrayList<Language> items) {
        LangChoiceDialogFragment fragment = new LangChoiceDialogFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_ITEMS, items);
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArgumentsOrThrow().getString(ARG_TITLE));
        final List<Language> items = (List<Language>) getArgumentsOrThrow()
                .getSerializable(ARG_ITEMS);

        // The click index is the row position in the adapter, so it indexes the same items list
        // the adapter shows.
        builder.setAdapter(new ChoiseAdapter(getActivity(), items), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Checked at tap time, so an activity without the interface gets no callback and
                // no error.
                if (getActivity() instanceof LangChoiceDialogFragmentListener) {
                    ((LangChoiceDialogFragmentListener) getActivity()).onChoiceDialogClick(items.get(item));
                }
            }
        });
        return builder.create();
    }

    /**
     * Throws IllegalArgumentException when the fragment was built without newInstance, in which
     * case both the title and the items would be missing.
     */
    protected Bundle getArgumentsOrThrow() {

        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new IllegalArgumentException("No arguments provided, use the newInstance() method to create this fragment!");
        }
        return arguments;
    }

    /**
     * Adapter over the language list. The item id is the language id, and every call to getView
     * inflates a new simple_list_item_1 row showing the display name.
     */
    private static class ChoiseAdapter extends BaseAdapter {

        private Context context;
        private List<Language> languages;

        public ChoiseAdapter(Context context, List<Language> languages) {
            this.context = context;
            this.languages = languages;
        }

        @Override
        public int getCount() {
            return languages.size();
        }

        @Override
        public Object getItem(int position) {
            return languages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return languages.get(position).getLanguageId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = View.inflate(context, android.R.layout.simple_list_item_1, null);
            ((TextView) view.findViewById(android.R.id.text1)).setText(languages.get(position).getDisplayName());
            return view;
        };

    }

    /**
     * Implemented by the hosting activity to receive the language the user picked.
     */
    public interface LangChoiceDialogFragmentListener {

        public void onChoiceDialogClick(Language language);
    }
}
