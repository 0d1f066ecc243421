/*
 * Picks one of two location manager implementations once, by API level, and forwards
 * updateLocation to it.
 */
package com.norlenia.location;

import android.content.Context;
import android.os.Build;

/**
 * One location manager per app: the Gingerbread one from API 9 on, the base one before.
 */
public final class AdLocationManager {

	private static AdLocationManager sInstance;

	private final AbstractLocationManager mManager;

	private AdLocationManager(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			mManager = AdLocationManagerGingerbread.getInstance(context);
		} else {
			mManager = AdLocationManagerBase.getInstance(context);
		}
	}

	/**
	 * synchronized, so threads racing on first use get one instance; the implementations get the
	 * application context rather than the caller's.
	 */
	public static synchronized AdLocationManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AdLocationManager(context.getApplicationContext());
		}
		return sInstance;
	}

	public void updateLocation() {
		mManager.updateLocation();
	}
}
