/*
 * Robolectric test of the in-app Browser opened by OrmmaURLHandler.openInternal. It registers an
 * outside http handler, builds a Browser from the intent that openInternal started, and drives the
 * button bar found by id 100. It checks loaded URLs, back and reload calls, the outside open, and
 * finishing.
 */
package com.norlenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.norlenia.TestSupport;
import com.norlenia.ormma.OrmmaURLHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    private static final String PAGE = "http://dsp.adserver.example/landing";

    /** The in-app browser goes back, refreshes, opens the page outside and closes. */
    @Test
    public void browserButtonsWork() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName outside = new ComponentName("com.example.browser", "com.example.browser.Main");
        // An outside activity with an http VIEW filter is registered, so the open-outside button
        // has an activity to resolve to.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(outside);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(outside, filter);

        OrmmaURLHandler.openInternal(app, PAGE, true, false, true);
        // openInternal only starts an intent, so that started intent is taken back and used to
        // build and set up the Browser.
        Browser browser = Robolectric.buildActivity(Browser.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The bar may not exist right after setup, so the looper is run until it does.
        TestSupport.waitFor("the button bar", 10000, () -> browser.findViewById(100) != null);
        ViewGroup bar = browser.findViewById(100);
        // The page's WebView is taken as the first child of the bar's parent.
        WebView web = (WebView) ((ViewGroup) bar.getParent()).getChildAt(0);
        ShadowWebView page = shadowOf(web);
        assertEquals(PAGE, page.getLastLoadedUrl());
        assertEquals(View.VISIBLE, bar.getChildAt(0).getVisibility());
        // Bar children are used by index: 0 back, 1 forward, 2 reload, 3 open outside.
        assertEquals("forward is hidden", View.INVISIBLE, bar.getChildAt(1).getVisibility());

        // A link inside the page stays in the browser: the client takes over the load and loads it
        // into the same view.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, PAGE + "?next=1"));
        assertEquals(PAGE + "?next=1", page.getLastLoadedUrl());
        // Back navigates only while there is history, so canGoBack is set to true first.
        page.setCanGoBack(true);
        bar.getChildAt(0).performClick();
        assertEquals(1, page.getGoBackInvocations());
        bar.getChildAt(2).performClick();
        assertEquals(1, page.getReloadInvocations());

        bar.getChildAt(3).performClick();
        Intent opened = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(PAGE + "?next=1", opened.getDataString());
        // Opening outside leaves the browser running.
        assertFalse(browser.isFinishing());

        page.setCanGoBack(false);
        // With no history, back closes the activity instead of navigating.
        bar.getChildAt(0).performClick();
        assertTrue("back without history leaves", browser.isFinishing());
    }
}
