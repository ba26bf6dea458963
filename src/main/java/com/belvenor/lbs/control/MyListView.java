/*
 * Turns vertical drags at the top of the list into a pull-to-refresh gesture, and reports scrolls
 * that come to rest on the last row. Touch events drive a three-state machine: a move while row 0
 * is visible enters PULL, and further downward moves grow the header's top padding. A release in
 * PULL switches to REFRESHING and calls the refresh listener. The caller ends a load with
 * onRefreshComplete(boolean), which hides the header views and returns to IDLE; until then, moves
 * and releases leave REFRESHING as it is.
 */
package com.belvenor.lbs.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvenor.lbs.R;

/**
 * ListView with the pull-to-refresh header of ACMapList as header 0, and a bottom callback when a
 * scroll comes to rest on the last row.
 */
public class MyListView extends ListView {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public interface OnBottomListener {
		public void onBottom();
	}

	/**
	 * 下拉刷新状态
	 */
	private enum RefreshState {
		IDLE,//无状态
		PULL,//下拉
		REFRESHING//正在刷新
	}

	private OnRefreshListener mOnRefreshListener;
	private OnBottomListener mOnBottomListener;
	/**
	 * Only onTouchEvent and onRefreshComplete(boolean) change it.
	 */
	private RefreshState mRefreshState = RefreshState.IDLE;
	private RelativeLayout mRefreshView;
	/**
	 * The layout's own top padding, restored whenever the header collapses.
	 */
	private int mRefreshOriginalTopPadding;
	/**
	 * Y where the current pull began; the header padding grows with the distance below it.
	 */
	private int mLastMotionY;
	private TextView mRefreshViewText;
	private ImageView mRefreshViewImage;
	private ProgressBar mRefreshViewProgress;
	private TextView mRefreshViewLastUpdated;
	/**
	 * Fill-after keeps the arrow turned after the flip until clearAnimation is called.
	 */
	private RotateAnimation mFlipAnimation;

	public MyListView(Context context) {
		super(context);
		initPullRefresh(context);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPullRefresh(context);
	}

	public MyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPullRefresh(context);
	}

	private void initPullRefresh(Context context) {
		mFlipAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF,
				0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mFlipAnimation.setInterpolator(new LinearInterpolator());
		mFlipAnimation.setDuration(250);
		mFlipAnimation.setFillAfter(true);

		// The list is passed only for layout params, with attachToRoot false, because
		// addHeaderView adds the header.
		mRefreshView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mRefreshViewText = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_text);
		mRefreshViewImage = (ImageView) mRefreshView.findViewById(R.id.pull_to_refresh_image);
		mRefreshViewProgress = (ProgressBar) mRefreshView.findViewById(R.id.pull_to_refresh_progress);
		mRefreshViewLastUpdated = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_updated_at);

		mRefreshViewImage.setMinimumHeight(50);
		// Read before any padding change so resetHeaderPadding can restore it.
		mRefreshOriginalTopPadding = mRefreshView.getPaddingTop();
		mRefreshViewText.setVisibility(View.GONE);

		// The header is not selectable, so a tap on it is no item click and positions from 1 on
		// are the caller's own rows.
		addHeaderView(mRefreshView, null, false);

		// A caller's later setOnScrollListener replaces this listener, and the bottom callback
		// then stops.
		setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 滚动停在最后一项时通知加载下一页
				if (scrollState == SCROLL_STATE_IDLE && mOnBottomListener != null
						&& getLastVisiblePosition() == getCount() - 1) {
					mOnBottomListener.onBottom();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public void setOnBottomListener(OnBottomListener listener) {
		mOnBottomListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// applyHeaderPadding may have hidden the scrollbar during the pull; every release
			// shows it again.
			if (!isVerticalScrollBarEnabled()) {
				setVerticalScrollBarEnabled(true);
			}
			// 松手时若处于下拉状态则开始刷新
			if (mRefreshState == RefreshState.PULL) {
				// REFRESHING is set before the callback, so the state machine ignores moves and
				// releases until onRefreshComplete(boolean).
				mRefreshState = RefreshState.REFRESHING;
				resetHeaderPadding();
				mRefreshViewProgress.setVisibility(View.VISIBLE);
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onRefresh();
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// The PULL test keeps a pull going even after row 0 scrolls out, so the state can fall
			// back only through the branches below.
			if (getFirstVisiblePosition() == 0 || mRefreshState == RefreshState.PULL) {
				//第一个view出现
				if (mRefreshState == RefreshState.IDLE) {
					// The first move with row 0 visible only records the anchor; the padding
					// starts changing from the next move.
					mLastMotionY = (int) event.getY();
					mRefreshState = RefreshState.PULL;
				} else if (mRefreshState == RefreshState.PULL) {
					// Example: with the anchor at 100 and the finger at 270, the padding becomes
					// (270-100)/1.7 = 100 px.
					if ((int) event.getY() > mLastMotionY) {
						// The labels and arrow are shown, and the flip started, once per pull;
						// later moves only change the padding.
						if (!(mRefreshViewText.isShown() || mRefreshViewImage.isShown())) {
							mRefreshViewText.setText(R.string.pull_to_refresh_release_label);
							mRefreshViewText.setVisibility(View.VISIBLE);
							mRefreshViewLastUpdated.setVisibility(View.VISIBLE);
							mRefreshViewImage.setVisibility(View.VISIBLE);
							mRefreshViewImage.clearAnimation();
							mRefreshViewImage.startAnimation(mFlipAnimation);
						}
						applyHeaderPadding(event);
					} else if (!(mRefreshViewLastUpdated.isShown() && mRefreshViewText.isShown())) {
						mRefreshState = RefreshState.IDLE;
						resetHeaderPadding();
						onRefreshComplete();
					}
				}
			} else if (mRefreshState != RefreshState.REFRESHING) {
				mRefreshState = RefreshState.IDLE;
				onRefreshComplete();
			}
			break;
		}
		// The event always reaches ListView as well, so normal scrolling goes on under the pull.
		return super.onTouchEvent(event);
	}

	/**
	 * Collapses the header to its layout padding, sets the refreshing text and the arrow image
	 * ready for the next pull, and hides the arrow.
	 */
	private void resetHeaderPadding() {
		mRefreshView.setPadding(mRefreshView.getPaddingLeft(), mRefreshOriginalTopPadding,
				mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
		mRefreshViewText.setText(R.string.pull_to_refresh_refreshing_label);
		mRefreshViewImage.setImageResource(R.drawable.ic_pulltorefresh_arrow);
		mRefreshViewImage.clearAnimation();
		mRefreshViewImage.setVisibility(View.GONE);
	}

	private void applyHeaderPadding(MotionEvent event) {
		// The scrollbar is hidden during a pull only when vertical fading edges are enabled;
		// ACTION_UP turns it back on.
		if (isVerticalFadingEdgeEnabled()) {
			setVerticalScrollBarEnabled(false);
		}
		// 调整高度比：头部下移的距离是手指移动距离的1/1.7
		final int newHeight = (int) ((event.getY() - mLastMotionY) / 1.7);
		mRefreshView.setPadding(mRefreshView.getPaddingLeft(), newHeight,
				mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
	}

	public void setLastUpdated(String lastUpdated) {
		// A null value keeps the current text.
		if (lastUpdated != null) {
			mRefreshViewLastUpdated.setText(lastUpdated);
		}
	}

	/**
	 * Ends a load: the header is hidden and a new pull may start. After a refresh (page 1 replaced
	 * the rows) the list goes back to its top; after a page append it stays where it is.
	 */
	public void onRefreshComplete(boolean isRefresh) {
		// Only hides the header views; the padding is not touched here.
		onRefreshComplete();
		mRefreshState = RefreshState.IDLE;
		if (isRefresh) {
			// Position 0 is the header, so the list goes back to the very top.
			setSelection(0);
		}
	}

	/**
	 * Leaves mRefreshState alone; each caller sets it.
	 */
	private void onRefreshComplete() {
		mRefreshViewText.setVisibility(View.GONE);
		mRefreshViewLastUpdated.setVisibility(View.GONE);
		mRefreshViewProgress.setVisibility(View.GONE);
		mRefreshViewImage.setVisibility(View.GONE);
	}
}
