/*
 * Places the floating ad at the bottom. The spacer wrapper is added as a list footer, and the
 * holder and ad view both anchor to the bottom of their parent. The close button is aligned to the
 * ad view's right edge through the shared ad view id. Appearing slides the holder up and
 * disappearing slides it down, both over ANIMATION_DURATION.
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
import com.norlenia.view.animation.AnimationFactory;
import com.norlenia.view.animation.AnimationProperties;

public class FootFloatingController extends FloatingController {

	public FootFloatingController(Context context, Dimension containerSize) {
		super(context, containerSize);
	}

	@Override
	public void addPlaceholder(ListView listView) {
		super.addPlaceholder(listView);
		
		// The parent check keeps a repeated call from adding the same wrapper as a second footer.
		// The placeholder is still made visible on every call, which undoes an earlier onDismiss.
		if (mOwner != null && mPlaceholderWrapper.getParent() == null) {
			mOwner.addFooterView(mPlaceholderWrapper);
			mOwner.setFooterDividersEnabled(false);
		}
		
		mPlaceholder.setVisibility(View.VISIBLE);
	}
	
	@Override
	public ImageButton getCloseButton() {
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(mButtonSize, mButtonSize);
		// The right margin is half the padding, so 28 px of padding gives 14 px.
		buttonParams.rightMargin = mButtonPadding / 2;
		// The button lines up with the view whose id is AD_VIEW_ID, so the ad view must carry that
		// id inside the same holder.
		buttonParams.addRule(RelativeLayout.ALIGN_RIGHT, AD_VIEW_ID);
		
		ImageButton adCloseButton = super.getCloseButton();
		adCloseButton.setLayoutParams(buttonParams);
		
		return adCloseButton;
	}

	@Override
	public RelativeLayout getAdHolderLayout() {
		RelativeLayout holder = new RelativeLayout(mContext);
		
		// The holder uses the floating height rather than the container height, leaving room for
		// the button above the ad.
		RelativeLayout.LayoutParams holderParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, mFloatingHeight);
		holderParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		holderParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		holder.setLayoutParams(holderParams);
		
		return holder;
	}

	@Override
	public RelativeLayout.LayoutParams getAdContainerParams() {
		RelativeLayout.LayoutParams holderParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		holderParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Pinning the ad to the holder's bottom leaves the extra floating height above it free for
		// the close button.
		holderParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		return holderParams;
	}

	@Override
	public AnimationProperties.AnimType getBannerAnimationType() {		
		return AnimationProperties.AnimType.ANIMATION_TOAST_UP;
	}

	@Override
	public Animation getCloseButtonAnimation(Long delay) {
		// The caller's delay is passed straight into the animation properties in place of the
		// fixed ANIMATION_DURATION.
		return mAnimFactory.createAnimation(new AnimationProperties(delay, AnimationProperties.AnimType.ANIMATION_VERTICAL_UP), AnimationFactory.ORDER_NEXT);
	}

	@Override
	public Animation getAppearAnimation() {
		return mAnimFactory.createAnimation(new AnimationProperties(ANIMATION_DURATION, AnimationProperties.AnimType.ANIMATION_VERTICAL_UP), AnimationFactory.ORDER_NEXT);
	}

	@Override
	public Animation getDisappearAnimation() {
		return mAnimFactory.createAnimation(new AnimationProperties(ANIMATION_DURATION, AnimationProperties.AnimType.ANIMATION_VERTICAL_DOWN), AnimationFactory.ORDER_ACTIVE);
	}
	
	@Override
	public void onDismiss() {
		// Only the spacer is hidden; the wrapper stays in the list as a footer.
		mPlaceholder.setVisibility(View.GONE);
	}

}
