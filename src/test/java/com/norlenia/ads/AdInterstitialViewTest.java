/*
 * Drives an AdInterstitialView end to end against a local AdServer that the view's traffic is
 * routed through. A load reports its response status and then readiness to the listener.
 * showBanner starts InterstitialActivity, and the close button in that activity finishes it and
 * reports onAdClosed. Every callback appends its name to one shared events list, so the assertions
 * check both which callbacks fired and in what order. Placements the server answers as empty or as
 * an error are loaded last, and each must report exactly one status.
 */
package com.norlenia.ads;

import static com.norlenia.ads.AdStaticViewTest.data;
import static com.norlenia.ads.AdStaticViewTest.find;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import com.norlenia.TestSupport;
import com.norlenia.activity.InterstitialActivity;
import com.norlenia.ormma.OrmmaView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdInterstitialViewTest {
    /**
     * waitFor polls this list while callbacks append to it, hence the copy-on-write list; it is
     * cleared between the two phases of the test.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Builds an interstitial for the placement and attaches a listener that records onReady and
     * the status name, then starts a load with a default request. The listener is set before
     * loadBanner, so no early callback is lost.
     */
    private AdInterstitialView load(Activity activity, String spaceId) {
        AdInterstitialView interstitial = new AdInterstitialView(activity, spaceId, true);
        interstitial.setListener(new AdInterstitialView.AdInterstitialListener() {
            public void onReady() {
                events.add("onReady");
            }

            public void onGetResponse(AdResponseStatus status) {
                events.add(status.name());
            }
        });
        interstitial.loadBanner(new AdRequest.Builder().getRequest());
        return interstitial;
    }

    /** Load one full-screen banner, tell the listener, show it, close it. */
    @Test
    public void interstitialLoadsShowsAndCloses() throws Exception {
        AdServer server = AdServer.start(0);
        // Routes the view's requests to this server; it is stopped in finally, so a failing
        // assertion does not leave it running.
        server.useAsProxy();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            AdInterstitialView interstitial = load(activity, "1");
            interstitial.setAdListener(new AdInterstitialView.AdListener() {
                public void onClick() {
                    events.add("onClick");
                }

                public void onAdClosed() {
                    events.add("onAdClosed");
                }
            });
            TestSupport.waitFor("ready", 20000, () -> events.contains("onReady"));
            assertEquals(List.of("RESPONSE_OK", "onReady"), events);
            assertNull("shown only when asked", shadowOf(activity).getNextStartedActivity());

            interstitial.showBanner();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(InterstitialActivity.class.getName(), intent.getComponent().getClassName());
            InterstitialActivity shown = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
            View content = shown.findViewById(android.R.id.content);
            assertThat(data(find(content, OrmmaView.class)), containsString("Placement 1, interstitial"));
            // Back is ignored, so the close button found below is the only way out.
            shown.onBackPressed();
            assertFalse("back does nothing", shown.isFinishing());
            find(content, ImageButton.class).performClick();
            assertTrue(shown.isFinishing());
            // onAdClosed comes from the close button and follows onReady; the ad listener's
            // onClick never fired here.
            assertEquals(List.of("RESPONSE_OK", "onReady", "onAdClosed"), events);

            events.clear();
            load(activity, AdServer.EMPTY_PLACEMENT);
            load(activity, AdServer.ERROR_PLACEMENT);
            // The two loads run at once and their statuses can arrive in either order, so once two
            // events exist they are checked by containment, not by sequence.
            TestSupport.waitFor("empty and error", 20000, () -> events.size() == 2);
            assertTrue(events.containsAll(List.of("RESPONSE_EMPTY", "RESPONSE_ERROR")));
        } finally {
            server.stop();
        }
    }
}
