package com.norlenia.request;

import com.norlenia.utils.Log;
import com.norlenia.utils.Utils;

import java.io.Serializable;

import org.json.JSONObject;

public class Banner implements Serializable {
    private static final String TAG = "NORLENIA:Banner";

    public static final class API {
        public static final String MRAID = "mraid";
        public static final String HTML = "html";
        public static final String HTMLTAGS = "htmltags";
        public static final String VENDOR = "vendor";
    }

    public static class ACTION {
        public static final String INSTALL_APP = "install_app";
        public static final String OPEN_URL = "open_url";
        public static final String VIDEO_PLAY = "play_video";
        public static final String AUDIO_PLAY = "play_audio";
        public static final String OPEN_MAP = "open_map";
        public static final String MAKE_CALL = "make_call";
        public static final String SEND_MAIL = "send_mail";
        public static final String SEND_SMS = "send_sms";
        public static final String STORE_PICTURE = "store_picture";
        public static final String CREATE_EVENT = "create_event";
        public static final String UNDEFINED = "undefined";
    }

    public static final String BANNER_STANDARD = "standard";
    public static final String BANNER_INTERSTITIAL = "interstitial";
    public static final String BANNER_FLOATING = "floating";
    public static final String BANNER_VAST_2 = "vast_2_0";

    private static final String FIELD_ACTION = "action_type";
    private static final String FIELD_API = "api";
    private static final String FIELD_INNER = "inner_open";
    private static final String FIELD_SOURCE = "src";
    private static final String FIELD_DURATION = "duration_time";

    /**
     * Returns null when "src" is absent, so callers must skip null entries. A missing action
     * defaults to undefined and a missing api to htmltags. inner_open and duration stay null when
     * absent.
     */
    public static Banner parseInstance(JSONObject object) {
        String src = Utils.extractString(object, FIELD_SOURCE, null);
        if (src == null) {
            return null;
        }
        String action_type = Utils.extractString(object, FIELD_ACTION, ACTION.UNDEFINED);
        String api = Utils.extractString(object, FIELD_API, API.HTMLTAGS);
        Boolean inner_open = Utils.extractBoolean(object, FIELD_INNER, null);
        Long duration_time = Utils.extractLong(object, FIELD_DURATION, null);
        // The feed gives seconds, so 30 becomes 30000. A null duration stays null, which keeps "no
        // duration" apart from zero.
        if (duration_time != null) {
            // Store duration in milliseconds
            duration_time *= 1000;
        }
        Banner banner = new Banner();
        banner.setActionType(action_type);
        banner.setApi(api);
        banner.setInnerOpen(inner_open);
        banner.setSource(src);
        banner.setDurationTime(duration_time);
        return banner;
    }

    private String mActionType;
    private String mApi;
    private Boolean mInnerOpen;
    private String mSource;
    private Long mDurationTime;

    public String getActionType() {
        return mActionType;
    }
    public void setActionType(String mActionType) {
        this.mActionType = mActionType;
    }
    public String getApi() {
        return mApi;
    }
    public void setApi(String mApi) {
        this.mApi = mApi;
    }
    public Boolean isInnerOpen() {
        return mInnerOpen;
    }
    public void setInnerOpen(Boolean mInnerOpen) {
        this.mInnerOpen = mInnerOpen;
    }
    public String getSource() {
        return mSource;
    }
    public void setSource(String mSource) {
        this.mSource = mSource;
    }
    public Long getDurationTime() {
        return mDurationTime;
    }
    public void setDurationTime(Long mDurationTime) {
        this.mDurationTime = mDurationTime;
    }

    /**
     * Returns a full HTML document and also rewrites mApi. Both html and htmltags end up as
     * htmltags. Any other value, including null, becomes mraid, and the action is reset to
     * undefined. A second call leaves the api as it is.
     */
    public String wrap() {
        try {
            if (mApi != null && (mApi.equals(Banner.API.HTMLTAGS) || mApi.equals(Banner.API.HTML))) {
                mApi = Banner.API.HTMLTAGS;
                return BannerWrapper.wrapHtml(mSource);
            } else {
                mApi = Banner.API.MRAID;
                mActionType = Banner.ACTION.UNDEFINED;
                return BannerWrapper.wrapRich(mSource);
            }
        } catch (Error e) {
            // Only an Error is caught here. It is logged and an empty page is returned, so the
            // caller still gets a document to display.
            Log.error(TAG, "Serious error occured: " + e.getClass().getSimpleName() + " - " + e.getMessage() + ", empty banner will shown...");
        }
        // This is reached only after an Error. Exceptions from wrapping propagate to the caller.
        return "<html><head></head><body></body></html>";
    }
}
