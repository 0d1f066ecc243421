/*
 * A VideoView that plays one url as audio or video and forwards the player's prepared, completion
 * and error callbacks to a listener. setPlayData must come before playAudio or playVideo, because
 * startPlayback and onPrepared read mProperties; releasePlayer ends playback. The mAudio flag set
 * by the play call decides in onPrepared whether the controls stay up.
 */
package com.norlenia.ormma;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.MediaController;
import android.widget.VideoView;

import com.norlenia.utils.Log;

/**
 * Full-screen player of OrmmaActionHandler. It plays the "expand_url" media, audio or video,
 * with the given PlayerProperties and reports to its OrmmaPlayerListener.
 */
public class OrmmaPlayer extends VideoView implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private static final String TAG = "NORLENIA:OrmmaPlayer";
	
	private OrmmaController.PlayerProperties mProperties;
	private String mUrl;
	private OrmmaPlayerListener mListener;
	/**
	 * Made only when showControls is set and null otherwise, which releasePlayer and onPrepared
	 * check.
	 */
	private MediaController mController;
	private boolean mAudio;
	
	public OrmmaPlayer(Context context) {
		super(context);
		setOnPreparedListener(this);
		setOnCompletionListener(this);
		setOnErrorListener(this);
	}
	
	public void setPlayData(OrmmaController.PlayerProperties properties, String url) {
		mProperties = properties;
		mUrl = url;
	}
	
	public void setListener(OrmmaPlayerListener listener) {
		mListener = listener;
	}
	
	public void playAudio() {
		mAudio = true;
		startPlayback();
	}
	
	public void playVideo() {
		mAudio = false;
		startPlayback();
	}
	
	private void startPlayback() {
		Log.debug(TAG, "Playing " + (mAudio ? "audio " : "video ") + mUrl);
		if (mProperties.showControls) {
			mController = new MediaController(getContext());
			setMediaController(mController);
		}
		setVideoURI(Uri.parse(mUrl));
		start();
	}
	
	/**
	 * Stops playback and frees the media player.
	 */
	public void releasePlayer() {
		if (mController != null) {
			mController.hide();
		}
		stopPlayback();
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		// Looping is set on the MediaPlayer once it is prepared, from the loop flag.
		mp.setLooping(mProperties.loop);
		// Audio has no picture, so its controls stay on screen.
		if (mAudio && mController != null) {
			// A timeout of 0 keeps the controller shown until hide is called, as releasePlayer
			// does.
			mController.show(0);
		}
		if (mListener != null) {
			mListener.onPrepared();
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mListener != null) {
			mListener.onComplete();
		}
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.error(TAG, "Playback failed: " + what + ", " + extra);
		if (mListener != null) {
			mListener.onError();
		}
		// Handled here: no error dialog from VideoView.
		return true;
	}
}
