/*
 * Shows one news item: onCreate takes the News passed under EXTRA_NEWS, puts its title in the
 * action bar and hands it to setupNewsDetailFragment, which adds a NewsDetailFragment to the
 * shared fragment container. The fragment is tagged so that a recreated activity finds the
 * restored one instead of adding a second.
 */
package mobi.evraren.guideu.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import mobi.evraren.guideu.R;
import mobi.evraren.guideu.data.News;
import mobi.evraren.guideu.fragment.NewsDetailFragment;

/**
 * Activity for showing news detail information.
 */
public class NewsDetailActivity extends BaseActivity {

    /**
     * Activity extra for intent.
     */
    public static final String EXTRA_NEWS = "mobi.evraren.guideu.activity.EXTRA_NEWS";

    /**
     * The same tag is used to add the fragment and to look it up again after the activity is
     * recreated.
     */
    private static final String FRAGMENT_TAG_NEWS_DETAIL = "mobi.evraren.guideu.activity.FRAGMENT_TAG_NEWS_DETAIL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        // The launching intent must carry a News under EXTRA_NEWS, since the cast and the title
        // lookup both depend on it.
        News news = (News) getIntent().getExtras().getSerializable(EXTRA_NEWS);
        getSupportActionBar().setTitle(news.getTitle());
        setupNewsDetailFragment(news);
    }

    /**
     * Displays news detail fragment associated with specified news.
     *
     * @param news news to show
     */
    private void setupNewsDetailFragment(News news) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        NewsDetailFragment fragment = (NewsDetailFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG_NEWS_DETAIL);
        if (fragment == null) {
            fragment = NewsDetailFragment.newInstance(news);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.layout_fragment_container, fragment, FRAGMENT_TAG_NEWS_DETAIL);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }
}
