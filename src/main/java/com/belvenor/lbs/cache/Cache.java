/*
 * Keeps decoded images for the loader in two places. A static map holds soft references keyed by
 * image path, and writers store bitmaps as files under WRU/cache (for cacheFile) or WRU/WRUSaved
 * (for saveFile) on external storage. cacheFile writes to disk when the SD check passes and
 * otherwise falls back to the in-memory map. Both writers resolve names against their folder and
 * refuse any name that leads outside it.
 */
package com.belvenor.lbs.cache;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.text.TextUtils;

import com.belvenor.lbs.util.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class Cache {

	/**
	 * Soft references let the collector reclaim bitmaps under memory pressure. A cleared entry
	 * then reads as a miss and can be replaced.
	 */
	private static HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	private static String mAppFolder = Environment.getExternalStorageDirectory().
			toString() + "/" + "WRU" + "/";
	private static String mCacheFolder = "cache/";
	private static String mSaveFolder = "WRUSaved/";
	/**
	 * Quality passed to compress in cacheFile. JPEG uses it, and PNG output ignores it.
	 */
	private static int mQulity = 90;

	/**
	 * Canonical paths resolve ".." and symbolic links, and the appended separator stops a sibling
	 * such as "cache2/x" from matching the folder "cache".
	 */
	private static boolean isInFolder(File folder, File f) throws java.io.IOException {
		String base = folder.getCanonicalPath() + File.separator;
		return f.getCanonicalPath().startsWith(base);
	}

	public static void put(String key, BitmapDrawable bitmapDrawable) {
		if (bitmapDrawable == null) {
			return;
		}
		// The first entry for a key wins. A key whose bitmap was collected is replaced by the
		// next put.
		if (imageCache.get(key) == null || imageCache.get(key).get() == null) {
			imageCache.put(key,
					new SoftReference<Bitmap>(bitmapDrawable.getBitmap()));
		}
	}

	public static void put(String key, Bitmap bitmap) {
		// A null bitmap is stored as a reference to null, which later reads as a miss.
		if (imageCache.get(key) == null || imageCache.get(key).get() == null) {
			imageCache.put(key, new SoftReference<Bitmap>(bitmap));
		}
	}

	public static BitmapDrawable get(String key) {
		SoftReference<Bitmap> reference = imageCache.get(key);
		if (reference != null && reference.get() != null) {
			// Each call wraps the same Bitmap in a new drawable, so every caller's drawable shares
			// one set of pixels.
			return new BitmapDrawable(reference.get());
		} else {
			return null;
		}
	}

	public static void recycle(String key) {
		if (get(key) != null) {
			// Recycling frees the pixels behind every drawable that get has handed out for this
			// key. The entry is removed even when it had already been cleared.
			Bitmap bitmap = get(key).getBitmap();
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		imageCache.remove(key);
	}

	/**
	 * Writes to disk only when the SD check passes, without adding to the memory map. The
	 * in-memory put happens only when no card is present. isPNG selects PNG over JPEG.
	 */
	public static void cacheFile(String name, BitmapDrawable bitmapDrawable, boolean isPNG) {
		if (bitmapDrawable == null) {
			return;
		}
		if (Utils.checkSDCard()) {
			try {
				String mRootFolder = mAppFolder;
				File rootFolderFile = new File(mRootFolder);
				if (!rootFolderFile.exists()) {
					rootFolderFile.mkdirs();
				}

				mRootFolder += mCacheFolder;
				File file = new File(mRootFolder);
				if (!file.exists()) {
					file.mkdirs();
				}
				File target = new File(mRootFolder + name);
				if (!isInFolder(file, target)) {
					Utils.log(4, "Cache cacheFile: invalid name " + name);
					return;
				}
				// Creates the intermediate folders. "a//b/c.jpg" splits into [a, "", b, c.jpg]:
				// the empty segment is skipped, and the last one is the file name.
				String[] paths = name.split("/");
				String path = mRootFolder;
				for (int i = 0; i < paths.length - 1; i++) {
					if (!TextUtils.isEmpty(paths[i])) {
						path += paths[i] + "/";
						File dir = new File(path);
						if (!dir.exists()) {
							dir.mkdirs();
						}
					}
				}
				path = mRootFolder + name;
				File f = new File(path);
				BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(f));
				try {
					Bitmap bitmap = bitmapDrawable.getBitmap();
					bitmap.compress(isPNG?Bitmap.CompressFormat.PNG:Bitmap.CompressFormat.JPEG, mQulity, outStream);
					outStream.flush();
				} finally {
					outStream.close();
				}
			} catch (Exception e) {
				Utils.log(4, "Cache cacheFile: " + e.toString());
			}
		} else {
			put(name, bitmapDrawable);
		}
	}

	/**
	 * Unlike cacheFile, this writes a flat file into WRUSaved as JPEG at quality 100, replacing
	 * any existing file. It returns false when there is no SD card, the name is rejected, compress
	 * fails or any exception occurs.
	 */
	public static boolean saveFile(String name, BitmapDrawable bitmapDrawable) {
		if (bitmapDrawable == null) {
			return false;
		}
		if (Utils.checkSDCard()) {
			try {
				String mRootFolder = mAppFolder;
				File rootFolderFile = new File(mRootFolder);
				if (!rootFolderFile.exists()) {
					rootFolderFile.mkdirs();
				}

				mRootFolder += mSaveFolder;
				File file = new File(mRootFolder);
				if (!file.exists()) {
					file.mkdirs();
				}
				String path = mRootFolder + name;
				File f = new File(path);
				if (!isInFolder(file, f)) {
					Utils.log(4, "Cache saveFile: invalid name " + name);
					return false;
				}
				if (f.exists()) {
					f.delete();
				}
				BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(f));
				try {
					Bitmap bitmap = bitmapDrawable.getBitmap();
					if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream)) {
						return false;
					}
					outStream.flush();
				} finally {
					outStream.close();
				}
			} catch (Exception e) {
				Utils.log(4, "Cache saveFile: " + e.toString());
				return false;
			}
			return true;
		}
		return false;
	}
}
