/*
 * Checks that Options built from XML attributes, supplied by AdStaticViewTest.attrs, turns them
 * into the request URL and rejects size attributes that conflict. It also checks that a view with
 * autoload loads its mad_url from a local AdServer, while a view without autoload sends nothing.
 * Only the last test needs the server, so it starts and stops its own inside try/finally.
 */
package com.norlenia.view;

import static com.norlenia.ads.AdStaticViewTest.attrs;
import static com.norlenia.ads.AdStaticViewTest.data;
import static com.norlenia.ads.AdStaticViewTest.requests;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.norlenia.TestSupport;
import com.norlenia.ads.AdStaticView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The size comes from "dimension" or from "mad_width" with "mad_height"; "testmode" asks the test server. */
    @Test
    public void xmlAttributesMakeTheRequest() {
        // testmode true switches the base to the test server's /api/service/mob path. space_id is
        // sent as p, with num=1 and format=standard expected here. mad_height and mad_width become
        // h and w, in that order.
        String request = new Options(attrs("space_id", "7", "testmode", "true", "mad_width", "300", "mad_height", "250"))
                .getHttpRequestString(context);
        assertThat(request, startsWith("http://dsp-test.adserver.example/api/service/mob?"));
        assertThat(request, containsString("&p=7&num=1&format=standard&testmode=true&"));
        assertThat(request, containsString("&h=250&w=300"));

        // Without testmode, the request goes to the plain /mob path with testmode=false, and
        // 320x50 is split into w 320 and h 50.
        request = new Options(attrs("space_id", "7", "dimension", "320x50")).getHttpRequestString(context);
        assertThat(request, startsWith("http://dsp.adserver.example/mob?"));
        assertThat(request, containsString("&testmode=false&"));
        assertThat(request, containsString("&h=50&w=320"));
    }

    @Test
    public void dimensionTogetherWithWidthAndHeightIsRejected() {
        // Attribute order does not matter: dimension together with width and height is rejected
        // whether dimension comes first or last.
        assertThrows(IllegalArgumentException.class,
                () -> new Options(attrs("mad_width", "300", "mad_height", "250", "dimension", "320x50")));
        assertThrows(IllegalArgumentException.class,
                () -> new Options(attrs("dimension", "320x50", "mad_width", "300", "mad_height", "250")));
    }

    /** A view from XML with "autoload" loads its "mad_url" at once; one without "autoload" waits. */
    @Test
    public void autoloadLoadsTheMadUrl() throws Exception {
        AdServer server = AdServer.start(0);
        server.useAsProxy();
        // finally stops the server even when an assert fails, and that also clears the proxy
        // properties for later tests.
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            LinearLayout root = new LinearLayout(activity);
            activity.setContentView(root);
            // mad_url asks /banner in by-URL mode with action TEL, and the test looks for that
            // label in the loaded data.
            AdStaticView byUrl = new AdStaticView(activity, attrs("space_id", "51", "dimension", "320x50",
                    "autoload", "true", "mad_url", "http://dsp.adserver.example/banner?p=51&a=TEL"));
            AdStaticView waiting = new AdStaticView(activity, attrs("space_id", "52", "dimension", "320x50"));
            root.addView(byUrl);
            root.addView(waiting);

            // Becoming VISIBLE is the sign that the banner from the URL has loaded; child 1 is
            // then expected to hold its markup.
            TestSupport.waitFor("banner from the url", 20000, () -> byUrl.getVisibility() == View.VISIBLE);
            assertThat(data(byUrl.getChildAt(1)), containsString("Placement 51, by URL, action TEL"));
            // Exactly one request for placement 51 and none for 52, so the view without autoload
            // sends nothing when it is attached.
            assertEquals(1, requests(server, "p=51"));
            assertEquals(0, requests(server, "p=52"));
            byUrl.dismiss();
        } finally {
            server.stop();
        }
    }
}
