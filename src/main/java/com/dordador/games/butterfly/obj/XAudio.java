package com.dordador.games.butterfly.obj;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.dordador.games.butterfly.start.MainBtf;
import com.dordador.games.butterfly.tool.LogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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
			try {
				AssetFileDescriptor afd = at.getAssets().openFd(assetPath);
				player.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				afd.close();
			} catch (Exception e) {
				// no usable descriptor (e.g. a compressed asset): play a copy in the cache dir
				player.reset();
				player.setDataSource(copyToCache(at, assetPath));
			}
			player.prepare();
		} catch (Exception e) {
			LogHelper.D.e("audio err:" + assetPath, e);
			player.release();
			player = null;
		}
	}

	private String copyToCache(MainBtf at, String assetPath) throws IOException {
		File file = new File(at.getCacheDir(), new File(assetPath).getName());
		if (!file.exists()) {
			InputStream is = at.getAssets().open(assetPath);
			OutputStream os = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int length = 0;
			while ((length = is.read(buffer)) > 0) {
				os.write(buffer, 0, length);
			}
			os.close();
			is.close();
		}
		return file.getAbsolutePath();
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
