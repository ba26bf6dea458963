/*
 * Feeds a Gallery with full-screen image views built from an array of image URLs, and repeats
 * those images as the user scrolls. getCount reports Integer.MAX_VALUE, and getView folds each
 * position back into the array with a modulo. For each view, getView first tries the local cache
 * through ImageManager. If nothing is cached, it shows the shared progress bar and calls
 * loadImage. The loadImage callbacks drive that same progress bar and fill the view once the
 * bitmap arrives. The bmp field is written both by getView and by every load callback.
 */
package com.belvenor.lbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ProgressBar;

import com.belvenor.lbs.cache.ImageManager;
import com.belvenor.lbs.control.MyImageView;

/**
 * Image gallery adapter
 */
public class AdapterGallery extends BaseAdapter {

	// Bitmap currently shown
	Bitmap bmp = null;
	private String[] imgList;
	private Context mContext;
	private ProgressBar mPicProgress;

	public AdapterGallery(Context c, String[] p_imgList, ProgressBar picProgress) throws IllegalArgumentException, IllegalAccessException {
		mContext = c;
		imgList = p_imgList;
		mPicProgress = picProgress;
	}

	public int getCount() {
		// Integer.MAX_VALUE lets the Gallery scroll without an end; getView maps each position
		// back into imgList.
		return Integer.MAX_VALUE;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/** 保存当前的图片 */
	public String saveCurrentPhoto(int currentIdx) {
		String photoPath = "";
		String currUrl = "";
		// Indexes at or past the array length return the empty string without saving, so callers
		// must pass an index already inside imgList.
		if (currentIdx >= imgList.length) {
			return photoPath;
		}
		currUrl = imgList[currentIdx];
		photoPath = ImageManager.savePhoto(currUrl);
		return photoPath;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// With 4 URLs, position 9 maps to 9 % 4 = 1; an empty imgList makes this modulo throw
		// ArithmeticException.
		String currUrl = imgList[position % imgList.length];
		String _thumb = "_thumb";
		// replace removes every "_thumb" occurrence, not just the first.
		if (currUrl.indexOf(_thumb) != -1) {
			currUrl = currUrl.replace(_thumb, "");
		}
		
		boolean havPic = false;
		String photoPath = currUrl;
		// Screen size is the view's fallback size until a cached bitmap supplies its real width
		// and height.
		int bitw = Config.SCREEN_WIDTH;
		int bith = Config.SCREEN_HEIGHT;
		
		Drawable cachePic = ImageManager.getBitmapFromLocal(currUrl, null);
		bmp = null;
		// The progress bar is shared by all views; it is hidden here and shown again only when
		// this position must be loaded.
		mPicProgress.setVisibility(View.GONE);
		if (cachePic != null) {
			bmp = ((BitmapDrawable) cachePic).getBitmap();
			if (bmp != null) {
				havPic = true;
				bitw = bmp.getWidth();
				bith = bmp.getHeight();
			}
		}
		
		final MyImageView picView = new MyImageView(mContext, bitw, bith);
		picView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
		picView.setImageBitmap(bmp);
		// These screen-size params replace the FILL_PARENT params set just above, because the
		// later setLayoutParams call wins.
		Gallery.LayoutParams lp = new Gallery.LayoutParams(Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
		picView.setLayoutParams(lp);
		if (!havPic) {
			final ProgressBar picProgress = this.mPicProgress;
			picProgress.setVisibility(View.VISIBLE);
			loadImage(picView, picProgress, photoPath, true);
		}

		return picView;
	}

	private void loadImage(final MyImageView picView, final ProgressBar picProgress, String photoPath, boolean cache) {
		try {
			ImageManager.setOnLoadDrawable(photoPath, false, cache, null, new ImageManager.ImageCallback() {
				public void onLoadState(int type, int msg) {
					// Size notifications are received but ignored.
					if (type == ImageManager.IMAGE_STATE_SIZE) {
					} else if (type == ImageManager.IMAGE_STATE_PREPARE) {
						picProgress.setVisibility(View.VISIBLE);
					} else if (type == ImageManager.IMAGE_STATE_FINISH) {
						picProgress.setVisibility(View.GONE);
					} else if (type == ImageManager.IMAGE_STATE_ERROR) {
						picProgress.setVisibility(View.GONE);
					}
				}

				public void onProgress(int maxBytes, int curBytes) {
					// The maximum is reset on every progress call, so the bar follows whichever
					// load reported last.
					picProgress.setMax(maxBytes);
					picProgress.setProgress(curBytes);
				}

				public void onLoaded(BitmapDrawable value, String url) {
					// A failed or empty load leaves the view without an image; the ERROR or FINISH
					// state hides the bar.
					if (value == null || value.getBitmap() == null) {
						return;
					}

					// This overwrites the shared bmp field, which then holds the bitmap of
					// whichever view loaded last.
					bmp = value.getBitmap();
					picView.setImageWidth(bmp.getWidth());
					picView.setImageHeight(bmp.getHeight());
					picView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
					picView.setImageBitmap(bmp);
					Gallery.LayoutParams lp = new Gallery.LayoutParams(Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
					picView.setLayoutParams(lp);
				}
			});

		} catch (Exception e) {
			// Exceptions are printed and swallowed, so the view stays without an image.
			e.printStackTrace();
		}

	}

	private void setImageAnimation(MyImageView view) {
		// The view fades from 10% to full opacity over 800 ms and plays once.
		AlphaAnimation am = new AlphaAnimation(0.1f, 1f);
		am.setDuration(800);
		am.setRepeatCount(0);
		view.setAnimation(am);
		am.startNow();
	}
}
