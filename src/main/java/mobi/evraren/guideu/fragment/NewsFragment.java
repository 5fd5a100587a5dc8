/*
 * Lists news from a JSON array: onActivityCreated calls loadNews, which starts the action-bar
 * spinner and issues a CachingJSONArrayRequest with this fragment as its ResponseListener. Each
 * answer reaches onResponse, which parses it with Gson into News objects and replaces the
 * NewsAdapter's list, while onError stops both spinners. A tap on a row starts NewsDetailActivity
 * with that News as an extra. Both callbacks use the views set in onCreateView, so they return
 * early once the view is gone.
 */
package mobi.evraren.guideu.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.evraren.guideu.GuideuApplication;
import mobi.evraren.guideu.R;
import mobi.evraren.guideu.activity.NewsDetailActivity;
import mobi.evraren.guideu.data.News;
import mobi.evraren.guideu.network.CachingJSONArrayRequest;
import mobi.evraren.guideu.network.ResponseListener;
import mobi.evraren.guideu.util.ImageHelper;

/**
 * The news list from the server. The stored copy is shown first, then replaced by the network
 * result. The action bar spinner runs until the network answers.
 */
public class NewsFragment extends BaseFragment implements AdapterView.OnItemClickListener, ResponseListener {

    private NewsAdapter adapter;
    private ListView listView;
    private View progressBar;

    public static NewsFragment newInstance() {
        return new NewsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listview_fragment, container, false);
        listView = (ListView) view.findViewById(R.id.lvListView);
        progressBar = view.findViewById(R.id.progressBar);

        // The adapter starts with an empty list, so getCount is 0 until the first answer; onError
        // relies on that to tell whether anything is shown.
        adapter = new NewsAdapter(getSherlockActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading waits for onActivityCreated because it needs the host activity and its
        // Application, which must be a GuideuApplication.
        loadNews();
    }

    private void loadNews() {
        log.d("Loading news");
        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
        GuideuApplication app = (GuideuApplication) getSherlockActivity().getApplication();
        // A stored copy is delivered from inside the constructor, before the network request.
        new CachingJSONArrayRequest(getString(R.string.url_news), app.getCache(), app.getQueue(), true, this);
    }

    @Override
    public void onResponse(Object object, boolean fromCache) {
        // The network answer can arrive after the screen was closed.
        if (!isAdded() || getView() == null) {
            return;
        }
        log.d("News received, from cache: " + fromCache);
        try {
            // The response is turned back into JSON text for Gson; a literal null body gives a
            // null array, which becomes an empty list.
            News[] news = new Gson().fromJson(object.toString(), News[].class);
            adapter.setData(news == null ? new ArrayList<News>() : Arrays.asList(news));
        } catch (JsonSyntaxException e) {
            log.e("Unable to parse news", e);
        }
        progressBar.setVisibility(View.INVISIBLE);
        if (!fromCache) {
            getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
        }
    }

    @Override
    public void onError(VolleyError error) {
        if (!isAdded() || getView() == null) {
            return;
        }
        // getMessage can be null, which prints as the word null.
        log.e("News request failed: " + error.getMessage());
        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
        progressBar.setVisibility(View.INVISIBLE);
        // With a stored copy on screen the failed refresh is only logged.
        if (adapter.getCount() == 0) {
            Toast.makeText(getSherlockActivity(), R.string.err_news_load_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getSherlockActivity(), NewsDetailActivity.class);
        // getItem returns Object; the cast yields the News of the tapped row, whose index equals
        // position.
        intent.putExtra(NewsDetailActivity.EXTRA_NEWS, (News) adapter.getItem(position));
        startActivity(intent);
    }

    /**
     * Static, so it keeps only the context it was given and no reference to the fragment.
     */
    private static class NewsAdapter extends BaseAdapter {

        private final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

        private Context context;
        /**
         * Empty rather than null, so the list view can query it before setData.
         */
        private List<News> news = new ArrayList<News>();

        public NewsAdapter(Context context) {
            this.context = context;
        }

        /**
         * Keeps the given list itself, not a copy; notifyDataSetChanged makes the list view call
         * getView again.
         */
        public void setData(List<News> data) {
            this.news = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return news.size();
        }

        @Override
        public Object getItem(int position) {
            return news.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they change when a new list replaces the old one.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: inflation and view lookups happen only for a new row, and the
            // holder rides along in the view's tag.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.news_listitem, null);
                ViewHolder holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.ivImage);
                holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
                holder.date = (TextView) convertView.findViewById(R.id.tvDate);
                convertView.setTag(holder);
            }
            News item = news.get(position);

            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.title.setText(item.getTitle());
            holder.date.setText(sdf.format(item.getDate()));

            if (!TextUtils.isEmpty(item.getImageUrl())) {
                ImageLoader imageLoader = ImageHelper.init(context.getApplicationContext());
                imageLoader.displayImage(item.getImageUrl(), holder.image, ImageHelper.getGeneralDisplayOptions(R.drawable.ic_placeholder, false));
            } else {
                // A recycled row may still show an earlier item's image, so rows without an image
                // URL are reset to the placeholder.
                holder.image.setImageResource(R.drawable.ic_placeholder);
            }

            return convertView;
        }

        private static class ViewHolder {

            private ImageView image;
            private TextView title;
            private TextView date;
        }
    }
}
