/*
 * Builds a fall animation for an apple view and a matching arc for its shadow, each lasting Offset
 * milliseconds. attachToView starts the two downward animations together. When they end, the
 * shared SwitchAnimationListener replaces each view's layout parameters, so the apple and its
 * shadow stay at fixed spots near the screen bottom. The upward pair is built and given the same
 * listener, but its ends change nothing.
 */
package com.belvenor.lbs.game;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

public class AppleFalling {
	private Animation mAniDown;            //苹果由上到下抛物线的动画

	private Animation mAniUp;              //苹果由下到上抛物线的动画


	private AnimationSet mAniShadowDown;   // 苹果的影子由上到下抛物线的动画


	private AnimationSet mAniShadowUp;     //苹果的影子由下到上抛物线的动画

	private SwitchAnimationListener mSwitchListener;
	private View mView;
	private View mShadow;
	private int intYOffSet;
	private int intXOffSet;
	private int intScreenHeight;

	public AppleFalling(int Offset,int intX,int int210,int scrH) {

		intYOffSet = int210;
		intXOffSet = intX;
		intScreenHeight = scrH;

		// Moves the apple down by int210 pixels, speeding up as it falls; mAniUp is the same path
		// reversed and slowing down.
		mAniDown = new TranslateAnimation(0, 0, 0, int210);

		mAniUp = new TranslateAnimation(0, 0, int210, 0);

		mAniDown.setInterpolator(new AccelerateInterpolator());             //加速抛物线
		mAniUp.setInterpolator(new DecelerateInterpolator());               //减速抛物线

		mAniDown.setDuration(Offset);
		mAniUp.setDuration(Offset);

		// With int210 = 210, the down set moves the shadow from 210 pixels right of its laid-out
		// place to 105 pixels above it, and the up set runs that path backwards.
		Animation aniToRight = new TranslateAnimation(0, int210,-int210/2, 0);  //设置苹果的影子由左到中间
		Animation aniToLeft = new TranslateAnimation(int210, 0, 0, -int210/2);  //设置苹果的影子由右到中间

		Animation aniToSmall = new ScaleAnimation(1,0.7f,1,0.7f);                //影子由大到小
		Animation aniToBig = new ScaleAnimation(0.7f,1,0.7f,1);                  //影子由小到大

		//由上到下抛物线的组动画
		mAniShadowDown = new AnimationSet(false);
		mAniShadowDown.addAnimation(aniToLeft);
		mAniShadowDown.addAnimation(aniToBig);
		mAniShadowDown.setDuration(Offset);

		//由下到上抛物线的组动画
		mAniShadowUp = new AnimationSet(false);
		mAniShadowUp.addAnimation(aniToRight);
		mAniShadowUp.addAnimation(aniToSmall);
		mAniShadowUp.setDuration(Offset);

		mSwitchListener = new SwitchAnimationListener();

		mAniDown.setAnimationListener(mSwitchListener);
		mAniUp.setAnimationListener(mSwitchListener);

		mAniShadowDown.setAnimationListener(mSwitchListener);
		mAniShadowUp.setAnimationListener(mSwitchListener);
	}

	/**
	 * The apple and its shadow start their downward animations together; a null view starts
	 * nothing.
	 */
	public void attachToView(View view,View shadow) {

		mView = view;
		mShadow = shadow;
		if (mView != null) {

			mView.startAnimation(mAniDown);
			mShadow.startAnimation(mAniShadowDown);
		}
	}


	private class SwitchAnimationListener implements Animation.AnimationListener {

		public void onAnimationEnd(Animation animation) {

			if (mView != null) {

				// No fill-after is set, so each translation is dropped when it ends and these
				// margins fix the views at set spots instead. With intScreenHeight 800, the
				// apple's top margin becomes 700 and the shadow's becomes 745.
				if (animation == mAniDown) {
					//由上到下抛物线动画结束时改变苹果的位置到影子
					RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					lp2.setMargins(intXOffSet, intScreenHeight - 45 - 55, mView.getPaddingRight(), 100);
					mView.setLayoutParams(lp2);
				} else if (animation == mAniShadowDown) {
					//由上到下抛物线动画结束时计算影子的位置
					RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					lp2.setMargins(intXOffSet, intScreenHeight - 55, mView.getPaddingRight(), 55);
					mShadow.setLayoutParams(lp2);
				}

			}
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}

	}
}
