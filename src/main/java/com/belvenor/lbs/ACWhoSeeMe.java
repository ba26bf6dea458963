/*
 * Pages the users who viewed a host user's location into a grid. onCreate reads "userId" from the
 * intent extras, binds AdapterWhoSeeMe over mDataList and requests page 1. The footer's more
 * button bumps mPageIndex and requests the next page, whose users are appended to the same list.
 * The response callback decides from the server's total count whether the footer stays, and it
 * restores the footer button. Tapping a cell opens ACUserInfo with that user's id.
 */
package com.belvenor.lbs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;

import com.belvenor.lbs.entity.User;
import com.belvenor.lbs.io.Http;
import com.belvenor.lbs.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 查看位置的人显示
 */
public class ACWhoSeeMe extends Activity implements OnClickListener {

	private ArrayList<User> mDataList = new ArrayList<User>();
	private GridView mGrid;
	private View mFooter;
	private Button mFooterBtnMore;
	private View mFooterLoading;
	/**
	 * Page numbers start at 1. The index is raised before a request is sent and lowered again when
	 * that page fails.
	 */
	private int mPageIndex = 1;
	private int mPageSize = 24;
	private String mHostId;
	private AdapterWhoSeeMe adapterWhoSeeMe;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_whoseeme);

		mGrid = (GridView) findViewById(R.id.gvFans);

		mFooter = findViewById(R.id.footer);
		mFooterBtnMore = (Button) mFooter.findViewById(R.id.btnMore);
		mFooterBtnMore.setOnClickListener(this);
		mFooterLoading = mFooter.findViewById(R.id.loading);
		mFooter.setVisibility(View.GONE);

		adapterWhoSeeMe = new AdapterWhoSeeMe(this, mDataList, mGrid);
		mGrid.setAdapter(adapterWhoSeeMe);
		mGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Utils.log(2,"onItemClick."+position+"---"+id);
				// Only positions backed by a loaded user open a profile.
				if (position<mDataList.size()) {
					User g=mDataList.get(position);
					Intent _intent = new Intent(ACWhoSeeMe.this,ACUserInfo.class);
					Bundle _bundle = new Bundle();
					_bundle.putString("userId", ""+g.getUserId());
					_intent.putExtras(_bundle);
					startActivity(_intent);
				}
			}
		});

		Bundle _b = getIntent().getExtras();
		findViewById(R.id.btnBack).setOnClickListener(this);
		mHostId = _b.getString("userId");

		_getData(mHostId, true);
	}

	/**
	 * Posts a getWhoSeeMe request with the host id, page size and current page index. Only the
	 * first load shows the global loading indicator; later pages use the footer spinner instead.
	 */
	private void _getData(String hostId, boolean isShowLoading) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "getWhoSeeMe"));
		params.add(new BasicNameValuePair("hostId", hostId));
		params.add(new BasicNameValuePair("pageSize", "" + mPageSize));
		params.add(new BasicNameValuePair("pageIndex", "" + mPageIndex));
		if (isShowLoading)
			Utils.showLoading(this);
		new Http(this).post(params, new Http.HttpCallback() {

			@Override
			public void onLoaded(JSONObject r) {
				boolean loaded = false;
				if (r != null) {
					try {
						// Only code 1 fills the list. Any other code leaves loaded false, so the
						// page index is stepped back below.
						switch (r.getInt("code")) {
						case 1:
							JSONObject data = r.getJSONObject("result");
							int count = data.getInt("count");
							JSONArray _list = data.getJSONArray("list");
							User u;
							JSONObject _item;
							for (int i = 0, _len = _list.length(); i < _len; i++) {
								u = new User();
								_item = _list.getJSONObject(i);
								u.setUserId(_item.getInt("userId"));
								u.setNick(_item.getString("nick"));
								u.setLogo(_item.getString("logo"));
								// The server's "times" value is stored through setRelation.
								u.setRelation(_item.getInt("times"));
								mDataList.add(u);
							}
							// The footer stays while unseen users remain. For example, a count of
							// 50 on page 2 with size 24 gives 50-48 = 2, so it is shown; on page
							// 3, 50-72 is negative, so it is hidden.
							if (count - mPageIndex * mPageSize > 0) {
								mFooter.setVisibility(View.VISIBLE);
							} else {
								mFooter.setVisibility(View.GONE);
							}
							adapterWhoSeeMe.notifyDataSetChanged();
							loaded = true;
							break;
						}
					} catch (Exception e) {
						Log.e("lbs.example",
								"ACWhoSeeMe._getData:" + e.toString());
					} finally {
						// Restoring the button even after a parse error lets the user ask for the
						// page again.
						mFooterBtnMore.setVisibility(View.VISIBLE);
						mFooterLoading.setVisibility(View.GONE);
					}
				} else {
					mFooterBtnMore.setVisibility(View.VISIBLE);
					mFooterLoading.setVisibility(View.GONE);
				}
				// A next page that did not load steps the index back so it is asked for again.
				if (!loaded && mPageIndex > 1) {
					mPageIndex--;
				}
			}
		});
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnMore:
			// The spinner replaces the button first, and the index is raised before the request so
			// its parameters carry the next page.
			mFooterBtnMore.setVisibility(View.GONE);
			mFooterLoading.setVisibility(View.VISIBLE);
			mPageIndex++;
			_getData(mHostId, false);
			break;
		}
	}
}
