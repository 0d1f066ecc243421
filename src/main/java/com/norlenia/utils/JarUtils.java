/*
 * Extracts the library's image resources from the jar that holds them and keeps one decoded Bitmap
 * per Image constant in a shared cache. init starts a background thread that fills the cache for
 * every constant, closes the jar, marks the state as inited and wakes the threads waiting in
 * checkState. extractBitmap first makes sure loading has started and waits for it, then serves
 * from the cache or extracts on a miss. Any image that cannot be read is replaced by the bitmap
 * decoded from mPixel.
 */
package com.norlenia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.norlenia.ads.AdStyleManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class JarUtils {
    private static final String TAG = "NORLENIA:JarUtils";
    private static final String LOCK = "lock";

    /**
     * Each constant names a file and how its jar path is built: themed files sit under the density
     * prefix and the current theme, densited files under the density prefix alone, and the rest at
     * the jar root. Themed is checked first, so the densited flag only matters when themed is
     * false.
     */
    public enum Image {
        CLOSE_BANNER   ("close.png",false, true),
        CLOSE_VIEW     ("close.png",  true, true),
        BACK           ("back.png",   true, true),
        FORWARD        ("forward.png",   true, true),
        FORWARD_DISABLED("forward_disabled.png",  true, true),
        REFRESH        ("refresh.png", true, true),
        EXTERNAL       ("external.png",  true, true),
        BACKGROUND     ("bkgrnd.png",   true, true),
        OK             ("ok.png",  true, true),
        PLAY           ("play.png",   false, true),
        PAUSE          ("pause.png",  false, true),
        INFO           ("info.png",   false, true),
        CROSS          ("cross.png",  false, true),
        INTERSTITIAL_BACK  ("fscr_back.png", false, false);

        private final String  mValue;
        private final boolean mThemed;
        private final boolean mDensited;

        Image(String value, boolean themed, boolean densited ){
            mValue = value;
            mThemed = themed;
            mDensited = densited;
        }

        private String value(){
            return mValue;
        }

        private boolean isThemed(){
            return mThemed;
        }

        public boolean isDensited(){
            return mDensited;
        }
    }

    /**
     * Shared by the loader thread and callers. A miss in cachedBitmap extracts and stores without
     * locking, so two threads may both extract the same image, and the later put stands.
     */
    private static Map<Image, Bitmap> mCache = new ConcurrentHashMap<Image, Bitmap>();

    private static final int  STATE_INITED = 0;
    private static final int  STATE_NOT_INITED = 1;
    private static final int  STATE_IN_PROGRESS = 2;
    /**
     * Volatile so callers see the loader thread's final STATE_INITED write. drop sets it back, so
     * the next init clears the cache and loads everything again.
     */
    private static volatile int mInitState = STATE_NOT_INITED;

    private static byte[] mPixel = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNgYAAAAAMAASsJTYQAAAAASUVORK5CYII=",
            Base64.DEFAULT);
    private static Bitmap mPixelBitmap = BitmapFactory.decodeByteArray(mPixel, 0, mPixel.length);

    /**
     * Open jar shared by getJar, extractBitmap and closeJar, which are all synchronized on the
     * class. Null means the next getJar reopens it.
     */
    private static JarFile JAR = null;

    public static synchronized void drop(){
        mInitState = STATE_NOT_INITED;
    }

    public static synchronized void init(final Context context){
        // The state check is synchronized, so no second loader thread starts while a load is
        // running or after it has finished.
        if (mInitState != STATE_NOT_INITED) return;

        mInitState = STATE_IN_PROGRESS;
        mCache.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Image image : Image.values()) {
                    cachedBitmap(context, image);
                }

                int sum = 0;
                for (Bitmap bitmap : mCache.values()) {
                    sum += bitmap.getRowBytes();
                }
                Log.debug(TAG, "Total size of bitmaps: " + sum / 1000 + "Kb");
                // Closed once after the whole batch, because each extraction reuses the jar that
                // getJar left open.
                closeJar();
                mInitState = STATE_INITED;
                // Wakes every waiter in checkState.
                synchronized (LOCK) {
                    LOCK.notifyAll();
                }
            }
        }).start();
    }

    // Starts loading if needed and waits up to 5 seconds for it to finish
    private static void checkState(Context context){
        if (mInitState != STATE_INITED){
            init(context);
            synchronized (LOCK) {
                try {
                    // Checked under the lock, so a load that ends before the wait is not waited for.
                    if (mInitState != STATE_INITED)
                        LOCK.wait(5000);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }


    /**
     * If the wait in checkState times out, this still runs and extracts a missing image directly.
     * The jar is closed after each call, so a later miss reopens it.
     */
    public static Bitmap extractBitmap(Context context, Image name) {
        checkState(context);
        Bitmap ret = cachedBitmap(context, name);
        closeJar();
        return ret;
    }

    private static Bitmap cachedBitmap(Context context, Image name){
        Bitmap result;
        if (mCache.containsKey(name)) {
            result = mCache.get(name);
        } else {
            String nameStr = name.value();
            if (name.isThemed()) {
                result = extractThemeDensityBitmap(context, nameStr);
            } else if (name.isDensited()) {
                result = extractDensityBitmap(context, nameStr);
            } else {
                result = extractBitmap(nameStr);
            }
            mCache.put(name, result);
        }
        return result;
    }

    private static Bitmap extractDensityBitmap(Context context, String name) {
        return extractBitmap(DeviceUtils.getDeviceDensityPrefix(context) + "/" + name);
    }


    private static Bitmap extractThemeDensityBitmap(Context context, String name) {
        return extractBitmap(DeviceUtils.getDeviceDensityPrefix(context) + "/"
                + AdStyleManager.getCurrentTheme() + "/" + name);
    }

    // Synchronized like getJar and closeJar, so no caller closes the jar during an extraction.
    private static synchronized Bitmap extractBitmap(String name) {
        // Starts as the fallback, so any failure in the try, including a missing entry, returns it
        // after logging.
        Bitmap ret = mPixelBitmap;
        InputStream buttonStream = null;
        try {
            JarFile jar = getJar(name);
            ZipEntry buttonEntry = jar.getJarEntry(name);
            buttonStream = jar.getInputStream(buttonEntry);
            ret = BitmapFactory.decodeStream(buttonStream);
        } catch (Throwable e) {
            Log.error(TAG, "Cannot extract bitmap '" + name + "': " + e.getMessage());
        } finally {
            if (buttonStream != null) {
                try {
                    buttonStream.close();
                } catch (Exception ignored) {
                }
            }
        }

        return ret;
    }

    // Locates the jar file that contains the given resource and keeps it open
    private static synchronized JarFile getJar(String name)
            throws IOException {

        // Once open, the jar is returned for any name, so all later entries are read from the jar
        // that held the first one.
        if (JAR != null) {
            return JAR;
        }

        URL url = DeviceUtils.class.getClassLoader().getResource(name);
        if (url == null) {
            return null;
        }
        // For a URL like jar:file:/x/lib.jar!/close.png, getFile gives file:/x/lib.jar!/close.png.
        // Removing the file: scheme and everything from the ! onward leaves /x/lib.jar.
        String path = url.getFile();
        if (path == null) {
            return null;
        }
        if (path.startsWith("file:")) {
            path = path.substring("file:".length());
        }
        int pos = path.indexOf("!");
        if (pos > 0) {
            path = path.substring(0, pos);
        }
        JAR = new JarFile(path);
        return JAR;
    }

    private static synchronized void closeJar() {
        if (JAR == null) {
            Log.debug(TAG, "Resource file lready closed");
        } else {
            try {
                JAR.close();
            } catch (IOException ioe) {
                Log.error(TAG, "Unable to close jar: " + ioe.getMessage());
            }
            JAR = null;
        }
    }
}
