package com.norlenia.request;

import android.content.Context;
import android.content.SharedPreferences;

import com.norlenia.ads.AdRequest;
import com.norlenia.utils.AdIdUtils;
import com.norlenia.utils.DeviceUtils;
import com.norlenia.utils.Log;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the installed-app list and device identifiers at most once per INTERVAL. The last send
 * time is kept in memory and in shared preferences, so it survives process restarts.
 */
class ReportAppsSender {
    private static final String TAG = "NORLENIA:ReportAppSender";

    /**
     * 2*24*60*60*1000 = 172800000 ms, which is two days.
     */
    private static final long INTERVAL = 2 * 24 * 60 * 60 * 1000L; // days, hours, minutes, seconds, milliseconds

    private static final String URL_ENRICHMENT = "https://sync.adserver.example/android_sync";
    private static final String DATE_FIELD_NAME = "norlenia_enrichment_date";
    private static final String SHARED_PREFERENCES_ENRICHMENT = "com.mad.ad.enrichment_update";

    private static volatile boolean mInProgress = false;
    /**
     * -1 means the time has not yet been loaded from preferences. The value is shared by all
     * instances.
     */
    private static volatile long mLastReport = -1;

    private final Context mContext;

    public ReportAppsSender(Context context) {
        mContext = context;
    }

    private void saveLastNotification(long time) {
        mLastReport = time;
        // commit() writes synchronously. This runs on the report thread or on the thread that
        // called sendReport.
        getStorage().edit().putLong(DATE_FIELD_NAME, time).commit();
    }

    private long getLastNotification() {
        if (mLastReport < 0) {
            final long value = getStorage().getLong(DATE_FIELD_NAME, -1);

            // With no stored time, the last report is assumed to be older than INTERVAL, so the
            // first call sends at once.
            mLastReport = value >= 0
                    ? value
                    : (new Date().getTime() - INTERVAL - 1); // Assume package information is old enough
        }
        return mLastReport;
    }

    public void sendReport() {
        if (!AdIdUtils.isAppReportEnabled(mContext)) {
            Log.verbose(TAG, "Package report forbidden, abort");
            return;
        }

        long last = getLastNotification();
        if (new Date().getTime() - last > INTERVAL) {
            Log.info_(TAG, "Sending packages report...");
            executeReport(this);
        }
        else {
            Log.info_(TAG, "Package report was recently sent, abort");
        }
    }

    private Context getContext() {
        return mContext;
    }

    private SharedPreferences getStorage() {
        return mContext.getSharedPreferences(SHARED_PREFERENCES_ENRICHMENT, Context.MODE_PRIVATE);
    }

    /**
     * The static lock and mInProgress allow at most one report in flight across all threads. The
     * flag is cleared only by Callback, so every path after it is set must reach
     * onHttpRequestFinished.
     */
    private static synchronized void executeReport(final ReportAppsSender sender) {
        if (mInProgress) {
            return;
        }

        mInProgress = true;
        final Context context = sender.getContext();
        final Callback callback = new Callback(sender);

        final String body = buildReport(context);
        // When the body cannot be built, finishing still stamps the current time. The next attempt
        // therefore waits a full interval.
        if (body != null) {
            new PackageReportTask(context, body, callback).start();
        }
        else {
            Log.error_(TAG, "Pacakges report was NOT formed, abort");
            callback.onHttpRequestFinished();
        }
    }

    private static class Callback {

        private final ReportAppsSender mOwner;

        public Callback(ReportAppsSender sender) {
            mOwner = sender;
        }

        /**
         * Records now as the last report time whatever the POST result was, because executePost
         * reports no outcome. A failed send is not retried before INTERVAL passes.
         */
        public void onHttpRequestFinished() {
            mOwner.saveLastNotification(new Date().getTime());

            Log.info_(TAG, "Last report sent set as: " + new Date());
            mInProgress = false;
        }
    }

    private static class PackageReportTask extends Thread {

        private static final String THREAD_NAME = "NORLENIA Scheduled Task";

        private final Context mContext;
        private final String mBody;
        private final Callback mCallback;

        public PackageReportTask(Context context, String body, Callback callback) {
            mBody = body;
            mCallback = callback;
            mContext = context;

            setName(THREAD_NAME);
        }

        @Override
        public void run() {
            new HTTPLoader(mContext, URL_ENRICHMENT).executePost(mBody);
            mCallback.onHttpRequestFinished();
        }
    }

    private static final String PARAM_ANDROID_ID = "androidid";
    private static final String PARAM_UID = "uid";
    private static final String PARAM_IMEI = "imei";
    private static final String PARAM_DEVICE_ID_SHA1 = "didsha1";
    private static final String PARAM_DEVICE_ID_MD5 = "didmd5";
    private static final String PARAM_ANDROID_ID_SHA1 = "dpidsha1";
    private static final String PARAM_ANDROID_ID_MD5 = "dpidmd5";
    private static final String PARAM_MAC_MD5 = "macmd5";
    private static final String PARAM_MAC_SHA1 = "macsha1";
    private static final String PARAM_IDFA = "idfa";
    private static final String PARAM_IDFA_TRACKING = "idfatracking";

    private static final String APP_NAME = "appname";
    private static final String DISPLAY_NAME = "displayname";

    private static final String BUNDLES = "bundles";
    private static final String SDK_VERSION = "sdkver";
    private static final String IDENTIFIERS = "identifiers";
    private static final String ABOUT_APP = "aboutapp";

    public static JSONObject buildIdentifiers(Context context) {
        final JSONObject result = new JSONObject();

        final String androidID = DeviceUtils.getAndroidId(context);
        final AdIdUtils.GoogleAdState adState = AdIdUtils.getGoogleAdState(context);

        appendParam(result, PARAM_ANDROID_ID, androidID);

        String result_adid;

        // The uid is derived from the Android ID, falling back to the advertising id when the
        // Android ID is null.
        if (androidID != null) {
            result_adid = androidID;
        } else {
            result_adid = adState.getIdfa();
        }

        appendParam(result, PARAM_IDFA, adState.getIdfa());

        // idfatracking is 1 when limit-ad-tracking is off and 0 when it is on. It is omitted when
        // the state is unknown.
        if (adState.isLimitAd() != null) {
            appendParam(result, PARAM_IDFA_TRACKING, adState.isLimitAd() == false ? 1 : 0);
        }

        appendParam(result, PARAM_UID, DeviceUtils.getUuid(context, result_adid));
        appendParam(result, PARAM_IMEI, DeviceUtils.getDeviceIMEI(context));
        appendParam(result, PARAM_DEVICE_ID_SHA1, DeviceUtils.getDidSHA1(context));
        appendParam(result, PARAM_DEVICE_ID_MD5, DeviceUtils.getDidMD5(context));
        appendParam(result, PARAM_ANDROID_ID_SHA1, DeviceUtils.getDpidSHA1(context));
        appendParam(result, PARAM_ANDROID_ID_MD5, DeviceUtils.getDpidMD5(context));
        appendParam(result, PARAM_MAC_SHA1, DeviceUtils.getMacSHA1(context));
        appendParam(result, PARAM_MAC_MD5, DeviceUtils.getMacMD5(context));
        return result;
    }

    public static JSONObject buildAboutApp(Context context) {
        final JSONObject result = new JSONObject();
        appendParam(result, APP_NAME, DeviceUtils.getPackageName(context));
        appendParam(result, DISPLAY_NAME, DeviceUtils.getDisplayedName(context));
        return result;
    }

    /**
     * Returns null only when the JSON cannot be assembled. The identifiers and aboutapp sections
     * may be empty objects.
     */
    public static String buildReport(Context context) {
        try {
            final JSONObject data = new JSONObject();

            data.put(BUNDLES, new JSONArray(DeviceUtils.getInstalledApps(context)));
            data.put(SDK_VERSION, AdRequest.VERSION);
            data.put(IDENTIFIERS, buildIdentifiers(context));
            data.put(ABOUT_APP, buildAboutApp(context));
            return data.toString();
        }
        catch (JSONException e) {
            Log.error_(TAG, "Unexpected error while building report: " + e.getMessage());
        }
        return null;
    }

    private static void appendParam(JSONObject data, String name, Object value) {
        // Null, empty and blank values are left out instead of being sent as empty fields.
        if ((value == null) || (value.toString().trim().length() <= 0)) {
            return;
        }

        try {
            data.put(name, value);
        }
        catch (JSONException e) {
            Log.error_(TAG, "Unexpected error while appending param: " + e.getMessage());
        }
    }
}
