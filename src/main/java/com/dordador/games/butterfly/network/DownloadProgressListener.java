/*
 * Callback through which Download reports the total bytes downloaded so far.
 */
package com.dordador.games.butterfly.network;

public abstract interface DownloadProgressListener {
	public abstract void onProgressChange(int size);
}
