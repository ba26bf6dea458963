/*
 * Image view that shows a picture at a fixed width of 160 pixels, with the height scaled to the
 * picture's aspect ratio, loading it through ImageManager and fading it in. show() starts a load
 * for a new file key. resetImageItemByScroll() drops the held bitmap when the view is far outside
 * the screen and reloads it when the view comes back near. recycleImageItem() releases the bitmap.
 * Each callback compares the key it was started for with mFile and ignores results for an older
 * key.
 */
package com.belvenor.lbs.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.belvenor.lbs.cache.ImageManager;

public class MyDarenImageItem extends ImageView {
	
	private Context mContext;
	private int mWidth, mHeight;
	private int mPicWidth, mPicHeight;
	private String mFile;
	/**
	 * The scaled drawable currently shown; null means nothing is held, so resetImageItemByScroll()
	 * may load again.
	 */
	private BitmapDrawable mBitmap;
	private boolean mPicHMeasured = false;
	
	public MyDarenImageItem(Context context) {
		super(context);
		initImageView(context);
	}
	
	public MyDarenImageItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initImageView(context);
	}
	public MyDarenImageItem(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		initImageView(context);
	}
	
	private void initImageView(Context context) {
		mContext = context;
		
		// Width stays 160 for the view's life; height and picture size are replaced once the
		// picture bounds are read.
		mWidth = 160;
		mHeight = 160;
		mPicWidth = 160;
		mPicHeight = 160;
		mBitmap = null;
	}
	
	private final BitmapFactory.Options getBitmapOptionsFromFile() {
		BitmapFactory.Options options = null;
		// Decode hints are built only for a measured picture wider than the view; otherwise null
		// goes to the loader.
		if(mPicHMeasured && mPicWidth > mWidth) {
			options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
			options.inPurgeable = true;
			options.inInputShareable = true;
			// mPicWidth/mWidth is integer division, so an 800-pixel picture at width 160 gives a
			// sample size of 5 and a 500-pixel one gives 3.
			options.inSampleSize = (int)Math.ceil(mPicWidth/mWidth);
			options.inJustDecodeBounds = false;
			options.outWidth = mWidth;
			options.outHeight = mHeight;
		}
		
		return options;
	}
	
	public void show(String file) {
		// A repeated key returns at once without reloading; because recycleImageItem() keeps
		// mFile, after recycling only resetImageItemByScroll() reloads.
		if(file.equals(mFile)) {
			return;
		}
		
		mFile = file;
		final String loadFile = file;
		mBitmap = null;
		mPicHMeasured = false;
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		if(ImageManager.measureOptions(mFile, options)) {
			// An 800x600 picture at width 160 gets height 600*160/800 = 120; if the bounds cannot
			// be read, the previous height stays.
			mHeight = options.outHeight * mWidth / options.outWidth;
			mPicWidth = options.outWidth;
			mPicHeight = options.outHeight;
			
			mPicHMeasured = true;
		}
		
		ImageManager.setOnLoadDrawable(mFile, true, true, getBitmapOptionsFromFile(), new ImageManager.ImageCallback(){
			
			@Override
			public void onProgress(int allSize, int currentSize) {
			}
			
			@Override
			public void onLoadState(int state, int size) {
			}
			
			@Override
			public void onLoaded(BitmapDrawable image, String url) {
				// Drops results for a key that was replaced while loading.
				if(!loadFile.equals(mFile)) {
					return;
				}
				if(image == null || image.getBitmap() == null) {
					setImageDrawable(null);
				} else {
					// Scaled to exactly mWidth by mHeight without filtering, whatever size the
					// decoder returned.
					Bitmap bitmap = Bitmap.createScaledBitmap(image.getBitmap(), mWidth, mHeight, false);
					mBitmap = new BitmapDrawable(bitmap);

					setImageAnimation();
					
					setImageDrawable(mBitmap);
				}
			}
		});
	}
	
	private void setImageAnimation() {
		Animation am = new AlphaAnimation(0.1f, 1.0f);
		am.setDuration(500);
		am.setRepeatCount(0);
		
		setAnimation(am);
		am.startNow();
	}
	
	/**
	 * Call on scroll with the screen height; a margin of 100 pixels beyond either edge decides
	 * when the image is treated as out of view.
	 */
	public void resetImageItemByScroll(int screenHeight) {
		if (!TextUtils.isEmpty(mFile)) {

			boolean setEmptyImag = false;
			
			Rect mTempRect = new Rect();
			getLocalVisibleRect(mTempRect);
			
			// drop the image once it is scrolled well out of view
			if(mTempRect.bottom < -100) {
				setEmptyImag = true;
			} else if(mTempRect.top > screenHeight + 100) {
				setEmptyImag = true;
			}
			
			
			// Two cases: without a held bitmap, a view near the screen is measured if needed and
			// loaded; with one, a view far off screen releases it.
			if(mBitmap == null) {
				if(!setEmptyImag) {
					
					// Bounds are read again only until they succeed, since show() clears the flag
					// for each new key.
					if(!mPicHMeasured) {
						
						BitmapFactory.Options options = new BitmapFactory.Options();
						
						if(ImageManager.measureOptions(mFile, options)) {
							mHeight = options.outHeight * mWidth / options.outWidth;
							mPicWidth = options.outWidth;
							mPicHeight = options.outHeight;
						
							mPicHMeasured = true;
						}
					}
					
					// Captured so the callback can tell whether mFile changed during the load, as
					// in show().
					final String loadFile = mFile;
					ImageManager.setOnLoadDrawable(mFile, true, true, getBitmapOptionsFromFile(), 
							new ImageManager.ImageCallback(){
						
						@Override
						public void onProgress(int allSize, int currentSize) {
						}
						
						@Override
						public void onLoadState(int state, int size) {
						}
						
						@Override
						public void onLoaded(BitmapDrawable image, String url) {
							if(!loadFile.equals(mFile)) {
								return;
							}
							if(image == null || image.getBitmap() == null) {
								setImageDrawable(null);
							} else {
								Bitmap bitmap = Bitmap.createScaledBitmap(image.getBitmap(), mWidth, mHeight, false);
								mBitmap = new BitmapDrawable(bitmap);

								setImageAnimation();
								
								setImageDrawable(mBitmap);
							}
						}
					});
				}
			} else {
				if(setEmptyImag) {
					setImageDrawable(null);
					
					mBitmap = null;
				}
			}
		}
	}

	
	public void recycleImageItem() {
		if (!TextUtils.isEmpty(mFile)) {

			setImageDrawable(null);
			// mFile is kept, so a later resetImageItemByScroll() near the screen reloads the same
			// picture.
			mBitmap = null;
		}
	}

}
