package com.norlenia.request;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HTTPBannerLoader extends HTTPLoader {
    private boolean byUrl = false;

    public HTTPBannerLoader(Context context, String request) {
        super(context, request);
    }

    @Deprecated
    public HTTPBannerLoader(Context context, String request, boolean byUrl) {
        super(context, request);
        this.byUrl = byUrl;
    }

    /**
     * The report body is built on this thread before the banner request starts. Only its POST runs
     * on a separate thread, and only when a report is due.
     */
    public Response loadBanners() {
        new ReportAppsSender(context).sendReport();
        if (byUrl)
            return loadByUrl();
        else
            return loadJson();
    }

    /**
     * Returns null when the request fails or answers with anything but 200. It also returns null
     * when the body is not valid JSON.
     */
    private Response loadJson() {
        String json = super.executeGet();
        if (json != null) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException e) {
                return null;
            }
            return Response.parseInstance(jsonObject);
        }
        return null;
    }

    /**
     * The whole response body becomes the markup of a single banner. Display time and refresh time
     * are both fixed at 60000 ms, which is 60 s.
     */
    private Response loadByUrl() {
        String markup = super.executeGet();
        if (markup == null) {
            return null;
        }
        Banner banner = new Banner();
        banner.setSource(markup);
        banner.setInnerOpen(true);
        banner.setDurationTime(60000L);
        // Markup containing scripts is treated as MRAID. Plain markup is treated as HTML, and its
        // action comes from an embedded marker.
        if (markup.contains("<script") || markup.contains("function(")) {
            banner.setApi(Banner.API.MRAID);
        } else {
            banner.setApi(Banner.API.HTML);
            String marker = "-- __REDIRECT__";
            if (markup.contains(marker)){
                // The text between the marker and "__ --" names the action, so "--
                // __REDIRECT__MAIL__ --" gives "MAIL". Names not listed below leave the action
                // null, and so does a marker with no "__ --" after it.
                int start = markup.indexOf(marker) + marker.length();
                int end = markup.indexOf("__ --", start);
                String actionName = end < 0 ? "" : markup.substring(start, end);
                if(actionName.equals("MAIL"))
                    banner.setActionType(Banner.ACTION.SEND_MAIL);
                else if(actionName.equals("TEL"))
                    banner.setActionType(Banner.ACTION.MAKE_CALL);
                else if(actionName.equals("SMS"))
                    banner.setActionType(Banner.ACTION.SEND_SMS);
                else if(actionName.equals("URL"))
                    banner.setActionType(Banner.ACTION.OPEN_URL);
                else if(actionName.equals("VIDEO"))
                    banner.setActionType(Banner.ACTION.VIDEO_PLAY);
                else if(actionName.equals("IMG"))
                    banner.setActionType(Banner.ACTION.STORE_PICTURE);
                else if(actionName.equals("AUDIO"))
                    banner.setActionType(Banner.ACTION.AUDIO_PLAY);
                else if(actionName.equals("MAP"))
                    banner.setActionType(Banner.ACTION.OPEN_MAP);
            }
        }
        Response response = new Response();
        response.setRefreshTime(60000L);
        ArrayList<Banner> list = new ArrayList<>(1);
        list.add(banner);
        response.setBanners(list);
        return response;
    }
}
