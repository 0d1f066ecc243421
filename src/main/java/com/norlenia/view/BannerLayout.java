/*
 * A banner container built on OrmmaLayout that keeps its settings in Options and hands loading,
 * listeners and lifecycle to a BannerLayoutController. Constructors fill Options from XML
 * attributes or from arguments, start hidden, and begin loading at once when autoload is set.
 * rotate swaps the active and next OrmmaView with an animation. Window attach and detach resume or
 * pause the controller, or unhold and hold it when it is wrapped. Calls that reach the two
 * OrmmaViews do nothing until mViewsCreated is true.
 */
package com.norlenia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;

import com.norlenia.ads.AdRequest;
import com.norlenia.ads.AdStaticView;
import com.norlenia.ads.Dimension;
import com.norlenia.ormma.OrmmaView;
import com.norlenia.utils.DeviceUtils;
import com.norlenia.utils.Log;
import com.norlenia.view.animation.AnimationProperties;

public class BannerLayout extends OrmmaLayout {
    private static final String TAG = "NORLENIA:BannerLayout";

    protected Options mOptions = new Options();
    protected BannerLayoutController mController;

    protected BannerLayout(Context context, AttributeSet attrs) {
        // Options is parsed here only for the dimension, because the superclass call must come
        // first. The field initializer's Options is then replaced by a second parse.
        super(context, attrs, new Options(attrs).getBannerDimension());
        mOptions = new Options(attrs);
        mController = new BannerLayoutController(this);
        if (mOptions.isAutoload()) {
            mController.startOnLoadTask(0);
        }
        setVisibility(GONE);
    }

    protected BannerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, new Options(attrs).getBannerDimension());
        mOptions = new Options(attrs);
        mController = new BannerLayoutController(this);
        if (mOptions.isAutoload()) {
            mController.startOnLoadTask(0);
        }
        setVisibility(GONE);
    }

    protected BannerLayout(Context context, Dimension dimension, String slotId) {
        this(context, dimension, slotId, false);
    }

    protected BannerLayout(Context context, Dimension dimension, String slotId, boolean testMode) {
        super(context, dimension);
        mOptions.setP(slotId);
        mOptions.setTestmode(testMode);
        // The banner dimension keeps the given value, while the container dimension gets the
        // density-converted one.
        mOptions.setBannerDimension(dimension);
        dimension = DeviceUtils.getDensityDimension(context, dimension);
        mOptions.setContainerDimension(dimension);
        mController = new BannerLayoutController(this);
        setVisibility(GONE);
    }

    @Deprecated
    protected BannerLayout(Context context, Dimension dimension, String slotId, String bannerUrl, boolean testMode, AnimationProperties.AnimType type) {
        this(context, dimension, slotId, testMode);
        mOptions.setUrl(bannerUrl);
        mOptions.setP(slotId);
        mOptions.setAnimationType(type);
    }

    @Deprecated
    protected BannerLayout(Context context, Dimension dimension, String slotId, String bannerUrl, boolean testMode) {
        this(context, dimension, slotId, testMode);
        mOptions.setUrl(bannerUrl);
        mOptions.setP(slotId);
    }

    protected BannerLayout(Context context, Dimension dimension, String slotId, boolean testMode, boolean isAutoload, AnimationProperties.AnimType animationType){
        this(context, dimension, slotId, testMode);
        mOptions.setAutoload(isAutoload);
        mOptions.setAdRequest(new AdRequest.Builder().getRequest());
        mOptions.setAnimationType(animationType);
        // Loading starts only after autoload, the default request and the animation type are set,
        // so the first load sees all of them.
        if (isAutoload){
            mController.startOnLoadTask(0);
        }
    }

    void rotate(){
        if (!mViewsCreated){
            return;
        }
        Log.info(TAG, "Show next banner");
        // The outgoing view's listeners are stopped and its user-action flag is reset before the
        // swap. With no animation type set, a random one is picked for each rotation.
        getActiveOrmmaView().stopAllListners();
        getActiveOrmmaView().resetUserActionPerformed();
        if (mOptions.getAnimationType() == null){
            super.rotate(AnimationProperties.getRandomType(), mOptions.getAnimationDuration());
        } else {
            super.rotate(mOptions.getAnimationType(), mOptions.getAnimationDuration());
        }
    }

    public void collapse(){
        Log.info_(TAG, "Called banner's collapse");
        if (mViewsCreated){
            // Both the active and the waiting view get closeExpandByJS and then close.
            mActiveView.closeExpandByJS();
            mActiveView.close();
            mNextView.closeExpandByJS();
            mNextView.close();
        }
    }

    protected void setAdRequest(AdRequest adRequest){
        mOptions.setAdRequest(adRequest);
    }

    protected BannerRequest getAdRequest(){
        return mOptions.getAdRequest();
    }

    public synchronized Options getOptions() {
        return mOptions;
    }

    public void addWrapperListener(WrapperListener listener){
        mController.addWrapperListener(listener);
    }

    protected void setListener(AdStaticView.AdListener listener){
        mController.setListener(listener);
    }

    @Override
    protected void setNestedListener(Animation.AnimationListener listener) {
        super.setNestedListener(listener);
    }

    protected void clearListener(){
        mController.setListener(null);
    }

    protected void dismiss(){
        // The controller is dismissed before the layout's clearAll runs.
        mController.dismiss();
        clearAll();
    }

    OrmmaView getNextOrmmaView(){
        return getNextView();
    }

    OrmmaView getActiveOrmmaView(){
        return getActiveView();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only an active controller is paused, or held when wrapped, and this happens before the
        // superclass handles the detach.
        if (mController.isActive()) {
            if (mController.isWrapped()) {
                mController.hold();
            } else {
                mController.pause();
            }
        }
        super.onDetachedFromWindow();
        Log.info_(TAG, "Banner view dettached from screen");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.info_(TAG, "Banner view attached to screen");
        // Mirrors onDetachedFromWindow after the superclass attach: a wrapped controller is
        // unheld, and any other is resumed.
        if (mController.isActive()){
            if (mController.isWrapped()){
                mController.unhold();
            } else {
                mController.resume();
            }
        }
    }

    public void setOrmmaListener(OrmmaView.OrmmaViewListener listener) {
        // A listener set before the views exist is not stored, so it is lost.
        if (mViewsCreated) {
            mActiveView.setOrmmaListener(listener);
            mNextView.setOrmmaListener(listener);
        }
    }

    protected void clearWrapperListener(){
        if (mViewsCreated){
            mActiveView.clearOrmmaListener();
            mNextView.clearOrmmaListener();
        }
    }

}
