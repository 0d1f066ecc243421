/*
 * Tests OrmmaRedirectManager by clicking a link from a banner with a chosen api, action and
 * inner-open flag, then reading which activity was started. An AdServer on a free port serves as
 * the http proxy and records every request, so the tests count requests to tell whether redirects
 * were followed. Each click builds a fresh view and banner, so nothing carries over between
 * clicks, while the server's request list grows across the whole test.
 */
package com.norlenia.ormma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import com.norlenia.TestSupport;
import com.norlenia.activity.Browser;
import com.norlenia.activity.ImageActivity;
import com.norlenia.request.Banner;

import com.sun.net.httpserver.HttpServer;

import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adserver.AdServer;

/** OrmmaRedirectManager: the banner's action first, else the redirects, then the link's type. */
@RunWith(RobolectricTestRunner.class)
public class OrmmaRedirectManagerTest {
    private static final String HOST = "http://dsp.adserver.example";

    private final Application app = RuntimeEnvironment.getApplication();
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port; useAsProxy sends requests for HOST to this server, as the
        // request counts below rely on.
        server = AdServer.start(0);
        server.useAsProxy();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * inner may be null to leave the inner-open flag unset. getNextStartedActivity returns null
     * when the click opened nothing, which the failing cases assert.
     */
    private Intent click(String api, String action, Boolean inner, String url) {
        OrmmaView view = new OrmmaView(Robolectric.buildActivity(Activity.class).setup().get());
        Banner banner = new Banner();
        banner.setApi(api);
        banner.setActionType(action);
        banner.setInnerOpen(inner);
        view.mCurrentBanner = banner;
        new OrmmaRedirectManager(view, url).manageLink(true, true, true);
        // Idling the main looper lets work posted back to the main thread start its activity
        // before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void actionDecidesWithoutRequest() {
        Intent audio = click(Banner.API.HTMLTAGS, Banner.ACTION.AUDIO_PLAY, null, HOST + "/image.png");
        assertEquals(OrmmaActionHandler.class.getName(), audio.getComponent().getClassName());
        assertEquals("PLAY_AUDIO", audio.getStringExtra("action"));
        assertEquals(HOST + "/image.png", audio.getStringExtra("expand_url"));

        Intent picture = click(Banner.API.HTMLTAGS, Banner.ACTION.STORE_PICTURE, null, HOST + "/click?to=/x");
        assertEquals(ImageActivity.class.getName(), picture.getComponent().getClassName());
        // Neither click reached the server: a set action decides from the URL alone, even for a
        // click URL that would redirect.
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void redirectsFollowedOnlyForNonMraid() {
        // a relative Location takes the protocol and host of the hop that sent it
        Intent audio = click(Banner.API.HTMLTAGS, Banner.ACTION.UNDEFINED, null, HOST + "/click?to=/audio.wav");
        assertEquals("PLAY_AUDIO", audio.getStringExtra("action"));
        assertEquals(HOST + "/audio.wav", audio.getStringExtra("expand_url"));
        // Two requests: the click hop and /audio.wav, the relative Location resolved against HOST.
        assertEquals(2, server.requests().size());

        Intent page = click(Banner.API.HTMLTAGS, Banner.ACTION.UNDEFINED, null, HOST + "/click?p=1&n=2");
        assertEquals(Browser.class.getName(), page.getComponent().getClassName());
        // The click's query is carried to /landing; a page link opens in Browser with the final
        // URL, not the click URL.
        assertEquals(HOST + "/landing?p=1&n=2", page.getStringExtra("extra_url"));

        // a failing hop opens nothing
        assertNull(click(Banner.API.HTMLTAGS, Banner.ACTION.UNDEFINED, null, HOST + "/missing"));

        // Snapshot the count so the MRAID click can be shown to send no request and open the URL
        // exactly as given.
        int before = server.requests().size();
        Intent mraid = click(Banner.API.MRAID, Banner.ACTION.UNDEFINED, null, HOST + "/click?p=1&n=2");
        assertEquals(HOST + "/click?p=1&n=2", mraid.getStringExtra("extra_url"));
        assertEquals(before, server.requests().size());
    }

    @Test
    public void redirectLoopOpensNothingAndEveryCookieIsKept() throws Exception {
        // Every request gets two cookies and a 302 back to the same URL, an endless loop; the
        // manager must give up without opening anything, and both Set-Cookie headers must reach
        // CookieManager, not just one.
        HttpServer local = TestSupport.serve(ex -> {
            ex.getResponseHeaders().add("Set-Cookie", "a=1");
            ex.getResponseHeaders().add("Set-Cookie", "b=2");
            ex.getResponseHeaders().add("Location", "http://127.0.0.1:" + ex.getLocalAddress().getPort() + "/loop");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        try {
            String url = "http://127.0.0.1:" + local.getAddress().getPort() + "/loop";
            assertNull(click(Banner.API.HTMLTAGS, Banner.ACTION.UNDEFINED, null, url));
            // getCookie joins cookies with "; "; comparing as sets ignores their order.
            assertEquals(Set.of("a=1", "b=2"), Set.of(CookieManager.getInstance().getCookie(url).split("; ")));
        } finally {
            local.stop(0);
        }
    }
}
