/*
 * Builds the slide or fade animations for swapping two banner views of a fixed size. Each exchange
 * asks it twice, once for the active view leaving and once for the next view arriving. Offsets
 * come from the order and direction constants.
 */
package com.norlenia.view.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.norlenia.ads.Dimension;

public class AnimationFactory {
    /**
     * Distance of one full slide: the height for vertical types, the width for horizontal ones.
     */
    private final Dimension size;
    public static final int ORDER_NEXT = -1;
    public static final int ORDER_ACTIVE = 0;
    /**
     * Normal direction reuses -1, so order times sequence is 1 for the next view and 0 for the
     * active one.
     */
    public static final int SEQUENCE_NORMAL = ORDER_NEXT;
    public static final int SEQUENCE_REVERSED = 1;

    public AnimationFactory(Dimension dimension) {
        this.size = dimension;
    }

    public Animation createAnimation(AnimationProperties properties, int order) {

        Animation anim = null;
        switch (properties.type) {
            case ANIMATION_HORIZONTAL_LEFT:
                anim = createHorAnimation(order, SEQUENCE_NORMAL);
                break;
            case ANIMATION_HORIZONTAL_RIGHT:
                anim = createHorAnimation(order, SEQUENCE_REVERSED);
                break;
            case ANIMATION_VERTICAL_UP:
                anim = createVerAnimation(order, SEQUENCE_NORMAL);
                break;
            case ANIMATION_VERTICAL_DOWN:
                anim = createVerAnimation(order, SEQUENCE_REVERSED);
                break;
            case ANIMATION_TOAST_DOWN:
                anim = createToastDownAnimation(order,anim);
                break;
            case ANIMATION_TOAST_UP:
                anim = createToastUpAnimation(order,anim);
                break;
            default:
                break;
        }

        // A toast type with an order other than the two constants yields null here.
        if (anim == null)
            return null;

        // Keeps the end transform after finishing, so the leaving view stays shifted or faded
        // until the layout clears its animation.
        anim.setFillAfter(true);
        anim.setDuration(properties.duration);
        return anim;
    }
    private Animation createVerAnimation(int order, int sequence){
        // With height 50 and normal sequence, active goes from 0 to -50 (up and out) and next goes
        // from 50 to 0 (up into place); reversed gives 0 to 50 and -50 to 0.
        float fromY = order * sequence * size.getHeight();
        float toY = fromY + sequence * size.getHeight();
        return new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, fromY, Animation.ABSOLUTE, toY);
    }
    private Animation createHorAnimation(int order, int sequence){
        float fromX = order * sequence * size.getWidth();
        float toX = fromX + sequence * size.getWidth();
        return new TranslateAnimation(Animation.ABSOLUTE, fromX, Animation.ABSOLUTE, toX, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
    }

    /**
     * Only the arriving view slides, in from below; the leaving view fades out in place.
     */
    private Animation createToastUpAnimation(int order, Animation animation) {
        switch (order) {
            case ORDER_NEXT:
                animation = createVerAnimation(order, SEQUENCE_NORMAL);
                break;
            case ORDER_ACTIVE:
                animation = new AlphaAnimation(1.0f, 0.0f);
                break;
        }
        return animation;
    }

    /**
     * Mirror of the toast-up case: the arriving view slides down from above.
     */
    private Animation createToastDownAnimation(int order, Animation animation) {
        switch (order) {
            case ORDER_NEXT:
                animation = createVerAnimation(order, SEQUENCE_REVERSED);
                break;
            case ORDER_ACTIVE:
                animation = new AlphaAnimation(1.0f, 0.0f);
                break;
        }
        return animation;
    }
}
