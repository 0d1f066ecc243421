/*
 * Gathers device, network and app facts for ad requests from Android system services, settings and
 * the package manager. Each getter catches its own failures and answers null, or a permissive
 * default, instead of throwing, and emptyToNull turns blank values into null. Identifiers are also
 * offered as lowercase hex SHA-1 and MD5 digests through hash, which keeps a missing identifier
 * null. The two permission lists drive both getPermissions, which reports what is granted, and
 * checkPermissions, which logs what is missing. No state is kept beyond constants.
 */
package com.norlenia.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.webkit.WebSettings;

import com.norlenia.ads.Dimension;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Device, network and app facts for ad requests, read through Android's own services. A value the
 * device withholds (no permission, no SIM, no network) is null, and the request leaves it out.
 */
public class DeviceUtils {
    private static final String TAG = "NORLENIA:DeviceUtils";

    /**
     * A fixed charset makes the hashes and UUIDs of one identifier the same on every device,
     * whatever its default encoding.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    // WifiInfo reports this address when the real one is hidden (Android 6 and later)
    private static final String HIDDEN_MAC = "02:00:00:00:00:00";

    // Without these no ad loads
    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE
    };

    // These only add targeting data or features
    private static final String[] OPTIONAL_PERMISSIONS = {
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private DeviceUtils() {
    }

    /**
     * Online when the active network is connected. Without the network state permission the state
     * is unknown, and the request is let through.
     */
    public static boolean isOnline(Context context) {
        try {
            NetworkInfo info = getActiveNetwork(context);
            // A null active network means no connection and gives false. Only a SecurityException
            // takes the permissive path below.
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            return true;
        }
    }

    // Accept-Language value, e.g. "en-US"
    public static String getCurrentLocale() {
        // toLanguageTag gives a BCP 47 tag with a hyphen, for example en-US for Locale.US, where
        // Locale.toString would give en_US.
        return Locale.getDefault().toLanguageTag();
    }

    // User-Agent of the device's WebView, or of the VM when there is no WebView
    public static String getDeviceInfo(Context context) {
        try {
            // Throwable is caught, so any failure of the WebView lookup, error or exception, falls
            // back to the http.agent system property, which may itself be null.
            return WebSettings.getDefaultUserAgent(context);
        } catch (Throwable e) {
            Log.warning(TAG, "No WebView user agent: " + e.getMessage());
            return System.getProperty("http.agent");
        }
    }

    public static String getAndroidId(Context context) {
        try {
            // A blank ID, or any failure such as a missing content resolver, gives null.
            return emptyToNull(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A name-based UUID of the identifier, so one identifier always gives the same uid.
     */
    public static String getUuid(Context context, String identifier) {
        if (identifier == null || identifier.length() == 0) {
            return null;
        }
        // nameUUIDFromBytes makes a version 3 UUID from the MD5 of the UTF-8 bytes, so the uid is
        // stable across runs and devices.
        return UUID.nameUUIDFromBytes(identifier.getBytes(UTF8)).toString();
    }

    public static String getDevicemake() {
        return Build.MANUFACTURER;
    }

    public static String getDpidSHA1(Context context) {
        // Null whenever there is no Android ID, because hash passes null through.
        return hash("SHA-1", getAndroidId(context));
    }

    public static String getDpidMD5(Context context) {
        return hash("MD5", getAndroidId(context));
    }

    /**
     * Needs READ_PHONE_STATE; from Android 10 only privileged apps get it.
     */
    public static String getDeviceIMEI(Context context) {
        try {
            TelephonyManager tm = getTelephony(context);
            if (tm == null) {
                return null;
            }
            // getImei is used from API 26 and getDeviceId before it. A denied permission throws
            // SecurityException, which the catch turns into null.
            return emptyToNull(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId());
        } catch (Exception e) {
            return null;
        }
    }

    public static String getDidSHA1(Context context) {
        return hash("SHA-1", getDeviceIMEI(context));
    }

    public static String getDidMD5(Context context) {
        return hash("MD5", getDeviceIMEI(context));
    }

    public static String getMacSHA1(Context context) {
        return hash("SHA-1", getMacAddress(context));
    }

    public static String getMacMD5(Context context) {
        return hash("MD5", getMacAddress(context));
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    // The app's label as the launcher shows it
    public static String getDisplayedName(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            return emptyToNull(String.valueOf(info.loadLabel(context.getPackageManager())));
        } catch (Exception e) {
            return null;
        }
    }

    public static String getCarrierName(Context context) {
        try {
            TelephonyManager tm = getTelephony(context);
            // Both a missing TelephonyManager and a blank operator name give null.
            return tm == null ? null : emptyToNull(tm.getNetworkOperatorName());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * "mcc-mnc" of the network operator: "31026" gives "310-26".
     */
    public static String getCarrierCode(Context context) {
        try {
            TelephonyManager tm = getTelephony(context);
            String operator = tm == null ? null : tm.getNetworkOperator();
            // MCC has 3 digits, MNC 2 or 3
            if (operator == null || !operator.matches("\\d{5,6}")) {
                return null;
            }
            // The first three digits are always the MCC and the rest the MNC, for example "310260"
            // gives "310-260".
            return operator.substring(0, 3) + "-" + operator.substring(3);
        } catch (Exception e) {
            return null;
        }
    }

    // Type of the active network, e.g. "wifi" or "mobile"
    public static String getNetworkType(Context context) {
        try {
            NetworkInfo info = getActiveNetwork(context);
            if (info == null) {
                return null;
            } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return "mobile";
            }
            // Other network types use the system's type name, lowercased with Locale.US so the
            // result does not depend on the device locale. For example ETHERNET gives "ethernet".
            return info.getTypeName() == null ? null : info.getTypeName().toLowerCase(Locale.US);
        } catch (Exception e) {
            return null;
        }
    }

    // Folder of the bundled images for the screen density
    public static String getDeviceDensityPrefix(Context context) {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        // Each bound is inclusive: up to 160 dpi is mdpi, up to 240 is hdpi, up to 320 is xhdpi,
        // and anything higher falls to xxhdpi. For example 280 dpi gives xhdpi and 480 gives
        // xxhdpi.
        if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            return "hdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
            return "xhdpi";
        }
        return "xxhdpi";
    }

    // The granted permissions the SDK uses, comma separated
    public static String getPermissions(Context context) {
        List<String> granted = new ArrayList<String>();
        // Required permissions come first, then optional ones, each in its declared order, so the
        // output order is fixed.
        for (String[] permissions : new String[][] {REQUIRED_PERMISSIONS, OPTIONAL_PERMISSIONS}) {
            for (String permission : permissions) {
                if (checkAccess(context, permission)) {
                    granted.add(permission);
                }
            }
        }
        return Utils.collectionToString(granted);
    }

    // dp to px
    public static Dimension getDensityDimension(Context context, Dimension dimension) {
        // A null dimension stays null, and the density is not read.
        if (dimension == null) {
            return null;
        }
        float density = getDeviceDensity(context);
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example 320x50 dp at
        // density 2.625 gives 840 and 131.25 + 0.5, so 840x131.
        return new Dimension((int) (dimension.getWidth() * density + 0.5f), (int) (dimension.getHeight() * density + 0.5f));
    }

    public static float getDeviceDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static boolean checkAccess(Context context, String permission) {
        // Checking with this process's pid and uid asks whether the app itself holds the
        // permission. For runtime permissions this reflects the current grant.
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    public static void checkPermissions(Context context) {
        // Only logs, so start-up goes on even when a required permission is missing, and each
        // missing permission gets its own warning.
        for (String permission : REQUIRED_PERMISSIONS) {
            if (!checkAccess(context, permission)) {
                Log.warning(TAG, "Missing permission " + permission + ": ads cannot be loaded");
            }
        }
        for (String permission : OPTIONAL_PERMISSIONS) {
            if (!checkAccess(context, permission)) {
                Log.warning(TAG, "Missing permission " + permission + ": ads are less targeted");
            }
        }
    }

    public static Dimension getScreenSizeInDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels are divided by density and truncated, for example 1080x1920 px at density 3 gives
        // 360x640 dp.
        return new Dimension((int) (metrics.widthPixels / metrics.density), (int) (metrics.heightPixels / metrics.density));
    }

    /**
     * Package and class of the activity that views http links: the default one, else the first
     * that can. Null when there is none.
     */
    public static Pair<String, String> getBrowser(Context context) {
        try {
            // A bare http URI with the BROWSABLE category matches the activities that open web
            // links, whatever the host.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> browsers = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (browsers == null || browsers.isEmpty()) {
                return null;
            }
            ResolveInfo chosen = browsers.get(0);
            // The preferred handler replaces the first entry only when an entry with the same
            // package and class name is in the list. Otherwise the first listed activity stays
            // chosen.
            ResolveInfo preferred = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (preferred != null && preferred.activityInfo != null) {
                for (ResolveInfo browser : browsers) {
                    if (browser.activityInfo.packageName.equals(preferred.activityInfo.packageName)
                            && browser.activityInfo.name.equals(preferred.activityInfo.name)) {
                        chosen = browser;
                    }
                }
            }
            return new Pair<String, String>(chosen.activityInfo.packageName, chosen.activityInfo.name);
        } catch (Exception e) {
            Log.warning(TAG, "Cannot find a browser: " + e.getMessage());
            return null;
        }
    }

    // Package names of the apps visible to this one
    public static List<String> getInstalledApps(Context context) {
        List<String> result = new ArrayList<String>();
        try {
            for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
                result.add(info.packageName);
            }
        } catch (Exception e) {
            // A failure is logged, and the names collected so far are returned. The result may be
            // empty but is never null.
            Log.warning(TAG, "Cannot list installed apps: " + e.getMessage());
        }
        return result;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager gives null, which isOnline and getNetworkType treat as no
        // network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    private static TelephonyManager getTelephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String getMacAddress(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm == null ? null : wm.getConnectionInfo();
            String mac = info == null ? null : emptyToNull(info.getMacAddress());
            // The placeholder address counts as absent, so no digest is made from a value that is
            // not the device's own.
            return HIDDEN_MAC.equals(mac) ? null : mac;
        } catch (Exception e) {
            return null;
        }
    }

    private static String emptyToNull(String value) {
        // Whitespace-only values count as blank too, for example "  " gives null. Any other value
        // is returned untrimmed.
        return value == null || value.trim().length() == 0 ? null : value;
    }

    // Lowercase hex digest of the UTF-8 bytes; null stays null
    private static String hash(String algorithm, String value) {
        if (value == null) {
            return null;
        }
        try {
            // An unknown algorithm name throws NoSuchAlgorithmException, which the catch turns
            // into null.
            byte[] digest = MessageDigest.getInstance(algorithm).digest(value.getBytes(UTF8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte becomes two hex digits, high nibble first. Masking with 0x0f drops the
                // sign, so byte -1 gives "ff", and 0x0a keeps its leading zero as "0a".
                sb.append(Character.forDigit((b >> 4) & 0x0f, 16)).append(Character.forDigit(b & 0x0f, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
