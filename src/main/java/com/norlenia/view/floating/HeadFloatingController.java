/*
 * Places the floating ad at the top. The spacer wrapper is added as a list header, and the holder
 * and ad view both anchor to the top of their parent. A top margin pushes the close button down to
 * the ad's lower edge. Appearing slides the holder down and disappearing slides it up, mirroring
 * the footer variant.
 */
package com.norlenia.view.floating;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.norlenia.ads.Dimension;
import com.norlenia.utils.DeviceUtils;
import com.norlenia.view.animation.AnimationFactory;
import com.norlenia.view.animation.AnimationProperties;

public class HeadFloatingController extends FloatingController {

	public HeadFloatingController(Context context, Dimension containerSize) {
		super(context, containerSize);
	}

	@Override
	public void addPlaceholder(ListView listView) {
		super.addPlaceholder(listView);
		
		// The parent check keeps a repeated call from adding the wrapper twice as a header. Making
		// the placeholder visible again undoes an earlier onDismiss.
		if (mOwner != null && mPlaceholderWrapper.getParent() == null) {
			mOwner.addHeaderView(mPlaceholderWrapper);
			mOwner.setHeaderDividersEnabled(false);
		}
		
		mPlaceholder.setVisibility(View.VISIBLE);
	}

	@Override
	public ImageButton getCloseButton() {
		final float density = DeviceUtils.getDeviceDensity(mContext);		
		final int buttonSize = (int)(CLOSE_BUTTON_SIZE * density);
		// The padding is recomputed with rounding, unlike the truncating base field. At density
		// 1.33 this gives 19 px here against 18 px there, while the button stays at 42 px.
		final int buttonPadding = (int)(CLOSE_BUTTON_PADDING * density + .5f);

		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
		buttonParams.rightMargin = buttonPadding / 2;
		// The top margin of container height minus padding sets the button's top edge padding
		// pixels above the ad's bottom. At density 2.0 with a 100 px container, the top is 72 px
		// and the bottom is 72 + 64 = 136 px, which matches mFloatingHeight.
		buttonParams.topMargin = mContainerRealSize.getHeight() - buttonPadding;
		// The ad view must carry AD_VIEW_ID in the same holder for this right alignment to
		// resolve.
		buttonParams.addRule(RelativeLayout.ALIGN_RIGHT, AD_VIEW_ID);
		
		ImageButton adCloseButton = super.getCloseButton();
		adCloseButton.setLayoutParams(buttonParams);
		
		return adCloseButton;
	}
	
	@Override
	public RelativeLayout getAdHolderLayout() {
		RelativeLayout holder = new RelativeLayout(mContext);
		
		// The floating height exceeds the container height so the overhanging lower part of the
		// button stays inside the holder.
		RelativeLayout.LayoutParams holderParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, mFloatingHeight);
		holderParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		holderParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		holder.setLayoutParams(holderParams);
		
		return holder;
	}

	@Override
	public RelativeLayout.LayoutParams getAdContainerParams() {
		RelativeLayout.LayoutParams holderParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		holderParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Pinning the ad to the holder's top leaves the extra floating height below it for the
		// close button.
		holderParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		return holderParams;
	}

	@Override
	public AnimationProperties.AnimType getBannerAnimationType() {
		return AnimationProperties.AnimType.ANIMATION_TOAST_DOWN;
	}

	@Override
	public Animation getCloseButtonAnimation(Long delay) {
		// The caller's delay takes the place of ANIMATION_DURATION for the button's first downward
		// slide.
		return mAnimFactory.createAnimation(new AnimationProperties(delay, AnimationProperties.AnimType.ANIMATION_VERTICAL_DOWN), AnimationFactory.ORDER_NEXT);
	}

	@Override
	public Animation getAppearAnimation() {
		return mAnimFactory.createAnimation(new AnimationProperties(ANIMATION_DURATION, AnimationProperties.AnimType.ANIMATION_VERTICAL_DOWN), AnimationFactory.ORDER_NEXT);
	}

	@Override
	public Animation getDisappearAnimation() {
		return mAnimFactory.createAnimation(new AnimationProperties(ANIMATION_DURATION, AnimationProperties.AnimType.ANIMATION_VERTICAL_UP), AnimationFactory.ORDER_ACTIVE);
	}

	@Override
	public void onDismiss() {
		// Only the spacer is hidden; the wrapper stays attached as a list header.
		mPlaceholder.setVisibility(View.GONE);
	}

}
