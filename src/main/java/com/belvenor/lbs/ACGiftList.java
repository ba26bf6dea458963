/*
 * Shows a paged list of the gifts one user has received and opens the sender's profile when a row
 * is tapped. Pages come from a `getUserGiftList` POST through `Http`, and each reply's items go
 * into `mDataList`, which the adapter displays. Pull-to-refresh reloads page 1 and replaces the
 * list. Reaching the bottom posts a delayed handler message that loads the next page and appends
 * it. `mPostState` lets only one request run at a time, and a failed append rolls `mPageIndex`
 * back so the same page is asked for again.
 */
package com.belvenor.lbs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.belvenor.lbs.control.MyListView;
import com.belvenor.lbs.entity.Gift;
import com.belvenor.lbs.io.Http;
import com.belvenor.lbs.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ACGiftList extends Activity implements View.OnClickListener {
	private enum PostState {
		IDLE, BUSY
	}

	/**
	 * Handler message code for loading the next page; it is debounced in onBottom.
	 */
	private final static int BOTTOM_APPEND_LIST = 13;
	private Context mContext;
	private MyListView mGrid;
	private AdapterGiftList mAdapter;
	private ArrayList<Gift> mDataList = new ArrayList<Gift>();
	/**
	 * One-based page number sent to the server; it is incremented before an append and reset to 1
	 * on refresh.
	 */
	private int mPageIndex = 1;
	private int mPageSize = 24;
	/**
	 * Total gift count reported by the server; more pages are requested only while mDataList holds
	 * fewer items than this.
	 */
	private int mAllCount;
	private View mFooter;
	private View mFooterLoading;
	/**
	 * Set to BUSY when _getData starts a request and back to IDLE in its finally block.
	 */
	private PostState mPostState = PostState.IDLE;
	private Handler mHandler;
	private String mGiftOwnerId;
	private String mGiftOwnerNick;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.ac_gift_list);
		this.mContext = this;

		Intent _intent = this.getIntent();
		// Without a userId extra the list belongs to the current user; the id must be numeric
		// because it is parsed with Integer.parseInt for the adapter.
		if (_intent.hasExtra("userId")) {
			this.mGiftOwnerId = _intent.getStringExtra("userId");
		} else {
			this.mGiftOwnerId = "" + Config.user_id;
		}
		if (_intent.hasExtra("userNick")) {
			this.mGiftOwnerNick = _intent.getStringExtra("userNick");
		} else {
			this.mGiftOwnerNick = "";
		}

		TextView tv = (TextView) this.findViewById(R.id.topTitle);

		// The title argument differs for the user's own list and another user's list, which uses
		// the passed nickname.
		if (this.mGiftOwnerId.equals("" + Config.user_id)) {
			tv.setText(this.mContext.getString(R.string.ac_mygiftlist_title,"\u6211"));
		} else {
			tv.setText(this.mContext.getString(R.string.ac_mygiftlist_title,mGiftOwnerNick));
		}

		this.mGrid = (MyListView) this.findViewById(R.id.lvGrid);

		this.mAllCount = 0;
		this.mPostState = PostState.IDLE;
		this.mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case BOTTOM_APPEND_LIST:
					// State is checked again when the delayed message arrives, since a refresh may
					// have started in the meantime.
					if (mPostState == PostState.IDLE && mDataList != null && mDataList.size() < mAllCount) {
						mFooterLoading.setVisibility(View.VISIBLE);
						mPageIndex ++;
						_getData(false);
					}
					break;
				}
			}
		};

		this.mFooter = LayoutInflater.from(this.mContext).inflate(R.layout.footer_more, null);
		this.mFooterLoading = this.mFooter.findViewById(R.id.loading);
		this.mGrid.addFooterView(this.mFooter);
		this.mFooter.setVisibility(View.GONE);
		
		this.mGrid.setOnRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// While a request is running, a refresh only ends the pull indicator and sends no
				// request.
				if (mPostState == PostState.IDLE) {
					mPageIndex = 1;
					_getData(true);
				} else {
					mGrid.onRefreshComplete(true);
				}
			}
		});
		this.mGrid.setOnBottomListener(new MyListView.OnBottomListener() {
			@Override
			public void onBottom() {
				if (mDataList != null && mDataList.size() < mAllCount) {
					// Any pending load is dropped and a new one is queued 200 ms later, so a burst
					// of bottom events starts one load.
					if(mHandler.hasMessages(BOTTOM_APPEND_LIST)){
						mHandler.removeMessages(BOTTOM_APPEND_LIST);
					}
					Message message = new Message();
					message.what = BOTTOM_APPEND_LIST;
					mHandler.sendMessageDelayed(message, 200);
				}
			}
		});
		this.mAdapter = new AdapterGiftList(this,this.mDataList, Integer.parseInt(this.mGiftOwnerId));
		this.mGrid.setAdapter(this.mAdapter);
		this.mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,int position, long id) {
				if(mDataList != null){
					// Header rows shift positions, so they are subtracted. A tap on a header row
					// opens nothing.
					int index = position - mGrid.getHeaderViewsCount();
					if (index < 0) return;
					if (index < mDataList.size()) {
						Gift gift = mDataList.get(index);
						Intent _intent = new Intent(mContext, ACUserInfo.class);
						_intent.putExtra("userId", "" + gift.getSenderId());
						startActivity(_intent);
					}
				}
			}
		});
		this.findViewById(R.id.btnBack).setOnClickListener(this);
		this.mDataList.clear();
		this._getData(true);
	}

	/**
	 * Does nothing while BUSY. isRefresh true replaces the list on success; false appends after
	 * mPageIndex has already been advanced.
	 */
	private void _getData(final Boolean isRefresh) {
		if (this.mPostState == PostState.IDLE) {
			this.mPostState = PostState.BUSY;
			Utils.showNotifyLoading(this.mContext);

			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("method", "getUserGiftList"));
			params.add(new BasicNameValuePair("hostId",this.mGiftOwnerId));
			params.add(new BasicNameValuePair("pageSize", "" + this.mPageSize));
			params.add(new BasicNameValuePair("pageIndex", "" + this.mPageIndex));
			new Http(this).post(params, new Http.HttpCallback() {
				@Override
				public void onLoaded(JSONObject response) {
					boolean _ok = false;
					try {
						if (response != null) {
							switch (response.getInt("code")) {
							case 1:
								JSONObject data = response.getJSONObject("result");

								int _len;
								mAllCount = data.getInt("count");

								JSONArray _list = data.getJSONArray("list");
								_len = _list.length();

								// A refresh clears the list, so an empty reply leaves it empty.
								if (isRefresh) {
									mDataList.clear();
								}

								for (int i = 0; i < _len; i++) {
									Gift gift = new Gift();
									JSONObject _item = _list.getJSONObject(i);
									// The id is the item's position in mDataList: appending page 2
									// after 24 items gives ids 24, 25 and so on.
									gift.setGiftId(mDataList.size());
									gift.setSenderId(_item.getInt("senderId"));
									gift.setSenderNick(_item.getString("senderNick"));
									gift.setDaojuId(_item.getInt("daojuId"));
									gift.setCreateTime(_item.getString("createTime"));
									gift.setGiftLogo(_item.getString("giftLogo"));
									gift.setGiftName(_item.getString("giftName"));
									mDataList.add(gift);
								}

								// Footer shows while pages remain: count 50, size 24 gives
								// 50-24=26>0 on page 1 and 50-48=2>0 on page 2, while page 3 gives
								// 50-72<0, which hides it.
								if (mAllCount - mPageIndex * mPageSize > 0) {
									mFooter.setVisibility(View.VISIBLE);
								} else {
									mFooter.setVisibility(View.GONE);
								}

								mAdapter.notifyDataSetChanged();
								_ok = true;
								break;
							}
						}
					} catch (Exception e) {
						// A missing key or a wrong type in the reply ends up here and leaves _ok
						// false.
						Log.e("app.example", "ACWhoSeeMe._getData:" + e.toString());
					} finally {
						// Runs for success and failure alike. A code other than 1 also counts as
						// failure, and a failed append steps mPageIndex back.
						mPostState = PostState.IDLE;
						if (!_ok && !isRefresh) {
							mPageIndex--;
						}
						Utils.hideNotifyLoading(mContext);
						if (isRefresh) {
							mGrid.setLastUpdated(new StringBuilder(new Date().toLocaleString()).append(mContext.getString(R.string.acconcern_refresh)).toString());
						}
						// Ends the list's loading state for both refresh and append calls.
						mGrid.onRefreshComplete(isRefresh);
						mFooterLoading.setVisibility(View.GONE);
					}
				}
			});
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
	protected void onDestroy(){
		super.onDestroy();
		// Detaches the adapter and drops the list when the screen is destroyed.
		mGrid.setAdapter(null);
		mAdapter = null;
		if(mDataList != null){
			mDataList.clear();
			mDataList = null;
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnBack:
			this.finish();
			break;
		}
	}
}
