/*
 * Shows the first banner of a serialized Response passed in the intent extra as a full-screen
 * OrmmaView on a tiled background, with a close button in the top-right corner. onCreate reads the
 * extra, styles the window, builds a RelativeLayout holding the OrmmaView, then attaches a web
 * view client that finishes the activity on load errors, and loads the banner. A static listener
 * set through setListener before launch gets click events forwarded from the OrmmaView and one
 * onAdClosed call when the activity finishes, after which it is cleared. The OrmmaView can hide or
 * restore the close button through onCustomCloseChanged, and the back key does nothing.
 */
package com.norlenia.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norlenia.ads.AdInterstitialView;
import com.norlenia.ads.AdResponseStatus;
import com.norlenia.ads.AdStaticView;
import com.norlenia.ormma.OrmmaView;
import com.norlenia.ormma.OrmmaWebViewClient;
import com.norlenia.request.Banner;
import com.norlenia.request.Response;
import com.norlenia.utils.JarUtils;
import com.norlenia.utils.Log;

/**
 * Activity for showing {@link Banner} as a full screen banner.
 */
public final class InterstitialActivity extends Activity implements OrmmaView.CustomCloseChangeListener {
    
    private static final String TAG = "NORLENIA:InterstitialActivity";
    
    /**
     * Listener for {@link OrmmaView}.
     */
    private AdStaticView.AdListener mAdOrmmaListener = new AdStaticView.AdListener() {
        @Override
        public void onReady() { }
        
        @Override
        public void onResize() { }
        
        @Override
        public void onExpand() { }
        
        @Override
        public void onResizeClose() { }
        
        @Override
        public void onExpandClose() { }
        
        @Override
        public void onGetResponse(AdResponseStatus adResponseStatus) { }
        
        @Override
        public void onAdOpened() { }
        
        @Override
        public void onAdClosed() { }

        // Only clicks are forwarded to the static listener; every other OrmmaView callback above
        // is ignored.
        @Override
        public void onClick() {
            if (mAdListener != null) {
                mAdListener.onClick();
            }
        }
        
    };

    /**
     * Side length of the square close button in dp, converted to pixels in
     * createCloseButtonLayout.
     */
    private static final float CLOSE_BUTTON_SIZE_DP = 32f;

    private static final float CLOSE_BUTTON_PADDING_DP = 10f;

    /** This extra holds the {@link Banner} object to load. */
    public static final String BANNER_EXTRA = "banner_to_load";
    
    /**
     * Static, so it is shared by all instances; it must be set before the activity starts, and
     * finish clears it so onAdClosed fires at most once per listener set.
     */
    private static AdInterstitialView.AdListener mAdListener = null;
    
    /** The {@link Banner} object passed to this activity. */
    private Banner mBanner;

    /** Main content layout. */
    private RelativeLayout mLayout;

    /** {@link WebView} of {@link OrmmaView} for displaying {@link Banner}. */
    protected OrmmaView mOrmmaView;

    /** Close button for the interstitial. */
    private ImageView mCloseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initBanner has already called finish on failure, so returning here skips all view setup.
        if (!initBanner()) {
            return;
        }
        // Must run before setContentView, because requestWindowFeature is only accepted before
        // content is added.
        applyAppearence();
        View contentView;
        try {
            // Any exception while building the layout and OrmmaView is logged, and the activity
            // ends without showing anything.
            contentView = createContentView();
        } catch (Exception e) {
            Log.error(TAG, "Cannot create ormmaview, full screen will not be shown: "
                    + e.getClass().getSimpleName() + " - " + e.getMessage());
            finish();
            return;
        }
        setContentView(contentView);
        // Must follow createContentView, because InterstitialWebviewClient copies mOrmmaView in
        // its constructor and would capture null if created earlier.
        mOrmmaView.setWebViewClient(new InterstitialWebviewClient(this));
        mOrmmaView.setCustomCloseChangeListener(this);
        mOrmmaView.loadInterstitialBanner(mBanner);
        // Added last so the button is the final child of the RelativeLayout and is drawn above the
        // OrmmaView.
        showInterstitialCloseButton();
    }
    
    @Override
    public void finish() {
        // Also runs when initBanner or a web view error finishes the activity, so the listener
        // hears about those closes too.
        if (mAdListener != null) {
            mAdListener.onAdClosed();
            mAdListener = null;
        }
        super.finish();
    }
    
    /**
     * Sets the {@link AdInterstitialView.AdListener}.
     * 
     * @param listener The listener.
     */
    public static void setListener(Object listener) {
        // A null or non-AdListener argument is ignored, leaving any earlier listener in place.
        if (listener == null) {
            return;
        }
        if (listener instanceof AdInterstitialView.AdListener) {
            mAdListener = (AdInterstitialView.AdListener)listener;
        }
    }

    /**
     * Extracts the {@link Banner} object from the {@link Bundle} passed to this activity.
     * @return Boolean value which indicates that the {@link Banner} has been extracted successfully.
     */
    private boolean initBanner() {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return false;
        }
        // The extra carries a whole Response; if it holds three banners, only index 0 is shown.
        Response response = (Response)extras.getSerializable(BANNER_EXTRA);
        if ((response == null) || response.getBanners().isEmpty()) {
            finish();
            return false;
        }
        mBanner = response.getBanners().get(0);
        return true;
    }

    private void applyAppearence() {
        Bitmap bmpBg = JarUtils.extractBitmap(this, JarUtils.Image.INTERSTITIAL_BACK);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(bmpBg);
        // Tiles the bitmap in both directions to fill the window instead of stretching it.
        bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        getWindow().setBackgroundDrawable(bitmapDrawable);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    
    /**
     * Creates layout and sets it to be a content view.
     * 
     * @return Content view which holds layout with {@link WebView}.
     */
    private View createContentView() {
        mLayout = createMainLayout();
        mOrmmaView = createOrmmaView();
        mLayout.addView(mOrmmaView);
        return mLayout;
    }

    /**
     * Creates main layout.
     */
    private RelativeLayout createMainLayout() {
        RelativeLayout layout = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        layout.setLayoutParams(layoutParams);
        // Transparent so the tiled window background shows through around the ad.
        layout.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return layout;
    }

    /**
     * Creates {@link OrmmaView}.
     * 
     * @return {@link OrmmaView} for displaying {@link Banner} in full screen.
     */
    private OrmmaView createOrmmaView() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        OrmmaView ormmaView = new OrmmaView(this);
        if (mAdOrmmaListener != null) {
            ormmaView.setListener(mAdOrmmaListener);
        }
        ormmaView.setLayoutParams(params);
        return ormmaView;
    }

    /**
     * Adds to the view close button.
     */
    protected void showInterstitialCloseButton() {
        // The button is created once and reused; removing it before adding it again moves it to
        // the top of the child order and avoids adding a view that already has a parent.
        if (mCloseButton == null) {
            mCloseButton = createCloseButton();
        } else {
            mLayout.removeView(mCloseButton);
        }

        mLayout.addView(mCloseButton);
    }

    /**
     * Hides close button on the view.
     */
    protected void hideInterstitialCloseButton() {
        // Only detaches the button; mCloseButton stays set so showInterstitialCloseButton can
        // reuse it.
        if (mCloseButton != null) {
            mLayout.removeView(mCloseButton);
        }
    }

    /**
     * Creates close button for the interstitial.
     */
	private ImageView createCloseButton() {
        Bitmap bitmap = JarUtils.extractBitmap(this, JarUtils.Image.CLOSE_BANNER);
        ImageButton closeButton = new ImageButton(this);
        BitmapDrawable bd = new BitmapDrawable(bitmap);
        closeButton.setBackgroundDrawable(bd);
        closeButton.setLayoutParams(createCloseButtonLayout());
        // Clearing the web view is best effort: any exception is swallowed so finish still runs.
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mOrmmaView != null) {
                    try {
                        mOrmmaView.clearView();
                    } catch (Exception e) { }
                }
                InterstitialActivity.this.finish();
            }
        });
        return closeButton;
    }
    
    /**
     * Creates layout params for close button.
     * 
     * @return Layout params, which have size and padding.
     */
    private RelativeLayout.LayoutParams createCloseButtonLayout() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Rounds dp to whole pixels: at density 1.5, 32 * 1.5 + 0.5 = 48.5 gives 48 px, and the 10
        // dp margin gives 15 px.
        int closeButtonSize = (int) (CLOSE_BUTTON_SIZE_DP * metrics.density + 0.5f);
        int paddingRight = (int) (CLOSE_BUTTON_PADDING_DP * metrics.density + 0.5f);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(closeButtonSize,
                closeButtonSize);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // With ALIGN_PARENT_RIGHT and no vertical rule, the equal margins put the button in the
        // top-right corner, inset from both edges.
        layoutParams.setMargins(paddingRight, paddingRight, paddingRight, paddingRight);
        return layoutParams;
    }

    @Override
    protected void onDestroy() {
        // Detaching the listener stops clicks from being forwarded once the activity is being
        // destroyed.
        if (mOrmmaView != null) {
            mOrmmaView.setListener(null);
        }
        if (mLayout != null) {
            mLayout.removeAllViews();
        }
        super.onDestroy();
    }

    /**
     * With back disabled, the interstitial ends only through the close button, a web view load
     * error, or a call to finish.
     */
    @Override
    public void onBackPressed() {
        // back button is disabled
    }

    /**
     * Extension of {@link OrmmaWebViewClient} which finishes the activity if {@link WebView}
     * has problems loading content.
     */
    private static class InterstitialWebviewClient extends OrmmaWebViewClient {

        /** {@link InterstitialActivity} that holds {@link OrmmaView}. */
        private final InterstitialActivity mOwnerActivity;
        
        /** {@link WebView} of {@link OrmmaView}. */
        private final OrmmaView mOrmmaView;

        public InterstitialWebviewClient(InterstitialActivity activity) {
            mOwnerActivity = activity;
            mOrmmaView = activity.mOrmmaView;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // A load error ends the interstitial, and finish then reports onAdClosed to the
            // listener.
            super.onReceivedError(view, errorCode, description, failingUrl);
            mOwnerActivity.finish();
        }
    }

    @Override
    public void onCustomCloseChanged(final boolean newValue) {
        // The callback may arrive on a thread other than the UI thread, so the view changes are
        // posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // True means the ad draws its own close control, so the built-in button is
                // removed; false puts it back.
                if (newValue) {
                    hideInterstitialCloseButton();
                } else {
                    showInterstitialCloseButton();
                }
            }
        });
    }
}
