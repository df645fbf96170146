package com.dordador.games.butterfly.tool;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.dordador.games.butterfly.game.GameDes;
import com.dordador.games.butterfly.start.MainBtf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class Utils {
	/** assets folder whose files are copied to GameDes.BASEFOLDER */
	private static final String SDCARD_ASSETS = "sdcard";

	private static final Pattern EMAIL = Pattern
			.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	public static boolean isSdCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * copies every file under assets/sdcard to the same path under
	 * GameDes.BASEFOLDER unless it is already there
	 */
	public static void unpackOnSdCard(AssetManager am) throws IOException {
		// a missing folder lists as empty: nothing to copy
		unpack(am, SDCARD_ASSETS);
	}

	private static void unpack(AssetManager am, String path) throws IOException {
		for (String name : am.list(path)) {
			String asset = path + "/" + name;
			// An asset that lists children is a folder and is walked in turn.
			if (am.list(asset).length > 0) {
				unpack(am, asset);
				continue;
			}
			// Drops the leading "sdcard/": "sdcard/img/a.png" goes to BASEFOLDER/img/a.png.
			File file = new File(GameDes.BASEFOLDER, asset.substring(SDCARD_ASSETS
					.length() + 1));
			// A file already on the card is kept and is not copied again.
			if (file.exists()) {
				continue;
			}
			file.getParentFile().mkdirs();
			// copied under another name first: a copy cut short is not taken for the file
			File part = new File(file.getPath() + ".part");
			InputStream is = am.open(asset);
			OutputStream os = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int length = 0;
				// read returns -1 at the end of the asset, which ends the loop.
				while ((length = is.read(buffer)) > 0) {
					os.write(buffer, 0, length);
				}
			} finally {
				// Both streams are closed even when a write throws; the .part file then stays
				// behind and the real name is never taken.
				os.close();
				is.close();
			}
			// Renamed only after the output is closed, so the file under its real name is
			// complete.
			part.renameTo(file);
		}
	}

	/**
	 * deletes a file or a folder with everything in it; a missing one is ignored
	 */
	public static void delFile(String path) {
		delFile(new File(path));
	}

	private static void delFile(File file) {
		if (file.isDirectory()) {
			// Children go first, because a folder is deleted only once it is empty.
			for (File child : file.listFiles()) {
				delFile(child);
			}
		}
		file.delete();
	}

	public static void gc() {
		System.gc();
	}

	/**
	 * @param size the size about to be allocated (only a hint, not used)
	 */
	public static void gc(int size) {
		gc();
	}

	public static boolean validateEmail(String email) {
		// Null and empty input are refused before the pattern is tried.
		if (email == null || "".equals(email)) {
			return false;
		}
		return EMAIL.matcher(email).matches();
	}

	public static boolean hasInstalled(Context ctx, String packageName) {
		try {
			ctx.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isNexusS() {
		return "Nexus S".equals(Build.MODEL);
	}

	public static boolean isM9() {
		return "M9".equals(Build.MODEL);
	}

	public static boolean isMailstone() {
		return "Milestone".equals(Build.MODEL);
	}

	/**
	 * @return the IMEI, or null when there is no phone or no permission
	 */
	public static String getDeviceId() {
		TelephonyManager tm = (TelephonyManager) MainBtf.getInstance()
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return null;
		}
		try {
			// Without the phone permission this throws SecurityException, which is answered with
			// null.
			return tm.getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * @return the lower-case hex MD5 of the UTF-8 bytes of s
	 */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					s.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff gives 0..255, so each byte becomes exactly two digits (0x0f gives
				// "0f"); the result is always 32 characters long.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}
}
