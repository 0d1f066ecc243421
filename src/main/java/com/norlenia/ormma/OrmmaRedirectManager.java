/*
 * Turns an ad click into an action: the banner's action type is tried first, and otherwise the
 * url's redirect chain is followed by hand and the final url goes to an image viewer, a video or
 * audio player, or a generic open. manageLink is the entry point, and manageActions can settle the
 * click before any network access. manageRedirects and increaseRedirectDepth call each other once
 * per hop. On each hop createConnection records the protocol and authority that the next relative
 * Location is resolved against. Cookies are read from and written back to the WebView
 * CookieManager on every hop, and the hop counter lives on the instance and is never reset.
 */
package com.norlenia.ormma;

import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.norlenia.activity.ImageActivity;
import com.norlenia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

/**
 * Helper class that follows redirects of ad links and dispatches them by content type
 */
class OrmmaRedirectManager {
    private static final String TAG = "NORLENIA:OrmmaRedirectManager";

    private static final String LOCATION_REDIRECT_HEADER_FIELD = "Location";
    private static final String DOMAIN_REDIRECT_HEADER_FIELD = "Domain";
    /**
     * String.lastIndexOf returns -1 when the extension is absent; any other index means it occurs
     * somewhere in the url.
     */
    private static final int HAS_NO_EXTENSION = -1;
    // as many hops as HttpURLConnection follows by itself
    private static final int MAX_REDIRECT_DEPTH = 20;
    private static final String URL_BUNDLE = "url_to_load";

    private final String mUrl;
    /**
     * Protocol and authority of the last url that createConnection parsed; both are null until the
     * first hop and are used only to complete a Location that starts with '/'.
     */
    private String mLastDomain;
    private String mLastProtocol;
    /**
     * Counts hops across the recursive manageRedirects calls of this instance; incremented in
     * increaseRedirectDepth.
     */
    private int mRedirectDepth = 0;

    private final OrmmaView mOrmmaView;

    public OrmmaRedirectManager(OrmmaView ormmaView, String url) {
        mUrl = url;
        mOrmmaView = ormmaView;
    }

    /**
     * Resolves the link and opens it as image, video, audio or regular content
     */
    protected void manageLink(boolean isBack, boolean isForward, boolean isRefresh) {
        // Banner action types take precedence, and when manageActions handles the click no network
        // request is made.
        if (manageActions(isBack, isForward, isRefresh))
            return;

        // redirects are resolved only for non-mraid banners
        String resultUrl = mUrl;
        // A banner whose api is null also skips redirect resolution and dispatches the raw url.
        if (mOrmmaView.mCurrentBanner.getApi() != null && !mOrmmaView.mCurrentBanner.getApi().equals("mraid")) {
            resultUrl = manageRedirects(mUrl);
        }

        // Null means the chain could not be resolved (I/O error, missing Location, too many hops
        // or an unrecognised scheme), and the click is then dropped without any action.
        if (resultUrl == null)
            return;

        //check the type of content behind the url
        if (checkLinkHaveAnImage(resultUrl)) {
            // Image extensions are tested first, then video, then audio. Because .3gp and .mp4 are
            // in both the video and audio lists, such urls always reach playVideo. A url matching
            // none falls through to the generic open.
            initialSavePhoto(resultUrl);
        } else if (checkLinkHaveAnVideo(resultUrl)) {
            initialPlayVideo(resultUrl);
        } else if (checkLinkHaveAnAudio(resultUrl)) {
            initialPlayAudio(resultUrl);
        } else {
            initialNativeIntent(resultUrl);
        }
    }

    /**
     * Returns true when the action type alone decides the handling, always using the unresolved
     * url. It returns false for mraid banners, banners without an api or action type, unknown
     * action types and an inner install_app, so manageLink resolves redirects instead.
     */
    private boolean manageActions(boolean isBack, boolean isForward, boolean isRefresh) {
        if (mOrmmaView.mCurrentBanner.getApi() != null && !mOrmmaView.mCurrentBanner.getApi().equals("mraid")
                && mOrmmaView.mCurrentBanner.getActionType() != null) {
            String actionType = mOrmmaView.mCurrentBanner.getActionType();

            if (actionType.equals("open_url") || actionType.equals("open_map")) {
                boolean inner = true;
                if (mOrmmaView.mCurrentBanner.isInnerOpen() != null) {
                    inner = mOrmmaView.mCurrentBanner.isInnerOpen();
                }
                // outerMap is true only for open_map opened outside; open_url always passes false.
                boolean outerMap = !inner && !actionType.equals("open_url");
                mOrmmaView.open(mUrl, isBack, isForward, isRefresh, inner, outerMap);
                return true;
            }

            boolean inner = mOrmmaView.mCurrentBanner.isInnerOpen() == null ? true : mOrmmaView.mCurrentBanner.isInnerOpen();

            if (actionType.equals("play_audio")) {
                mOrmmaView.playAudio(mUrl, false, true);
                return true;
            }

            if (actionType.equals("play_video")) {
                mOrmmaView.playVideo(mUrl);
                return true;
            }

            // An outer store_picture is opened with the same flags as an outer map.
            if (actionType.equals("store_picture")) {
                if (inner)
                    initialSavePhoto(mUrl);
                else
                    mOrmmaView.open(mUrl, isBack, isForward, isRefresh, false, true);

                return true;
            }

            if (actionType.equals("install_app") && !inner) {
                mOrmmaView.open(mUrl, isBack, isForward, isRefresh, false, false);
                return true;
            }
        }

        return false;
    }

    private void initialNativeIntent(String url) {
        // Back, forward and refresh are always shown here, and the last argument is always true,
        // unlike the action-type paths that pass the caller's flags.
        mOrmmaView.open(url, true, true, true, mOrmmaView.mCurrentBanner.isInnerOpen(), true);
    }

    private void initialPlayAudio(String url) {
        mOrmmaView.playAudio(url, false, true);
    }

    /**
     * Matches an extension anywhere in the url, not only at its end: 'a.mp3?x=1' and 'a.mp3.html'
     * both count.
     */
    private boolean checkLinkHaveAnAudio(String url) {
        if (getExtentionIndex(url, SupportedAudioExtensions.GP3) != HAS_NO_EXTENSION)
            return true;
        if (getExtentionIndex(url, SupportedAudioExtensions.WAV) != HAS_NO_EXTENSION)
            return true;
        if (getExtentionIndex(url, SupportedAudioExtensions.MP4) != HAS_NO_EXTENSION)
            return true;
        if (getExtentionIndex(url, SupportedAudioExtensions.MP3) != HAS_NO_EXTENSION)
            return true;
        if (getExtentionIndex(url, SupportedAudioExtensions.OGG) != HAS_NO_EXTENSION)
            return true;

        return false;
    }

    private void initialPlayVideo(String url) {
        mOrmmaView.playVideo(url);
    }

    private boolean checkLinkHaveAnVideo(String url) {
        if (getExtentionIndex(url, SupportedVideoExtensions.GP3) != HAS_NO_EXTENSION)
            return true;
        if (getExtentionIndex(url, SupportedVideoExtensions.MP4) != HAS_NO_EXTENSION)
            return true;
        return false;
    }

    private void initialSavePhoto(String url) {
        // onAdOpened is reported before the context check, so it fires even when no activity is
        // started.
        mOrmmaView.onAdOpened();

        //check context
        if (mOrmmaView.getContext() == null)
            return;

        Intent photoIntent = new Intent(mOrmmaView.getContext(), ImageActivity.class);

        //add data to info witch loading url
        photoIntent.putExtra(URL_BUNDLE, url);

        mOrmmaView.getContext().startActivity(photoIntent);
    }

    private boolean checkLinkHaveAnImage(String url) {
        if (getExtentionIndex(url, SupportedImageExtensions.GIF) != HAS_NO_EXTENSION)
            return true;
        if (getExtentionIndex(url, SupportedImageExtensions.JPEG) != HAS_NO_EXTENSION)
            return true;
        if (getExtentionIndex(url, SupportedImageExtensions.JPG) != HAS_NO_EXTENSION)
            return true;
        if (getExtentionIndex(url, SupportedImageExtensions.PNG) != HAS_NO_EXTENSION)
            return true;
        if (getExtentionIndex(url, SupportedImageExtensions.BMP) != HAS_NO_EXTENSION)
            return true;

        return false;
    }

    private int getExtentionIndex(String url, String extention) {
        // Returns the index of the last occurrence of the extension, or HAS_NO_EXTENSION when it
        // is absent.
        return url.lastIndexOf(extention);
    }

    /**
     * Returns the url to dispatch: the decoded original url when it answers without a redirect,
     * the final hop's url after a redirect chain, the raw url for an unparsable
     * tel/mailto/sms/market link, or null on any I/O failure or a chain over MAX_REDIRECT_DEPTH.
     */
    private String manageRedirects(String url) {
        String output = null;
        try {
            // createConnection has already sent the request, so the response code and headers read
            // below belong to it.
            final HttpURLConnection ucon = createConnection(url);
            if (ucon == null)
                return null;

            int redirectResponseCode = ucon.getResponseCode();
            Log.info_(TAG, "redirect response code = " + redirectResponseCode);

            // The 301, 302, 303 and 307 codes recurse through increaseRedirectDepth. Any other
            // code, including 2xx, ends the chain at this url.
            switch (redirectResponseCode) {
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                case 307:
                    return increaseRedirectDepth(ucon);
                default:
                    break;
            }

            if (redirectResponseCode == HttpURLConnection.HTTP_MOVED_TEMP || redirectResponseCode == HttpURLConnection.HTTP_MOVED_PERM)
                return null;

            // The final url is returned percent-decoded, so 'a%20b' becomes 'a b'.
            output = URLDecoder.decode(url, "UTF-8");

            final String contentType = ucon.getHeaderField("Content-Type");

            Log.info_(TAG, "Content-Type = " + contentType);
        } catch (final IOException e) {
            Log.error(TAG, "coversion on " + url + " failed");
            e.printStackTrace();
            return null;
        } catch (final FinalRedirectUriHandledButNotRecognizedByHttpConnectionException ex) {
            // The raw url is kept when it contains tel, mailto, sms or market, so manageLink can
            // still dispatch it.
            if (checkUrlOnMatchOtherSchemas(url))
                return url;
            return null;
        }
        return output;
    }

    /**
     * A substring test, so a scheme word anywhere in the url is enough, not only as its prefix.
     */
    private boolean checkUrlOnMatchOtherSchemas(String url) {
        if (url == null)
            return false;
        if (url.contains(SupportedSchema.SCHEMA_TEL))
            return true;
        if (url.contains(SupportedSchema.SCHEMA_MAILTO))
            return true;
        if (url.contains(SupportedSchema.SCHEMA_SMS))
            return true;
        if (url.contains(SupportedSchema.SCHEMA_MARKET))
            return true;

        return false;
    }

    private String increaseRedirectDepth(HttpURLConnection ucon) {
        String newUrl = ucon.getHeaderField(LOCATION_REDIRECT_HEADER_FIELD);
        // a chain longer than MAX_REDIRECT_DEPTH, as a loop makes, resolves to nothing
        if (newUrl == null || ++mRedirectDepth > MAX_REDIRECT_DEPTH)
            return null;

        if (newUrl.startsWith("/")) {
            String domain = ucon.getHeaderField(DOMAIN_REDIRECT_HEADER_FIELD);
            if (domain == null)
                domain = mLastProtocol + "://" + mLastDomain;
            else if (!domain.startsWith("http://") && !domain.startsWith("https://"))
                domain = mLastProtocol + "://" + domain;

            newUrl = domain + newUrl;
        }

        return manageRedirects(newUrl);
    }

    /**
     * Parses the url, records its protocol and authority, attaches stored cookies, sends the
     * request without following redirects and stores any Set-Cookie headers before returning the
     * open connection.
     */
    private HttpURLConnection createConnection(String url) throws IOException, FinalRedirectUriHandledButNotRecognizedByHttpConnectionException {
        if (url == null)
            return null;
        URL urlObj;
        try {
            urlObj = new URL(url);
        } catch (MalformedURLException ex1) {
            url = URLDecoder.decode(url, "utf-8");
            try {
                urlObj = new URL(url); // throws impossible to handle url scheme
            } catch (MalformedURLException ex2) {
                throw new FinalRedirectUriHandledButNotRecognizedByHttpConnectionException();
            }
        }

        // Recorded for resolving a relative Location on the next hop; the port stays with the host.
        mLastDomain = urlObj.getAuthority();
        mLastProtocol = urlObj.getProtocol();

        final HttpURLConnection ucon = (HttpURLConnection) urlObj.openConnection();

        // set cookies from CookieManager
        final String cookies = getCookie(mOrmmaView.getContext(), urlObj);

        if (null != cookies)
            ucon.setRequestProperty("Cookie", cookies);

        // Redirects are followed by hand in manageRedirects so that each hop's cookies and
        // Location are handled; caching is off for every hop.
        ucon.setInstanceFollowRedirects(false);
        ucon.setUseCaches(false);
        ucon.setDoInput(true);

        // Sends the request. HttpURLConnection throws an IOException here for 4xx/5xx responses,
        // which manageRedirects turns into null. Only the headers are read, so the body is closed.
        try {
            ucon.getInputStream().close();
        } catch (IOException e) {
            ucon.disconnect();
            throw e;
        }

        // Cookies are stored before returning, so the next hop's getCookie call already sends
        // them.
        saveHeaderInfo(ucon.getHeaderFields(), mOrmmaView.getContext(), urlObj);
        return ucon;
    }

    private void saveHeaderInfo(final Map<String, List<String>> headerFields, final Context context, final URL url) {
        if (headerFields == null) {
            return;
        }

        for (final Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
            // HttpURLConnection maps the status line under a null key; equalsIgnoreCase on null
            // returns false, so that entry is skipped.
            if ("Set-Cookie".equalsIgnoreCase(entry.getKey())) {

                // redirect cookie should be saved into cookie manager
                CookieSyncManager.createInstance(context);
                // Stored in the WebView CookieManager, so later hops and WebViews send the same
                // cookies. Each line is one cookie.
                for (final String line : entry.getValue()) {
                    CookieManager.getInstance().setCookie(url.toString(), line);
                }
                CookieSyncManager.getInstance().sync();
            }
        }


    }

    /**
     * Returns the Cookie header value CookieManager holds for the url, or null when none is
     * stored, in which case createConnection sends no Cookie header.
     */
    private String getCookie(final Context context, final URL url) {
        final CookieManager manager = CookieManager.getInstance();

        return manager.getCookie(url.toString());
    }

    /**
     * Scheme words matched as substrings by checkUrlOnMatchOtherSchemas.
     */
    interface SupportedSchema {
        String SCHEMA_TEL = "tel";
        String SCHEMA_SMS = "sms";
        String SCHEMA_MAILTO = "mailto";
        String SCHEMA_MARKET = "market";
    }

    interface SupportedImageExtensions {
        String GIF = ".gif";
        String JPEG = ".jpeg";
        String JPG = ".jpg";
        String BMP = ".bmp";
        String PNG = ".png";
    }

    interface SupportedVideoExtensions {
        String GP3 = ".3gp";
        String MP4 = ".mp4";
    }

    interface SupportedAudioExtensions {
        String GP3 = ".3gp";
        String WAV = ".wav";
        String MP4 = ".mp4";
        String MP3 = ".mp3";
        String OGG = ".ogg";
    }

    /**
     * Signals a url that cannot be parsed; extending Throwable, it is caught by name in
     * manageRedirects.
     */
    class FinalRedirectUriHandledButNotRecognizedByHttpConnectionException extends Throwable {
    }
}
