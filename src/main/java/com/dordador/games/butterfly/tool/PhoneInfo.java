/*
 * Builds a plain-text block of device and OS facts for error reports and feedback. Most values
 * come from Build and the screen metrics, read at each getAll call; the camera and GL strings stay
 * null until other code sets the public fields.
 */
package com.dordador.games.butterfly.tool;

import android.os.Build;
import android.util.DisplayMetrics;

import com.dordador.games.butterfly.start.MainBtf;

/**
 * Device facts added to error reports and feedback.
 */
public class PhoneInfo {
	private MainBtf at;

	/** Camera.Parameters.flatten(), filled in by CamBg */
	public String strCamFlatten = null;

	/** GL strings, filled in by IrrlichtGLView */
	public String displayCardInfo = null;

	public PhoneInfo(MainBtf at) {
		this.at = at;
	}

	public String getAll() {
		String br = "\n";
		// The metrics are read on each call, so the size reflects the display at that moment.
		DisplayMetrics dm = at.getResources().getDisplayMetrics();
		StringBuilder sb = new StringBuilder();
		sb.append(br + "********PHONEINFO***************" + br);
		sb.append("MODEL:" + Build.MODEL + br);
		sb.append("BRAND:" + Build.BRAND + br);
		sb.append("MANUFACTURER:" + Build.MANUFACTURER + br);
		sb.append("DEVICE:" + Build.DEVICE + br);
		sb.append("PRODUCT:" + Build.PRODUCT + br);
		sb.append("BOARD:" + Build.BOARD + br);
		sb.append("DISPLAY:" + Build.DISPLAY + br);
		sb.append("RELEASE:" + Build.VERSION.RELEASE + br);
		sb.append("SDK:" + Build.VERSION.SDK_INT + br);
		sb.append("SCREEN:" + dm.widthPixels + "x" + dm.heightPixels + br);
		sb.append("DENSITY:" + dm.density + br);
		// Either field may still be null when this runs, and concatenation then writes the word
		// "null".
		sb.append("CAMERA:" + strCamFlatten + br);
		sb.append("DISPLAYCARD:" + displayCardInfo + br);
		return sb.toString();
	}
}
