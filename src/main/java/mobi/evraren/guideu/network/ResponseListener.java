/*
 * Callback pair: either an error, or a response flagged as cached or fresh.
 */
package mobi.evraren.guideu.network;

import com.android.volley.VolleyError;

public interface ResponseListener {
    void onError(VolleyError error);
    void onResponse(Object object, boolean fromCache);
}
