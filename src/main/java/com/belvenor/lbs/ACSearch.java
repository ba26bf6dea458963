/*
 * Lets the user find other users, either by typing a mobile number or nickname or by asking for
 * users within a fixed distance, and then follow the chosen user or send them a daoju, depending
 * on the launch extras. onCreate reads those extras to pick the mode and wires the adapter's row
 * callbacks. Both fetch methods refill the list that the adapter reads and then tell it to redraw.
 * Sending a daoju posts a buy-and-use request, lowers the locally kept balance on success, sends
 * the receiver a private message, and closes the screen.
 */
package com.belvenor.lbs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belvenor.lbs.control.MyAlertDialog;
import com.belvenor.lbs.entity.Daoju;
import com.belvenor.lbs.entity.Msg;
import com.belvenor.lbs.entity.User;
import com.belvenor.lbs.io.Http;
import com.belvenor.lbs.message.MessageManager;
import com.belvenor.lbs.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ACSearch extends Activity implements View.OnClickListener {
	protected Context mAppContext ;
	protected Context mContext ;
	/**
	 * Same list object as DataList.mMyConcernUsers, so a successful follow here also shows in
	 * every other place that reads that list; writes lock on the list itself.
	 */
	protected List<User> mMyConcernUsers ;
	
	private ListView mLvSearch ;
	/**
	 * Backing list shared with AdapterSearch; row callbacks turn a view tag into an index into
	 * this list, and both fetch methods clear and refill it while holding its lock.
	 */
	private ArrayList<User> mSearchDataList = new ArrayList<User>() ;
	private AdapterSearch mSearchAdapter ;
	private EditText mSearchEditText ;
	
	/**
	 * Only created when the launching intent carries an extras bundle, so it stays null otherwise;
	 * mIsDaojuSearch can only become true in that same case.
	 */
	private Daoju mDaoju ;
	private boolean mIsDaojuSearch = false ; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_search);
		
		mContext = this ;
		mAppContext = getApplicationContext() ;
		mMyConcernUsers = DataList.mMyConcernUsers ;
		mIsDaojuSearch = false ;
		
		
		Intent _intent = getIntent();
		if(_intent != null)
		{
			Bundle _bundle = _intent.getExtras();
			if(_bundle != null)
			{
				// getBoolean returns false when "isDaoju" is absent, so a bundle without that key
				// still gives follow mode.
				mIsDaojuSearch =  _bundle.getBoolean("isDaoju") ;
				mDaoju = new Daoju() ;
				// Each key is checked with get first so that missing extras leave the Daoju
				// defaults in place instead of getInt's 0.
				if(_bundle.get("id") != null)
					mDaoju.setDaojuId(_bundle.getInt("id")) ;
				if(_bundle.get("name") != null)
					mDaoju.setDaojuName(_bundle.getString("name")) ;
				if(_bundle.get("price") != null)
					mDaoju.setdaojuPrice(_bundle.getInt("price")) ;
				if(_bundle.get("extrasInt") != null)
					mDaoju.setExtrasInt(_bundle.getInt("extrasInt")) ;
					
			}
		}
					
		
		mLvSearch = (ListView) findViewById(R.id.lvSearch);
		mSearchEditText = (EditText) findViewById(R.id.mobile) ;
		// The adapter keeps a reference to mSearchDataList, so the list must be changed in place
		// and never replaced.
		mSearchAdapter = new AdapterSearch(this, mSearchDataList, mLvSearch);
		
		// 5：赠送道具模式，3：添加关注模式
		if(mIsDaojuSearch)
			mSearchAdapter.setMode(5) ;
		else 
			mSearchAdapter.setMode(3);
		mSearchAdapter.setPopoOnclic(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
				// The tag holds the row position as text; a missing tag or an out-of-range index
				// is swallowed by the empty catch, so the tap then does nothing.
				int i = Integer.parseInt(v.getTag().toString()) ;
				User g = mSearchDataList.get(i);
				
				Intent _intent = new Intent(mAppContext, ACUserInfo.class);
				Bundle _bundle = new Bundle() ;
				_bundle.putString("userId", ""+g.getUserId());
				_intent.putExtras(_bundle) ;
				startActivity(_intent);
				}catch(Exception e){}
			}
		}) ;
		mSearchAdapter.setViewBtnOnClick(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Unlike the profile handler there is no try here, so a missing or non-numeric tag
				// throws in the click handler.
				User g = mSearchDataList.get(Integer.parseInt(v.getTag().toString())) ;
				if(mIsDaojuSearch )
				{
					showDialogByDaoju(g) ;					
				}
				else
				{
					addConcernById(g);
					
					// 移除按钮
					v.setVisibility(View.GONE);
				}
			}
		});
		mLvSearch.setAdapter(mSearchAdapter);

		findViewById(R.id.btnSearch).setOnClickListener(this);
		findViewById(R.id.btnRecommend).setOnClickListener(this);
		findViewById(R.id.btnNearby).setOnClickListener(this);
		findViewById(R.id.btnBack).setOnClickListener(this);
		
		if(mIsDaojuSearch)
		{
			// mDaoju is non-null here because item mode is only set when the extras bundle
			// existed.
			TextView tv = (TextView) findViewById(R.id.searchTopTitle) ;
			// 道具 4 为赠送金币
			if(mDaoju.getDaojuId() == 4)
				tv.setText(getString(R.string.ac_search_daojumn_title)) ;
			else
				tv.setText(getString(R.string.ac_search_daoju_title)) ;
			
			findViewById(R.id.btnNearby).setVisibility(View.GONE) ;
		}
	}
	
	/**
	 * Any daoju except id 4 is sent at once; id 4 (gold coins) first asks for an amount, where the
	 * launch extra extrasInt is the upper limit.
	 */
	private void showDialogByDaoju(final User mItem)
	{
		if(mDaoju.getDaojuId() != 4)
			sendDaoju(mItem) ;
		else
		{
			MyAlertDialog.Builder b1 = new MyAlertDialog.Builder(mContext);
			LinearLayout body = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.daoju_buy_dialog, null);
			final EditText et = (EditText) body.findViewById(R.id.daoju_edit) ;
			
			RadioGroup rg = (RadioGroup) body.findViewById(R.id.mRadioGroup) ;
			switch(mDaoju.getDaojuId())
			{
			case 4:
				rg.setVisibility(View.GONE) ;
				et.setVisibility(View.VISIBLE) ;
				et.setHint(mContext.getString(R.string.daoju_send_money, mDaoju.getExtrasInt())) ;
				// The phone keyboard narrows what can be typed, but the text is still parsed and
				// range-checked below.
				et.setInputType(InputType.TYPE_CLASS_PHONE) ;
				b1.setIcon(R.drawable.find)
				.setTitle(mDaoju.getDaojuName());
				b1.setBodyView(body);
				b1.setPositiveButton(mContext.getString(R.string.daoju_sendmn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if(mDaoju.getDaojuId() == 4)
						{
							String str = et.getText().toString() ;
							if(TextUtils.isEmpty(str))
							{
								Utils.showToast(mContext, mContext.getString(R.string.daoju_send_money_error)) ;
								return ;
							}
							int imoney = 0 ;
							try{
								imoney = Integer.parseInt(str) ;
							}catch(Exception e){
								Utils.showToast(mContext, mContext.getString(R.string.daoju_send_money_error)) ;
								return ;
							}
							
							// Accepts only 1 to the limit; e.g. with extrasInt 100, "30" is
							// accepted, while "0", "150" or "abc" show the error toast and leave
							// the dialog's result unsent.
							if(imoney <= 0 || imoney > mDaoju.getExtrasInt())
							{
								Utils.showToast(mContext, mContext.getString(R.string.daoju_send_money_error)) ;
								return ;								
							}
							// Overwrites the limit with the chosen amount, because sendDaoju reads
							// extrasInt as the "money" parameter and the success branch subtracts
							// it from the balance.
							mDaoju.setExtrasInt(imoney) ;
							
							sendDaoju(mItem) ;
						}
					}
				});
				b1.setNegativeButton(mContext.getString(R.string.main_cancel),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton) {
						dialog.cancel();
					}
				});
				b1.create().show();
				break ;
			default:
				break ;
			}
		}
	}
	
	
	private void search()
	{
		String str = mSearchEditText.getText().toString() ;
		// Digits-only input must be at least 7 characters and any other input at least 2; e.g.
		// "12345" gets the too-short-number toast, "a" and the empty string get the nickname
		// toast, and "ab" or "1234567" are searched.
		Pattern p = Pattern.compile("^\\d+$");
		Matcher m1 = p.matcher(str);
		if((m1.find()) && (str.length() < 7))
		{
			Utils.showToast(this, getString(R.string.search_input_tel_too_short, 7), true) ;
		}else if(!(m1.find()) && (str.length() < 2))
		{
			Utils.showToast(this, getString(R.string.search_input_nick_too_short, 2), true) ;
		}else{
			getSearchData(str);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng analytics needs onResume and onPause paired on every screen to time sessions.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	
	/**
	 * 发送道具到服务器
	 */
	private void sendDaoju(final User mItem) {
		// Does nothing in follow mode or when no daoju came with the intent.
		if (!mIsDaojuSearch || mDaoju == null)
			return;

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "buyAndUseDaoju"));
		params.add(new BasicNameValuePair("hostId", "" + Config.user_id));
		params.add(new BasicNameValuePair("daojuId", "" + mDaoju.getDaojuId()));
		params.add(new BasicNameValuePair("receiverId", "" + mItem.getUserId()));
		// Only the coin daoju carries an amount; other daoju are charged their price alone.
		if (mDaoju.getDaojuId() == 4)
			params.add(new BasicNameValuePair("money", "" + mDaoju.getExtrasInt()));

		new Http(this).post(params, false, new Http.HttpCallback() {

			@Override
			public void onLoaded(JSONObject r) {
				try {
					if (r != null)
						switch (r.getInt("code")) {
							// On success the locally kept balance drops by the price, and for id 4
							// also by the amount; e.g. balance 500, price 10, amount 30 gives 460.
							case 1:
								// 刷新个人金币信息
								double money = ((APP) getApplication()).getUMoney() - mDaoju.getdaojuPrice();
								if (mDaoju.getDaojuId() == 4)
									money -= mDaoju.getExtrasInt();
								((APP) getApplication()).setUMoney(money);
								
								if (mDaoju.getDaojuId() == 4) {
									Utils.showToast(mAppContext,
											mAppContext.getString(
													R.string.daoju_send_success,
													mDaoju.getExtrasInt()+"金币",
													mItem.getNick()));
									// For coins the message names the amount with the coin unit;
									// for any other daoju it names the daoju.
									sendPrivateMsg(mItem,
											mAppContext.getString(
													R.string.daoju_send_message_other,
													mDaoju.getExtrasInt()+"金币"), true);
								} else {
									Utils.showToast(mAppContext,
											mAppContext.getString(
													R.string.daoju_send_success,
													mDaoju.getDaojuName(),
													mItem.getNick()));
									sendPrivateMsg(mItem,
											mAppContext.getString(
													R.string.daoju_send_message_other,
													mDaoju.getDaojuName()), true);
								}
								break;
							// Code 1004 is the server's not-enough-coins answer.
							case 1004:
								// 金币不足
								Utils.showToast(mAppContext,
										mAppContext.getString(R.string.daoju_send_mn_error), true);
								break;
							case 0:
								Utils.showToast(mAppContext, mAppContext.getString(R.string.daoju_buyanduse_error));
								break;
						}
				} catch (Exception e) {
					Log.e("app.example", "ACShop._getData:" + e.toString());
				} finally {
					// The screen closes after any reply, whatever the code and even after an
					// exception; the private-message callback may call finish again later.
					finish();
				}
			}
		});
	}
	
	/**
	 * 发送私信到服务器
	 */
	private void sendPrivateMsg(final User friend , String msg, final boolean finish)
	{
		// No message is built when the text is empty or the receiver is the current user, but the
		// screen still closes if the caller asked for that.
		if(TextUtils.isEmpty(msg) || friend.getUserId() == Config.user_id)
		{
			if(finish)
				finish() ;
			return ;
		}
		
		Msg m = MessageManager.getNormalMsgBody(msg) ;
		m.setOwnerId(""+Config.user_id);
		// The receiver's id goes into the message id field, which MessageManager uses as the
		// conversation key for this message.
		m.setMsgId("" + friend.getUserId());
		m.setName(friend.getNick()) ;
		m.setMsgGroup(Msg.MSG_GROUP_NORMAL) ;
		m.setDirection(Msg.MSG_DIRECTION_SEND) ;
		m.setState(Msg.MSG_STATE_UNSEND) ;
		// This second setName replaces the receiver's nick set above, so the message carries the
		// sender's nick and logo.
		m.setName(Config.user_nick);
		m.setLogo(Config.user_logo) ;
		
		sendToPushServer(friend , m , finish) ;
	}
	
	/**
	 * 发送消息到服务器
	 * @param mItem 收消息的人
	 * @param m
	 */
	private void sendToPushServer(User mItem , Msg m , final boolean finish)
	{
		String username = ""+Config.user_id ;
		if (!TextUtils.isEmpty(username)) {
			// The reply is only checked for its code; any code other than 1 is logged and nothing
			// is retried.
			MessageManager.sendSingleMsg(mAppContext, username, ""+mItem.getUserId(), m.toMsgBodyString(), new Http.HttpCallback() {
				@Override
				public void onLoaded(JSONObject r) {
					if (r != null)
						try {
							switch (r.getInt("code")) {
								case 1:
								break;
								default:
									Utils.log(1, "sendSingleMsg error: " + r.getInt("code"));
								break;
							}
						} catch (JSONException e) {
							Utils.log(4, e.toString());
						} finally {
							// finish runs in this finally only when a reply object arrived; with a
							// null reply the screen is left open by this path.
							if(finish)
								finish() ;
						}
				}

			});
		}
	}
	
	private void addConcernById(final User mItem)
	{
		// Following yourself is refused locally before any request is made.
		if (Config.user_id == mItem.getUserId()) {
			Utils.showToast(this, "噗，不要自恋哦");
			return;
		}
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "addConcern"));
		params.add(new BasicNameValuePair("hostId", "" + Config.user_id));
		params.add(new BasicNameValuePair("concernedUserId", "" + mItem.getUserId()));
		Utils.showLoading(this);

		new Http(this).post(params, new Http.HttpCallback() {

			@Override
			public void onLoaded(JSONObject r) {
				try {
					if (r != null)
						switch (r.getInt("code")) {
							case 1:
								Utils.showToast(mAppContext,
										getString(R.string.concern_success, mItem.getNick()));
								// A user with no relation becomes "concern"; any other existing
								// relation becomes "concern_fans", meaning each follows the other.
								mItem.setRelation((mItem.getRelation() == User.RELATION_NONE ? User.RELATION_CONCERN : User.RELATION_CONCERN_FANS));
								// Newest follow goes to the front of the shared list, under the
								// same lock other users of that list take.
								synchronized (mMyConcernUsers) {
									mMyConcernUsers.add(0,mItem);
								}
								break;
							case -1:
							case 0:
								Utils.showToast(mAppContext, getString(R.string.concern_fail));
								break;
						}
				} catch (Exception e) {
					Log.e("app.example", "GoodsDetailAcivity.getData:" + e.toString());
				}
			}

		});
	} 
	
	/**
	 * Asks for users within distance 200 of the current position, with the sex flag sent as the
	 * opposite of the user's own.
	 */
	private void getRecommendData(){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "searchUserByDistance"));
		params.add(new BasicNameValuePair("hostId", "" + Config.user_id));
		params.add(new BasicNameValuePair("lat", "" + Config.user_lat));
		params.add(new BasicNameValuePair("lng", "" + Config.user_lng));
		params.add(new BasicNameValuePair("sex", (Config.user_sex) ? "false":"true"));
		params.add(new BasicNameValuePair("distance", "200"));
		Utils.showLoading(this);

		new Http(this).post(params, new Http.HttpCallback() {
			@Override
			public void onLoaded(JSONObject r) {
				try {
					if (r != null)
						switch (r.getInt("code")) {
						case 1:
							
							JSONArray _list = r.getJSONArray("result") ;
							int _len = _list.length() ;
							
							// Clearing and refilling happen under one lock so the list is never
							// seen half-emptied by another holder of the lock; the adapter is
							// notified after the lock is released.
							synchronized (mSearchDataList) {
								mSearchDataList.clear();

								if(_len > 0)
								{
									for(int i=0 ; i < _list.length() ; i++)
									{
										JSONObject _item = _list.getJSONObject(i) ;
										
										User g = new User();
										g.setConcernId(_item.getInt("id")) ;
										g.setUserId(_item.getInt("ui"));
										g.setHideAddress(_item.getBoolean("ih"));
										g.setFansNum(_item.getInt("fa")) ;
										g.setNick(_item.getString("ni"));
										g.setSex(_item.getBoolean("se"));
										// JSONObject.NULL equals null, so a JSON null coordinate
										// falls back to the Beijing default; a key that is missing
										// entirely throws and stops the loop with only the rows
										// read so far.
										g.setLat(_item.get("lat").equals(null)?Config.LAT_BEIJING:_item.getDouble("lat"));
										g.setLon((_item.get("lng").equals(null)?Config.LNG_BEIJING:_item.getDouble("lng")));
										g.setAddress(_item.getString("ad")) ;
										g.setLogo(_item.getString("lo"));
										g.setRelation(_item.getInt("re"));
										// Both own coordinates at 0 means the own position is
										// unknown; otherwise an empty address gives the
										// unknown-position text and any other address gives a
										// formatted distance.
										if(Config.user_lat == 0 && Config.user_lng == 0)
											g.setDistance(getString(R.string.acconcern_unkown_position));
										else
										{
											int dis = Utils.getDistance(Config.user_lat, Config.user_lng, g.getLat(), g.getLon());
											if(TextUtils.isEmpty(g.getAddress()))
												g.setDistance(getString(R.string.user_position_unkown));
											else
												g.setDistance(Utils.getDistanceStr(ACSearch.this, dis));
										}
										// "la" is a timestamp in seconds; the user counts as
										// online when it is under an hour old, e.g. now 10000 and
										// la 7000 gives 3000 < 3600, so online.
										g.setOnline(((new Date()).getTime()/1000 - Long.parseLong(_item.getString("la"))) < 60*60);
										mSearchDataList.add(g);
									}
								}
							}
							Utils.log(1,
									"ACSearch.recommend mSearchDataList.size: "+("" + mSearchDataList.size())) ;
							mSearchAdapter.notifyDataSetChanged() ;
							break;
						case -1:
							Utils.showToast(ACSearch.this,
									getString(R.string.network_retry));
							break;
						}
				} catch (Exception e) {
					Utils.log(4,
							"ACSearch.recommend: " + e.toString());
					// Redrawing in the catch shows whatever rows were added before the failure.
					mSearchAdapter.notifyDataSetChanged() ;
				}
			}
		});
	} 
	
	
	/**
	 * The text goes out as the "mobile" parameter whether it is a number or a nickname; the length
	 * rules are applied by search().
	 */
	private void getSearchData(final String key) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "searchUserByMobile"));
		params.add(new BasicNameValuePair("hostId", "" + Config.user_id));
		params.add(new BasicNameValuePair("sex", "true"));
		params.add(new BasicNameValuePair("mobile", key));
		Utils.showLoading(this);
		
		new Http(this).post(params, new Http.HttpCallback() {
			@Override
			public void onLoaded(JSONObject r) {
				try {
					if (r != null)
						switch (r.getInt("code")) {
						case 1:
							
							JSONArray _list = r.getJSONArray("result") ;
							int _len = _list.length() ;
							
							synchronized (mSearchDataList) {
								mSearchDataList.clear();

								// With no match the user is offered an SMS invitation sent to the
								// typed text, with the download link taken from Umeng's online
								// config value "apk_download_url".
								if(_len == 0)
								{
									MyAlertDialog.Builder b = new MyAlertDialog.Builder(ACSearch.this)
									.setIcon(R.drawable.icon_small)
									.setTitle(mAppContext
											.getString(R.string.acconcern_search_noresult))
									.setMessage(
											mAppContext
													.getString(R.string.acconcern_search_noresult_message));

									b.setPositiveButton(
											mAppContext.getString(R.string.http_tip_1),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													Utils.sendSMS(
															mAppContext,
															key,
															mAppContext
																	.getString(
																			R.string.acconcern_search_noresult_sms_message,
																			MobclickAgent
																					.getConfigParams(
																							mAppContext,
																							"apk_download_url")));
												}
											}).setNeutralButton(
											mAppContext.getString(R.string.http_tip_2),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													dialog.cancel();
												}
											}).create().show();
								}else{
									for(int i=0 ; i < _list.length() ; i++)
									{
										JSONObject _item = _list.getJSONObject(i) ;
										
										User g = new User();
										g.setUserId(_item.getInt("userId"));
										g.setHideAddress(_item.getBoolean("ih"));
										g.setFansNum(_item.getInt("fansNum")) ;
										g.setMobile(_item.getString("mobile"));
										g.setNick(_item.getString("nick"));
										g.setSex(_item.getBoolean("sex"));
										g.setInfo(_item.getString("shuoshuo"));
										g.setLat(_item.get("lat").equals(null)?Config.LAT_BEIJING:_item.getDouble("lat"));
										g.setLon((_item.get("lng").equals(null)?Config.LNG_BEIJING:_item.getDouble("lng")));
										g.setAddress(_item.getString("address")) ;
										g.setLogo(_item.getString("logo"));
										g.setShuoshuoId(_item.getInt("shuoshuoId"));
										g.setRelation(_item.getInt("relation"));
										if(Config.user_lat == 0 && Config.user_lng == 0)
											g.setDistance(getString(R.string.acconcern_unkown_position));
										else
										{
											int dis = Utils.getDistance(Config.user_lat, Config.user_lng, g.getLat(), g.getLon());
											if(TextUtils.isEmpty(g.getAddress()))
												g.setDistance(getString(R.string.user_position_unkown));
											else
												g.setDistance(Utils.getDistanceStr(ACSearch.this, dis));
										}
										// Same one-hour online rule as the recommendation list,
										// read from lastLocateTime.
										g.setOnline(((new Date()).getTime()/1000 - Long.parseLong(_item.getString("lastLocateTime"))) < 60*60);
										g.setShuoshuoPic(_item.getString("shuoshuoPic"));
										mSearchDataList.add(g);
									}
								}
							}
							Utils.log(1,
									"ACConcern getSearchData mSearchDataList.size: "
											+ ("" + mSearchDataList.size()));
							mSearchAdapter.notifyDataSetChanged();
							break;
						case -1:
							Utils.showToast(mAppContext,
									getString(R.string.network_retry));
							break;
						}
				} catch (Exception e) {
					Utils.log(4,
							"ACConcern getSearchData: " + e.toString());
					mSearchAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * Overload taking a list position as text; a non-numeric string makes parseInt throw, and on
	 * success the row is removed from the list rather than just having its button hidden.
	 */
	void addConcernById(String position) {
		Utils.log(1, "addConcernById position : " + position);

		if (TextUtils.isEmpty(position))
			return;

		int pos = Integer.parseInt(position);
		Utils.log(1, "addConcernById pos : " + pos);

		// Returns when the list is empty or the position is at or beyond its end; a negative
		// position passes this check.
		if (!(mSearchDataList.size() >= 1 && pos < mSearchDataList.size()))
			return;
		
		final User g = mSearchDataList.get(pos);
		if (Config.user_id == g.getUserId()) {
			Utils.showToast(this, "噗，不要自恋哦");
			return;
		}
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "addConcern"));
		params.add(new BasicNameValuePair("hostId", "" + Config.user_id));
		params.add(new BasicNameValuePair("concernedUserId", "" + g.getUserId()));
		Utils.showLoading(this);
		// The index is captured now and used after the reply, so it removes whatever row sits at
		// that index when the reply arrives.
		final int pos2 = pos ;
		new Http(this).post(params, new Http.HttpCallback() {

			@Override
			public void onLoaded(JSONObject r) {
				try {
					if (r != null)
						switch (r.getInt("code")) {
							case 1:
								// On success the server returns the new concern id as "result",
								// which is stored on the user.
								g.setConcernId(r.getInt("result"));
								g.setRelation((g.getRelation() == User.RELATION_NONE ? User.RELATION_CONCERN : User.RELATION_CONCERN_FANS));
								
								mSearchDataList.remove(pos2) ;
								mSearchAdapter.notifyDataSetChanged() ;

								Utils.showToast(ACSearch.this,
										getString(R.string.concern_success, g.getNick()));
								break;
							case -1:
							case 0:
								Utils.showToast(ACSearch.this, getString(R.string.concern_fail));
								break;
						}
				} catch (Exception e) {
					Utils.log(4, "GoodsDetailAcivity.getData:" + e.toString());
				}
			}

		});
	}

	@Override
	public void onClick(View v) {
		// Search and recommend fill the same list; nearby opens the map screen and is hidden in
		// daoju mode; back just closes the screen.
		switch (v.getId()) {
		case R.id.btnSearch:
			search();
			break;
		case R.id.btnRecommend:
			getRecommendData() ;
			break;
		case R.id.btnNearby:
			Intent map = new Intent(this, ACMap.class);
			startActivity(map);
			break;
		case R.id.btnBack:
			finish() ;
			break ;
		}
	}
}
