/*
 * The value that AdStaticView.AdListener.onGetResponse receives.
 */
package com.norlenia.ads;

/**
 * Outcome of a banner request, as told to the listeners.
 */
public enum AdResponseStatus {
    RESPONSE_OK, RESPONSE_EMPTY, RESPONSE_ERROR
}
