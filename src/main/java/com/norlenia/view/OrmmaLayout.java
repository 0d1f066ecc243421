/*
 * Sets up the two-view banner rotator with two OrmmaView instances, one shown and one held off
 * screen. A caller loads the coming banner with drawNextBanner, then calls rotate to animate it in
 * and swap roles. clearAll stops and blanks both views. Each of these does nothing when a view
 * failed to construct.
 */
package com.norlenia.view;

import android.content.Context;
import android.util.AttributeSet;

import com.norlenia.ads.Dimension;
import com.norlenia.ormma.OrmmaView;
import com.norlenia.request.Banner;
import com.norlenia.utils.Log;
import com.norlenia.view.animation.AnimationLayout;
import com.norlenia.view.animation.AnimationProperties;

class OrmmaLayout extends AnimationLayout<OrmmaView> {

    private static final String TAG = "NORLENIA:OrmmaLayout";

    public OrmmaLayout(Context context, AttributeSet attrs,
                       Dimension containerDimension) {
        // Each createOrmmaView call builds a distinct view: the first becomes the active one, the
        // second the next one.
        super(context, attrs, containerDimension, createOrmmaView(context),
                createOrmmaView(context));
    }

    public OrmmaLayout(Context context, AttributeSet attrs, int defStyle,
                       Dimension containerDimension) {
        super(context, attrs, defStyle, containerDimension,
                createOrmmaView(context), createOrmmaView(context));
    }

    public OrmmaLayout(final Context context, Dimension dimension) {
        super(context, dimension, createOrmmaView(context),
                createOrmmaView(context));
    }

    /**
     * Returns null when construction throws. AnimationLayout then marks the views as not created,
     * and drawNextBanner and clearAll do nothing.
     */
    private static OrmmaView createOrmmaView(Context context) {
        OrmmaView v = null;
        try {
            v = new OrmmaView(context);
        } catch (Exception e) {
            Log.error(TAG, "Cannot create ormmaview, banner will be disabled: " + e.getClass().getSimpleName() + " - " + e.getMessage());
        }
        return v;
    }

    protected void drawNextBanner(Banner banner) {
        if (!mViewsCreated)
            return;

        // getNextView follows the current swap direction, so this loads into the view not in the
        // active role, leaving the shown banner untouched.
        getNextView().loadBanner(banner);
    }

    protected void rotate(AnimationProperties.AnimType type, Long duration) {
        // Wraps type and duration into the properties that AnimationLayout also keeps for
        // replaying the exchange after a reattach.
        super.animateExchange(new AnimationProperties(duration, type));
    }

    protected void clearAll() {
        if (!mViewsCreated)
            return;

        clearNext();
        clearActive();
    }

    private void clearActive() {
        OrmmaView view = getActiveView();
        view.stopAllListners();
        view.close();
        view.pauseMedia();
        view.stopLoading();
        view.removeAllViews();
        // Loading a blank page leaves the view empty once its listeners, media and child views
        // have been cleared.
        view.loadUrl("about:blank");
    }

    private void clearNext() {
        OrmmaView view = getNextView();
        view.stopAllListners();
        view.close();
        view.pauseMedia();
        view.clearView();
        view.removeAllViews();
        view.loadUrl("about:blank");
    }
}
