/*
 * Location manager variant that asks each permitted, enabled provider for a single fix through
 * requestSingleUpdate on the main looper, instead of the continuous updates its parent class
 * requests. Its listeners are the plain network and GPS listeners, which save the fix, stop their
 * provider and recompute the shared in-progress flag, while the inherited updateLocation calls
 * both request methods and arms the timeout.
 */
package com.norlenia.location;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import com.norlenia.utils.Log;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class AdLocationManagerGingerbread extends AdLocationManagerBase {
	public static AbstractLocationManager getInstance(Context context) {
		final AdLocationManagerGingerbread manager = new AdLocationManagerGingerbread(context);
		// The listeners must exist before any update request, because both request methods hand
		// them to the location service.
		manager.initListeners();
		return manager;
	}
	
	protected AdLocationManagerGingerbread(Context context) {
		super(context);
	}
	
	@Override
	protected void initListeners() {
		mNetworkListener = new NetworkListener(this);
		mGpsListener = new GpsListener(this);
		mListeners.put(mGpsListener, false);
		mListeners.put(mNetworkListener, false);
	}
	
	@Override
	protected void updateCurrentNetworkLocation() {
		Log.info_(TAG, "Network listener started");
		String providerName = LocationManager.NETWORK_PROVIDER;
		if (mCoarsePermission && mLocationManager.isProviderEnabled(providerName)) {
			mLocationManager.requestSingleUpdate(providerName, mNetworkListener, Looper.getMainLooper());
			mListeners.put(mNetworkListener, true);
		} else {
			Log.warning_(TAG, "Network listener can't be run...");
		}
	}
	
	@Override
	protected void updateCurrentGpsLocation() {
		Log.info_(TAG, "GPS listener started");
		String providerName = LocationManager.GPS_PROVIDER;
		if (mFinePermission && mLocationManager.isProviderEnabled(providerName)) {
			mLocationManager.requestSingleUpdate(providerName, mGpsListener, Looper.getMainLooper());
			mListeners.put(mGpsListener, true);
		}
	}
	
}
