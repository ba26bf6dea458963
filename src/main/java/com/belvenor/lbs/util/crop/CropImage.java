/*
 * Activity that shows the image at the path passed in the intent and lets the user rotate it by
 * quarter turns. On save it cuts the largest centred region with the requested aspect ratio,
 * optionally scales it, and finishes with RESULT_OK. A missing or undecodable image ends the
 * activity at once with RESULT_CANCELED. Each rotation replaces mBitmap, which save then reads.
 */
package com.belvenor.lbs.util.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.belvenor.lbs.R;
import com.belvenor.lbs.util.ImageTool;

import java.io.File;

/**
 * 图片剪辑：显示 image-path 的图片，可左右旋转；保存时按 aspectX:aspectY 居中裁剪，
 * 缩放到 outputX x outputY，return-data 为 true 时 Bitmap 放在结果的 "data" 里
 */
public class CropImage extends Activity implements View.OnClickListener {
	private ImageView mImage;
	private Bitmap mBitmap;
	private int mAspectX, mAspectY, mOutputX, mOutputY;
	private boolean mReturnData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cropimage);

		Intent it = getIntent();
		String path = it.getStringExtra("image-path");
		// The aspect ratio defaults to 1:1; an output size of 0 means the cropped size is kept.
		mAspectX = it.getIntExtra("aspectX", 1);
		mAspectY = it.getIntExtra("aspectY", 1);
		mOutputX = it.getIntExtra("outputX", 0);
		mOutputY = it.getIntExtra("outputY", 0);
		mReturnData = it.getBooleanExtra("return-data", false);

		// Decoding goes through ImageTool.decodeFile, so the bitmap's longer side is at most 1024.
		mBitmap = path == null ? null : ImageTool.decodeFile(new File(path));
		if (mBitmap == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		mImage = (ImageView) findViewById(R.id.image);
		mImage.setImageBitmap(mBitmap);
		findViewById(R.id.rotateLeft).setOnClickListener(this);
		findViewById(R.id.rotateRight).setOnClickListener(this);
		findViewById(R.id.discard).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rotateLeft:
			rotate(-90);
			break;
		case R.id.rotateRight:
			rotate(90);
			break;
		case R.id.discard:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.save:
			save();
			break;
		}
	}

	private void rotate(int degrees) {
		mBitmap = ImageTool.rotateImage(mBitmap, degrees);
		mImage.setImageBitmap(mBitmap);
	}

	private void save() {
		int w = mBitmap.getWidth();
		int h = mBitmap.getHeight();
		int cw = w, ch = h;
		// Compares w/h with aspectX/aspectY by cross multiplying, which avoids division. For
		// 800x600 at 1:1, 800 > 600, so the width shrinks to 600 and the crop starts at x 100.
		if (w * mAspectY > h * mAspectX) {
			cw = h * mAspectX / mAspectY;
		} else {
			ch = w * mAspectY / mAspectX;
		}
		Bitmap out = Bitmap.createBitmap(mBitmap, (w - cw) / 2, (h - ch) / 2, cw, ch);
		// Scaling happens only when both output sizes are positive.
		if (mOutputX > 0 && mOutputY > 0) {
			out = ImageTool.ImageScale(out, mOutputX, mOutputY);
		}
		Intent data = new Intent();
		if (mReturnData) {
			// Without return-data the result intent carries no bitmap at all.
			data.putExtra("data", out);
		}
		setResult(RESULT_OK, data);
		finish();
	}
}
