/*
 * Robolectric tests of ACCamera's single-shot flow. A shadow camera focuses at once and delivers a
 * 64x48 red JPEG. open starts the activity and feeds its preview surface the create and change
 * callbacks. The tests count .jpg files in the WRU folder on the emulated card. One test takes,
 * retakes, takes again and confirms, checking the result path and the saved image's size; the
 * other checks that cancel removes the shot.
 */
package com.belvenor.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.belvenor.lbs.camera.ACCamera;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/** ACCamera: take, retake, OK answers the path; cancel deletes what was taken. */
@Config(shadows = CameraTest.ShotCamera.class)
public class CameraTest extends AppTest {

	/** Robolectric's camera, focusing at once and shooting a 64x48 JPEG (its own shots are empty). */
	@Implements(Camera.class)
	public static class ShotCamera extends ShadowCamera {
		@Implementation
		protected void autoFocus(Camera.AutoFocusCallback cb) {
			// Answers every focus request at once with success, on the calling thread, so no real
			// focus delay has to be waited out.
			cb.onAutoFocus(true, null);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Only the JPEG callback is called; the shutter and raw callbacks get nothing.
			jpeg.onPictureTaken(RegTest.jpeg(64, 48, Color.RED), null);
		}
	}

	private static ACCamera open(boolean isMulti) {
		ACCamera a = Robolectric.buildActivity(ACCamera.class,
				new Intent(RuntimeEnvironment.getApplication(), ACCamera.class).putExtra("isMulti", isMulti)).setup().get();
		// the window makes the preview surface
		ShadowSurfaceView.FakeSurfaceHolder h = shadowOf((SurfaceView) a.findViewById(R.id.mSurfaceView1)).getFakeSurfaceHolder();
		// The surface callbacks are called by hand, followed by a 480x800 size change, so whatever
		// ACCamera does on surface creation and change has run before the test clicks.
		for (SurfaceHolder.Callback cb : h.getCallbacks()) {
			cb.surfaceCreated(h);
		}
		h.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 800);
		return a;
	}

	private static File[] shots() {
		// Only .jpg files are counted, so other files in the app's folder do not change the
		// counts.
		return new File(Environment.getExternalStorageDirectory(), "WRU").listFiles((d, n) -> n.endsWith(".jpg"));
	}

	@Test
	public void takeRetakeOk() {
		ACCamera a = open(false);
		assertEquals(View.GONE, a.findViewById(R.id.btnResume).getVisibility());
		click(a, R.id.btnTake);
		assertEquals(View.VISIBLE, a.findViewById(R.id.btns).getVisibility());
		assertEquals(1, shots().length);
		click(a, R.id.btnRetake);
		// Retake must delete the file just written, leaving the folder with no shot again.
		assertEquals(0, shots().length);
		assertEquals(View.VISIBLE, a.findViewById(R.id.btnTake).getVisibility());
		click(a, R.id.btnTake);
		click(a, R.id.btnOK);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		String path = shadowOf(a).getResultIntent().getStringExtra("data");
		assertEquals(shots()[0].getPath(), path);
		// half size, turned upright
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		// Halving 64x48 gives 32x24; the swapped 24 by 32 shows the saved image was both halved
		// and turned a quarter turn.
		assertEquals(24, o.outWidth);
		assertEquals(32, o.outHeight);
	}

	@Test
	public void cancelDeletesTheShots() {
		ACCamera a = open(false);
		click(a, R.id.btnTake);
		assertEquals(1, shots().length);
		click(a, R.id.btnCancel);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
		assertEquals(0, shots().length);
	}
}
