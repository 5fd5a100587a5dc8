/*
 * Checks CachingJSONArrayRequest against the app's Volley cache and queue. Each delivery is logged
 * in calls as "cache:n", "network:n" or "error", where n is the array length. The tests seed the
 * cache by hand under the request URL, build a request, and wait with Host.runUntil for the
 * expected number of calls. A stored copy is served first, then the network result, which also
 * replaces the stored entry. The stored copy is skipped when askCache is false or the body is not
 * a JSON array, and a failed fetch caches nothing.
 */
package mobi.evraren.guideu.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.volley.Cache;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.evraren.guideu.GuideuApplication;
import mobi.evraren.guideu.Host;
import mobi.evraren.guideu.R;

@RunWith(RobolectricTestRunner.class)
public class CachingJSONArrayRequestTest {

    private final GuideuApplication app = (GuideuApplication) RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final List<String> calls = new ArrayList<>();
    private final ResponseListener listener = new ResponseListener() {
        @Override
        public void onError(VolleyError error) {
            calls.add("error");
        }

        @Override
        public void onResponse(Object object, boolean fromCache) {
            // The cast relies on the request delivering a JSONArray; a stored one-element array is
            // logged as "cache:1".
            calls.add((fromCache ? "cache:" : "network:") + ((JSONArray) object).length());
        }
    };

    private void request(String url, boolean askCache) {
        // Nothing is kept or started here, yet calls arrive, so constructing the request is what
        // starts the work.
        new CachingJSONArrayRequest(url, app.getCache(), app.getQueue(), askCache, listener);
    }

    private void store(String url, String body) {
        // Only data is filled in; the key is the plain URL, the same key the request is expected
        // to read and overwrite.
        Cache.Entry entry = new Cache.Entry();
        entry.data = body.getBytes();
        app.getCache().put(url, entry);
    }

    @Test
    public void storedCopyFirstThenNetworkWhichReplacesIt() throws Exception {
        String url = app.getString(R.string.url_news);
        store(url, "[{\"title\":\"old\"}]");
        request(url, true);
        // Checked before any waiting, so the cached delivery must happen during the constructor.
        assertEquals(Arrays.asList("cache:1"), calls); // at once, before the network
        host.runUntil(() -> calls.size() == 2);
        assertEquals("network:3", calls.get(1));
        // The one-element seed has been overwritten by the three-element network body.
        assertEquals(3, new JSONArray(new String(app.getCache().get(url).data)).length());

        calls.clear();
        request(url, false); // not asked: the stored copy is not served
        host.runUntil(() -> !calls.isEmpty());
        assertEquals(Arrays.asList("network:3"), calls);
    }

    @Test
    public void unparsableStoredCopyIsSkippedAndFailuresAreReported() {
        String url = app.getString(R.string.url_news);
        store(url, "<html>busy</html>");
        request(url, true);
        host.runUntil(() -> !calls.isEmpty());
        // No "cache:" entry: the HTML body is not parsed as an array, so the network answer is the
        // only call.
        assertEquals(Arrays.asList("network:3"), calls);

        calls.clear();
        String missing = Host.SERVER + "/news-missing";
        request(missing, true);
        host.runUntil(() -> !calls.isEmpty());
        assertEquals(Arrays.asList("error"), calls);
        assertNull(app.getCache().get(missing));
    }
}
