/*
 * Tests HTTPBannerLoader and HTTPLoader against an AdServer used as the http proxy. JSON responses
 * must become a Response of banners with the status kept on the loader; byUrl mode must read an
 * HTML page into a single banner whose action comes from a marker in the page. Cookies set by the
 * server must be stored in the WebView's CookieManager and sent again on later requests. Failed
 * loads must give null and a status that tells a refused connection, an unusable URL and an
 * offline device apart. setUp stops the installed-apps report from being posted, so the recorded
 * requests hold only the loads made here.
 */
package com.norlenia.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.webkit.CookieManager;

import com.norlenia.TestSupport;
import com.norlenia.ads.AdRequest;
import com.norlenia.ads.Dimension;
import com.norlenia.view.Options;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import adserver.AdServer;

/** Banners loaded from the ad server stand-in, reached through the http proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class HTTPBannerLoaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        // a report has just been sent, so loading posts none
        Field last = ReportAppsSender.class.getDeclaredField("mLastReport");
        last.setAccessible(true);
        last.set(null, System.currentTimeMillis());
        // Cleared so the first request provably carries no cookie.
        CookieManager.getInstance().removeAllCookies(null);
        server = AdServer.start(0);
        server.useAsProxy();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loadsJsonBannersWithStatusAndSharesCookiesWithWebView() {
        Options options = new Options();
        options.setAdRequest(new AdRequest.Builder().getRequest());
        options.setBannerDimension(new Dimension(320, 50));
        options.setNumber(3);
        options.setP("7");
        // The p value picks the server's answer: "7" gives banners, "0" gives 204 and "500" gives
        // 500, as asserted below.
        HTTPBannerLoader loader = new HTTPBannerLoader(app, options.getHttpRequestString(app));
        Response response = loader.loadBanners();
        // The status stays on the loader after loadBanners returns.
        assertEquals(200, loader.getStatus());
        assertEquals(Long.valueOf(6000), response.getRefreshTime());
        assertEquals(3, response.getBanners().size());
        Banner first = response.getBanners().get(0);
        assertEquals("html", first.getApi());
        assertEquals("open_url", first.getActionType());
        assertEquals(Boolean.TRUE, first.isInnerOpen());
        assertEquals(Long.valueOf(2000), first.getDurationTime());
        assertTrue(first.getSource().contains("banner 1 of 3"));
        // The first request had no cookie; the server's adsrv=1 is stored for its host in
        // CookieManager, where the WebView reads it too.
        assertNull(server.requests().get(0).cookie());
        assertTrue(CookieManager.getInstance().getCookie("http://dsp.adserver.example/mob").contains("adsrv=1"));

        options.setP("0");
        HTTPBannerLoader empty = new HTTPBannerLoader(app, options.getHttpRequestString(app));
        // A 204 gives no Response but still records the status.
        assertNull(empty.loadBanners());
        assertEquals(204, empty.getStatus());
        // The second request sends back the cookie saved from the first.
        assertEquals("adsrv=1", server.requests().get(1).cookie());

        options.setP("500");
        HTTPBannerLoader failing = new HTTPBannerLoader(app, options.getHttpRequestString(app));
        assertNull(failing.loadBanners());
        assertEquals(500, failing.getStatus());
    }

    @Test
    public void byUrlModeGivesOneBannerWithTheMarkersAction() {
        // The true argument turns on byUrl mode: the response is an HTML page, and the a=MAIL
        // marker in it yields the SEND_MAIL action.
        Response response = new HTTPBannerLoader(app, "http://dsp.adserver.example/banner?p=3&a=MAIL", true).loadBanners();
        assertEquals(1, response.getBanners().size());
        Banner banner = response.getBanners().get(0);
        assertEquals(Banner.ACTION.SEND_MAIL, banner.getActionType());
        assertEquals(Banner.API.HTML, banner.getApi());
        assertTrue(banner.getSource().contains("mailto:"));
        assertEquals(Long.valueOf(60000), banner.getDurationTime());
        assertEquals(Long.valueOf(60000), response.getRefreshTime());
    }

    @Test
    public void markerWithoutItsEndGivesNoActionAndEveryCookieIsKept() throws Exception {
        // The body opens a redirect marker but never ends it; the banner must keep the HTML api
        // with a null action, and both Set-Cookie headers must be stored.
        HttpServer local = TestSupport.serve(ex -> {
            ex.getResponseHeaders().add("Set-Cookie", "a=1");
            ex.getResponseHeaders().add("Set-Cookie", "b=2");
            byte[] body = "<!-- __REDIRECT__MAIL <a href=\"mailto:ads@adserver.example\">mail</a>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        try {
            String url = "http://127.0.0.1:" + local.getAddress().getPort() + "/banner";
            Response response = new HTTPBannerLoader(app, url, true).loadBanners();
            assertEquals(Banner.API.HTML, response.getBanners().get(0).getApi());
            assertNull(response.getBanners().get(0).getActionType());
            assertEquals(Set.of("a=1", "b=2"), Set.of(CookieManager.getInstance().getCookie(url).split("; ")));
        } finally {
            local.stop(0);
        }
    }

    @Test
    public void failedLoadsGiveNullAndTellWhy() throws Exception {
        // A 200 page that is not JSON gives null while the status stays 200, so status alone does
        // not reveal a parse failure.
        HTTPBannerLoader notJson = new HTTPBannerLoader(app, "http://dsp.adserver.example/landing");
        assertNull(notJson.loadBanners());
        assertEquals(200, notJson.getStatus());

        int closedPort;
        // Closing the socket frees a port nothing listens on, so connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        HTTPLoader refused = new HTTPLoader(app, "http://127.0.0.1:" + closedPort + "/mob");
        assertNull(refused.executeGet());
        assertEquals(HTTPLoader.STATUS_ERROR, refused.getStatus());

        // A URL that cannot be parsed is never sent: both calls give null and the status stays
        // STATUS_NOT_EXECUTED.
        HTTPLoader badUrl = new HTTPLoader(app, "not a url");
        assertNull(badUrl.executeGet());
        assertNull(badUrl.executeGetImage());
        assertEquals(HTTPLoader.STATUS_NOT_EXECUTED, badUrl.getStatus());

        int asked = server.requests().size();
        // No active network counts as offline: the loader sends nothing, so the server's request
        // count does not change.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        HTTPLoader offline = new HTTPLoader(app, "http://dsp.adserver.example/mob?p=1");
        assertNull(offline.executeGet());
        assertEquals(HTTPLoader.STATUS_NOT_EXECUTED, offline.getStatus());
        assertEquals(asked, server.requests().size());
    }

    @Test
    public void imageFollowsRelativeRedirectOnTheSameHost() {
        // The encoded to parameter decodes to /image.png?w=8&h=4; the relative Location is
        // resolved on the same host, and the last recorded request and the 8 by 4 bitmap confirm
        // it was followed.
        Bitmap image = new HTTPLoader(app, "http://dsp.adserver.example/click?p=1&n=1&to=%2Fimage.png%3Fw%3D8%26h%3D4")
                .executeGetImage();
        assertEquals(8, image.getWidth());
        assertEquals(4, image.getHeight());
        List<AdServer.Request> got = server.requests();
        assertEquals("http://dsp.adserver.example/image.png?w=8&h=4", got.get(got.size() - 1).uri());
    }
}
