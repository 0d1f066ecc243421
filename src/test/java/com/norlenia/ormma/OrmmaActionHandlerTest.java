/*
 * Robolectric tests that launch OrmmaActionHandler with action, URL and player-properties extras,
 * then fire the player's prepared, completion and error listeners by hand. The start helper builds
 * the intent, passes it through a Parcel and runs the activity to its resumed state. The player
 * helper reaches the OrmmaPlayer inside the content view. The tests check that the player got the
 * URL and started, that looping follows the properties, that completion or error finishes the
 * activity, and that bad or missing extras finish it with no player added.
 */
package com.norlenia.ormma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Parcel;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

/** OrmmaActionHandler plays the media of its extras full screen and closes at the end. */
@RunWith(RobolectricTestRunner.class)
public class OrmmaActionHandlerTest {
    private static final String URL = "http://media.example/clip";

    /**
     * Either p or url may be null; a null p leaves the player_properties extra out entirely, which
     * is one of the missing-extras cases.
     */
    private static ActivityController<OrmmaActionHandler> start(String action, OrmmaController.PlayerProperties p, String url) {
        Intent intent = new Intent().putExtra("action", action).putExtra("expand_url", url);
        if (p != null) {
            intent.putExtra("player_properties", p);
        }
        // Sent as the system does, through a Parcel.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Reading the intent back from the Parcel means PlayerProperties is rebuilt from its
        // written form, so a mismatched write/read pair fails these tests.
        intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // setup() runs create, start, resume and visible, so the player is already started when
        // the test inspects it.
        return Robolectric.buildActivity(OrmmaActionHandler.class, intent).setup();
    }

    private static OrmmaPlayer player(OrmmaActionHandler a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        // Relies on the layout nesting: one container as the content view's first child, holding
        // the player as its own first child; any other nesting breaks this cast.
        return (OrmmaPlayer) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void videoPlaysUntilCompletionThenStops() {
        // The first PlayerProperties argument is what mp.isLooping() shows after onPrepared: false
        // here, true in the audio test.
        ActivityController<OrmmaActionHandler> c = start("PLAY_VIDEO", new OrmmaController.PlayerProperties(false, true), URL);
        ShadowVideoView v = shadowOf(player(c.get()));
        assertEquals(URL, v.getVideoURIString());
        assertEquals(ShadowVideoView.START, v.getCurrentVideoState());

        MediaPlayer mp = new MediaPlayer();
        // Robolectric prepares no media, so a fresh MediaPlayer is handed to the listeners
        // directly.
        v.getOnPreparedListener().onPrepared(mp);
        assertFalse(mp.isLooping());
        assertFalse(c.get().isFinishing());
        v.getOnCompletionListener().onCompletion(mp);
        assertTrue(c.get().isFinishing());

        // Pausing and stopping the activity must also stop the video view.
        c.pause().stop();
        assertEquals(ShadowVideoView.STOP, v.getCurrentVideoState());
    }

    @Test
    public void loopingAudioFinishesOnError() {
        ActivityController<OrmmaActionHandler> c = start("PLAY_AUDIO", new OrmmaController.PlayerProperties(true, false), URL);
        ShadowVideoView v = shadowOf(player(c.get()));
        assertEquals(ShadowVideoView.START, v.getCurrentVideoState());

        MediaPlayer mp = new MediaPlayer();
        v.getOnPreparedListener().onPrepared(mp);
        assertTrue(mp.isLooping());
        // Returning true marks the error as handled, so MediaPlayer would not go on to call the
        // completion listener; finishing must come from the error path itself.
        assertTrue(v.getOnErrorListener().onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void missingExtrasFinishWithoutPlayer() {
        OrmmaController.PlayerProperties p = new OrmmaController.PlayerProperties(false, true);
        // Four cases: no URL, no properties, an unknown action, and an intent with no extras at
        // all; each must finish during setup and leave the container empty.
        for (ActivityController<OrmmaActionHandler> c : new ActivityController[] {
                start("PLAY_VIDEO", p, null), start("PLAY_AUDIO", null, URL), start("NO_SUCH_ACTION", p, URL),
                Robolectric.buildActivity(OrmmaActionHandler.class).setup()}) {
            assertTrue(c.get().isFinishing());
            ViewGroup content = c.get().findViewById(android.R.id.content);
            assertEquals(0, ((ViewGroup) content.getChildAt(0)).getChildCount());
        }
    }
}
