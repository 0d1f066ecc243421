package com.norlenia.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norlenia.activity.InterstitialActivity;
import com.norlenia.location.AbstractLocationManager;
import com.norlenia.location.AdLocationManager;
import com.norlenia.request.HTTPBannerLoader;
import com.norlenia.request.HTTPLoader;
import com.norlenia.request.Response;
import com.norlenia.utils.AdIdUtils;
import com.norlenia.utils.DeviceUtils;

/**
 * The Class AdInterstitialView. 
 * Loads an interstitial banner and shows it in {@link InterstitialActivity}.
 */
public final class AdInterstitialView {
    
    private static final String TAG = "NORLENIA:AdInterstitialView";
    
    /* MESSAGES */
    private static final int MESSAGE_BANNERS_LOADED_SUCCESSFULLY = 1000;
    private static final int MESSAGE_BANNERS_LOADED_WITH_ERROR = 1001;
    private static final int MESSAGE_BANNERS_LOADED_EMPTY = 1002;
    
    /**  The ad space id. */
    private String mSpaceId;
    
    /**  The ad test mode. */
    private boolean mTestMode;
    
    /** The task manager. */
    private final InterstitialHandler mHandler;
    
    /**  The context. */
    private final Context mContext;
    
    private String mUrl;
    
    /** The listener. */
    private AdInterstitialListener mListener;
    
    /**
     * mListener is still null here, so the handler starts without a listener; setListener updates
     * both. Only the other constructor initializes the advertisement id.
     */
    public AdInterstitialView(Context context, String spaceId) {
        mContext = context;
        mSpaceId = spaceId;
        mTestMode = false;
        // Handler binds to the constructing thread's Looper, so this object must be created on a
        // thread with a Looper; results are delivered there.
        mHandler = new InterstitialHandler(context, mListener);
    }
    
    public AdInterstitialView(Context context, String spaceId, boolean testMode) {
        AdIdUtils.initAdvertisementId(context);
        mContext = context;
        mSpaceId = spaceId;
        mTestMode = testMode;
        mHandler = new InterstitialHandler(context, mListener);
    }
    
    /**
     * Returns at once; the result arrives later through the handler.
     */
    public void loadBanner(AdRequest adRequest) {
        DeviceUtils.checkPermissions(mContext);
        loadBannerImpl(adRequest);
    }
    
    private AdListener mAdListener;
    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    /**
     * Gets the ad space id.
     * 
     * @return the ad space id
     */
    public String getSpaceId() {
        return mSpaceId;
    }

    /**
     * Sets the ad space id
     * 
     * @param spaceId ad space id
     */
    public void setSpaceId(String spaceId) {
        mSpaceId = spaceId;
    }

    
    /**
     * Checks for test mode.
     * 
     * @return true, if is testmode
     */
    public boolean isTestmode() {
        return mTestMode;
    }

    /**
     * Sets the test mode.
     * 
     * @param testmode ad test mode
     */
    public void setTestmode(boolean testmode) {
        mTestMode = testmode;
    }
    
    
    /**
     * Show banner.
     */
    public void showBanner() {
        mHandler.setupBanner();
    }
    
    /**
     * Sets the listener.
     */
    public void setListener(AdInterstitialListener listener) {
        if (mHandler != null) {
            mHandler.setListener(listener);
        }
        mListener = listener;
    }
    
    /**
     * Clear listener.
     */
    public void clearListener() {
        if (mListener != null) {
            mListener = null;
            if (mHandler != null) {
                mHandler.clearListener();
            }
        }
    }
    
    private void loadBannerImpl(AdRequest adRequest) {
        // Location is refreshed and attached only when the request enables it.
        if (adRequest.isLocationEnabled()) {
            AdLocationManager.getInstance(mContext).updateLocation();
            adRequest.setGps(AbstractLocationManager.getLocation(mContext));
        }
        Dimension dimensions = DeviceUtils.getScreenSizeInDp(mContext);
        // Asks for exactly one banner in the "interstitial" format, sized to the screen in dp.
        String httpRequest = adRequest.createHTTPrequest(mContext, dimensions, mSpaceId, 1,  "interstitial", mTestMode);
        HTTPBannerLoader bannerLoader;
        // A URL set via setUrl replaces the built request entirely.
        if (mUrl == null) {
            bannerLoader = new HTTPBannerLoader(mContext, httpRequest);
        } else {
            bannerLoader = new HTTPBannerLoader(mContext, mUrl, true);
        }
        // Each call starts a new thread; calls can overlap, and the last response to arrive is the
        // one stored.
        new TaskLoad(mHandler, bannerLoader).start();
    }

    /**
     * The handler for the results of {@link TaskLoad}.
     */
    private final class InterstitialHandler extends Handler {
        
        /** The listener. */
        private AdInterstitialListener mListener;
        
        /** The {@link Context}, which holds this handler. */
        private final Context mContext;
        
        private Response mResponse;
        
        /**
         * Instantiates a new interstitial handler.
         * 
         * @param context the context
         * @param listener the listener
         */
    	protected InterstitialHandler(Context context, AdInterstitialListener listener) {
            mContext = context;
            mListener = listener;
        }
        
        /**
         * With a listener, the response is only stored and the app decides when to call
         * showBanner. Without one, the banner is shown immediately.
         */
        @Override
        public void handleMessage(Message message) {
            Bundle bundle = message.getData();
            switch (message.what) {
                // store the response and notify the listener, or show the banner if there is none
                case MESSAGE_BANNERS_LOADED_SUCCESSFULLY:
                    if (bundle == null) {
                        return;
                    } else {
                        // The "data" key must match the one TaskLoad writes.
                        mResponse = (Response) bundle.get("data");
                    	if (mListener != null) {
                            mListener.onGetResponse(AdResponseStatus.RESPONSE_OK);
                            mListener.onReady();
                    		return;
                    	}
                        setupBanner();
                    }
                    break;
                // inform the listener that banner request failed
                case MESSAGE_BANNERS_LOADED_WITH_ERROR:
                    if (mListener != null) {
                        mListener.onGetResponse(AdResponseStatus.RESPONSE_ERROR);
                    }
                	break;
                case MESSAGE_BANNERS_LOADED_EMPTY:
                    if (mListener != null) {
                        mListener.onGetResponse(AdResponseStatus.RESPONSE_EMPTY);
                    }
                    break;
            }
        }

        /**
         * Both checks make this a no-op before any successful load.
         */
        private void setupBanner() {
            if (mResponse == null) {
                return;
            }
            if (mContext == null) {
                return;
            }
            // Must precede startActivity, because the activity reads this static listener once it
            // starts.
            InterstitialActivity.setListener(mAdListener);
            Intent intent = new Intent(mContext, InterstitialActivity.class);
            intent.putExtra(InterstitialActivity.BANNER_EXTRA, mResponse);
            mContext.startActivity(intent);
        }

        private void setListener(AdInterstitialListener listener) {
            mListener = listener;
        }
        
        private void clearListener() {
            if (mListener != null) {
                mListener = null;
            }
            
        }
    }

    /**
     * The Class TaskLoad for loading banner in background
     */
    private static class TaskLoad extends Thread {
        
        /** The mHandler. */
        private final Handler handler;
        
        /** The {@link HTTPBannerLoader} instance. */
        private final HTTPBannerLoader loader;
        
        /**
         * Instantiates a new task load.
         * 
         * @param handler the handler
         * @param loader the banner loader
         */
        private TaskLoad(Handler handler, HTTPBannerLoader loader) {
            this.handler = handler;
            this.loader = loader;
        }
        
        @Override
        public void run() {
            // Status 204 is checked first, so a no-content reply counts as empty even when no
            // Response was parsed.
            Response banners = loader.loadBanners();
            if (loader.getStatus() == HTTPLoader.STATUS_EMPTY) {
                Message message = new Message();
                message.what = MESSAGE_BANNERS_LOADED_EMPTY;
                handler.sendMessage(message);
            } else {
                // Any other reply without at least one banner counts as an error.
                if (banners == null || banners.getBanners() == null || banners.getBanners().isEmpty()) {
                    handler.sendEmptyMessage(MESSAGE_BANNERS_LOADED_WITH_ERROR);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("data", banners);
                    Message message = new Message();
                    message.setData(bundle);
                    message.what = MESSAGE_BANNERS_LOADED_SUCCESSFULLY;
                    handler.sendMessage(message);
                }
            }
        }
    }
    
    /**
     * Listener for click and close events of the interstitial.
     */
    public interface AdListener {
        
        public void onClick();
        
        public void onAdClosed();
        
    }
    
    /**
     * The listener interface for receiving ad events.
     */
    public interface AdInterstitialListener {

        /**
         * This method gets called when the banner was successfully loaded.
         */
        public void onReady();

        public void onGetResponse(AdResponseStatus adResponseStatus);
    }

    /**
     * Fixed URL used instead of the request built from AdRequest.
     */
    @Deprecated
    public void setUrl(String url) {
        this.mUrl  = url;
    }
    
 }
