/*
 * Caches the Google advertising ID, the limit-ad-tracking flag and two manifest meta-data flags in
 * static volatile fields. initAdvertisementId starts a thread that queries AdvertisingIdClient,
 * then stores the result both in these fields and in private SharedPreferences. getGoogleAdState
 * returns a snapshot, and falls back to the previously saved preference values when nothing fresh
 * is loaded yet. Writes to the ID and flag from both paths are guarded by AD_ID_LOCK, and mState
 * tracks the background fetch.
 */
package com.norlenia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AdIdUtils {

    private static final String TAG = "NORLENIA:AdIdUtils";

    // ------------------------------------- Other consts   -------------------------------------------------------

    private static final String META_DATA_ETXENDED_IDS = "com.norlenia.utils.extids";
    private static final String META_DATA_APP_REPORT = "com.norlenia.utils.appreport";

    private static final String SHARED_PREFERENCES = "com.norlenia.prefs.tracking.settings";

    private static final String GOOGLE_LIMIT_AD_ENABLED = "limitAd";
    private static final String GOOGLE_ADVERTISEMENT_ID = "googleId";

    /**
     * Lifecycle of the background fetch. A new fetch is refused only while the state is
     * IN_PROGRESS, so NOT_INITED and INITED both allow one.
     */
    private static final int STATE_NOT_INITED = -1;
    private static final int STATE_INITED = 1;
    private static final int STATE_IN_PROGRESS = 0;

    private static final String AD_ID_LOCK = "AdIdLock";

    private static final String NORLENIA_IDS_LOCK = "IdsLock";
    
    // ----------------------------------- Variables -------------------------------

    private static volatile int mState = STATE_NOT_INITED;
    private static volatile String mIdfa = null;
    private static volatile Boolean mIsLimitAdTrackingEnabled = null;

    private static volatile Boolean mIsExtendedIdsAllowed = null;
    private static volatile Boolean mIsAppReportEnabled = null;

    /**
     * Set once the preferences fallback has been read, so that read happens at most once. A
     * successful fetch resets it.
     */
    private static volatile boolean mIsTryPerformed = false;
    /**
     * Starts true and becomes false only when the Play Services classes cannot be loaded. After
     * that, getGoogleAdState skips the preferences fallback and logs an error on every call.
     */
    private static volatile boolean mIsGoogleServicesIncluded = true;

    /**
     * Immutable snapshot of the advertising ID and the limit-ad flag. Either value may be null
     * when neither a fetch nor saved preferences have supplied it.
     */
    public static class GoogleAdState {
        private final String mIdfa;
        private final Boolean mLimitAd;

        public GoogleAdState(int state, String idfa, Boolean limitAd) {
            mIdfa = idfa;
            mLimitAd = limitAd;
        }

        public String getIdfa() {
            return mIdfa;
        }

        public Boolean isLimitAd() {
            return mLimitAd;
        }
    }

    /**
     * Reads the manifest flag once and caches it for later calls. Both a missing key and any
     * failed lookup, such as an absent meta-data bundle, yield true.
     */
    public static boolean isAppReportEnabled(Context context) {
        if (mIsAppReportEnabled != null) {
            return mIsAppReportEnabled;
        }
        
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            mIsAppReportEnabled = info.metaData.getBoolean(META_DATA_APP_REPORT, true);
        } catch (Exception e) {
            Log.warning(TAG, "Unable to retrieve 'com.norlenia.utils.appreport' value, will be set 'true' as default");
            mIsAppReportEnabled = true;
        }
        
        return mIsAppReportEnabled;
    }

    public static boolean isExtendedIdsAllowed(Context context) {
        // A null context returns false without caching anything, so a later call that passes a
        // context still reads the manifest.
        if (context == null) {
            return false;
        }

        if (mIsExtendedIdsAllowed == null) {
            synchronized (NORLENIA_IDS_LOCK) {
                try {
                    ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    // getBoolean with no default returns false when the key is absent.
                    mIsExtendedIdsAllowed = info.metaData.getBoolean(META_DATA_ETXENDED_IDS);
                    Log.info_(TAG, "Norlenia extended ids is allowed: " + mIsExtendedIdsAllowed);
                } catch (Exception e) {
                    Log.warning(TAG, "Can not determine is allowed NORLENIA ids... False as default");

                    mIsExtendedIdsAllowed = false;
                }
            }
        }

        return mIsExtendedIdsAllowed;
    }

    public static GoogleAdState getGoogleAdState(Context context) {
        int state = mState;
        // Boolean.TRUE.equals tolerates null, so no warning is logged if isExtendedIdsAllowed has
        // never run.
        if (Boolean.TRUE.equals(mIsExtendedIdsAllowed)) {
            Log.warning(TAG, "You application uses identifiers different from Google Advertisement ID, you may\n disable this identifiers by setting 'com.norlenia.utils.extids'=false in manifest");
        }

        if (!mIsGoogleServicesIncluded) {
            Log.error(TAG, "------------------- WARNING! -------------------\nThere is no Google Play Services SDK in Application!");
        }

        if (!mIsTryPerformed && mIsGoogleServicesIncluded) {
            synchronized (AD_ID_LOCK) {
                // The saved values are used only when no ID is in memory and the background fetch
                // has not yet finished.
                if (mIdfa == null && state != STATE_INITED) {
                    SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);

                    mIdfa = preferences.getString(GOOGLE_ADVERTISEMENT_ID, null);
                    // A null flag means it was never saved, which keeps "unknown" distinct from
                    // false.
                    mIsLimitAdTrackingEnabled = preferences.contains(GOOGLE_LIMIT_AD_ENABLED) ? Boolean.valueOf(preferences.getBoolean(GOOGLE_LIMIT_AD_ENABLED, true)) : null;

                    // This is set even when the preferences held nothing, so the fallback is not
                    // retried on every call.
                    mIsTryPerformed = true;
                }
            }
        }

        return new GoogleAdState(state, mIdfa, mIsLimitAdTrackingEnabled);
    }

    private static void saveCurrent(SharedPreferences preferences) {
        // commit writes synchronously. The only caller runs it under AD_ID_LOCK after both fields
        // have been set from a successful fetch.
        preferences.edit().putString(GOOGLE_ADVERTISEMENT_ID, mIdfa).putBoolean(GOOGLE_LIMIT_AD_ENABLED, mIsLimitAdTrackingEnabled).commit();
    }
    
    // ------------------------------- Init Google IDFA ---------------------------------------------------

    public static synchronized void initAdvertisementId(final Context context) {
        // The synchronized method and this check together prevent overlapping fetches. Once the
        // state is INITED, a new call starts a fresh fetch, which refreshes the ID.
        if (mState == STATE_IN_PROGRESS) {
            return;
        }

        mState = STATE_IN_PROGRESS;
        // getAdvertisingIdInfo blocks and must not be called on the main thread, so the lookup
        // runs on its own thread.
        new Thread() {
            @Override
            public void run() {
                init(context);
            }

        }.start();
    }

    private static void init(Context context) {
        try {
            /* if no error, then it exists */
            Log.info(TAG, "Trying to refresh Google Advertisement Id... ");
            AdvertisingIdClient.Info adInfo = null;

            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            } catch (Exception e) {
                Log.warning(TAG, "Google Play Services found, but failed to retrieve AdId... " + e.getMessage());
            }

            if (adInfo != null) {
                String tempIdfa = adInfo.getId();
                boolean tempLimit = adInfo.isLimitAdTrackingEnabled();
                SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);

                synchronized (AD_ID_LOCK) {
                    mIdfa = tempIdfa;
                    mIsLimitAdTrackingEnabled = tempLimit;
                    saveCurrent(pref);

                    mIsTryPerformed = false;
                }
                Log.info(TAG, "IDFA refreshed, everything is fine: " + mIdfa);
            }
        } catch (NoClassDefFoundError er) {
            mIsGoogleServicesIncluded = false;
        }
        // Reached after both success and failure, so a later initAdvertisementId call can run
        // again.
        mState = STATE_INITED;
    }

}
