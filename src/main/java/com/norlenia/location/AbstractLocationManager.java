package com.norlenia.location;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import com.norlenia.utils.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The Class AbstractLocationManager.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public abstract class AbstractLocationManager {
	
	/** The Constant TAG. */
	protected static final String TAG = "NORLENIA:LocationManager";
	
	/** Persisted key for latitude. */
	private static final String PERSISTED_LATITUDE = "lat";
	
	/** Persisted key for longitude. */
	private static final String PERSISTED_LONGITUDE = "lon";
	
	/** Persisted key for date in millis. */
	private static final String PERSISTED_DATE = "date";
	
	/** Name for shared preferences with last location data. */
	private static final String SHARED_PREFERENCES_LOCATION = "com.mad.ad.location_update";
	
	/** The delta for check if last location is actual or must be updated (15 minutes). */
	protected static final Long DELTA = 1000 * 60 * 15L;
	
	/** The offset for network location manager (need for set actual location to preferences). */
	protected static final Long NETWORK_OFFSET = DELTA - 1000 * 60 * 5L;
	
	/** The timeout. */
	protected static final Long TIMEOUT = 30 * 1000L;
	
	/** The m last update. */
	protected Date mLastUpdate = new Date(new Date().getTime() - DELTA);
	
	/** The m network listener. */
	protected NetworkListener mNetworkListener;
	
	/** The m gps listener. */
	protected GpsListener mGpsListener;
	
	/** The m location manager. */
	protected LocationManager mLocationManager;
	
	/** The m context. */
	protected Context mContext;
	
	private static boolean mInProgress = false;
	
	/** The m is interrupt started. */
	private static boolean mIsInterruptStarted = false;
	
	/** The m coarse permission. */
	protected boolean mCoarsePermission;
	
	/** The m fine permission. */
	protected boolean mFinePermission;
	
	/** The m listeners. */
	protected HashMap<MadListener, Boolean> mListeners = new HashMap<MadListener, Boolean>();
	
	/**
	 * Instantiates a new ad location manager.
	 */
	protected AbstractLocationManager() {
		// nothing to do
	}
	
	/**
	 * Update location.
	 */
	public void updateLocation() {
		// Returns early while an earlier request is running or while the saved location is under
		// 15 minutes old, so providers are asked at most once per window.
		Log.info_(TAG, "Trying update location...");
		if (isInProgress()) {
			Log.info_(TAG, "Location currently updating, abort");
			return;
		}
		if (isActual()) {
			Log.info_(TAG, "Location is actual, abort");
			return;
		}
		// Set before the providers are asked, so a fix that arrives right away can clear it
		// through updateProgress.
		setInProgress(true);
		updateCurrentNetworkLocation();
		updateCurrentGpsLocation();
		// run interrupt to stop if we don't accept new location
		if (isInProgress()) {
			setTimeout();
		}
	}
	
	/**
	 * Update current network location.
	 */
	protected abstract void updateCurrentNetworkLocation();
	
	/**
	 * Update current gps location.
	 */
	protected abstract void updateCurrentGpsLocation();
	
	/**
	 * Update progress from the states of all listeners.
	 */
	private synchronized void updateProgress() {
		// In progress while at least one listener is marked started; false when the map is empty.
		boolean progress = false;
		for (Map.Entry<MadListener, Boolean> entry : mListeners.entrySet()) {
			progress |= entry.getValue();
		}
		setInProgress(progress);
	}
	
	/**
	 * Sets the in progress.
	 * 
	 * @param progress
	 *            the new in progress
	 */
	private synchronized void setInProgress(boolean progress) {
		// mInProgress is static, so one update in progress blocks updateLocation on every manager
		// instance.
		mInProgress = progress;
	}
	
	/**
	 * Checks if is in progress.
	 * 
	 * @return true, if is in progress
	 */
	private synchronized boolean isInProgress() {
		return mInProgress;
	}
	
	/**
	 * Checks if location is actual or is need to update.
	 * 
	 * @return true, if is actual
	 */
	private boolean isActual() {
		// With no saved location the age is DELTA + 1 ms, so the result is false and an update
		// starts.
		long delta = new Date().getTime() - DELTA - 1;
		Location location = getLastLocation(mContext);
		if (null != location) {
			// Age of the saved fix. Saved at 10:00 and checked at 10:14 gives 14 min, which counts
			// as actual; at 10:15 it does not.
			delta = new Date().getTime() - location.getTime();
		}
		return (delta < DELTA);
	}
	
	/**
	 * Run interrupt to stop update if locations aren't actual.
	 */
	private synchronized void setTimeout() {
		// Only one timer may be pending; the flag is cleared when it fires.
		if (mIsInterruptStarted) {
			return;
		}
		mIsInterruptStarted = true;
		// Fires once after TIMEOUT (30 000 ms) and stops whichever listeners have not reported.
		final Timer timer = new Timer("Location timer");
		
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (isInProgress()) {
					stopAllUpdates();
				}
				mIsInterruptStarted = false;
				// its one task has run, so the timer's thread ends
				timer.cancel();
			}
		}, TIMEOUT);
	}
	
	/**
	 * Stop update for given listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	private void stopUpdate(MadListener listener) {
		mLocationManager.removeUpdates(listener);
		mListeners.put(listener, false);
	}
	
	/**
	 * Stop all updates.
	 */
	private void stopAllUpdates() {
		Log.warning_(TAG, "Timeout for location update, stop update");
		for (MadListener listener : mListeners.keySet()) {
			// put returns the previous flag, so this reads and clears it in one step. Only values
			// of existing keys change, which does not break the keySet iteration.
			boolean started = mListeners.put(listener, false);
			if (started) {
				stopUpdate(listener);
				// Recomputed after each stop, so progress becomes false once the last started
				// listener is stopped.
				updateProgress();
			}
		}
	}
	
	public static Location getLocation(Context context) {
		Location savedLocation = getLastLocation(context);
		// Falls back to the system's last known fix from each enabled provider, taking the first
		// non-null one in the order getProviders returns.
		if (savedLocation == null) {
			try {
				LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				List<String> matchingProviders = locationManager.getProviders(true);
				Iterator<String> iterator = matchingProviders.iterator();
				while (iterator.hasNext() && ((savedLocation = locationManager.getLastKnownLocation(iterator.next())) == null)) {
				}
			} catch (Exception e) {
				// Any failure here, such as a missing location permission, gives null rather than
				// an exception.
				return null;
			}
		}
		return savedLocation;
	}
	
	/**
	 * Save last location.
	 * 
	 * @param context
	 *            the context
	 * @param newLocation
	 *            the new location
	 */
	protected static void saveLastLocation(Context context, Location newLocation) {
		Location savedLocation = getLastLocation(context);
		// An older fix never replaces a newer saved one; a fix with the same time does replace it.
		if (savedLocation != null && savedLocation.getTime() > newLocation.getTime()) {
			return;
		}
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_LOCATION, Context.MODE_PRIVATE);
		// Coordinates are stored as strings because SharedPreferences has no double type; this
		// keeps full double precision. commit writes synchronously.
		preferences.edit()
				.putLong(PERSISTED_DATE, newLocation.getTime())
				.putString(PERSISTED_LATITUDE, String.valueOf(newLocation.getLatitude()))
				.putString(PERSISTED_LONGITUDE, String.valueOf(newLocation.getLongitude()))
				.commit();
	}
	
	/**
	 * Gets the last location.
	 * 
	 * @param context
	 *            the context
	 * @return the last location
	 */
	protected static Location getLastLocation(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_LOCATION, Context.MODE_PRIVATE);
		String latitude = preferences.getString(PERSISTED_LATITUDE, null);
		String longitude = preferences.getString(PERSISTED_LONGITUDE, null);
		// -1 marks a missing date. A location is built only when latitude, longitude and date are
		// all present.
		long time = preferences.getLong(PERSISTED_DATE, -1);
		if (null != latitude && null != longitude && time >= 0) {
			// The result carries only time, latitude and longitude; no accuracy or other fields
			// are restored.
			Location location = new Location("norlenia_provider_dummy");
			location.setTime(time);
			location.setLatitude(Double.valueOf(latitude));
			location.setLongitude(Double.valueOf(longitude));
			return location;
		}
		return null;
	}
	
	/**
	 * Abstract listener for locations.
	 */
	protected abstract static class MadListener implements LocationListener {
		
		/** The m ad location manager. */
		protected AbstractLocationManager mAdLocationManager;
		
		/**
		 * Instantiates a new ad listener base.
		 * 
		 * @param adLocationManager
		 *            the ad location manager
		 */
		public MadListener(AbstractLocationManager adLocationManager) {
			mAdLocationManager = adLocationManager;
		}
		
		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.location.LocationListener#onLocationChanged(android.location
		 * .Location)
		 */
		@Override
		public void onLocationChanged(Location location) {
			// Stopping marks this listener as not started, but the subclasses save the fix and
			// call updateProgress themselves.
			mAdLocationManager.mLastUpdate = new Date();
			mAdLocationManager.stopUpdate(this);
			Log.info_(TAG, "Location recieved, stop update for this manager");
		}
		
		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.location.LocationListener#onStatusChanged(java.lang.String,
		 * int, android.os.Bundle)
		 */
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// nothing to do
		}
		
		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.location.LocationListener#onProviderEnabled(java.lang.String)
		 */
		@Override
		public void onProviderEnabled(String provider) {
			// Starts a fresh attempt; updateLocation returns early if one is running or the saved
			// fix is still actual.
			mAdLocationManager.updateLocation();
		}
		
		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.location.LocationListener#onProviderDisabled(java.lang.String
		 * )
		 */
		@Override
		public void onProviderDisabled(String provider) {
			// nothing to do
		}
	}
	
	/**
	 * Listener for network provider locations. Shifts the location time back
	 * by the network offset before saving it.
	 */
	protected static class NetworkListener extends MadListener {
		
		/**
		 * Instantiates a new network listener.
		 * 
		 * @param adLocationManager
		 *            the ad location manager
		 */
		public NetworkListener(AbstractLocationManager adLocationManager) {
			super(adLocationManager);
		}
		
		/*
		 * (non-Javadoc)
		 * 
		 * @see MadListener#onLocationChanged(android.location.Location)
		 */
		@Override
		public void onLocationChanged(Location location) {
			// Back-dates the fix by NETWORK_OFFSET (10 min), so a network fix counts as actual for
			// only 5 more minutes. The caller's Location object is changed too.
			location.setTime(location.getTime() - NETWORK_OFFSET);
			saveLastLocation(mAdLocationManager.mContext, location);
			// Must come before updateProgress so that this listener is already marked stopped when
			// progress is recomputed.
			super.onLocationChanged(location);
			mAdLocationManager.updateProgress();
		}
	}
	
	/**
	 * Listener for gps provider locations.
	 */
	protected static class GpsListener extends MadListener {
		
		/**
		 * Instantiates a new gps listener.
		 * 
		 * @param adLocationManager
		 *            the ad location manager
		 */
		public GpsListener(AbstractLocationManager adLocationManager) {
			super(adLocationManager);
		}
		
		/*
		 * (non-Javadoc)
		 * 
		 * @see MadListener#onLocationChanged(android.location.Location)
		 */
		@Override
		public void onLocationChanged(Location location) {
			saveLastLocation(mAdLocationManager.mContext, location);
			super.onLocationChanged(location);
			mAdLocationManager.updateProgress();
		}
	}
}
