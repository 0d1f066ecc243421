/*
 * Collects banner display settings for a view, either read from XML layout attributes or set
 * through setters, and turns them into an ad request string. The AttributeSet constructor creates
 * a default request and fills in space id, test mode, size, autoload and url. getHttpRequestString
 * then hands size, space id, number, format and test mode to that request object. The no-argument
 * constructor leaves the request null, so setAdRequest must be called before getHttpRequestString.
 * Animation type and duration are only stored and clamped here.
 */
package com.norlenia.view;

import android.content.Context;
import android.util.AttributeSet;

import com.norlenia.ads.AdRequest;
import com.norlenia.ads.Dimension;
import com.norlenia.location.AbstractLocationManager;
import com.norlenia.utils.Log;
import com.norlenia.view.animation.AnimationProperties;

public class Options {

    private static final String TAG = "NORLENIA:Options";
    private static final String XML_SPACE_ID = "space_id";
    private static final String XML_TESTMODE = "testmode";
    private static final String XML_DIMENSION = "dimension";
    private static final String XML_WIDTH = "mad_width";
    private static final String XML_HEIGHT = "mad_height";
    private static final String XML_URL = "mad_url";
    private static final String XML_AUTOLOAD = "autoload";
    /**
     * Starting duration in milliseconds, used until setAnimationDuration changes it.
     */
    private static final long DEFAULT_ANIMATION_DURATION = 1000L;
    /**
     * Upper clamp for setAnimationDuration; larger values are cut down to this.
     */
    private static final long DEFAULT_MAX_ANIMATION_DURATION = 5000L;
    public static final boolean DEFAULT_TEST_MODE = false;
    public static final boolean DEFAULT_AUTOLOAD = false;

    private boolean testmode = DEFAULT_TEST_MODE;
    private boolean autoload = DEFAULT_AUTOLOAD;
    private String url = null;

    //REQUEST PROPERTY
    private BannerRequest mRequest;
    private String spaceId = null;
    /**
     * Sent as the format argument of the HTTP request unless setFormat replaces it.
     */
    private String format = "standard";
    private Dimension bannerDimension = null, containerDimension = null;
    private int w = 0;
    private int h = 0;
    /**
     * Passed to createHTTPrequest as the number argument; starts at 1.
     */
    private int number = 1;

    //ANIMATION
    private Long animationDuration = DEFAULT_ANIMATION_DURATION;
    /**
     * Stays null until setAnimationType is called.
     */
    private AnimationProperties.AnimType animationType = null;

    public Options() {
    }

    public Options(AttributeSet attrs) {
        // The request starts from default Builder settings; only the attributes below come from
        // XML.
        mRequest = new AdRequest.Builder().getRequest();
        // dim starts at 0x0 and is the same object as bannerDimension, so mad_width and mad_height
        // written into it change the banner size directly; a zero side counts as unset. Example:
        // mad_width=320 then mad_height=50 yields 320x50, and a dimension attribute after them
        // throws.
        Dimension dim = new Dimension(0, 0);
        bannerDimension = dim;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (attrs.getAttributeName(i).equals(XML_SPACE_ID)) {
                spaceId = attrs.getAttributeValue(i);
                Log.info_(TAG, "XML: SpaceID = " + spaceId);
            } else if (attrs.getAttributeName(i).equals(XML_TESTMODE)) {
                testmode = attrs.getAttributeBooleanValue(i, DEFAULT_TEST_MODE);
                Log.info_(TAG, "XML: Testmode = " + testmode);
            } else if (attrs.getAttributeName(i).equals(XML_DIMENSION)) {
                // "dimension" is rejected when a custom side is already nonzero.
                if (dim.getWidth() != 0 || dim.getHeight() != 0) {
                    throw new IllegalArgumentException(getDimensionError());
                }
                // dim now refers to the parsed result, so bannerDimension is reassigned to keep
                // both on the same instance for any later mad_width or mad_height.
                dim = Dimension.parseDimension(attrs.getAttributeValue(i));
                Log.info_(TAG, "XML: Dimension = " + dim);
                bannerDimension = dim;
            } else if (attrs.getAttributeName(i).equals(XML_WIDTH)) {
                int width = attrs.getAttributeIntValue(i, 0);
                // A second nonzero width throws, whether it came from a parsed dimension or a
                // repeated mad_width; a width of 0 never blocks a later one.
                if (dim.getWidth() != 0) {
                    throw new IllegalArgumentException(getDimensionError());
                }
                dim.setWidth(width);
                Log.info_(TAG, "XML: Custom W = " + width);
            } else if (attrs.getAttributeName(i).equals(XML_HEIGHT)) {
                int height = attrs.getAttributeIntValue(i, 0);
                if (dim.getHeight() != 0) {
                    throw new IllegalArgumentException(getDimensionError());
                }
                dim.setHeigth(height);
                Log.info_(TAG, "XML: Custom H = " + height);
            } else {
                // Autoload and url are checked independently; any other attribute name is ignored.
                if (attrs.getAttributeName(i).equals(XML_AUTOLOAD)) {
                    autoload = attrs.getAttributeBooleanValue(i, DEFAULT_AUTOLOAD);
                }
                if (attrs.getAttributeName(i).equals(XML_URL)) {
                    url = attrs.getAttributeValue(i);
                }
            }
        }
    }

    private String getDimensionError() {
        return "You should use '"+ XML_DIMENSION +"' OR '"+ XML_WIDTH +"' with '"+ XML_HEIGHT +"' to" +
                "specify banner size!";
    }

    /**
     * Builds the query from the field values at call time, so setter changes made earlier are
     * included. When the request has location enabled, the current location is stored into it
     * first.
     */
    public String getHttpRequestString(Context context) {
        if (mRequest.isLocationEnabled())
            mRequest.setGps(AbstractLocationManager.getLocation(context));
        return mRequest.createHTTPrequest(context, getBannerDimension(), getP(), getNumber(), getFormat(), isTestmode());
    }

    public boolean isTestmode() {
        return testmode;
    }

    public void setTestmode(boolean testmode) {
        this.testmode = testmode;
    }

    public boolean isAutoload() {
        return autoload;
    }

    public void setAutoload(boolean autoload) {
        this.autoload = autoload;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns the space id; setP writes the same field.
     */
    public String getP() {
        return spaceId;
    }

    public void setP(String p) {
        this.spaceId = p;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public Dimension getBannerDimension() {
        return bannerDimension;
    }

    public void setBannerDimension(Dimension bannerDimension) {
        this.bannerDimension = bannerDimension;
    }

    public Dimension getContainerDimension() {
        return containerDimension;
    }

    public void setContainerDimension(Dimension containerDimension) {
        this.containerDimension = containerDimension;
    }

    /**
     * Separate from bannerDimension; XML never sets them.
     */
    public int getW() {
        return w;
    }

    public void setW(int w) {
        this.w = w;
    }

    public int getH() {
        return h;
    }

    public void setH(int h) {
        this.h = h;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public AnimationProperties.AnimType getAnimationType() {
        return animationType;
    }

    public void setAnimationType(AnimationProperties.AnimType animationType) {
        this.animationType = animationType;
    }

    public Long getAnimationDuration() {
        return animationDuration;
    }

    /**
     * Clamps the value into 1 to 5000 ms: 0 becomes 1, 8000 becomes 5000, 1500 is kept. A null
     * argument throws NullPointerException at the first comparison because of unboxing.
     */
    public void setAnimationDuration(Long animationDuration) {
        Log.info_(TAG, "New animation duration applied: " + animationDuration);

        if (animationDuration < 1) {
            animationDuration = 1L;
            Log.info_(TAG, "Animation duration is lesser than 1ms, set as" + animationDuration);
        }
        if (animationDuration > DEFAULT_MAX_ANIMATION_DURATION) {
            animationDuration = DEFAULT_MAX_ANIMATION_DURATION;
            Log.info_(TAG, "Animation duration is greater than 5000ms, set as" + animationDuration);
        }
        this.animationDuration = animationDuration;
    }

    /**
     * Both request accessors lock on this Options instance.
     */
    public synchronized BannerRequest getAdRequest() {
        return mRequest;
    }

    public synchronized void setAdRequest(BannerRequest request) {
        this.mRequest = request;
    }
}
