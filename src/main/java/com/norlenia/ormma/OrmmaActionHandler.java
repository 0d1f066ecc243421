/*
 * Plays the audio or video named in its launch extras on a full-screen black layout. onCreate
 * builds the layout, then doAction reads the action name, turns it into an OrmmaView.ACTION and,
 * for the two play actions, has initPlayer create the player, add it to the layout and record it
 * by action. The activity finishes itself when the extras, the action or the player data are
 * missing, or when playback completes or fails, and onStop releases every recorded player.
 */
package com.norlenia.ormma;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * The Class OrmmaActionHandler.
 */
public class OrmmaActionHandler extends Activity {
	private static final String TAG = "NORLENIA:OrmmaActionHandler";
	
	private final Map<OrmmaView.ACTION, Object> actionData = new HashMap<OrmmaView.ACTION, Object>();
	
	private RelativeLayout layout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Intent intent = this.getIntent();
		final Bundle b = intent.getExtras();
		int width = WindowManager.LayoutParams.MATCH_PARENT;
		int height = WindowManager.LayoutParams.MATCH_PARENT;
		
		layout = new RelativeLayout(this);
		
		layout.setLayoutParams(new ViewGroup.LayoutParams(width, height));
		layout.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		setContentView(layout);
		
		doAction(b);
	}
	
	private void doAction(Bundle b) {
		if (b == null) {
			this.finish();
			return;
		}
		
		final String action = b.getString("action");
		if (action == null) {
			this.finish();
			return;
		}
		
		OrmmaView.ACTION a = null;
		try {
			// valueOf throws IllegalArgumentException for a name that matches no constant, so an
			// unknown action closes the activity.
			a = OrmmaView.ACTION.valueOf(action);
		} catch (final IllegalArgumentException e) {
			this.finish();
			return;
		}
		
		OrmmaPlayer player = null;
		
		switch (a) {
		case PLAY_AUDIO:
			player = initPlayer(b, a);
			if (player != null) {
				player.playAudio();
			}
			break;
		case PLAY_VIDEO:
			player = initPlayer(b, a);
			if (player != null) {
				player.playVideo();
			}
			break;
		// Any other action starts no player, so the activity stays open on the empty black layout.
		default:
			break;
		}
	}
	
	OrmmaPlayer initPlayer(Bundle b, OrmmaView.ACTION action) {
		final OrmmaController.PlayerProperties p = b.getParcelable("player_properties");
		final OrmmaController.Dimensions d = b.getParcelable("expand_dimensions");
		
		// Both the player properties and the expand URL are required; without either the activity
		// closes and no view is added.
		if (p == null) {
			this.finish();
			return null;
		} else if (b.getString("expand_url") == null) {
			this.finish();
			return null;
		}
		
		final String url = b.getString("expand_url");
		
		final OrmmaPlayer player = new OrmmaPlayer(this);
		player.setPlayData(p, url);
		
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		player.setLayoutParams(params);
		
		layout.addView(player);
		
		// Recording the player under its action lets onStop release it; a second player for the
		// same action would replace the first entry.
		actionData.put(action, player);
		setPlayerListener(player);
		return player;
	}
	
	private void setPlayerListener(OrmmaPlayer player) {
		player.setListener(new OrmmaPlayerListener() {
			
			@Override
			public void onComplete() {
				OrmmaActionHandler.this.finish();
			}
			
			@Override
			public void onError() {
				OrmmaActionHandler.this.finish();
			}
			
			@Override
			public void onPrepared() {
			}
		});
	}
	
	@Override
	protected void onStop() {
		for (final Map.Entry<OrmmaView.ACTION, Object> e : this.actionData.entrySet()) {
			switch (e.getKey()) {
			case PLAY_AUDIO:
			case PLAY_VIDEO:
				((OrmmaPlayer) e.getValue()).releasePlayer();
				break;
			default:
				break;
			}
		}
		
		super.onStop();
	}
}
