/*
 * Full-screen photo viewer: onCreate reads a string array of photos and a start position from the
 * launching intent's extras, hands them to an AdapterGallery on a MyGallery, and wires tap,
 * selection, save and close handlers. Tapping a photo shows or hides the bottom button bar, and
 * selecting one updates the "n/total" page label and clears the zoom state through
 * GalleryChangeListener. onTouch does two-finger zoom by comparing finger spacing between events
 * and resizing the selected view. The zoom fields are shared by onTouch and that reset.
 */
package com.belvenor.lbs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvenor.lbs.control.MyGallery;
import com.belvenor.lbs.util.Utils;

public class ACTouchGallery extends Activity implements OnTouchListener {

	private MyGallery gallery;
	private Context mContext;
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	/**
	 * Finger spacing at the last applied zoom step. It is replaced after each applied step, so
	 * every step measures only the change since the previous one.
	 */
	float beforeLenght = 0.0f; // 两触点距离
	float afterLenght = 0.0f; // 两触点距离
	boolean isScale = false;// 是否进行缩放
	/**
	 * Multiplier applied to the 480x854 base size of the selected view. It is reset to 1 whenever
	 * another photo is selected.
	 */
	float currentScale = 1.0f;// 当前图片拉伸倍数
	private ProgressBar progress;
	/**
	 * Photo count, used as the modulus that maps a gallery position back into the photo range for
	 * the page label and for saving.
	 */
	private int photoNums;
	private LinearLayout mBtnLayout;
	private TextView mPageIndex, mPageCount;
	private AdapterGallery mAdapterGallery;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 去除标题栏和状态栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);// Full Window
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.ac_gallery);
		mContext = this;

		gallery = (MyGallery) findViewById(R.id.gallery);

		// 设置动画时间，默认为400，这里设置为10主要是为了避免在翻页的时候短时间内点太多次会出现问题
		gallery.setAnimationDuration(10);
		progress = (ProgressBar) findViewById(R.id.picProgress);
		// Pads the progress bar by a sixth of Config.SCREEN_WIDTH on each side, using integer
		// division. For example, a width of 480 gives 480/3/2 = 80 px left and right.
		progress.setPadding(Config.SCREEN_WIDTH / 3 / 2, 0, Config.SCREEN_WIDTH
				/ 3 / 2, 0);

		mBtnLayout = (LinearLayout) findViewById(R.id.photo_list_bottom);
		mPageIndex = (TextView) findViewById(R.id.page_index);
		mPageCount = (TextView) findViewById(R.id.page_count);
		gallery.setOnTouchListener(this);
		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);
		// The catch of IllegalAccessException, a checked exception, follows from AdapterGallery's
		// constructor declaring it. Either caught failure only prints a stack trace, and the
		// gallery is then left without an adapter.
		try {
			Bundle _b = getIntent().getExtras();
			// 图片列表和position通过Bundle传入
			String[] photos = _b.getStringArray("photos");
			photoNums = photos.length;
			int position = _b.getInt("position");
			mAdapterGallery = new AdapterGallery(this, photos, progress);
			gallery.setAdapter(mAdapterGallery);
			gallery.setSelection(position);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		// Screen size is kept in static fields so other classes can read it without a reference to
		// this activity.
		screenWidth = getWindow().getWindowManager().getDefaultDisplay()
				.getWidth();
		screenHeight = getWindow().getWindowManager().getDefaultDisplay()
				.getHeight();

		gallery.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ACTouchGallery.this.setTitle(String.valueOf(position));
				if (mBtnLayout.isShown()) {
					mBtnLayout.setVisibility(View.GONE);
				} else {
					mBtnLayout.setVisibility(View.VISIBLE);
				}
			}
		});

		gallery.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Shows the selected position modulo the photo count, plus one. For example,
				// position 7 with 5 photos shows "3" and then "/5".
				mPageIndex.setText(""+(gallery.getSelectedItemPosition() % photoNums +1));
				mPageCount.setText("/" + photoNums);
				// Zoom is reset through a fresh GalleryChangeListener, which only writes fields of
				// this activity.
				new GalleryChangeListener().onItemSelected(parent, view, position, id);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	private void init() {
		Button btn = (Button) findViewById(R.id.photo_list_save);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mBtnLayout.setVisibility(View.GONE);
				// Maps the selected position into the photo range in the same way as the page
				// label. A non-empty returned path counts as a successful save.
				int index = gallery.getSelectedItemPosition();
				String path = mAdapterGallery.saveCurrentPhoto(index
						% photoNums);
				if (!TextUtils.isEmpty(path)) {
					Utils.showToast(mContext, mContext.getString(R.string.ac_gallery_save_path, path), true);
				} else {
					Utils.showToast(mContext, mContext.getString(R.string.ac_gallery_save_error), true);
				}
			}
		});

		Button btn1 = (Button) findViewById(R.id.photo_list_close);
		btn1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Masking removes the pointer-index bits, so second-finger down and up events match
		// ACTION_POINTER_DOWN and ACTION_POINTER_UP.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger starts scaling only when the two fingers are more than 5 px apart.
			beforeLenght = spacing(event);
			if (beforeLenght > 5f) { isScale = true; }
			break;

		case MotionEvent.ACTION_POINTER_UP:
			isScale = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (isScale) {
				afterLenght = spacing(event);
				// Moves with the fingers under 5 px apart are ignored. Changes of 5 px or less are
				// not applied and beforeLenght is kept, so small moves add up until one exceeds 5
				// px.
				if (afterLenght < 5f) { return false; }
				float gapLenght = afterLenght - beforeLenght;
				if (gapLenght == 0) { return false; }
				if (Math.abs(gapLenght) > 5f) {
					// Every 854 px of spacing change adds 1.0 to the scale. For example, fingers
					// moving 85.4 px further apart take the scale from 1.0 to 1.1.
					float scaleRate = gapLenght / 854f;// 854为拉伸倍数,这个可以自己设定
					// Animates from the old scale to the new one around the view's centre.
					// Fill-after keeps the scaled look once the animation ends.
					ScaleAnimation myAnimation_Scale = new ScaleAnimation(
							currentScale, currentScale + scaleRate,currentScale,
							currentScale + scaleRate,
							Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					myAnimation_Scale.setDuration(100);
					myAnimation_Scale.setFillAfter(true);
					myAnimation_Scale.setFillEnabled(true);

					currentScale = currentScale + scaleRate;
					// Also resizes the selected view to the base size times the scale. For
					// example, 1.1 gives (int)528 x (int)939.4 = 528x939.
					gallery.getSelectedView().setLayoutParams(
							new Gallery.LayoutParams((int) (480 * currentScale),
									(int) (854 * currentScale)));

					beforeLenght = afterLenght;
				}
				// Returning true consumes the move while scaling, so the gallery does not scroll.
				// Every other event returns false and goes on to the gallery.
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * Straight-line distance between pointers 0 and 1, so it needs two pointers down. It is only
	 * called on a second-finger down or during a scaling move.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);// 两触点距离
	}
	
	/**
	 * Clears every zoom field, so the next photo starts at scale 1 and a new pinch must begin with
	 * a second-finger down.
	 */
	private class GalleryChangeListener implements OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

			currentScale = 1.0f;// 重置
			isScale = false;
			beforeLenght = 0.0f;
			afterLenght = 0.0f;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

	}

}
