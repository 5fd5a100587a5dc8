/*
 * Tests LocationWatcher, whose static instance is cleared through Host.setStatic before and after
 * each test so getInstance builds a fresh watcher. The static comparison isNewLocationBetter takes
 * the current fix first and the candidate second. The tests use fixes timed against one fixed NOW:
 * two minutes apart, the newer fix wins; thirty seconds apart, accuracy and provider decide.
 * pickBestLocation reduces several fixes and skips nulls. The last two tests use Robolectric's
 * shadow LocationManager. One checks that the current location is the better of the providers'
 * last fixes; the other checks that updates still start and deliver network fixes when the GPS
 * provider throws.
 */
package mobi.evraren.guideu.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.location.ILocationManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import mobi.evraren.guideu.Host;

@RunWith(RobolectricTestRunner.class)
public class LocationWatcherTest {

    /**
     * Fixed once, so every age passed to fix is an exact offset from the same instant.
     */
    private static final long NOW = System.currentTimeMillis();

    @Before
    @After
    public void forgetWatcher() {
        Host.setStatic(LocationWatcher.class, "instance", null);
    }

    private static Location fix(String provider, long ageMs, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(48.92);
        location.setLongitude(24.71);
        location.setTime(NOW - ageMs);
        // An accuracy of 0 leaves the accuracy unset, so the fix reports none.
        if (accuracy > 0) {
            location.setAccuracy(accuracy);
        }
        return location;
    }

    private static final String GPS = LocationManager.GPS_PROVIDER;
    private static final String NETWORK = LocationManager.NETWORK_PROVIDER;

    @Test
    public void aMinuteApartTimeDecides() {
        assertTrue(LocationWatcher.isNewLocationBetter(fix(GPS, 120000, 10), fix(NETWORK, 0, 900)));
        assertFalse(LocationWatcher.isNewLocationBetter(fix(NETWORK, 0, 900), fix(GPS, 120000, 10)));
    }

    @Test
    public void withinAMinuteAccuracyAndProviderDecide() {
        assertTrue(LocationWatcher.isNewLocationBetter(fix(GPS, 0, 50), fix(NETWORK, 30000, 10)));
        assertTrue(LocationWatcher.isNewLocationBetter(fix(GPS, 30000, 50), fix(NETWORK, 0, 50)));
        // The candidate is newer but 140 m less accurate and from the same provider, and is still
        // accepted; a 240 m loss on the next line is refused.
        assertTrue(LocationWatcher.isNewLocationBetter(fix(GPS, 30000, 10), fix(GPS, 0, 150)));
        assertFalse(LocationWatcher.isNewLocationBetter(fix(GPS, 30000, 10), fix(GPS, 0, 250)));
        // The same 140 m loss is refused when the candidate comes from a different provider.
        assertFalse(LocationWatcher.isNewLocationBetter(fix(GPS, 30000, 10), fix(NETWORK, 0, 150)));
        assertFalse(LocationWatcher.isNewLocationBetter(fix(GPS, 0, 10), fix(GPS, 30000, 10)));
        // A candidate without accuracy, newer and from another provider, is still accepted.
        assertTrue(LocationWatcher.isNewLocationBetter(fix(GPS, 30000, 10), fix(NETWORK, 0, 0)));
    }

    @Test
    public void pickBestSkipsNullsAndKeepsTheBetter() {
        Location older = fix(GPS, 120000, 10);
        Location newer = fix(NETWORK, 0, 100);
        assertNull(LocationWatcher.pickBestLocation(null, null));
        assertSame(older, LocationWatcher.pickBestLocation(older, null));
        // The newer of the two non-null fixes is returned as the same object, whatever the
        // position of the nulls.
        assertSame(newer, LocationWatcher.pickBestLocation(new Location[] {null, older, newer, null}));
    }

    @Test
    public void currentLocationIsTheBetterOfTheProvidersLastFixes() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) app.getSystemService(LocationManager.class);
        // GPS is 3 minutes old at 5 m and network is 1 second old at 80 m; more than two minutes
        // apart, so the network fix wins despite its worse accuracy.
        Location gps = fix(GPS, 180000, 5);
        Location network = fix(NETWORK, 1000, 80);
        shadowOf(manager).simulateLocation(network);
        shadowOf(manager).simulateLocation(gps);
        Location current = LocationWatcher.getInstance(app).getLocation();
        // Matched by provider and time rather than identity, so the test holds whether or not the
        // simulated object itself is returned.
        assertTrue(current.getProvider().equals(NETWORK) && current.getTime() == network.getTime());
    }

    @Test
    public void withoutAGpsProviderTheNetworkProviderStillDeliversFixes() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        // a device whose GPS provider refuses requests
        Context noGps = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                // Only the location service is replaced: a LocationManager that throws for GPS and
                // forwards other providers to the shadowed manager, so simulated network fixes
                // still reach the listener.
                return Context.LOCATION_SERVICE.equals(name) ? new LocationManager(app, new ILocationManager.Default()) {
                    @Override
                    public void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
                        if (GPS.equals(provider)) throw new IllegalArgumentException("no " + provider);
                        manager.requestLocationUpdates(provider, minTime, minDistance, listener);
                    }
                } : super.getSystemService(name);
            }
        };
        LocationWatcher watcher = LocationWatcher.getInstance(noGps);
        List<Location> received = new ArrayList<>();
        watcher.addLocationListener(received::add);
        // startLocationUpdates must still report true although the GPS request threw.
        assertTrue(watcher.startLocationUpdates(noGps, false));
        shadowOf(manager).simulateLocation(fix(NETWORK, 0, 50));
        // The fix reaches the listener only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(received.isEmpty());
    }
}
