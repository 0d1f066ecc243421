/*
 * Routes ad and MRAID urls to Android activities. handleURL first normalises the url in
 * preHandleUrl, which rewrites Play Store, geo, Apple Maps, telto and smsto forms. It then picks a
 * handler by substring (YouTube, Google Maps, tel or sms, market or mailto) and returns false so
 * the caller handles anything else. openInternal, openExternal and openExternalWithoutChoice open
 * a url in the in-app Browser, in any viewer, or in the device browser. The external launches go
 * through tryStartActivity, which starts an intent only when some activity resolves it and
 * otherwise logs and returns false.
 */
package com.norlenia.ormma;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import com.norlenia.activity.Browser;
import com.norlenia.utils.DeviceUtils;
import com.norlenia.utils.JarUtils;
import com.norlenia.utils.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Helper class that manage all URL from ad an MRAID
 */
public class OrmmaURLHandler {
    private static final String TAG = "NORLENIA:OrmmaURLHandler";

    public static final String MARKET_HTTPS_PREFIX = "https://play.google.com/store/apps/";
    public static final String MARKET_PREFIX = "market://";

    public static final String MAIL_PREFIX = "mailto:";
    public static final String PHONE_PREFIX = "tel:";
    public static final String SMS_PREFIX = "sms:";
    public static final String PHONE_TO_PREFIX = "telto:";
    public static final String SMS_TO_PREFIX = "smsto:";

    public static final String YOU_TUBE_PREFIX = "youtube.com";

    private static final String MAPS_GEO_PREFIX = "geo:";
    /**
     * Matched as substrings, so http and https map urls are treated alike.
     */
    public static final String MAPS_GOOGLE_SUFFIX = "://maps.google.com/";
    public static final String MAPS_GOOGLE_SUFFIX_PREVIEW = "://www.google.com/maps";

    private static final String MAPS_APPLE_SUFFIX = "://maps.apple.com/maps?";

    /**
     * Explicit Google Maps component used by openMaps.
     */
    private static final String MAPS_PACKAGE = "com.google.android.apps.maps";
    private static final String MAPS_CLASS = "com.google.android.maps.MapsActivity";

    /**
     * Create the Browser activity with specific options
     * and use it to open the given URL.
     */
    public static void openInternal(final Context context, final String urlToOpen, final boolean showBack, final boolean showForward,
                                    final boolean showRefresh) {
        JarUtils.init(context);
        final Intent intent = new Intent(context, Browser.class);
        intent.putExtra("extra_url", urlToOpen);

        intent.putExtra("open_show_back", showBack);
        intent.putExtra("open_show_forward", showForward);
        intent.putExtra("open_show_refresh", showRefresh);

        // NEW_TASK lets a non-Activity context start the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens url in external browser or app (depends on the link, which application can processed it)
     */
    public static void openExternal(final Context context, final String urlToOpen) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlToOpen));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        tryStartActivity(context, intent);
    }

    /**
     * Opens url in the device browser; falls back to any activity able to view it.
     */
    public static void openExternalWithoutChoice(final Context context, final String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // When DeviceUtils reports a browser, the pair supplies its package and class name and
        // pins the intent to that component.
        final Pair<String, String> browser = DeviceUtils.getBrowser(context);
        if (browser != null) {
            intent.setClassName(browser.first, browser.second);
        }

        // If the pinned browser cannot be resolved, a fresh intent without a component is tried so
        // any viewer may open the url.
        if (!tryStartActivity(context, intent)) {
            final Intent secondIntent = new Intent(Intent.ACTION_VIEW);
            secondIntent.setData(Uri.parse(url));
            secondIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            tryStartActivity(context, secondIntent);
        }
    }

    /**
     * Handles the url, if possible
     *
     * @return true if handled, otherwise - false
     */
    public static boolean handleURL(final String url, final Context context) {
        // preHandleUrl may rewrite the url, so every check below sees the normalised form; url
        // must not be null.
        final String urlResult = preHandleUrl(url);

        if (urlResult.contains(YOU_TUBE_PREFIX)) {
            openYouTube(context, urlResult);
            return true;
        } else if (urlResult.contains(MAPS_GOOGLE_SUFFIX)) {
            openMaps(context, urlResult);
            return true;
        } else if (urlResult.startsWith(PHONE_PREFIX) || urlResult.startsWith(SMS_PREFIX)) {
            openTelSms(context, urlResult);
            return true;
        } else if (urlResult.contains(MARKET_PREFIX) || urlResult.contains(MAIL_PREFIX)) {
            openActionActivity(context, urlResult);
            return true;
        }

        return false;
    }

    /**
     * Check url for additional consistence handlers
     */
    @SuppressWarnings("HardCodedStringLiteral")
    private static String preHandleUrl(String url) {
        String resultUrl = url.replaceAll("google.ru", "google.com");

        if (resultUrl.startsWith(MARKET_HTTPS_PREFIX))
            resultUrl = resultUrl.replace(MARKET_HTTPS_PREFIX, MARKET_PREFIX);

        if (resultUrl.startsWith(MAPS_GEO_PREFIX))
            resultUrl = resultUrl.replace(MAPS_GEO_PREFIX, "http" + MAPS_GOOGLE_SUFFIX + "?");

        if (resultUrl.contains(MAPS_APPLE_SUFFIX))
            resultUrl = resultUrl.replace(MAPS_APPLE_SUFFIX, MAPS_GOOGLE_SUFFIX + "?");

        // telto: and smsto: become tel: and sms:, so openTelSms sees one form; replace changes
        // every occurrence, not only the prefix.
        if (resultUrl.startsWith(PHONE_TO_PREFIX))
            resultUrl = resultUrl.replace(PHONE_TO_PREFIX, PHONE_PREFIX);

        if (resultUrl.startsWith(SMS_TO_PREFIX))
            resultUrl = resultUrl.replace(SMS_TO_PREFIX, SMS_PREFIX);

        return resultUrl;
    }

    @SuppressWarnings("HardCodedStringLiteral")
    private static void openTelSms(Context context, String url) {
        // Serves both tel: and sms: urls. The query is stripped from the data uri and any body is
        // passed as the sms_body extra, so 'sms:555?body=see%20you' opens 'sms:555' with body 'see
        // you'.
        try {
            final Intent smsIntent = new Intent(Intent.ACTION_VIEW);
            smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // the body is read from the query, before it is cut off
            final String smsBody = getSmsBody(url);

            final int qIndex = url.indexOf("?");
            if (qIndex >= 0)
                url = url.substring(0, qIndex);

            final Uri sms_uri = Uri.parse(url);
            smsIntent.setData(sms_uri);

            if (smsBody != null)
                smsIntent.putExtra("sms_body", smsBody);

            tryStartActivity(context, smsIntent);
        } catch (Exception e) {
            if (url.startsWith(SMS_PREFIX)) {
                url = url.replace(SMS_PREFIX, PHONE_PREFIX);
                final int qIndex = url.contains("?") ? url.indexOf("?") : url.length();
                url = url.substring(0, qIndex);
                final Intent dailer = new Intent(Intent.ACTION_DIAL, Uri.parse(url))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                tryStartActivity(context, dailer);
            }
        }
    }

    @SuppressWarnings("HardCodedStringLiteral")
    private static String getSmsBody(final String url) {
        final int qIndex = url.indexOf("?");
        if (qIndex < 0)
            return null;

        // The query is split before the body is decoded, so an encoded "&" or "=" stays in the
        // body. Only an item with exactly one "=" counts. Example: "sms:123?body=hi" gives "hi".
        String query = url.substring(qIndex + 1);

        final String[] queryItems = query.split("&");
        for (String item : queryItems) {
            final String[] pair = item.split("=");
            if ((pair.length == 2)
                    && (pair[0].equals("body"))) {
                try {
                    // Malformed percent escapes make URLDecoder throw IllegalArgumentException,
                    // which reaches the catch in openTelSms and sends an sms url to the dialer.
                    return URLDecoder.decode(pair[1], "utf-8");
                } catch (UnsupportedEncodingException e) {
                    return pair[1];
                }
            }
        }

        return null;
    }

    private static void openMaps(Context context, String url) {
        try {
            final Intent mapIntent = new Intent(Intent.ACTION_VIEW);
            // Pinned to the Google Maps component. If that app is absent, tryStartActivity returns
            // false without throwing, so the fallback in the catch is not used.
            mapIntent.setClassName(MAPS_PACKAGE, MAPS_CLASS);
            mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mapIntent.setData(Uri.parse(url));
            tryStartActivity(context, mapIntent);
        } catch (Exception e) {
            openActionActivity(context, url);
        }
    }

    @SuppressWarnings("HardCodedStringLiteral")
    private static void openYouTube(Context context, String url) {
        try {
            Uri uri = Uri.parse(url);
            final String query = uri.getQueryParameter("v");
            if (query != null) {
                uri = Uri.parse("vnd.youtube:" + query);
            }

            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            tryStartActivity(context, intent);
        } catch (Exception e) {
            openActionActivity(context, url);
        }
    }

    private static void openActionActivity(Context context, String url) {
        // A plain ACTION_VIEW lets the system pick any app that handles the url's scheme.
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        tryStartActivity(context, intent);
    }

    private static boolean tryStartActivity(Context context, Intent intent) {
        // Resolving first means an unhandled intent is logged and reported as false instead of
        // raising ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
            return true;
        } else {
            Log.error(TAG, "Cannot start activity for intent " + intent + " may be in restricted mode");
            return false;
        }
    }
}
