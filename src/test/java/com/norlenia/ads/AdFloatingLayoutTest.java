/*
 * Robolectric tests of AdFloatingLayout over a ListView. The first runs against a local AdServer
 * used as proxy. It puts one layout in the list header, built from code, and one in the footer,
 * built from an attribute set, then waits for both ads and their close buttons. It then checks the
 * slide animations driven by scrolling and the two close behaviours. The second test sets
 * showable, enable and expand state by hand, without a server, to check when the close button
 * exists.
 */
package com.norlenia.ads;

import static com.norlenia.ads.AdStaticViewTest.animation;
import static com.norlenia.ads.AdStaticViewTest.attrs;
import static com.norlenia.ads.AdStaticViewTest.data;
import static com.norlenia.ads.AdStaticViewTest.find;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.norlenia.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdFloatingLayoutTest {

    /** The vertical shift an animation ends with. */
    public static float endY(Animation animation) {
        // The animation gets 1x1 sizes and a start time of 0 and is sampled at its duration, which
        // is its last frame. MTRANS_Y then gives the vertical shift it ends with.
        animation.initialize(1, 1, 1, 1);
        animation.setStartTime(0);
        Transformation t = new Transformation();
        animation.getTransformation(animation.getDuration(), t);
        float[] values = new float[9];
        t.getMatrix().getValues(values);
        return values[Matrix.MTRANS_Y];
    }

    private static void drag(ListView list, int action, long time, float y) {
        // One-pointer events at x 100. Down time 0 ties every move to the same gesture, and the
        // event time spaces them.
        list.dispatchTouchEvent(MotionEvent.obtain(0, time, action, 100, y, 0));
    }

    /** Floating ads over a list, from code in the header and from XML in the footer. */
    @Test
    public void floatingAdsOverAListShowHideOnScrollAndClose() throws Exception {
        AdServer server = AdServer.start(0);
        server.useAsProxy();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            ListView list = new ListView(activity);
            list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Collections.nCopies(60, "row")));
            AdFloatingLayout header = new AdFloatingLayout(activity, new Dimension(320, 50), "1");
            AdFloatingLayout footer = new AdFloatingLayout(activity,
                    attrs("space_id", "1", "dimension", "320x50", "autoload", "true"));
            FrameLayout root = new FrameLayout(activity);
            root.addView(list);
            root.addView(header);
            root.addView(footer);
            activity.setContentView(root);
            // The placement argument decides where each layout is attached, and the header and
            // footer counts below confirm it.
            header.setupAd(list, AdFloatingLayout.IN_HEADER, true);
            footer.setupAd(list, AdFloatingLayout.IN_FOOTER, true);
            footer.setOnListScrollListener(header);
            List<View> closed = new CopyOnWriteArrayList<>();
            header.setOnFloatingCloseListener(closed::add);
            assertEquals(1, list.getHeaderViewsCount());
            assertEquals(1, list.getFooterViewsCount());
            // No close button exists before an ad has been shown.
            assertNull(find(header, ImageButton.class));

            // Loading goes through the proxy server and background threads, hence the long
            // timeout.
            TestSupport.waitFor("ads shown with close buttons", 20000,
                    () -> find(header, ImageButton.class) != null && find(footer, ImageButton.class) != null);
            for (AdFloatingLayout floating : List.of(header, footer)) {
                AdStaticView ad = find(floating, AdStaticView.class);
                assertEquals(View.VISIBLE, ad.getVisibility());
                // The ad's second child holds the served content, which must name placement 1 and
                // the floating 320x50 size.
                assertThat(data(ad.getChildAt(1)), containsString("Placement 1, floating 320x50"));
                assertNotNull("first-show animation", animation(find(floating, ImageButton.class)));
            }

            // a touch scroll moves the ads off the list's edges, the end of the scroll brings them back
            ViewGroup headerHolder = (ViewGroup) header.getChildAt(0);
            ViewGroup footerHolder = (ViewGroup) footer.getChildAt(0);
            // A quick 100 px drag slides the header holder up by 50 and the footer holder down by
            // 50, each by its ad height.
            drag(list, MotionEvent.ACTION_DOWN, 0, 300);
            drag(list, MotionEvent.ACTION_MOVE, 100, 200);
            assertEquals(-50, endY(animation(headerHolder)), 0.5);
            assertEquals(50, endY(animation(footerHolder)), 0.5);
            // After a long pause, a move and a lift end the scroll, and both holders animate back
            // to 0.
            drag(list, MotionEvent.ACTION_MOVE, 2000, 200);
            drag(list, MotionEvent.ACTION_UP, 2100, 200);
            assertEquals(0, endY(animation(headerHolder)), 0.5);
            assertEquals(0, endY(animation(footerHolder)), 0.5);

            // the close button goes to the listener when one is set, else it dismisses
            find(header, ImageButton.class).performClick();
            // The header has a close listener, so its click only reports the header and its holder
            // stays in place.
            assertEquals(List.of(header), closed);
            assertSame(headerHolder, header.getChildAt(0));
            find(footer, ImageButton.class).performClick();
            // The footer has no listener, so its click dismisses it and empties the layout.
            assertEquals(0, footer.getChildCount());
            HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
            // The footer's placeholder is still the last adapter item, and its first child is now
            // GONE.
            ViewGroup footerPlaceholder = (ViewGroup) adapter.getView(adapter.getCount() - 1, null, list);
            assertEquals(View.GONE, footerPlaceholder.getChildAt(0).getVisibility());
            // The header was not dismissed by its button, so it is dismissed here.
            header.dismiss();
        } finally {
            server.stop();
        }
    }

    /** The close button shows only while enabled and the ad is shown, and not while the ad is expanded. */
    @Test
    public void closeButtonFollowsEnableAndShowable() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(activity);
        // No server runs here, so the showable state below is set by hand.
        AdFloatingLayout floating = new AdFloatingLayout(activity, new Dimension(320, 50), "1", false, false);
        activity.setContentView(floating);
        floating.setupAd(list, AdFloatingLayout.IN_FOOTER, false);
        floating.onShowableChanged(true);
        // Showable alone adds no button while the close button is disabled.
        assertNull(find(floating, ImageButton.class));
        floating.setCloseButtonEnabled(true);
        assertNotNull(find(floating, ImageButton.class));
        // set up again: the ad and its close button move to the new holder
        floating.setupAd(list, AdFloatingLayout.IN_FOOTER, true);
        assertEquals(1, floating.getChildCount());
        assertNotNull(find(floating, ImageButton.class));
        floating.onShowableChanged(false);
        assertNull(find(floating, ImageButton.class));
        floating.onShowableChanged(true);
        assertNotNull(find(floating, ImageButton.class));
        // mOrmmaListener is given the expand by hand. While the ad is expanded, showable changes
        // bring no button back, and closing the expansion restores it.
        floating.mOrmmaListener.onExpand();
        floating.onShowableChanged(false);
        floating.onShowableChanged(true);
        assertNull(find(floating, ImageButton.class));
        floating.mOrmmaListener.onExpandClose();
        assertNotNull(find(floating, ImageButton.class));
        floating.setCloseButtonEnabled(false);
        // Disabling removes the button even while the ad is showable.
        assertNull(find(floating, ImageButton.class));
    }
}
