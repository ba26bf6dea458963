/*
 * Loads images by name from a file server and delivers them asynchronously through ImageCallback.
 * setOnLoadDrawable registers the callback per URL, then a worker thread tries the SD-card cache
 * folder or the in-memory Cache, and otherwise downloads. Download progress and state go back as
 * messages to a Handler built on the calling thread's Looper, so callbacks run on that thread.
 * Three static maps shared under locks hold one active callback per URL, extra waiting callbacks,
 * and the URL's Handler, which together allow only one load per URL. The maps are cleared when the
 * IMAGE_LOADED message is handled.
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
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 图片管理
 * 
 */
public class ImageManager {
	
	/**
	 * IMAGE_STATE, IMAGE_PROGRESS and IMAGE_LOADED are Message.what codes; the public
	 * IMAGE_STATE_* values travel in arg1 of an IMAGE_STATE message and reach onLoadState.
	 */
	private static final int IMAGE_STATE = 10; // 图片状态
	public static final int IMAGE_STATE_ERROR = -1; // 错误
	public static final int IMAGE_STATE_FINISH = 0; // 完成	
	public static final int IMAGE_STATE_PREPARE = 1; // 准备
	public static final int IMAGE_STATE_SIZE = 2; // 图片大小
	private static final int IMAGE_PROGRESS = 11;	// 加载进度	
	private static final int IMAGE_LOADED = 12;	// 加载完成
	
	
	private static final String mCacheFolder = "cache/";
	private static final String mSaveFolder = "WRUSaved/";	
	/**
	 * Computed once at class load from the external storage root; the cache and save folders are
	 * subfolders of it.
	 */
	private static final String mAppFolder = Environment.getExternalStorageDirectory().toString()+"/"+"WRU"+"/";
	/**
	 * When true, ordinary images whose call does not pass saveLiuLiang=true are not downloaded;
	 * only their size is reported.
	 */
	private static boolean mSaveLiuLiang = false;
	
	/**
	 * Holds the first callback for each URL with a load in progress; its presence is what makes
	 * later requests for that URL queue in mUriBack instead of starting another thread.
	 */
	private static HashMap<String, ImageCallback> mUriList = new HashMap<String, ImageCallback>();	
	private static HashMap<String, ArrayList<ImageCallback>> mUriBack = new HashMap<String, ArrayList<ImageCallback>>();
	private static HashMap<String, Handler> mHandlerList = new HashMap<String, Handler>();
	public ImageManager(){	
		mSaveLiuLiang = false;
	}
	/**
	 * Drops all pending registrations; messages that arrive later for a cleared URL find no
	 * callback in mUriList and are ignored.
	 */
	public static void IMClear()
	{
		mUriList.clear();
		mUriBack.clear();
		mHandlerList.clear();
	}
	/** 设置是否节省流量，设成true将不加载图片，流量图片
	 * 
	 * @param saveLiuLiang
	 */	
	public static void setSaveLiuliang(boolean saveLiuLiang) {
		mSaveLiuLiang = saveLiuLiang;
	}
	/** 获取节省流量的标志
	 * 
	 */
	public static boolean getSaveLiuliang(){
		return mSaveLiuLiang;
	}
	/**
	 * 根据图片名称读取具体图片
	 * 
	 * @param image 图片名称，包括图片后缀名
	 * @return Bitmap 读取的图片
	 */
	private static Bitmap getBitmap(String image) {
		// 图片
		Bitmap result = null;
		// Any failure, including a malformed URL or network error, is logged and yields null.
		try {
			// 访问网络中的图片
			URL url = new URL(Config.api_file_server_download+image);
			InputStream is = (InputStream) url.getContent();
			result = BitmapFactory.decodeStream(is);
			is.close();
		} catch (MalformedURLException e) {
			//Log
			Utils.log(4,"ImageManager01:"+e.toString());
		} catch (IOException e) {
			//Log	
			Utils.log(4,"ImageManager02:"+e.toString());
		}
		 catch(NullPointerException e){
			 //Log
			 Utils.log(4,"ImageManager03:"+e.toString());
		 }
		 catch(Exception e){
			 //Log
			 Utils.log(4,"ImageManager04:"+e.toString());
		 }
		return result;
	}
	private static void getBitmapSize(Handler handler,String image){
		// Stays true unless the size message was sent, so the finally block posts exactly one
		// ERROR state on any failure.
		boolean bError = true;
		try {
			URL url = new URL(Config.api_file_server_download+image);
			URLConnection con = url.openConnection();
			con.connect();
			// URLConnection reports -1 when the server gives no length, and that value is passed
			// on unchanged as arg2.
			int fileSize = con.getContentLength(); //根据响应获取文件大小				
			Message msg = Message.obtain(handler, IMAGE_STATE, IMAGE_STATE_SIZE, fileSize, null);
			handler.sendMessageDelayed(msg, 0);
			bError = false;
		} catch (MalformedURLException e) {
			//Log
			Utils.log(4,"ImageManager05:"+e.toString());
		} catch (IOException e) {
			//Log	
			Utils.log(4,"ImageManager06:"+e.toString());
		}
		 catch(NullPointerException e){
			 //Log
			 Utils.log(4,"ImageManager07:"+e.toString());
		 }
		 catch(Exception e){
			 //Log
			 Utils.log(4,"ImageManager08:"+e.toString());		
		 } finally{
				if(bError) {
					Message msg = Message.obtain(handler, IMAGE_STATE, IMAGE_STATE_ERROR, 0, null);
					handler.sendMessageDelayed(msg, 0);
				}
	     }
		
	}
	/**
	 * 下载图片到缓存目录并通过handler通知进度，再从缓存文件读取图片
	 * 
	 * @param image 图片名称，包括图片后缀名
	 * @return Bitmap 读取的图片
	 */
	private static Bitmap getProgressBitmap(Handler handler, String image, BitmapFactory.Options decodeOptions) {
		Bitmap result = null;
		// Rejects names that resolve outside the cache folder before anything is opened or
		// written.
		if(!isCachePath(image)) {
			Utils.log(4,"ImageManager13:invalid image path "+image);
			Message msg = Message.obtain(handler, IMAGE_STATE, IMAGE_STATE_ERROR, 0, null);
			handler.sendMessageDelayed(msg, 0);
			return result;
		}
		InputStream is = null;
		FileOutputStream fos = null;
		boolean bError = true;
		try {
			URL url = new URL(Config.api_file_server_download+image);
			URLConnection con = url.openConnection();
			con.connect();
			is = con.getInputStream();
			int fileSize = con.getContentLength(); //根据响应获取文件大小
			int downLoadSize = 0;//记录当前下载的文件大小
			// With an unknown or zero length nothing is written and bError stays true, so the
			// finally block deletes any file at that path and posts ERROR.
			if(fileSize >= 1 && is != null) {
				Message msg = Message.obtain(handler, IMAGE_STATE, IMAGE_STATE_PREPARE, 0, null);
				handler.sendMessageDelayed(msg, 0);
				fos = new FileOutputStream(mAppFolder+mCacheFolder+image);			
				byte[] bytes = new byte[1024];
				int len = 0;
				while ((len = is.read(bytes)) != -1) {
					fos.write(bytes, 0, len);
					downLoadSize = downLoadSize+len;
					// One progress message per read; with full 1024-byte reads a 3000-byte image
					// reports 1024, 2048 and then 3000 as arg2, with 3000 as arg1 each time.
					msg = Message.obtain(handler, IMAGE_PROGRESS, fileSize, downLoadSize, null);
					handler.sendMessageDelayed(msg, 0);
				}
				msg = Message.obtain(handler, IMAGE_STATE, IMAGE_STATE_FINISH, 0, null);
				handler.sendMessageDelayed(msg, 0);								
				fos.flush();
				is.close();
				fos.close();
				
				bError = false;
			}
			
			// The bitmap is decoded from the written cache file rather than the stream, so the
			// file doubles as the disk cache for later calls.
			result = BitmapFactory.decodeFile(mAppFolder+mCacheFolder+image, decodeOptions);			
		} catch (MalformedURLException e) {
			//Log
			Utils.log(4,"ImageManager09:"+e.toString());
		} catch (IOException e) {
			//Log	
			Utils.log(4,"ImageManager10:"+e.toString());
		}
		 catch(NullPointerException e){
			 //Log
			 Utils.log(4,"ImageManager11:"+e.toString());
		 }
		 catch(Exception e){
			 //Log
			 Utils.log(4,"ImageManager12:"+e.toString());		
		 } finally{
				// Closing again here covers an exception thrown mid-download; a second close on an
				// already closed stream is harmless.
				if(is != null) {
					try { is.close(); } catch (IOException e) { }
				}
				if(fos != null) {
					try { fos.close(); } catch (IOException e) { }
				}
				if(bError) {
					// Removes a partly written file so a later call does not find a truncated
					// image in the cache.
					File f = new File(mAppFolder+mCacheFolder+image);
					if(f.exists()) {
						f.delete();
					}
					Message msg = Message.obtain(handler, IMAGE_STATE, IMAGE_STATE_ERROR, 0, null);
					handler.sendMessageDelayed(msg, 0);
				}
	     }
		return result;
	}
	private static void createPath(String image) {
		String path = mAppFolder;
		
		File file = new File(path);
		if(!file.exists()) {
			file.mkdirs();
		}
		
		// The app and cache folders are created even when the name is rejected below.
		path = path + mCacheFolder;
		
		file = new File(path);
		if(!file.exists()) {
			file.mkdirs();
		}
		
		if(!isCachePath(image)) {
			return;
		}
		
		// Creates one folder per directory segment but not for the last, which is the file name:
		// "a/b/c.jpg" creates cache/a/ and cache/a/b/; empty segments from "//" are skipped.
		String[] param = image.split("/");
		for(int i = 0; i < param.length-1; i++) {
			String end = param[i];
			if(!TextUtils.isEmpty(end)) {
				path = path +  end + "/";
				file = new File(path);
				if(!file.exists()) {
					file.mkdirs();
				}
			}
		}		
	}
	private static boolean isCachePath(String image) {
		try {
			String base = new File(mAppFolder+mCacheFolder).getCanonicalPath();
			String target = new File(mAppFolder+mCacheFolder+image).getCanonicalPath();
			// The trailing separator stops sibling folders from matching: "../cacheX/a.jpg"
			// resolves to .../WRU/cacheX/a.jpg, which starts with .../WRU/cache but not
			// .../WRU/cache/.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * Reads only the image bounds of the cached file into outOptions; returns false without
	 * touching outOptions when nothing is cached.
	 */
	public static boolean measureOptions(String image, BitmapFactory.Options outOptions) {
		File f = new File(mAppFolder+mCacheFolder+image);
		if(!f.exists()) {
			return false;
		}
		// Left set to true on return, so the options object fills outWidth and outHeight without
		// allocating pixels.
		outOptions.inJustDecodeBounds = true;
		
		BitmapFactory.decodeFile(mAppFolder+mCacheFolder+image, outOptions);
		
		return true;
	}	
	
	/**获取Handler
	 * 
	 * @return Handler
	 */
	private static Handler getHandler(final String imageUrl) {

		// Created on the calling thread, so that thread must have a Looper.
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				
				switch(msg.what) {
					case IMAGE_STATE:
						synchronized(mUriList) {
							if(mUriList.containsKey(imageUrl)) {
								ImageCallback ic = mUriList.get(imageUrl);
								ic.onLoadState(msg.arg1, msg.arg2);	
							}
						}
						break;
					case IMAGE_PROGRESS:
						synchronized(mUriList) {
							if(mUriList.containsKey(imageUrl)) {
								ImageCallback ic = mUriList.get(imageUrl);
								ic.onProgress(msg.arg1, msg.arg2);	
							}
						}
						break;
					// The handler entry is removed first so a new request for this URL made from
					// inside a callback can start a fresh load.
					case IMAGE_LOADED:
						synchronized(mHandlerList) {
							mHandlerList.remove(imageUrl);
						}
						synchronized(mUriList) {
							if(mUriList.containsKey(imageUrl)) {
								ImageCallback ic = mUriList.get(imageUrl);
								ic.onLoaded((BitmapDrawable)msg.obj, imageUrl);
								mUriList.remove(imageUrl);
							}
						
							// Locks are taken in the same order as in setOnLoadDrawable, mUriList
							// then mUriBack, so the two cannot deadlock each other.
							synchronized(mUriBack) {
								if(mUriBack.containsKey(imageUrl)) {
									ArrayList<ImageCallback> value = mUriBack.get(imageUrl);
									for(int i = 0; i < value.size(); i++) {
										ImageCallback ic = value.get(i);
										// Waiting callbacks receive the same drawable, which may
										// be null when loading failed or only the size was
										// fetched.
										ic.onLoaded((BitmapDrawable)msg.obj, imageUrl);
									}
									value.clear();
									mUriBack.remove(imageUrl);
								}
							}
						}
						break;
				}
			}
		};
	}	
	
	/**获取图片Drawable
	 * 
	 * @param imageUrl 图片地址
	 * @param imageCallback 回调
	 */
	public static void setOnLoadDrawable(final String imageUrl, final Boolean isHead, final Boolean saveLiuLiang,final BitmapFactory.Options decodeOptions, ImageCallback imageCallback) {
		// Empty URLs and null callbacks are ignored silently, so no callback will ever fire for
		// them.
		if(TextUtils.isEmpty(imageUrl)) return;
		if(imageCallback == null) return;

		synchronized(mUriList) {
			// A load for this URL is already running; the callback is queued and served by the
			// IMAGE_LOADED message of that load.
			if(mUriList.containsKey(imageUrl)) {
				synchronized(mUriBack) {
					ArrayList<ImageCallback> value;
					if(mUriBack.containsKey(imageUrl)) {
						value = mUriBack.get(imageUrl);
					} else {
						value = new ArrayList<ImageCallback>();
						mUriBack.put(imageUrl, value);
					}
					
					value.add(imageCallback);
				}
				return;
			} else {
				mUriList.put(imageUrl, imageCallback);
			}
		}
	
		final Handler handler = getHandler(imageUrl);		
		synchronized(mHandlerList) {
			if(mHandlerList.containsKey(imageUrl)) {
				return;
			} else {
				mHandlerList.put(imageUrl, handler);				
			}
		}		
		
		new Thread() {
			@Override
			public void run() {
				BitmapDrawable drawable = null;				
				Handler handler_t;
				synchronized(mHandlerList) {
					// If IMClear ran before the thread started, the handler is gone and the thread
					// ends without posting anything.
					if(!mHandlerList.containsKey(imageUrl)) {
						return;						
					} else {
						handler_t = mHandlerList.get(imageUrl);				
					}
				}				
				// 判断是否有SD卡
				if (Utils.checkSDCard()) {
					File file = new File(mAppFolder+mCacheFolder+imageUrl);
					// A zero-length cache file is deleted so it is downloaded again instead of
					// being decoded as empty.
					if(file.exists() && file.length() <= 0 && isCachePath(imageUrl)) {
						file.delete();
					}
					//判断Cache目录是否有该图片
					if (file.exists()) {
						try {							
							Bitmap bitMap = BitmapFactory.decodeFile(mAppFolder+mCacheFolder+imageUrl, decodeOptions);
							drawable = new BitmapDrawable(bitMap);
						} catch (Exception e) {
							Utils.log(1, "BitmapFactory.decodeFile error: "+e.toString());
						}
					} else {
						// Head images bypass the traffic-saving check and are always fetched in
						// full, then rounded.
						if(isHead)
						{
							try {
								drawable = new BitmapDrawable(ImageTool.toRoundCorner(getBitmap(imageUrl)));
								if (drawable.getBitmap() == null) drawable = null;
								Cache.cacheFile(imageUrl, drawable, isHead);
							}
							catch(Exception e) {
								Utils.log(4,e.toString());
								drawable = null;	
							}			
						} 
						else if (!saveLiuLiang && mSaveLiuLiang) {
							// 节省流量时只获取图片大小
							getBitmapSize(handler_t,imageUrl);
						}
						else
						{								
							try {
								// 从网络中获取资源
								createPath(imageUrl);
								Bitmap bitMap = getProgressBitmap(handler_t,imageUrl,decodeOptions);
								drawable = bitMap == null ? null : new BitmapDrawable(bitMap);
								
							} catch (Exception e) {
								//Log
								Utils.log(4,e.toString());	
								drawable = null;			
							}		
							
						}
					}
				} else {
					// 无SD卡的情况
					drawable = Cache.get(imageUrl);						
					if (drawable == null) {
						if(!saveLiuLiang && mSaveLiuLiang) {
							getBitmapSize(handler_t,imageUrl);
						} else {
							try {
								Bitmap bitmap = getBitmap(imageUrl);
								if (isHead) {
									bitmap = ImageTool.toRoundCorner(bitmap);
								}
								drawable = bitmap == null ? null : new BitmapDrawable(bitmap);
								Cache.cacheFile(imageUrl, drawable, isHead);
							} catch (Exception e) {
								//Log
								Utils.log(4,e.toString());	
								drawable = null;								
							}
						}
					}
				}
				// Every path past the handler lookup ends here, posting IMAGE_LOADED even with a
				// null drawable so the handler clears the maps for this URL.
				Message message = handler_t.obtainMessage(IMAGE_LOADED, drawable);
				handler_t.sendMessageDelayed(message, 0);		
			}
		}.start();
	}

	/**
	 * Synchronous lookup with no network access; returns null when the image is not cached.
	 */
	public static BitmapDrawable getBitmapFromLocal(final String imageUrl, final BitmapFactory.Options decodeOptions) {

		BitmapDrawable drawable = null;
		
		// 判断是否有SD卡
		if (Utils.checkSDCard()) {
			File file = new File(mAppFolder+mCacheFolder+imageUrl);
			//判断Cache目录是否有该图片
			if (file.exists()) {
				try {							
					Bitmap bitMap = BitmapFactory.decodeFile(mAppFolder+mCacheFolder+imageUrl, decodeOptions);
					drawable = new BitmapDrawable(bitMap);
				} catch (Exception e) {
					Utils.log(1, "BitmapFactory.decodeFile error: "+e.toString());
				}
			}
		} else {
			// 无SD卡的情况
			drawable = Cache.get(imageUrl);						
		}
		return drawable;
	}	
	
	public static String savePhoto(String photo) {
		if(TextUtils.isEmpty(photo)) {
			return "";
		}
		
		// The in-memory Cache is checked first, then the cache file on the SD card.
		BitmapDrawable drawable = Cache.get(photo);
		if(drawable == null) {
			if (Utils.checkSDCard()) {
				File file = new File(mAppFolder+mCacheFolder+photo);
				//判断Cache目录是否有该图片
				if (file.exists()) {
					drawable = (BitmapDrawable) BitmapDrawable.createFromPath(mAppFolder+mCacheFolder+photo);
				}
			}
			if(drawable == null) {
				return "";
			}
		}
		
		// Keeps only the last name segment, so "a/b/c.jpg" yields a returned path of mAppFolder +
		// "WRUSaved/c.jpg" when Cache.saveFile returns true.
		String strPhoto = photo.substring(photo.lastIndexOf("/") + 1);
		
		if(Cache.saveFile(strPhoto, drawable)) {
			return mAppFolder+mSaveFolder+strPhoto;
		}
		return "";
	}
	
	/**
	 * onLoadState receives an IMAGE_STATE_* code with the size for SIZE and 0 otherwise;
	 * onProgress receives total and downloaded bytes; onLoaded may receive null.
	 */
	public interface ImageCallback {
		public void onLoaded(BitmapDrawable bd, String imageUrl);
		public void onProgress(int imageSize,int downloadSize);
		public void onLoadState(int imageState,int imageSize);
	}
}
