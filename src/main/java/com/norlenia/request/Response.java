/*
 * Builds a Response from a server JSON object: it reads the refresh time, converts it from seconds
 * to milliseconds, and parses the "banners" array into Banner objects. Banners without their own
 * duration get an even share of the refresh time. A null object, a missing "banners" field or any
 * JSONException yields null, and the raw JSON is logged.
 */
package com.norlenia.request;

import com.norlenia.utils.Log;
import com.norlenia.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Response implements Serializable {
    private static final String TAG = "NORLENIA:Response";

    private static final String FIELD_BANNERS = "banners";
    private static final String FIELD_REFRESH_TIME = "refresh_time";

    public static final long DEFAULT_REFRESH_TIME = 60;

    private List<Banner> mBanners;
    private Long mRefreshTime;

    public static Response parseInstance(JSONObject json) {
        Response response = null;
        if (json == null) {
            Log.error_(TAG, "JSON is null");
            return null;
        }

        // The value is treated as seconds and multiplied to milliseconds. For example,
        // refresh_time 30 gives 30000, and an absent field gives 60 * 1000 = 60000.
        long refreshTime = Utils.extractLong(json, FIELD_REFRESH_TIME, DEFAULT_REFRESH_TIME) * 1000;

        if (json.has(FIELD_BANNERS)) {

            List<Banner> items;

            try {
                JSONArray jsonArray = json.getJSONArray(FIELD_BANNERS);
                items = parseBannerArray(jsonArray, refreshTime);
            } catch (JSONException e) {
                Log.warning(TAG, "Error during parse server's response: " + e.getMessage());
                Log.error_(TAG, json.toString());
                // A single malformed entry, or a "banners" value that is not an array, discards
                // the whole response rather than returning only part of it.
                return null;
            }

            response = new Response();
            response.setBanners(items);
            response.setRefreshTime(refreshTime);
        } else {
            Log.error_(TAG, "JSON hasn't 'banners' field.");
            Log.error_(TAG, json.toString());
        }

        return response;
    }

    /**
     * The divisor is the total entry count, including entries that Banner.parseInstance rejects.
     * With a refreshTime of 60000 and 3 entries, each banner without a duration gets 20000. An
     * empty array skips the loop, so no division by zero occurs.
     */
    private static List<Banner> parseBannerArray(JSONArray jsonArray, long refreshTime) throws JSONException {
        int nrOfBanners = jsonArray.length();
        List<Banner> banners = new ArrayList<Banner>(nrOfBanners);
        for (int i = 0; i < nrOfBanners; i++) {
            Banner banner = Banner.parseInstance(jsonArray.getJSONObject(i));
            if (banner != null) {
                // Banners without their own duration share the refresh time evenly
                if (banner.getDurationTime() == null) {
                    banner.setDurationTime(refreshTime / nrOfBanners);
                }
                banners.add(banner);
            }
        }
        return banners;
    }

    public List<Banner> getBanners() {
        return mBanners;
    }

    public void setBanners(List<Banner> banners) {
        this.mBanners = banners;
    }

    public Long getRefreshTime() {
        return mRefreshTime;
    }

    public void setRefreshTime(Long refreshTime) {
        this.mRefreshTime = refreshTime;
    }

}
