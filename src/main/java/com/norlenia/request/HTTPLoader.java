package com.norlenia.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.norlenia.utils.DeviceUtils;
import com.norlenia.utils.Log;
import com.norlenia.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Runs requests for one URL through HttpURLConnection. Cookies are shared with the WebView cookie
 * store in both directions.
 */
public class HTTPLoader {
    private static final String TAG = "NORLENIA:HTTPLoader";

    private static final String HEADER_SET_COOKIE = "Set-Cookie";
    private static final String HEADER_ACCEPT_LANGUAGE = "Accept-Language";
    private static final String HEADER_USER_AGENT = "User-Agent";
    private static final String HEADER_COOKIE = "Cookie";

    private static final int TIMEOUT = 30000;
    // as many hops as HttpURLConnection follows by itself
    private static final int MAX_REDIRECTS = 20;

    public static final int STATUS_NOT_EXECUTED = 0; // pseudo-status used before request made
    public static final int STATUS_OK = 200;
    public static final int STATUS_EMPTY = 204;
    public static final int STATUS_ERROR = 400;

    private URL url = null;
    private int status = STATUS_NOT_EXECUTED;

    protected Context context = null;

    /**
     * A query that cannot be parsed leaves url null. executeGet and executeGetImage then return
     * null without connecting.
     */
    public HTTPLoader(Context context, String query){
        this.context = context;

        try {
            this.url = new URL(query);
        }
        catch (Exception e){
            Log.error_(TAG, "Request cannot be used as URL: " + e.getMessage());
        }
    }

    private boolean checkState() {
        if (!DeviceUtils.isOnline(context)) {
            Log.warning(TAG, "Device currently offline.");
            return false;
        }
        if (this.url == null) {
            Log.error_(TAG, "URL are not formed, abort");
            return false;
        }
        return true;
    }

    /**
     * Sends jsonData as the body and records the response code in status. The response body is
     * never read. An I/O failure sets status to 400, while other exceptions leave status
     * unchanged.
     */
    public void executePost(String jsonData) {
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) this.url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT);

            String cookie = this.getCookie(this.context, this.url);
            if (cookie != null) {
                connection.setRequestProperty(HEADER_COOKIE, cookie);
            }

            connection.setDoInput(true);
            connection.setDoOutput(true);

            OutputStream os = connection.getOutputStream();
            // getBytes() encodes with the platform default charset.
            os.write(jsonData.getBytes());
            os.flush();

            status = connection.getResponseCode();

            if(status == STATUS_OK){
                Log.info_(TAG, "Post succeed");
            }
            else {
                Log.info_(TAG, "Post failed: " + status);
            }

        } catch (IOException e) {
            status = STATUS_ERROR;
            Log.error_(TAG, "Post failed because of low-level error occured: " + e.getMessage());
        } catch (Exception e){
            Log.warning(TAG, "Unexpected connection error for bundle request: " + e.getMessage());
            Log.warning(TAG, Log.getStack(e));
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Returns the body only for a 200 response. Other codes, an over-long exchange or a failure
     * all return null, and getStatus tells these cases apart.
     */
    public String executeGet() {
        if (!checkState()) {
            return null;
        }

        String result = null;
        HttpURLConnection connection = null;
        try {
            Date startTime = new Date();
            connection = (HttpURLConnection) this.url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestProperty(HEADER_ACCEPT_LANGUAGE, DeviceUtils.getCurrentLocale());
            connection.setRequestProperty(HEADER_USER_AGENT, DeviceUtils.getDeviceInfo(this.context));

            String cookie = this.getCookie(this.context, this.url);
            if (cookie != null) {
                connection.setRequestProperty(HEADER_COOKIE, cookie);
            }

            connection.setDoInput(true);

            connection.connect();

            // Cookies from this response are stored before the status is checked, so later
            // requests send them even after an error code.
            saveHeaderInfo(this.url, connection.getHeaderFields());

            status = connection.getResponseCode();

            // The connect and read timeouts each apply to one phase only. This check caps the
            // whole exchange so far at 30 s. For example, 20 s to connect plus 15 s waiting for
            // headers is discarded and treated as an error. Reading the body happens after this
            // check and is not counted.
            if (new Date().getTime() - startTime.getTime() > TIMEOUT) {
                result = null;
                status = STATUS_ERROR;
            }
            else {
                Log.info(TAG, "Connection response code: " + status);

                if (status == STATUS_OK) {
                    result = Utils.getStreamContent(connection.getInputStream());
                }
            }

        } catch (IOException e) {
            Log.error_(TAG, "Cannot execute request for banners: " + e.getMessage());
            Log.warning(TAG, "Failed to load banners, server error");
            status = STATUS_ERROR;
        } catch (Exception e){
            // Unexpected exceptions leave status at its previous value and return null.
            Log.warning(TAG, "Unexpected connection error for banner request: " + e.getMessage());
            Log.warning(TAG, Log.getStack(e));
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {}
            }
        }

        return result;
    }

    public Bitmap executeGetImage() {
        if (this.url == null) {
            return null;
        }

        return getBitmap(this.url, 0);
    }

    /**
     * Redirects are followed by hand so that each hop saves its Set-Cookie headers and sends the
     * cookies stored for its own URL. A chain longer than MAX_REDIRECTS gives null.
     */
    private Bitmap getBitmap(URL url, int redirects)
    {
        Bitmap result = null;
        HttpURLConnection connection = null;
        InputStream inputStream = null;

        try {
            // host and port, so a relative Location stays on the same server
            String authority = url.getAuthority();
            String protocol = url.getProtocol();

            connection = (HttpURLConnection) url.openConnection();

            // If redirects were followed automatically, the 3xx codes checked below would never be
            // seen.
            connection.setInstanceFollowRedirects(false);

            connection.setDoInput(true);
            connection.setRequestProperty("Connection", "Keep-Alive");

            String cookie = this.getCookie(this.context, url);
            if (cookie != null) {
                connection.setRequestProperty(HEADER_COOKIE, cookie);
            }

            connection.connect();

            Log.info_(TAG, "Image connection response code: " + connection.getResponseCode());

            // Redirection
            boolean redirect = false;
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP
                        || connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM
                        || connection.getResponseCode() == HttpURLConnection.HTTP_SEE_OTHER
                        || connection.getResponseCode() == 307) {
                    redirect = true;
                }
            }

            if (redirect){
                saveHeaderInfo(url, connection.getHeaderFields());

                String newUrl = connection.getHeaderField("Location");
                if (newUrl == null || redirects == MAX_REDIRECTS) {
                    return null;
                }

                if (newUrl.startsWith("/")) {
                    String domain = connection.getHeaderField("Domain");

                    if (domain == null) {
                        domain = protocol + "://" + authority;
                    } else if (!domain.startsWith("http://") && !domain.startsWith("https://")) {
                        domain = protocol + "://" + domain;
                    }

                    newUrl = domain + newUrl;
                }

                return getBitmap(new URL(newUrl), redirects + 1);
            }

            inputStream = connection.getInputStream();
            // decodeStream gives null for data it cannot decode, so a body that is not an image
            // yields null.
            result = BitmapFactory.decodeStream(inputStream);

            connection.disconnect();
            // Setting the connection to null keeps finally from disconnecting it a second time.
            connection = null;
        } catch (IOException e) {
            Log.error_(TAG, "Cannot load image: " + e.getMessage());
            return null;
        } catch (Exception e){
            Log.warning(TAG, "Unexpected image loading error: " + e.getMessage());
            Log.warning(TAG, Log.getStack(e));
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {}
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    @SuppressWarnings("deprecation")
	private String getCookie(Context context, URL url) {
        try {
            // getInstance throws IllegalStateException until createInstance has run. The sync
            // manager must exist before CookieManager is used here.
            CookieSyncManager.getInstance();
        } catch (IllegalStateException e) {
            CookieSyncManager.createInstance(context);
        }

        CookieManager cookieManager = CookieManager.getInstance();
        return cookieManager.getCookie(url.toString());
    }

    @SuppressWarnings("deprecation")
	private void saveHeaderInfo(URL url, Map<String, List<String>> headerMap) {
        if (headerMap == null) {
            return;
        }

        for (Map.Entry<String, List<String>> stringListEntry : headerMap.entrySet()) {
            String key = stringListEntry.getKey();
            if (HEADER_SET_COOKIE.equalsIgnoreCase(key)) {

                CookieSyncManager.createInstance(context);
                CookieManager cookieManager = CookieManager.getInstance();
                // each Set-Cookie line is one cookie
                for (String value: stringListEntry.getValue()) {
                    cookieManager.setCookie(url.toString(), value);
                }

                CookieSyncManager.getInstance().sync();
            }
        }
    }

    public int getStatus() {
        return status;
    }
}
