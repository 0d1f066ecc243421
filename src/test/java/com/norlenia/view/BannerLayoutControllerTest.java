/*
 * Drives AdStaticView banners in a Robolectric activity against a local AdServer, which is reached
 * through the JVM's http proxy setting. It checks how the view's controller reacts to empty and
 * failed answers, to detaching and reattaching, to a wrapper listener and to dismiss. Each view
 * loads with its own keyword, so the server's request log can be counted per view. Helpers from
 * AdStaticViewTest record listener events, count requests, read a child's animation or loaded
 * data, and advance time.
 */
package com.norlenia.view;

import static com.norlenia.ads.AdStaticViewTest.animation;
import static com.norlenia.ads.AdStaticViewTest.data;
import static com.norlenia.ads.AdStaticViewTest.idle;
import static com.norlenia.ads.AdStaticViewTest.recorder;
import static com.norlenia.ads.AdStaticViewTest.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.norlenia.TestSupport;
import com.norlenia.ads.AdRequest;
import com.norlenia.ads.AdStaticView;
import com.norlenia.ads.Dimension;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class BannerLayoutControllerTest {
    private AdServer server;
    private LinearLayout root;
    /**
     * These are all the views made by load, so stop can dismiss each of them before the server
     * goes away.
     */
    private final List<AdStaticView> views = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // Port 0 takes a free port, and useAsProxy sends the SDK's http URLs to it.
        server = AdServer.start(0);
        server.useAsProxy();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new LinearLayout(activity);
        activity.setContentView(root);
    }

    @After
    public void stop() {
        views.forEach(AdStaticView::dismiss);
        server.stop();
    }

    /** A view loading with the keyword tag, which marks its requests. */
    private AdStaticView load(String tag, List<String> events, WrapperListener wrapper) {
        // The view asks for placement 1, which the server answers with banners.
        AdStaticView ad = new AdStaticView(root.getContext(), new Dimension(320, 50), "1");
        views.add(ad);
        ad.setListener(recorder(events));
        if (wrapper != null) {
            ad.addWrapperListener(wrapper);
        }
        root.addView(ad);
        // The keyword goes out as keywords=<tag> in the query, which is what requests() counts.
        ad.showBanners(new AdRequest.Builder().addKeyword(tag).getRequest());
        return ad;
    }

    /** Waits until the first banner has been rotated in and its showing time runs. */
    private static void waitShown(BannerLayout... ads) {
        // Child 0 turning GONE is taken as the sign that the view has switched to the banner
        // child; every view given must reach it.
        TestSupport.waitFor("first banner shown", 20000, () -> List.of(ads).stream()
                .allMatch(ad -> ad.getChildAt(0).getVisibility() == View.GONE));
    }

    /** An empty or failed answer hides a shown view and tells the listener; loading is retried after a wait. */
    @Test
    public void emptyAndErrorAnswersHideTheViewAndRetry() {
        List<String> emptyEvents = new CopyOnWriteArrayList<>();
        List<String> errorEvents = new CopyOnWriteArrayList<>();
        AdStaticView empty = load("empty", emptyEvents, null);
        AdStaticView error = load("error", errorEvents, null);
        waitShown(empty, error);
        // Changing the placement after the first banner makes the next load get 204
        // (EMPTY_PLACEMENT) or 500 (ERROR_PLACEMENT).
        empty.setSpaceId(AdServer.EMPTY_PLACEMENT);
        error.setSpaceId(AdServer.ERROR_PLACEMENT);

        TestSupport.waitFor("hidden", 20000,
                () -> empty.getVisibility() == View.GONE && error.getVisibility() == View.GONE);
        long hiddenAt = System.currentTimeMillis();
        // By the time a view is hidden, it has reported exactly one empty or error answer after
        // the first good one.
        assertEquals(List.of("onGetResponse RESPONSE_OK", "onReady", "onGetResponse RESPONSE_EMPTY"), emptyEvents);
        assertEquals(List.of("onGetResponse RESPONSE_OK", "onReady", "onGetResponse RESPONSE_ERROR"), errorEvents);
        // Three requests per keyword are the first load, the failing load and one retry. The retry
        // must come more than 8000 ms after hiding, and the 45 s wait leaves room for that.
        TestSupport.waitFor("retries", 45000,
                () -> requests(server, "keywords=empty") == 3 && requests(server, "keywords=error") == 3);
        assertTrue("the retry waits", System.currentTimeMillis() - hiddenAt > 8000);
    }

    /** A detach during the exchange of banners; after the attach the next banner is drawn before it shows. */
    @Test
    public void detachDuringRotationDrawsTheNextBannerBeforeItShows() {
        ShadowChoreographer.setPaused(true); // frames follow the clock, so the exchange is seen running
        AdStaticView ad = load("detach", new CopyOnWriteArrayList<>(), null);
        View first = ad.getChildAt(0);
        // Waits until the exchange animation on the first child is running, so the detach below
        // falls in the middle of it.
        TestSupport.waitFor("rotation running", 20000, () -> {
            Animation a = animation(first);
            return a != null && a.hasStarted() && !a.hasEnded();
        });
        root.removeView(ad);
        // Detaching a view with no wrapper pauses its controller.
        assertTrue(ad.mController.isPaused());
        idle(5000); // the banner's 2 s run out while paused
        root.addView(ad);
        assertFalse(ad.mController.isPaused());

        // Child 1 turning GONE means child 0 is shown again, so its data, checked below, must
        // already be set.
        TestSupport.waitFor("next rotation", 30000, () -> ad.getChildAt(1).getVisibility() == View.GONE);
        assertNotNull("the next banner was drawn before it was shown", data(first));
    }

    /** A wrapped view is held, not paused, while detached, and leaves its visibility to the wrapper. */
    @Test
    public void wrappedViewIsHeldWhileDetached() {
        List<Boolean> showable = new CopyOnWriteArrayList<>();
        AdStaticView ad = load("held", new CopyOnWriteArrayList<>(), new WrapperListener() {
            public void onMadAnimationStart() {
            }

            public void onShowableChanged(boolean isShowable) {
                showable.add(isShowable);
            }
        });
        waitShown(ad);
        // Showing the first banner reports showable true exactly once, and the view itself stays
        // GONE.
        assertEquals(List.of(true), showable);
        assertEquals(View.GONE, ad.getVisibility());

        root.removeView(ad);
        // Unlike the view without a wrapper in the detach test, this controller is not paused.
        // Still, 3 s of idle time, more than one 2 s banner run, bring no second request.
        assertFalse(ad.mController.isPaused());
        idle(3000);
        assertEquals("held while detached", 1, requests(server, "keywords=held"));
        root.addView(ad);
        // Reattaching lets the held load go ahead, which gives the second request.
        TestSupport.waitFor("next load", 15000, () -> requests(server, "keywords=held") == 2);
    }

    /** An answer that arrives after dismiss is dropped: nothing is drawn or shown. */
    @Test
    public void dismissDropsTheAnswerOfALoadInFlight() {
        AdStaticView ad = load("dismissed", new CopyOnWriteArrayList<>(), null);
        // Dismiss comes straight after showBanners, so the request is still in flight; dismiss
        // also removes the view from its parent.
        ad.dismiss();
        assertNull(ad.getParent());
        // The request still reaches the server, and the 2 s idle time lets its answer arrive. That
        // answer must be ignored: the view stays GONE and child 1 gets no data.
        TestSupport.waitFor("request", 15000, () -> requests(server, "keywords=dismissed") == 1);
        idle(2000);
        assertEquals(View.GONE, ad.getVisibility());
        assertNull(data(ad.getChildAt(1)));
    }
}
