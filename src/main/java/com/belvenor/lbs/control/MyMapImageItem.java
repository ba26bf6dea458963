/*
 * Shows an image file at a fixed width in an ImageView, with a height taken from the picture's
 * aspect ratio, and loads it through ImageManager before fading it in. show uses the file and size
 * stored by initImageFromFile, which can read the picture's bounds first so the height is known
 * before loading. show scales the loaded bitmap to mWidth by mHeight and sets a placeholder
 * resource when loading fails. recycleImageItem holds the current height, clears the image and
 * hands the file to Cache.recycle.
 */
package com.belvenor.lbs.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.belvenor.lbs.R;
import com.belvenor.lbs.cache.Cache;
import com.belvenor.lbs.cache.ImageManager;

public class MyMapImageItem extends ImageView{
	
	/**
	 * 控件的宽度
	 */
	private int mWidth = 0;
	
	/**
	 * 控件的高度
	 */
	private int mHeight = 0;
	
	/**
	 * Pixel size of the source picture, valid once mPicHMeasured is true.
	 */
	private int mPicWidth = 0;
	
	private int mPicHeight = 0;
	
	private String mFile = null;
	
	private boolean mPicHMeasured = false;

	public MyMapImageItem(Context context) {
		super(context);
		initImageView(context);
	}

	public MyMapImageItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initImageView(context);
	}

	public MyMapImageItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initImageView(context);
	}
	
	
	private void initImageView(Context context){
		mWidth = 0;
		mHeight = 0;
		mPicWidth = 0;
		mPicHeight = 0;
	}
	
	public void initImageFromFile(String file, int width, int height, boolean reMeasureH){
		mFile = file;
		mWidth = width;
		mHeight = height;
		if(reMeasureH){
			BitmapFactory.Options options = new BitmapFactory.Options();
			if(ImageManager.measureOptions(mFile, options)){
				// Height follows the aspect ratio in integer maths: an 800x600 picture at width
				// 400 gives 600 * 400 / 800 = 300.
				mHeight = options.outHeight * mWidth / options.outWidth;
				mPicHMeasured = true;
				mPicWidth = options.outWidth;
				mPicHeight = options.outHeight;
			}else{
				mHeight = mWidth; // 默认正方形
				mPicHMeasured = false;
			}
		}
	}

	public int getMeasureHeight(){
		return mHeight;
	}
	
	private final BitmapFactory.Options getBitmapOptionsFromFile(){
		BitmapFactory.Options options = null;
		// Decode options are built only when the picture's size is known and it is at least as
		// wide as the view; otherwise the loader gets null. An 800-pixel picture at width 400 gets
		// a sample size of 2.
		if(mPicHMeasured && mPicWidth >= mWidth){
			options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inSampleSize = (int)Math.ceil(mPicWidth / mWidth);
			options.inJustDecodeBounds = false;
			options.outWidth = mWidth;
			options.outHeight = mHeight;
		}
		return options;
	}
	
	/**
	 * 未预先测量时，按加载到的图片计算控件高度
	 */
	private void remMeasuredPicH(Bitmap bmp){
		// Runs only when the bounds were not read beforehand; the first loaded bitmap then sets
		// the height, so 1000x500 at width 400 gives 200.
		if(!mPicHMeasured && null != bmp){
			mPicWidth = bmp.getWidth();
			mPicHeight = bmp.getHeight();
			mHeight = (int)Math.ceil(mPicHeight * mWidth / mPicWidth);
			mPicHMeasured = true;
			setMaxHeight(mHeight);
			setMinimumHeight(mHeight);
		}
	}
	
	/**
	 * 设置图片打开的渐变动画效果
	 */
	private void setImageAnimation(){
    	Animation am = new AlphaAnimation(0.1f, 1.0f);
    	am.setDuration(500);
    	am.setRepeatCount(0);
    	setAnimation(am);
    	am.startNow();	
	}
	
	
	
	public void show() {
		ImageManager.setOnLoadDrawable(mFile, false, true,
				getBitmapOptionsFromFile(),
				new ImageManager.ImageCallback() {
					
					@Override
					public void onProgress(int allSize, int currentSize) {
						
					}

					@Override
					public void onLoaded(BitmapDrawable image, String url) {

						// Drops results for any file other than the one currently set, since
						// initImageFromFile may have changed mFile while the load was pending.
						if (!url.equals(mFile)) {
							return;
						}
						if (null != image && image.getBitmap() != null) {
							remMeasuredPicH(image.getBitmap());
							Bitmap bitmap = Bitmap.createScaledBitmap(image.getBitmap(), mWidth, mHeight, false);
							BitmapDrawable mBitmap = new BitmapDrawable(bitmap);
							setImageDrawable(mBitmap);
							setImageAnimation();
						} 
						else {
							setVisibility(VISIBLE);
							setImageResource(R.drawable.map_man_bg_color);
						}
					}

					@Override
					public void onLoadState(int mStatus, int mOptions) {

					}
				});
	}
	
	
	
	private void modifyHeight(){
		setMaxHeight(getHeight());
		setMinimumHeight(getHeight());
	}
	
	/**
	 * 图片资源回收
	 */
	public void recycleImageItem(){
		// Sets the current height as both minimum and maximum height before the drawable is
		// removed.
		if (!TextUtils.isEmpty(mFile)) {
			modifyHeight();
			setImageDrawable(null);
			Cache.recycle(mFile);
		}
	}
	
	
}
