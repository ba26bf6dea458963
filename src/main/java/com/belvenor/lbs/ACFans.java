/*
 * Shows a paged grid of one user's fans, fetched with the "getFans" request for the "userId"
 * extra, and opens a tapped fan's profile. Each page's results are appended to mDataList, which
 * backs the grid adapter. The footer's More button raises mPageIndex and fetches the next page.
 * The response callback shows or hides the footer and rolls the index back when a page fails.
 */
package com.belvenor.lbs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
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

/***
 * @Description:粉丝页面
 */
public class ACFans extends Activity implements View.OnClickListener{
	
	private GridView mGrid;
	private AdapterFans adapterFans;
	private ArrayList<User> mDataList = new ArrayList<User>();
	private String mHostId;
	/**
	 * mPageIndex is 1-based and counts pages already requested; 24 fans are asked for per page.
	 */
	private int mPageIndex = 1, mPageSize = 24;
	private View mFooter;
	private Button mFooterBtnMore;
	private View mFooterLoading;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_fans);
		mGrid = (GridView)findViewById(R.id.gvFans);
		
		mFooter = findViewById(R.id.footer);
		mFooterBtnMore = (Button) mFooter.findViewById(R.id.btnMore);
		mFooterBtnMore.setOnClickListener(this);
		mFooterLoading = mFooter.findViewById(R.id.loading);
		mFooter.setVisibility(View.GONE);
		
		adapterFans = new AdapterFans(this,mDataList,mGrid);
		mGrid.setAdapter(adapterFans);
		mGrid.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Utils.log(2, "onItemClick."+position+"---"+id);
				if(position<mDataList.size()){
					User user = mDataList.get(position);
					Intent intent = new Intent(ACFans.this,ACUserInfo.class);
					Bundle bundle = new Bundle();
					bundle.putString("userId", ""+user.getUserId());
					intent.putExtras(bundle);
					ACFans.this.startActivity(intent);
				}
			}
			
			
		});
		Bundle bundle = this.getIntent().getExtras();
		findViewById(R.id.btnBack).setOnClickListener(this);
		// The launching intent must carry extras holding "userId"; if getExtras() returned null
		// this line would throw.
		mHostId = bundle.getString("userId");
		_getData(mHostId,true);
	}
	
	private void _getData(String userId,boolean showLoading){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method","getFans"));
		params.add(new BasicNameValuePair("hostId", mHostId));
		params.add(new BasicNameValuePair("pageSize", ""+mPageSize));
		params.add(new BasicNameValuePair("pageIndex", ""+mPageIndex));
		// The loading dialog is shown only for the first page; later pages use the footer's own
		// spinner instead.
		if(showLoading){
			Utils.showLoading(this);
		}
		Http http = new Http(this);
		http.post(params, new Http.HttpCallback(){
			@Override
			public void onLoaded(JSONObject result) {
				boolean loaded = false;
				try{
					if(result!=null){
						// Only code 1 counts as success; any other code, a null result or a parse
						// error leaves loaded false.
						switch(result.getInt("code")){
							case 1:
								JSONObject obj = result.getJSONObject("result");
								int count = obj.getInt("count");
								JSONArray arr = obj.getJSONArray("list");
								for(int i=0;i<arr.length();i++){
									User model = new User();
									JSONObject jo = arr.getJSONObject(i);
									model.setUserId(jo.getInt("userId"));
									model.setNick(jo.getString("nick"));
									model.setSex(jo.getBoolean("sex"));
									model.setLogo(jo.getString("logo"));
									model.setRelation(jo.getInt("relation"));
									mDataList.add(model);
								}
								// The footer stays while fans remain beyond the pages fetched so
								// far: with count 50, page 2 gives 50-48=2 so it shows, and page 3
								// gives 50-72 so it hides.
								if(count-mPageIndex*mPageSize>0){
									mFooter.setVisibility(View.VISIBLE);
								}else{
									mFooter.setVisibility(View.GONE);
								}
								adapterFans.notifyDataSetChanged();
								loaded = true;
								break;
						}
					}
				}catch(Exception e){
					Utils.log(4, "ACFans._getData:"+e.toString());
				}finally{
					// Runs after every response, success or not, so the More button always comes
					// back and the spinner goes away.
					mFooterBtnMore.setVisibility(View.VISIBLE);
					mFooterLoading.setVisibility(View.GONE);
					// A failed later page undoes the increment from onClick, so the next More tap
					// requests the same page again; page 1 is never decremented.
					if(!loaded && mPageIndex>1){
						mPageIndex--;
					}
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with onPause to report this screen's visible time to Umeng analytics.
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnBack:
			this.finish();
			break;
		case R.id.btnMore:
			// Swaps the button for the spinner before the request; the finally block in the
			// response callback swaps them back.
			mFooterBtnMore.setVisibility(View.GONE);
			mFooterLoading.setVisibility(View.VISIBLE);
			mPageIndex++;
			_getData(mHostId, false);
			break;
		}
	}
}
