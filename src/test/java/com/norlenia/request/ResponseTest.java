/*
 * Checks three things: how a JSON answer becomes a Response holding Banner objects, how a Banner
 * builds the page it is shown in, and how HTTPRequestBuilder joins query parameters. Each test
 * builds its input inline and checks only getters, so the tests share no server or device state.
 */
package com.norlenia.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server's JSON answer turned into banners, the request builder, and the page a banner is shown in. */
@RunWith(RobolectricTestRunner.class)
public class ResponseTest {

    @Test
    public void bannersWithoutSrcAreSkippedAndMissingFieldsDefaulted() throws Exception {
        // The second entry has no src and is expected to be dropped, so the list holds the first
        // and third entries; the third carries only src, so it shows the defaults.
        Response r = Response.parseInstance(new JSONObject("{'banners':["
                + "{'src':'<b>1</b>','api':'mraid','action_type':'play_video','inner_open':false,'duration_time':5},"
                + "{'api':'html','duration_time':5},"
                + "{'src':'<b>3</b>'}]}"));
        // With no refresh_time given, the expected default is 60000 ms; times in the JSON are in
        // seconds, so duration_time 5 is read as 5000 ms.
        assertEquals(Long.valueOf(60000), r.getRefreshTime());
        assertEquals(2, r.getBanners().size());
        Banner full = r.getBanners().get(0);
        assertEquals("mraid", full.getApi());
        assertEquals("play_video", full.getActionType());
        assertEquals(Boolean.FALSE, full.isInnerOpen());
        assertEquals(Long.valueOf(5000), full.getDurationTime());
        Banner bare = r.getBanners().get(1);
        assertEquals("<b>3</b>", bare.getSource());
        assertEquals(Banner.API.HTMLTAGS, bare.getApi());
        assertEquals(Banner.ACTION.UNDEFINED, bare.getActionType());
        // An absent inner_open stays null rather than false, so an unset value can be told apart
        // from an explicit false.
        assertNull(bare.isInnerOpen());
    }

    @Test
    public void refreshTimeIsSharedOverBannersWithoutDurationAndBadShapesGiveNull() throws Exception {
        // refresh_time 9 s becomes 9000 ms; neither banner has a duration_time, so each is
        // expected to get 9000 / 2 = 4500 ms.
        Response r = Response.parseInstance(new JSONObject("{'refresh_time':9,'banners':[{'src':'a'},{'src':'b'}]}"));
        assertEquals(Long.valueOf(9000), r.getRefreshTime());
        assertEquals(Long.valueOf(4500), r.getBanners().get(0).getDurationTime());
        assertEquals(Long.valueOf(4500), r.getBanners().get(1).getDurationTime());

        // A missing banners key and a banners value that is not an array must both make
        // parseInstance return null, not an empty Response.
        assertNull(Response.parseInstance(new JSONObject("{'refresh_time':9}")));
        assertNull(Response.parseInstance(new JSONObject("{'banners':'none'}")));
    }

    @Test
    public void wrapKeepsHtmlPlainAndTurnsEverythingElseIntoMraid() {
        // html and htmltags both normalise to HTMLTAGS, and the page they give holds no script;
        // the OPEN_URL set by banner() is kept.
        for (String api : new String[] {"html", "htmltags"}) {
            Banner b = banner(api);
            String page = b.wrap();
            assertTrue(page.contains("<i>ad</i>"));
            assertFalse(api, page.contains("<script"));
            assertEquals(Banner.API.HTMLTAGS, b.getApi());
            assertEquals(Banner.ACTION.OPEN_URL, b.getActionType());
        }
        // mraid, an unknown api and null all become MRAID and get a script; for these the OPEN_URL
        // set by banner() is expected to be reset to UNDEFINED.
        for (String api : new String[] {"mraid", "vendor", null}) {
            Banner b = banner(api);
            String page = b.wrap();
            assertTrue(page.contains("<i>ad</i>"));
            assertTrue(api, page.contains("<script"));
            assertEquals(Banner.API.MRAID, b.getApi());
            assertEquals(Banner.ACTION.UNDEFINED, b.getActionType());
        }
    }

    @Test
    public void requestBuilderSkipsBlanksEncodesAndJoinsWithAmpersand() throws Exception {
        // Null and blank values are skipped and values are trimmed before encoding, so " x y "
        // gives x+y. Keys and values are form-encoded as UTF-8, so é gives %C3%A9, and numbers are
        // turned into text. No & is added after the base's trailing ?.
        String url = new HTTPRequestBuilder("http://h/mob?").add("a", null).add("b", "  ").add("c", " x y ")
                .add("d&", "1=2").add("e", 5).add("f", "\u00e9").build();
        assertEquals("http://h/mob?c=x+y&d%26=1%3D2&e=5&f=%C3%A9", url);
    }

    private static Banner banner(String api) {
        Banner b = new Banner();
        b.setApi(api);
        b.setActionType(Banner.ACTION.OPEN_URL);
        b.setSource("<i>ad</i>");
        return b;
    }
}
