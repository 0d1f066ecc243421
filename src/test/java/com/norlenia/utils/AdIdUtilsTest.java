/*
 * Checks that AdIdUtils sends the stored advertising id and limit-ad-tracking flag with each ad
 * request, and that its background fetch stores a fetched id in the tracking preferences.
 * AdIdUtils keeps its state in static fields, so each test resets them by reflection and seeds the
 * preferences with a saved id before it runs. A fetch is started with initAdvertisementId and
 * awaited by polling mState until it equals 1.
 */
package com.norlenia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.norlenia.TestSupport;
import com.norlenia.ads.AdRequest;
import com.norlenia.view.Options;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;

/** The advertising id, fetched off the main thread, kept and sent with each request. */
@RunWith(RobolectricTestRunner.class)
public class AdIdUtilsTest {
    private static final String SAVED = "38400000-8cf0-11bd-b23e-10b96e40000d";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the preferences file the tests seed and read back under the keys googleId and
     * limitAd.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("com.norlenia.prefs.tracking.settings", 0);

    /** Play services answering, as on a device that has them. */
    @Implements(AdvertisingIdClient.class)
    public static class ShadowIdClient {
        /**
         * Replaces the static Play services call, so the fetch returns fetched-id with
         * limit-ad-tracking off; the second argument is that flag.
         */
        @Implementation
        public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            return new AdvertisingIdClient.Info("fetched-id", false);
        }
    }

    /**
     * The static fields outlive a test in the same JVM; setting mState to -1 keeps the later wait
     * for 1 from passing on a value left over from an earlier test.
     */
    @Before
    public void resetStatics() throws Exception {
        set("mState", -1);
        set("mIdfa", null);
        set("mIsLimitAdTrackingEnabled", null);
        set("mIsTryPerformed", false);
        set("mIsGoogleServicesIncluded", true);
        // commit writes synchronously, so the saved id is in place before the test reads it.
        prefs.edit().putString("googleId", SAVED).putBoolean("limitAd", true).commit();
    }

    @Test
    public void savedIdIsSentAndFailedFetchWithoutPlayServicesIsHandled() throws Exception {
        String url = request();
        // The stored limitAd true is expected to be sent as idfatracking=0, so the flag goes out
        // inverted.
        assertTrue(url, url.contains("&idfa=" + SAVED + "&idfatracking=0&"));
        // uid comes from the advertising id through DeviceUtils.getUuid, so the saved id must give
        // the same uid here.
        assertTrue(url, url.contains("&uid=" + DeviceUtils.getUuid(app, SAVED)));

        // Without the shadow, Play services gives no answer and this fetch fails. It must still
        // reach state 1, keep mIsGoogleServicesIncluded true and leave the saved id untouched.
        AdIdUtils.initAdvertisementId(app);
        TestSupport.waitFor("fetch ended", 10000, () -> get("mState").equals(1));
        assertEquals(Boolean.TRUE, get("mIsGoogleServicesIncluded"));
        assertEquals(SAVED, AdIdUtils.getGoogleAdState(app).getIdfa());
        assertEquals(SAVED, prefs.getString("googleId", null));
    }

    /**
     * With the shadow in place, the fetched id replaces the saved one and limitAd is stored as
     * false, so the next request carries idfatracking=1.
     */
    @Test
    @Config(shadows = ShadowIdClient.class, instrumentedPackages = "com.google.android.gms.ads.identifier")
    public void fetchedIdIsKeptAndSent() throws Exception {
        AdIdUtils.initAdvertisementId(app);
        TestSupport.waitFor("fetch ended", 10000, () -> get("mState").equals(1));
        assertEquals("fetched-id", prefs.getString("googleId", null));
        assertFalse(prefs.getBoolean("limitAd", true));
        String url = request();
        assertTrue(url, url.contains("&idfa=fetched-id&idfatracking=1&"));
    }

    /**
     * Builds the full request URL for placement 1 with a default AdRequest; the tests look for the
     * idfa fields framed by & on both sides.
     */
    private String request() {
        Options options = new Options();
        options.setAdRequest(new AdRequest.Builder().getRequest());
        options.setP("1");
        return options.getHttpRequestString(app);
    }

    private static void set(String name, Object value) throws Exception {
        Field f = AdIdUtils.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Unlike set, this throws no checked exception, so it can be used inside the lambdas passed to
     * waitFor; a missing field fails the test.
     */
    private static Object get(String name) {
        try {
            Field f = AdIdUtils.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
