/*
 * Tests AdStaticView, whose two WebView children take turns: the next banner is drawn into the
 * hidden child and slid in. A local AdServer is started before each test and stopped after it.
 * Requests are counted by URI text to prove when a view asks for banners, that it pauses while
 * detached and that it stops after dismiss. The static helpers are also used by the interstitial
 * test. They read what a WebView last loaded, build a compiled attribute set for the XML
 * constructor, record listener calls through a proxy and search a view tree.
 */
package com.norlenia.ads;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.norlenia.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilderImpl;
import org.robolectric.res.AttributeResource;
import org.robolectric.res.ResName;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdStaticViewTest {
    /**
     * A new server for each test, so request counts start at zero.
     */
    private AdServer server;

    @Before
    public void startServer() throws Exception {
        server = AdServer.start(0);
        server.useAsProxy();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Views from XML (autoload) and from code (showBanners) load, show, rotate, pause while detached, stop on dismiss. */
    @Test
    public void xmlAndCodeViewsLoadRotatePauseAndDismiss() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(root);
        // The XML constructor gets space_id, testmode, dimension and autoload as typed attributes.
        // autoload makes this view request without a showBanners call, which only the code-built
        // view receives.
        AdStaticView fromXml = new AdStaticView(activity,
                attrs("space_id", "41", "testmode", "true", "dimension", "320x50", "autoload", "true"));
        AdStaticView fromCode = new AdStaticView(activity, new Dimension(320, 50), "42");
        List<String> xmlEvents = new CopyOnWriteArrayList<>();
        List<String> codeEvents = new CopyOnWriteArrayList<>();
        fromXml.setListener(recorder(xmlEvents));
        fromCode.setListener(recorder(codeEvents));
        root.addView(fromXml);
        root.addView(fromCode);
        fromCode.showBanners(new AdRequest.Builder().getRequest());

        // the first banner is drawn into the hidden view and rotated in
        TestSupport.waitFor("first banners shown", 20000, () -> fromXml.getChildAt(0).getVisibility() == View.GONE
                && fromCode.getChildAt(0).getVisibility() == View.GONE);
        // After the first slide, child 1 holds the server's markup naming size and position, and
        // child 0 has not loaded anything yet.
        for (AdStaticView ad : List.of(fromXml, fromCode)) {
            assertEquals(View.VISIBLE, ad.getVisibility());
            assertThat(data(ad.getChildAt(1)), containsString(", standard 320x50, banner 1 of 1"));
            assertNull(data(ad.getChildAt(0)));
        }
        assertEquals(List.of("onGetResponse RESPONSE_OK", "onReady"), codeEvents);
        assertEquals(codeEvents, xmlEvents);
        // The marker is bounded by '&' on both sides, so "&p=41&" cannot also match a placement
        // such as 410.
        assertEquals(1, requests(server, "&p=41&"));
        assertEquals(1, requests(server, "&p=42&"));

        // Detaching must stop the rotation timer: three seconds pass with no new request for
        // placement 42, and reattaching resumes it.
        root.removeView(fromCode);
        idle(3000); // longer than the banner's 2 s
        assertEquals("paused while detached", 1, requests(server, "&p=42&"));
        root.addView(fromCode);

        // rotatedBack means the second banner went into child 0 and child 1 is hidden again, so a
        // full cycle of two slides has run on each view.
        TestSupport.waitFor("next banners rotated in", 40000, () -> rotatedBack(fromXml) && rotatedBack(fromCode));
        assertThat(data(fromCode.getChildAt(0)), containsString("Placement 42, standard 320x50"));
        // One response and one ready event for each banner shown, in order.
        assertEquals(List.of("onGetResponse RESPONSE_OK", "onReady", "onGetResponse RESPONSE_OK", "onReady"), codeEvents);
        assertEquals(2, requests(server, "&p=42&"));

        fromXml.dismiss();
        fromCode.dismiss();
        assertNull(fromCode.getParent());
        // "&p=4" matches the requests of both placements 41 and 42, so any request from either
        // view after dismiss raises this count.
        int sent = requests(server, "&p=4");
        idle(3000);
        assertEquals("nothing sent after dismiss", sent, requests(server, "&p=4"));
    }

    /** Both views keep their size while they slide, and with pages reported finished onReady comes once per shown banner. */
    @Test
    public void rotationKeepsBothViewsWholeAndTellsReadyOncePerShownBanner() {
        ShadowChoreographer.setPaused(true); // frames follow the clock, so an exchange takes its second
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdStaticView ad = new AdStaticView(activity, new Dimension(320, 50), "43");
        activity.setContentView(ad);
        List<String> events = new CopyOnWriteArrayList<>();
        ad.setListener(recorder(events));
        ad.showBanners(new AdRequest.Builder().getRequest());
        // Keyed by identity, it maps each child to the load last seen on it, so onPageFinished is
        // reported once per new load and not on every poll.
        Map<View, Object> finished = new IdentityHashMap<>();
        Set<String> sizes = new HashSet<>(); // what a measure pass gives each view while they slide
        int[] exchanges = {0, 0}; // exchanges started, 1 while one runs
        TestSupport.waitFor("three exchanges", 60000, () -> {
            for (int i = 0; i < 2; i++) {
                WebView view = (WebView) ad.getChildAt(i);
                Object load = shadowOf(view).getLastLoadDataWithBaseURL();
                // put returns the previous load for this view, so a different object means new
                // markup has arrived, and only then is the page reported finished.
                if (load != null && finished.put(view, load) != load) {
                    view.getWebViewClient().onPageFinished(view, null); // as a device's WebView does
                }
            }
            // Both children visible at once means a slide is in progress.
            boolean sliding = ad.getChildAt(0).getVisibility() == View.VISIBLE
                    && ad.getChildAt(1).getVisibility() == View.VISIBLE;
            if (sliding) {
                // forceLayout makes measure run even though the exact specs are unchanged; without
                // it the sizes from the last pass would be read.
                ad.forceLayout();
                ad.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
                // Adds 1 only on the first poll of a slide, while the flag from the previous poll
                // is still 0. For example, polls that see not sliding, sliding, sliding count one
                // exchange.
                exchanges[0] += 1 - exchanges[1];
                for (int i = 0; i < 2; i++) {
                    View view = ad.getChildAt(i);
                    sizes.add(view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
                }
            }
            exchanges[1] = sliding ? 1 : 0;
            // Stops only once the third exchange has ended, so its onReady has been recorded and
            // every slide has been measured.
            return exchanges[0] == 3 && !sliding;
        });
        // Every measure during a slide gave both children the full 320x50, so neither view shrinks
        // while it moves.
        assertEquals(Set.of("320x50"), sizes);
        assertEquals(List.of("onGetResponse RESPONSE_OK", "onReady", "onGetResponse RESPONSE_OK", "onReady",
                "onGetResponse RESPONSE_OK", "onReady"), events);
        ad.dismiss();
    }

    private static boolean rotatedBack(ViewGroup ad) {
        // A view has rotated back once child 0 holds loaded markup and child 1 is hidden.
        return data(ad.getChildAt(0)) != null && ad.getChildAt(1).getVisibility() == View.GONE;
    }

    /** Runs the main looper for about ms of real time. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // waitFor gets ten seconds of slack beyond ms, so the deadline is always reached before
        // waitFor gives up.
        TestSupport.waitFor("idle", ms + 10000, () -> System.currentTimeMillis() >= end);
    }

    /** The animation last started on the view, or null. */
    public static Animation animation(View view) {
        List<Animation> all = shadowOf(view).getAnimations();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** The markup last loaded into an OrmmaView, or null. */
    public static String data(View webView) {
        ShadowWebView.LoadDataWithBaseURL d = shadowOf((WebView) webView).getLastLoadDataWithBaseURL();
        return d == null ? null : d.data;
    }

    /** Requests to the ad server whose URI contains the text. */
    public static int requests(AdServer server, String text) {
        // Counts over every request the server has received so far, so callers compare values
        // taken before and after a step.
        return (int) server.requests().stream().filter(r -> r.uri().contains(text)).count();
    }

    /** Compiled layout XML attributes (name, value, ...) in that order, as the inflater hands them to a view. */
    public static AttributeSet attrs(String... nameValues) {
        // The resolver maps attribute ids back to names. Ids are 0x7f010000 plus the pair index,
        // so the third pair gets 0x7f010002, and its name is nameValues[4].
        AttributeSetBuilderImpl builder = new AttributeSetBuilderImpl(new AttributeSetBuilderImpl.ResourceResolver() {
            public String getPackageName() {
                return "com.norlenia";
            }

            public String getResourceName(Integer id) {
                return "com.norlenia:attr/" + nameValues[(id - 0x7f010000) * 2];
            }

            public Integer getIdentifier(String name, String type, String pkg) {
                return 0;
            }

            public void parseValue(Integer id, ResName name, AttributeResource attr, TypedValue out) {
                String v = attr.value;
                // Types each value as compiled XML would carry it: "true" or "false" as a boolean
                // with data 1 or 0, digits as a decimal int, anything else as a string. For
                // example, "41" becomes the int 41, while "320x50" is a string with data 0 that is
                // read through out.string.
                out.type = v.matches("true|false") ? TypedValue.TYPE_INT_BOOLEAN
                        : v.matches("\\d+") ? TypedValue.TYPE_INT_DEC : TypedValue.TYPE_STRING;
                out.data = out.type == TypedValue.TYPE_INT_DEC ? Integer.parseInt(v) : v.equals("true") ? 1 : 0;
                out.string = v;
            }
        }) {
        };
        for (int i = 0; i < nameValues.length; i += 2) {
            // Only the id and the raw value are added; the name comes back through getResourceName
            // above.
            builder.addAttribute(0x7f010000 + i / 2, nameValues[i + 1]);
        }
        return builder.build();
    }

    /** An AdListener that records "name arg" of each event. */
    public static AdStaticView.AdListener recorder(List<String> events) {
        // A dynamic proxy implements every AdListener method without listing them. Each call is
        // recorded as the method name, followed by its first argument when there is one, e.g.
        // "onGetResponse RESPONSE_OK" or "onReady".
        return (AdStaticView.AdListener) Proxy.newProxyInstance(AdStaticView.AdListener.class.getClassLoader(),
                new Class<?>[]{AdStaticView.AdListener.class}, (p, m, a) -> {
                    // equals, hashCode and toString are answered by the list itself, so the proxy
                    // can still be compared and printed.
                    if (m.getDeclaringClass() == Object.class) {
                        return m.invoke(events, a);
                    }
                    events.add(a == null ? m.getName() : m.getName() + " " + a[0]);
                    return null;
                });
    }

    /** The first view of the type in the tree, or null. */
    public static <T extends View> T find(View v, Class<T> type) {
        // Breadth-first: the root is checked first, and the shallowest match wins over a deeper
        // one.
        List<View> todo = new ArrayList<>(List.of(v));
        while (!todo.isEmpty()) {
            View next = todo.remove(0);
            if (type.isInstance(next)) {
                return type.cast(next);
            }
            if (next instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) next).getChildCount(); i++) {
                    todo.add(((ViewGroup) next).getChildAt(i));
                }
            }
        }
        return null;
    }
}
