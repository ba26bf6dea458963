/*
 * Shows a paged grid of shop items and lets the user buy and use them against the balance held by
 * APP. Pages come from the server's getDaoJuList method and are appended to mDataList, which the
 * adapter shares. Scrolling to the end posts a delayed BOTTOM_APPEND_LIST message, and the handler
 * loads the next page only while no request is in flight and fewer items than the server's count
 * are held. The adapter reports item taps as USE_DAOJU messages with the position in arg1.
 * useDaoju then buys the item at once, asks for input in a dialog, or opens the search screen. A
 * successful buyAndUseDaoju response deducts the price locally and writes the item's effect into
 * Config fields.
 */
package com.belvenor.lbs.game;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alipay.android.ACPay;
import com.belvenor.lbs.APP;
import com.belvenor.lbs.Config;
import com.belvenor.lbs.R;
import com.belvenor.lbs.cache.ImageManager;
import com.belvenor.lbs.control.MyAlertDialog;
import com.belvenor.lbs.control.MyWebview;
import com.belvenor.lbs.entity.Daoju;
import com.belvenor.lbs.io.Http;
import com.belvenor.lbs.util.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ACShop extends Activity implements View.OnClickListener {
	private Context mContext;
	private AdapterShop mAdapter;
	private GridView mDaojuList;
	private Button mBtnGetMoney, mBtnGainMoney;
	private TextView mMyMoney;
	/**
	 * Passed to the adapter, so each page appended here shows after notifyDataSetChanged; nothing
	 * in this class removes entries.
	 */
	private ArrayList<Daoju> mDataList = new ArrayList<Daoju>();
	private Handler mHandler;
	/**
	 * Shares the handler's switch with AdapterShop.USE_DAOJU, so the two values must differ.
	 */
	private static final int BOTTOM_APPEND_LIST = 13;
	/**
	 * mDaojuCount is the total the server reports; loading stops once the list holds that many.
	 * Pages are 1-based with 21 items each.
	 */
	private int mDaojuCount, mPageIndex = 1, mPageSize = 21;
	/**
	 * BUSY while a page request is outstanding; both _getData and the scroll trigger check it so
	 * pages are not requested twice.
	 */
	private PostState mPostState = PostState.IDLE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_shop);
		mContext = this;

		mMyMoney = (TextView) findViewById(R.id.myMoney);
		mBtnGetMoney = (Button) findViewById(R.id.btnGetMoney);
		mBtnGetMoney.setOnClickListener(this);
		mBtnGainMoney = (Button) findViewById(R.id.btnGainMoney);
		mBtnGainMoney.setOnClickListener(this);

		mDaojuList = (GridView) findViewById(R.id.daoju_list);
		mAdapter = new AdapterShop(mContext, mDataList);
		mDaojuList.setAdapter(mAdapter);
		mDaojuList.setFadingEdgeLength(0);
		mDaojuCount=0;
		mPostState = PostState.IDLE;

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case BOTTOM_APPEND_LIST:
					// Checked again because the state may have changed during the 200 ms delay.
					// For example, with count 50 and 42 items held, page 3 is requested.
					if (mPostState == PostState.IDLE && mDataList != null && mDataList.size() < mDaojuCount) {
						mPageIndex++;
						_getData(false, mPageIndex);
					}
					break;
				case AdapterShop.USE_DAOJU:
					useDaoju(msg.arg1);
					break;
				}
			}
		};

		mDaojuList.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (totalItemCount == 0)
					return;

				// 滚动时一屏中第一条数据的位置、总数据数
				if (firstVisibleItem + visibleItemCount >= totalItemCount) {
					if (mDataList != null && mPostState == PostState.IDLE) {
						// Dropping the pending message means repeated onScroll calls during a
						// fling produce one load, 200 ms after the last call.
						if (mHandler.hasMessages(BOTTOM_APPEND_LIST))
							mHandler.removeMessages(BOTTOM_APPEND_LIST);
						Message m = new Message();
						m.what = BOTTOM_APPEND_LIST;
						mHandler.sendMessageDelayed(m, 200);
					}
				}
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});

		// Without this the adapter's USE_DAOJU messages would not reach useDaoju.
		mAdapter.setListHandler(mHandler);

		// 获取商品列表
		mPageIndex = 1;
		_getData(true, mPageIndex);
	}

	/**
	 * Does nothing while a request is BUSY. The caller must already have set mPageIndex, because
	 * the error path rolls that field back.
	 */
	private void _getData(boolean isShowLoading, int pageIndex) {
		if (mPostState == PostState.IDLE) {
			mPostState = PostState.BUSY;

			ArrayList<NameValuePair> cookie = new ArrayList<NameValuePair>();
			cookie.add(new BasicNameValuePair("method", "getDaoJuList"));
			cookie.add(new BasicNameValuePair("pageSize", "" + mPageSize));
			cookie.add(new BasicNameValuePair("pageIndex", "" + pageIndex));

			if (isShowLoading)
				Utils.showNotifyLoading(ACShop.this); // 显示loading

			// 请求接口
			Http _http = new Http(ACShop.this);
			_http.post(cookie, false, new Http.HttpCallback() {
				@Override
				public void onLoaded(JSONObject res) {
					try {
						if (res != null) {
							// Only code 1 adds items; any other code or a null response leaves the
							// list unchanged, and finally still resets the state.
							switch (res.getInt("code")) {
							case 1:
								JSONObject _json = res.getJSONObject("result");
								mDaojuCount = _json.getInt("count");

								// list
								JSONArray _list = _json.getJSONArray("list");
								int _len = _list.length();
								for (int i = 0; i < _len; i++) {
									JSONObject _item = _list.getJSONObject(i);
									Daoju d = new Daoju();
									d.setDaojuId(_item.getInt("id"));
									d.setDaojuType(_item.getInt("type"));
									String logo = _item.getString("logo");
									// An empty logo falls back to a bundled default image name.
									if (TextUtils.isEmpty(logo))
										d.setDaojuLogo("daoju_modifyNick.png");
									else
										d.setDaojuLogo(logo);
									d.setDaojuName(_item.getString("name"));
									d.setdaojuPrice(_item.getInt("price"));
									d.setDaojuDetail(_item.getString("detail"));
									mDataList.add(d);
								}

								mAdapter.notifyDataSetChanged();

								break;
							}
						}
					} catch (Exception e) {
                        Log.e("app.example", "ACShop._getData:" + e.toString());
						// Rolls back the page so the next scroll retries it. Page 1 is never
						// decremented, and items appended before the exception stay in the list.
						if (mPageIndex > 1)
							mPageIndex--;
					} finally {
						// Runs on every outcome, so the state always returns to IDLE; hiding
						// happens even when no loading was shown.
						Utils.hideNotifyLoading(mContext); // 关闭loading
						mPostState = PostState.IDLE;
					}
				}
			});
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnGetMoney:
			Intent _it2 = new Intent().setClass(this, ACPay.class);
			this.startActivity(_it2);
			break;
		case R.id.btnGainMoney:
			Intent _it3 = new Intent().setClass(this, MyWebview.class);
			_it3.putExtra("url", Config.domain + "/help_game_gain.htm");
			_it3.putExtra("title", getString(R.string.main_gain));
			this.startActivity(_it3);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 显示当前积分
		mMyMoney.setText(((APP) getApplication()).getUMoney() + "");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the adapter and clears the image cache when the screen goes away.
		mDaojuList.setAdapter(null);
		mAdapter = null;
		ImageManager.IMClear();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Does not call super and reports every key as unhandled.
		return false;
	}

	/**
	 * arg1 is the grid position sent by the adapter. The balance is checked first: a price of 50
	 * with a balance of 30 only shows the no-money toast.
	 */
	private void useDaoju(int arg1) {
		if (mDataList == null || arg1 >= mDataList.size())
			return;
		Daoju d = mDataList.get(arg1);

		double money = ((APP) getApplication()).getUMoney();
		if (money < d.getdaojuPrice()) {
			Utils.showToast(mContext, mContext.getString(R.string.daoju_use_nomoney), true);
			return;
		}

		// Type 0 items are dispatched by id; any other type goes straight to the search screen.
		if (d.getDaojuType() == 0) {
			switch (d.getDaojuId()) {
			case 7: // 大相册
			case 6: // 大相册
			case 9: // 离婚证书
			case 5: // 查看隐藏信息
				_buyAndUseDaoju(d);
				break;
			case 3: // 恢复性别
				// Flips the current sex directly, without a dialog.
				_buyAndUseDaoju(d, "", !Config.user_sex);
				break;
			case 10: // 恢复名誉
			case 1: // 改昵称卡
			case 2: // 改手机卡
				showDialogByDaoju(d);
				break;
			case 4:
				// The balance must exceed price + 210. For example, with price 100 and balance
				// 400, 400 > 310, so extrasInt becomes 300 before the search screen opens.
				if (money <= d.getdaojuPrice() + 210) {
					Utils.showToast(mContext, mContext.getString(R.string.daoju_min_money), true);
				} else {
					d.setExtrasInt((int) (money - d.getdaojuPrice()));
					showDialogByFlower(d);
				}
				break;
			default:
				Utils.log(1, "unkown daoju name: " + d.getDaojuName() + ", id: " + d.getDaojuId());
				Utils.showToast(mContext, mContext.getString(R.string.daoju_use_getnew_version), true);
			}
		} else {
			showDialogByFlower(d);
		}
	}

	/**
	 * Opens whichever activity handles the com.belvenor.lbs.acsearch action, passing the item's
	 * id, name, price and extrasInt in the extras.
	 */
	private void showDialogByFlower(Daoju d) {
		Intent intent = new Intent();
		intent.setAction("com.belvenor.lbs.acsearch");
		Bundle _bundle = new Bundle();
		_bundle.putBoolean("isDaoju", true); // 是道具
		_bundle.putInt("id", d.getDaojuId());
		_bundle.putString("name", d.getDaojuName());
		_bundle.putInt("price", d.getdaojuPrice());
		_bundle.putInt("extrasInt", d.getExtrasInt());
		intent.putExtras(_bundle);
		startActivity(intent);
	}

	/**
	 * Sets up the dialog body for ids 1, 2, 3, 4 and 10; any other id returns without showing
	 * anything.
	 */
	private void showDialogByDaoju(Daoju d) {
		MyAlertDialog.Builder b1 = new MyAlertDialog.Builder(mContext);
		LinearLayout body = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.daoju_buy_dialog, null);
		final EditText et = (EditText) body.findViewById(R.id.daoju_edit);
		final RadioGroup rg = (RadioGroup) body.findViewById(R.id.mRadioGroup);
		RadioButton mRadioButton01 = (RadioButton) body.findViewById(R.id.mRadioButton01);
		RadioButton mRadioButton02 = (RadioButton) body.findViewById(R.id.mRadioButton02);

		switch (d.getDaojuId()) {
		case 1:
			rg.setVisibility(View.GONE);
			et.setVisibility(View.VISIBLE);
			et.setHint(R.string.daoju_change_nick);
			et.setInputType(InputType.TYPE_CLASS_TEXT);
			break;
		case 2:
			rg.setVisibility(View.GONE);
			et.setVisibility(View.VISIBLE);
			et.setHint(R.string.daoju_change_number);
			et.setInputType(InputType.TYPE_CLASS_PHONE);
			break;
		case 3:
			rg.setVisibility(View.VISIBLE);
			et.setVisibility(View.GONE);
			// Radio button 01 stands for a true user_sex, and the OK handler reads it back the
			// same way.
			if (Config.user_sex) {
				mRadioButton01.setChecked(true);
				mRadioButton02.setChecked(false);
			} else {
				mRadioButton01.setChecked(false);
				mRadioButton02.setChecked(true);
			}
			break;
		case 4:
			rg.setVisibility(View.GONE);
			et.setVisibility(View.VISIBLE);
			et.setHint(mContext.getString(R.string.daoju_send_money, d.getExtrasInt()));
			et.setInputType(InputType.TYPE_CLASS_PHONE);
			break;
		case 10:
			rg.setVisibility(View.GONE);
			et.setVisibility(View.VISIBLE);
			et.setHint(R.string.daoju_honour);
			// Limits the honour text to 10 characters.
			et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
			et.setInputType(InputType.TYPE_CLASS_TEXT);
			break;
		default:
			return;
		}

		b1.setIcon(R.drawable.find).setTitle(d.getDaojuName());
		b1.setBodyView(body);
		b1.setPositiveButton(mContext.getString(R.string.daoju_change_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (d.getDaojuId() == 1) {
					// 改昵称
					String str = et.getText().toString();
					// Empty input for ids 1 and 2 closes the dialog without a request or a toast.
					if (!TextUtils.isEmpty(str))
						_buyAndUseDaoju(d, str, Config.user_sex);
				} else if (d.getDaojuId() == 2) {
					// 改手机
					String str = et.getText().toString();
					if (!TextUtils.isEmpty(str))
						_buyAndUseDaoju(d, str, Config.user_sex);
				} else if (d.getDaojuId() == 3) {
					// 改性别
					_buyAndUseDaoju(d, "", mRadioButton01.isChecked());
				} else if (d.getDaojuId() == 4) {
					// 赠送彩金
					String str = et.getText().toString();
					if (TextUtils.isEmpty(str)) {
						Utils.showToast(mContext, mContext.getString(R.string.daoju_send_money_error));
					} else {
						int imoney = 0;
						try {
							imoney = Integer.parseInt(str);
						} catch (Exception e) {
							Utils.showToast(mContext, mContext.getString(R.string.daoju_send_money_error));
							return;
						}
						// 如果不为空，则执行赠送
						if (imoney > 0 && imoney <= d.getExtrasInt()) {
							d.setExtrasInt(imoney);
							showDialogByFlower(d);
						} else {
							Utils.showToast(mContext, mContext.getString(R.string.daoju_send_money_error));
						}
					}
				} else if (d.getDaojuId() == 10) {
					// 恢复名誉
					String str = et.getText().toString();
					if (TextUtils.isEmpty(str))
						Utils.showToast(mContext, mContext.getString(R.string.daoju_honour_error));
					else
						_buyAndUseDaoju(d, str, Config.user_sex);
				}
			}
		});

		b1.setNegativeButton(mContext.getString(R.string.main_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		b1.create().show();
	}

	// 购买并使用
	private void _buyAndUseDaoju(final Daoju d) {
		_buyAndUseDaoju(d, "", Config.user_sex);
	}

	// 购买并使用
	private void _buyAndUseDaoju(final Daoju d, final String str, final boolean sex) {
		ArrayList<NameValuePair> cookie = new ArrayList<NameValuePair>();
		cookie.add(new BasicNameValuePair("method", "buyAndUseDaoju"));
		cookie.add(new BasicNameValuePair("hostId", "" + Config.user_id));
		cookie.add(new BasicNameValuePair("daojuId", "" + d.getDaojuId()));

		if (d.getDaojuId() == 1) {
			// 改昵称
			cookie.add(new BasicNameValuePair("nick", str));
		} else if (d.getDaojuId() == 2) {
			// 改手机
			cookie.add(new BasicNameValuePair("mobile", str));
		} else if (d.getDaojuId() == 3) {
			// 改性别
			if (Config.user_sex == sex)
				return;
			cookie.add(new BasicNameValuePair("sex", sex + ""));
		} else if (d.getDaojuId() == 10) {
			// 改名誉
			cookie.add(new BasicNameValuePair("honour", str));
		}

		// 请求接口
		Http _http = new Http(this);
		_http.post(cookie, false, new Http.HttpCallback() {
			@Override
			public void onLoaded(JSONObject res) {
				try {
					if (res != null) {
						switch (res.getInt("code")) {
						case 1:
							// 扣除费用
							double money = ((APP) getApplication()).getUMoney() - d.getdaojuPrice();
							// 格式化当前的积分
							DecimalFormat df2 = new DecimalFormat("#0.0");
							((APP) getApplication()).setUMoney(money);

							mMyMoney.setText(df2.format(money).toString());

							// Applies the item's effect to the shared Config fields. Id 6 adds 5
							// photo slots, id 7 adds 15, and id 9 clears the lover fields.
							if (d.getDaojuId() == 1) {
								Config.user_nick = str;
								Utils.showToast(mContext, mContext.getString(R.string.daoju_success_nick, Config.user_nick));
							} else if (d.getDaojuId() == 2) {
								Config.user_mobile = str;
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
							} else if (d.getDaojuId() == 10) {
								// Raises the grade to at least 997 and leaves higher grades
								// unchanged.
								if (Config.user_grade < 997)
									Config.user_grade = 997;
								Utils.showToast(mContext, mContext.getString(R.string.daoju_success_visitant));
							} else if (d.getDaojuId() == 5) {
								// Id 5 only sets config key "1" to "true" and shows no toast.
								Config.user_config.put("1", "true");
							}
							break;
						// Code 0 shows a failure toast; other codes show nothing.
						case 0:
							if (d.getDaojuId() == 2)
								Utils.showToast(mContext, mContext.getString(R.string.daoju_fail_mobile));
							else
								Utils.showToast(mContext, mContext.getString(R.string.daoju_buyanduse_error));
							break;
						}
					}
				} catch (Exception e) {
					Log.e("app.example", "ACShop._getData:" + e.toString());
				}
			}
		});
	}

	private enum PostState {
		IDLE, BUSY;
	}
}
