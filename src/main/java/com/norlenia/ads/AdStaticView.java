/*
 * Starts banner loading either by itself (autoload) or on the first showBanners call, and passes
 * its settings to the inherited mOptions and its pause and resume to mController. mStarted records
 * that loading has begun, so neither path starts the load task twice. Code-built views with
 * autoload post the start to the main looper, so it runs after the creating code returns.
 */
package com.norlenia.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.norlenia.view.BannerLayout;
import com.norlenia.view.animation.AnimationProperties;

/**
 * The banner view a host app puts on its screen, from layout XML or from code.
 */
public class AdStaticView extends BannerLayout {

    private boolean mStarted = false;

    public AdStaticView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The XML constructors count as started when the options built by the superclass ask for
        // autoload; showBanners then only sets the request.
        mStarted = mOptions.isAutoload();
    }

    public AdStaticView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mStarted = mOptions.isAutoload();
    }

    public AdStaticView(Context context, Dimension dimension, String spaceId) {
        // Without autoload these stay unstarted until showBanners is called.
        super(context, dimension, spaceId);
    }

    public AdStaticView(Context context, Dimension dimension, String spaceId, boolean testMode) {
        super(context, dimension, spaceId, testMode);
    }

    /**
     * Autoload starts loading once the creating code on the main thread is done, so the options it
     * sets right after (as AdFloatingLayout sets the format) reach the first request.
     */
    public AdStaticView(Context context, Dimension dimension, String spaceId, boolean testMode, boolean autoload,
            AnimationProperties.AnimType animationType) {
        // Autoload is passed to the superclass as false and handled by startLater instead.
        super(context, dimension, spaceId, testMode, false, animationType);
        startLater(autoload);
    }

    @Deprecated
    public AdStaticView(Context context, Dimension dimension, String spaceId, String bannerUrl, boolean testMode) {
        super(context, dimension, spaceId, bannerUrl, testMode);
        // A default-built request is set at once, because these forms take no AdRequest.
        setAdRequest(new AdRequest.Builder().getRequest());
    }

    @Deprecated
    public AdStaticView(Context context, Dimension dimension, String spaceId, String bannerUrl, boolean testMode,
            AnimationProperties.AnimType animationType) {
        super(context, dimension, spaceId, bannerUrl, testMode, animationType);
        setAdRequest(new AdRequest.Builder().getRequest());
    }

    /**
     * Loads the markup at bannerUrl instead of a built request.
     */
    @Deprecated
    public AdStaticView(Context context, Dimension dimension, String spaceId, String format, String bannerUrl,
            boolean autoload, AnimationProperties.AnimType animationType) {
        super(context, dimension, spaceId, bannerUrl, false, animationType);
        // The format is set before startLater posts the first load, so that load carries it.
        mOptions.setFormat(format);
        setAdRequest(new AdRequest.Builder().getRequest());
        startLater(autoload);
    }

    private void startLater(boolean autoload) {
        // The option is stored even when false and mStarted follows it, so with autoload off the
        // view waits for showBanners.
        mOptions.setAutoload(autoload);
        mStarted = autoload;
        if (autoload) {
            // A main-looper handler is used whatever thread builds the view, so the load task
            // always starts on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mController.startOnLoadTask(0);
                }
            });
        }
    }

    /**
     * Starts loading and showing banners with the given request; a view that already loads only
     * takes the request for its next loads.
     */
    public void showBanners(AdRequest adRequest) {
        // The request is set before the start check, so even the first load uses it.
        setAdRequest(adRequest);
        if (!mStarted) {
            mStarted = true;
            mController.startOnLoadTask(0);
        }
    }

    public String getSpaceId() {
        return mOptions.getP();
    }

    public void setSpaceId(String spaceId) {
        mOptions.setP(spaceId);
    }

    public boolean isTestmode() {
        return mOptions.isTestmode();
    }

    public void setTestmode(boolean testmode) {
        mOptions.setTestmode(testmode);
    }

    /**
     * The duration of the animation between two banners, in ms.
     */
    public Long getDuration() {
        return mOptions.getAnimationDuration();
    }

    public void setDuration(Long duration) {
        mOptions.setAnimationDuration(duration);
    }

    @Override
    public void setListener(AdListener listener) {
        super.setListener(listener);
    }

    @Override
    public void clearListener() {
        super.clearListener();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * pause and resume only pass through to the controller; nothing here records whether the view
     * is paused.
     */
    public void pause() {
        mController.pause();
    }

    public void resume() {
        mController.resume();
    }

    /**
     * Events of the banner view.
     */
    public interface AdListener {

        void onReady();

        void onResize();

        void onExpand();

        void onResizeClose();

        void onExpandClose();

        void onClick();

        void onGetResponse(AdResponseStatus status);

        void onAdOpened();

        void onAdClosed();
    }

    /**
     * Told when the close button of a floating ad is tapped; the view is the floating layout.
     */
    public interface OnCloseListener {

        void onCloseClicked(View view);
    }
}
