/*
 * Shows a paged list of posts for the user id carried by the launching intent. Each request asks
 * the server for 20 items and appends them to mDataList, the list behind the adapter. onStart
 * reloads from page 1 only when the intent's user id differs from the one last requested. The
 * footer button fetches the next page, and the response callback advances mPageIndex and decides
 * whether the footer stays visible. Tapping a row opens that post's detail screen, and the
 * adapter's delete button asks the server to hide a post, removing it locally on success.
 */
package com.belvenor.lbs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.belvenor.lbs.entity.Shuoshuo;
import com.belvenor.lbs.io.Http;
import com.belvenor.lbs.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ACShuoshuoList extends Activity implements View.OnClickListener {
	/**
	 * Lets _reset skip the clearing work on the first load, when the list is still empty.
	 */
	private boolean mIsFirst = true;
	private ListView mLvShuoshuo;

	private View mFooter;
	private Button mFooterBtnMore;
	private View mFooterLoading;
	private AdapterShuoshuoList mAdapterShuoshuoList;
	private ArrayList<Shuoshuo> mDataList = new ArrayList<Shuoshuo>();

	/**
	 * User id of the most recent request. onStart compares it so that returning to the screen for
	 * the same user keeps the pages already loaded.
	 */
	private String mLastUserId = "";
	private String mUserId = "";

	/**
	 * Last page loaded, counted from 1. Only the success branch of the response callback advances
	 * it.
	 */
	private int mPageIndex = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ac_shuoshuo_list);

		mLvShuoshuo = (ListView) findViewById(R.id.lvShuoshuo);

		mFooter = LayoutInflater.from(this).inflate(R.layout.footer_more, null);
		mFooterBtnMore = (Button) mFooter.findViewById(R.id.btnMore);
		mFooterBtnMore.setVisibility(View.VISIBLE);
		mFooterBtnMore.setOnClickListener(this);

		mFooterLoading = mFooter.findViewById(R.id.loading);

		// The footer is added before setAdapter, which older ListView versions require. It starts
		// hidden until a response shows that more pages remain.
		mLvShuoshuo.addFooterView(mFooter);
		mFooter.setVisibility(View.GONE);

		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnShuoshuo).setOnClickListener(this);

		mAdapterShuoshuoList = new AdapterShuoshuoList(getApplicationContext(), mDataList);
		
		mAdapterShuoshuoList.setBtnDelOnclick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The clicked button's tag is parsed as the list position handed to hideShuoshuo.
				hideShuoshuo(Integer.parseInt(v.getTag().toString()));
			}
		});

		mLvShuoshuo.setAdapter(mAdapterShuoshuoList);

		mLvShuoshuo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

				Utils.log(2, "onItemClick." + position + "---" + id);
				// Tapping the footer row gives a position equal to mDataList.size(), so this check
				// ignores it.
				if (position < mDataList.size()) {
					Shuoshuo shuoshuo = mDataList.get(position);

					Intent _intent = new Intent(ACShuoshuoList.this, ACSingleShuoshuo.class);
					Bundle _bundle = new Bundle();
					_bundle.putString("shuoshuoId", shuoshuo.getId() + "");
					_intent.putExtras(_bundle);
					startActivity(_intent);
				}
			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();

		// The launching intent must carry extras with "userId", because getExtras() returns null
		// when there are none.
		mUserId = getIntent().getExtras().getString("userId");

		if (!mLastUserId.equals(mUserId)) {
			_reset();

			mAdapterShuoshuoList.setHostId(mUserId);
			_getData(true, mUserId, mPageIndex);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that a later onStart reads the new intent's userId.
		setIntent(intent);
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

	private void _reset() {
		if (!mIsFirst) {
			mDataList.clear();
			mPageIndex = 1;

			mFooter.setVisibility(View.GONE);
			mAdapterShuoshuoList.notifyDataSetChanged();
		}
		if (mIsFirst) {
			mIsFirst = false;
		}
	}

	private void _getData(Boolean isShowLoading, String hostId, final int pageIndex) {

		// This is recorded before the request is sent, so onStart treats this user as loaded even
		// if the request fails.
		mLastUserId = hostId;

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "getShuoshuoList"));
		params.add(new BasicNameValuePair("hostId", hostId));
		params.add(new BasicNameValuePair("pageSize", "20"));
		params.add(new BasicNameValuePair("pageIndex", pageIndex + ""));

		if (isShowLoading) {
			Utils.showLoading(ACShuoshuoList.this);
		}

		Http http = new Http(ACShuoshuoList.this);
		http.post(params, new Http.HttpCallback() {
			@Override
			public void onLoaded(JSONObject response) {
				try {
					if (response != null) {
						switch (response.getInt("code")) {
							case 1:
								JSONObject data = response.getJSONObject("result");
								int count = data.getInt("count");
								JSONArray _list = data.getJSONArray("list");
								int _len = _list.length();

								synchronized (mDataList) {
									if (_len > 0) {
										JSONObject _item;
										Shuoshuo ss;
										for (int i = 0; i < _len; i++) {
											_item = _list.getJSONObject(i);
											ss = new Shuoshuo();
											ss.setId(_item.getLong("id"));
											ss.setBody(_item.getString("bo"));
											ss.setCreateTime(Utils.getDateByCreateTime(ACShuoshuoList.this, _item.getString("cr")));
											ss.setCommentsNum(_item.getInt("co"));
											ss.setLikeNum(_item.getInt("ln"));
											ss.setHateNum(_item.getInt("hn"));

											mDataList.add(ss);
										}
									}
								}

								// For example, with count 45, page 2 gives 45 - 40 = 5, which
								// keeps the footer shown. Page 3 gives 45 - 60, which is negative,
								// so the footer is hidden.
								mPageIndex = pageIndex;

								// show "more" only while further pages remain
								if (count - mPageIndex * 20 > 0) {
									mFooter.setVisibility(View.VISIBLE);
								} else {
									mFooter.setVisibility(View.GONE);
								}
								mAdapterShuoshuoList.notifyDataSetChanged();
								break;
							// Any code other than 1 leaves the list and mPageIndex unchanged.
							default:
								Utils.showToast(ACShuoshuoList.this, getString(R.string.http_error_3));
								break;
						}
					}
				} catch (Exception e) {
					Utils.log(4, "ACUserInfo.getCommentsByShuoShuoId: " + e.toString());
					mAdapterShuoshuoList.notifyDataSetChanged();
				} finally {
					// Runs on success, on error codes and on exceptions alike, so the more button
					// always replaces the loading indicator after a page request.
					mFooterBtnMore.setVisibility(View.VISIBLE);
					mFooterLoading.setVisibility(View.GONE);
				}
			}
		});
	}
	
	public void hideShuoshuo(final int position) {
		// The position is captured when the button is clicked, and the success branch removes by
		// that same index.
		final Shuoshuo ss = mDataList.get(position);
		long shuoshuoId = ss.getId();
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("hostId", Config.user_id + ""));

		params.add(new BasicNameValuePair("method", "hideShuoshuo"));
		params.add(new BasicNameValuePair("shuoshuoId", shuoshuoId + ""));
		
		Utils.showLoading(ACShuoshuoList.this);
		
		Http http = new Http(ACShuoshuoList.this);
		http.post(params, new Http.HttpCallback() {
			@Override
			public void onLoaded(JSONObject response) {
				try {
					if (response != null) {
						// Codes not listed here are ignored without a message.
						switch (response.getInt("code")) {
						case 0:
							Utils.showToast(getApplicationContext(), "操作失败，稍后重试");
							break;
						case 1:
							mDataList.remove(position);
							mAdapterShuoshuoList.notifyDataSetChanged();
							break;
						case -2:
							Utils.showToast(getApplicationContext(), "只能删除自己的说说");
							break;
						case -3:
							Utils.showToast(getApplicationContext(), "说说id无效");
							break;
						}
					}
				} catch (Exception e) {
					Utils.log(4, "AdapterShuoshuoList.btnDel.onClik: " + e.toString());
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnBack:
				finish();
				break;
			case R.id.btnShuoshuo:
				Intent it = new Intent(this, ACShuoshuo.class);
				startActivity(it);
				break;
			case R.id.btnMore:
				// Swaps the button for the loading indicator. The finally block in _getData's
				// callback swaps them back.
				mFooterBtnMore.setVisibility(View.GONE);
				mFooterLoading.setVisibility(View.VISIBLE);

				// Request the next page; the callback advances the page number only once the page
				// has loaded, before its footer check.
				_getData(false, mUserId, mPageIndex + 1);
				break;
		}
	}
}
