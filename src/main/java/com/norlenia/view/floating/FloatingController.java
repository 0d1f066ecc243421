/*
 * Holds the pixel sizes, spacer view and animation factory shared by the header and footer
 * variants of a floating ad over a list. The constructor scales the container size and the
 * close-button constants by device density. It then builds a placeholder view as tall as the
 * container inside a LinearLayout wrapper meant to become a list row. Subclasses choose where that
 * wrapper goes in the owner list and where the holder and close button sit. They can attach the
 * wrapper only after addPlaceholder has set the owner list.
 */
package com.norlenia.view.floating;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.norlenia.ads.Dimension;
import com.norlenia.utils.DeviceUtils;
import com.norlenia.utils.JarUtils;
import com.norlenia.view.animation.AnimationFactory;
import com.norlenia.view.animation.AnimationProperties;

public abstract class FloatingController {

	protected final Context mContext;

	/**
	 * Holder height, which is the container height plus the part of the close button that reaches
	 * past its padding.
	 */
	protected final int mFloatingHeight;
	
    protected final Dimension mContainerRealSize;
    
    protected final int mButtonPadding;
    
    protected final int mButtonSize;
    
    protected ListView mOwner;
	
	protected final View mPlaceholder;
	
	protected final LinearLayout mPlaceholderWrapper;
	
	protected AnimationFactory mAnimFactory;
	
	// static values
	
	protected static final int AD_VIEW_ID = 1000001;   	
	
	protected static final int ANIMATION_DURATION = 200;
	
	protected static final float CLOSE_BUTTON_SIZE = 32.0f;
	
	protected static final float CLOSE_BUTTON_PADDING = 14.0f;
	

	public FloatingController(Context context, Dimension containerSize) {
		mContext = context;
		
		mContainerRealSize = DeviceUtils.getDensityDimension(context, containerSize);
		
		final float density = DeviceUtils.getDeviceDensity(context);
		// The casts truncate, so at density 1.5 the padding is 21 px and the button is 48 px.
		mButtonPadding = (int)(CLOSE_BUTTON_PADDING * density);
		
		mButtonSize = (int)(CLOSE_BUTTON_SIZE * density);
		
		// At density 2.0 the button is 64 px and the padding 28 px, so a 100 px container gives
		// 100 + (64 - 28) = 136 px.
		mFloatingHeight = mContainerRealSize.getHeight() + (mButtonSize - mButtonPadding);
		
		mPlaceholder = new View(context);
		// The spacer reserves only the container height in the list, not the larger floating
		// height.
		mPlaceholder.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, mContainerRealSize.getHeight()));
		
		mPlaceholderWrapper = new LinearLayout(context);
		// AbsListView.LayoutParams is used because the wrapper is added to a ListView as a header
		// or footer row.
		mPlaceholderWrapper.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mPlaceholderWrapper.addView(mPlaceholder);
		
		mAnimFactory = new AnimationFactory(mContainerRealSize);
	}
	
	/**
	 * A null list leaves any earlier owner in place.
	 */
	public void addPlaceholder(ListView listView) {
		if (listView != null)
			mOwner = listView;
	}
	
	/**
	 * 
	 * @return ImageButton containing close button for the ad
	 */
	public ImageButton getCloseButton() {
		Bitmap closeBitmap = JarUtils.extractBitmap(mContext, JarUtils.Image.CLOSE_BANNER);
		
		ImageButton adCloseButton = new ImageButton(mContext);
		adCloseButton.setBackgroundDrawable(new BitmapDrawable(closeBitmap));
		// The button starts as GONE, and callers make it visible when they attach it to the
		// holder.
		adCloseButton.setVisibility(View.GONE);
		
		return adCloseButton;
	}
	
	/**
	 * 
	 * @return container layout for the ad
	 */
	public abstract RelativeLayout getAdHolderLayout();
	
	/**
	 * 
	 * @return LayoutParams of ad container
	 */
	public abstract RelativeLayout.LayoutParams getAdContainerParams();
	
	/**
	 * 
	 * @return type of the movement of floating banner
	 */
	public abstract AnimationProperties.AnimType getBannerAnimationType();
	
	public abstract Animation getCloseButtonAnimation(Long duration);
	
	public abstract Animation getAppearAnimation();
	
	public abstract Animation getDisappearAnimation();
	
	public abstract void onDismiss();
}
