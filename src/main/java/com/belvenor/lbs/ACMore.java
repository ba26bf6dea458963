/*
 * Shows a pop-up menu whose layout scales in from the parent's bottom-right corner, and reads
 * "mainPage" and "childPage" extras, defaulting to 0. A tap on any of the eight items, a touch the
 * items don't consume, the back key or menu preparation all go through toFinish. toFinish stores a
 * broadcast intent holding the chosen item index, or -1 for a plain dismiss, and then starts a
 * shrink animation. When that animation ends, endFinish sends the intent and closes the activity.
 */
package com.belvenor.lbs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

public class ACMore extends Activity implements View.OnClickListener {
	
	/**
	 * Rebuilt by each toFinish call and sent by endFinish, so the broadcast carries the index from
	 * the latest request.
	 */
	private Intent 			mIntent;
	private LinearLayout 	mLayout;
	
	/**
	 * Kept in a field so outAnimation can tell whether a shrink is already running and skip
	 * starting another.
	 */
	private Animation 		mOutAnim;// 点击关闭的动画

	private static final int ANIMATION_DURATION_IN = 800;
	private static final int ANIMATION_DURATION_OUT = 200;

	private int mMainPage = 0;
	private int mChildPage = 0;

	// 请求页面
	public static final int ITEM_NULL = -1;
	public static final int ITEM_FIND = 1;
	public static final int ITEM_MAP = 2;
	public static final int ITEM_GUARD = 3;
	public static final int ITEM_FEEDBACK = 4;
	public static final int ITEM_HBOOK = 5;
	public static final int ITEM_ABOUT = 6;
	public static final int ITEM_SETTING = 7;
	public static final int ITEM_LOGOUT = 8;
	public static final String CLICK_ITEM_INDEX = "clickItemIndex";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_more);

		Intent _intent = getIntent();
		if (_intent != null) {
			Bundle _bundle = _intent.getExtras();
			if (_bundle != null) {
				mMainPage = _bundle.getInt("mainPage", 0);
				mChildPage = _bundle.getInt("childPage",0);
			}
		}

		initView();

		// 点击打开的动画
		inAnimation(mLayout);
	}

	private void initView() {
		// 获取添加menu项的布局
		mLayout = (LinearLayout) findViewById(R.id.layout);
		findViewById(R.id.menu_01).setOnClickListener(this);
		findViewById(R.id.menu_02).setOnClickListener(this);
		findViewById(R.id.menu_03).setOnClickListener(this);
		findViewById(R.id.menu_04).setOnClickListener(this);
		findViewById(R.id.menu_05).setOnClickListener(this);
		findViewById(R.id.menu_06).setOnClickListener(this);
		findViewById(R.id.menu_07).setOnClickListener(this);
		findViewById(R.id.menu_08).setOnClickListener(this);
	}

	private void inAnimation(LinearLayout layout) {
		// Scales both axes from 0 to 1 with the pivot at (1,1) relative to the parent, so the menu
		// grows out of the parent's bottom-right corner over 800 ms.
		ScaleAnimation am = new ScaleAnimation(0f, 1f, 0f, 1f,
				ScaleAnimation.RELATIVE_TO_PARENT, 1f,
				ScaleAnimation.RELATIVE_TO_PARENT, 1f);
		am.setDuration(ANIMATION_DURATION_IN);
		am.setRepeatCount(0);
		layout.setAnimation(am);

		am.startNow();
	}

	private void outAnimation(final LinearLayout layout) {
		
		// A new shrink starts only when none exists or the last one hasn't started. A second
		// dismiss during the 200 ms run still replaces mIntent, but it does not restart the
		// animation.
		if (mOutAnim == null || !mOutAnim.hasStarted()) {
			mOutAnim = new ScaleAnimation(1f, 0f, 1f, 0f,
					ScaleAnimation.RELATIVE_TO_PARENT, 1f,
					ScaleAnimation.RELATIVE_TO_PARENT, 1f);
			mOutAnim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
					// The broadcast and finish wait until the shrink completes, so the animation
					// is always seen before the activity closes.
					endFinish();
				}
			});
			mOutAnim.setDuration(ANIMATION_DURATION_OUT);
			mOutAnim.setRepeatCount(0);
			layout.setAnimation(mOutAnim);
			layout.setVisibility(View.GONE);
			mOutAnim.startNow();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that reaches the activity is treated as a cancel and reported with index -1.
		toFinish(ITEM_NULL);	// -1
		return true;
	}

	@Override
	public void onClick(View v) {
		// An id outside menu_01 to menu_08 leaves the index at -1, the same as a dismiss.
		int index = ITEM_NULL;
		switch (v.getId()) {
		case R.id.menu_01:
			index = ITEM_FIND;
			break;
		case R.id.menu_02:
			index = ITEM_MAP;
			break;
		case R.id.menu_03:
			index = ITEM_GUARD;
			break;
		case R.id.menu_04:
			index = ITEM_FEEDBACK;
			break;
		case R.id.menu_05:
			index = ITEM_HBOOK;
			break;
		case R.id.menu_06:
			index = ITEM_ABOUT;
			break;
		case R.id.menu_07:
			index = ITEM_SETTING;
			break;
		case R.id.menu_08:
			index = ITEM_LOGOUT;
			break;
		default:
			break;
		}
		
		toFinish(index);
	}
	
	private void toFinish(int index){
		// Receivers match on the action "request_acmore" and read the index under
		// CLICK_ITEM_INDEX.
		mIntent = new Intent("request_acmore");
		Bundle _bundle = new Bundle();
		_bundle.putInt(CLICK_ITEM_INDEX, index);
		mIntent.putExtras(_bundle);

		outAnimation(mLayout);
	}

	private void endFinish() {
		if(mIntent!=null){
			sendBroadcast(mIntent);
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			toFinish(ITEM_NULL);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Pressing the menu key dismisses the pop-up with -1, and returning true lets the options
		// menu show.
		toFinish(ITEM_NULL);
		return true;
	}

	
}
