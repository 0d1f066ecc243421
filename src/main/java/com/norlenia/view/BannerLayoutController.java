/*
 * Drives a banner container through a repeating cycle: load banners over HTTP, draw the next one
 * into the layout, rotate it in, show it for its duration, then draw again. Each wait and each
 * load runs on its own short-lived thread that sleeps, waits on a lock or fetches, and then posts
 * a timed Message to RotationHandler, which picks the next step on the Looper of the thread that
 * built the controller. Messages carry the remaining time and a continue flag, so a timer
 * interrupted by pause, hold or a resize resumes with only its leftover time. The banner queue,
 * the ready, showable, paused, holded and active flags and the client listener are shared by the
 * handler and the task threads. Empty or failed loads hide the container and retry loading after a
 * wait padded out to DELAY_ON_LOADING_FAILED, and dismiss stops the cycle and detaches the view.
 */
package com.norlenia.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.norlenia.ads.AdResponseStatus;
import com.norlenia.ads.AdStaticView;
import com.norlenia.location.AdLocationManager;
import com.norlenia.ormma.OrmmaView;
import com.norlenia.request.Banner;
import com.norlenia.request.HTTPBannerLoader;
import com.norlenia.request.Response;
import com.norlenia.utils.Log;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Banner Layout Controller.
 * Makes whole routine work: loads, draws and rotates banners and passes view events to the client listener.
 * Waiting and loading take place in separate thread(s), which report back through a handler.
 *
 */
public class BannerLayoutController {

    private static final String TAG = "NORLENIA:BannerLayoutController";

    /* Thread section */
    // Thread names
    private static final String THREAD_PAUSE = "NORLENIA Pause Thread";
    /**
     * Each task takes its thread name from these constants and is registered under that name in
     * mActiveThreads, which is how pause and hold address the draw, demo and error threads.
     */
    private static final String THREAD_DRAW = "NORLENIA Draw Thread";
    private static final String THREAD_DEMO = "NORLENIA Demostration Thread";
    private static final String THREAD_LOAD = "NORLENIA Banner Loader Thread";
    private static final String THREAD_ERROR = "NORLENIA On Error Thread";
    private static final String THREAD_HOLD = "NORLENIA Hold Thread";

    /* Task constants section */
    // Minimum time to wait after a failed loading before loading is retried
    private static final long DELAY_ON_LOADING_FAILED = 15000;

    // Default delay for keeping Draw Task waiting for banners
    private static final long DELAY_FOR_DRAW_BANNER = 5000;

    /* Message codes section */
    // Success response received (any valid banner response)
    private static final int MESSAGE_SUCCESS = 200;

    // Error response received (any error status instead of HTTP_OK and HTTP_NO_CONTENT)
    private static final int MESSAGE_ERROR = 500;

    // Received no content - just no content
    private static final int MESSAGE_EMPTY = 204;

    // Time to rotate and demonstrate the drawn banner
    private static final int MESSAGE_DEMONSTRATE = 0x00CA; // 0xCA = 202

    // Demonstration finished, now we should draw the next banner
    private static final int MESSAGE_DRAW = 0x00C9; // 0xC9 = 201

    // Time to load banners again after an error or empty response
    private static final int MESSAGE_LOAD = 0x00CB; // 0xCB = 203

    // Security message to hide container in case of error response
    private static final int MESSAGE_HIDE = 400;


    /* Message usual fields */
    // For time reservation
    private static final String MESSAGE_FIELD_TIME = "Remains";

    // For task continue
    private static final String MESSAGE_FIELD_CONTINUE = "Continue";

    // pretty message mappings for logging
    private static final SparseArray<String> mMessages;
    static {
        // Used only to turn msg.what into a readable name for the debug log in handleMessage;
        // MESSAGE_DEMONSTRATE is logged as MESSAGE_ROTATE because receiving a fresh one triggers
        // the rotation.
        mMessages = new SparseArray<String>();
        mMessages.put(MESSAGE_EMPTY, "MESSAGE_EMPTY");
        mMessages.put(MESSAGE_SUCCESS, "MESSAGE_SUCCESS");
        mMessages.put(MESSAGE_ERROR, "MESSAGE_ERROR");
        mMessages.put(MESSAGE_DEMONSTRATE, "MESSAGE_ROTATE");
        mMessages.put(MESSAGE_DRAW, "MESSAGE_DRAW");
        mMessages.put(MESSAGE_LOAD, "MESSAGE_LOAD");
        mMessages.put(MESSAGE_HIDE, "MESSAGE_HIDE");
    }


    /* Inner objects */
    // Controlled view
    private final BannerLayout mBannerLayout;

    // Bursting thread holder
    private final ThreadHolder mActiveThreads = new ThreadHolder();

    // Thread message handler
    private final RotationHandler mHandler;

    // Banners rotation listener
    private final RotationListener mNestedListener;

    /**
     * Taken from the container once and handed to each loader thread for building the request,
     * updating location and loading over HTTP.
     */
    private final Context mContext;

    /* Core */
    // Now shown banner
    private Banner currentBanner = null;

    // Client supposed to receive events from view
    private AdStaticView.AdListener mClientAdListener = null;

    // Controller needs intercept events from views
    private AdStaticView.AdListener mInnerAdListener = null;

    /* Control booleans */
    private boolean paused = false;
    /**
     * Cleared by dismiss or setActive(false); while it is false the handler drops every message,
     * and an interrupted task checks it to exit without posting anything.
     */
    private boolean active = true;
    /**
     * True while banners are flowing through the draw cycle; onSuccess starts drawing only when it
     * is false, so a successful load during a running cycle just appends to queue. onDraw and
     * onError reset it when the queue runs dry.
     */
    private boolean ready = false;
    /**
     * Last value pushed by setShowable, kept so repeated calls with the same value do nothing.
     */
    private boolean showable = false;
    /**
     * While true, both fresh and continued DEMONSTRATE messages are parked in a TaskHold thread on
     * holdLock until unhold; other messages still flow.
     */
    private boolean holded = false;

    /* Locks */
    // Onject for thread synchronizing while pause/resume
    private final String pauseLock = "pause";
    /**
     * Monitor for TaskHold threads; unhold notifies it after clearing holded.
     */
    private final String holdLock = "hold";

    /* Core banner queue */
    private final List<Banner> queue = new LinkedList<Banner>();

    /* Wrapping lists */
    // To notify wrapping view about existing of this banner container
    private final List<WrapperListener> wrappers = new LinkedList<WrapperListener>();


    /**
     * RotationHandler is built with the no-argument Handler constructor, so this must run on a
     * thread with a Looper, normally the UI thread, and all handler callbacks run there. The
     * handler, the rotation listener and the intercepting ad listener are all created before
     * anything can post a message.
     */
    public BannerLayoutController(BannerLayout container) {

        this.mBannerLayout = container;
        mContext = container.getContext();

        // perform init actions
        mHandler = new RotationHandler(this);
        mNestedListener = new RotationListener(this);

        // The layout reports its rotation animation to mNestedListener, which is how the end of a
        // rotation starts the demonstration timer.
        mBannerLayout.setNestedListener(mNestedListener);

        // Sits between the two banner views and the client: every event is forwarded to
        // mClientAdListener when one is set, and rotation is stopped while a banner is resized or
        // expanded so it is not rotated away while enlarged.
        mInnerAdListener = new AdStaticView.AdListener() {

            @Override
            public void onReady() {
                // The client listener may be set late or never, and dismiss sets it back to null,
                // so every forward checks it first.
                if (mClientAdListener != null) {
                    mClientAdListener.onReady();
                }
            }

            @Override
            public void onResize() {
                // Pausing interrupts the draw, demo and error timers; their leftover time is
                // parked until the matching close event calls resume.
                pause(); // intercept
                if (mClientAdListener != null) {
                    mClientAdListener.onResize();
                }
            }

            @Override
            public void onExpand() {
                pause(); // intercept
                if (mClientAdListener != null) {
                    mClientAdListener.onExpand();
                }
            }

            @Override
            public void onResizeClose() {
                // Releases the TaskPause threads started while the banner was enlarged, so the
                // timers continue with their remaining time.
                resume(); // intercept
                if (mClientAdListener != null) {
                    mClientAdListener.onResizeClose();
                }
            }

            @Override
            public void onExpandClose() {
                resume(); // intercept
                if (mClientAdListener != null) {
                    mClientAdListener.onExpandClose();
                }
            }

            @Override
            public void onClick() {
                if (mClientAdListener != null) {
                    mClientAdListener.onClick();
                }
            }

            @Override
            public void onGetResponse(AdResponseStatus status) {
                if (mClientAdListener != null) {
                    mClientAdListener.onGetResponse(status);
                }
            }

            @Override
            public void onAdOpened() {
                if (mClientAdListener != null) {
                    mClientAdListener.onAdOpened();
                }
            }

            @Override
            public void onAdClosed() {
                if (mClientAdListener != null) {
                    mClientAdListener.onAdClosed();
                }
            }
        };

        // bind lister to views
        OrmmaView adOne = container.getActiveOrmmaView();
        OrmmaView adTwo = container.getNextOrmmaView();

        // Without both ormma views there is nothing to rotate between; the controller is still
        // built, but neither view gets the listener, and startOnLoadTask refuses to load for the
        // same reason.
        if (null == adOne || null == adTwo) {
            return;
        }

        // Both views get the same intercepting listener, so events reach the client whichever view
        // holds the current banner.
        adOne.setListener(mInnerAdListener);
        adTwo.setListener(mInnerAdListener);
    }

    /**
     * Rotate handler.
     * Task threads send their messages to this handler
     *
     */
    private static class RotationHandler extends Handler {

        private final BannerLayoutController controller;

        public RotationHandler(BannerLayoutController controller) {
            this.controller = controller;
        }

        /**
         * Central dispatcher; every task thread reports here. Checks run in a fixed order: a
         * dismissed view drops the message, a DEMONSTRATE first marks the container showable, hold
         * then parks DEMONSTRATE, pause parks everything except HIDE, and only then is the code
         * dispatched.
         */
        @Override
        public void handleMessage(Message msg) {

            boolean isContinue = msg.getData().getBoolean(MESSAGE_FIELD_CONTINUE, false);

            Log.debug_(TAG, "Recieved message: " + mMessages.get(msg.what));

            if (! controller.isActive()) {
                Log.warning_(TAG, "View was DISMISSED, handling aborted");
                return;
            }

            // Time left for the next wait; 0 when the bundle has no such field, as with the plain
            // HIDE message sent by sendEmptyMessage.
            long remains = msg.getData().getLong(MESSAGE_FIELD_TIME, 0);

            // Showable is raised before the hold and pause checks, so a banner about to be rotated
            // becomes visible even when its demonstration is parked.
            if (msg.what == MESSAGE_DEMONSTRATE) {
                controller.setShowable(true);
            }

            // Only DEMONSTRATE is held: hold() interrupts just the demo thread, and the continued
            // DEMONSTRATE that thread posts lands here and waits on holdLock.
            if (controller.holded && msg.what == MESSAGE_DEMONSTRATE) {
                controller.startOnHoldTask(msg);
                return;
            }

            // HIDE is let through while paused so an empty or failed load can still hide the
            // container; any other message, fresh or continued, goes to a TaskPause thread that
            // reposts it unchanged after resume.
            if (controller.paused && msg.what != MESSAGE_HIDE) {
                controller.startOnPauseTask(msg);
                return;
            }

            switch (msg.what) {
                case MESSAGE_SUCCESS:
                    // The client hears RESPONSE_OK on every successful load, even when onSuccess
                    // does nothing because the draw cycle is already running.
                    controller.mInnerAdListener.onGetResponse(AdResponseStatus.RESPONSE_OK); // notify inner listener
                    controller.onSuccess(remains);
                    break;
                case MESSAGE_DRAW:
                    // A continued DRAW comes from an interrupted TaskDrawDelay, so the banner is
                    // already drawn and only the remaining wait restarts; a fresh one, sent when a
                    // demonstration ends, takes the next banner from the queue.
                    if (isContinue) {
                        Log.debug_(TAG, "DRAW TASK - continued");
                        controller.startOnDrawTask(remains);
                    } else {
                        Log.debug_(TAG, "DRAW TASK - started");
                        controller.onDraw(remains);
                    }
                    break;
                case MESSAGE_DEMONSTRATE:
                    // A continued DEMONSTRATE means the rotation already happened and only the
                    // display timer was cut short, so onReady and the rotation are skipped; a
                    // fresh one comes from a completed draw wait and rotates the new banner in.
                    if (isContinue) {
                        Log.debug_(TAG, "DEMO TASK - continued");
                        controller.startOnDemonstrationTask(remains);
                    } else {
                        controller.mInnerAdListener.onReady(); // notify inner listener
                        Log.debug_(TAG, "DEMO TASK - started");
                        controller.onDemonstrate(remains);
                    }
                    break;
                // Empty and error responses take the same path and differ only in the status
                // reported to the client; a continued message resumes an interrupted error wait
                // with its leftover time.
                case MESSAGE_EMPTY:
                    controller.setShowable(false);
                    if (isContinue) {
                        Log.debug_(TAG, "ERROR TASK - continued");
                        controller.startOnErrorTask(remains);
                    } else {
                        controller.mInnerAdListener.onGetResponse(AdResponseStatus.RESPONSE_EMPTY); // notify inner listener
                        Log.debug_(TAG, "ERROR TASK - started");
                        controller.onError(remains);
                    }
                    break;
                case MESSAGE_ERROR:
                    controller.setShowable(false);
                    if (isContinue) {
                        Log.debug_(TAG, "ERROR TASK - continued");
                        controller.startOnErrorTask(remains);
                    } else {
                        controller.mInnerAdListener.onGetResponse(AdResponseStatus.RESPONSE_ERROR); // notify inner listener
                        Log.debug_(TAG, "ERROR TASK - started");
                        controller.onError(remains);
                    }
                    break;
                // Sent by TaskOnErrorDelay after its first wait; it only hides the container and
                // starts nothing.
                case MESSAGE_HIDE:
                    controller.setShowable(false);
                    break;
                // Posted by TaskOnErrorDelay at the end of its wait, carrying
                // DELAY_FOR_DRAW_BANNER as the time budget for the next load.
                case MESSAGE_LOAD:
                    Log.debug_(TAG, "LOAD TASK - started");
                    controller.startOnLoadTask(remains);
                    break;
                default:
                    break;
            }
        }

        /**
         * Builds the message every task posts: the Bundle holds the remaining time and the
         * continue flag, and Message.obtain(handler) sets the target so sendMessage delivers it to
         * that handler.
         */
        public static Message generateTimedMessage(Handler handler, int statusId, long timeForExecution, boolean continued) {
            // Save time necessary to draw next banner if failed
            Bundle timeBundle = new Bundle();
            timeBundle.putLong(MESSAGE_FIELD_TIME, timeForExecution);
            timeBundle.putBoolean(MESSAGE_FIELD_CONTINUE, continued);
            Message msg = Message.obtain(handler);
            msg.setData(timeBundle);
            msg.what = statusId;
            return msg;
        }
    }

    /**
     * Wait before draw view - for keeps load and draw banner on different to demonstration threads
     * If this thread be interrupted, it post the DRAW message to handler.
     *
     */
    private static class TaskDrawDelay extends Thread {

        private final long delay;
        private final Handler handler;
        private final BannerLayoutController controller;
        /**
         * Duration of the banner drawn just before this task started, passed on as the display
         * time in the DEMONSTRATE message.
         */
        private final long demonstrationTime;
        private long startAt;

        public TaskDrawDelay(long delay, long demonstrationTime, BannerLayoutController controller) {

            setName(THREAD_DRAW);

            this.delay = delay;
            this.controller = controller;
            this.handler = controller.mHandler;
            this.demonstrationTime = demonstrationTime;
        }

        /**
         * Sleeps the draw delay, then posts a fresh DEMONSTRATE with the banner's duration. When
         * interrupted it computes the unslept part, e.g. a 5000 ms delay interrupted after 1200 ms
         * gives remains 3800, and posts a continued DRAW with it, or nothing once the view is
         * dismissed. A delay of 0 or less, as after a slow load, skips the sleep and rotates at
         * once.
         */
        @Override
        public void run() {

            startAt = new Date().getTime();
            Log.debug_(TAG, "DRAW TASK - task start, delay before rotate is: " + delay + "ms");

            if (delay > 0) {
                try {
                    sleep(delay);
                } catch (InterruptedException e) {
                    Log.debug_(TAG, "DRAW TASK - interrupted");
                    if (! controller.active) {
                        Log.debug_(TAG, "DRAW TASK - view is dismissed, finish");
                        return;
                    }
                    long now = new Date().getTime();
                    long remains = delay - (now - startAt);
                    Log.debug_(TAG, "DRAW TASK - should be resumed, " + remains + "ms to demonstrate left");
                    Message msg = RotationHandler.generateTimedMessage(handler, MESSAGE_DRAW, remains, true);
                    handler.sendMessage(msg);
                    return;
                }
            }

            Log.debug_(TAG, "DRAW TASK - completed, now rotate");
            // time to rotate!
            Message msg = RotationHandler.generateTimedMessage(handler, MESSAGE_DEMONSTRATE, demonstrationTime, false);
            handler.sendMessage(msg); // should call the rotate and set showable
        }
    }

    /**
     * Wait task wrapper - for possibility pose and resume demonstration
     * If this thread be interrupted, it post the DEMONSTRATE message to handler.
     *
     */
    private static class TaskDemonstrationDelay extends Thread {

        private final long delay;
        private final Handler handler;
        private final BannerLayoutController controller;
        private long startAt;

        public TaskDemonstrationDelay(long delay, BannerLayoutController controller) {

            setName(THREAD_DEMO);

            this.delay = delay;
            this.controller = controller;
            this.handler = controller.mHandler;
        }

        /**
         * Sleeps while the rotated banner is on show, then posts a fresh DRAW with
         * DELAY_FOR_DRAW_BANNER, so the next banner is drawn and waits 5000 ms before it is
         * rotated in. An interrupt from pause or hold posts a continued DEMONSTRATE with the time
         * still to show, e.g. 10000 ms cut after 4000 ms leaves 6000.
         */
        @Override
        public void run() {

            Log.debug_(TAG, "DEMO TASK - time to demonstrate: " + delay);
            startAt = new Date().getTime();
            if (delay > 0) {
                try {
                    sleep(delay);
                } catch (InterruptedException e) {
                    Log.debug_(TAG, "DEMO TASK - interrupted");
                    if (! controller.active) {
                        Log.debug_(TAG, "DEMO TASK - view dismissed, finish");
                        return;
                    }
                    long now = new Date().getTime();
                    long remains = delay - (now - startAt);
                    Log.debug_(TAG, "DEMO TASK - should be resumed, " + remains + "ms to demonstrate left");
                    Message msg = RotationHandler.generateTimedMessage(handler, MESSAGE_DEMONSTRATE, remains, true);
                    handler.sendMessage(msg);
                    return;
                }
            }
            Log.debug_(TAG, "DEMO TASK - demonstration completed");
            Message msg = RotationHandler.generateTimedMessage(handler, MESSAGE_DRAW, DELAY_FOR_DRAW_BANNER, false);
            handler.sendMessage(msg);
        }
    }

    /**
     * Wait task wrapper - for possibility pose and resume wait after empty or error response received
     * If this thread be interrupted, it post the ERROR message to handler to continue waiting;
     * after waiting it hides the container and posts the LOAD message.
     *
     */
    private static class TaskOnErrorDelay extends Thread {

        /**
         * Time the container may still show before hiding; when the wait is interrupted it shrinks
         * by the time already slept and travels on in the continued ERROR message.
         */
        private long showableEstimates;
        private final Handler handler;
        private final BannerLayoutController controller;

        public TaskOnErrorDelay(BannerLayoutController controller, Handler handler, long showableEstimates) {

            setName(THREAD_ERROR);

            this.handler = handler;
            this.showableEstimates = showableEstimates;
            this.controller = controller;
        }

        /**
         * Runs in two stages: it sleeps for showableEstimates, then sends HIDE and sleeps the rest
         * of DELAY_ON_LOADING_FAILED before posting LOAD. An estimate of 4000 ms hides after 4 s
         * and loads 11 s later; an estimate of -1000 from a slow load skips the first sleep, hides
         * at once and waits 16000 ms.
         */
        @Override
        public void run() {
            // wait time_to_show
            long sleepStarted = new Date().getTime();
            if (showableEstimates > 0) {

                try {
                    Log.debug_(TAG, "ERROR TASK - wait for " + showableEstimates);
                    sleep(showableEstimates);
                } catch (InterruptedException e) {

                    Log.debug_(TAG, "ERROR TASK - interrupted");
                    if (controller.isActive()) {
                        long sleepFinished = new Date().getTime();
                        // Only the first stage can be resumed: the reduced estimate goes into a
                        // continued ERROR message, and the handler starts a new error task with
                        // it, which then runs the HIDE and padding stage itself.
                        showableEstimates -= (sleepFinished - sleepStarted);

                        Log.debug_(TAG, "ERROR TASK - task should continue: " + showableEstimates + "ms left");
                        Message msg = RotationHandler.generateTimedMessage(handler, MESSAGE_ERROR, showableEstimates, true);
                        handler.sendMessage(msg);
                    } else {
                        Log.debug_(TAG, "ERROR TASK - view dismissed, finish");
                    }

                    return;
                }
            }

            // fire hide for security (in case if hanled empty response or error container should be
            // hidden immediately
            handler.sendEmptyMessage(MESSAGE_HIDE);

            // lets do a security wait, for delays confuse
            try {
                // The padding is measured against the estimate, not against wall time; an estimate
                // of 15000 ms or more makes waitMore zero or negative and skips this sleep.
                long waitMore = DELAY_ON_LOADING_FAILED - showableEstimates;
                if (waitMore > 0) {
                    sleep(waitMore);
                }
            } catch (InterruptedException e) {
                // do nothing
            }
            Log.debug_(TAG, "ERROR TASK - waiting finished, retry loading...");

            // An interrupt during the padding sleep is ignored, so a pause or dismiss at that
            // point leads straight to LOAD, which the handler then parks or drops.
            Message msg = RotationHandler.generateTimedMessage(handler, MESSAGE_LOAD, DELAY_FOR_DRAW_BANNER, false);
            handler.sendMessage(msg);
        }
    }

    /**
     * Load HTTP Task
     * Uses HTTP Protocol to make all banner loading job
     * Sends SUCCESS, EMPTY or ERROR messages
     *
     */
    private static class TaskLoadBanners extends Thread {

        private final Options options;
        private final Handler handler;
        private final List<Banner> queue;
        private final Context context;
        /**
         * Time budget the caller reserved for loading and drawing; whatever is left after the HTTP
         * call is passed on with the result.
         */
        private final long timeForDraw;

        public TaskLoadBanners(Context context, Handler handler, Options options, List<Banner> queue, long timeForDraw) {

            setName(THREAD_LOAD);

            this.context = context;
            this.options = options;
            this.queue = queue;
            this.handler = handler;
            this.timeForDraw = timeForDraw;
        }

        /**
         * Updates the device location when the request allows it, picks a loader, and blocks on
         * loadBanners. New banners are appended to the shared queue from this thread before
         * SUCCESS is posted, so they are already there when the handler calls onDraw.
         */
        @Override
        public void run() {

            if (options.isTestmode()) {
                Log.warning(TAG, "TEST MODE ENABLED! Do not forget switch it to FASLE in release!");
            }

            Log.debug_(TAG, "LOAD TASK - starting to load banners,reserved time is: " + timeForDraw);

            if (options.getAdRequest().isLocationEnabled()) {
                AdLocationManager adLocationManager = AdLocationManager.getInstance(context);
                adLocationManager.updateLocation();
            }
            // loading banners
            long loadStarted = new Date().getTime();

            HTTPBannerLoader adLoader;
            String request = options.getHttpRequestString(context);

            // A configured URL takes precedence over the request string built from the options;
            // the request string is built either way.
            if (null != options.getUrl()) {
                adLoader = new HTTPBannerLoader(context, options.getUrl(), true);
            } else {
                adLoader = new HTTPBannerLoader(context, request);
            }

            Response response = adLoader.loadBanners();

            long loadFinished = new Date().getTime();

            // Load time is charged against the budget: a 5000 ms budget and a 1300 ms load leave
            // 3700 ms, while a 6000 ms load leaves -1000, which the draw and error tasks treat as
            // no wait.
            long timeRemains = timeForDraw - (loadFinished - loadStarted);
            Log.debug_(TAG, "LOAD TASK - time remains: " + timeRemains);

            int messageToSend;

            // Success needs status 200 and at least one banner; a 200 with no response object or
            // an empty list counts as an error, and only status 204 is reported as empty.
            if (adLoader.getStatus() == MESSAGE_SUCCESS && response != null && ! response.getBanners().isEmpty()) {
                queue.addAll(response.getBanners());
                messageToSend = MESSAGE_SUCCESS; // send 200 - success
            } else {
                if (adLoader.getStatus() == MESSAGE_EMPTY) {
                    messageToSend = MESSAGE_EMPTY; // send 204 - empty response
                    Log.warning(TAG, "NORLENIA haven't banner to show now, it can appear later - or maybe you use wrong SPACE ID?");
                } else {
                    messageToSend = MESSAGE_ERROR; // send 500 - error
                }
            }

            Message msg = RotationHandler.generateTimedMessage(handler, messageToSend, timeRemains, false);
            handler.sendMessage(msg);
        }
    }

    /**
     * Parks one message while rotation is paused: it waits on pauseLock until resume notifies it,
     * then posts the same code, time and continue flag again, so the handler carries on as if no
     * pause had happened.
     */
    private static class TaskPause extends Thread {

        // to guaranty unpause
        private final Object lock;
        private final Handler handler;
        private final int what;
        private final long delay;
        private final BannerLayoutController controller;
        private final boolean isContinue;

        public TaskPause(Handler handler, Object lock, int whatRecieved, long delay, boolean isContinue, BannerLayoutController controller) {

            setName(THREAD_PAUSE);

            this.handler = handler;
            this.lock = lock;
            this.what = whatRecieved;
            this.delay = delay;
            this.controller = controller;
            this.isContinue = isContinue;
        }

        @Override
        public void run() {

            synchronized(lock) {
                try {
                    Log.debug_(TAG, "Paused");
                    // The flag is checked under the lock, so a resume that ran before this thread
                    // took the lock does not leave it waiting; resume clears paused before
                    // notifying.
                    if (controller.paused) {
                        lock.wait();
                    }
                    Log.debug_(TAG, "Resumed");
                } catch (InterruptedException e) {

                    // An interrupt while waiting drops the parked message instead of reposting it.
                    Log.debug_(TAG, "Pause interrupted");
                    return;
                }
            }

            // The parked message keeps its own continue flag, so a fresh DRAW or DEMONSTRATE
            // still draws or rotates after a resume.
            Message msg = RotationHandler.generateTimedMessage(handler, what, delay, isContinue);
            handler.sendMessage(msg);
        }
    }

    /**
     * Same parking scheme as TaskPause but on holdLock and the holded flag; the handler only
     * routes DEMONSTRATE messages here.
     */
    private static class TaskHold extends Thread {

        // to guaranty unhold
        private final Object lock;
        private final Handler handler;
        private final int what;
        private final long delay;
        private final BannerLayoutController controller;
        private final boolean isContinue;

        public TaskHold(Handler handler, Object lock, int whatRecieved, long delay, boolean isContinue, BannerLayoutController controller) {

            setName(THREAD_HOLD);

            this.handler = handler;
            this.lock = lock;
            this.what = whatRecieved;
            this.delay = delay;
            this.controller = controller;
            this.isContinue = isContinue;
        }

        @Override
        public void run() {

            synchronized(lock) {
                try {
                    Log.debug_(TAG, "Holded");
                    if (controller.holded) {
                        lock.wait();
                    }
                    Log.debug_(TAG, "Unholded");
                } catch (InterruptedException e) {

                    Log.debug_(TAG, "Hold interrupted");
                    return;
                }
            }

            // The original continue flag passes through, so a fresh DEMONSTRATE still rotates
            // after an unhold.
            Message msg = RotationHandler.generateTimedMessage(handler, what, delay, isContinue);
            handler.sendMessage(msg);
        }
    }

    /**
     * Links the layout's rotation animation to the timers: onDemonstrate stores the banner's
     * display time here before starting the rotation, and the end of the animation starts the
     * demonstration wait with it.
     */
    private static class RotationListener implements Animation.AnimationListener {

        private final BannerLayoutController controller;

        private long delay;

        public RotationListener(BannerLayoutController controller) {
            this.controller = controller;
        }

        public void setDelay(long delay) {
            this.delay = delay;
        }

        @Override
        public void onAnimationStart(Animation animation) {

            // fire event to linked container view
            for (Iterator<WrapperListener> iterator = controller.wrappers.iterator(); iterator.hasNext();) {
                WrapperListener wrapperListener = iterator.next();
                wrapperListener.onMadAnimationStart();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // do nothing
        }

        /**
         * delay still holds the value from the last onDemonstrate, since nothing else sets it.
         */
        @Override
        public void onAnimationEnd(Animation animation) {
            // rotation finished, start demonstration delay
            controller.startOnDemonstrationTask(delay);
        }
    }

    /**
     * Acts only when the flag really changes. With no wrappers the layout itself is shown or set
     * to GONE; once any wrapper is registered, visibility is left to the wrappers and only the new
     * value is passed on.
     */
    private void setShowable(boolean showable) {
        if (showable == this.showable) {
            return;
        }
        Log.debug_(TAG, "Showable changed from '" + this.showable + "' to '" + showable + "'");
        this.showable = showable;
        if (wrappers.isEmpty()) {
            Log.debug_(TAG, "Default reaction on change showable - changing visibility to '" + showable + "'");
            if (showable) {
                mBannerLayout.setVisibility(View.VISIBLE);
            } else {
                mBannerLayout.setVisibility(View.GONE);
            }
        } else {
            Log.debug_(TAG, "This banner view have listener(s), delegating showable event");
            // delegate to listener to make decide how change visibility
            for(WrapperListener wrapperListener : wrappers) {
                wrapperListener.onShowableChanged(this.showable);
            }
        }
    }

    /**
     * New banner received
     *
     * @param remains
     */
    private void onSuccess(long remains) {
        Log.debug_(TAG, "ON_SUCCESS: Recieving banner... " + wrappers.size() + "wrapping listeners notified");
        // When the cycle is already running, the new banners wait in queue for the next onDraw;
        // otherwise drawing starts now, with the time left from the load as its delay.
        if (! ready) {
            Log.debug_(TAG, "ON_SUCCESS: Container wasn't ready, lets call DRAW task");
            ready = true;
            onDraw(remains);
        }

    }
    /**
     * Empty or Error response recieved
     *
     * @param remains
     */
    private void onError(long remains) {

        Log.debug_(TAG, "ON_ERROR: Failed to recieve new banners... Error rask will start");
        // ready stays true when banners remain in queue, since the draw cycle can still take them;
        // either way the error wait starts and ends in another load.
        if (queue.isEmpty()) {
            Log.debug_(TAG, "ON_ERROR: There is no banners in queue remains, container is not ready now to show next banner");
            ready = false; // no banner to show
        }
        startOnErrorTask(remains);
    }

    /**
     * Registered under THREAD_ERROR so pause can interrupt it and its leftover time can be
     * resumed.
     */
    private void startOnErrorTask(long remains) {
        TaskOnErrorDelay tErr = new TaskOnErrorDelay(this, mHandler, remains);
        mActiveThreads.addThread(tErr.getName(), tErr);
        tErr.start();
    }

    /**
     * Rotate to the drawn banner; demonstration starts when the rotation animation ends
     *
     * @param remains
     */
    private void onDemonstrate(final long remains) {

        Log.debug_(TAG, "ON_ROTATE: rotating banner...");
        // The display time goes to the animation listener rather than to a thread, because the
        // demonstration wait only starts once the rotation animation has ended.
        mNestedListener.setDelay(remains);
        mBannerLayout.rotate();
    }

    private void startOnDemonstrationTask(long remains) {
        TaskDemonstrationDelay tDemo = new TaskDemonstrationDelay(remains, this);
        mActiveThreads.addThread(tDemo.getName(), tDemo);
        tDemo.start();
    }

    /**
     * Takes the head of the queue as currentBanner, draws it into the layout and starts the draw
     * wait with remains. With an empty queue it clears ready and loads again with a 5000 ms budget
     * instead, so the cycle restarts through SUCCESS or the error path.
     */
    private void onDraw(long remains) {

        Log.info_(TAG, "ON_DRAW: Trying to draw next banner");
        if (queue.isEmpty()) {
            Log.info_(TAG, "ON_DRAW: There is no banner remains, lets load next");
            ready = false; // no banner to show
            startOnLoadTask(DELAY_FOR_DRAW_BANNER);
        } else {
            currentBanner = queue.remove(0);

            Log.info_(TAG, "ON_DRAW: banners extracted, " + queue.size() + " banners left");
            mBannerLayout.drawNextBanner(currentBanner);
            startOnDrawTask(remains);
        }
    }

    /**
     * Draw next banner TASK
     *
     * @param delayWith
     */
    private void startOnDrawTask(long delayWith) {

        // The draw wait is paired with currentBanner's duration, so after a resume the DEMONSTRATE
        // message still carries the duration of the banner that was drawn.
        TaskDrawDelay tDraw = new TaskDrawDelay(delayWith, currentBanner.getDurationTime(), this);
        mActiveThreads.addThread(tDraw.getName(), tDraw);
        tDraw.start();
    }

    /**
     * Public entry point that starts the whole cycle; onDraw and the LOAD message use it too. It
     * does nothing unless both ormma views exist. The loader thread is not added to
     * mActiveThreads, so pause and dismiss do not interrupt it; its result is dropped by the
     * handler after dismissal and parked like any other message while paused.
     */
    public void startOnLoadTask(long delayWith) {

        if (null == mBannerLayout.getNextOrmmaView() ||
                null == mBannerLayout.getActiveOrmmaView()) {
            return;
        }

        TaskLoadBanners tLoad = new TaskLoadBanners(mContext, mHandler,
                mBannerLayout.getOptions(), queue, delayWith);
        tLoad.start();
    }

    /**
     * Copies the code and the bundle fields out, because the Looper recycles the handler's message
     * once handleMessage returns; a missing time field reads as 0.
     */
    private void startOnPauseTask(Message lastMessage) {
        // read the remaining delay
        boolean isContinue = lastMessage.getData().getBoolean(MESSAGE_FIELD_CONTINUE, false);
        long delay = lastMessage.getData().getLong(MESSAGE_FIELD_TIME);
        // start non-blocking job
        TaskPause tPause = new TaskPause(mHandler, pauseLock, lastMessage.what, delay, isContinue, this);
        mActiveThreads.addThread(tPause.getName(), tPause);
        tPause.start();
    }

    /**
     * Same as startOnPauseTask, but the thread waits on holdLock until unhold.
     */
    private void startOnHoldTask(Message lastMessage) {
        // read the remaining delay
        boolean isContinue = lastMessage.getData().getBoolean(MESSAGE_FIELD_CONTINUE, false);
        long delay = lastMessage.getData().getLong(MESSAGE_FIELD_TIME);
        // start non-blocking job
        TaskHold tHold = new TaskHold(mHandler, holdLock, lastMessage.what, delay, isContinue, this);
        mActiveThreads.addThread(tHold.getName(), tHold);
        tHold.start();
    }

    /* PUBLIC INTERFACE */
    public void pause() {

        // paused is set before the interrupts, so the continued messages the interrupted tasks
        // post are parked by the handler instead of restarting the timers. Only the demo, draw and
        // error thread names are interrupted here.
        paused = true;
        mActiveThreads.interruptByName(THREAD_DEMO);
        mActiveThreads.interruptByName(THREAD_DRAW);
        mActiveThreads.interruptByName(THREAD_ERROR);
        if (active) {
            Log.info(TAG, "Rotation paused");
        }
    }

    public void resume() {

        // Cleared before notifying, so woken TaskPause threads and ones that have not yet taken
        // the lock both find paused false and repost their messages.
        paused = false;
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }
        if (active) {
            Log.info(TAG, "Rotation resumed");
        }
    }

    /**
     * Freezes the banner on show: only the demonstration timer is interrupted, so a pending draw
     * wait or load still completes and its DEMONSTRATE is then parked. Repeated calls are ignored
     * while already held.
     */
    void hold() {
        if (holded) {
            return;
        }
        holded = true;
        mActiveThreads.interruptByName(THREAD_DEMO);
    }

    void unhold() {
        // Cleared before notifying holdLock, so woken TaskHold threads, and ones that have not yet
        // taken the lock, repost their DEMONSTRATE messages.
        holded = false;
        synchronized (holdLock) {
            holdLock.notifyAll();
        }
    }

    public void dismiss() {

        // active is cleared first so interrupted tasks exit without posting and any message still
        // queued is dropped by the handler; then the layout is collapsed, removed from its parent
        // ViewGroup if it has one, and the client and wrapper listeners are released.
        active = false;
        mActiveThreads.interruptAll(); // stop all running tasks
        mBannerLayout.collapse();
        if(null != mBannerLayout.getParent() &&
                mBannerLayout.getParent() instanceof ViewGroup) {
            ((ViewGroup) mBannerLayout.getParent()).removeView(mBannerLayout);
        }
        mClientAdListener = null;
        wrappers.clear();

        Log.info(TAG, "NORLENIA view dismissed");
    }

    public boolean isPaused() {
        return this.paused;
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        // Setting it false makes the handler drop messages as after dismiss, but without
        // interrupting threads or detaching the view.
        this.active = active;
    }

    public void setListener(AdStaticView.AdListener listener) {
        this.mClientAdListener = listener;
    }

    /**
     * Wrapper controllers will always notifies about container events
     * @param listener
     */
    public void addWrapperListener(WrapperListener listener) {
        // Duplicates, compared with equals, are ignored, so each wrapper is notified once per
        // event.
        if (! wrappers.contains(listener)) {
            wrappers.add(listener);
        }
    }

    public boolean isWrapped() {
        // True once any wrapper is registered, which is also when setShowable stops changing the
        // layout's visibility itself.
        return !wrappers.isEmpty();
    }
}
