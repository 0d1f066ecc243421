/*
 * Tests ReportAppsSender's due check and its report body. Whether a report is due depends on a
 * date saved in shared preferences and on the static mLastReport held in memory, and a send in
 * progress shows as the static mInProgress, which the test reads by reflection. The first test
 * holds the report's https POST on a silent local socket so the in-progress state can be seen
 * before the socket is closed. The second builds the report, checks its fields and posts it to the
 * AdServer.
 */
package com.norlenia.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.norlenia.TestSupport;
import com.norlenia.utils.DeviceUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import adserver.AdServer;

/** The installed-apps report, due every two days, and its POST. */
@RunWith(RobolectricTestRunner.class)
public class ReportAppsSenderTest {
    private static final String KEY = "norlenia_enrichment_date";
    /**
     * 2 × 24 × 3600 × 1000 = 172,800,000 ms.
     */
    private static final long TWO_DAYS = 2 * 24 * 3600 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("com.mad.ad.enrichment_update", 0);

    @Before
    public void resetStatics() throws Exception {
        // The statics would otherwise carry over from earlier tests; -1 marks no report
        // remembered, as this test uses it.
        field("mLastReport").set(null, -1L);
        field("mInProgress").set(null, false);
    }

    @After
    public void clearProxy() {
        // The proxy properties are process-wide, so they are cleared to keep later https traffic
        // off the closed socket.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    @Test
    public void reportIsSentAtMostEveryTwoDays() throws Exception {
        // the report's https POST is held by this socket, which never answers, until it closes
        ServerSocket hold = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(hold.getLocalPort()));
        long now = System.currentTimeMillis();

        // One minute short of two days ago, so the report is not due yet.
        prefs.edit().putLong(KEY, now - TWO_DAYS + 60000).commit();
        new ReportAppsSender(app).sendReport();
        assertFalse("not due yet", inProgress());

        prefs.edit().putLong(KEY, now - TWO_DAYS - 60000).commit();
        // Reset so only the saved date decides this call.
        field("mLastReport").set(null, -1L);
        new ReportAppsSender(app).sendReport();
        assertTrue("due: sending", inProgress());
        hold.close();
        TestSupport.waitFor("report finished", 10000, () -> !inProgress());
        // Once the send ends, the saved date is at least this test's start time.
        assertTrue(prefs.getLong(KEY, 0) >= now);

        // the time kept in memory holds it back too
        prefs.edit().clear().commit();
        // With the preferences cleared, only the in-memory time from the last send can hold the
        // report back.
        new ReportAppsSender(app).sendReport();
        assertFalse("sent just now", inProgress());
    }

    @Test
    public void reportBodyIsPostedToTheServer() throws Exception {
        // A fixed ANDROID_ID makes the identifiers predictable; uid must equal DeviceUtils.getUuid
        // computed from it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        String body = ReportAppsSender.buildReport(app);
        JSONObject report = new JSONObject(body);
        assertTrue(report.getJSONArray("bundles").toString().contains(app.getPackageName()));
        assertEquals("5485", report.getString("sdkver"));
        JSONObject ids = report.getJSONObject("identifiers");
        assertEquals("abc", ids.getString("androidid"));
        assertEquals(DeviceUtils.getUuid(app, "abc"), ids.getString("uid"));
        assertEquals(DeviceUtils.getDpidSHA1(app), ids.getString("dpidsha1"));
        assertEquals(app.getPackageName(), report.getJSONObject("aboutapp").getString("appname"));

        AdServer server = AdServer.start(0);
        try {
            // Posted straight to the server's port, with no proxy; reports() must hold the body
            // exactly as sent.
            HTTPLoader loader = new HTTPLoader(app, "http://127.0.0.1:" + server.port() + "/android_sync");
            loader.executePost(body);
            assertEquals(200, loader.getStatus());
            assertEquals(List.of(body), server.reports());
        } finally {
            server.stop();
        }
    }

    /**
     * Reflection errors become an AssertionError so the check can run inside the waitFor lambda.
     */
    private static boolean inProgress() {
        try {
            return (Boolean) field("mInProgress").get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field f = ReportAppsSender.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
