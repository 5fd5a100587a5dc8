// Stand-in for ArcGIS Runtime for Android's LocationService, which can't be had here: a MapView's
// GPS fixes, taken from Android's LocationManager (GPS provider) on the main looper and passed to
// the set LocationListener; with auto-pan on, each fix also centres the map. Written from this
// app's calls (MapFragment).
package com.esri.android.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.esri.core.geometry.GeometryEngine;

public class LocationService {

    private final MapView map;
    private LocationListener listener;
    private boolean autoPan = true;
    private boolean started;

    private final LocationListener forwarder = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (autoPan && map.getSpatialReference() != null) {
                map.centerAt(GeometryEngine.project(location.getLongitude(), location.getLatitude(),
                        map.getSpatialReference()), true);
            }
            if (listener != null) {
                listener.onLocationChanged(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (listener != null) {
                listener.onStatusChanged(provider, status, extras);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (listener != null) {
                listener.onProviderEnabled(provider);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (listener != null) {
                listener.onProviderDisabled(provider);
            }
        }
    };

    LocationService(MapView map) {
        this.map = map;
    }

    public void setAutoPan(boolean autoPan) {
        this.autoPan = autoPan;
    }

    public void setLocationListener(LocationListener listener) {
        this.listener = listener;
    }

    /**
     * Asks for GPS updates. A disabled provider is reported by the LocationManager itself; a
     * missing provider or permission is reported as a disabled provider.
     */
    public void start() {
        if (started) {
            return;
        }
        try {
            manager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, forwarder,
                    Looper.getMainLooper());
            started = true;
        } catch (IllegalArgumentException e) {
            forwarder.onProviderDisabled(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            forwarder.onProviderDisabled(LocationManager.GPS_PROVIDER);
        }
    }

    public void stop() {
        if (started) {
            manager().removeUpdates(forwarder);
            started = false;
        }
    }

    public boolean isStarted() {
        return started;
    }

    private LocationManager manager() {
        return (LocationManager) map.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
