/*
 * Stands in for Robolectric's Camera.takePicture so a picture arrives as real JPEG bytes: it calls
 * the shutter callback, paints a bitmap of one colour at the camera's picture size, compresses it
 * and hands the bytes with the camera to the jpeg callback. The raw callback is never called, and
 * either callback may be null.
 */
package com.dordador.games.butterfly.start;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/** The phone's camera: a picture is a JPEG of the picture size, as the camera hands it (Robolectric's is empty). */
@Implements(Camera.class)
public class HostCamera extends ShadowCamera {
	@RealObject
	private Camera camera;

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		if (shutter != null) {
			shutter.onShutter();
		}
		// The size is read from getParameters() at the moment of the call, so it is whatever
		// picture size those parameters report then.
		Camera.Size size = camera.getParameters().getPictureSize();
		Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.rgb(60, 110, 40));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 80, out);
		if (jpeg != null) {
			jpeg.onPictureTaken(out.toByteArray(), camera);
		}
	}
}
