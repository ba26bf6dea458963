package com.belvenor.lbs.control;

import android.content.Context;
import android.widget.ImageView;

import com.belvenor.lbs.Config;

/**
 * Gallery page for one photo of a known size: a photo larger than the screen is shrunk to fit,
 * a smaller one is shown centred at its own size.
 */
public class MyImageView extends ImageView {
	private int imageWidth;
	private int imageHeight;

	public MyImageView(Context context, int imageWidth, int imageHeight) {
		super(context);
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		fitScaleType();
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
		fitScaleType();
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
		fitScaleType();
	}

	private void fitScaleType() {
		setScaleType(imageWidth > Config.SCREEN_WIDTH || imageHeight > Config.SCREEN_HEIGHT
				? ScaleType.FIT_CENTER : ScaleType.CENTER);
	}
}
