/*
 * Tests OrmmaView inside the ad views in two flows. A tapped link passes through the view's
 * WebViewClient and opens by the banner's action and the link's type, firing listener events only
 * after a real touch. The script bridge's expand, close and useCustomClose move the view between
 * the ad and the activity's content, pause and resume the rotation controller and show or hide
 * close buttons, in both a floating ad and an interstitial. A proxy listener records event names
 * into a shared list, and find walks view trees to locate views by type.
 */
package com.norlenia.ormma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;

import com.norlenia.activity.Browser;
import com.norlenia.activity.ImageActivity;
import com.norlenia.activity.InterstitialActivity;
import com.norlenia.ads.AdFloatingLayout;
import com.norlenia.ads.AdStaticView;
import com.norlenia.ads.Dimension;
import com.norlenia.request.Banner;
import com.norlenia.request.Response;
import com.norlenia.view.BannerLayout;
import com.norlenia.view.BannerLayoutController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class OrmmaViewTest {
    private static final String HOST = "http://dsp.adserver.example";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A thread-safe list, so events added on any thread are seen while the test polls.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /** An AdListener that records the names of the events it gets. */
    private AdStaticView.AdListener recorder() {
        // A dynamic proxy implements every AdListener method by recording its name, so each test
        // asserts on the exact sequence of callbacks.
        return (AdStaticView.AdListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AdStaticView.AdListener.class}, (p, m, a) -> {
                    if (m.getDeclaringClass() == Object.class) {
                        // Object methods are answered here rather than logged: equals by identity,
                        // hashCode 0 and toString "recorder", so comparing or hashing the listener
                        // adds no event.
                        return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 0 : "recorder";
                    }
                    events.add(m.getName());
                    return null;
                });
    }

    /**
     * Depth-first pre-order search that checks v itself first and returns the first view of that
     * type, or null when there is none.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Every test banner uses the HTML api with the given action and markup.
     */
    private static Banner banner(String action, String source) {
        Banner b = new Banner();
        b.setApi(Banner.API.HTML);
        b.setActionType(action);
        b.setSource(source);
        return b;
    }

    /** Taps the link in the view (the page asks to follow it) and returns the activity it starts. */
    private Intent tap(OrmmaView view, String url, boolean touched) throws InterruptedException {
        if (touched) {
            // An ACTION_DOWN at (5, 5) counts as a user touch; without one the view must not open
            // the link.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        }
        // The view takes over every link here, touched or not; only what happens afterwards
        // differs.
        assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(view, url));
        // Waits up to 5 s when a start is expected and 0.5 s when none is, polling every 50 ms and
        // idling the main looper so work posted back to it can run; null means nothing started
        // before the deadline.
        long end = System.currentTimeMillis() + (touched ? 5000 : 500);
        Intent started = null;
        while (started == null && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedActivity();
            Thread.sleep(50);
        }
        return started;
    }

    /** A link tapped after a touch opens by the banner's action and the link's type. */
    @Test
    public void tappedLinkOpensThroughRedirectManager() throws Exception {
        AdServer server = AdServer.start(0);
        server.useAsProxy();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            AdStaticView ad = new AdStaticView(activity, new Dimension(320, 50), "1");
            activity.setContentView(ad);
            ad.setListener(recorder());
            // The OrmmaView is the AdStaticView's first child.
            OrmmaView view = (OrmmaView) ad.getChildAt(0);

            view.loadBanner(banner(Banner.ACTION.OPEN_URL, "<a href='" + HOST + "/landing'>go</a>"));
            // An untouched tap opens nothing and fires no listener event.
            assertNull(tap(view, HOST + "/landing", false));
            assertTrue(events.isEmpty());
            Intent browser = tap(view, HOST + "/landing", true);
            assertEquals(Browser.class.getName(), browser.getComponent().getClassName());
            assertEquals(HOST + "/landing", browser.getStringExtra("extra_url"));
            // After the touch, onClick comes before onAdOpened, and each fires exactly once.
            assertEquals(List.of("onClick", "onAdOpened"), events);

            // without an action the link's type decides, after the redirects
            view.loadBanner(banner(Banner.ACTION.UNDEFINED, "links"));
            // An image link opens ImageActivity under url_to_load, with its query kept.
            Intent image = tap(view, HOST + "/image.png?n=1", true);
            assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
            assertEquals(HOST + "/image.png?n=1", image.getStringExtra("url_to_load"));
            Intent video = tap(view, HOST + "/video.mp4", true);
            assertEquals(OrmmaActionHandler.class.getName(), video.getComponent().getClassName());
            assertEquals("PLAY_VIDEO", video.getStringExtra("action"));
            assertEquals(HOST + "/video.mp4", video.getStringExtra("expand_url"));
            // the touch counted once
            assertNull(tap(view, HOST + "/video.mp4", false));
        } finally {
            server.stop();
        }
    }

    /** The script's expand, useCustomClose and close. */
    @Test
    public void bridgeExpandAndCloseDriveRotationAndCloseButtons() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(activity);
        AdFloatingLayout floating = new AdFloatingLayout(activity, new Dimension(320, 50), "1");
        FrameLayout root = new FrameLayout(activity);
        root.addView(list);
        root.addView(floating);
        activity.setContentView(root);
        // The ad is placed over the list in its header position; its close button is checked
        // before expanding.
        floating.setupAd(list, AdFloatingLayout.IN_HEADER, true);
        floating.onShowableChanged(true); // the first banner is shown
        AdStaticView ad = find(floating, AdStaticView.class);
        ad.setListener(recorder());
        OrmmaView view = (OrmmaView) ad.getChildAt(0);
        // The rotation controller is a private field, so it is read by reflection to check whether
        // it is paused.
        Field field = BannerLayout.class.getDeclaredField("mController");
        field.setAccessible(true);
        BannerLayoutController controller = (BannerLayoutController) field.get(ad);
        assertNotNull(find(floating, ImageButton.class));

        // Expanding pauses rotation, removes the close button and moves the view into the
        // activity's content at full width.
        view.mBridge.expand();
        assertTrue(controller.isPaused());
        assertNull(find(floating, ImageButton.class));
        assertSame(activity.findViewById(android.R.id.content), view.getParent());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);

        // Closing reverses each step: rotation resumes, the button returns and the view goes back
        // into the ad, with onExpand and then onExpandClose reported.
        view.mBridge.close();
        assertFalse(controller.isPaused());
        assertNotNull(find(floating, ImageButton.class));
        assertSame(ad, view.getParent());
        assertEquals(List.of("onExpand", "onExpandClose"), events);

        // the interstitial: custom close hides its close button, close closes it
        JSONObject json = new JSONObject().put("banners", new org.json.JSONArray()
                .put(new JSONObject().put("api", "mraid").put("src", "<p>ad</p>")));
        Intent intent = new Intent(app, InterstitialActivity.class)
                .putExtra(InterstitialActivity.BANNER_EXTRA, Response.parseInstance(json));
        InterstitialActivity interstitial = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
        View content = interstitial.findViewById(android.R.id.content);
        OrmmaView full = find(content, OrmmaView.class);
        assertNotNull(find(content, ImageButton.class));
        // The close button follows the flag both ways, hidden on true and back on false.
        full.mBridge.useCustomClose(true);
        assertNull(find(content, ImageButton.class));
        full.mBridge.useCustomClose(false);
        assertNotNull(find(content, ImageButton.class));
        // In an interstitial, close finishes the activity rather than collapsing a view.
        full.mBridge.close();
        assertTrue(interstitial.isFinishing());
    }
}
