/*
 * Shows a URL passed in an Intent extra inside a full-screen WebView, with a bottom bar of back,
 * forward, refresh, open-externally and close buttons. onCreate builds the WebView and a centred
 * spinner. loadResources then extracts the button bitmaps on a worker thread and posts the
 * button-bar construction back to the UI thread, so the bar can appear after the page has started
 * loading. The WebViewClient passes each navigation to OrmmaURLHandler first, keeps the forward
 * icon in step with history, and starts a ProgressHidder thread that removes the spinner.
 * mLastPageFinished and mPageFinished are the state shared by those callbacks, the hider threads
 * and the close paths.
 */
package com.norlenia.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.norlenia.ormma.OrmmaURLHandler;
import com.norlenia.utils.JarUtils;

public class Browser extends Activity {
	
	protected static final String TAG = "NORLENIA:Browser";
	
	/**
	 * Intent extra keys: URL_EXTRA holds the page to load; the three boolean SHOW_* extras default
	 * to true and, when false, make their button INVISIBLE so it still keeps its slot in the bar.
	 */
	public static final String URL_EXTRA = "extra_url";
	public static final String SHOW_BACK_EXTRA = "open_show_back"; 
	public static final String SHOW_FORWARD_EXTRA = "open_show_forward"; 
	public static final String SHOW_REFRESH_EXTRA = "open_show_refresh"; 
	
	/**
	 * View id given to the button bar so the WebView's RelativeLayout ABOVE rule can refer to it
	 * even though the bar is added later.
	 */
	private static final int BUTTON_BAR_ID = 100;

	/**
	 * URL used by the external button; set from the intent and from each navigation handled in
	 * shouldOverrideUrlLoading, not from reloads or back/forward moves.
	 */
	private String mUrl;
	
	private WebView mWebView;
	private ProgressBar mProgressBar;
	private RelativeLayout mMainLayout;

	private ImageButton mBack;
	private ImageButton mForward;
	private ImageButton mRefresh;
	private ImageButton mExternal;
	private ImageButton mClose;

	/**
	 * Written by the loadResources worker thread and read on the UI thread only after
	 * runOnUiThread has posted the bar construction.
	 */
	private Bitmap mForwardBitmap;
	private Bitmap mForwardDisabledBitmap;
	private Bitmap mCloseBitmap;
	private Bitmap mBackBitmap;
	private Bitmap mExternalBitmap;
	private Bitmap mRefreshBitmap;
	private Bitmap mBackgroundBitmap;
	
	/**
	 * Stamp of the latest page start or finish; a ProgressHidder compares its own stamp against it
	 * to detect that a newer load has begun. It is volatile because the hider threads poll it.
	 */
	private volatile long mLastPageFinished = 0;
	/**
	 * True once a page has finished or the activity is closing; hider threads keep polling until
	 * it is set.
	 */
	private volatile boolean mPageFinished = false;
	/**
	 * Last canGoForward result from a page callback, applied to the forward icon by
	 * updateButtonState.
	 */
	private boolean mForwardEnabled = false;
	
	@Override
	@TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The CookieSyncManager singleton must be created before getInstance is used, and the
		// progress feature must be requested before setContentView.
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
		
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
    
		mMainLayout = new RelativeLayout(this);
		mWebView = createWebView();
		
		// DOM storage is enabled only when the device reports ECLAIR or newer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			mWebView.getSettings().setDomStorageEnabled(true);
		}

		mProgressBar = new ProgressBar(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		mProgressBar.setLayoutParams(lp);

		// The WebView is added before the spinner so the spinner draws on top of it.
		mMainLayout.addView(mWebView);
		mMainLayout.addView(mProgressBar);
		
		// Runs asynchronously, so the buttons (mForward and the others) are still null for a while
		// after onCreate returns.
		loadResources();
		
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Always returning true means the WebView never loads a URL on its own: either
				// OrmmaURLHandler consumed it, or it is loaded here explicitly and remembered in
				// mUrl.
				if ( !OrmmaURLHandler.handleURL(url,Browser.this) ) {
					view.loadUrl(url);
					mUrl = url;
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				// Before the bar exists, updateButtonState returns at once, so an early callback
				// only stores the flag.
				mForwardEnabled = view.canGoForward();
				updateButtonState();

				// Marks a new load and gives it a fresh stamp, so any hider started for an earlier
				// page sees a changed mLastPageFinished and exits without hiding the spinner.
				mPageFinished = false;
				mLastPageFinished = System.currentTimeMillis();
				
				// Puts the spinner back if a previous hider removed it, but only while the WebView
				// is still in the layout.
				if (mWebView.getParent() != null && mProgressBar.getParent() == null)
					mMainLayout.addView(mProgressBar);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				mForwardEnabled = view.canGoForward();
				updateButtonState();

				// This finish stamp identifies the load for its hider thread; a later
				// onPageStarted replaces it.
				mLastPageFinished = System.currentTimeMillis();
				mPageFinished = true;

				showPage(mLastPageFinished);
			}
		});
		
		mWebView.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView view, int progress){
				Activity context = (Activity)view.getContext();
				context.setTitle("Loading...");

				// WebView reports progress as 0 to 100, while the window progress bar runs 0 to
				// 10000, so 45 becomes 4500.
				context.setProgress(progress * 100);

				// The title reads "Loading..." on each update and switches to the page URL only at
				// 100.
				if (progress == 100){
					context.setTitle(view.getUrl());
				}
			} 
		});
    
		setContentView(mMainLayout);
		//to enable progress bar; the window applies it only once its content is set
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
	}

	@Override
	public void onBackPressed() {
		// when trying to close just close
		mPageFinished = true;
		// Setting mPageFinished before closing lets any polling hider thread leave its wait loop.
		super.onBackPressed();
	}
	
	private void loadResources() {
		// Only bitmap extraction runs off the UI thread; the views are created inside the Runnable
		// posted back to the UI thread.
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				mForwardBitmap = JarUtils.extractBitmap(Browser.this, JarUtils.Image.FORWARD);
				mForwardDisabledBitmap = JarUtils.extractBitmap(Browser.this, JarUtils.Image.FORWARD_DISABLED);
				mBackBitmap = JarUtils.extractBitmap(Browser.this, JarUtils.Image.BACK);
				mCloseBitmap = JarUtils.extractBitmap(Browser.this, JarUtils.Image.CLOSE_VIEW);
				mBackgroundBitmap = JarUtils.extractBitmap(Browser.this, JarUtils.Image.BACKGROUND);
				mRefreshBitmap = JarUtils.extractBitmap(Browser.this, JarUtils.Image.REFRESH);
				mExternalBitmap = JarUtils.extractBitmap(Browser.this, JarUtils.Image.EXTERNAL);
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						initButtons();
						LinearLayout buttonBar = createButtonBar();

						// The five buttons are added in this order, each with weight 20 out of the
						// bar's 100, so they share the width equally.
						buttonBar.addView(mBack);
						buttonBar.addView(mForward);
						buttonBar.addView(mRefresh);
						buttonBar.addView(mExternal);
						buttonBar.addView(mClose);
						mMainLayout.addView(buttonBar);
						// Applies any mForwardEnabled value stored by page callbacks that ran
						// before the bar existed.
						updateButtonState();
					}
				});
			}
		});
		thread.start();
	}
	
	private void updateButtonState() {
		// mForward stays null until the posted bar construction has run.
		if (mForward == null) {
			return;
		}
		
		if (mForwardEnabled){
			mForward.setImageBitmap(mForwardBitmap);
		} else {
			mForward.setImageBitmap(mForwardDisabledBitmap);
		}
	}
	
	/**
	 * Polls every 250 ms until the current page is marked finished, then removes the spinner on
	 * the UI thread, unless a newer start or finish has changed mLastPageFinished in the meantime.
	 * For example, a hider holding stamp 1000 quits as soon as a new load sets the stamp to 1300.
	 */
	private class ProgressHidder implements Runnable {

		private long pageFinished;
		public ProgressHidder (long pageFinished) {
			this.pageFinished = pageFinished;
		}
		
		@Override
		public void run() {
			do {
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					// An interrupt ends the hider without touching the spinner.
					return;
				}
				// there are already new loading page
				if ( pageFinished != mLastPageFinished)
					return;
			} while (!mPageFinished);

			// Checked again after the loop because a new load may have started during the last
			// sleep.
			if ( pageFinished != mLastPageFinished)
				return;
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Skips the removal when the spinner is already detached, for example by
					// another hider.
					if (mProgressBar.getParent() != null) {
						mMainLayout.removeView(mProgressBar);
					}
				}
			});
		}			
	}
	
	private void showPage(long pageFinished) {
		// A new thread is started for each finished page; older threads end themselves through the
		// stamp check.
		Thread thread = new Thread(new ProgressHidder (pageFinished));
		thread.start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Cookie syncing stops while paused and is restarted in onResume.
		CookieSyncManager.getInstance().stopSync();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();
	}
	
	private WebView createWebView() {
		WebView result = new WebView(this);
		WebSettings webSettings = result.getSettings();
		
		webSettings.setJavaScriptEnabled(true);
		
		Intent intent = getIntent();
		
		// mUrl is filled from the intent so the external button has a target even before any
		// navigation.
		mUrl = intent.getStringExtra(URL_EXTRA);
		result.loadUrl(mUrl);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// Keeps the WebView above the button bar rather than under it.
		lp.addRule(RelativeLayout.ABOVE, BUTTON_BAR_ID);
		result.setLayoutParams(lp);
		
		result.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		
		return result;
	}
	
	private void initButtons() {
		Intent intent = getIntent();
		// Each flag defaults to true, so a button is hidden only when its extra is explicitly
		// false.
		boolean showBack = intent.getBooleanExtra(SHOW_BACK_EXTRA, true); 
		boolean showForward = intent.getBooleanExtra(SHOW_FORWARD_EXTRA, true); 
		boolean showRefresh = intent.getBooleanExtra(SHOW_REFRESH_EXTRA, true); 
		
		mBack = createBackButton();
		if (!showBack){
			mBack.setVisibility(View.INVISIBLE);
		}
		mForward = createForwardButton();
		if (!showForward){
			mForward.setVisibility(View.INVISIBLE);
		}
		
		mRefresh = createRefreshButton();
		if (!showRefresh){
			mRefresh.setVisibility(View.INVISIBLE);
		}
		
		mExternal = createExternalButton();
		mClose = createCloseButton();
	}
	
	private LinearLayout createButtonBar() {
		LinearLayout buttonBar = new LinearLayout(this);
		buttonBar.setOrientation(LinearLayout.HORIZONTAL);
		// This id matches the ABOVE rule on the WebView.
		buttonBar.setId(BUTTON_BAR_ID);
		// A weight sum of 100 against 20 per button gives each of the five buttons one fifth of
		// the width.
		buttonBar.setWeightSum(100);
		buttonBar.setBackgroundDrawable(new BitmapDrawable(mBackgroundBitmap));
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		buttonBar.setLayoutParams(lp);
		
		return buttonBar;
	}
	
	private ImageButton createCloseButton() {
		ImageButton result = createButtonDummy();
		result.setImageBitmap(mCloseBitmap);
		result.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Marks the page finished so hider threads stop polling before the activity
				// closes.
				mPageFinished = true;
				Browser.this.finish();
			}
		});
		return result;
	}
	
	private ImageButton createExternalButton() {
		ImageButton result = createButtonDummy();
		result.setImageBitmap(mExternalBitmap);
		result.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				OrmmaURLHandler.openExternal(Browser.this, mUrl);
			}
		});
		return result;
	}
	
	private ImageButton createRefreshButton() {
		ImageButton result = createButtonDummy();
		result.setImageBitmap(mRefreshBitmap);
		result.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebView.reload();
			}
		});
		return result;
	}
	
	private ImageButton createForwardButton() {
		ImageButton result = createButtonDummy();
		result.setImageBitmap(mForwardBitmap);
		result.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mWebView.goForward();
			}
		});
		return result;
	}
	
	private ImageButton createBackButton() {
		ImageButton result = createButtonDummy();
		result.setImageBitmap(mBackBitmap);
		
		result.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Back walks WebView history first and closes the activity only when there is
				// nothing to go back to.
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				} else {
					mPageFinished = true;
					Browser.this.finish();
				}
			}
		});
		
		return result;
	}
	
	private ImageButton createButtonDummy() {
		// The width is wrap-content, but the weight of 20 shares out the bar's width; the height
		// fills the bar.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		lp.weight = 20f;
		lp.gravity = Gravity.CENTER_VERTICAL;
		
		ImageButton result = new ImageButton(this);
		result.setBackgroundColor(Color.TRANSPARENT);
		result.setLayoutParams(lp);
		
		return result;	
	}
	
}
