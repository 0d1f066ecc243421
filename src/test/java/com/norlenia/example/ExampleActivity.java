/*
 * Builds one vertical screen that places three kinds of ad from code: a static banner with a
 * targeting request, a floating layout wrapped around a 40-item list, and an interstitial. The
 * interstitial is shown as soon as it reports ready. Every callback goes through print, prefixed
 * with the ad's name, so a test can wait for particular events while they are also written to
 * standard output.
 */
package com.norlenia.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.norlenia.ads.AdFloatingLayout;
import com.norlenia.ads.AdInterstitialView;
import com.norlenia.ads.AdRequest;
import com.norlenia.ads.AdResponseStatus;
import com.norlenia.ads.AdStaticView;
import com.norlenia.ads.Dimension;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A host app's screen: a banner on top, a floating ad over a list, and an interstitial. */
public class ExampleActivity extends Activity {

    /** The events printed so far (ExampleRun reads them). */
    final List<String> events = new CopyOnWriteArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);

        AdStaticView banner = new AdStaticView(this, new Dimension(320, 50), "1", true);
        banner.setListener(new Events("banner"));
        screen.addView(banner);
        // The banner is already in the layout when showBanners starts it, with an age and a
        // keyword as targeting.
        banner.showBanners(new AdRequest.Builder().setAge(30).addKeyword("news").getRequest());

        AdFloatingLayout floating = new AdFloatingLayout(this, new Dimension(320, 50), "2", true, false);
        ListView list = new ListView(this);
        String[] items = new String[40];
        for (int i = 0; i < items.length; i++) {
            items[i] = "Item " + (i + 1);
        }
        // Forty rows, so the list holds more items than one screen shows.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
        floating.addView(list);
        floating.setupAd(list, AdFloatingLayout.IN_FOOTER, true);
        floating.setListener(new Events("floating"));
        floating.showBanners(new AdRequest.Builder().getRequest());
        // Height 0 with weight 1 lets the floating layout take all the space left under the
        // banner.
        screen.addView(floating, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(screen);

        AdInterstitialView interstitial = new AdInterstitialView(this, "3", true);
        interstitial.setListener(new AdInterstitialView.AdInterstitialListener() {
            @Override
            public void onReady() {
                print("interstitial: onReady");
                // Showing from inside onReady starts InterstitialActivity as soon as the ad is
                // loaded, which is the started activity ExampleRun waits for.
                interstitial.showBanner();
            }

            @Override
            public void onGetResponse(AdResponseStatus status) {
                print("interstitial: onGetResponse " + status);
            }
        });
        // The listener is attached before loadBanner, so onReady cannot arrive before it.
        interstitial.loadBanner(new AdRequest.Builder().getRequest());
    }

    private void print(String event) {
        // Appending to a copy-on-write list lets a test poll events while callbacks keep adding to
        // it.
        System.out.println(event);
        events.add(event);
    }

    /** Prints each event of a banner view. */
    private class Events implements AdStaticView.AdListener {
        private final String name;

        Events(String name) {
            this.name = name;
        }

        private void on(String event) {
            // Each line reads "name: event", the prefix that ExampleRun matches with startsWith.
            print(name + ": " + event);
        }

        @Override public void onGetResponse(AdResponseStatus status) { on("onGetResponse " + status); }
        @Override public void onReady() { on("onReady"); }
        @Override public void onResize() { on("onResize"); }
        @Override public void onExpand() { on("onExpand"); }
        @Override public void onResizeClose() { on("onResizeClose"); }
        @Override public void onExpandClose() { on("onExpandClose"); }
        @Override public void onClick() { on("onClick"); }
        @Override public void onAdOpened() { on("onAdOpened"); }
        @Override public void onAdClosed() { on("onAdClosed"); }
    }
}
