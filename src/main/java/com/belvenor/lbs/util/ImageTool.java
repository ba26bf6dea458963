/*
 * Static bitmap helpers. decodeFile reads a file downsampled by a power of two so its longer side
 * is at most 1024. ImageCrop cuts a centred square, and toRoundCorner redraws a bitmap through a
 * shader into a rounded rectangle; toRound chains the two to make a circle. copyToCache copies a
 * content Uri's bytes into the cache directory so later steps can work with a file path.
 */
package com.belvenor.lbs.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图片处理：按比例解码、居中裁剪、缩放、圆角、旋转
 */
public class ImageTool {
	private static final int MAX_SIDE = 1024;

	/**
	 * 解码图片，长边缩小到不超过 MAX_SIDE；失败返回 null
	 */
	public static Bitmap decodeFile(File f) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// The first pass reads only the size; a file that cannot be decoded gives no positive
		// size, so null is returned before any pixels are read.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getAbsolutePath(), o);
		if (o.outWidth <= 0 || o.outHeight <= 0) return null;
		int scale = 1;
		// Example: a 3000x2000 image gives 1500 at scale 2, which is still over the limit, and 750
		// at scale 4, so it decodes to 750x500.
		while (Math.max(o.outWidth, o.outHeight) / scale > MAX_SIDE) {
			scale *= 2;
		}
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		return BitmapFactory.decodeFile(f.getAbsolutePath(), o2);
	}

	/**
	 * 居中裁剪成正方形
	 */
	public static Bitmap ImageCrop(Bitmap bm) {
		if (bm == null) return null;
		int w = bm.getWidth();
		int h = bm.getHeight();
		int side = Math.min(w, h);
		// The offsets centre the square: 400x300 gives a side of 300, starting at x 50, y 0.
		return Bitmap.createBitmap(bm, (w - side) / 2, (h - side) / 2, side, side);
	}

	public static Bitmap ImageScale(Bitmap bm, int w, int h) {
		return Bitmap.createScaledBitmap(bm, w, h, true);
	}

	public static Bitmap toRoundCorner(Bitmap bm) {
		if (bm == null) return null;
		// The radius is a tenth of the shorter side, e.g. 30 for a 400x300 bitmap.
		return toRoundCorner(bm, Math.min(bm.getWidth(), bm.getHeight()) / 10);
	}

	public static Bitmap toRoundCorner(Bitmap bm, int radius) {
		if (bm == null) return null;
		Bitmap output = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// The clamped shader paints the source pixels at the same coordinates inside the rounded
		// shape; the ARGB_8888 output stays transparent outside it.
		paint.setShader(new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		canvas.drawRoundRect(new RectF(0, 0, bm.getWidth(), bm.getHeight()), radius, radius, paint);
		return output;
	}

	public static Bitmap rotateImage(Bitmap bm, int degrees) {
		Matrix m = new Matrix();
		m.postRotate(degrees);
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
	}

	/**
	 * 相册给的图片没有文件路径时（文档或云端的 content://），复制到缓存目录；返回副本路径，读不了返回 ""
	 */
	public static String copyToCache(Context context, Uri uri) {
		// The file name comes from the Uri's hash, so picking the same Uri again writes over the
		// same copy.
		File f = new File(context.getCacheDir(), "pick" + Math.abs(uri.toString().hashCode()) + ".jpg");
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(f);
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
			return f.getPath();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 圆形头像
	 */
	public static Drawable toRound(BitmapDrawable d) {
		Bitmap square = ImageCrop(d.getBitmap());
		// A radius of half the square's width turns the rounded rectangle into a circle.
		return new BitmapDrawable(toRoundCorner(square, square.getWidth() / 2));
	}
}
