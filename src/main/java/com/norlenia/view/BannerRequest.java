/*
 * The contract a banner view relies on: subclasses build the request URL for a placement, size,
 * banner count, format and test flag, and hold the location settings.
 */
package com.norlenia.view;

import android.content.Context;
import android.location.Location;

import com.norlenia.ads.Dimension;

/**
 * What a banner view needs of its request: the request URL and the location settings.
 */
public abstract class BannerRequest {

    protected abstract String createHTTPrequest(Context context, Dimension dimension, String placementId, int bannerCount, String format, boolean forTest);

    public abstract void setGps(Location gps);

    public abstract boolean isLocationEnabled();
}
