/*
 * Tests the news screen, whose list arrives as a JSON array through the application's Volley
 * request queue and cache. The first test checks rows in server order with dates counted from
 * today and server images. It then stores an older copy under the news URL and holds the queue, so
 * the stored copy shows first and the network answer replaces it, and it also checks the detail
 * screen and its link. The second test points the queue at a stack whose requests fail and expects
 * an error toast, an empty list and nothing cached. setUp makes a fresh Host but installs no data.
 */
package mobi.evraren.guideu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import mobi.evraren.guideu.GuideuApplication;
import mobi.evraren.guideu.Host;
import mobi.evraren.guideu.R;
import mobi.evraren.guideu.fragment.NewsFragment;

@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {

    private final GuideuApplication app = (GuideuApplication) RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    private static String day(int minusDays, String pattern) {
        // For example, day(3, "dd.MM.yyyy") is the date three days before today, written as
        // day.month.year.
        return LocalDate.now().minusDays(minusDays).format(DateTimeFormatter.ofPattern(pattern));
    }

    private static boolean showsServerImage(ImageView view) {
        Drawable d = view.getDrawable();
        // No drawable, or a drawable that is not a bitmap, counts as not showing the server image.
        if (!(d instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        return b.getWidth() * 3 == b.getHeight() * 4; // the server's 400x300, not a square placeholder
    }

    private NewsActivity openNews() {
        return Robolectric.buildActivity(NewsActivity.class, new Intent(app, NewsActivity.class)).setup().get();
    }

    private static ListView list(NewsActivity activity) {
        return (ListView) activity.findViewById(R.id.lvListView);
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.tvTitle)).getText().toString();
    }

    @Test
    public void newsListInServerOrderCachedCopyFirstThenDetail() throws Exception {
        NewsActivity news = openNews();
        // Three items come back from the server.
        host.runUntil(() -> list(news).getAdapter().getCount() == 3);
        ListView list = list(news);
        assertEquals("Town Hall tower open in the evenings", title(row(list, 0)));
        assertEquals("Jazz on the Nezalezhnosti street stage", title(row(list, 1)));
        assertEquals("Boat rental at the City Lake", title(row(list, 2)));
        // List rows show only the date. The detail screen also shows the time.
        assertEquals(day(3, "dd.MM.yyyy"), ((TextView) row(list, 1).findViewById(R.id.tvDate)).getText().toString());
        ImageView image = (ImageView) row(list, 0).findViewById(R.id.ivImage);
        host.runUntil(() -> showsServerImage(image));
        // The progress bar ends INVISIBLE once the list has loaded.
        assertEquals(View.INVISIBLE, news.findViewById(R.id.progressBar).getVisibility());

        // Next opening: an older stored copy (only the oldest item) shows at once, the network answer replaces it.
        String url = app.getString(R.string.url_news);
        Cache.Entry older = new Cache.Entry();
        // Keeps only element 2 of the cached array, the third and oldest item, and stores it back
        // as a new one-item entry.
        older.data = new JSONArray().put(new JSONArray(new String(app.getCache().get(url).data)).get(2)).toString().getBytes();
        app.getCache().put(url, older);
        // The first screen is finished before the next one opens.
        news.finish();
        app.getQueue().stop(); // holds the network request until the stored copy is checked
        NewsActivity again = openNews();
        // The stored one-item copy appears at once, while the network request is held.
        assertEquals(1, list(again).getAdapter().getCount());
        assertEquals("Boat rental at the City Lake", title(row(list(again), 0)));
        // Restarting the queue releases the held request, whose three items then replace the
        // stored copy.
        app.getQueue().start();
        host.runUntil(() -> list(again).getAdapter().getCount() == 3);
        assertEquals("Town Hall tower open in the evenings", title(row(list(again), 0)));

        // A tap opens the detail.
        list(again).performItemClick(row(list(again), 0), 0, 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The detail screen is built from the exact intent the list tap started.
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
        assertEquals("Town Hall tower open in the evenings", detail.getSupportActionBar().getTitle().toString());
        // The detail date is one day before today, followed by the time.
        assertEquals(day(1, "dd.MM.yyyy") + " 09:30", ((TextView) detail.findViewById(R.id.tvDate)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.tvText)).getText().toString().startsWith("From this week the observation deck"));
        host.runUntil(() -> showsServerImage((ImageView) detail.findViewById(R.id.ivImage)));
        // The link text opens the item's web page via ACTION_VIEW.
        detail.findViewById(R.id.tvLink).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.org/news/town-hall-tower", browser.getDataString());
    }

    @Test
    public void serverErrorWithoutStoredCopyShowsMessage() {
        // The news address answers 404 here.
        app.queue = Volley.newRequestQueue(app, new HurlStack(url -> url + "-missing"));
        // The queue was replaced before the screen opens, so the list request goes through the
        // rewriting stack.
        NewsActivity news = openNews();
        // Waits for any toast, then checks that it is the load error.
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.err_news_load_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list(news).getAdapter().getCount());
        // A failed answer leaves nothing in the cache under the news URL.
        assertNull(app.getCache().get(app.getString(R.string.url_news)));
        // The news fragment is still attached after the error.
        assertTrue(news.getSupportFragmentManager().getFragments().get(0) instanceof NewsFragment);
    }
}
