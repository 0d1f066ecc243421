package com.norlenia.view.floating;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.norlenia.ads.AdStaticView.OnCloseListener;
import com.norlenia.ads.Dimension;

public abstract class FloatingLayout extends RelativeLayout implements OnScrollListener, android.view.View.OnClickListener {

	/**
	 * Addition parameters to be used with {@link FloatingLayout#setupAd(android.widget.ListView, int, boolean) setupAd}
	 */
	public static final int IN_HEADER = 1, IN_FOOTER = 2;

	/**
	 * Container view for the ad view 
	 */
	protected RelativeLayout mAdHolder;

	/**
	 * Listener of scrolling behavior of ListView
	 */
	private OnScrollListener mOnListScrollListener;


	/**
	 * Listener for closing floating ad view
	 */
	private OnCloseListener mOnFloatingCloseListener;
	

	/**
	 * Ad view close button
	 */
	protected ImageButton mAdCloseButton;

	protected boolean mAddHeaderAdView = true;
	
	protected boolean mUseCustomClose = false;
	
	protected FloatingController mController;

	public FloatingLayout(Context context) {
		super(context);
	}

	public FloatingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FloatingLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	/**
	 * @return The View that will be the ad 
	 */
	protected abstract View getAdView();

	protected abstract Dimension getDimesion();
		
	protected void showButton() {
		if (mAdCloseButton != null && mAdCloseButton.getParent() == null) {
			// Appended last so it draws over the ad view. The parent check keeps it from being
			// added twice.
			int lastIndex = mAdHolder.getChildCount();
			
			mAdCloseButton.setVisibility(View.VISIBLE);
			mAdHolder.addView(mAdCloseButton, lastIndex);
		}
	}
	
	protected void hideButton() {
		if (mAdCloseButton != null && mAdCloseButton.getParent() != null) {
			mAdCloseButton.setVisibility(View.GONE);
			mAdHolder.removeView(mAdCloseButton);
		}
	}
	
	/**
	 * Requires setupAd to have run first, since mController is null before that. Hiding the
	 * placeholder frees the list space the ad reserved.
	 */
	protected void dismiss() {
		mController.onDismiss();
		removeView(mAdHolder);
	}

	/**
	 * Creates the header or footer controller, places the ad view into its holder
	 * and starts listening to the list view's scrolling.
	 */
	public void setupAd(ListView listView, int position, boolean enableClose) {
		// The controller is built only once. A later call keeps the first header or footer choice,
		// whatever position says.
		if (mController == null)
			mController = (position == IN_FOOTER) ? new FootFloatingController(getContext(), getDimesion()) : new HeadFloatingController(getContext(), getDimesion());

		mController.addPlaceholder(listView);

		// A repeated call takes the ad view and close button out of the old holder, which goes.
		if (mAdHolder != null) {
			mAdHolder.removeAllViews();
			removeView(mAdHolder);
		}
		mAdHolder = mController.getAdHolderLayout();

		View adView = getAdView();
		adView.setId(FloatingController.AD_VIEW_ID);
				
		int lastIndex = mAdHolder.getChildCount();
		// The holder is new and empty here, so the index is -1, which ViewGroup treats as append.
		// The close button aligns to this view through AD_VIEW_ID.
		mAdHolder.addView(adView, lastIndex - 1, mController.getAdContainerParams());
		
		addView(mAdHolder);

		// Must follow both mController being set and the ad view being added. The close button
		// comes from the controller and aligns right to AD_VIEW_ID.
		setCloseButtonEnabled(enableClose);
		
		// listView must be non-null here, even though addPlaceholder tolerates null.
		listView.setOnScrollListener(this);
	}

	/**
	 * Shows and animates the close button for the first time, if custom close is enabled
	 * 
	 * @param delay 
	 */
	protected void onAnimateFirstTime(long delay) {
		// When mUseCustomClose is true, setCloseButtonEnabled has already set mAdCloseButton, so
		// it is non-null below.
		if (!mUseCustomClose)
			return;
				
		Animation closeButtonAnim = mController.getCloseButtonAnimation(delay);
		
		showButton();
		
		mAdCloseButton.startAnimation(closeButtonAnim);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		if (mOnListScrollListener != null) {
			mOnListScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	/**
	 * Hides the ad holder when touch scrolling starts and shows it again when scrolling stops
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		animateAdViewOnScroll(scrollState);
		
		if (mOnListScrollListener != null) {
			mOnListScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	private void animateAdViewOnScroll(int scrollState) {
		Animation anim;

		switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				anim = mController.getDisappearAnimation();
				break;
				
			case OnScrollListener.SCROLL_STATE_IDLE:
				anim = mController.getAppearAnimation();
				break;
				
			// Flinging starts no animation, so the holder stays as the touch scroll left it.
			default:
				return;
		}
		
		mAdHolder.startAnimation(anim);
	}

	/**
	 * onClick method goes to floating ad listener
	 */
	@Override
	public void onClick(View v) {
		// With a listener set, closing is left to it and nothing is removed here.
		if (mOnFloatingCloseListener == null)
			dismiss();
		else 
			mOnFloatingCloseListener.onCloseClicked(this);
	}

	/**
	 * Set the list view's scroll listener
	 * @param listener
	 */
	public void setOnListScrollListener(OnScrollListener listener) {
		mOnListScrollListener = listener;
	}

	/**
	 * Set the view's on close listener
	 * @param listener
	 */
	public void setOnFloatingCloseListener(OnCloseListener listener) {
		mOnFloatingCloseListener = listener;
	}
	
	/**
	 * Enables and disables custom close buttons
	 * 
	 * @param enable
	 */
	public void setCloseButtonEnabled(boolean enable) {
		mUseCustomClose = enable;
		
		if (mUseCustomClose) {
			if (mAdCloseButton == null)
				mAdCloseButton = mController.getCloseButton();
			
			mAdCloseButton.setOnClickListener(this);
						
			// The button is attached only while the ad view is visible.
			if (getAdView().getVisibility() == View.VISIBLE)
				showButton();
		} else {
			hideButton();
			
			// Dropped so that re-enabling builds a fresh button from the controller.
			mAdCloseButton = null;
		}
	}
	
}
