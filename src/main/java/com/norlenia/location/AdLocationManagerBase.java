package com.norlenia.location;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.norlenia.utils.DeviceUtils;
import com.norlenia.utils.Log;

/**
 * The Class AdLocationManagerBase.
 */
public class AdLocationManagerBase extends AbstractLocationManager {
	
	/**
	 * Creates a new AdLocationManagerBase with initialized listeners.
	 * 
	 * @param context
	 *            the context
	 * @return new instance of AdLocationManagerBase
	 */
	public static AbstractLocationManager getInstance(Context context) {
		// Listeners are created after construction, through an overridable method, so each
		// subclass chooses its own listener types.
		final AdLocationManagerBase manager = new AdLocationManagerBase(context);
		manager.initListeners();
		return manager;
	}
	
	/**
	 * Instantiates a new ad location manager base.
	 * 
	 * @param context
	 *            the context
	 */
	protected AdLocationManagerBase(Context context) {
		mContext = context;
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		mCoarsePermission = DeviceUtils.checkAccess(context, Manifest.permission.ACCESS_COARSE_LOCATION);
		mFinePermission = DeviceUtils.checkAccess(context, Manifest.permission.ACCESS_FINE_LOCATION);
	}
	
	/**
	 * Inits the base listeners.
	 */
	protected void initListeners() {
		mNetworkListener = new NetworkListenerBase(this);
		mGpsListener = new GpsListenerBase(this);
		// Both listeners start as not started, so updateProgress and stopAllUpdates see every
		// listener.
		mListeners.put(mGpsListener, false);
		mListeners.put(mNetworkListener, false);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see AbstractLocationManager#updateCurrentNetworkLocation()
	 */
	@Override
	protected void updateCurrentNetworkLocation() {
		Log.info_(TAG, "Network listener started");
		String providerName = LocationManager.NETWORK_PROVIDER;
		if (mCoarsePermission && mLocationManager.isProviderEnabled(providerName)) {
			// Zero minimum time and distance request every fix; the listener unregisters itself
			// after the first one.
			mLocationManager.requestLocationUpdates(providerName, 0, 0, mNetworkListener, Looper.getMainLooper());
			// Marked started only after the request succeeds. Without permission or an enabled
			// provider, the listener stays false.
			mListeners.put(mNetworkListener, true);
		} else {
			Log.warning_(TAG, "Network listener can't be run...");
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see AbstractLocationManager#updateCurrentGpsLocation()
	 */
	@Override
	protected void updateCurrentGpsLocation() {
		Log.info_(TAG, "GPS listener started");
		String providerName = LocationManager.GPS_PROVIDER;
		if (mFinePermission && mLocationManager.isProviderEnabled(providerName)) {
			mLocationManager.requestLocationUpdates(providerName, 0, 0, mGpsListener, Looper.getMainLooper());
			mListeners.put(mGpsListener, true);
		} else {
			Log.warning_(TAG, "GPS listener can't be run...");
		}
	}
	
	/**
	 * Gps listener that removes its updates after receiving a location.
	 */
	private static final class GpsListenerBase extends AbstractLocationManager.GpsListener {
		
		/**
		 * Instantiates a new gps listener base.
		 * 
		 * @param manager
		 *            the ad location manager
		 */
		public GpsListenerBase(AbstractLocationManager manager) {
			super(manager);
		}
		
		/*
		 * (non-Javadoc)
		 * 
		 * @see AbstractLocationManager.GpsListener#onLocationChanged(android.location.Location)
		 */
		@Override
		public void onLocationChanged(Location location) {
			super.onLocationChanged(location);
			// Unregisters this listener after the first fix, because requestLocationUpdates keeps
			// delivering until removed.
			mAdLocationManager.mLocationManager.removeUpdates(this);
		}
	}
	
	/**
	 * Network listener that removes its updates after receiving a location.
	 */
	private static final class NetworkListenerBase extends AbstractLocationManager.NetworkListener {
		
		/**
		 * Instantiates a new network listener base.
		 * 
		 * @param manager
		 *            the ad location manager
		 */
		public NetworkListenerBase(AbstractLocationManager manager) {
			super(manager);
		}
		
		/*
		 * (non-Javadoc)
		 * 
		 * @see AbstractLocationManager.NetworkListener#onLocationChanged(android.location.Location)
		 */
		@Override
		public void onLocationChanged(Location location) {
			super.onLocationChanged(location);
			mAdLocationManager.mLocationManager.removeUpdates(this);
		}
	}
}
