/*
 * Tests when AdLocationManager asks the location providers for a fix and which fix it keeps,
 * observed through the listeners registered on the shadow LocationManager. Before each test,
 * sInstance, mInProgress and mIsInterruptStarted are reset by reflection, since static state would
 * otherwise carry over between tests. Fixes are delivered through the shadow, and the main looper
 * is idled so callbacks run before the assertions. The timeout test sleeps for over half a minute.
 */
package com.norlenia.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.norlenia.TestSupport;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class AdLocationManagerTest {
    private Application app;
    private ShadowLocationManager locations;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // With both permissions granted and both providers enabled, an update registers one
        // listener per provider.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = shadowOf(app.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Static fields outlive a single test, so they are cleared here before every run.
        setStatic(AdLocationManager.class, "sInstance", null);
        setStatic(AbstractLocationManager.class, "mInProgress", false);
        setStatic(AbstractLocationManager.class, "mIsInterruptStarted", false);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * A fix at the given latitude whose time is ageMs in the past; the longitude is the same for
     * every fix, so only the latitude tells fixes apart.
     */
    private static Location fix(String provider, double lat, long ageMs) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(13.4);
        location.setTime(System.currentTimeMillis() - ageMs);
        return location;
    }

    private void deliver(Location location) {
        locations.simulateLocation(location);
        // Idling runs the listener on the main looper before the caller's next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int listeners() {
        return locations.getLocationUpdateListeners().size();
    }

    @Test
    public void keepsTheLastFixAndAsksAtMostEvery15Minutes() {
        AdLocationManager.getInstance(app).updateLocation();
        assertEquals(2, listeners());

        deliver(fix(LocationManager.GPS_PROVIDER, 52.5, 0));
        // a network fix is back-dated by 10 minutes, so it does not replace the newer GPS fix
        deliver(fix(LocationManager.NETWORK_PROVIDER, 48.1, 0));
        // Both providers answered, so both listeners were removed.
        assertEquals(0, listeners());
        assertEquals(52.5, AbstractLocationManager.getLocation(app).getLatitude(), 0);

        AdLocationManager.getInstance(app).updateLocation();
        assertEquals("a fresh fix asks no provider", 0, listeners());
    }

    @Test
    public void aNetworkFixCountsOnlyFiveMoreMinutes() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AdLocationManager.getInstance(app).updateLocation();
        // A network fix 6 minutes old is kept as 16 minutes old because of the 10-minute
        // back-dating, which is past the 15-minute limit; so the next update asks again, now only
        // the enabled network provider.
        deliver(fix(LocationManager.NETWORK_PROVIDER, 48.1, 6 * 60 * 1000L));
        assertEquals(48.1, AbstractLocationManager.getLocation(app).getLatitude(), 0);
        // One second of tolerance covers the time that passes between building the fix and this
        // check.
        assertEquals(16 * 60 * 1000L, System.currentTimeMillis() - AbstractLocationManager.getLocation(app).getTime(), 1000);

        AdLocationManager.getInstance(app).updateLocation();
        assertEquals("a fix older than 15 minutes is asked again", 1, listeners());
    }

    @Test
    public void stopsAskingAfterTheTimeout() throws Exception {
        // a first update answered in time, with fixes too old to keep, whose timeout then passes
        AdLocationManager.getInstance(app).updateLocation();
        // Fixes 20 minutes old are past the 15-minute limit, so nothing fresh is kept and the next
        // update has to ask again.
        deliver(fix(LocationManager.GPS_PROVIDER, 52.5, 20 * 60 * 1000L));
        deliver(fix(LocationManager.NETWORK_PROVIDER, 48.1, 20 * 60 * 1000L));
        assertEquals(0, listeners());
        // 31 s is just past the 30 s timeout that the first update started, so it does not block
        // the next update.
        Thread.sleep(31000);

        AdLocationManager.getInstance(app).updateLocation();
        assertEquals(2, listeners());
        AdLocationManager.getInstance(app).updateLocation();
        assertEquals("no second request while one is running", 2, listeners());

        // Waits up to 45 s for the timeout to remove both listeners without any fix arriving.
        TestSupport.waitFor("the 30 s timeout", 45000, () -> listeners() == 0);
        AdLocationManager.getInstance(app).updateLocation();
        assertTrue("asked again after the timeout", listeners() > 0);
    }
}
