/*
 * Displays a picture file in an ImageView at a fixed width, sizing its height to the picture's
 * aspect ratio and loading or dropping the bitmap as the view scrolls. initImageFromFile must run
 * first: it records the file and width and can read the picture's dimensions up front, which the
 * decode options and scaling in show and resetImageItemByScroll rely on. Both load paths go
 * through ImageManager with a callback that fills in dimensions if they were not measured, scales
 * the bitmap to mWidth by mHeight and fades it in, or shows a placeholder drawable on failure. A
 * null mBitmap marks the item as needing a load, and the recycle paths clear it and release the
 * cache entry for mFile.
 */
package com.belvenor.lbs.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.belvenor.lbs.R;
import com.belvenor.lbs.cache.Cache;
import com.belvenor.lbs.cache.ImageManager;
import com.belvenor.lbs.util.Utils;

public class MyPicsImageItem extends ImageView {
	/**
	 * Message code that the handler below only logs.
	 */
	private static final int IMAGE_POSITION_CHANGED = 10;
	
	private Context mContext;
	/**
	 * Drawable now shown, either the scaled picture or the placeholder; null means nothing is
	 * loaded.
	 */
	private BitmapDrawable mBitmap;
	
	private String mFile;
	private int mPicWidth;
	private int mPicHeight;
	/**
	 * Target display width of the image, set by initImageFromFile.
	 */
	private int mWidth;
	/**
	 * Display height derived from mWidth and the picture's aspect ratio.
	 */
	private int mHeight;
	
	/**
	 * True once mPicWidth and mPicHeight hold real picture dimensions, from the file header or
	 * from the first decoded bitmap.
	 */
	private boolean mPicHMeasured = false;
	/**
	 * Whether a result from show should be displayed; it is read when the callback runs, so the
	 * latest show call wins.
	 */
	private boolean mInitHowImage = true; 
	private Handler mHandler;
	
	public MyPicsImageItem(Context ctx){
		super(ctx);
		initImageView(ctx);
	}
	
	public MyPicsImageItem(Context ctx, AttributeSet attrs){
		super(ctx, attrs);
		initImageView(ctx);
	}
	
	public MyPicsImageItem(Context ctx, AttributeSet attrs, int defStyle){
		super(ctx, attrs, defStyle);
		initImageView(ctx);
	}
	
	private void initImageView(Context ctx){
		mContext = ctx;
		mWidth = 0;
		mHeight = 0;
		mPicWidth = 0;
		mPicHeight = 0;
		mBitmap = null;
		mInitHowImage = true;
		mHandler = new Handler() {
	    	@Override
	        public void handleMessage(Message msg) {
	    		switch(msg.what) {
	    			case IMAGE_POSITION_CHANGED:
	    				Utils.log(1, "liyao ---- MyPicsImageItem initImageView IMAGE_POSITION_CHANGED");
	    				break;
	    		}
	        }
	    };
	}
	
	public void initImageFromFile(String file, int maxwidth, int maxheight, boolean bMeasure){
		mFile = file;
		mWidth = maxwidth;
		mHeight = maxheight;
		
		if(bMeasure){
			final BitmapFactory.Options options = new BitmapFactory.Options();
			if(ImageManager.measureOptions(mFile, options)){
				// Keeps the aspect ratio at the fixed width: a 1000x1500 picture at width 300
				// gives 300*1500/1000 = 450.
				mHeight = mWidth * options.outHeight / options.outWidth;
				mPicHMeasured = true;
				mPicWidth = options.outWidth;
				mPicHeight = options.outHeight;
			}else{
				// Without dimensions the slot is square until a decoded bitmap corrects it in
				// remMeasuredPicH.
				mHeight = mWidth;
				mPicHMeasured = false;
			}
		}
	}
	
	public int getMeasureHeight(){
		return mHeight;
	}
	
	/**
	 * Subsamples only when the real width is known and is at least the display width; otherwise
	 * returns null.
	 */
	private final BitmapFactory.Options getBitmapOptionsFromFile(){
		BitmapFactory.Options options = null;
		
		if(mPicHMeasured && mPicWidth >= mWidth){
			options = new BitmapFactory.Options();
			
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
			options.inPurgeable = true;
			options.inInputShareable = true;
			// Integer division sets the factor: a 1080-wide picture at width 300 gives 1080/300 =
			// 3.
			options.inSampleSize = (int) Math.ceil(mPicWidth / mWidth);
			options.inJustDecodeBounds = false;
			options.outWidth = mWidth;
			options.outHeight = mHeight;
		}
		
		return options;
	}
	
	/**
	 * Fills in dimensions from the decoded bitmap when the header could not be measured,
	 * recomputes mHeight by aspect ratio and pins the view's height to it; does nothing once
	 * measured.
	 */
	private void remMeasuredPicH(Bitmap bmp){
		if(!mPicHMeasured && null != bmp){
			mPicWidth = bmp.getWidth();
			mPicHeight = bmp.getHeight();
			// Example: a 400x600 bitmap at width 300 gives 600*300/400 = 450.
			mHeight  = (int) Math.ceil(mPicHeight * mWidth / mPicWidth);
			mPicHMeasured = true;
			
			setMaxHeight(mHeight);
			setMinimumHeight(mHeight);
			Utils.log(1, "mHeight: " + mHeight
					+ ", mPicWidth: " + mPicWidth 
					+ ", mPicHeight" + mPicHeight);
		}
	}
	
	private void setImageAnimation(){
		Animation anim = new AlphaAnimation(0.1f, 1.0f);
		anim.setDuration(500);
		anim.setRepeatCount(0);
		setAnimation(anim);
		anim.startNow();
	}
	
	/**
	 * Starts loading mFile; with bShowImage false the result is thrown away and the view cleared.
	 */
	public void show(boolean bShowImage){
		mInitHowImage = bShowImage;
		ImageManager.setOnLoadDrawable(mFile, false, true, getBitmapOptionsFromFile(), new ImageManager.ImageCallback() {
            
            @Override
            public void onLoadState(final int state, final int errorCode) {
            }
            
            @Override
            public void onLoaded(final BitmapDrawable image, final String file) {
                if (null != image && null != image.getBitmap()) {
                	if(mInitHowImage){
	                	remMeasuredPicH(image.getBitmap());
		
		                // Scales to exactly the size the view was given, so the drawn image
		                // matches the reserved slot.
		                Bitmap bmp = Bitmap.createScaledBitmap(image.getBitmap(), mWidth, mHeight, false);
		                mBitmap = new BitmapDrawable(bmp);
		                setImageDrawable(mBitmap);
		                setImageAnimation();	
                	}else{
                		mBitmap = null;
                		setImageDrawable(null);
                	}
                }else{// load failed
                	// The placeholder leaves mBitmap non-null, so scroll checks will not request
                	// this file again while it stays in range.
                	mBitmap = (BitmapDrawable)mContext.getResources().getDrawable(R.drawable.loading_thumb);
                	setImageDrawable(mBitmap);
                }
            }
            
            @Override
            public void onProgress(int total, int progress) {
            }
        });
	}
	
	/**
	 * Freezes the current laid-out height as both minimum and maximum so the view keeps its size
	 * after its drawable is removed.
	 */
	private void modifyHeight(){
		setMaxHeight(getHeight());
        setMinimumHeight(getHeight());
	}
	
	// Loads or recycles the image depending on whether it is near the visible area
	public void resetImageItemByScroll(final int maxVisableHeight) {
		boolean setEmptyImag = false;
		// Visible rectangle in this view's own coordinates, compared against the caller's visible
		// height.
		Rect mTempRect = new Rect();
		getLocalVisibleRect(mTempRect);
		// A 500-pixel margin on each side: with maxVisableHeight 1920 the image is dropped once
		// its visible top passes 2420 or its bottom is above -500.
		if(mTempRect.bottom < -500){
			setEmptyImag = true; //recycle image
		}else if(mTempRect.top > (maxVisableHeight+500)){
			setEmptyImag = true; //recycle image
		}
		
		// Only two cases act: no drawable and in range starts a load, drawable held and out of
		// range frees it; the rest do nothing.
		if(null == mBitmap){
			if(!setEmptyImag){
				ImageManager.setOnLoadDrawable(mFile, false, true, getBitmapOptionsFromFile(), new ImageManager.ImageCallback() {
		            
		            @Override
		            public void onLoadState(final int state, final int errorCode) {
		            }
		            
		            @Override
		            public void onProgress(int total, int progress) {
		            }
		            
		            @Override
		            public void onLoaded(final BitmapDrawable image, final String file) {
		                // Unlike show, there is no mInitHowImage check here, so a successful
		                // result is always displayed.
		                if (null != image && null != image.getBitmap()) {
		                	remMeasuredPicH(image.getBitmap());
		                	
		                	Bitmap bmp = Bitmap.createScaledBitmap(image.getBitmap(), mWidth, mHeight, false);
		                    mBitmap = new BitmapDrawable(bmp);
		                    setImageDrawable(mBitmap);
		                    
		                    setImageAnimation();
		                }else{// load failed
		                	mBitmap = (BitmapDrawable)mContext.getResources().getDrawable(R.drawable.loading_thumb);
		                	setImageDrawable(mBitmap);
		                }
		            }
	        	});
			}
		}else{
			if(setEmptyImag){	
				// Height is frozen before clearing so items below do not shift.
				modifyHeight();
				setImageDrawable(null);
				mBitmap = null;
				Cache.recycle(mFile);
			}
		}
	}
	
	/**
	 * Frees the drawable and cache entry wherever the view is; skipped when no file has been set.
	 */
	public void recycleImageItem(){
		if(!TextUtils.isEmpty(mFile)){
			modifyHeight();
			setImageDrawable(null);
			mBitmap = null;
			Cache.recycle(mFile);
		}
	}
}
