package com.dordador.games.butterfly.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class Image {
	/**
	 * @param name path under assets/
	 * @return the decoded image, null when the asset is missing
	 */
	public static Bitmap getFromAssets(Context ctx, String name) {
		Bitmap ret = null;
		try {
			InputStream is = ctx.getAssets().open(name);
			ret = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			LogHelper.D.d("no asset:" + name);
		}
		return ret;
	}

	/**
	 * @return the power-of-two inSampleSize so that the image at path fits
	 *         w x h (1 when it cannot be read)
	 */
	public static int getSampleSize(String path, int w, int h) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.outWidth = 0;
		options.outHeight = 0;
		options.inSampleSize = 1;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		if (options.outWidth > 0 && options.outHeight > 0) {
			int widthRatio = (options.outWidth + w - 1) / w;
			int heightRatio = (options.outHeight + h - 1) / h;
			sampleSize = Math.max(Math.max(widthRatio, heightRatio), 1);
			if (sampleSize > 1 && (sampleSize - 1 & sampleSize) != 0) {
				while ((sampleSize - 1 & sampleSize) != 0) {
					sampleSize &= sampleSize - 1;
				}
				sampleSize <<= 1;
			}
		}
		return sampleSize;
	}
}
