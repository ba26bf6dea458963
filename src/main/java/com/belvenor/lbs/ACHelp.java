/*
 * Runs a swipeable help tour whose pages are the children already declared inside the ViewPager
 * layout, not views created by the adapter. A row of footer dots marks the current page, and
 * swiping to the last page opens `Main` and closes the tour. On the first page a hint image slides
 * left and back in a loop. Two animations drive the loop, each starting the other when it ends.
 */
package com.belvenor.lbs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

public class ACHelp extends Activity {
	private ViewPager awesomePager;
	private AwesomePagerAdapter awesomeAdapter;
	private LinearLayout mFooter;
	private ImageView help_tip;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.ac_help);

		this.mFooter = (LinearLayout) this.findViewById(R.id.footer);
		help_tip = (ImageView) this.findViewById(R.id.help_tip);
		help_tip.setImageResource(R.drawable.slider_left);
		awesomePager = (ViewPager) findViewById(R.id.awesomepager);
		// Index of the last page, captured once from the layout's children. With 5 children it is
		// 4, so dots 0 to 3 are shown and page 4 opens Main.
		final int awesomePagerChildCount = this.awesomePager.getChildCount() - 1;
		awesomeAdapter = new AwesomePagerAdapter();
		awesomePager.setOffscreenPageLimit(6);
		awesomePager.setAdapter(awesomeAdapter);
		awesomePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int index) {
				// The hint appears only on page 0, and any later page stops and hides it.
				if (help_tip != null) {
					if (index > 0) {
						help_tip.clearAnimation();
						help_tip.setVisibility(View.GONE);
					} else {
						setImageAnimation(help_tip);
					}

				}
				// Every dot is reset before the current one is highlighted. The footer must hold
				// at least awesomePagerChildCount ImageView children.
				for (int i = 0; i < awesomePagerChildCount; i++) {
					((ImageView) mFooter.getChildAt(i)).setImageResource(R.drawable.dot);
				}
				// Reaching the last page leaves the help and opens the main screen
				if (index == awesomePagerChildCount) {
					Intent intent = new Intent(ACHelp.this, Main.class);
					startActivity(intent);
					ACHelp.this.finish();
				} else {
					((ImageView) mFooter.getChildAt(index)).setImageResource(R.drawable.dot_on);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Starts the hint loop whenever the screen becomes visible on the first page.
		if (awesomePager.getCurrentItem() == 0) {
			setImageAnimation(help_tip);
		}
	}

 	/**
 	 * Slides the view left by half its own width over 500 ms. Its end listener starts the return
 	 * slide on help_tip, not on v.
 	 */
 	private void setImageAnimation(View v){
		TranslateAnimation am = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -0.5f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0f);
		am.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				help_tip.clearAnimation();
				setImageBackAnimation(help_tip);
			}
		});
		am.setDuration(500);
		am.setRepeatCount(0);
		
		v.setAnimation(am);
		am.startNow();
		
		// Makes the hint visible again after a later page hid it.
		v.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Slides back from half a width left to the start over 800 ms, then starts the forward slide
	 * again.
	 */
	private void setImageBackAnimation(View v){
		TranslateAnimation am = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF,-0.5f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0f);
		am.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				help_tip.clearAnimation();
				setImageAnimation(help_tip);
			}
		});
		am.setDuration(800);
		am.setRepeatCount(0);
		
		v.setAnimation(am);
		am.startNow();
	}
	
	/**
	 * Serves the pager's own layout children as pages: getCount is the child count, and
	 * instantiateItem returns an existing child without adding it. destroyItem removes nothing, so
	 * every page stays attached, and saveState keeps no state.
	 */
	private class AwesomePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return awesomePager.getChildCount();
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			return awesomePager.getChildAt(position);
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
