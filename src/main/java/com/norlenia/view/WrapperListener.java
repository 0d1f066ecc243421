/*
 * Callbacks a wrapping view gets about its banner's animation and showable state.
 */
package com.norlenia.view;

/**
 * A view that wraps a banner container and decides how it shows.
 */
public interface WrapperListener {

    void onMadAnimationStart();

    void onShowableChanged(boolean isShowable);
}
