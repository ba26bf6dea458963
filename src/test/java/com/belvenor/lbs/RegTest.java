/*
 * Drives the registration step 1 and step 2 screens and the my-info cover, plus the image loader,
 * under Robolectric against the shared server. Helpers build solid-colour JPEGs in a simulated
 * gallery, expose them either as file Uris or as content Uris with no file behind them, and walk
 * the app's pick-then-crop flow. pickAndCrop follows the order these screens need: the chooser
 * dialog, then the gallery result, then the crop activity's saved result fed back to the host. The
 * tests then check the files the server stores and the drawables shown on screen.
 */
package com.belvenor.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.belvenor.lbs.cache.ImageManager;
import com.belvenor.lbs.cache.ImageManager.ImageCallback;
import com.belvenor.lbs.control.MyAlertDialog;
import com.belvenor.lbs.control.UserLogo;
import com.belvenor.lbs.util.Utils;
import com.belvenor.lbs.util.crop.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Registration steps 1 and 2: logo, cover, extra information and photos. */
public class RegTest extends AppTest {

	/** A JPEG of one colour, as a camera or the gallery would hold it. */
	static byte[] jpeg(int w, int h, int color) {
		// Quality 90, so the decoded colours drift a little; shows() allows for that.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, o);
		return o.toByteArray();
	}

	static File galleryFile(int w, int h, int color) throws Exception {
		// nanoTime keeps each file name distinct within a test, and document() derives its Uri
		// from that name.
		File f = new File(Environment.getExternalStorageDirectory(), "DCIM/" + System.nanoTime() + ".jpg");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), jpeg(w, h, color));
		return f;
	}

	/** f as a document picker hands it on: a content Uri with no file path behind it. */
	static Uri document(File f) throws Exception {
		// The Uri is built from the hash of the file name. The shadow resolver is given an open
		// stream of f, so the app reads the picture through the resolver without any path.
		Uri u = Uri.parse("content://com.android.providers.media.documents/document/image%3A" + f.getName().hashCode());
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(u, new FileInputStream(f));
		return u;
	}

	/** Taps target, takes the chooser's gallery item, answers the gallery with picked and saves the crop the app asks for. */
	static Intent pickAndCrop(Activity host, View target, Uri picked) {
		// Order matters: the chooser must exist before its gallery item is clicked, and the crop
		// request is only started after the gallery result is received.
		target.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult gallery = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		shadowOf(host).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadowOf(host).getNextStartedActivityForResult().intent;
		// Builds the crop activity from the app's own request, saves it, and hands its result code
		// and intent back to the host. The request is returned so tests can read its extras.
		CropImage c = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		click(c, R.id.save);
		shadowOf(host).receiveResult(crop, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		return crop;
	}

	/**
	 * True when d is a bitmap w wide whose pixel at (w/2, w/2) is near color. The red and blue
	 * differences are summed and must stay under 60; green is not compared. For example, pure red
	 * against (250, 0, 5) scores 10. The y coordinate also uses w/2, so the bitmap must be more
	 * than w/2 tall.
	 */
	static boolean shows(Drawable d, int w, int color) {
		if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap().getWidth() != w) {
			return false;
		}
		int px = ((BitmapDrawable) d).getBitmap().getPixel(w / 2, w / 2);
		return Math.abs(Color.red(px) - Color.red(color)) + Math.abs(Color.blue(px) - Color.blue(color)) < 60;
	}

	@Test
	public void step1LogoAndCover() throws Exception {
		String m = mobile();
		int id = newUser(m, "小林", "pass51");
		signIn(m, "pass51");
		// With the storage card removed, both buttons only show a toast; sdCard() brings the
		// storage back before the picks.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ACRegStep1 a = Robolectric.buildActivity(ACRegStep1.class).setup().get();
		click(a, R.id.btnLogo);
		assertEquals(a.getString(R.string.setphoto_nosdcard), toast());
		click(a, R.id.btnCover);
		assertEquals(a.getString(R.string.setphoto_nosdcard), toast());
		sdCard();

		UserLogo logo = (UserLogo) a.findViewById(R.id.btnLogo);
		// A 600x300 picture is cropped to an outputX of 400. The server then holds a 400-wide logo
		// with its thumbnail file beside it, and the view shows the same 400-wide bitmap.
		Intent crop = pickAndCrop(a, logo, document(galleryFile(600, 300, Color.RED)));
		assertEquals(400, crop.getIntExtra("outputX", 0));
		waitFor(() -> shows(logo.getDrawable(), 400, Color.RED));
		String path = server.user(id).getString("logo");
		assertEquals(path, logo.getLogo());
		assertEquals(400, BitmapFactory.decodeFile(new File(server.files, path).getPath()).getWidth());
		assertTrue(new File(server.files, Utils.getThumbLogo(path)).isFile());

		pickAndCrop(a, a.findViewById(R.id.btnCover), document(galleryFile(300, 500, Color.BLUE)));
		// The cover is shown at screen width in the cover's background.
		assertTrue(shows(a.findViewById(R.id.space_cover).getBackground(), Config.SCREEN_WIDTH, Color.BLUE));
		// Drops the activities started by the picks, so nextStarted returns the screen opened by
		// btnFabu.
		shadowOf(a).clearNextStartedActivities();
		click(a, R.id.btnFabu);
		waitFor(a::isFinishing);
		assertEquals(ACRegStep2.class.getName(), nextStarted(a).getComponent().getClassName());
		String cover = server.user(id).getString("cover");
		assertEquals(400, BitmapFactory.decodeFile(new File(server.files, cover).getPath()).getWidth());
	}

	/** My info's cover is a UserLogo in cover mode: a picked cover goes up by setMyInfo, which keeps nick and mobile. */
	@Test
	public void myInfoCover() throws Exception {
		String m = mobile();
		int id = newUser(m, "小周", "pass52");
		signIn(m, "pass52");
		ACMyInfo a = Robolectric.buildActivity(ACMyInfo.class).setup().get();
		// A plain file Uri this time, unlike the document Uris in step 1.
		pickAndCrop(a, a.findViewById(R.id.cover), Uri.fromFile(galleryFile(300, 500, Color.GREEN)));
		waitFor(() -> server.user(id).optString("cover").length() > 0);
		// Only the cover changes: the logo stays empty, and nick and mobile are sent back
		// unchanged.
		assertEquals("", server.user(id).getString("logo"));
		assertEquals("小周 " + m, server.user(id).getString("nick") + " " + server.user(id).getString("mobile"));
	}

	/** A logo and its thumbnail come from the file server as the app's pages load them (ImageManager). */
	@Test
	public void storedPicturesDownload() throws Exception {
		String logo = server.user(2).getString("logo");
		BitmapDrawable[] got = new BitmapDrawable[2];
		for (int i = 0; i < 2; i++) {
			int at = i;
			// Index 0 loads the logo and index 1 its thumbnail. The anonymous callback stores each
			// drawable at its own slot through the copied index.
			ImageManager.setOnLoadDrawable(i == 0 ? logo : Utils.getThumbLogo(logo), true, true, null, new ImageCallback() {
				public void onLoaded(BitmapDrawable bd, String url) {
					got[at] = bd;
				}

				public void onProgress(int size, int done) {
				}

				public void onLoadState(int state, int size) {
				}
			});
		}
		waitFor(() -> got[0] != null && got[1] != null);
		// Both the logo and its thumbnail decode 64 pixels wide.
		assertEquals(64, got[0].getBitmap().getWidth());
		assertEquals(64, got[1].getBitmap().getWidth());
	}

	@Test
	public void step2ExtraInfo() throws Exception {
		String m = mobile();
		int id = newUser(m, "小周", "pass52");
		signIn(m, "pass52");
		ACRegStep2 a = Robolectric.buildActivity(ACRegStep2.class).setup().get();
		click(a, R.id.btnFabu);
		// The birthday is required before anything is sent.
		assertEquals("请填写出生日期", toast());

		click(a, R.id.birthday);
		DatePickerDialog d = (DatePickerDialog) dialog();
		// DatePicker months are zero-based, so month 4 is shown as 1990-5-12.
		d.updateDate(1990, 4, 12);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(0);
		assertEquals("1990-5-12", ((EditText) a.findViewById(R.id.birthday)).getText().toString());
		((EditText) a.findViewById(R.id.mark)).setText("爱笑");
		((EditText) a.findViewById(R.id.character)).setText("开朗");
		((EditText) a.findViewById(R.id.height)).setText("175");
		click(a, R.id.btnFabu);
		waitFor(() -> dialog() instanceof MyAlertDialog);
		JSONObject e = server.user(id).getJSONObject("extra");
		assertEquals("爱笑", e.getString("mark"));
		assertEquals("开朗", e.getString("ch"));
		assertEquals(175, e.getInt("he"));
		// The birthday is stored as seconds: midnight of 1990-05-12 in the default time zone,
		// divided by 1000.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("1990-05-12").getTime() / 1000, e.getDouble("birthday"), 0);

		shadowOf(a).clearNextStartedActivities();
		// OK on the success dialog starts ACSplash and then ACBindLover, and finishes the screen.
		dialog().findViewById(R.id.btnOk).performClick();
		// the last started first
		assertEquals(ACBindLover.class.getName(), nextStarted(a).getComponent().getClassName());
		assertEquals(ACSplash.class.getName(), nextStarted(a).getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void step2Photos() throws Exception {
		String m = mobile();
		int id = newUser(m, "小吴", "pass53");
		signIn(m, "pass53");
		// A limit of 2 photos; with one photo already held, only one new photo fits.
		Config.SPACE_MAX_PHOTOS = 2;
		// one photo the user already has
		api(m, "pass53", "method", "addOrEditPhoto", "photoId", "", "url", "pic/old.jpg", "maxPhotos", "2");
		ACRegStep2 a = Robolectric.buildActivity(ACRegStep2.class).setup().get();
		LinearLayout slots = (LinearLayout) a.findViewById(R.id.gallery);
		assertEquals(2, slots.getChildCount());
		JSONArray photos = server.user(id).getJSONArray("photos");

		pickAndCrop(a, slots.getChildAt(0), document(galleryFile(500, 500, Color.GREEN)));
		waitFor(() -> slots.getChildAt(0).getTag() != null);
		// Once uploaded, a slot's tag is {photo id, url}; the new photo follows the old one at
		// index 1 of the server's list.
		String[] tag = (String[]) slots.getChildAt(0).getTag();
		assertEquals(2, photos.length());
		assertEquals(tag[0], photos.getJSONObject(1).getString("id"));
		assertEquals(tag[1], photos.getJSONObject(1).getString("url"));
		assertTrue(new File(server.files, tag[1]).isFile());

		pickAndCrop(a, slots.getChildAt(1), Uri.fromFile(galleryFile(500, 500, Color.BLUE)));
		// A pick in the second slot would make a third photo, so it is refused with the too-many
		// toast and the list keeps 2.
		waitFor(() -> a.getString(R.string.ac_my_upload_too_many, 2).equals(toast()));
		assertEquals(2, photos.length());

		// a filled slot edits its photo
		pickAndCrop(a, slots.getChildAt(0), Uri.fromFile(galleryFile(500, 500, Color.RED)));
		// Editing replaces photo 1's url in place rather than adding a photo.
		waitFor(() -> !tag[1].equals(((String[]) slots.getChildAt(0).getTag())[1]));
		assertEquals(2, photos.length());
		assertEquals(((String[]) slots.getChildAt(0).getTag())[1], photos.getJSONObject(1).getString("url"));

		shadowOf(a).clearNextStartedActivities();
		// Skip leaves step 2 for ACSplash without sending the extra information.
		click(a, R.id.btnSkip);
		assertEquals(ACSplash.class.getName(), nextStarted(a).getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
