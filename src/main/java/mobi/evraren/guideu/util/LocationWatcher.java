package mobi.evraren.guideu.util;

import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import ee.mobi.scrolls.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Single process-wide watcher that registers itself with the GPS and network providers and keeps
 * the best location seen so far, as judged by isNewLocationBetter.
 */
public class LocationWatcher implements LocationListener {

    /**
     * optimal requested update properties
     */
    private static final float UPDATES_MINDISTANCE = 50f;
    /**
     * Passed to requestLocationUpdates for each provider: at most one update per 10,000 ms and per
     * 50 m of movement.
     */
    private static final long UPDATES_MINTIME = 10 * 1000l;

	/** 
	 *  constants used to determine which location is better
	 */
    private static final int LOCATION_IS_NOT_ACCURATE = 500;
	/** milliseconds */
	private static final long LOCATION_IS_OLD = 1 * 60 * 1000;
	/** meters */
	private static final int SIGNIFICANT_ACCURACY_DIFFERENCE_BETWEEN_LOCATIONS = 200;
	/** milliseconds */
    private static final long SIGNIFICANT_TIME_DIFFERENCE_BETWEEN_LOCATIONS = 1 * 60 * 1000;
    
    /** listener for location updates **/
    public interface LocationWatcherListener {

        /**
         * called when a new location is available
         * 
         * @param location
         */
        public void onLocationUpdated(Location location);

    }
    
	/** listener for address updates. The lookup runs in a background
	 *  thread and the listener is called on the main thread. */
	public interface LocationWatcherAddressListener {
		/** Called on the main thread with the resolved address,
		 *  or null if no address was found */
		public void onAddressResolveFinished(Address addr); 
	}

	private static final String[] MAIN_LOCATION_PROVIDERS = {
		LocationManager.GPS_PROVIDER,
		LocationManager.NETWORK_PROVIDER, 
	};

    /**
     * Created lazily. Only the context of the first getInstance call supplies the LocationManager;
     * contexts passed later are ignored.
     */
    private static LocationWatcher instance;

    private final Log log = Log.getInstance(getClass().getSimpleName());

    private LocationManager locationManager;

    private Location location; // currently best location

    private boolean updatesEnabled;
    /**
     * Synchronized list so that adding and removing from other threads stays consistent; the add
     * and remove methods also lock on it.
     */
    private List<LocationWatcherListener> listeners;

    private boolean autoStopUpdates;
    private int autoStopUpdateCounter;
    /**
     * With a value of 1, the very first update can stop updates, provided the stored best location
     * is fresh at that point.
     */
    private static final int AUTOSTOP_MIN_REQUIRED_UPDATES = 1;

    private LocationWatcher(Context context) {
        locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        updatesEnabled = false;
        listeners = Collections
                .synchronizedList(new ArrayList<LocationWatcherListener>());
    }

    public static LocationWatcher getInstance(Context context) {
        if (instance == null) {
            instance = new LocationWatcher(context);
        }
        return instance;
    }

    /**
     * Starts watching location changes from the GPS and network providers.
     * 
     * @param context
     * @param autoStopUpdates if set to true then as soon as the listener gets a
     *            update with a fresh location then updates are automatically
     *            stopped
     * @return true if successful
     */
    public boolean startLocationUpdates(Context context, boolean autoStopUpdates) {

        log.d("startLocationUpdates");

        if (updatesEnabled) {
            log.w("startLocationUpdates: updates already enabled, aborting");
        }

		if (!supportsLocation(context)) {
			log.w("startLocationUpdates: !supportsLocation(context), aborting");
			return false;
		}

        if (locationManager == null) {
            log.w("startLocationUpdates: locationManager == null, aborting");
            return false;
        }

        updatesEnabled = true;

        // Restarting always zeroes the auto-stop counter, whether or not updates were already
        // running.
        if (autoStopUpdates) {
            enableUpdateAutoStop(true);
        } else {
            enableUpdateAutoStop(false);
        }
        
        
        // try to use the most accurate providers at this time so we can
        // get the latest location as fast as possible
        for (int i = 0; i < MAIN_LOCATION_PROVIDERS.length; i++) {
            try {

                // request location updates from a given provider
                locationManager.requestLocationUpdates(
                        MAIN_LOCATION_PROVIDERS[i], UPDATES_MINTIME,
                        UPDATES_MINDISTANCE, this);


            } catch (IllegalArgumentException iae) {
                // usually means the provider doesn't exist
                log.e("startLocationUpdates @ requestLocationUpdates", iae);

            } catch (SecurityException se) {
                // usually means the ACCESS_FINE_LOCATION or
                // ACCESS_COARSE_LOCATION permission is missing
                log.e("startLocationUpdates @ requestLocationUpdates", se);

            } catch (RuntimeException re) {
                // catch-all just in case
                log.e("startLocationUpdates @ requestLocationUpdates", re);
            }
        }
        // Returns true once the support and manager checks pass. A provider whose request throws
        // is only logged, and the other one is still requested.
        return true;
    }

    private void enableUpdateAutoStop(boolean b) {
        autoStopUpdates = b;
        autoStopUpdateCounter = 0;
    }

    /**
     * if the current location is not fresh then start location updates. If
     * location is fresh then return false.
     * 
     * @param context
     * @param autoStopUpdates if set to true then as soon as the listener gets a
     *            update with a fresh location then updates are automatically
     *            stopped
     * @return true if updates were started
     */
    public boolean startLocationUpdatesIfNeeded(Context context,
            boolean autoStopUpdates) {

        if (!isCurrentLocationFresh()) {
            return startLocationUpdates(context, autoStopUpdates);
        }

        return false;
    }

    /**
     * A location is fresh when it is less than 60,000 ms old and, if it reports accuracy, better
     * than 500 m. A location without accuracy counts as accurate enough. For example, 59 s old at
     * 499 m is fresh, but 61 s old or exactly 500 m is not. The getLocation call may fall back to
     * getLastKnownLocation.
     */
    private boolean isCurrentLocationFresh() {
        Location loc = getLocation();
		boolean locationIsFresh = false;
        if (loc == null) {
            log.d("isLocationFresh: false, location is NULL");

        } else {
			Calendar currentCalendar = Calendar
					.getInstance(TimeZone.getTimeZone("UTC"));
			// Epoch millis do not depend on the calendar's time zone, so this is the plain current
			// time.
			long currentTime = currentCalendar.getTime().getTime();
			// GPS time on some Samsung devices can be far ahead of the
			// system time, correct it before comparing
			long locationTime;
			if (TextUtils.equals(LocationManager.GPS_PROVIDER,
					loc.getProvider()))
				locationTime = applySamsungGPSHackIfNeeded(loc.getTime());
			else
				locationTime = loc.getTime();

			Calendar calLocationTimeSystem = Calendar.getInstance();
			calLocationTimeSystem.setTimeInMillis(locationTime);
			log.d("isCurrentLocationFresh: " + loc.getProvider()
					+ " (loc) time is "
					+ DateUtil.getCalendarString(calLocationTimeSystem));
			log.d("isCurrentLocationFresh: System time is "
					+ DateUtil.getCalendarString(Calendar.getInstance()));

			// A location stamped in the future gives a negative age and passes this check.
			if ((currentTime - locationTime) >= LOCATION_IS_OLD) {
				log.d("isLocationFresh: false, location age >= "
						+ LOCATION_IS_OLD + "ms");
			} else if (loc.hasAccuracy()
					&& loc.getAccuracy() >= LOCATION_IS_NOT_ACCURATE) {
				log.d("isLocationFresh: false, location accuraccy is "
						+ LOCATION_IS_NOT_ACCURATE + "meters or worse");
			} else {
				log.d("isLocationFresh: true" + " (coord: "
						+ loc.getLatitude() + "x" + loc.getLongitude() + ""
						+ ", acc: " + loc.getAccuracy() + ")");
				locationIsFresh = true;
			}
		}

		return locationIsFresh;
	}

	/**
	 * Only times at least INTERVAL_HALF_DAY (12 hours) ahead of now are changed; all others come
	 * back unchanged. For example, a fix stamped the 15th 10:00, seen on the 14th 20:00, becomes
	 * the 14th 10:00.
	 */
	private static long applySamsungGPSHackIfNeeded(long originalLocationMillis) {
		Calendar currentCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		long difference = currentCal.getTime().getTime() - originalLocationMillis;
		if (difference < 0 && -difference >= AlarmManager.INTERVAL_HALF_DAY) {
			// Location time is at least half a day in the future:
			// roll its day of month back by one
			Calendar locationCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			locationCal.setTimeInMillis(originalLocationMillis);
			// roll changes only the day field without carrying into the month, so on the 1st it
			// wraps to the last day of the same month.
			locationCal.roll(Calendar.DAY_OF_MONTH, -1);
			Log.getInstance(LocationWatcher.class.getSimpleName()).d("applySamsungGPSHackIfNeeded: did the Samsung GPS time rollback hack");
			originalLocationMillis =  locationCal.getTime().getTime();
		}
		return originalLocationMillis;
	}

    /**
     * stops listening for location changes.
     * 
     * @return true if successful
     */
    public boolean stopLocationUpdates() {
        // Returns true whenever the manager exists, even if no updates were running. Auto-stop is
        // always switched off here.
        boolean stopped = false;
        log.d("stopLocationUpdates");
        if (locationManager == null) {
            log.w("stopLocationUpdates: locationManager == null, aborting");
        } else {
            if (updatesEnabled) {
                locationManager.removeUpdates(this);
                updatesEnabled = false;
            }
            enableUpdateAutoStop(false);
            stopped = true;
        }
        return stopped;
    }

    public Location getLastKnownLocation() {

        if (locationManager == null) {
            log.w("getLastKnownLocation: locationManager == null, aborting");
            return null;
        }

        // false asks for all providers, so the cached fixes of disabled providers are considered
        // too.
        List<String> matchingProviders = locationManager
                .getProviders(false);

		ArrayList<Location> locations = new ArrayList<Location>();
		for (int i = 0; i < matchingProviders.size(); i++) {
			Location loc = locationManager
					.getLastKnownLocation(matchingProviders.get(i));
			if (loc != null)
				locations.add(loc);
		}

		final Location[] locationsArray = new Location[locations.size()];
		return pickBestLocation(locations.toArray(locationsArray));
    }

	/**
	 * If no locations are provided, null will be returned. If only one
	 * location is provided, then only that value will be returned. If 2 or more
	 * locations are provided then the one considered best will be returned.
	 * 
	 * @param locations
	 *            null allowed
	 * @return
	 */
	public static Location pickBestLocation(Location[] locations) {
		Location finalLoc = null;
		if (locations == null || locations.length == 0)
			finalLoc = null;
		else if (locations.length == 1)
			finalLoc = locations[0];
		else {
			// Folds pairwise starting from the first element. Null entries are tolerated because
			// the two-argument overload handles nulls.
			finalLoc = locations[0];
			for (int i = 1; i < locations.length; i++)
				finalLoc = pickBestLocation(finalLoc, locations[i]);
		}
		return finalLoc;
	}

	/**
	 * One of the two locations may be null. If both are null, then null
	 * will be returned. The location that is considered better will be
	 * returned.
	 * 
	 * @param locationOriginal
	 * @param locationNew
	 * @return
	 */
	public static Location pickBestLocation(Location locationOriginal,
			Location locationNew) {
		Location location = null;
		if (locationOriginal == null && locationNew != null) {
			location = locationNew;
		} else if (locationOriginal != null && locationNew == null) {
			location = locationOriginal;
		} else if (locationOriginal == null && locationNew == null) {
			location = null;
		} else {
			location = (isNewLocationBetter(locationOriginal, locationNew)) ? locationNew
					: locationOriginal;
		}
		return location;
	}

    /** Determines whether one Location reading is better than the current
     * Location fix
     * 
     * @param currentLocation The current Location fix, to which you want to
     * compare the new one
     * @param newLocation The new Location that you want to evaluate
     */
    public static boolean isNewLocationBetter(Location currentLocation,
            Location newLocation) {
		// A time gap of more than 60,000 ms decides on its own. Inside that window, accuracy and
		// provider decide.
		if (currentLocation == null) {
			// A new location is always better than no location
			return true;
		} else if (newLocation == null) {
			return false;
		}

		// GPS time on some Samsung devices can be far ahead of the
		// system time, correct it before comparing
		long newTime;
		if (TextUtils.equals(LocationManager.GPS_PROVIDER,
				newLocation.getProvider()))
			newTime = applySamsungGPSHackIfNeeded(newLocation.getTime());
		else
			newTime = newLocation.getTime();
		long currentTime;
		if (TextUtils.equals(LocationManager.GPS_PROVIDER,
				currentLocation.getProvider()))
			currentTime = applySamsungGPSHackIfNeeded(currentLocation.getTime());
		else
			currentTime = currentLocation.getTime();

		// Both times are GPS-corrected first, so a day-ahead GPS stamp does not always count as
		// significantly newer. For example, a delta of 90,000 ms makes the new fix win regardless
		// of accuracy.
		long timeDelta = newTime - currentTime;
		boolean isSignificantlyNewer = timeDelta > SIGNIFICANT_TIME_DIFFERENCE_BETWEEN_LOCATIONS;
		boolean isSignificantlyOlder = timeDelta < -SIGNIFICANT_TIME_DIFFERENCE_BETWEEN_LOCATIONS;
		boolean isNewer = timeDelta > 0;

        // If it's been more than a minute since the current location, use
        // the new location
        // because the user has likely moved
		if (isSignificantlyNewer) {
			return true;
            // If the new location is more than a minute older, it must be
            // worse
		} else if (isSignificantlyOlder) {
			return false;
        }

        // Check whether the new location fix is more or less accurate
		int accuracyDelta = 0;
		boolean isLessAccurate = false;
		boolean isMoreAccurate = false;
		boolean isSignificantlyLessAccurate = false;
		if (newLocation.hasAccuracy() && currentLocation.hasAccuracy()) {
			// The float difference truncates toward zero. For example, 10.7 m against 10.2 m gives
			// 0, so the new fix counts as neither more nor less accurate.
			accuracyDelta = (int) (newLocation.getAccuracy() - currentLocation
					.getAccuracy());
			isLessAccurate = accuracyDelta > 0;
			isMoreAccurate = accuracyDelta < 0;
			isSignificantlyLessAccurate = accuracyDelta > SIGNIFICANT_ACCURACY_DIFFERENCE_BETWEEN_LOCATIONS;
		} else {
			// When either fix lacks accuracy, all three flags stay false, so any newer fix wins
			// through the isNewer branch.
			Log.getInstance("LocationWatcher").w("isNewLocationBetter: Unable to account for accuracy differences, current and/or new location doesn't support it!");
        }

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider;
		isFromSameProvider = newLocation.getProvider().equals(currentLocation.getProvider());

		// Determine location quality using a combination of timeliness and
		// accuracy
		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate
				&& isFromSameProvider) {
			return true;
		}
		return false;
	}

    /**
     * stops listening for location updates and releases resources. Call when
     * {@link #stopLocationUpdates()} is no longer needed
     */
    public void destroy() {
        log.d("destroy");
        // locationManager is cleared, so start and stop on this same instance return false
        // afterwards, and getInstance keeps returning it.
        if (updatesEnabled) stopLocationUpdates();
        location = null;
        locationManager = null;
    }

    /**
     * if location is currently not available then one of the listeners will get
     * a location update when a new location is found.
     * 
     * @return the currently best known location
     */
    public Location getLocation() {
        // Once set, the cached location is only replaced by onLocationChanged or cleared by
        // destroy.
        if (location == null) {
            location = getLastKnownLocation();
        }
        return location;
    }

	/**
	 * Looks up the address in a background thread and calls the listener
	 * on the main thread upon completion.
	 * 
	 * @param listener
	 *            if null, nothing is done
	 */
	public static void getAddressForCoords(final Context context,
			final double locationLatitude, final double locationLongitude,
			final LocationWatcherAddressListener listener) {
		Log log = Log.getInstance("LocationWatcher");
		if (listener == null) {
			log.d("getAddressForLocation: listener == null");
			return;
		}

		// The handler is bound to the main looper, so the listener runs on the main thread
		// whichever thread called this.
		final Handler uiHandler = new Handler(context.getMainLooper());

		// Starts one new thread per call; nothing cancels it once started.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Address addr = getAddessForCoordsBlocking(context,
						locationLatitude, locationLongitude);
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null)
							listener.onAddressResolveFinished(addr);
					}
				});
			}
		}).start();
	}

	/**
	 * Blocking address lookup, may take a while. You most likely want to use
	 * getAddressForCoords() instead.
	 * 
	 * @param context
	 * @param locationLatitude
	 * @param locationLongitude
	 * @return null if address could not be found
	 */
	public static Address getAddessForCoordsBlocking(final Context context,
			final double locationLatitude, final double locationLongitude) {
		Log log = Log.getInstance("LocationWatcher");
		Address address = null;

		Geocoder geoCoder = new Geocoder(context, Locale.getDefault());
		try {
			// Only the first match is requested. A null or empty result and an IOException both
			// yield null.
			List<Address> addresses = geoCoder.getFromLocation(locationLatitude,
					locationLongitude, 1);
			if (addresses != null && addresses.size() > 0)
				address = addresses.get(0);

		} catch (IOException ioe) {
			// usually means it couldn't connect to internet

		} catch (IllegalArgumentException iae) {
			// usually means invalid latitude or longitude values
			log.e("getAddressForLocation", iae);
		}

		return address;
	}

    /**
     * joins all the address lines of the Address object
     * into a single String
     * 
     * @param result Address object from which the lines should be taken
     * @param lineBreak line break/separator between address lines
     * @return String containing all the address lines from Address object, or null
     */
    public static String createAddressString(Address result, String lineBreak) {
        String addressString = null;
        // -1 means the address has no lines, which returns null rather than an empty string. For
        // example, lines "A" and "B" joined with ", " give "A, B".
        if (result != null && result.getMaxAddressLineIndex() != -1) {
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i <= result.getMaxAddressLineIndex(); i++) {
                if (i > 0) {
                    buffer.append(lineBreak);
                }
				buffer.append(result.getAddressLine(i));
            }
			Log.getInstance("LocationWatcher").d(
					"createAddressString for \n" + result.toString()
							+ "\result: " + buffer.toString());
            addressString = buffer.toString();
        }
        return addressString;
    }

    /**
     * checks if the device supports location here
     * 
     * @param context
     * @return
     */
    public static boolean supportsLocation(Context context) {
        PackageManager pm = context.getPackageManager();
        // A missing PackageManager is treated as location being supported.
        if (pm == null) {
            return true;
        } else {
            return pm.hasSystemFeature(PackageManager.FEATURE_LOCATION);
        }
    }

    // methods required by LocationListener interface

    @Override
    public void onLocationChanged(Location location) {
        log.d("onLocationChanged: new location is " + location);
        log.d("onLocationChanged: old location is " + this.location);

        // Must be computed before this.location is replaced, or both arguments would be the same
        // fix. pickBestLocation applies the same test, so listeners are notified exactly when the
        // stored fix changes.
        boolean newBeatsOld = isNewLocationBetter(this.location, location);
        this.location = pickBestLocation(this.location, location);
        if (newBeatsOld) {
            log.d("onLocationChanged: new location was better, replaced the old one");
            notifyListeners();
        } else {
            log.d("onLocationChanged: old location was better, kept the old one");
        }
        // Every update is counted, including rejected ones. Freshness is judged on the stored best
        // fix, not on this update alone.
        if (autoStopUpdates) {
            autoStopUpdateCounter++;
            if ((autoStopUpdateCounter >= AUTOSTOP_MIN_REQUIRED_UPDATES)
                    && isCurrentLocationFresh()) {
                stopLocationUpdates();
                log.d("Automatic location update stop, we have at least "
                        + AUTOSTOP_MIN_REQUIRED_UPDATES
                        + " updates and the current location is fresh");
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        log.d("onProviderDisabled" + provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        log.d("onProviderEnabled" + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        log.d("onStatusChanged" + provider + ", status: " + status
                + ", extras: " + extras);
    }

    /**
     * add new listener
     * 
     * @param listener
     */
    public void addLocationListener(LocationWatcherListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }
    }

    /**
     * remove listener
     * 
     * @param listener
     */
    public void removeLocationListener(LocationWatcherListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
    }

    private void notifyListeners() {
        for (LocationWatcherListener listener : new ArrayList<LocationWatcherListener>(listeners)) {
            // Each listener receives the stored best location, not necessarily the update that
            // triggered the call.
            if (listener != null) listener.onLocationUpdated(getLocation());
        }
    }
}
