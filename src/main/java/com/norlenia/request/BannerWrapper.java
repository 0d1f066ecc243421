/*
 * Builds complete HTML pages around banner markup. A shared head declares UTF-8, a fixed
 * device-width viewport without user scaling, and zero margins with hidden overflow. wrapHtml puts
 * the markup straight into the body. wrapRich first inlines the bridge script, read from a class
 * resource. The script is read once, under the class lock, and cached for every later rich page.
 */
package com.norlenia.request;

import com.norlenia.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a banner's markup into a whole HTML page.
 */
public class BannerWrapper {
    private static final String TAG = "NORLENIA:BannerWrapper";

    /** The MRAID bridge script, a resource beside this class. */
    private static final String BRIDGE_SCRIPT = "mraid.js";

    /**
     * The head is left open on purpose: each wrapper closes it, and wrapRich does so after its
     * script.
     */
    private static final String HEAD = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,user-scalable=no\">"
            + "<style>html,body{margin:0;padding:0;overflow:hidden;}</style>";

    /**
     * Stays null until a read succeeds, so after a failed read the next wrapRich call tries again.
     */
    private static String sScript;

    private BannerWrapper() {
    }

    public static String wrapHtml(String source) {
        return HEAD + "</head><body>" + source + "</body></html>";
    }

    /** The page carries the bridge script before the ad's markup, so the ad finds mraid ready. */
    public static String wrapRich(String source) {
        return HEAD + "<script type=\"text/javascript\">" + getScript() + "</script></head><body>"
                + source + "</body></html>";
    }

    /**
     * Synchronized so concurrent first calls read the resource once and never see a half-set
     * cache. A missing resource or a read error throws IllegalStateException, which reaches the
     * caller of wrapRich.
     */
    private static synchronized String getScript() {
        if (sScript == null) {
            InputStream in = BannerWrapper.class.getResourceAsStream(BRIDGE_SCRIPT);
            if (in == null) {
                throw new IllegalStateException("Missing " + BRIDGE_SCRIPT);
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // Decoded as UTF-8, the same charset the page's meta tag declares.
                sScript = out.toString("UTF-8");
            } catch (IOException e) {
                Log.error(TAG, "Cannot read " + BRIDGE_SCRIPT + ": " + e.getMessage());
                throw new IllegalStateException(e);
            } finally {
                try {
                    // A failure to close is ignored, since the script has already been read or the
                    // read error already thrown.
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return sScript;
    }
}
