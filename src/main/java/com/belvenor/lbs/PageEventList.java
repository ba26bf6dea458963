/*
 * Shows a pull-to-refresh list of events fetched from the server in pages of 20, each later page
 * keyed by the id of the last item loaded. viewCreate sets up the footer and the refresh and
 * bottom listeners, reads the stored all-or-friends filter and starts the first fetch. A pull
 * refresh and resetShowLimit restart from lastItemId 0, while reaching the bottom posts a delayed
 * message that appends the next page. getNewsList is the single request path: mPostState keeps one
 * request in flight, and its callback fills mDataList, sets the footer and ends the refresh.
 */
package com.belvenor.lbs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.belvenor.lbs.control.MyListView;
import com.belvenor.lbs.entity.Event;
import com.belvenor.lbs.io.Http;
import com.belvenor.lbs.io.LocalSettingManager;
import com.belvenor.lbs.util.Utils;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PageEventList extends MyListView
{

	private enum PostState
	{
		IDLE, BUSY
	};

	public final static int MENU_SHOW_ALL = 500;

	public final static int MENU_SHOW_FRIEND = 501;

	private final static int SCROLL_CHANGED = 10;

	private final static int VIEW_RESUME = 11;

	private final static int VIEW_PAUSE = 12;

	private final static int BOTTOM_APPEND_LIST = 13;

	/**
	 * Static, so every instance shares one filter; it holds MENU_SHOW_ALL or MENU_SHOW_FRIEND and
	 * decides the type parameter that getNewsList sends.
	 */
	private static int mCurrentShwo = MENU_SHOW_ALL;

	private Context mContext;

	private Context mActivity;

	private Http mHttp;

	private View mFooter;

	private View mFooterLoading;

	private ArrayList<Event> mDataList;

	private AdapterEvent mEventAdapter;

	/**
	 * Total number of events the server reports; appending stops once mDataList holds this many.
	 */
	private int mAllCount = 0;

	/**
	 * Never changed in this class, so every request sends pageIndex 1 and paging relies on
	 * lastItemId.
	 */
	private int mPageIndex = 1;

	/**
	 * Id of the last item received, sent as lastItemId for the next append; 0 asks for the first
	 * page.
	 */
	private long mLastItemId = 0;

	private Handler mHandler;

	/**
	 * BUSY while a request is in flight; getNewsList ignores calls until the callback sets it back
	 * to IDLE.
	 */
	private PostState mPostState = PostState.IDLE;

	private LocalSettingManager mLSM;

	public PageEventList(Context context)
	{
		super(context);
		initListView(context);
	}

	public PageEventList(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initListView(context);
	}

	public PageEventList(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initListView(context);
	}

	@SuppressLint("ParserError")
	private void initListView(Context context)
	{
		// The application context serves Http, settings and resources, while the context passed in
		// is kept in mActivity for the loading notice.
		mContext = context.getApplicationContext();
		mHttp = new Http(mContext);
		mActivity = context;
		mPostState = PostState.IDLE;

		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case BOTTOM_APPEND_LIST:// 当滑动到底部时，加载新数据

					// Rechecked when the message runs, because a request may have started or the
					// list may have been destroyed during the delay. Example: with mAllCount 45
					// and 20 rows loaded, this appends the page after the 20th item's id.
					if (mPostState == PostState.IDLE && mDataList != null && mDataList.size() < mAllCount)
					{
						mFooterLoading.setVisibility(View.VISIBLE);
						getNewsList(false, mLastItemId);
					}

					break;
				}
			}
		};

	}

	/**
	 * viewCreate生命周期， 用于view的实例化时
	 */
	public void viewCreate()
	{
		// Creating the list is what makes isCreated return true, and the adapter below is bound to
		// this list.
		if (mDataList == null)
		{
			mDataList = new ArrayList<Event>();
		}
		// Must exist before refreshShowLimit, which reads the stored filter through it.
		mLSM = new LocalSettingManager(mContext);
		mFooter = LayoutInflater.from(mContext).inflate(R.layout.footer_more, null);
		mFooterLoading = mFooter.findViewById(R.id.loading);
		addFooterView(mFooter);
		// The footer stays hidden until a response returns a full page of 20.
		mFooter.setVisibility(View.GONE);

		setOnRefreshListener(new OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				_refreshNews();
			}
		});

		setOnBottomListener(new OnBottomListener()
		{
			@Override
			public void onBottom()
			{
				if (mDataList != null && mDataList.size() < mAllCount)
				{
					// Debounces repeated bottom events, so only the last one within 200 ms posts
					// an append.
					if (mHandler.hasMessages(BOTTOM_APPEND_LIST))
					{
						mHandler.removeMessages(BOTTOM_APPEND_LIST);
					}
					Message msg = new Message();
					msg.what = BOTTOM_APPEND_LIST;
					mHandler.sendMessageDelayed(msg, 200);
				}
			}
		});
		
		refreshShowLimit();

		mEventAdapter = new AdapterEvent(mContext, mDataList);
		setAdapter(mEventAdapter);

		mDataList.clear();
		Utils.showNotifyLoading(mActivity);
		// Starts from the first page of the current filter; isRefresh true makes the callback
		// clear the list.
		mLastItemId = 0;
		getNewsList(true, mLastItemId);
	}

	/**
	 * 判断一个view是否已经被创建过了
	 * 
	 * @return 已创建返回true
	 */
	public boolean isCreated()
	{
		// True from viewCreate until viewDestroy nulls the list.
		return mDataList != null;
	}

	/**
	 * viewResume生命周期， 用于viewPager page切换时
	 */
	public void viewResume()
	{
		if (mDataList != null)
		{
			Message msg = new Message();
			msg.obj = getScrollY();
			msg.what = VIEW_RESUME;
			mHandler.sendMessageDelayed(msg, 100);
		}
	}

	/**
	 * viewPause生命周期， 用于viewPager page切换时
	 */
	public void viewPause()
	{
		if (mDataList != null)
		{
			Message msg = new Message();
			msg.obj = getScrollY();
			msg.what = VIEW_PAUSE;
			mHandler.sendMessageDelayed(msg, 200);
		}
	}

	/**
	 * viewDestroy生命周期， 用于viewPager page切换时
	 */
	public void viewDestroy()
	{
		if (mDataList != null)
		{
			setAdapter(null);
			mDataList.clear();
			// A null list also makes isCreated false, and the bottom and append checks skip.
			mDataList = null;
			mHttp.onDestroy();
		}
	}

	public String getDataInfo(int position)
	{
		if (mDataList == null)
			return "";
		// Positions past the end give an empty string; the position must not be negative, or
		// ArrayList.get throws.
		return (position >= mDataList.size()) ? "" : mDataList.get(position).getBody();
	}

	private void _refreshNews()
	{
		mLastItemId = 0;
		getNewsList(true, mLastItemId);
	}

	/**
	 * 判断用户是否设置了显示所有数据还是只显示朋友的数据
	 * 
	 * @return 已设置返回true
	 */
	public boolean limitDataIsSetting()
	{
		// Returns whether a showAllEvent record existed. If opening the store fails, it returns
		// false without writing. If the record is missing or reading fails, it stores the default
		// true (show all) and then returns false.
		boolean setted = false;
		try
		{
			mLSM.open();
		} catch (Exception e)
		{
			Utils.log(1, "limitDataIsSetting error: " + e.toString());
			return setted ? true : false;
		}
		try
		{
			Cursor cursor = mLSM.get("showAllEvent");
			setted = (cursor.getCount() == 0) ? false : true;
			cursor.close();
		} catch (Exception e)
		{
			setted = false;
		}
		mLSM.close();
		if (!setted)
		{
			setShowLimit(true);
		}
		return setted ? true : false;
	}
	
	/**
	 * 刷新内存中显示的数据类型（来自数据库缓存或默认值，注意，不含设置成功后的值用于显示，只有下次刷新后才生效）
	 */
	private void refreshShowLimit(){
		// open is outside the try, so a failure here propagates to viewCreate.
		mLSM.open();
		try
		{
			Cursor cursor = mLSM.get("showAllEvent");
			if(cursor.getCount() == 0){
				//无默认信息，默认显示所有
				mCurrentShwo = MENU_SHOW_ALL;
			}else{
				cursor.moveToFirst();
				// Only the text "true" written by setShowLimit parses as show all; any other
				// stored value selects friends only.
				boolean showAll = Boolean.parseBoolean(cursor.getString(2));
				mCurrentShwo = showAll ? MENU_SHOW_ALL : MENU_SHOW_FRIEND;
			}
			cursor.close();
		} catch (Exception e)
		{
			mCurrentShwo = MENU_SHOW_ALL;
		}
		mLSM.close();
	}
	

	/**
	 * 设置数据显示类型，显示所有，仅朋友
	 * 
	 * @param showAll
	 */
	private void setShowLimit(boolean showAll)
	{
		mLSM.open();
		try
		{
			Cursor cursor = mLSM.get("showAllEvent");
			if (cursor.getCount() == 0)
			{
				// Stores "true" or "false", the form that refreshShowLimit parses back.
				mLSM.insert("showAllEvent", showAll + "");
			} else
			{
				mLSM.update("showAllEvent", showAll + "");
			}
			cursor.close();
		} catch (Exception e)
		{
			Utils.log(1, "setShowLimit error: " + e.toString());
		}
		mLSM.close();
	}

	/**
	 * 重置数据显示类型参数
	 * 
	 * @param itemId
	 */
	public void resetShowLimit(int itemId)
	{
		// Other ids are ignored. Each case sets the static filter first, so the refresh request
		// uses it, then saves it and reloads from lastItemId 0.
		switch (itemId)
		{
		case MENU_SHOW_ALL:
			mCurrentShwo = MENU_SHOW_ALL;
			setShowLimit(true);// 保存设置
			Utils.showNotifyLoading(mActivity);
			_refreshNews();
			break;

		case MENU_SHOW_FRIEND:
			mCurrentShwo = MENU_SHOW_FRIEND;
			setShowLimit(false);// 保存设置
			Utils.showNotifyLoading(mActivity);
			_refreshNews();
			break;
		}
	}
	
	public int getCurrentLimit(){
		return mCurrentShwo;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		// Guards calls that arrive before initListView has created the handler.
		if (mHandler != null)
		{
			// Keeps only the latest scroll position: a new scroll within 100 ms replaces the
			// pending message.
			if (mHandler.hasMessages(SCROLL_CHANGED))
			{
				mHandler.removeMessages(SCROLL_CHANGED);
			}
			Message msg = new Message();
			msg.obj = t;
			msg.what = SCROLL_CHANGED;
			mHandler.sendMessageDelayed(msg, 100);
		}
	}

	/**
	 * 获取新闻列表，依据首次创建还是更新
	 * 
	 * @param isRefresh
	 *            首次创建还是更新
	 * @param lastItemId
	 *            最后一条新闻的id
	 */
	private void getNewsList(final Boolean isRefresh, long lastItemId)
	{
		// A call made while BUSY is dropped, including a refresh requested during an append.
		if (mPostState == PostState.IDLE)
		{
			mPostState = PostState.BUSY;

			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("method", "getEvent"));
			params.add(new BasicNameValuePair("pageSize", "20"));
			params.add(new BasicNameValuePair("pageIndex", "" + mPageIndex));
			params.add(new BasicNameValuePair("lastItemId", "" + lastItemId));
			// type 0 asks for all events and 1 for friends only; any other filter value sends no
			// type.
			if (mCurrentShwo == MENU_SHOW_ALL)
			{
				params.add(new BasicNameValuePair("type", "0"));
			} else if (mCurrentShwo == MENU_SHOW_FRIEND)
			{
				params.add(new BasicNameValuePair("type", "1"));// 1、仅朋友
			}
			params.add(new BasicNameValuePair("hostId", "" + Config.user_id));

			mHttp.post(params, new Http.HttpCallback()
			{
				@Override
				public void onLoaded(JSONObject result)
				{
					if (result != null)
					{
						try
						{
							switch (result.getInt("code"))
							{
							case 1:
								JSONObject oResult = result.getJSONObject("result");
								mAllCount = oResult.getInt("count");
								JSONArray oList = oResult.getJSONArray("list");

								int len = oList.length();
								synchronized (mDataList)
								{
									// A refresh clears the list before the new rows are added, so
									// an empty refresh leaves an empty list.
									if (isRefresh)
									{
										mLastItemId = 0;
										mDataList.clear();
									}
									for (int i = 0; i < len; i++)
									{
										JSONObject d = oList.getJSONObject(i);
										Event entity = new Event();
										entity.setHostId(d.getInt("hostId"));
										entity.setHideAddress(d.getBoolean("ih"));
										entity.setGrade(d.getInt("gr"));
										entity.setNick(d.getString("ni"));
										entity.setTop(d.getBoolean("it"));
										entity.setToId(d.getLong("to"));
										entity.setBody(d.getString("bo"));
										// org.json reports a JSON null as JSONObject.NULL, whose
										// equals(null) is true, so a null coordinate falls back to
										// the Config Beijing values.
										entity.setLat(d.get("la").equals(null) ? Config.LAT_BEIJING
												: d.getDouble("la"));
										entity.setLon(d.get("ln").equals(null) ? Config.LNG_BEIJING
												: d.getDouble("ln"));
										entity.setAddress(d.getString("ad"));
										entity.setEventType(d.getInt("et"));
										entity.setLogo(d.getString("lo"));
										entity.setCreateTime(d.getString("cr"));

										// A user position of exactly 0,0 counts as unknown;
										// otherwise an event without an address shows the
										// unknown-position text instead of the computed distance.
										if (Config.user_lat == 0 && Config.user_lng == 0)
										{
											entity.setDistance(mContext
													.getString(R.string.acconcern_unkown_position));
										} else
										{
											int distance = Utils.getDistance(Config.user_lat, Config.user_lng,
													entity.getLat(), entity.getLon());
											if (TextUtils.isEmpty(entity.getAddress()))
											{
												entity.setDistance(mContext
														.getString(R.string.user_position_unkown));
											} else
											{
												entity.setDistance(Utils.getDistanceStr(mContext, distance));
											}
										}

										String picurl = d.getString("pi");
										entity.setPic(picurl);

										mDataList.add(entity);
										// Only the last row sets mLastItemId, so an empty page
										// leaves it unchanged (0 after a refresh).
										if (i == (len - 1))
										{
											mLastItemId = d.getInt("id");
										}
									}
								}
								// A full page of 20 suggests more rows, and a shorter page hides
								// the footer. Example: a count of 45 gives pages of 20, 20 and 5,
								// and the third page hides it.
								if (len >= 20)
								{
									mFooter.setVisibility(View.VISIBLE);
								} else
								{
									mFooter.setVisibility(View.GONE);
								}

								mEventAdapter.notifyDataSetChanged();
								break;
							case -1:
								Utils.showToast(mContext, mContext.getString(R.string.http_error_3));
								break;
							}
						} catch (Exception e)
						{
							Utils.log(4, "ACConcern getEvent: " + e.toString());
							mEventAdapter.notifyDataSetChanged();
						} finally
						{
							// Runs after every parsed outcome, code -1 and exceptions included, so
							// the next request is allowed and the refresh header and footer
							// spinner are reset.
							mPostState = PostState.IDLE;

							Utils.hideNotifyLoading(mContext);
							if (isRefresh)
							{
								setLastUpdated(new Date().toLocaleString()
										+ mContext.getString(R.string.acconcern_refresh));
							}
							onRefreshComplete(isRefresh);
							mFooterLoading.setVisibility(View.GONE);
						}
					} else
					{
						// A null result gets the same cleanup without touching the list.
						mPostState = PostState.IDLE;

						Utils.hideNotifyLoading(mContext);
						if (isRefresh)
						{
							setLastUpdated(new Date().toLocaleString()
									+ mContext.getString(R.string.acconcern_refresh));
						}
						onRefreshComplete(isRefresh);
						mFooterLoading.setVisibility(View.GONE);
					}
				}
			});
		}
	}
}
