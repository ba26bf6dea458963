/*
 * Shows a pull-to-refresh, paged list of talk posts for a channel, loaded 20 rows at a time from a
 * JSON HTTP endpoint into an AdapterTalk. viewCreate sets up the footer, listeners and adapter and
 * loads the first page; reaching the bottom then posts a delayed handler message that fetches the
 * next page. getTalkList is the single path to the server: it turns each response row into a News
 * entry, decides whether more pages remain, and always returns mPostState to IDLE. The dirty flag,
 * set by pausing, refreshing or changing channel, decides whether refreshTalk and
 * talkChannelChanged reload anything.
 */
package com.belvenor.lbs;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.belvenor.lbs.control.MyListView;
import com.belvenor.lbs.entity.News;
import com.belvenor.lbs.io.Http;
import com.belvenor.lbs.util.Utils;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PageTalkList extends MyListView {
	/**
	 * Message codes for mHandler; only VIEW_PAUSE and BOTTOM_APPEND_LIST change any state in
	 * handleMessage.
	 */
	private static final int SCROLL_CHANGED = 10;
	private static final int VIEW_RESUME = 11;
	private static final int VIEW_PAUSE = 12;
	private static final int BOTTOM_APPEND_LIST = 13;

	/**
	 * BUSY lasts from the post in getTalkList until its callback's finally block, so at most one
	 * request runs at a time and calls made meanwhile are dropped.
	 */
	private enum PostState {
		IDLE, BUSY
	}
	
	private Context mContext;
	private ArrayList<News> mDataList;
	private Http mHttp;
	private Handler mHandler;
	private PostState mPostState = PostState.IDLE;
	private String mChannelId;
	private String mSubscribedChannelId;
	/**
	 * One-based page number; pages hold 20 rows, matching the pageSize sent to the server.
	 */
	private int mPageIndex = 1;
	private AdapterTalk mTalkAdapter;
	/**
	 * Cleared only by refreshTalk and talkChannelChanged just before they reload, so each dirty
	 * mark causes at most one reload.
	 */
	private boolean mIsDirty = true;
	private View mFooter;
	private View mFooterLoading;

	public PageTalkList(Context context) {
		super(context);

		initListView(context);
	}

	public PageTalkList(Context context, AttributeSet attrs) {
		super(context, attrs);

		initListView(context);
	}

	public PageTalkList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initListView(context);
	}
	
	private void initListView(Context context) {
		mContext = context.getApplicationContext();

		mHttp = new Http(mContext);
		mPostState = PostState.IDLE;
		
		// The no-argument Handler binds to the looper of the thread that builds the view, so the
		// delayed messages run on that thread.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SCROLL_CHANGED: {
					break;
				}
				case VIEW_RESUME:
					break;
				case VIEW_PAUSE: {
					mIsDirty = true;
					break;
				}
				case BOTTOM_APPEND_LIST: {
					// The index is raised before the request; if the page does not load, the
					// finally block in getTalkList lowers it again, so a failed page 3 leaves the
					// index at 2.
					if (mPostState == PostState.IDLE) {
						mFooterLoading.setVisibility(View.VISIBLE);
						
						mPageIndex++;
						getTalkList(false, mChannelId, mSubscribedChannelId, mPageIndex);
					}
				}
				
				default:
					break;
				}
			}
		};
	}
	
	/**
	 * Must run before the other loading methods, since it creates mDataList, the footer and the
	 * adapter that getTalkList uses, then loads page 1 as a refresh.
	 */
	public void viewCreate(String channelId, String subscribedChannelId) {
		if (mDataList == null) {
			mDataList = new ArrayList<News>();
		}
		
		mFooter = LayoutInflater.from(mContext).inflate(R.layout.footer_more, null);
		mFooterLoading = mFooter.findViewById(R.id.loading);
		addFooterView(mFooter);
		// The footer stays hidden until a response shows that more rows remain.
		mFooter.setVisibility(View.GONE);
		
		setOnRefreshListener(new OnRefreshListener() 
		{			
			@Override
			public void onRefresh() {
				// A pull while a request runs is ignored; otherwise paging restarts at 1 and the
				// dirty mark lets refreshTalk go ahead.
				if (mPostState != PostState.IDLE) return;
				mPageIndex = 1;
				mIsDirty = true;

				refreshTalk();	
			}
		});
		
		setOnBottomListener(new OnBottomListener() {
			@Override
			public void onBottom() {
				// Repeated bottom hits within 200 ms collapse into one append message, so only one
				// page request is made.
				if (mHandler.hasMessages(BOTTOM_APPEND_LIST)) {
					mHandler.removeMessages(BOTTOM_APPEND_LIST);
				}

				Message msg = new Message();
				msg.what = BOTTOM_APPEND_LIST;
				mHandler.sendMessageDelayed(msg, 200);
			}
		});

		mTalkAdapter = new AdapterTalk(mContext, mDataList);
		setAdapter(mTalkAdapter);

		mDataList.clear();
		
		mChannelId = channelId;
		mSubscribedChannelId = subscribedChannelId;
		
		mPageIndex = 1;
		getTalkList(true, mChannelId, mSubscribedChannelId, mPageIndex);
	}
	
	public boolean isCreated() {
		return (mDataList != null);
	}
	
	public void viewResume() {
		if (mDataList != null) {
			Message msg = new Message();
			msg.obj = getScrollY();
			msg.what = VIEW_RESUME;
			mHandler.sendMessageDelayed(msg, 100);
		}
	}
	
	public void viewPause() {
		if (mDataList != null) {
			Message msg = new Message();
			msg.obj = getScrollY();
			msg.what = VIEW_PAUSE;
			mHandler.sendMessageDelayed(msg, 200);
		}
	}
	
	/**
	 * Setting mDataList to null makes isCreated false and turns viewResume and viewPause into
	 * no-ops.
	 */
	public void viewDestroy() {
		if (mDataList != null) {
			setAdapter(null);
			
			mDataList.clear();
			mDataList = null;
			
			mHttp.onDestroy();
		}
	}
	
	/**
	 * Records the new channels and clears the rows without fetching; talkChannelChanged does the
	 * reload while the dirty mark is set.
	 */
	public void changeTalkData(String channelId, String subscribedChannelId) {
		mChannelId = channelId;
		mSubscribedChannelId = subscribedChannelId;

		mPageIndex = 1;
		mIsDirty = true;

		if (mDataList != null) {
			mDataList.clear();
		}
	}
	
	/**
	 * Returns an empty string after viewDestroy or for an index at or past the end; a negative
	 * index still reaches ArrayList.get, which throws.
	 */
	public String getDataInfo(int index) {
		if (mDataList == null) {
			return "";
		}
		else if (index >= mDataList.size()) {
			return "";
		}

		return mDataList.get(index).getInfo();
	}
	
	@Override
	public boolean isDirty() {
		return mIsDirty;
	}
	
	public void talkChannelChanged() {
		if (mIsDirty) {
			mIsDirty = false;

			// The list is cleared and reloaded from the first page, so rows already shown are
			// not appended a second time. It is cleared before setAdapter, so the list view
			// takes the new count.
			mPageIndex = 1;
			if (mDataList != null) {
				mDataList.clear();
			}
			setAdapter(mTalkAdapter);

			getTalkList(false, mChannelId, mSubscribedChannelId, mPageIndex);
		}
	}
	
	private void refreshTalk() {
		if (mIsDirty) {
			mIsDirty = false;
			
			getTalkList(true, mChannelId, mSubscribedChannelId, mPageIndex);
		}
	}
	
	@Override
	protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
		super.onScrollChanged(left, top, oldLeft, oldTop);

		// Each scroll replaces any pending SCROLL_CHANGED, so only the last position within 100 ms
		// is delivered.
		if (mHandler != null) {
			if (mHandler.hasMessages(SCROLL_CHANGED)) {
				mHandler.removeMessages(SCROLL_CHANGED);
			}

			Message msg = new Message();
			msg.obj = top;
			msg.what = SCROLL_CHANGED;
			mHandler.sendMessageDelayed(msg, 100);
		}
	}
	
	/**
	 * isRefresh decides whether the response replaces or extends mDataList and whether the
	 * last-updated label is set.
	 */
	private void getTalkList(final Boolean isRefresh, String channelId, String subscribedChannelId, int pageIndex) {
		if (mPostState == PostState.IDLE) {
			mPostState = PostState.BUSY;
			
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("method", "getHuatiList"));
			
			params.add(new BasicNameValuePair("channelId", channelId));
			params.add(new BasicNameValuePair("subscribedChannelId", subscribedChannelId));
			params.add(new BasicNameValuePair("pageSize", "20"));
			params.add(new BasicNameValuePair("pageIndex", pageIndex + ""));
			
			mHttp.post(params,
				new Http.HttpCallback() {
					@Override
					public void onLoaded(JSONObject json) {
						boolean loaded = false;
						try {
							if (json != null) {
								int code = json.getInt("code");
								
								switch (code) {
								case 1: {
									JSONObject result = json.getJSONObject("result");
									
									int count = result.getInt("count");
									JSONArray array = result.getJSONArray("list");
									
									int len = array.length();
									synchronized(mDataList) {
										// A refresh replaces the list, so one that returns no
										// rows leaves it empty.
										if (isRefresh) {
											mPageIndex = 1;
											mDataList.clear();
										}

										for (int i = 0; i < len; i++) {
											JSONObject o = array.getJSONObject(i);
											
											News info = new News();
											info.setUserId(o.getInt("userId"));
											info.setGrade(o.getInt("gr"));
											info.setNick(o.getString("ni") + " " + Utils.getDateByCreateTime(mContext, o.getString("cr")));
											info.setInfo(o.getString("bo"));
											// org.json reports a JSON null as JSONObject.NULL,
											// which equals null, so a missing coordinate falls
											// back to the Config defaults.
											info.setLat(o.get("la").equals(null) ? Config.LAT_BEIJING : o.getDouble("la"));
											info.setLon(o.get("ln").equals(null) ? Config.LNG_BEIJING : o.getDouble("ln"));
											info.setAddress(o.getString("ad"));
											info.setLogo(o.getString("lo"));
											info.setShuoshuoId(o.getInt("sh"));
											info.setCommentsNum(o.getInt("co"));
											// A user position of exactly 0,0 counts as unknown;
											// otherwise a row with an empty address shows the
											// unknown-position text instead of a distance.
											if (Config.user_lat == 0 && Config.user_lng == 0) {
												info.setPosition(mContext.getString(R.string.acconcern_unkown_position));
											}
											else {
												int distance = Utils.getDistance(Config.user_lat, Config.user_lng, info.getLat(), info.getLon());
												if (TextUtils.isEmpty(info.getAddress())) {
													info.setPosition(mContext.getString(R.string.user_position_unkown));
												}
												else {
													info.setPosition(Utils.getDistanceStr(mContext, distance));
												}
											}
											info.setShuoshuoPic(o.getString("pi"));											

											mDataList.add(info);
										}
									}
									
									// With count 45, page 2 gives 45 - 40 = 5, so the footer
									// shows; page 3 gives -15, so it hides.
									if (count - mPageIndex * 20 > 0) {
										mFooter.setVisibility(View.VISIBLE);
									}
									else {
										mFooter.setVisibility(View.GONE);
									}
									
									mTalkAdapter.notifyDataSetChanged();
									loaded = true;
									break;
								}
								// Only code 1 sets loaded; any other code leaves it false, so a
								// next-page request steps the index back.
								case -1: {
									Utils.showToast(mContext, mContext.getString(R.string.http_error_3));
									break;
								}
								}
							}
						} catch (Exception e) {
							// Rows parsed before the error stay in the list, and the notify makes
							// them appear.
							Utils.log(Log.INFO, "ACConcern getJiongshi: " + e.toString());
							mTalkAdapter.notifyDataSetChanged();
						} finally {
							// Runs after success, an error code or an exception alike, so the list
							// never stays BUSY once the callback returns.
							mPostState = PostState.IDLE;
							// A next page that did not load steps the index back so it is asked for again.
							if (!loaded && !isRefresh && mPageIndex > 1) {
								mPageIndex--;
							}
							Utils.hideNotifyLoading(mContext);
							
							if (isRefresh) {
								setLastUpdated(new Date().toLocaleString() + mContext.getString(R.string.acconcern_refresh));
							}
							
							onRefreshComplete(isRefresh);
							mFooterLoading.setVisibility(View.GONE);
						}
					}
				}
			);
		}
	}
}
