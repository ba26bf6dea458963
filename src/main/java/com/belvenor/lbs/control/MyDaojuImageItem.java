/*
 * Image view that sizes its height from a picture's aspect ratio and loads the picture
 * asynchronously through ImageManager. initImageFromFile() sets the file key and target size and
 * can read the picture bounds first; show() then starts the load and fades the result in. A load
 * counter is shared by these methods and recycleImageItem(), so a callback from an older request
 * returns without touching the view.
 */
package com.belvenor.lbs.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.belvenor.lbs.R;
import com.belvenor.lbs.cache.Cache;
import com.belvenor.lbs.cache.ImageManager;

public class MyDaojuImageItem extends ImageView {
	
	private int mWidth, mHeight;
	private int mPicWidth, mPicHeight;
	private String mFile;
	private boolean mPicHMeasured = false;
	/**
	 * Raised by every init, show and recycle call; a callback applies its image only if the
	 * counter still equals the value captured in show().
	 */
	private int mLoadToken = 0;
	
	public MyDaojuImageItem(Context context) {
		super(context);
		initImageView(context);
	}
	
	public MyDaojuImageItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initImageView(context);
	}
	public MyDaojuImageItem(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		initImageView(context);
	}
	
	private void initImageView(Context context) {
		mWidth = 0;
		mHeight = 0;
		mPicWidth = 0;
		mPicHeight = 0;
	}
	
	/**
	 * This ImageView Know IF reMeaseH THEN re-Measure its Height ELSE use height
	 * If it had already measured in .measureOptions() method THEN use measured height
	 */
	public void initImageFromFile(String file, int width, int height, boolean reMeasureH) {
		mLoadToken++;
		mFile = file;
		mWidth = width;
		mHeight = height;
		
		// With reMeasureH false the given height is kept, and the measured-picture fields keep
		// their earlier values.
		if(reMeasureH) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			if(ImageManager.measureOptions(mFile, options)) {
				// Height keeps the picture's aspect ratio at the target width: a 1000x1500 picture
				// at width 300 gives 1500*300/1000 = 450.
				mHeight = options.outHeight * mWidth / options.outWidth;
				mPicHMeasured = true;
				mPicWidth = options.outWidth;
				mPicHeight = options.outHeight;
			} else {
				// When the bounds cannot be read, the view falls back to a square of the target
				// width.
				mHeight = mWidth;
				mPicHMeasured = false;
			}
		}
		
	}
	
	public int getMeasureHeight() {
		return mHeight;
	}
	
	private final BitmapFactory.Options getBitmapOptionsFromFile() {
		BitmapFactory.Options options = null;
		if(mPicHMeasured && mPicWidth >= mWidth) {
			options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inSampleSize = (int)Math.ceil(mPicWidth/mWidth);
			options.inJustDecodeBounds = false;
			options.outWidth = mWidth;
			options.outHeight = mHeight;
		}
		
		return options;
	}
	
	private void remMeasuredPicH(Bitmap bmp) {
		// Runs only when the bounds were not read earlier and takes the size from the decoded
		// bitmap instead; the math is integer before ceil, so 300 wide with a 1000x1500 bitmap
		// gives 450.
		if(!mPicHMeasured && bmp != null) {
			mPicWidth = bmp.getWidth();
			mPicHeight = bmp.getHeight();
			mHeight = (int)Math.ceil(mPicHeight * mWidth / mPicWidth);
			mPicHMeasured = true;
			
			setMaxHeight(mHeight);
			setMinimumHeight(mHeight);
		}
	}
	
	private void setImageAnimation() {
		// Fades from 10% to full opacity over 500 ms, once.
		Animation am = new AlphaAnimation(0.1f, 1.0f);
		am.setDuration(500);
		am.setRepeatCount(0);
		
		setAnimation(am);
		am.startNow();
	}
	
	
	/**
	 * Loads the picture for the mFile key
	 * provided by initImageFromFile() method
	 */
	public void show() {
		final int token = ++mLoadToken;
		
		ImageManager.setOnLoadDrawable(mFile, false, true, null, new ImageManager.ImageCallback() {
			
			@Override
			public void onProgress(int allSize, int currentSize) {
			}
			
			@Override
			public void onLoadState(int state, int size) {
			}
			
			@Override
			public void onLoaded(BitmapDrawable image, String url) {
				if(token != mLoadToken) {
					return;
				}
				// A missing or empty image shows the placeholder drawable and forces the view
				// visible; a real one first fixes the height, then is set and faded in.
				if(image == null || image.getBitmap() == null) {
					setVisibility(View.VISIBLE);
					setImageResource(R.drawable.map_man_bg_color);
				} else {
					remMeasuredPicH(image.getBitmap());
					
					setImageDrawable(image);
					setImageAnimation();
				}
			}
		});
	}
	
	private void modifyHeight() {
		// Pins the current laid-out height as both minimum and maximum so the view keeps its size
		// once the drawable is removed.
		setMaxHeight(getHeight());
		setMinimumHeight(getHeight());
	}
	
	public void recycleImageItem() {
		// Invalidates any pending load, so a late callback cannot put an image back after
		// recycling.
		mLoadToken++;
		if (!TextUtils.isEmpty(mFile)) {
			modifyHeight();
			
			setImageDrawable(null);
			
			// The file key goes to Cache.recycle only after the view has let go of its drawable.
			Cache.recycle(mFile);
		}
	}
}
