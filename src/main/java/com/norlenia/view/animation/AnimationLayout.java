/*
 * Holds two same-sized WebViews in a RelativeLayout, one in the active role and one parked outside
 * the bounds, and animates them into each other's place. mDirect says which field currently plays
 * the active role; getActiveView and getNextView apply it, and each animateExchange flips it. A
 * shared AnimationState goes from EMPTY to DECLARED when an exchange is requested, to IN_PROGRESS
 * when the leaving animation starts, and back to EMPTY when its listener finishes the swap. The
 * attach and detach callbacks replay an exchange that never started and force an end to one that
 * is running.
 */
package com.norlenia.view.animation;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.norlenia.ads.Dimension;
import com.norlenia.ormma.OrmmaWebViewClient;
import com.norlenia.utils.DeviceUtils;

public class AnimationLayout<T extends WebView> extends RelativeLayout {

    /**
     * True while mActiveView holds the active role; false after an odd number of exchanges.
     */
    protected boolean mDirect = true;
    protected T mActiveView;
    protected T mNextView;
    /**
     * Cleared in init when either view is null; exchange, attach and detach all check it.
     */
    protected boolean mViewsCreated = true;
    protected Dimension mBannerDimension;
    protected Dimension mContainerDimension;
    protected ImageButton mCloseButton;// used but not assigned in this class

    /**
     * Shared with every AnimationListener made here, so state changes made by a listener are seen
     * by this layout.
     */
    private AnimationState mAnimState = new AnimationState();
    private AnimationFactory mAnimFactory;
    /**
     * Bottom-right corner of the container, where the leaving view is parked after each exchange.
     */
    private Point mHiddenPos;
    /**
     * Kept so onAttachedToWindow can restart an exchange that was declared but not started.
     */
    private AnimationProperties mLastAnimationProperties;
    private Animation.AnimationListener mNestedListener;
    /**
     * Listener of the latest exchange; onDetachedFromWindow uses it to finish that exchange early.
     */
    private AnimationListener mCurrentListener;
    protected boolean mAttached = false;

    private AnimationLayout(Context context) {
        super(context);
    }

    protected AnimationLayout(Context context, AttributeSet attrs, Dimension dimension, T activeView, T nextView) {
        super(context, attrs);
        init(dimension, activeView, nextView);
    }

    protected AnimationLayout(Context context, AttributeSet attrs, int defStyle, Dimension dimension, T activeView, T nextView) {
        super(context, attrs, defStyle);
        init(dimension, activeView, nextView);
    }

    protected AnimationLayout(Context context, Dimension dimension, T activeView, T nextView) {
        this(context);
        init(dimension, activeView, nextView);
    }

    private void init(Dimension dimension, T activeView, T nextView) {
        mBannerDimension = dimension;
        // Container size comes from the banner size through getDensityDimension and sets layout
        // size, hidden position and slide distances.
        mContainerDimension = DeviceUtils.getDensityDimension(this.getContext(), mBannerDimension);
        mAnimFactory = new AnimationFactory(mContainerDimension);
        mActiveView = activeView;
        mNextView = nextView;
        // With a missing view nothing is added, wired or laid out.
        if (mActiveView == null || mNextView == null)
            mViewsCreated = false;
        else {
            initLayout();
            initWebClients();
            initTouchListeners();
        }
    }

    private void initTouchListeners() {
        mActiveView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so the WebView gets no input while an
                // animation is in progress; otherwise the touch passes through.
                return isBannerClickable();
            }
        });
        mNextView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return isBannerClickable();
            }
        });
    }

    private void initLayout() {
        final int parentW = mContainerDimension.getWidth();
        final int parentH = mContainerDimension.getHeight();
        mHiddenPos = new Point(parentW, parentH);
        LayoutParams activeParams = new LayoutParams(parentW, parentH);
        LayoutParams nextParams = new LayoutParams(parentW, parentH);
        // Below and right of the active view puts the next view diagonally outside the container,
        // starting at the same point as mHiddenPos.
        nextParams.addRule(RelativeLayout.BELOW, mActiveView.getId());
        nextParams.addRule(RelativeLayout.RIGHT_OF, mActiveView.getId());

        this.setLayoutParams(new ViewGroup.LayoutParams(parentW, parentH));
        this.setMinimumWidth(parentW);
        this.setMinimumHeight(parentH);

        addView(mActiveView, activeParams);
        addView(mNextView, nextParams);
    }

    private void initWebClients() {
        // One client instance serves both views, so a finished page load in either one calls
        // onBannerLoadedToOrmmaView.
        OrmmaWebViewClient client = new OrmmaWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                onBannerLoadedToOrmmaView();
            }
        };
        mActiveView.setWebViewClient(client);
        mNextView.setWebViewClient(client);
    }

    protected void onBannerLoadedToOrmmaView() {
    }

    protected boolean isBannerClickable() {
        return isAnimationInProgress();
    }

    protected boolean isAttached() {
        return mAttached;
    }

    /**
     * True when an exchange was requested but its animation has not started yet.
     */
    protected boolean isAnimationCorrupted() {
        return mAnimState.isDeclared();
    }

    protected boolean isAnimationInProgress() {
        return mAnimState.isInProgress();
    }

    protected boolean isAnimationEmpty() {
        return mAnimState.isEmpty();
    }

    protected T getActiveView() {
        return mDirect ? mActiveView : mNextView;
    }

    protected T getNextView() {
        return mDirect ? mNextView : mActiveView;
    }

    protected void animateExchange(AnimationProperties properties) {
        if (!mViewsCreated)
            return;
        mLastAnimationProperties = properties;

        // Only the leaving animation gets the listener; both share one duration, so its end marks
        // the end of the swap.
        Animation disappear = mAnimFactory.createAnimation(properties, AnimationFactory.ORDER_ACTIVE);
        Animation appear = mAnimFactory.createAnimation(properties, AnimationFactory.ORDER_NEXT);
        mAnimState.setState(AnimationState.DECLARED);

        if (mDirect) {
            // The listener takes the arriving view as its active view. Example with mDirect true:
            // mNextView slides in, mActiveView slides out, and after the flip below getActiveView
            // returns mNextView.
            mCurrentListener = new AnimationListener(mNextView, mActiveView, mHiddenPos, mAnimState, mCloseButton);
            disappear.setAnimationListener(mCurrentListener);
            mCurrentListener.setNestedListener(mNestedListener);
            mNextView.startAnimation(appear);
            mActiveView.startAnimation(disappear);
        } else {
            mCurrentListener = new AnimationListener(mActiveView, mNextView, mHiddenPos, mAnimState, mCloseButton);
            disappear.setAnimationListener(mCurrentListener);
            mCurrentListener.setNestedListener(mNestedListener);
            mActiveView.startAnimation(appear);
            mNextView.startAnimation(disappear);
        }
        // Flipped at once, before the animation runs, so getNextView already names the view now
        // leaving.
        mDirect = !mDirect;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.FROYO)
    protected void onDetachedFromWindow() {
        mAttached = false;

        // Forcing the end completes the swap layout now; the listener's finished flag makes any
        // later end callback for this exchange do nothing.
        if (mAnimState.isInProgress() && mViewsCreated) {
            if (mCurrentListener != null)
                mCurrentListener.onAnimationEnd(null);
            // Animation.cancel exists only from API level 8, so older devices skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                if (mActiveView.getAnimation() != null)
                    mActiveView.getAnimation().cancel();
                if (mNextView.getAnimation() != null)
                    mNextView.getAnimation().cancel();
            }
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mViewsCreated)
            return;

        mAttached = true;
        // The declared exchange never started: both animations are dropped and mDirect is flipped
        // back to undo animateExchange's flip, so the replay swaps the same pair in the same
        // direction.
        if (mAnimState.isDeclared()) {
            mNextView.clearAnimation();
            mActiveView.clearAnimation();
            mDirect = !mDirect;
            animateExchange(mLastAnimationProperties);
        }

        requestLayout();
        postInvalidate();
    }

    /**
     * Passed to each listener made by later exchanges; a running one keeps the listener it was
     * given.
     */
    protected void setNestedListener(Animation.AnimationListener nestedListener) {
        this.mNestedListener = nestedListener;
    }

    private static class AnimationState {
        private static final int EMPTY = 1, DECLARED = 2, IN_PROGRESS = 3;
        private int mState = EMPTY;

        public int getState() {
            return mState;
        }

        public void setState(int state) {
            this.mState = state;
        }

        public boolean isEmpty() {
            return mState == EMPTY;
        }

        public boolean isDeclared() {
            return mState == DECLARED;
        }

        public boolean isInProgress() {
            return mState == IN_PROGRESS;
        }
    }

    private static class AnimationListener implements Animation.AnimationListener {
        private final WebView mNextView;
        private final WebView mActiveView;
        private final Point mHiddenPosition;
        private final AnimationState mState;
        private final ImageButton mCloseButton;

        private boolean mFinished = false;
        private Animation.AnimationListener mNestedListener;
        private Animation mAnimation;

        /**
         * Arriving view comes first: activeView is the view coming in, nextView the one going out.
         */
        private AnimationListener(WebView activeView, WebView nextView, Point hiddenPos, AnimationState state, ImageButton closeButton) {
            this.mNextView = nextView;
            this.mActiveView = activeView;
            this.mHiddenPosition = hiddenPos;
            this.mState = state;
            this.mCloseButton = closeButton;
        }

        public void setNestedListener(Animation.AnimationListener nestedListener) {
            this.mNestedListener = nestedListener;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // Stored so onAnimationEnd can pass it on even when called with null from
            // onDetachedFromWindow.
            this.mAnimation = animation;
            mState.setState(AnimationState.IN_PROGRESS);
            if (mCloseButton != null)
                mCloseButton.setVisibility(View.GONE);
            // Shows the arriving view, which an earlier exchange may have set to GONE.
            mActiveView.setVisibility(View.VISIBLE);
            if (mNestedListener != null)
                mNestedListener.onAnimationStart(animation);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The flag lets the end run once per exchange; each exchange creates a new listener.
            synchronized (this) {
                if (mFinished)
                    return;
                mFinished = true;
            }
            mState.setState(AnimationState.EMPTY);

            mNextView.setVisibility(View.GONE);
            // Parks the leaving view at the hidden corner, sized like the arriving view, which is
            // laid out at the origin.
            mNextView.layout(mHiddenPosition.x, mHiddenPosition.y,
                    mHiddenPosition.x + mActiveView.getMeasuredWidth(),
                    mHiddenPosition.y + mActiveView.getMeasuredHeight());
            mActiveView.layout(0, 0, mActiveView.getMeasuredWidth(),
                    mActiveView.getMeasuredHeight());

            // Removes the arriving view's finished animation so its fill-after transform no longer
            // applies.
            mActiveView.clearAnimation();
            if (mNestedListener != null)
                mNestedListener.onAnimationEnd(mAnimation);
            if (mCloseButton != null)
                mCloseButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            mNestedListener.onAnimationRepeat(animation);
        }
    }
}
