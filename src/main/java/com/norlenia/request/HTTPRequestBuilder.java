package com.norlenia.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Appends URL-encoded name=value pairs to the start part, joined by '&'. No separator goes before
 * the first pair, so the start must already end with '?' or '&'.
 */
public class HTTPRequestBuilder {
    private static final String CHARSET = "utf-8";

    private static final int APPROXIMATE_REQUEST_LENGTH = 700;

    private final StringBuilder mBuilder;
    private boolean mEmpty = true;

    public HTTPRequestBuilder(String startUrlPart) {
        mBuilder = new StringBuilder(APPROXIMATE_REQUEST_LENGTH).append(startUrlPart);
    }

    /**
     * Values are trimmed, and null or blank values are skipped. For example, add("a", " x y ")
     * then add("b", 2) gives "a=x+y&b=2".
     */
    public HTTPRequestBuilder add(String paramName, Object paramValue) throws UnsupportedEncodingException {
        if (paramValue == null) {
            return this;
        }
        String value = paramValue.toString().trim();
        if (value.length() == 0) {
            return this;
        }

        paramName = URLEncoder.encode(paramName, CHARSET);
        value = URLEncoder.encode(value, CHARSET);

        if (!mEmpty) {
            mBuilder.append("&");
        }
        else {
            mEmpty = false;
        }

        mBuilder.append(paramName).append("=").append(value);
        return this;
    }

    public String build() {
        return mBuilder.toString();
    }
}
