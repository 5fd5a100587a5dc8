// Stand-in for ArcGIS Runtime for Android's OnStatusChangedListener, which can't be had here: a
// MapView tells it, with itself as source, when it is initialised. Written from this app's calls.
package com.esri.android.map.event;

public interface OnStatusChangedListener {

    enum STATUS {
        INITIALIZED
    }

    void onStatusChanged(Object source, STATUS status);
}
