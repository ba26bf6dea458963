/*
 * Shows a ListView of Daren entries below a header row, loaded in one request that uses method
 * getPaihangList2. viewCreate builds the list and adapter and calls getDaren, whose callback
 * replaces the list contents; mPostState keeps one request in flight. Scroll state and the delayed
 * pause and resume messages drive the adapter's image handling. Touch scrolling stops the images
 * and the idle state shows them. A pause posted 200 ms ahead clears them unless a resume cancels
 * it first.
 */
package com.belvenor.lbs;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belvenor.lbs.entity.Daren;
import com.belvenor.lbs.io.Http;
import com.belvenor.lbs.util.Utils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PagePaihang extends ListView
{

	/**
	 * 请求状态：空闲、忙碌
	 */
	private enum PostState
	{

		IDLE, BUSY
	}

	private final static int VIEW_RESUME = 11;

	private final static int VIEW_PAUSE = 12;

	private Context mContext;

	private Http mHttp;

	private ArrayList<Daren> mDataList;

	private AdapterDaren mDarenAdapter;

	private Handler mHandler;

	private PostState mPostState = PostState.IDLE;

	public PagePaihang(Context context)
	{
		super(context);
		initListView(context);
	}

	public PagePaihang(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initListView(context);
	}

	public PagePaihang(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initListView(context);
	}

	private void initListView(Context context)
	{
		mContext = context;
		mHttp = new Http(mContext);

		// Pause clears the adapter's images and resume shows them again; both arrive delayed from
		// viewPause and viewResume.
		mHandler = new Handler()
		{

			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{

				case VIEW_PAUSE:
					mDarenAdapter.cleanAllImage();
					break;

				case VIEW_RESUME:
					mDarenAdapter.showAllImage();
					break;
				}
			}
		};

		this.setOnScrollListener(new OnScrollListener()
		{

			@Override
			public void onScrollStateChanged(AbsListView listView, int scrollState)
			{
				// Only the idle and touch-scroll states are handled, so a fling leaves the images
				// as they are.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE)
				{
					if (mDarenAdapter != null)
					{
						mDarenAdapter.showAllImage();
					}
				} else if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
				{
					if (mDarenAdapter != null)
					{
						mDarenAdapter.stopAllImage();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				if (mDarenAdapter != null)
				{
					// Keeps the adapter pointed at the list view being scrolled.
					mDarenAdapter.setParentView(view);
				}
			}
		});

	}

	/**
	 * viewCreate生命周期， 用于view的实例化时
	 */
	public void viewCreate()
	{
		if (mDataList == null)
		{
			mDataList = new ArrayList<Daren>();
			// After viewDestroy the list is created again, so an existing adapter is replaced by
			// one bound to the new list.
			if (mDarenAdapter != null)
			{
				mDarenAdapter = new AdapterDaren(mContext, mDataList);
			}
		}
		// The header is added only when the first adapter is made, so repeated viewCreate calls
		// add it once.
		if (mDarenAdapter == null)
		{
			mDarenAdapter = new AdapterDaren(mContext, mDataList);
			LinearLayout head = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.list_item_daren_header,
					null);
			addHeaderView(head);
		}
		setAdapter(mDarenAdapter);

		mDataList.clear();
		getDaren();
	}
	
	/**
	 * 判断一个view是否已经被创建过了
	 * 
	 * @return 已创建且有数据返回true
	 */
	public boolean isCreated()
	{
		// A list that is empty, whether still loading or after an empty response, also counts as
		// not created.
		return mDataList != null && mDataList.size() > 0;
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
			// Cancels a pause still waiting out its 200 ms, so a quick pause followed by a resume
			// keeps the images.
			mHandler.removeMessages(VIEW_PAUSE);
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
			// Drops the adapter and the list and ends the Http object; viewCreate rebuilds the
			// list and adapter.
			setAdapter(null);
			mDataList.clear();
			mDataList = null;
			mHttp.onDestroy();
		}
	}

	/**
	 * 获取排行榜信息
	 */
	private void getDaren()
	{
		if (mPostState == PostState.IDLE)
		{
			mPostState = PostState.BUSY;

			if (mDataList == null || mDarenAdapter == null)
			{
				return;
			}

			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("method", "getPaihangList2"));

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
								JSONArray daren = result.getJSONArray("result");
								int len = daren.length();
								synchronized (mDataList)
								{
									// Each successful response replaces the whole list rather than
									// appending to it.
									mDataList.clear();
									for (int i = 0; i < len; i++)
									{
										JSONObject d = daren.getJSONObject(i);
										Daren entity = new Daren();
										entity.setUserId(d.getInt("userId"));
										entity.setNum(d.getInt("num"));
										entity.setNick(d.getString("nick"));
										entity.setLogo(d.getString("logo"));
										entity.setType(d.getInt("type"));
										mDataList.add(entity);
									}
								}
								mDarenAdapter.notifyDataSetChanged();
								break;

							case -1:
								Utils.showToast(mContext, mContext.getString(R.string.network_retry));
								break;
							}
						} catch (Exception e)
						{
							Utils.log(1, "ACConcern getDaren: " + e.toString());
						} finally
						{
							// Every parsed outcome, code -1 and exceptions included, returns to
							// IDLE, so viewCreate can fetch again.
							mPostState = PostState.IDLE;
							Utils.hideNotifyLoading(mContext);
						}
					} else
					{
						mPostState = PostState.IDLE;
						Utils.hideNotifyLoading(mContext);
					}
				}
			});
		}
	}
}
