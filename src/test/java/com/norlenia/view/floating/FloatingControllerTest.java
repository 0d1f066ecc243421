/*
 * Lays out a header FloatingController and a footer one on a 400x600 screen. It checks where the
 * ad, its close button and the list placeholder end up, and where the hide and show animations
 * finish.
 */
package com.norlenia.view.floating;

import static com.norlenia.ads.AdFloatingLayoutTest.endY;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.norlenia.ads.Dimension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FloatingControllerTest {

    /**
     * Header ads sit at the top with the close button over their bottom edge, footer ads at the
     * bottom with it over their top edge; at density 1 the button is 32 px, 14 px of it over the ad.
     */
    @Test
    public void headerAndFooterPlaceAdCloseButtonAndPlaceholder() {
        for (boolean head : new boolean[]{true, false}) {
            Context context = RuntimeEnvironment.getApplication();
            FloatingController controller = head ? new HeadFloatingController(context, new Dimension(300, 50))
                    : new FootFloatingController(context, new Dimension(300, 50));
            ListView list = new ListView(context);
            // The head controller adds a header view and the foot controller a footer view. With
            // an empty adapter, position 0 is that placeholder, and its first child is 50 px high,
            // the ad's height.
            controller.addPlaceholder(list);
            assertEquals(head ? 1 : 0, list.getHeaderViewsCount());
            assertEquals(head ? 0 : 1, list.getFooterViewsCount());
            list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1));
            View placeholder = ((LinearLayout) list.getAdapter().getView(0, null, list)).getChildAt(0);
            assertEquals(50, placeholder.getLayoutParams().height);

            RelativeLayout holder = controller.getAdHolderLayout();
            View ad = new View(context);
            // The ad gets AD_VIEW_ID and the controller's container params, with the 300x50 size
            // filled in.
            ad.setId(FloatingController.AD_VIEW_ID);
            RelativeLayout.LayoutParams adParams = controller.getAdContainerParams();
            adParams.width = 300;
            adParams.height = 50;
            holder.addView(ad, adParams);
            ImageButton close = controller.getCloseButton();
            close.setVisibility(View.VISIBLE);
            holder.addView(close);
            RelativeLayout screen = new RelativeLayout(context);
            screen.addView(holder);
            // Measuring and laying out at exactly 400x600 px makes the positions below absolute
            // pixel values.
            screen.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY));
            screen.layout(0, 0, 400, 600);

            // The holder's height is the ad plus the part of the 32 px button outside it: 50 + 32
            // - 14 = 68, so the footer holder starts at 600 - 68 = 532.
            assertEquals(50 + 32 - 14, holder.getHeight());
            assertEquals(head ? 0 : 600 - 68, holder.getTop());
            // The 300 px ad is centred in 400 px, so its left edge is (400 - 300) / 2 = 50. In the
            // footer its top is 68 - 50 = 18, below the button's outside part.
            assertEquals(50, ad.getLeft());
            assertEquals(head ? 0 : 68 - 50, ad.getTop());
            assertEquals(32, close.getHeight());
            // The button's right edge is 7 px in from the ad's right edge. Its top is 50 - 14 = 36
            // in the header, putting 14 px over the ad's bottom, and 0 in the footer.
            assertEquals(ad.getRight() - 7, close.getRight());
            assertEquals(head ? 50 - 14 : 0, close.getTop());

            // scrolling hides the ad past its edge of the list and brings it back
            assertEquals(head ? -50 : 50, endY(controller.getDisappearAnimation()), 0.5);
            assertEquals(0, endY(controller.getAppearAnimation()), 0.5);
            // onDismiss also hides the placeholder in the list.
            controller.onDismiss();
            assertEquals(View.GONE, placeholder.getVisibility());
        }
    }
}
