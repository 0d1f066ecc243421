/*
 * A FloatingLayout that wraps a lazily created AdStaticView and passes loading, space id, test
 * mode, listener, pause, resume and dismiss calls through to it. Settings come from constructor
 * arguments or from XML attributes read by Options. getAdView creates the view on first call and
 * registers this layout as its wrapper listener, plus mOrmmaListener for ORMMA state changes. That
 * listener hides the floating button while the ad is resized or expanded and shows it again on
 * close, recording this in mDefaultState. onShowableChanged uses that flag and mBannerAlreadyShown
 * to choose between the first-time animation and simply showing the button.
 */
package com.norlenia.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.norlenia.ormma.OrmmaView;
import com.norlenia.utils.Log;
import com.norlenia.view.Options;
import com.norlenia.view.WrapperListener;
import com.norlenia.view.floating.FloatingLayout;

public final class AdFloatingLayout extends FloatingLayout implements WrapperListener {

    private static final String TAG = "NORLENIA:AdFloatingLayout";

    private String mSpaceId;
    private boolean mAutoload;
    private Dimension mDimension;
    private boolean mTestmode;
    private AdStaticView mAdStaticView;
    /**
     * Set when the first-time animation runs and reset by reinitializeBanner, so a new view
     * animates again.
     */
    protected boolean mBannerAlreadyShown = false;
    /**
     * True while the ad is neither resized nor expanded; the button is shown again only in this
     * state.
     */
    private boolean mDefaultState = true;
    /**
     * When set, createAdView uses the URL-based AdStaticView constructor instead of the space id
     * request.
     */
    private String mUrlToLoad;
    
    
    public AdFloatingLayout(Context context, Dimension dimension, String spaceId,
            boolean testmode, boolean autoload) {
        super(context);
        this.mDimension = dimension;
        this.mSpaceId = spaceId;
        this.mTestmode = testmode;
        this.mAutoload = autoload;
    }

    public AdFloatingLayout(Context context, Dimension dimension, String spaceId) {
        // Defaults to test mode off and autoload on.
        this(context, dimension, spaceId, false, true);
    }

    public AdFloatingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public AdFloatingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        Options options = new Options(attrs);
        mSpaceId = options.getP();
        mAutoload = options.isAutoload();
        mDimension = options.getBannerDimension();
        mTestmode = options.isTestmode();
        mUrlToLoad = options.getUrl();
    }

    public void showBanners(AdRequest adRequest) {
        // Delegating methods like this dereference mAdStaticView directly, so getAdView must
        // already have created it.
        mAdStaticView.showBanners(adRequest);
    }
    

    public String getSpaceId() {
        return mAdStaticView.getSpaceId();
    }

    public void setSpaceId(String spaceId) {
        mAdStaticView.setSpaceId(spaceId);
    }

    public boolean isTestmode() {
        return mAdStaticView.isTestmode();
    }

    public void setTestmode(boolean testmode) {
        mAdStaticView.setTestmode(testmode);
    }

    public void setDuration(Long duration) {
        mAdStaticView.setDuration(duration);
    }

    public void setListener(AdStaticView.AdListener listener) {
        mAdStaticView.setListener(listener);
    }

    public void clearListener() {
        mAdStaticView.clearListener();
    }
    
    @Deprecated
    public void setUrl(String url) {
        // Also pushes the URL into the current view's options; getAdView creates the view first if
        // there is none.
        this.mUrlToLoad = url;
        ((AdStaticView)getAdView()).getOptions().setUrl(url);
    }
    
    
    @Override
    public void dismiss() {
        super.dismiss();
        mAdStaticView.dismiss();
    }
    
    public void pause() {
        mAdStaticView.pause();
    }

    public void resume() {
        mAdStaticView.resume();
    }
    
    @Deprecated
    public void reinitializeBanner(String url, AdRequest adRequest) {
        if (mAdStaticView != null) {
            hideButton();
            mAdStaticView.dismiss();
        }
        // With no existing view there is nothing to replace, so the method stops.
        if (mAdStaticView == null) {
            return;
        }
        
        // The new view takes over the old view's id.
        int currentId = mAdStaticView.getId();
        mController.onDismiss();
        mUrlToLoad = url;
        mAdStaticView = createAdView();
        mAdStaticView.addWrapperListener(this);
        mAdStaticView.setOrmmaListener(mOrmmaListener);
        mBannerAlreadyShown = false;
        mAdStaticView.setId(currentId);
        mController.addPlaceholder(null);
        // Inserts the view before mAdHolder's last child, which stays on top; with two children
        // the index is 1.
        mAdHolder.addView(mAdStaticView, mAdHolder.getChildCount() - 1, mController.getAdContainerParams());
        if (mAdHolder.getParent() == null) {
            addView(mAdHolder);
        }
        
    }
    
    private AdStaticView createAdView() {
        AdStaticView view;
        // Without a URL, the ad is requested by space id with the stored test mode and autoload
        // flags.
        if (mUrlToLoad == null) {
            view = new AdStaticView(getContext(), mDimension, mSpaceId, mTestmode, mAutoload,
                    mController.getBannerAnimationType());
        } else {
            view = new AdStaticView(getContext(), mDimension, mSpaceId, "standard",
                    mUrlToLoad, true, mController.getBannerAnimationType());
        }
        // Every view made here is marked "floating" and registered with this layout's listeners
        // before it is returned.
        view.getOptions().setFormat("floating");
        view.addWrapperListener(this);
        view.setOrmmaListener(mOrmmaListener);
        return view;
    }

    protected OrmmaView.OrmmaViewListener mOrmmaListener = new OrmmaView.OrmmaViewListener() {
        
        @Override
        public void onReady() {
            Log.debug_(TAG, "Recieved ON READY");
        }
        
        @Override
        public void onResize() {
            Log.debug_(TAG, "Recieved ON RESIZE");
            // The button is hidden while the ad is enlarged and shown again by the matching close
            // callback.
            hideButton();
            mDefaultState = false;
        }
        
        @Override
        public void onExpand() {
            Log.debug_(TAG, "Recieved ON EXPAND");
            hideButton();
            mDefaultState = false;
        }
        
        @Override
        public void onResizeClose() {
            Log.debug_(TAG, "Recieved RESIZE CLOSED");
            showButton();
            mDefaultState = true;
        }
        
        @Override
        public void onExpandClose() {
            Log.debug_(TAG, "Recieved EXPAND CLOSED");
            showButton();
            mDefaultState = true;
        }
        
        @Override
        public boolean onEventFired() {
            // Always returns true for every event.
            return true;
        }

        @Override
        public void handleRequest(String action) {
        }
    };
    
    public void onBannerLoaded() { }

    @Override
    public void onMadAnimationStart() { }
    
    @Override
    public void onShowableChanged(boolean isShowable) {
        if (isShowable) {
            mAdStaticView.setVisibility(VISIBLE);
            // Only the first time the view becomes showable runs the entry animation using the
            // view's duration; later times just show the button.
            if (!mBannerAlreadyShown) {
                mBannerAlreadyShown = true;
                onAnimateFirstTime(mAdStaticView.getDuration());
            } else {
                if(mDefaultState)
                    this.showButton();
            }
        } else {
            // Not showable hides both the ad view and the button, whatever the ad's state.
            mAdStaticView.setVisibility(GONE);
            hideButton();
        }
    }
    
    public void onMadAnimationEnd() { }

    @Override
    protected View getAdView() {
        // Lazily created on first call, which also sets up its listeners through createAdView.
        if (mAdStaticView == null) {
            mAdStaticView = createAdView();
        }
        return mAdStaticView;
    }

    @Override
    protected Dimension getDimesion() {
        return mDimension;
    }

}
