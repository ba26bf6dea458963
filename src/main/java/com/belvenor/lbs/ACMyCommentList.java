/*
 * Shows a paged list of the posts a given user commented on, 20 per page from the getMyCommentList
 * call, and opens a single post when one is tapped. onStart reads the user id from the intent each
 * time and reloads from page one only when the id differs from the last one requested, so coming
 * back keeps the pages already loaded. onNewIntent stores the new intent so that this check sees
 * it. The footer's more button appends the next page.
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

/**
 * 我的评论 包含对我的评论 和 我的评论
 */
public class ACMyCommentList extends Activity implements View.OnClickListener {
	private ListView mLvShuoshuo;// 说说列表控件
	private AdapterMyCommentList mAdapterShuoshuoList;
	private View mFooter;
	private Button mFooterBtnMore;
	private View mFooterLoading;
	/**
	 * This stays true until the first _reset, which then skips clearing the list because it is
	 * still empty.
	 */
	private boolean mIsFirst = true;// 是否第一次onStart
	private ArrayList<Shuoshuo> mDataList = new ArrayList<Shuoshuo>();
	/**
	 * Set in _getData at the moment a request is sent; onStart compares it with the intent's id.
	 */
	private String mLastUserId = "";
	private String mUserId = "";
	/**
	 * The last page that loaded with code 1; it is reset to 1 by _reset.
	 */
	private int mPageIndex = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ac_my_comment_list);
		mLvShuoshuo = (ListView) findViewById(R.id.lvShuoshuo);
		mFooter = LayoutInflater.from(this).inflate(R.layout.footer_more, null);
		mFooterBtnMore = (Button) mFooter.findViewById(R.id.btnMore);
		mFooterBtnMore.setVisibility(View.VISIBLE);
		mFooterBtnMore.setOnClickListener(this);
		mFooterLoading = mFooter.findViewById(R.id.loading);
		// The footer is added before setAdapter and stays hidden until a response shows more rows
		// remain.
		mLvShuoshuo.addFooterView(mFooter);
		mFooter.setVisibility(View.GONE);

		findViewById(R.id.btnBack).setOnClickListener(this);

		mAdapterShuoshuoList = new AdapterMyCommentList(this.getApplicationContext(), mDataList);
		mLvShuoshuo.setAdapter(mAdapterShuoshuoList);

		// 用户点击list点击事件
		mLvShuoshuo.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Utils.log(2, "onItemClick." + position + "---" + id);
				// Tapping the footer row gives a position equal to mDataList.size(), and this
				// check skips it.
				if (position < mDataList.size()) {
					Shuoshuo _shuoshuo = mDataList.get(position);
					Intent _intent = new Intent(ACMyCommentList.this, ACSingleShuoshuo.class);
					Bundle _bundle = new Bundle();
					_bundle.putString("shuoshuoId", _shuoshuo.getId() + "");
					_intent.putExtras(_bundle);
					startActivity(_intent);
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		mUserId = this.getIntent().getExtras().getString("userId");
		if (!mLastUserId.equals(mUserId)) {
			_reset();
			// The adapter receives the new host id before the first page for it is requested.
			mAdapterShuoshuoList.setHostId(mUserId);
			_getData(true, mUserId, mPageIndex);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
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

	/**
	 * 重置变量
	 */
	private void _reset() {
		// The page goes back to 1. The list is cleared, the footer hidden and the adapter notified
		// only on calls after the first.
		mPageIndex = 1;
		if (!mIsFirst) {
			mDataList.clear();
			mFooter.setVisibility(View.GONE);
			mAdapterShuoshuoList.notifyDataSetChanged();
		}

		if (mIsFirst) {
			mIsFirst = false;
		}
	}

	/**
	 * 获取指定用户对应的评论的说说列表
	 * 
	 * @param hostId
	 *            指定用户ID
	 */
	private void _getData(Boolean isShowLoading, String hostId, final int pageIndex) {
		// Recorded when the request is sent, so a later onStart with the same id makes no new
		// request.
		mLastUserId = hostId;
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "getMyCommentList"));
		params.add(new BasicNameValuePair("hostId", hostId));
		params.add(new BasicNameValuePair("pageSize", "20"));
		params.add(new BasicNameValuePair("pageIndex", pageIndex + ""));
		if (isShowLoading) {
			Utils.showLoading(this);
		}
		new Http(this).post(params, new Http.HttpCallback() {

			@Override
			public void onLoaded(JSONObject json) {
				if (json != null) {
					try {
						switch (json.getInt("code")) {
						case 1:
							JSONObject result = json.getJSONObject("result");
							int count = result.getInt("count");// 获取数量

							JSONArray _list = result.getJSONArray("list");
							int _len = _list.length();

							// Each page's items are appended under a lock on the list. The keys
							// bo, cr, co, ln and hn fill the body, creation time, comment, like
							// and hate counts.
							synchronized (mDataList) {
								if (_len > 0) {
									for (int i = 0; i < _len; i++) {
										JSONObject _item = _list.getJSONObject(i);
										Shuoshuo _itemEntity = new Shuoshuo();
										_itemEntity.setId(_item.getLong("id"));
										_itemEntity.setBody(_item.getString("bo"));
										_itemEntity.setCreateTime(Utils.getDateByCreateTime(
												ACMyCommentList.this, _item.getString("cr")));
										_itemEntity.setCommentsNum(_item.getInt("co"));
										_itemEntity.setLikeNum(_item.getInt("ln"));
										_itemEntity.setHateNum(_item.getInt("hn"));

										mDataList.add(_itemEntity);
									}
								}
							}

							// The page index advances only on code 1, so a failed "more" request
							// retries the same page next time.
							mPageIndex = pageIndex;
							// 根据page判断是否显示更多按钮
							if (count - mPageIndex * 20 > 0) {
								mFooter.setVisibility(View.VISIBLE);
							} else {
								mFooter.setVisibility(View.GONE);
							}
							mAdapterShuoshuoList.notifyDataSetChanged();
							break;
						default:
							Utils.showToast(ACMyCommentList.this, getString(R.string.http_error_3));
							break;
						}
					} catch (Exception e) {
						Utils.log(4, "ACUserInfo.getCommentsByShuoShuoId: " + e.toString());
					} finally {
						// Whatever the outcome, the more button comes back and the loading view
						// hides, including when the response is null.
						mFooterBtnMore.setVisibility(View.VISIBLE);
						mFooterLoading.setVisibility(View.GONE);
					}
				} else {
					mFooterBtnMore.setVisibility(View.VISIBLE);
					mFooterLoading.setVisibility(View.GONE);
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
		case R.id.btnMore:
			// The next page is requested and the page index advances only when it loads; the
			// button is swapped for the loading view until the response arrives.
			mFooterBtnMore.setVisibility(View.GONE);
			mFooterLoading.setVisibility(View.VISIBLE);
			_getData(false, mUserId, mPageIndex + 1);
			break;
		}
	}
}
