/*
 * Loads images named by a path relative to the file server and to the WRU/cache folder on external
 * storage. A lookup tries the in-memory soft cache in Cache first, then the file on disk, and only
 * then starts a worker thread that downloads from Config.api_file_server_download plus the path. A
 * cache or disk hit is returned at once. A download returns null now and later hands the drawable,
 * or null, to a callback through a Handler built on the calling thread. The progress variant
 * streams the download to disk and reports its progress. savePhoto copies a cached image into the
 * WRUSaved folder.
 */
package com.belvenor.lbs.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.belvenor.lbs.Config;
import com.belvenor.lbs.util.ImageTool;
import com.belvenor.lbs.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class AsyncImageLoader {

	// SD卡存储的根目录
	private String mAppFolder = Environment.getExternalStorageDirectory()
			.toString() + "/" + "WRU" + "/";
	// SD卡缓存目录
	private String mCacheFolder = "cache/";
	// SD卡保存目录
	private String mSaveFolder = "WRUSaved/";

	/**
	 * 获取本地内存卡上图片的size
	 * 
	 * @param imageUrl
	 *            本地内存卡上图片的绝对路径
	 * @param option
	 *            用于接收图片范围
	 * @return 文件是否存在
	 */
	public boolean measureOptionsTest(String imageUrl,
			BitmapFactory.Options option) {
		boolean ret = true;
		File file = new File(imageUrl);
		if (!file.exists()) {
			ret = false;
		} else {
			// With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and
			// returns no bitmap. The flag stays set on the caller's option, so it must be cleared
			// before the same option is used for a real decode.
			option.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imageUrl, option);
		}
		return ret;
	}

	/**
	 * 根据图片的范围压缩将图片显示
	 * 
	 * @param imageUrl
	 *            图片的绝对路径
	 * @param isHead
	 *            是否是头像
	 * @param option
	 *            图片的范围
	 * @param imageCallback
	 *            当加载到手机上时候 调用这个方法显示
	 */
	public BitmapDrawable creatBitmapByOptionsTest(final String imageUrl,
			final Boolean isHead, final BitmapFactory.Options option,
			final ImageCallback imageCallback) {

		// Takes an absolute path and reads only the disk. A failed SD check or a missing file
		// yields null, and no download is started.
		if (Utils.checkSDCard()) {
			File file = new File(imageUrl);
			if (file.exists()) {
				Bitmap bmp = BitmapFactory.decodeFile(imageUrl, option);
				return new BitmapDrawable(bmp);
			}
		}

		return null;
	}

	/**
	 * 获取缓存目录中图片的size
	 * 
	 * @param imageUrl
	 *            图片在缓存目录下的相对路径
	 * @param option
	 *            用于接收图片范围
	 * @return 文件是否存在
	 */
	public boolean measureOptions(String imageUrl,
			BitmapFactory.Options option) {
		boolean ret = true;
		// Same as measureOptionsTest, but the path is relative: "u/1.jpg" is read from
		// <external>/WRU/cache/u/1.jpg.
		File file = new File(mAppFolder + mCacheFolder + imageUrl);
		if (!file.exists()) {
			ret = false;
		} else {
			option.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mAppFolder + mCacheFolder + imageUrl,
					option);
		}
		return ret;
	}

	/**
	 * 根据图片的范围压缩将图片显示
	 * 
	 * @param imageUrl
	 *            图片的相对路径
	 * @param isHead
	 *            是否是头像
	 * @param option
	 *            图片的范围
	 * @param imageCallback
	 *            当加载到手机上时候 调用这个方法显示
	 */
	public BitmapDrawable creatBitmapByOptions(final String imageUrl,
			final Boolean isHead, final BitmapFactory.Options option,
			final ImageCallback imageCallback) {

		// soft bitmap cache
		BitmapDrawable cache = Cache.get(imageUrl);
		// Lookup order is memory, then the disk file decoded with the caller's option (so any
		// inSampleSize shrinks it), then the network.
		if (cache != null) {
			return cache;
		} else {
			// sdcard file cache
			if (Utils.checkSDCard()) {
				File file = new File(mAppFolder + mCacheFolder + imageUrl);
				if (file.exists()) {
					Bitmap bmp = BitmapFactory.decodeFile(mAppFolder
							+ mCacheFolder + imageUrl, option);
					cache = new BitmapDrawable(bmp);
					return cache;
				}
			}

			// new Handler() binds to the calling thread's Looper, so handleMessage, and with it
			// the callback, runs there rather than on the worker thread. The caller's thread
			// therefore needs a Looper.
			final Handler handler = new Handler() {
				// handler update drawable
				public void handleMessage(Message message) {
					imageCallback.imageLoaded((BitmapDrawable) message.obj,
							imageUrl);
				}
			};
			// download in thread
			new Thread() {
				public void run() {
					BitmapDrawable drawable = null;
					try {
						// Head images are decoded to a Bitmap and rounded by
						// ImageTool.toRoundCorner before wrapping. Other images are decoded
						// straight to a drawable. isHead is then passed to cacheFile as its PNG
						// flag.
						if (isHead) {
							drawable = new BitmapDrawable(
									ImageTool.toRoundCorner(getBitmapFromUrl(Config.api_file_server_download
											+ imageUrl)));
						} else {
							drawable = getBitmapDrawableFromUrl(Config.api_file_server_download
									+ imageUrl);
						}
						// cache
						Cache.cacheFile(imageUrl, drawable, isHead);
					} catch (Exception e) {
						Utils.log(4, e.toString());
					}
					// This is sent even after an exception, so each started download calls the
					// callback once, with null when it failed.
					Message message = handler.obtainMessage(0, drawable);
					handler.sendMessage(message);
				}
			}.start();

			// first time
			return null;
		}
	}

	/**
	 * Streams urlstr into filename and reports on myHandler: what=2/arg1=1 before writing, what=1
	 * with (size, bytes so far) after each read, what=2/arg1=0 when done, and what=2/arg1=-1 on
	 * failure.
	 */
	private static BitmapDrawable getProgressBitmapDrawableFromUrl(
			Handler myHandler, String urlstr, String filename) {
		BitmapDrawable drawable = null;

		boolean isFailed = false;
		InputStream in = null;
		FileOutputStream out = null;
		try {
			URL url = new URL(urlstr);
			URLConnection connect = url.openConnection();
			connect.connect();
			in = connect.getInputStream();
			int fileSize = connect.getContentLength();

			// getContentLength gives -1 when unknown, so an unknown or zero length counts as
			// failure. Nothing is written, and the finally block reports -1.
			if (fileSize < 1 || in == null) {
				isFailed = true;
			} else {
				Message msg = new Message();
				msg.what = 2;
				msg.arg1 = 1;

				myHandler.sendMessageDelayed(msg, 0);
				out = new FileOutputStream(filename);
				byte[] buffer = new byte[1024];
				int len;
				int progress = 0;
				// Reads are at most 1024 bytes. For a 2500-byte file that arrives in full reads,
				// progress goes 1024, 2048, 2500, each step sent as a what=1 message.
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					progress += len;
					msg = new Message();
					msg.what = 1;
					msg.arg1 = fileSize;
					msg.arg2 = progress;
					myHandler.sendMessageDelayed(msg, 0);
				}
				msg = new Message();
				msg.what = 2;
				msg.arg1 = 0;

				myHandler.sendMessageDelayed(msg, 0);
				out.flush();
				in.close();
				out.close();
			}

			// 将下载下来的图片显示出来
			drawable = (BitmapDrawable) BitmapDrawable.createFromPath(filename);

			return drawable;

		} catch (MalformedURLException e) {
			Utils.log(4, "AsyncImageLoader:" + e.toString());
			isFailed = true;
			if (isFailed) {
				return null;
			} else {
				return drawable;
			}
		} catch (IOException e) {
			Utils.log(4, "AsyncImageLoader:" + e.toString());
			isFailed = true;
			if (isFailed) {
				return null;
			} else {
				return drawable;
			}
		} catch (NullPointerException e) {
			Utils.log(4, "AsyncImageLoader:" + e.toString());
			isFailed = true;
			if (isFailed) {
				return null;
			} else {
				return drawable;
			}
		} catch (Exception e) {
			Utils.log(4, "AsyncImageLoader:" + e.toString());
			isFailed = true;
			if (isFailed) {
				return null;
			} else {
				return drawable;
			}
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Utils.log(4, "AsyncImageLoader:" + e.toString());
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Utils.log(4, "AsyncImageLoader:" + e.toString());
				}
			}
			// Deleting the file on failure keeps the disk-cache check in the load methods from
			// later finding an incomplete image.
			if (isFailed) {
				new File(filename).delete();
				Message msg = new Message();
				msg.what = 2;
				msg.arg1 = -1;

				myHandler.sendMessageDelayed(msg, 0);
			}
		}
	}

	/**
	 * Same lookup order as loadDrawable, but a disk hit is decoded full size. On a miss, the
	 * download is written straight into the cache folder rather than into the memory cache.
	 */
	public BitmapDrawable loadDrawableProgress(final String imageUrl,
			final Boolean isHead, final ProgressCallback imageCallback) {

		// soft bitmap cache
		BitmapDrawable cache = Cache.get(imageUrl);
		if (cache != null) {
			return cache;
		} else {
			// sdcard file cache
			if (Utils.checkSDCard()) {
				File file = new File(mAppFolder + mCacheFolder + imageUrl);
				if (file.exists()) {
					cache = (BitmapDrawable) BitmapDrawable
							.createFromPath(mAppFolder + mCacheFolder
									+ imageUrl);
					return cache;
				}
			}

			final Handler handler = new Handler() {
				// handler update drawable
				public void handleMessage(Message message) {
					// The codes match those sent by getProgressBitmapDrawableFromUrl and by run
					// below: 0 for the result, 1 for progress, 2 for state.
					switch (message.what) {
					case 0:
						imageCallback.imageLoaded((BitmapDrawable) message.obj,
								imageUrl);
						break;
					case 1:
						imageCallback.onProgress(message.arg1, message.arg2);
						break;
					case 2:
						imageCallback.onLoadState(message.arg1);
						break;
					default:
						break;
					}
				}
			};
			// download in thread
			new Thread() {
				public void run() {
					BitmapDrawable drawable = null;
					try {
						if (Utils.checkSDCard()) {
							String rootFolder = mAppFolder;
							File rootFolderFile = new File(rootFolder);
							if (!rootFolderFile.exists()) {
								rootFolderFile.mkdirs();
							}

							rootFolder += mCacheFolder;
							File file = new File(rootFolder);
							if (!file.exists()) {
								file.mkdirs();
							}
							// Rejects names whose canonical path falls outside the cache folder,
							// such as "../x.jpg". The thrown IOException is caught below, so the
							// callback receives null.
							if (!new File(rootFolder + imageUrl).getCanonicalPath()
									.startsWith(file.getCanonicalPath() + File.separator)) {
								throw new IOException("Invalid image path: " + imageUrl);
							}
							// Every directory up to the last slash is created. For "a/b/c.jpg"
							// cache/a/b is made.
							if (imageUrl.indexOf("/") != -1) {
								// The parent folders must exist before FileOutputStream can create
								// the file.
								String path = rootFolder
										+ imageUrl.substring(0,
												imageUrl.lastIndexOf("/"));
								File userFile = new File(path);
								if (!userFile.exists()) {
									userFile.mkdirs();
								}
							}
							// The target is the same path the disk check reads, so the next call
							// for this imageUrl returns it from disk.
							drawable = getProgressBitmapDrawableFromUrl(
									handler,
									Config.api_file_server_download + imageUrl,
									mAppFolder + mCacheFolder + imageUrl);

						} else {
							// Without an SD card the image is kept only in memory. cacheFile's own
							// SD check also fails, so it puts the drawable into the soft-reference
							// map.
							drawable = getBitmapDrawableFromUrl(Config.api_file_server_download
									+ imageUrl);
							// cache
							Cache.cacheFile(imageUrl, drawable, isHead);
						}
					} catch (Exception e) {
						Utils.log(4, e.toString());
					}
					Message message = handler.obtainMessage(0, drawable);
					handler.sendMessage(message);
				}
			}.start();

			// first time
			return null;
		}
	}

	public BitmapDrawable loadDrawable(final String imageUrl,
			final ImageCallback imageCallback) {
		// The short form treats every image as a head image, so it is rounded and cached as PNG.
		return loadDrawable(imageUrl, true, imageCallback);
	}

	/**
	 * Like creatBitmapByOptions, except that a disk hit is decoded at full size with
	 * createFromPath instead of a caller's options.
	 */
	public BitmapDrawable loadDrawable(final String imageUrl,
			final Boolean isHead, final ImageCallback imageCallback) {

		// soft bitmap cache
		BitmapDrawable cache = Cache.get(imageUrl);
		if (cache != null) {
			return cache;
		} else {
			// sdcard file cache
			if (Utils.checkSDCard()) {
				File file = new File(mAppFolder + mCacheFolder + imageUrl);
				if (file.exists()) {
					cache = (BitmapDrawable) BitmapDrawable
							.createFromPath(mAppFolder + mCacheFolder
									+ imageUrl);
					return cache;
				}
			}

			final Handler handler = new Handler() {
				// handler update drawable
				public void handleMessage(Message message) {
					imageCallback.imageLoaded((BitmapDrawable) message.obj,
							imageUrl);
				}
			};
			// download in thread
			new Thread() {
				public void run() {
					BitmapDrawable drawable = null;
					try {
						if (isHead) {
							drawable = new BitmapDrawable(
									ImageTool.toRoundCorner(getBitmapFromUrl(Config.api_file_server_download
											+ imageUrl)));
						} else {
							drawable = getBitmapDrawableFromUrl(Config.api_file_server_download
									+ imageUrl);
						}
						// cache
						Cache.cacheFile(imageUrl, drawable, isHead);
					} catch (Exception e) {
						Utils.log(4, e.toString());
					}
					Message message = handler.obtainMessage(0, drawable);
					handler.sendMessage(message);
				}
			}.start();

			// first time
			return null;
		}
	}

	/**
	 * Every exception is logged and swallowed, so callers see null for both an unreachable URL and
	 * an undecodable body.
	 */
	private static BitmapDrawable getBitmapDrawableFromUrl(String urlstr) {
		BitmapDrawable drawable = null;
		try {
			URL url = new URL(urlstr);
			InputStream in = (InputStream) url.getContent();
			drawable = (BitmapDrawable) BitmapDrawable.createFromStream(in,
					"src");
			in.close();
		} catch (MalformedURLException e) {
			Utils.log(4, "AsyncImageLoader:" + e.toString());
		} catch (IOException e) {
			Utils.log(4, "AsyncImageLoader:" + e.toString());
		} catch (NullPointerException e) {
			Utils.log(4, "AsyncImageLoader:" + e.toString());
		} catch (Exception e) {
			Utils.log(4, "AsyncImageLoader:" + e.toString());
		}
		return drawable;
	}

	/**
	 * decodeStream returns null when the bytes are not a decodable image, and the caller receives
	 * that null.
	 */
	private static Bitmap getBitmapFromUrl(String urlstr) {
		Bitmap bmp = null;
		try {
			URL url = new URL(urlstr);
			InputStream in = (InputStream) url.getContent();
			bmp = BitmapFactory.decodeStream(in);
			in.close();
		} catch (MalformedURLException e) {
			Utils.log(4, "AsyncImageLoader:" + e.toString());
		} catch (IOException e) {
			Utils.log(4, "AsyncImageLoader:" + e.toString());
		} catch (NullPointerException e) {
			Utils.log(4, "AsyncImageLoader:" + e.toString());
		} catch (Exception e) {
			Utils.log(4, "AsyncImageLoader:" + e.toString());
		}
		return bmp;
	}

	/*
	 * 保存图片
	 */
	public String savePhoto(String imageUrl) {
		// Every failure path returns "", and success returns the absolute path of the saved copy.
		if (TextUtils.isEmpty(imageUrl)) {
			return "";
		}

		BitmapDrawable cache = Cache.get(imageUrl);
		if (cache == null) {
			if (Utils.checkSDCard()) {
				File file = new File(mAppFolder + mCacheFolder + imageUrl);
				if (file.exists()) {
					cache = (BitmapDrawable) BitmapDrawable
							.createFromPath(mAppFolder + mCacheFolder
									+ imageUrl);
				}
			}
			if (cache == null) {
				return "";
			}
		}

		// Only the last path segment is kept. "u/7/a.jpg" becomes WRUSaved/a.jpg, so same-named
		// images from different folders overwrite each other.
		String name = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
		if (Cache.saveFile(name, cache)) {
			return mAppFolder + mSaveFolder + name;
		} else {
			return "";
		}
	}

	/**
	 * imageLoaded runs on the thread that called the load method and gets null when the download
	 * failed.
	 */
	public interface ImageCallback {
		public void imageLoaded(BitmapDrawable imageDrawable, String imageUrl);
	}

	/**
	 * onLoadState receives 1 when writing starts, 0 when it finishes and -1 on failure. onProgress
	 * receives the Content-Length and the running byte count.
	 */
	public interface ProgressCallback {
		/**
		 * 加载图片完成
		 * 
		 * @param imageDrawable
		 *            图片
		 * @param imageUrl
		 *            图片路径
		 */
		public void imageLoaded(BitmapDrawable imageDrawable, String imageUrl);

		/**
		 * 加载图片状态
		 * 
		 * @param state
		 */
		public void onLoadState(int state);

		/**
		 * 加载图片进度
		 * 
		 * @param totalSize
		 *            文件大小
		 * @param load
		 *            已下载
		 */
		public void onProgress(int totalSize, int load);
	}
}
