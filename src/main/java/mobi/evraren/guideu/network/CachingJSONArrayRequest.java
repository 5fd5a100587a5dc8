/*
 * Fetches a JSON array with Volley and mirrors each network response into a disk cache keyed by
 * the request path. The constructor can first hand a cached copy to the listener (fromCache true).
 * It then always queues a network request. A success overwrites the cache entry and calls the
 * listener again with fromCache false, and errors go straight to the listener.
 */
package mobi.evraren.guideu.network;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;
import org.json.JSONException;

public class CachingJSONArrayRequest {

    private DiskBasedCache cache;
    private String path;
    private ResponseListener listener;
    private RequestQueue queue;


    public CachingJSONArrayRequest(String path, DiskBasedCache cache, RequestQueue queue, boolean askCache, ResponseListener listener) {
        this.path = path;
        this.listener = listener;
        this.cache = cache;
        this.queue = queue;

        if (askCache) {
            // The cache key is the request path itself, the same key responseListener stores
            // under.
            Cache.Entry entry = this.cache.get(path);
            if (entry != null) {
                try {
                    this.listener.onResponse(new JSONArray(new String(entry.data)), true);
                } catch (JSONException e) {
                    // A cached array that fails to parse is only logged, and the network request
                    // below is still sent.
                    e.printStackTrace();
                }
            }
        }

        JsonArrayRequest request = new JsonArrayRequest(path, responseListener, errorListener);
        this.queue.add(request);
    }

    /**
     * Field initializers run before the constructor body, so both Volley listeners exist when the
     * request is built.
     */
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            listener.onError(error);
        }
    };

    Response.Listener responseListener = new Response.Listener() {

        @Override
        public void onResponse(Object response) {
            Cache.Entry cacheEntry = new Cache.Entry();
            cacheEntry.data = response.toString().getBytes();
            cache.put(path, cacheEntry);
            listener.onResponse(response, false);
        }
    };

}
