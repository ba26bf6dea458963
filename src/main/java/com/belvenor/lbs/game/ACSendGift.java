/*
 * Shows a paged grid of items loaded from the server and lets the user buy one, either for
 * themselves or as a gift to the user named by the launching intent's "userId" and "nick" extras.
 * onCreate connects the grid, its adapter and one Handler. The adapter posts item clicks to that
 * Handler, and the scroll listener posts a delayed bottom-reached message to it. List pages come
 * from _getData, which mPostState limits to one request at a time. A click checks the app-wide
 * balance, then either opens a search screen or calls _buyAndUseDaoju, which on success updates
 * the balance and Config fields and, for gifts, sends a private message and then closes the
 * screen.
 */
package com.belvenor.lbs.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.alipay.android.ACPay;
import com.belvenor.lbs.APP;
import com.belvenor.lbs.Config;
import com.belvenor.lbs.R;
import com.belvenor.lbs.cache.ImageManager;
import com.belvenor.lbs.control.MyWebview;
import com.belvenor.lbs.entity.Daoju;
import com.belvenor.lbs.entity.Msg;
import com.belvenor.lbs.io.Http;
import com.belvenor.lbs.message.MessageManager;
import com.belvenor.lbs.util.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏商城
 */
public class ACSendGift extends Activity implements View.OnClickListener {
	/**
	 * Message code the scroll listener posts to ask for the next page; it shares the Handler's
	 * switch with AdapterShop.USE_DAOJU, so the two codes must differ.
	 */
	private final static int BOTTOM_APPEND_LIST = 0x0D;

	private Context mContext;
	private ArrayList<Daoju> mDataList = new ArrayList<Daoju>();
	private AdapterShop mAdapter;
	private GridView mDaojuList;
	/**
	 * Counts type-0 items skipped while parsing pages; it is subtracted from the server total when
	 * deciding whether more pages remain.
	 */
	private int mSystemToolCount = 0; // 系统道具数量(暂时隐藏)
	/**
	 * Page numbers start at 1; the bottom-of-list handler raises this before fetching, and a
	 * failed parse lowers it again.
	 */
	private int mPageIndex = 1;
	private int mPageSize = 21;
	/**
	 * Total item count from the last successful list response, type-0 items included.
	 */
	private int mDaojuCount;
	/**
	 * Guards _getData: it is BUSY while a list request is in flight, and new page requests are
	 * ignored until the callback's finally block sets it back to IDLE.
	 */
	private PostState mPostState = PostState.IDLE;
	private Handler mHandler;

	private TextView mMyMoney;
	private Button mBtnGetMoney, mBtnGainMoney;

	/**
	 * When this is empty, a click on an item opens the search screen instead of buying directly.
	 */
	private String mSendGiftUserId;
	private String mSendGiftUserNick;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_shop);
		mContext = this;

		Intent _intent = getIntent();
		if (_intent != null) {
			Bundle _bundle = _intent.getExtras();
			if (_bundle != null) {
				if (_bundle.get("userId") != null)
					mSendGiftUserId = _bundle.getString("userId");
				if (_bundle.get("nick") != null)
					mSendGiftUserNick = _bundle.getString("nick");
			}
		}

		// header
		mMyMoney = (TextView) findViewById(R.id.myMoney);
		mBtnGetMoney = (Button) findViewById(R.id.btnGetMoney);
		mBtnGetMoney.setOnClickListener(this);
		mBtnGainMoney = (Button) findViewById(R.id.btnGainMoney);
		mBtnGainMoney.setOnClickListener(this);

		// gift list
		mDaojuList = (GridView) findViewById(R.id.daoju_list);
		mAdapter = new AdapterShop(mContext, mDataList);
		mDaojuList.setAdapter(mAdapter);
		mDaojuList.setFadingEdgeLength(0);

		mDaojuCount = 0;
		mSystemToolCount = 0;
		mPostState = PostState.IDLE;

		// Created in onCreate, so the Handler is bound to the main thread's looper and its
		// messages run on the UI thread.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// The adapter sends AdapterShop.USE_DAOJU with the clicked item's position in arg1.
				case AdapterShop.USE_DAOJU: // item clicked in the adapter
					clickItemUseDaoju(msg.arg1);
					break;
				case BOTTOM_APPEND_LIST:
					// Example: the server count is 30 and page 1 returns 21 items, 2 of them type
					// 0; the list holds 19, and 19 < 30 - 2 = 28, so page 2 is requested.
					if (mPostState == PostState.IDLE && mDataList != null && mDataList.size() < (mDaojuCount - mSystemToolCount)) {
						mPageIndex = mPageIndex + 1;
						_getData(false, mPageIndex);
					}
					break;
				default:
					break;
				}
			}
		};
		mDaojuList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// This fires on every scroll callback while the last item is visible, so it is
				// debounced through the Handler rather than loading directly.
				if ((totalItemCount != 0) && (firstVisibleItem + visibleItemCount >= totalItemCount) && (mDataList != null)) {
					if (mPostState == PostState.IDLE) {
						// Dropping the pending message before posting a new 200 ms one collapses a
						// burst of onScroll calls into a single page request.
						if (mHandler.hasMessages(BOTTOM_APPEND_LIST)) {
							mHandler.removeMessages(BOTTOM_APPEND_LIST);
						}
						Message m = new Message();
						m.what = BOTTOM_APPEND_LIST;
						mHandler.sendMessageDelayed(m, 200);
					}
				}
			}
		});
		// The adapter needs this Handler to post USE_DAOJU clicks back to clickItemUseDaoju.
		mAdapter.setListHandler(mHandler);

		mPageIndex = 1;
		_getData(true, mPageIndex);
	}

	/**
	 * Does nothing while another list request is BUSY, so overlapping scroll triggers cannot
	 * append the same page twice.
	 */
	private void _getData(boolean isShowLoading, int pageIndex) {
		if (mPostState == PostState.IDLE) {
			mPostState = PostState.BUSY;

			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("method", "getDaoJuList"));
			params.add(new BasicNameValuePair("pageSize", "" + mPageSize));
			params.add(new BasicNameValuePair("pageIndex", "" + pageIndex));
			if (isShowLoading) {
				Utils.showNotifyLoading(this);
			}

			new Http(this).post(params, false, new Http.HttpCallback() {

				@Override
				public void onLoaded(JSONObject r) {
					try {
						if (r != null) {
							// Only code 1 appends items; with any other code, or a null response,
							// the list stays as it is and finally still resets the state.
							switch (r.getInt("code")) {
							case 1: {
								JSONObject data = r.getJSONObject("result");
								mDaojuCount = data.getInt("count");

								JSONArray _list = data.getJSONArray("list");
								int _len = _list.length();
								for (int i = 0; i < _len; i++) {
									JSONObject _item = _list.getJSONObject(i);

									int type = _item.getInt("type");
									// Type-0 entries are not shown but are counted, so the
									// page-end test still matches the server's total.
									if (type == 0) {
										mSystemToolCount += 1;
										continue;
									}
									Daoju d = new Daoju();
									d.setDaojuId(_item.getInt("id"));
									d.setDaojuType(_item.getInt("type"));
									String logo = _item.getString("logo");
									// Items with an empty logo fall back to a bundled default
									// image name.
									if (TextUtils.isEmpty(logo)) {
										d.setDaojuLogo("daoju_modifyNick.png");
									} else {
										d.setDaojuLogo(logo);
									}
									d.setDaojuName(_item.getString("name"));
									d.setdaojuPrice(_item.getInt("price"));
									d.setDaojuDetail(_item.getString("detail"));
									mDataList.add(d);
								}
								mAdapter.notifyDataSetChanged();
								break;
							}
							default:
								break;
							}
						}
					} catch (Exception e) {
						Log.e("devblog.example", "ACShop._getData:" + e.toString());

						// Stepping back one page lets the next bottom scroll retry the same page;
						// page 1 is never lowered.
						if (mPageIndex > 1) {
							mPageIndex -= 1;
						}

					} finally {
						// Hides the loading indicator on every path, even when this call did not
						// show it.
						Utils.hideNotifyLoading(mContext);
						mPostState = PostState.IDLE;
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		// The first button opens the payment screen; the second opens a web view on the help page
		// under Config.domain.
		switch (v.getId()) {
		case R.id.btnGetMoney:
			Intent i0 = new Intent().setClass(this, ACPay.class);
			startActivity(i0);
			break;
		case R.id.btnGainMoney:
			Intent i1 = new Intent().setClass(this, MyWebview.class);
			i1.putExtra("url", Config.domain + "/help_game_gain.htm");
			i1.putExtra("title", getString(R.string.main_gain));
			startActivity(i1);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 更新金币显示
		mMyMoney.setText("" + ((APP) getApplication()).getUMoney());
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Detaches the adapter from the grid before dropping the reference and clearing the image
		// cache.
		mDaojuList.setAdapter(null);
		mAdapter = null;

		ImageManager.IMClear();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The bounds check ignores a stale position that is beyond the current list. Example: with a
	 * balance of 5.0 and a price of 10, a toast is shown and nothing is bought.
	 */
	private void clickItemUseDaoju(int index) {
		if (mDataList != null && index < mDataList.size()) {
			Daoju d = mDataList.get(index);

			double money = ((APP) getApplication()).getUMoney();
			if (money < d.getdaojuPrice()) {
				Utils.showToast(mContext, mContext.getString(R.string.daoju_use_nomoney), true);
				return;
			}

			// Only items with a positive type continue; type-0 items are already filtered out
			// while loading.
			if (d.getDaojuType() > 0) { 
				if(TextUtils.isEmpty(mSendGiftUserId)){
					showDialogByFlower(d);
				} else {
					_buyAndUseDaoju(d);
				}
			}
		}
	}

	/**
	 * Launches a screen by implicit action, passing the item's id, name, price and extra amount
	 * with the isDaoju flag set.
	 */
	private void showDialogByFlower(Daoju d) {
		Intent intent = new Intent();
		intent.setAction("com.belvenor.lbs.acsearch");
		Bundle _bundle = new Bundle();
		_bundle.putBoolean("isDaoju", true);
		_bundle.putInt("id", d.getDaojuId());
		_bundle.putString("name", d.getDaojuName());
		_bundle.putInt("price", d.getdaojuPrice());
		_bundle.putInt("extrasInt", d.getExtrasInt());
		intent.putExtras(_bundle);
		startActivity(intent);
	}

	/**
	 * Passes an empty value and the current Config.user_sex, so for item 3 the overload returns
	 * without sending, and items 1 and 2 would send an empty nick or mobile.
	 */
	private void _buyAndUseDaoju(Daoju d) {
		_buyAndUseDaoju(d, "", Config.user_sex);
	}

	private void _buyAndUseDaoju(final Daoju d, final String value, final boolean sex) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "buyAndUseDaoju"));
		params.add(new BasicNameValuePair("hostId", "" + Config.user_id));
		params.add(new BasicNameValuePair("daojuId", "" + d.getDaojuId()));
		// Item ids 1–3 send the user's own change, and any other id gets receiverId only when a
		// recipient is set; item 4 also sends its extra amount as "money".
		if (d.getDaojuId() == 1) { // 改昵称
			params.add(new BasicNameValuePair("nick", value));
		} else if (d.getDaojuId() == 2) { // 获取电话号码
			params.add(new BasicNameValuePair("mobile", value));
		} else if (d.getDaojuId() == 3) { // 改变性别
			if (Config.user_sex == sex) {
				return;
			}
			params.add(new BasicNameValuePair("sex", "" + sex));
		} else if (!TextUtils.isEmpty(mSendGiftUserId)){
			params.add(new BasicNameValuePair("receiverId", mSendGiftUserId));
		}
		if (d.getDaojuId() == 4) {
			params.add(new BasicNameValuePair("money", ""+d.getExtrasInt()));
		}

		new Http(this).post(params, false, new Http.HttpCallback() {
			@Override
			public void onLoaded(JSONObject r) {
				try {
					if (r != null) {
						switch (r.getInt("code")) {
						case 0: {
							if (d.getDaojuId() == 2) {
								Utils.showToast(mContext, mContext.getString(R.string.daoju_fail_mobile));
							} else {
								Utils.showToast(mContext, mContext.getString(R.string.daoju_buyanduse_error));
							}
							break;
						}
						case 1: {
							// Example: a balance of 100, a price of 10 and item 4 with an extra
							// amount of 50 give 40, which the "#0.0" pattern shows as "40.0".
							double money = ((APP) getApplication()).getUMoney() - d.getdaojuPrice();
							DecimalFormat format = new DecimalFormat("#0.0");
							if(d.getDaojuId() == 4){
								money = money - d.getExtrasInt();
							}
							((APP) getApplication()).setUMoney(money);
							mMyMoney.setText(format.format(money).toString());
							if (d.getDaojuId() == 1) {
								Config.user_nick = value;
								Utils.showToast(mContext, mContext.getString(R.string.daoju_success_nick, Config.user_nick));
							} else if (d.getDaojuId() == 2) {
								Config.user_mobile = value;
								Utils.showToast(mContext, mContext.getString(R.string.daoju_success_mobile, Config.user_mobile));
							} else if (d.getDaojuId() == 3) {
								Config.user_sex = sex;
								Utils.showToast(mContext, mContext.getString(R.string.daoju_success_sex));
							} else if (d.getDaojuId() == 6) {
								Config.SPACE_MAX_PHOTOS = Config.SPACE_MAX_PHOTOS + 5;
								Utils.showToast(mContext, mContext.getString(R.string.daoju_success_bigphoto, Config.SPACE_MAX_PHOTOS));
							} else if (d.getDaojuId() == 7) {
								Config.SPACE_MAX_PHOTOS = Config.SPACE_MAX_PHOTOS + 15;
								Utils.showToast(mContext, mContext.getString(R.string.daoju_success_bigphoto, Config.SPACE_MAX_PHOTOS));
							} else if (d.getDaojuId() == 9) {
								Config.user_lover_id = 0;
								Config.user_lover_nick = "";
								Utils.showToast(mContext, mContext.getString(R.string.daoju_success_divorce));
							} else if (!TextUtils.isEmpty(mSendGiftUserId)) {
								if(d.getDaojuId() == 4) {
									Utils.showToast(mContext, mContext.getString(R.string.daoju_send_success, d.getExtrasInt() + "金币", mSendGiftUserNick));
									sendPrivateMsg(mContext.getString(R.string.daoju_send_message_other, d.getExtrasInt() + "金币"), true);
								} else {
									Utils.showToast(mContext, mContext.getString(R.string.daoju_send_success, d.getDaojuName(), mSendGiftUserNick));
									sendPrivateMsg(mContext.getString(R.string.daoju_send_message_other, d.getDaojuName()), true);
								}
							}
							break;
						}
						case 1004: {
							Utils.showToast(mContext, mContext.getString(R.string.daoju_send_mn_error));
							break;
						}
						default: {
							break;
						}
						}
					}
				} catch (Exception e) {
					Log.e("devblog.example", "ACShop._getData:" + e.toString());
				}
			}
		});
	}

	/**
	 * 消息发送(文本消息)
	 */
	private void sendPrivateMsg(String msgText, final boolean isExit){
		// With empty text, no recipient, or a recipient equal to the current user, nothing is
		// sent, but the screen still finishes when isExit is set.
		if(TextUtils.isEmpty(msgText) || TextUtils.isEmpty(mSendGiftUserId) || mSendGiftUserId.equals("" + Config.user_id)){
			if (isExit) {
				finish();
			}
			return;
		}
		Msg m = MessageManager.getNormalMsgBody(msgText);
		m.setOwnerId("" + Config.user_id);
		m.setMsgId(mSendGiftUserId);
		m.setName(mSendGiftUserNick);
		m.setMsgGroup(Msg.MSG_GROUP_NORMAL);
		m.setDirection(Msg.MSG_DIRECTION_SEND);
		m.setState(Msg.MSG_STATE_UNSEND);
		// This second setName replaces the recipient nick set above, so the message carries the
		// sender's own nick and logo.
		m.setName(Config.user_nick);
		m.setLogo(Config.user_logo);
		
		sendToPushServer(m, isExit);
	}

	/**
	 * The response is only logged, and the activity finishes in finally only when a non-null
	 * response arrives; a null response leaves the screen open.
	 */
	private void sendToPushServer(Msg m, final boolean isExit) {
		String username = "" + Config.user_id;
		if (!TextUtils.isEmpty(username)) {
			MessageManager.sendSingleMsg(mContext, "" + username, mSendGiftUserId, m.toMsgBodyString(), new Http.HttpCallback() {

				@Override
				public void onLoaded(JSONObject r) {
					if (r != null) {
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
						} finally{
							if(isExit)
								finish();
						}
					}
				}
			});
		}
	}

	/**
	 * IDLE allows a new list request; BUSY marks one in flight.
	 */
	private enum PostState {
		IDLE, BUSY,
	}
}
