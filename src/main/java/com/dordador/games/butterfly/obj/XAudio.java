/*
 * Plays a single asset as music through a MediaPlayer prepared once in the constructor. If loading
 * fails the player is released and set to null, after which play, stop and isPlaying do nothing or
 * report false. stop only pauses, so play continues from the same point; after destroy the object
 * plays nothing again.
 */
package com.dordador.games.butterfly.obj;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.dordador.games.butterfly.start.MainBtf;
import com.dordador.games.butterfly.tool.LogHelper;

/**
 * Background music played from an asset.
 */
public class XAudio {
	private MediaPlayer player = null;

	/**
	 * @param assetPath path under assets/, e.g. "audio/forest_day.ogg"
	 */
	public XAudio(MainBtf at, String assetPath) {
		player = new MediaPlayer();
		try {
			AssetFileDescriptor afd = at.getAssets().openFd(assetPath);
			player.setDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength());
			afd.close();
			player.prepare();
		} catch (Exception e) {
			LogHelper.D.e("audio err:" + assetPath, e);
			// The failed player is released so it holds no media resources, and the null makes
			// every later call a no-op.
			player.release();
			player = null;
		}
	}

	public void play(boolean loop) {
		if (player != null) {
			player.setLooping(loop);
			player.start();
		}
	}

	public boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	/**
	 * pauses the music; play() starts it again
	 */
	public void stop() {
		if (player != null && player.isPlaying()) {
			player.pause();
		}
	}

	public void destroy() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
