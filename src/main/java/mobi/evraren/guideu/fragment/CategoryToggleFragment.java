/*
 * Shows a dialog that lists categories with icons and check marks. Tapping a row flips that
 * category's stored selection in shared preferences, together with the selection of its direct
 * children. The category list and the title travel in the fragment arguments, and onCreateDialog
 * builds the list view and its adapter from them. onItemClick hands each tap to the adapter, and
 * the adapter reads every row's checked state straight from shared preferences each time it
 * redraws. The Done button only notifies the listener, so the selection is already saved before
 * the host reacts.
 */
package mobi.evraren.guideu.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;

import ee.mobi.scrolls.Log;

import java.util.ArrayList;

import mobi.evraren.guideu.R;
import mobi.evraren.guideu.data.Category;
import mobi.evraren.guideu.util.ImageHelper;
import mobi.evraren.guideu.util.SharedPrefsHelper;

public class CategoryToggleFragment extends DialogFragment implements AdapterView.OnItemClickListener
{
    private static final String ARG_CATEGORIES = "mobi.evraren.guideu.fragment.ARG_CATEGORIES";
    private static final String ARG_TITLE = "mobi.evraren.guideu.fragment.ARG_TITLE";
    private Log log = Log.getInstance(this);
    private CategoriesAdapter adapter;
    /** Holds a reference to dialog listener set through setCategoriesSetListener. */
    private DialogListener listener;

    /**
     * The Done button calls this, after every toggle has already been written to preferences.
     */
    public interface DialogListener
    {
        public void onDismissCategoryDialog();
    }

    /**
     * The list is stored as a Serializable argument so it survives fragment recreation.
     * onCreateDialog reads it back with an unchecked cast to ArrayList<Category>.
     */
    public static CategoryToggleFragment newInstance(ArrayList<Category> categories, String title)
    {
        CategoryToggleFragment fragment = new CategoryToggleFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putSerializable(ARG_CATEGORIES, categories);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString(ARG_TITLE));

        View view = getActivity().getLayoutInflater().inflate(R.layout.category_selection_fragment, null);
        ListView listView = (ListView) view.findViewById(R.id.listView);
        adapter = new CategoriesAdapter(getActivity(), (ArrayList<Category>) getArguments().getSerializable(ARG_CATEGORIES));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        builder.setView(view);

        builder.setPositiveButton(getString(R.string.btn_done), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // setCategoriesSetListener must have been called before Done is pressed, because
                // listener is used here without a null check.
                listener.onDismissCategoryDialog();
            }
        });

        return builder.create();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The adapter writes the preference and redraws the rows. This fragment keeps no selection
        // state of its own.
        adapter.toggleItemCheckedState(adapter.getItem(position));
    }

    public void setCategoriesSetListener(DialogListener listener)
    {
        this.listener = listener;
    }

    /** Adapter for categories ListView on CategoryTogglefragment. */
    private class CategoriesAdapter extends BaseAdapter
    {
        private Context context;
        private ArrayList<Category> categories;
        /** ImageLoader object for asynchronously loading categoty icons from URI */
        private ImageLoader imageLoader;

        private CategoriesAdapter(Context context, ArrayList<Category> categories)
        {
            super();
            this.context = context;
            this.categories = categories;
            imageLoader = ImageHelper.init(context.getApplicationContext());
        }

        @Override
        public int getCount()
        {
            return categories.size();
        }

        /**
         * Flips the parent's stored state and copies the new value to each direct child, so a
         * child that differed from its parent is made to match. Example: parent unselected and one
         * child selected gives parent and child both selected. Grandchildren are not touched.
         */
        public void toggleItemCheckedState(Category category)
        {
            if (SharedPrefsHelper.isCategorySelected(context, category.getCategoryId()))
            {
                SharedPrefsHelper.setCategorySelectedState(context, category.getCategoryId(), false);
                for (Category cc : category.getChildren())
                {
                    SharedPrefsHelper.setCategorySelectedState(context, cc.getCategoryId(), false);
                }
            }
            else
            {
                SharedPrefsHelper.setCategorySelectedState(context, category.getCategoryId(), true);
                for (Category cc : category.getChildren())
                {
                    SharedPrefsHelper.setCategorySelectedState(context, cc.getCategoryId(), true);
                }
            }

            // Redraws the visible rows so that getView re-reads each checked state from
            // preferences.
            notifyDataSetChanged();
        }

        @Override
        public Category getItem(int position)
        {
            return categories.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Row ids are simply positions, so they are not stable across data changes.
            return position;
        }

        @Override
        public View getView(int position, View cachedView, ViewGroup parent)
        {
            ViewHolder viewHolder;
            // A recycled row keeps its ViewHolder in the view tag, so findViewById runs only for
            // newly inflated rows.
            if (cachedView == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                cachedView = inflater.inflate(R.layout.category_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.ivIcon = (ImageView) cachedView.findViewById(R.id.ivIcon);
                viewHolder.ctvCategory = (CheckedTextView) cachedView.findViewById(R.id.ctvCheckedTextView);
                cachedView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) cachedView.getTag();
            }
            Category category = categories.get(position);
            viewHolder.ctvCategory.setText(category.getName());

            // Loads the icon asynchronously from its path and shows the placeholder drawable until
            // the image arrives.
            imageLoader.displayImage(category.getIconPath(), viewHolder.ivIcon, ImageHelper.getGeneralDisplayOptions(R.drawable.ic_placeholder, false));

            // The checked state always comes from preferences rather than adapter fields, so it
            // stays in step with toggleItemCheckedState.
            viewHolder.ctvCategory.setChecked(SharedPrefsHelper.isCategorySelected(context, category.getCategoryId()));
            return cachedView;
        }

        public class ViewHolder
        {
            private CheckedTextView ctvCategory;
            private ImageView ivIcon;
        }
    }
}
