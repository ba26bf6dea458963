/*
 * Shows a paged wall of picture thumbnails inside a ScrollView, spread over column views found in
 * its own layout, with a pull-to-refresh header at the top. Pages are fetched from the server
 * through Http; each picture goes to the column whose images are currently shortest. The lifecycle
 * calls viewCreate, viewResume, viewPause and viewDestroy act directly or through one Handler.
 * That Handler's messages cover settled scrolls, resume, pause and re-adding stored pictures one
 * at a time. mPostState keeps one request in flight, and the mChangeChannel and mChangePause flags
 * tell a resume whether to refetch or to replay stored pictures.
 */
package com.belvenor.lbs;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belvenor.lbs.control.MyPicsListItem;
import com.belvenor.lbs.entity.Pics;
import com.belvenor.lbs.io.Http;
import com.belvenor.lbs.util.Utils;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PagePicsList extends ScrollView {

	private static final int SCROLL_CHANGED = 10; // scroll is changed, append
	private static final int VIEW_RESUME = 11; // start to show list
	private static final int VIEW_PAUSE = 12; // pause and clean layout
	private static final int ADD_ITEM_TO_LIST = 13; // add item to list one by one

	/**
	 * PULL is entered on a move at the top of the scroll and REFRESHING after releasing while
	 * pulling; the request callback returns the state to IDLE.
	 */
	private static enum RefreshState { IDLE, PULL, RELEASE, REFRESHING };
	/**
	 * BUSY from the moment a request is posted until its callback's finally block.
	 */
	private static enum PostState { IDLE, BUSY };

	private Context mContext;
	private Handler mHandler;

	/**
	 * Column views taken from the children of pics_list_contact; null until that container is
	 * found and again after viewDestroy.
	 */
	private ArrayList<MyPicsListItem> mLinearList;
	/**
	 * Every picture loaded so far, in arrival order, used to refill the columns after a pause;
	 * null means the view is not created.
	 */
	private ArrayList<Pics> mDataList;

	private Http mHttp;
	private String mChannelId;
	private String mSubscribedChannelId;
	private PostState mPostState = PostState.IDLE;
	/**
	 * One-based page number last asked for; stepped back when a next page comes back empty or
	 * fails.
	 */
	private int mPageIndex = 1;
	/**
	 * Total picture count reported by the server; appending stops once mDataList holds this many.
	 */
	private int mAllPicsCount = 0;
	/**
	 * True when a channel change is pending, so the next resume refetches; while set, scroll
	 * changes are ignored.
	 */
	private boolean mChangeChannel = true;
	/**
	 * True after a pause emptied the columns, so the next resume replays mDataList; while set,
	 * scroll changes are ignored.
	 */
	private boolean mChangePause = true;

	private RotateAnimation mFlipAnimation;
	private int mLastMotionY;
	private RelativeLayout mRefreshView;
	private ImageView mRefreshViewImage;
	private ProgressBar mRefreshViewProgress;
	private TextView mRefreshViewText;
	private TextView mRefreshViewLastUpdated;
	private int mRefreshOriginalTopPadding;
	private RefreshState mRefreshState = RefreshState.IDLE;

	public PagePicsList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initListView(context);
	}

	public PagePicsList(Context context, AttributeSet attrs) {
		super(context, attrs);
		initListView(context);
	}

	public PagePicsList(Context context) {
		super(context);
		initListView(context);
	}

	private void initListView(Context context) {
		mContext = context;
		mHttp = new Http(mContext);
		mPostState = PostState.IDLE;
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SCROLL_CHANGED:
					if (mLinearList == null) {
						initPicsListItem();
					}

					// Loads the next page when the bottom of the visible area reaches the shortest
					// column, e.g. shortest 2000, scrollY 1300, height 800 gives 2100 >= 2000. It
					// is skipped while a replay is still adding items. With every column at zero
					// height the minimum is 0, so the check passes.
					if (getChildMinHeight() <= getScrollY() + getHeight() && !(mHandler
							.hasMessages(ADD_ITEM_TO_LIST))) {
						appendPicsList();
					}

					// After every settled scroll each column is handed the viewport height.
					for (int i = 0; i < mLinearList.size(); i++) {
						MyPicsListItem item = mLinearList.get(i);
						item.resetListItemByScroll(getHeight());
					}
					break;

				case VIEW_RESUME:
					// Nothing is pending unless a pause or channel change happened since the last
					// resume.
					if ((!mChangePause && !mChangeChannel) || mDataList == null
							|| mLinearList == null) {
						break;
					}

					// A channel change refetches with changeChannel true, so the callback wipes
					// the columns. After a pause the stored pictures are replayed from index 0
					// instead.
					if (mChangeChannel) {
						Utils.showNotifyLoading(mContext);
						getShuoShuoThumbList(false, mPageIndex, true);
					} else if (mChangePause) {
						Message m = new Message();
						m.arg1 = 0;
						m.what = ADD_ITEM_TO_LIST;
						mHandler.sendMessageDelayed(m, 1);
					}

					// Clearing both flags lets onScrollChanged post scroll messages again.
					mChangePause = false;
					mChangeChannel = false;
					break;

				case VIEW_PAUSE:
					// Pending scroll and replay messages are cancelled so nothing is added to the
					// emptied columns; mDataList is kept for the replay on resume.
					if (mLinearList != null) {
						if (mHandler.hasMessages(SCROLL_CHANGED)) {
							mHandler.removeMessages(SCROLL_CHANGED);
						}
						if (mHandler.hasMessages(ADD_ITEM_TO_LIST)) {
							mHandler.removeMessages(ADD_ITEM_TO_LIST);
						}

						for (int i = 0; i < mLinearList.size(); i++) {
							MyPicsListItem item = mLinearList.get(i);
							item.removeAllViews();
						}

						mChangePause = true;
					}
					break;

				case ADD_ITEM_TO_LIST:
					if (mDataList == null) {
						break;
					}
					int index = msg.arg1;
					// Adds one stored picture per message and posts the next index 1 ms later,
					// spreading the work over separate handler turns. Indices 0 to 12 are added
					// with images shown and later ones without. The chain ends when the index
					// reaches the list size.
					if (index < mDataList.size()) {
						if (index > 12) {
							addPicsToItem(mDataList.get(index), false);
						} else {
							addPicsToItem(mDataList.get(index), true);
						}
						Message m = new Message();
						m.arg1 = index + 1;
						m.what = ADD_ITEM_TO_LIST;
						mHandler.sendMessageDelayed(m, 1);
					}
					break;
				}
			}
		};
	}

	/**
	 * Allocates the data list, finds the columns and sets the channel. It then clears the change
	 * flags, because this first fetch is a page-1 refresh rather than a resume refetch.
	 */
	public void viewCreate(String channelId, String subscribedChannelId) {
		if (mDataList == null) {
			mDataList = new ArrayList<Pics>();
		}
		if (mLinearList == null) {
			initPicsListItem();
		}

		changePicsData(channelId, subscribedChannelId);
		mChangeChannel = false;
		mChangePause = false;
		getShuoShuoThumbList(true, mPageIndex, false);
	}

	/**
	 * False before viewCreate and again after viewDestroy.
	 */
	public boolean isCreated() {
		return (mDataList != null);
	}

	public void viewResume() {
		if (mDataList == null) {
			return;
		}

		Message m = new Message();
		m.obj = Integer.valueOf(getScrollY());
		m.what = VIEW_RESUME;
		mHandler.sendMessageDelayed(m, 200);
	}

	/**
	 * True when either id is empty or differs from the ids the current pictures were loaded for.
	 */
	public boolean needRefreshPics(String navigationIndex,
			String subscribedChannelId) {
		if (TextUtils.isEmpty(navigationIndex)
				|| TextUtils.isEmpty(subscribedChannelId)
				|| !navigationIndex.equals(mChannelId)
				|| !subscribedChannelId.equals(mSubscribedChannelId)) {
			return true;
		}
		return false;
	}

	public void viewPause() {
		if (mDataList == null) {
			return;
		}

		Message m = new Message();
		m.obj = Integer.valueOf(getScrollY());
		m.what = VIEW_PAUSE;
		mHandler.sendMessageDelayed(m, 200);
	}

	/**
	 * Acts only when both lists exist. Afterwards isCreated is false and viewCreate must run again
	 * before the view is used.
	 */
	public void viewDestroy() {
		if (mLinearList != null && mDataList != null) {
			if (mHandler.hasMessages(SCROLL_CHANGED)) {
				mHandler.removeMessages(SCROLL_CHANGED);
			}
			if (mHandler.hasMessages(ADD_ITEM_TO_LIST)) {
				mHandler.removeMessages(ADD_ITEM_TO_LIST);
			}

			for (int i = 0; i < mLinearList.size(); i++) {
				MyPicsListItem item = mLinearList.get(i);
				item.removeAllViews();
			}

			mDataList.clear();
			mDataList = null;
			mLinearList.clear();
			mLinearList = null;
			mHttp.onDestroy();
		}
	}

	/**
	 * Returns early once columns are collected. If pics_list_contact is not yet in the hierarchy,
	 * mLinearList stays null and later calls retry. Every child must be a MyPicsListItem, and each
	 * is told the column count.
	 */
	private void initPicsListItem() {
		if (mLinearList != null && mLinearList.size() > 0) {
			return;
		}
		LinearLayout contact = (LinearLayout) findViewById(R.id.pics_list_contact);
		if (contact != null) {
			mLinearList = new ArrayList<MyPicsListItem>();
			int num = contact.getChildCount();
			for (int i = 0; i < num; i++) {
				MyPicsListItem item = (MyPicsListItem) contact.getChildAt(i);
				item.resetLayoutWidth(num);
				mLinearList.add(item);
			}

			initPullRefresh();
		}
	}

	/**
	 * Builds the header only once. The arrow flips from 0 to -180 degrees around its centre over
	 * 250 ms and stays flipped. The header is inflated against this view for layout params but
	 * attached to the listview_pull_to_refresh container.
	 */
	private void initPullRefresh() {
		if (mRefreshView != null) {
			return;
		}

		LinearLayout pullToRefresh = (LinearLayout) findViewById(R.id.listview_pull_to_refresh);
		if (pullToRefresh != null) {
			mFlipAnimation = new RotateAnimation(0, -180,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			mFlipAnimation.setInterpolator(new LinearInterpolator());
			mFlipAnimation.setDuration(250);
			mFlipAnimation.setFillAfter(true);
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mRefreshView = (RelativeLayout) inflater.inflate(
					R.layout.pull_to_refresh_header, this, false);
			mRefreshViewText = (TextView) mRefreshView
					.findViewById(R.id.pull_to_refresh_text);
			mRefreshViewImage = (ImageView) mRefreshView
					.findViewById(R.id.pull_to_refresh_image);
			mRefreshViewProgress = (ProgressBar) mRefreshView
					.findViewById(R.id.pull_to_refresh_progress);
			mRefreshViewLastUpdated = (TextView) mRefreshView
					.findViewById(R.id.pull_to_refresh_updated_at);
			mRefreshViewImage.setMinimumHeight(50);
			mRefreshOriginalTopPadding = mRefreshView.getPaddingTop();
			mRefreshState = RefreshState.IDLE;
			mRefreshViewText.setVisibility(View.GONE);

			pullToRefresh.addView(mRefreshView);
		}
	}

	/**
	 * Resets paging to 1 and marks a channel change. The stored data is cleared, but the column
	 * views stay until the fetch result wipes them.
	 */
	public void changePicsData(String channelId, String subscribedChannelId) {
		mChannelId = channelId;
		mSubscribedChannelId = subscribedChannelId;
		mPageIndex = 1;
		mChangeChannel = true;
		if (mDataList != null) {
			mDataList.clear();
		}
	}

	/**
	 * Returns the smallest nonzero column height, or 0 if there is none; heights 0, 1500, 1200
	 * give 1200.
	 */
	private int getChildMinHeight() {
		int height = 0;
		if (mLinearList != null) {
			for (int i = 0; i < mLinearList.size(); i++) {
				MyPicsListItem item = mLinearList.get(i);
				if (item.getHeight() != 0) {
					// 先给一个默认值
					if (height == 0) {
						height = item.getHeight();
					}
					// 然后取较小的值
					if (height > item.getHeight()) {
						height = item.getHeight();
					}
				}
			}
		}
		return height;
	}

	/**
	 * Lets the ScrollView scroll first, then runs the pull-to-refresh state machine, and always
	 * consumes the event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		super.onTouchEvent(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (!isVerticalScrollBarEnabled()) {
				setVerticalScrollBarEnabled(true);
			}
			// Releasing while pulling starts a refresh, and the state stays REFRESHING until the
			// request's callback resets it.
			if (mRefreshState == RefreshState.PULL) {
				mRefreshState = RefreshState.REFRESHING;
				resetHeaderPadding();
				mRefreshViewProgress.setVisibility(View.VISIBLE);
				onRefresh();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Any move while scrolled away from the top cancels a pull that is not refreshing. At
			// the top, the first move records the start y and enters PULL.
			if (getScrollY() != 0 && mRefreshState != RefreshState.PULL) {
				if (mRefreshState != RefreshState.REFRESHING) {
					mRefreshState = RefreshState.IDLE;
					onRefreshComplete();
				}
			} else if (mRefreshState == RefreshState.IDLE) {
				mLastMotionY = (int) ev.getY();
				mRefreshState = RefreshState.PULL;
			} else if (mRefreshState == RefreshState.PULL) {
				int curY = (int) ev.getY();
				// Moving further down grows the header. Moving up, or staying at the start y, ends
				// the pull.
				if (curY > mLastMotionY) {
					// The label, time and arrow are revealed once per pull, while they are still
					// hidden.
					if (!mRefreshViewText.isShown()
							&& !mRefreshViewImage.isShown()) {
						mRefreshViewText
								.setText(R.string.pull_to_refresh_release_label);
						mRefreshViewText.setVisibility(View.VISIBLE);
						mRefreshViewLastUpdated.setVisibility(View.VISIBLE);
						mRefreshViewImage.setVisibility(View.VISIBLE);
						mRefreshViewImage.clearAnimation();
						mRefreshViewImage.startAnimation(mFlipAnimation);
					}
					applyHeaderPadding(ev);
				} else {
					mRefreshState = RefreshState.IDLE;
					resetHeaderPadding();
					onRefreshComplete();
				}
			}
			break;
		default:
			Utils.log(1, "unknown action: " + ev.getAction());
			break;
		}
		return true;
	}

	/**
	 * Restores the original top padding, switches the label to the refreshing text and hides the
	 * arrow.
	 */
	private void resetHeaderPadding() {
		mRefreshView.setPadding(mRefreshView.getPaddingLeft(),
				mRefreshOriginalTopPadding, mRefreshView.getPaddingRight(),
				mRefreshView.getPaddingBottom());
		mRefreshViewText.setText(R.string.pull_to_refresh_refreshing_label);
		mRefreshViewImage.setImageResource(R.drawable.ic_pulltorefresh_arrow);
		mRefreshViewImage.clearAnimation();
		mRefreshViewImage.setVisibility(View.GONE);
	}

	private void setLastUpdated(CharSequence lastUpdated) {
		if (lastUpdated != null) {
			mRefreshViewLastUpdated.setText(lastUpdated);
		}
	}

	private void onRefreshComplete() {
		// 下拉刷新结束，直接隐藏那些图片
		mRefreshViewText.setVisibility(View.GONE);
		mRefreshViewLastUpdated.setVisibility(View.GONE);
		mRefreshViewProgress.setVisibility(View.GONE);
		mRefreshViewImage.setVisibility(View.GONE);
	}

	private void applyHeaderPadding(MotionEvent ev) {
		if (mRefreshState == RefreshState.PULL) {
			if (this.isVerticalFadingEdgeEnabled()) {
				setVerticalScrollBarEnabled(false);
			}
			int historicalY = (int) ev.getY();
			// The header moves at 1/1.7 of the finger travel, e.g. a 170 px drag gives 100 px of
			// padding.
			int topPadding = (int) ((historicalY - mLastMotionY) / 1.7);
			mRefreshView.setPadding(mRefreshView.getPaddingLeft(), topPadding,
					mRefreshView.getPaddingRight(),
					mRefreshView.getPaddingBottom());
		}
	}

	/**
	 * Cancels pending scroll and replay messages, then reloads page 1 as a refresh. If a request
	 * is already in flight, nothing new is asked for and that request's callback ends the refresh.
	 */
	private void onRefresh() {
		if (mLinearList != null && mDataList != null) {
			if (mHandler.hasMessages(SCROLL_CHANGED)) {
				mHandler.removeMessages(SCROLL_CHANGED);
			}
			if (mHandler.hasMessages(ADD_ITEM_TO_LIST)) {
				mHandler.removeMessages(ADD_ITEM_TO_LIST);
			}
			
			if (mPostState == PostState.IDLE) {
				mPageIndex = 1;
				getShuoShuoThumbList(true, mPageIndex, false);
			}
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Each scroll cancels the pending message and posts a new one 100 ms later, so the handler
		// runs only once scrolling pauses. Nothing is posted while paused, while a channel change
		// is pending or while a request is in flight.
		if (mHandler.hasMessages(SCROLL_CHANGED)) {
			mHandler.removeMessages(SCROLL_CHANGED);
		}
		if (mChangePause || mChangeChannel || mPostState != PostState.IDLE) {
			return;
		}
		Message m = new Message();
		m.obj = Integer.valueOf(t);
		m.what = SCROLL_CHANGED;
		mHandler.sendMessageDelayed(m, 100);
	}

	private void appendPicsList() {
		// Asks for the next page only while fewer pictures are held than the server total, e.g. 40
		// held of 45 asks for the next page. Every column syncs its image height first, and the
		// index is raised before the request.
		if (mDataList.size() < mAllPicsCount) {
			for (int i = 0; i < mLinearList.size(); i++) {
				MyPicsListItem item = mLinearList.get(i);
				item.syncImageHeight();
			}
			mPageIndex++;
			Utils.showNotifyLoading(mContext);
			getShuoShuoThumbList(false, mPageIndex, false);
		} else {
			Utils.log(1, "appendPicsList return, allcount: " + mAllPicsCount 
					+ ", datacount: " + mDataList.size());
		}
	}

	private void addPicsToItem(Pics pic, boolean showImage) {
		if (mLinearList == null || mLinearList.size() == 0) {
			return;
		}
		// Picks the column with the smallest image height, the earliest on ties, e.g. 300, 250,
		// 250 picks the second column.
		MyPicsListItem item = mLinearList.get(0);
		for (int i = 1; i < mLinearList.size(); i++) {
			if (item.getImageHeight() > mLinearList.get(i).getImageHeight()) {
				item = mLinearList.get(i);
			}
		}
		item.addPicToList(pic, showImage);
	}

	private void getShuoShuoThumbList(final boolean isRefresh,
			int pageIndex, final boolean changeChannel) {
		// A call while a request is in flight is dropped. Pages hold 20 pictures.
		if (mPostState != PostState.IDLE) {
			return;
		}

		mPostState = PostState.BUSY;
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "getShuoShuoThumbList"));
		params.add(new BasicNameValuePair("channelId", mChannelId));
		params.add(new BasicNameValuePair("subscribedChannelId", mSubscribedChannelId));
		params.add(new BasicNameValuePair("pageSize", "20"));
		params.add(new BasicNameValuePair("pageIndex", pageIndex + ""));

		mHttp.post(params, new Http.HttpCallback() {
			@Override
			public void onLoaded(JSONObject r) {
				boolean loaded = false;
				try {
					if (r != null) {
						switch (r.getInt("code")) {
						// Code 1 is success; -1 shows an error toast, and any other code adds
						// nothing.
						case 1:
							JSONObject result = r.getJSONObject("result");
							mAllPicsCount = result.getInt("count");
							Utils.hideNotifyLoading(mContext);
							JSONArray jsonList = result.getJSONArray("list");
							int picsLen = jsonList.length();
							// An empty page after the first steps the index back, so the same page
							// is asked for on the next append.
							if (picsLen == 0 && mPageIndex > 1) {
								mPageIndex--;
							}
							// Existing items are wiped on a channel change or on a refresh of
							// page 1, so an empty refresh leaves the wall empty.
							if (changeChannel || (isRefresh && mPageIndex == 1)) {
								for (int i = 0; i < mLinearList.size(); i++) {
									MyPicsListItem item = mLinearList.get(i);
									item.removeAllViews();
								}
								mDataList.clear();
							}
							synchronized (mDataList) {
								for (int i = 0; i < picsLen; i++) {
									JSONObject json = jsonList.getJSONObject(i);
									Pics pic = new Pics();
									pic.setPicId(json.getInt("id"));
									pic.setUrl(json.getString("url"));
									pic.setRatio(json.getDouble("ratio"));
									pic.setNum(json.getInt("num"));

									// Pictures on page 1 all show their images, and on later pages
									// only the first three do.
									if (mPageIndex > 1 && i > 2) {
										addPicsToItem(pic, false);
									} else {
										addPicsToItem(pic, true);
									}
									mDataList.add(pic);
								}
							}
							loaded = true;
							break;

						case -1:
							Utils.showToast(mContext, mContext.getString(R.string.http_error_3));
							break;

						default:
							break;
						}
					}
				} catch (Exception e) {
					Utils.log(4, "ACConcern getShuoShuoThumbList: " + e.toString());
				} finally {
					// Runs for every outcome, so the loading notice, header and busy state are
					// always released even when parsing throws.
					Utils.hideNotifyLoading(mContext);
					if (isRefresh) {
						setLastUpdated(new Date().toLocaleString() + mContext.getString(R.string.acconcern_refresh));
					}
					onRefreshComplete();
					mPostState = PostState.IDLE;
					mRefreshState = RefreshState.IDLE;
					// A next page that did not load steps the index back so it is asked for again.
					if (!loaded && !isRefresh && !changeChannel && mPageIndex > 1) {
						mPageIndex--;
					}
				}
			}
		});
	}
}
