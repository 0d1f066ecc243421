/*
 * Tests OrmmaURLHandler.handleURL, which returns true when it starts an activity for a link and
 * false when it leaves the link alone. setUp registers one app that views and dials the tested
 * schemes, plus a Maps activity, so the rewritten intents resolve. The handle helper asserts the
 * link was handled and returns the intent that was started.
 */
package com.norlenia.ormma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** OrmmaURLHandler: links rewritten to the form their apps take. */
@RunWith(RobolectricTestRunner.class)
public class OrmmaURLHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // links are opened from the banner's activity
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Before
    public void setUp() {
        // apps that view tel, sms, market, mailto and http links and dial, and the Maps app
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        pm.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // ACTION_DIAL sits in the same filter so the dial fallback for sms also resolves to this
        // app.
        filter.addAction(Intent.ACTION_DIAL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : new String[]{"tel", "sms", "market", "mailto", "http"}) {
            filter.addDataScheme(scheme);
        }
        pm.addIntentFilterForActivity(viewer, filter);
        // Registered under its package so the geo link can be sent explicitly to it, as the
        // component check below shows.
        pm.addActivityIfNotPresent(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
    }

    private Intent handle(String url) {
        assertTrue(url, OrmmaURLHandler.handleURL(url, activity));
        // Robolectric records activity starts from any context in one shared queue, so starts made
        // from the activity are read through the application.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void rewritesLinksForTheirApps() {
        // The telto scheme is rewritten to tel, keeping the number.
        assertEquals("tel:5550100", handle("telto:5550100").getDataString());

        // The body parameter is URL-decoded into the sms_body extra; the data keeps only the
        // number and the other parameter is dropped.
        Intent sms = handle("smsto:5550100?body=hello%20there&x=1");
        assertEquals("sms:5550100", sms.getDataString());
        assertEquals("hello there", sms.getStringExtra("sms_body"));

        assertEquals("market://details?id=com.example",
                handle("https://play.google.com/store/apps/details?id=com.example").getDataString());

        Intent map = handle("geo:52.5,13.4");
        // The coordinates become the query of a maps http URL, sent explicitly to the Maps
        // package.
        assertEquals("http://maps.google.com/?52.5,13.4", map.getDataString());
        assertEquals("com.google.android.apps.maps", map.getComponent().getPackageName());

        // A plain web page is not handled: false, and nothing is started.
        assertFalse(OrmmaURLHandler.handleURL("http://www.example.com/page", activity));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void opensFromTheApplicationAndDialsWhenSmsCannotStart() {
        // An application context, not only an activity, can open a link.
        assertTrue(OrmmaURLHandler.handleURL("mailto:ads@adserver.example", app));
        assertEquals("mailto:ads@adserver.example", shadowOf(app).getNextStartedActivity().getDataString());

        // Refuses every ACTION_VIEW start, so the sms view fails and handleURL must fall back to
        // another intent.
        Context noSms = new ContextWrapper(app) {
            @Override
            public void startActivity(Intent intent) {
                if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                    throw new SecurityException("sms view refused");
                }
                super.startActivity(intent);
            }
        };
        // Still returns true: the DIAL intent passes through to the app with the number as a tel
        // URI and the body dropped.
        assertTrue(OrmmaURLHandler.handleURL("sms:5550100?body=hi", noSms));
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());
    }
}
