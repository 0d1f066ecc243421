/*
 * Loads a banner's HTML into the WebView and exposes Bridge to its script. Each bridge command
 * moves to the main thread, is dropped unless mListening is set, and is reported to the
 * OrmmaViewListener before it runs. mState goes from loading to default when the page finishes, to
 * expanded or resized when moveOverContent lifts the ad over the activity's content, and back in
 * collapse; setState fires each change to the script. Links and video need a prior touch, and
 * anything opened over the app sets mAdOpened, so regaining window focus reports onAdClosed.
 * stopAllListners silences all of this until the next load.
 */
package com.norlenia.ormma;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.norlenia.ads.AdStaticView;
import com.norlenia.ads.Dimension;
import com.norlenia.request.Banner;
import com.norlenia.utils.DeviceUtils;
import com.norlenia.utils.Log;

/**
 * WebView that shows one banner and serves the MRAID bridge script of rich banners.
 */
public class OrmmaView extends WebView {
    private static final String TAG = "NORLENIA:OrmmaView";

    /** Name under which the bridge is seen by the script (see mraid.js). */
    private static final String BRIDGE_NAME = "OrmmaBridge";

    /**
     * These strings go to the script unchanged, through Bridge.getState and the stateChange event.
     */
    private static final String STATE_LOADING = "loading";
    private static final String STATE_DEFAULT = "default";
    private static final String STATE_EXPANDED = "expanded";
    private static final String STATE_RESIZED = "resized";
    private static final String STATE_HIDDEN = "hidden";

    /**
     * Pauses every video and audio element on the page, without the ad's script taking part.
     */
    private static final String PAUSE_MEDIA_SCRIPT =
            "(function(){var m=document.querySelectorAll('video,audio');for(var i=0;i<m.length;i++){m[i].pause();}})()";

    /** Actions OrmmaActionHandler runs, handed to it by name. */
    public enum ACTION {
        /**
         * The constant's name() is sent as the "action" extra, so renaming a constant changes what
         * the handler receives.
         */
        PLAY_AUDIO, PLAY_VIDEO
    }

    /** Events of the banner's rich-media life. */
    public interface OrmmaViewListener {
        void onReady();

        void onResize();

        void onExpand();

        void onResizeClose();

        void onExpandClose();

        /** Asked before an event goes to the script; false drops the event. */
        boolean onEventFired();

        /** Told of each command the script sends. */
        void handleRequest(String action);
    }

    public interface CustomCloseChangeListener {
        /** True when the ad draws its own close control. */
        void onCustomCloseChanged(boolean useCustomClose);
    }

    /** The shown banner; OrmmaRedirectManager reads its api, action and inner flag. */
    Banner mCurrentBanner;

    /** The object the script calls. */
    final Bridge mBridge = new Bridge();

    /**
     * Used by onMain to run work on the main thread when called from the JavaScript or redirect
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private AdStaticView.AdListener mListener;
    private OrmmaViewListener mOrmmaListener;
    private CustomCloseChangeListener mCustomCloseListener;

    private volatile boolean mUserActionPerformed = false;
    private volatile boolean mListening = true;
    private volatile String mState = STATE_LOADING;
    private boolean mInterstitial = false;
    /**
     * Makes onPageFinished act once per load, ignoring further finished pages until load sets it
     * again.
     */
    private boolean mPageLoading = false;
    /**
     * Set on the main thread by onAdOpened and cleared by onWindowFocusChanged, so onAdClosed is
     * reported once per opening.
     */
    private boolean mAdOpened = false;

    /** Holds the ad's place in its slot while it is expanded or resized. */
    private View mPlaceholder;
    /**
     * Kept so that collapse can give the ad back its layout in the slot.
     */
    private ViewGroup.LayoutParams mSlotParams;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public OrmmaView(Context context) {
        super(context);
        // JavaScript must be on for the bridge script to run; from API 17 on,
        // addJavascriptInterface exposes only methods marked @JavascriptInterface.
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(mBridge, BRIDGE_NAME);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
    }

    public void loadBanner(Banner banner) {
        load(banner, false);
    }

    public void loadInterstitialBanner(Banner banner) {
        load(banner, true);
    }

    private void load(Banner banner, boolean interstitial) {
        mCurrentBanner = banner;
        mInterstitial = interstitial;
        // Every load resets the per-banner state: listening again after stopAllListners, state
        // loading, and a page expected to finish.
        mListening = true;
        mState = STATE_LOADING;
        mPageLoading = true;
        // A null base url makes the WebView load the wrapped markup as about:blank.
        loadDataWithBaseURL(null, banner.wrap(), "text/html", "UTF-8", null);
    }

    public void setListener(AdStaticView.AdListener listener) {
        mListener = listener;
    }

    public void setOrmmaListener(OrmmaViewListener listener) {
        mOrmmaListener = listener;
    }

    public void clearOrmmaListener() {
        mOrmmaListener = null;
    }

    public void setCustomCloseChangeListener(CustomCloseChangeListener listener) {
        mCustomCloseListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A link followed after this counts as the user's tap.
        mUserActionPerformed = true;
        return super.onTouchEvent(event);
    }

    public void resetUserActionPerformed() {
        mUserActionPerformed = false;
    }

    /**
     * A link of the banner was followed (OrmmaWebViewClient) or opened by the script. Only a
     * user's touch before it lets it open; the link is then resolved off the main thread.
     */
    void onLinkClicked(final String url) {
        if (!mUserActionPerformed || mCurrentBanner == null || !mListening) {
            Log.warning(TAG, "Link without user action ignored: " + url);
            return;
        }
        // The flag is cleared before the link runs, so one touch lets one link through and the
        // next link needs a new touch.
        mUserActionPerformed = false;
        onMain(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onClick();
                }
            }
        });
        new Thread("NORLENIA Redirect Thread") {
            @Override
            public void run() {
                new OrmmaRedirectManager(OrmmaView.this, url).manageLink(true, true, true);
            }
        }.start();
    }

    /** The page of the loaded banner has finished (OrmmaWebViewClient). */
    void onPageFinished() {
        if (!mPageLoading) {
            return;
        }
        mPageLoading = false;
        // The state turns default before the ready event fires, so a script that asks getState in
        // its ready handler is told default.
        mState = STATE_DEFAULT;
        // The AdListener hears onReady from the controller when the banner is shown.
        if (mListening && mOrmmaListener != null) {
            mOrmmaListener.onReady();
        }
        fireEvent("ready", null);
    }

    /**
     * Opens the url in its own app when OrmmaURLHandler knows it, else in the in-app browser
     * (inner true or null) or outside, in any app (anyApp) or the device browser.
     */
    public void open(final String url, final boolean back, final boolean forward, final boolean refresh,
                     final Boolean inner, final boolean anyApp) {
        // onAdOpened runs or is queued first, so the listener hears it before anything opens.
        onAdOpened();
        onMain(new Runnable() {
            @Override
            public void run() {
                Context context = getContext();
                // When handleURL returns true, nothing else is opened.
                if (OrmmaURLHandler.handleURL(url, context)) {
                    return;
                }
                // A null inner short-circuits before unboxing, so null means the in-app browser
                // without a NullPointerException.
                if (inner == null || inner) {
                    OrmmaURLHandler.openInternal(context, url, back, forward, refresh);
                } else if (anyApp) {
                    OrmmaURLHandler.openExternal(context, url);
                } else {
                    OrmmaURLHandler.openExternalWithoutChoice(context, url);
                }
            }
        });
    }

    public void playAudio(String url, boolean loop, boolean showControls) {
        play(ACTION.PLAY_AUDIO, url, new OrmmaController.PlayerProperties(loop, showControls));
    }

    public void playVideo(String url) {
        // Video always plays once, with controls; only audio takes loop and controls from the
        // caller.
        play(ACTION.PLAY_VIDEO, url, new OrmmaController.PlayerProperties(false, true));
    }

    private void play(final ACTION action, final String url, final OrmmaController.PlayerProperties properties) {
        onAdOpened();
        onMain(new Runnable() {
            @Override
            public void run() {
                Context context = getContext();
                Intent intent = new Intent(context, OrmmaActionHandler.class);
                intent.putExtra("action", action.name());
                intent.putExtra("player_properties", properties);
                intent.putExtra("expand_url", url);
                if (!(context instanceof Activity)) {
                    // Starting an activity from a context that is not an Activity needs
                    // FLAG_ACTIVITY_NEW_TASK, otherwise Android throws.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
        });
    }

    /** The ad opens something over the app; onAdClosed follows when the user is back. */
    public void onAdOpened() {
        onMain(new Runnable() {
            @Override
            public void run() {
                mAdOpened = true;
                if (mListener != null) {
                    mListener.onAdOpened();
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Only regaining focus after an opening counts; losing focus, or regaining it at any other
        // time, reports nothing.
        if (hasWindowFocus && mAdOpened) {
            mAdOpened = false;
            if (mListener != null) {
                mListener.onAdClosed();
            }
        }
    }

    /** Ends an expanded or resized state from the app's side. */
    public void close() {
        // From the app both states collapse; the script's own close can also hide an interstitial.
        if (STATE_EXPANDED.equals(mState) || STATE_RESIZED.equals(mState)) {
            collapse();
        }
    }

    /** Ends an expanded state; the script hears it through its stateChange event. */
    public void closeExpandByJS() {
        // A resized ad is left as it is.
        if (STATE_EXPANDED.equals(mState)) {
            collapse();
        }
    }

    /** The banner's listeners and the script's event listeners hear nothing until the next load. */
    public void stopAllListners() {
        // mListening false also blocks bridge commands, events, links and collapse notifications.
        mListening = false;
        // The window.mraid guard makes the call a no-op, rather than a script error, when the page
        // has no bridge script.
        evaluateJavascript("window.mraid&&mraid._clearListeners()", null);
    }

    public void pauseMedia() {
        evaluateJavascript(PAUSE_MEDIA_SCRIPT, null);
    }

    private void expand() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // MATCH_PARENT makes moveOverContent skip the margins, so the ad fills the content; on
        // failure the state stays and no listener hears of it.
        if (!moveOverContent(params)) {
            return;
        }
        setState(STATE_EXPANDED);
        if (mListener != null) {
            mListener.onExpand();
        }
        if (mOrmmaListener != null) {
            mOrmmaListener.onExpand();
        }
    }

    /** Width and height in dp; the ad keeps the top left corner of its slot. */
    private void resize(int width, int height) {
        // Resize is ignored while expanded; a resized ad can be resized again, which only changes
        // its size.
        if (STATE_EXPANDED.equals(mState)) {
            return;
        }
        Dimension size = DeviceUtils.getDensityDimension(getContext(), new Dimension(width, height));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size.getWidth(), size.getHeight());
        if (!moveOverContent(params)) {
            return;
        }
        setState(STATE_RESIZED);
        if (mListener != null) {
            mListener.onResize();
        }
        if (mOrmmaListener != null) {
            mOrmmaListener.onResize();
        }
    }

    /**
     * Moves the ad from its slot to the activity's content with the given size, leaving a
     * placeholder of its size in the slot; an ad already there only changes its size.
     */
    private boolean moveOverContent(FrameLayout.LayoutParams params) {
        // Once the ad has moved, the placeholder marks the slot, so the position is measured there
        // and not where the ad now is.
        View slotView = mPlaceholder != null ? mPlaceholder : this;
        ViewGroup content = getRootView().findViewById(android.R.id.content);
        if (content == null || slotView.getParent() == null) {
            Log.error(TAG, "Ad is not on a screen, it cannot change its size");
            return false;
        }
        int[] slotPos = new int[2];
        int[] contentPos = new int[2];
        slotView.getLocationInWindow(slotPos);
        content.getLocationInWindow(contentPos);
        if (params.width != ViewGroup.LayoutParams.MATCH_PARENT) {
            // The margins put the ad over its slot: a slot at window y 300 under content at y 75
            // gives a top margin of 225.
            params.leftMargin = slotPos[0] - contentPos[0];
            params.topMargin = slotPos[1] - contentPos[1];
        }
        if (mPlaceholder == null) {
            // slotView is this here, so the check above proved there is a parent.
            ViewGroup slot = (ViewGroup) getParent();
            int index = slot.indexOfChild(this);
            mSlotParams = getLayoutParams();
            mPlaceholder = new View(getContext());
            // The ad is removed before it is added to the content, because a view with a parent
            // cannot be added elsewhere; the placeholder takes its index and params, so the slot's
            // layout does not move.
            slot.removeView(this);
            slot.addView(mPlaceholder, index, mSlotParams);
            content.addView(this, params);
        } else {
            setLayoutParams(params);
        }
        return true;
    }

    /** Puts an expanded or resized ad back into its slot and tells the listeners. */
    private void collapse() {
        // Read before setState changes mState, to choose which close event to report.
        boolean expanded = STATE_EXPANDED.equals(mState);
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        ViewGroup slot = mPlaceholder == null ? null : (ViewGroup) mPlaceholder.getParent();
        // Without a placeholder in a slot, the ad is only detached, and the state still returns to
        // default.
        if (slot != null) {
            int index = slot.indexOfChild(mPlaceholder);
            slot.removeView(mPlaceholder);
            slot.addView(this, index, mSlotParams);
        }
        mPlaceholder = null;
        setState(STATE_DEFAULT);
        // The state and the view are restored even when not listening; only the listeners are
        // skipped.
        if (!mListening) {
            return;
        }
        if (expanded) {
            if (mListener != null) {
                mListener.onExpandClose();
            }
            if (mOrmmaListener != null) {
                mOrmmaListener.onExpandClose();
            }
        } else {
            if (mListener != null) {
                mListener.onResizeClose();
            }
            if (mOrmmaListener != null) {
                mOrmmaListener.onResizeClose();
            }
        }
    }

    private void setState(String state) {
        mState = state;
        // The state is stored before the event, so the script's getState already returns it.
        fireEvent("stateChange", state);
    }

    /** Hands an event to the script's listeners, if the ormma listener lets it. */
    private void fireEvent(String event, String arg) {
        // An ormma listener answering false drops the event; with no listener set, the event goes
        // through.
        if (!mListening || (mOrmmaListener != null && !mOrmmaListener.onEventFired())) {
            return;
        }
        // fireEvent("stateChange", "expanded") runs
        // window.mraid&&mraid._fire('stateChange','expanded'), and a null arg gives
        // mraid._fire('ready'). evaluateJavascript, like other WebView calls, belongs on the main
        // thread.
        evaluateJavascript("window.mraid&&mraid._fire('" + event + "'"
                + (arg == null ? "" : ",'" + arg + "'") + ")", null);
    }

    private void onMain(Runnable runnable) {
        // On the main thread the runnable runs at once, so callers there get listener calls
        // synchronously; from other threads it is queued in order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }

    /**
     * What the bridge script (mraid.js) calls. Its methods run on a JavaScript thread, so each
     * command is handed to the main thread.
     */
    public final class Bridge {
        private Bridge() {
        }

        private void command(final String name, final Runnable action) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    // mListening is checked when the command runs, not when it is called, so
                    // commands queued before stopAllListners are dropped.
                    if (!mListening) {
                        return;
                    }
                    if (mOrmmaListener != null) {
                        // The listener hears the command name even if the action then does
                        // nothing.
                        mOrmmaListener.handleRequest(name);
                    }
                    action.run();
                }
            });
        }

        /**
         * Answered directly on the JavaScript thread, because a value must be returned; this is
         * why mState is volatile.
         */
        @JavascriptInterface
        public String getState() {
            return mState;
        }

        @JavascriptInterface
        public String getPlacementType() {
            return mInterstitial ? "interstitial" : "inline";
        }

        @JavascriptInterface
        public void expand() {
            command("expand", new Runnable() {
                @Override
                public void run() {
                    // A second expand while expanded is ignored; expanding a resized ad makes it
                    // fill the content.
                    if (!STATE_EXPANDED.equals(mState)) {
                        OrmmaView.this.expand();
                    }
                }
            });
        }

        @JavascriptInterface
        public void resize(final int width, final int height) {
            command("resize", new Runnable() {
                @Override
                public void run() {
                    OrmmaView.this.resize(width, height);
                }
            });
        }

        @JavascriptInterface
        public void close() {
            command("close", new Runnable() {
                @Override
                public void run() {
                    if (STATE_EXPANDED.equals(mState) || STATE_RESIZED.equals(mState)) {
                        collapse();
                    } else if (mInterstitial && getContext() instanceof Activity) {
                        setState(STATE_HIDDEN);
                        ((Activity) getContext()).finish();
                    }
                }
            });
        }

        @JavascriptInterface
        public void useCustomClose(final boolean useCustomClose) {
            command("useCustomClose", new Runnable() {
                @Override
                public void run() {
                    if (mCustomCloseListener != null) {
                        mCustomCloseListener.onCustomCloseChanged(useCustomClose);
                    }
                }
            });
        }

        @JavascriptInterface
        public void open(final String url) {
            command("open", new Runnable() {
                @Override
                public void run() {
                    // Goes through onLinkClicked, so the script can open a url only after a touch.
                    onLinkClicked(url);
                }
            });
        }

        @JavascriptInterface
        public void playVideo(final String url) {
            command("playVideo", new Runnable() {
                @Override
                public void run() {
                    // Consumes the touch as a link does; without a touch the request is dropped.
                    if (mUserActionPerformed) {
                        mUserActionPerformed = false;
                        OrmmaView.this.playVideo(url);
                    }
                }
            });
        }
    }
}
