/*
 * Starts the example screen with the ad server as proxy and waits until each of the three ads has
 * an onGetResponse, which must be RESPONSE_OK for all of them. It then waits for both banners'
 * onReady and for the interstitial's activity to start.
 */
package com.norlenia.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norlenia.TestSupport;
import com.norlenia.activity.InterstitialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import adserver.AdServer;

/** Runs ExampleActivity against the ad server stand-in (README, "Example"); not one of the tests. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    private static final List<String> ADS = List.of("banner", "floating", "interstitial");

    @Test
    public void run() throws Exception {
        AdServer server = AdServer.start(0);
        server.useAsProxy();
        try {
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            TestSupport.waitFor("a response for each ad", 30000,
                    () -> ADS.stream().allMatch(ad -> got(activity, ad + ": onGetResponse")));
            for (String ad : ADS) {
                assertTrue(ad + " loaded", activity.events.contains(ad + ": onGetResponse RESPONSE_OK"));
            }
            // getNextStartedActivity removes the intent it returns, so the first one found is kept
            // in this one-element array, which the lambda can write to.
            Intent[] started = new Intent[1];
            TestSupport.waitFor("the ads shown", 30000, () -> {
                if (started[0] == null) {
                    started[0] = shadowOf(activity).getNextStartedActivity();
                }
                return started[0] != null && got(activity, "banner: onReady") && got(activity, "floating: onReady");
            });
            assertEquals(InterstitialActivity.class.getName(), started[0].getComponent().getClassName());
            System.out.println("interstitial: started " + started[0].getComponent().getClassName());
        } finally {
            server.stop();
        }
    }

    private static boolean got(ExampleActivity activity, String event) {
        // Matches by prefix, so "banner: onGetResponse" is satisfied by any status.
        return activity.events.stream().anyMatch(e -> e.startsWith(event));
    }
}
