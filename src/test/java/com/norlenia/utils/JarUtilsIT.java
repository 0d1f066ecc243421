/*
 * Loads every JarUtils.Image at each screen density in both AdStyleManager themes and checks its
 * size and fill colour. It also checks that threads blocked on a first load all return once the
 * loading ends. The theme is a static setting, so the After method puts LIGHT back for later
 * tests.
 */
package com.norlenia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.norlenia.ads.AdStyleManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bundled button images, run by failsafe against the packaged jar, where JarUtils finds them. */
@RunWith(RobolectricTestRunner.class)
public class JarUtilsIT {

    @After
    public void lightTheme() {
        AdStyleManager.setTheme(AdStyleManager.Theme.LIGHT);
    }

    @Test
    public void everyImageForEveryDensityAndTheme() {
        String[] densities = {"mdpi", "hdpi", "xhdpi", "xxhdpi"};
        // The sizes pair by index with the densities: 32 px at mdpi, then 1.5, 2 and 3 times that.
        int[] sizes = {32, 48, 64, 96};
        for (int i = 0; i < densities.length; i++) {
            // The + prefix adds the density qualifier on top of the current configuration instead
            // of replacing it.
            RuntimeEnvironment.setQualifiers("+" + densities[i]);
            Context context = RuntimeEnvironment.getApplication();
            AdStyleManager.setTheme(AdStyleManager.Theme.LIGHT);
            check(context, sizes[i], true);
            AdStyleManager.setTheme(AdStyleManager.Theme.DARK);
            check(context, sizes[i], false);
        }
    }

    @Test
    public void everyWaiterWakesWhenLoadingEnds() throws Exception {
        JarUtils.drop();
        Context context = RuntimeEnvironment.getApplication();
        long start = System.currentTimeMillis();
        List<Thread> callers = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            Thread caller = new Thread(() -> JarUtils.extractBitmap(context, JarUtils.Image.OK));
            caller.start();
            callers.add(caller);
        }
        for (Thread caller : callers) {
            caller.join();
        }
        long took = System.currentTimeMillis() - start;
        // Four threads call extractBitmap at once after drop. The 4500 ms bound is below the 5000
        // ms that a waiter never woken would sleep, so one missed wakeup fails the test.
        assertTrue("took " + took + " ms; a waiter left asleep waits 5000 ms", took < 4500);
    }

    private static void check(Context context, int size, boolean light) {
        for (JarUtils.Image image : JarUtils.Image.values()) {
            Bitmap bitmap = JarUtils.extractBitmap(context, image);
            String what = image + " " + size + (light ? " light" : " dark");
            // INTERSTITIAL_BACK is expected at 8 px at every density; every other image is square
            // at the density's size.
            int expected = image == JarUtils.Image.INTERSTITIAL_BACK ? 8 : size;
            assertEquals(what, expected, bitmap.getWidth());
            assertEquals(what, expected, bitmap.getHeight());
            if (isThemed(image)) {
                // the fill at the top middle: light in the light theme, dark in the dark one
                int red = Color.red(bitmap.getPixel(size / 2, 2));
                // 128 on the red channel splits light from dark; the pixel read is at x = size / 2
                // and y = 2, for example (16, 2) at mdpi.
                assertTrue(what + " fill " + red, light ? red > 128 : red < 128);
            }
        }
    }

    /**
     * These are the images whose fill follows the theme; the rest, INTERSTITIAL_BACK among them,
     * get no colour check.
     */
    private static boolean isThemed(JarUtils.Image image) {
        switch (image) {
            case CLOSE_VIEW: case BACK: case FORWARD: case FORWARD_DISABLED: case REFRESH:
            case EXTERNAL: case BACKGROUND: case OK:
                return true;
            default:
                return false;
        }
    }
}
