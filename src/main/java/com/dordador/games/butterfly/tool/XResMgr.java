package com.dordador.games.butterfly.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Holds the whole pak at XResReader.pakPath in memory and decodes its images
 * by the index of XResReader.
 */
public class XResMgr {
	public byte[] fileBuff = new byte[0];

	public XResMgr() {
		if (XResReader.pakPath == null) {
			return;
		}
		File file = new File(XResReader.pakPath);
		if (!file.exists()) {
			return;
		}
		try {
			byte[] buff = new byte[(int) file.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			in.readFully(buff);
			in.close();
			fileBuff = buff;
		} catch (IOException e) {
			LogHelper.D.e("pak err:" + XResReader.pakPath, e);
		}
	}

	/**
	 * @return the image stored under name, null when there is none
	 */
	public Bitmap getImg(String name) {
		int idx = XResReader.tableNames.indexOf(name);
		if (idx < 0) {
			return null;
		}
		XResReader.FileEntry entry = XResReader.fileTable[idx];
		byte[] buf = new byte[entry.getSize()];
		System.arraycopy(fileBuff, entry.getOffSet(), buf, 0, buf.length);
		XResReader.makeBuffer(buf, buf.length);
		return BitmapFactory.decodeByteArray(buf, 0, buf.length);
	}

	public void destroy() {
		fileBuff = new byte[0];
	}
}
