/*
 * Shows a message inbox as a ViewPager whose real pages are a system-message list and a
 * private-message list, with a placeholder page at each end that snaps back to the nearest real
 * page. Both lists use AdapterMessage, start with a null cursor, and get their rows only through
 * performFiltering. performFiltering is reached through the MESSAGE_FILTERING handler message,
 * posted 100 ms after resume and after each bulk action or deletion. onResume registers a content
 * observer that refreshes the unread badges. onPause unregisters it and drops both cursors, so
 * every resume rebuilds the lists from the store through WPManager.
 */
package com.belvenor.lbs;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belvenor.lbs.entity.Msg;
import com.belvenor.lbs.io.Http;
import com.belvenor.lbs.message.MessageManager;
import com.belvenor.lbs.provider.WPManager;
import com.belvenor.lbs.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ACMessageBox extends Activity implements View.OnClickListener {

	/**
	 * Handler what-code that refilters both lists; it is also passed as keyCode to
	 * performFiltering, which does not use it.
	 */
	private static final int MESSAGE_FILTERING = 10;

	private ViewPager mMessagePager;

	/**
	 * Pager indices of the two real pages. Index 0 and the last child are placeholders.
	 */
	private final static int PAGE_SYSTEM_MESSAGE = 1;
	private final static int PAGE_PRIVATE_MESSAGE = 2;
	private ListView mLvMessage;
	private AdapterMessage mAdapterMessage;
	private Button mBtnTopMenuMsg;
	private ListView mLvPMessage;
	private AdapterMessage mAdapterPMessage;
	private Button mBtnTopMenuPMsg;

	private TextView mNewCount, mNewPCount;

	private Resources mResources;

	private Button mDelReaded;
	private Button mClearUnread;

	private PopupWindow mPop;

	private Context mContext;
	private Handler mHandler;

	/**
	 * Row position of the last long press in either list; onContextItemSelected reads it against
	 * whichever page is current, so the two lists share it.
	 */
	private int mLongClickIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_message_box);

		mContext = this;

		mMessagePager = (ViewPager) findViewById(R.id.messagepager);

		mMessageAdapter = new AwesomePagerAdapter();
		// A limit of 4 keeps neighbouring pages attached; the adapter can only hand back existing
		// children and never rebuilds a page.
		mMessagePager.setOffscreenPageLimit(4);
		mMessagePager.setAdapter(mMessageAdapter);
		mMessagePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int rightPageIndex) {
				// The first and last pages are placeholders; bounce back to the nearest real page
				int pageCount = mMessagePager.getChildCount();
				// With four children, selecting 0 jumps to 1 and selecting 3 jumps to 2. The jump
				// fires onPageSelected again with the real index, so the tab style follows the
				// page actually shown.
				if (rightPageIndex == 0) {
					rightPageIndex = 1;
					_rollFlipper(rightPageIndex);
				} else if (rightPageIndex == pageCount - 1) {
					rightPageIndex = pageCount - 2;
					_rollFlipper(rightPageIndex);
				}
				resetTopMenuStyle(rightPageIndex);
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}
		});

		mResources = getResources();

		initPopSetting();

		mLvMessage = (ListView) findViewById(R.id.lvMessage);
		mAdapterMessage = new AdapterMessage(getApplicationContext(), null, false);
		mLvMessage.setAdapter(mAdapterMessage);
		mLvMessage.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Utils.log(2, "onItemClick." + position + "---" + id);
				// getMsgByUserId is given the row position here, not a user id.
				Msg m = mAdapterMessage.getMsgByUserId(position);
				_clickMessage(m);
			}
		});
		mLvMessage.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				mLongClickIndex = position;
				// Returning false lets the long press go on to open the context menu registered
				// below; this listener only records the position.
				return false;
			}
		});
		this.registerForContextMenu(mLvMessage);

		mLvPMessage = (ListView) findViewById(R.id.lvPMessage);
		mAdapterPMessage = new AdapterMessage(getApplicationContext(), null, true);
		mLvPMessage.setAdapter(mAdapterPMessage);
		mLvPMessage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter field is set to null in onDestroy, so clicks arriving after that are
				// ignored.
				if (mAdapterPMessage != null) {
					Msg m = mAdapterPMessage.getMsgByUserId(position);
					_clickPMessage(m);
				}
			}
		});
		mLvPMessage.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				mLongClickIndex = position;
				return false;
			}
		});
		this.registerForContextMenu(mLvPMessage);

		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnClear).setOnClickListener(this);
		mBtnTopMenuMsg = (Button) findViewById(R.id.btnTopMenuMsg);
		mBtnTopMenuMsg.setOnClickListener(this);
		mBtnTopMenuPMsg = (Button) findViewById(R.id.btnTopMenuPMsg);
		mBtnTopMenuPMsg.setOnClickListener(this);

		mNewCount = (TextView) findViewById(R.id.newMessage);
		mNewPCount = (TextView) findViewById(R.id.newPMessage);

		// Registered here and unregistered in onDestroy; the receiver's branch for this action is
		// empty.
		IntentFilter filter0 = new IntentFilter("action_close_message");
		registerReceiver(myBroadcastReceiver, filter0);

		NotificationManager _notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Removes the notification posted under the id R.string.appname_cn when the inbox opens.
		_notificationManager.cancel(R.string.appname_cn);

		// Created on the main thread, so the delayed filtering requests run on the UI thread.
		mHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case MESSAGE_FILTERING:
					performFiltering("MESSAGE", MESSAGE_FILTERING);
					break;
				default:
					break;
				}
			}
		};

		// Opens on the system page if it has unread messages, otherwise on the private page if
		// that has unread messages, otherwise on the system page.
		if (WPManager.getUnreadSysMsgCount(this) > 0) {
			_rollFlipper(PAGE_SYSTEM_MESSAGE);
		} else if (WPManager.getUnreadNormalMsgCount(this) > 0) {
			_rollFlipper(PAGE_PRIVATE_MESSAGE);
		} else {
			_rollFlipper(PAGE_SYSTEM_MESSAGE);
		}
	}

	/**
	 * Builds the settings popup once. Any touch on its layout dismisses it, and returning false
	 * still lets the two buttons receive their clicks.
	 */
	private void initPopSetting() {
		LinearLayout twoBtnLayout = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.messagebox_setting, null);
		twoBtnLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mPop != null && mPop.isShowing()) {
					mPop.dismiss();
				}

				return false;
			}
		});

		mClearUnread = (Button) twoBtnLayout.findViewById(R.id.btn_clearunread);
		mClearUnread.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearUnread();

				if (mPop != null && mPop.isShowing()) {
					mPop.dismiss();
				}
			}
		});
		mDelReaded = (Button) twoBtnLayout.findViewById(R.id.btn_delreaded);
		mDelReaded.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				delReaded();

				if (mPop != null && mPop.isShowing()) {
					mPop.dismiss();
				}
			}
		});

		mPop = new PopupWindow(twoBtnLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * On the system page it marks groups 1 and 2 read; on the private page it marks group 0 read.
	 * Any other page changes nothing, but the lists are still refiltered.
	 */
	private void clearUnread() {
		switch (mMessagePager.getCurrentItem()) {
		case PAGE_SYSTEM_MESSAGE:
			WPManager.updateStateToReadAll(this, 1);
			WPManager.updateStateToReadAll(this, 2);
			break;
		case PAGE_PRIVATE_MESSAGE:
			WPManager.updateStateToReadAll(this, 0);
			break;
		}

		// Only the private adapter is checked, but onDestroy nulls both adapters together. The 100
		// ms delay posts the refilter after the update call returns.
		if (mHandler != null && mAdapterPMessage != null) {
			android.os.Message m = new android.os.Message();
			m.what = MESSAGE_FILTERING;
			mHandler.sendMessageDelayed(m, 100);
		}
	}

	/**
	 * Uses the same page-to-group mapping as clearUnread, but deletes messages already read
	 * instead of marking them.
	 */
	private void delReaded() {
		switch (mMessagePager.getCurrentItem()) {
		case PAGE_SYSTEM_MESSAGE:
			WPManager.deleteReadedMsgByGroup(this, 1);
			WPManager.deleteReadedMsgByGroup(this, 2);
			break;
		case PAGE_PRIVATE_MESSAGE:
			WPManager.deleteReadedMsgByGroup(this, 0);
			break;
		}

		if (mHandler != null && mAdapterPMessage != null) {
			android.os.Message m = new android.os.Message();
			m.what = MESSAGE_FILTERING;
			mHandler.sendMessageDelayed(m, 100);
		}
	}

	/**
	 * Passes the constraint "MESSAGE" to each adapter's Filter, with the ListView as the listener
	 * that is told when filtering completes. Each adapter is skipped when null.
	 */
	private void performFiltering(CharSequence constraint, int keyCode) {
		if (mAdapterMessage != null) {
			Filter filter = mAdapterMessage.getFilter();
			filter.filter(constraint, mLvMessage);
		}

		if (mAdapterPMessage != null) {
			Filter filter = mAdapterPMessage.getFilter();
			filter.filter(constraint, mLvPMessage);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		// The badges are refreshed and the observer is re-registered before the lists are
		// refiltered, because onPause cleared their cursors.
		resetTitleMsgCount();
		registerProviderStatusObserver();

		if (mHandler != null && mAdapterPMessage != null) {
			android.os.Message m = new android.os.Message();
			m.what = MESSAGE_FILTERING;
			mHandler.sendMessageDelayed(m, 100);
		}
	}

	/**
	 * A badge shows the unread count when it is positive, for example 3 unread system messages
	 * gives "3", and is hidden otherwise.
	 */
	private void resetTitleMsgCount() {
		long count = WPManager.getUnreadSysMsgCount(mContext);
		if (count > 0) {
			mNewCount.setText("" + count);
			mNewCount.setVisibility(View.VISIBLE);
		} else {
			mNewCount.setVisibility(View.GONE);
		}

		count = WPManager.getUnreadNormalMsgCount(mContext);
		if (count > 0) {
			mNewPCount.setText("" + count);
			mNewPCount.setVisibility(View.VISIBLE);
		} else {
			mNewPCount.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

		// Undoes the registration made in onResume. changeCursor(null) closes the old cursor, so
		// both lists stay empty until the next filtering.
		unregisterProviderStatusObserver();
		if (mAdapterPMessage != null) {
			mAdapterPMessage.changeCursor(null);
		}
		if (mAdapterMessage != null) {
			mAdapterMessage.changeCursor(null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myBroadcastReceiver);

		// Closes any cursor still held, for example one set by filtering after the last onPause.
		// The adapters are then detached and nulled; the null checks in the handlers and
		// onContextItemSelected test for this.
		Cursor cs = mAdapterMessage.getCursor();
		if (cs != null && !cs.isClosed()) {
			cs.close();
		}
		cs = mAdapterPMessage.getCursor();
		if (cs != null && !cs.isClosed()) {
			cs.close();
		}

		mLvMessage.setAdapter(null);
		mAdapterMessage = null;

		mLvPMessage.setAdapter(null);
		mAdapterPMessage = null;
	}

	private void registerProviderStatusObserver() {
		// With notifyForDescendants true, a change to any URI under CONTENT_URI triggers onChange.
		getContentResolver().registerContentObserver(Msg.MsgColumns.CONTENT_URI, true,
				mProviderStatusObserver);
	}

	private void unregisterProviderStatusObserver() {
		getContentResolver().unregisterContentObserver(mProviderStatusObserver);
	}

	/**
	 * Its Handler is created during field initialisation on the main thread, so onChange runs
	 * there. It updates only the badges; the lists are refreshed by filtering.
	 */
	private ContentObserver mProviderStatusObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			resetTitleMsgCount();
		}
	};

	private void _rollFlipper(int pageIndex) {
		mMessagePager.setCurrentItem(pageIndex);
	}

	/**
	 * Shuoshuo-group messages open ACSingleShuoshuo with msgId as "shuoshuoId". The system group
	 * and every other group open ACUserInfo with msgId as "userId". After launching, the message
	 * is marked read and saved by group.
	 */
	private void _clickMessage(Msg message) {
		Intent _intent = null;
		Bundle _bundle = new Bundle();
		switch (message.getMsgGroup()) {
		case Msg.MSG_GROUP_SYSTEM:
			_intent = new Intent(this, ACUserInfo.class);
			_bundle.putString("userId", "" + message.getMsgId());
			_intent.putExtras(_bundle);
			break;
		case Msg.MSG_GROUP_SHUOSHUO:
			_intent = new Intent(this, ACSingleShuoshuo.class);
			_bundle.putString("shuoshuoId", "" + message.getMsgId());
			_intent.putExtras(_bundle);
			break;
		default:
			_intent = new Intent(this, ACUserInfo.class);
			_bundle.putString("userId", "" + message.getMsgId());
			_intent.putExtras(_bundle);
		}

		startActivity(_intent);

		message.setState(Msg.MSG_STATE_READED);
		WPManager.updateMsgStateByGroup(mContext, message);
	}

	/**
	 * Opens the conversation with the message's name, msgId and logo. Unlike _clickMessage, it
	 * does not mark anything read here.
	 */
	private void _clickPMessage(Msg m) {
		if (m != null) {
			Intent _intent = new Intent(this, ACSingleMessage.class);
			Bundle _bundle = new Bundle();
			_bundle.putString("userNick", m.getName());
			_bundle.putString("userMessageId", m.getMsgId());
			_bundle.putString("userLogo", m.getLogo());
			_intent.putExtras(_bundle);

			startActivity(_intent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			toFinish();
			break;
		case R.id.btnTopMenuMsg:
			_rollFlipper(PAGE_SYSTEM_MESSAGE);
			break;
		case R.id.btnTopMenuPMsg:
			_rollFlipper(PAGE_PRIVATE_MESSAGE);
			break;
		case R.id.btnClear:
			messageSetting(v);
			break;
		default:
			break;
		}
	}

	/**
	 * Toggles the popup below the clicked button. Its height fills from the button's bottom edge
	 * to the screen bottom: with a screen height of 1280 and a button bottom of 150, the height is
	 * 1130. Errors while showing it are only logged.
	 */
	private void messageSetting(View v) {
		if (v == null || mPop == null) {
			return;
		}
		if (!mPop.isShowing()) {
			Rect mTempRect = new Rect();
			v.getGlobalVisibleRect(mTempRect);

			mPop.setHeight(Config.SCREEN_HEIGHT - mTempRect.bottom);
			mPop.setAnimationStyle(R.style.eventSetAnimation);
			try {
				mPop.showAtLocation((View) findViewById(R.id.message_root), Gravity.TOP, Config.SCREEN_WIDTH - mTempRect.width(),
						mTempRect.bottom);
				mPop.update();
			} catch (Exception e) {
				Utils.log(1, "pop showAtLocation error: " + e.toString());
			}
		} else {
			mPop.dismiss();
		}
	}

	/**
	 * Back first closes an open popup and consumes the key. Otherwise it calls toFinish and
	 * returns false, so the default back handling also runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (mPop != null && mPop.isShowing()) {
				mPop.dismiss();
				return true;
			} else {
				toFinish();
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Broadcasts the action "1205" before finishing, so other components are notified that the
	 * inbox closed.
	 */
	private void toFinish() {
		sendBroadcast(new Intent("1205"));
		finish();
	}

	private MyBroadcastReceiver myBroadcastReceiver = new MyBroadcastReceiver();
	private AwesomePagerAdapter mMessageAdapter;

	// Serves the pages that are already laid out as children of the pager
	private class AwesomePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// The page count is the pager's child count, placeholders included; instantiateItem
			// returns the already existing child at that index.
			return mMessagePager.getChildCount();
		}

		@Override
		public void destroyItem(View container, int position, Object object) {

		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public Object instantiateItem(View container, int position) {
			return mMessagePager.getChildAt(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are the child views themselves, so identity is the match.
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Returns null because there is no adapter state to restore.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

	}

	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("action_close_message")) {

			}
		}
	}

	/**
	 * The selected tab gets the top_menu_bg_on background, the "on" text colour and shadow radius
	 * 0; the other tab gets the plain style. Indices other than the two real pages leave both tabs
	 * unchanged.
	 */
	private void resetTopMenuStyle(int currentItem) {
		if (mBtnTopMenuMsg == null || mBtnTopMenuPMsg == null) {
			return;
		}

		if (currentItem == PAGE_SYSTEM_MESSAGE) {
			mBtnTopMenuPMsg.setBackgroundResource(R.drawable.button_top_menu);
			mBtnTopMenuPMsg.setTextColor(mResources.getColor(R.drawable.topMenuFontColor));
			mBtnTopMenuPMsg.setShadowLayer(1, 1, 1, mResources.getColor(R.drawable.topMenuFontColorOn));

			mBtnTopMenuMsg.setBackgroundResource(R.drawable.top_menu_bg_on);
			mBtnTopMenuMsg.setTextColor(mResources.getColor(R.drawable.topMenuFontColorOn));
			mBtnTopMenuMsg.setShadowLayer(0, 1, 1, mResources.getColor(R.drawable.topMenuFontColorOn));
		} else if (currentItem == PAGE_PRIVATE_MESSAGE) {
			mBtnTopMenuMsg.setBackgroundResource(R.drawable.button_top_menu);
			mBtnTopMenuMsg.setTextColor(mResources.getColor(R.drawable.topMenuFontColor));
			mBtnTopMenuMsg.setShadowLayer(1, 1, 1, mResources.getColor(R.drawable.topMenuFontColorOn));

			mBtnTopMenuPMsg.setBackgroundResource(R.drawable.top_menu_bg_on);
			mBtnTopMenuPMsg.setTextColor(mResources.getColor(R.drawable.topMenuFontColorOn));
			mBtnTopMenuPMsg.setShadowLayer(0, 1, 1, mResources.getColor(R.drawable.topMenuFontColorOn));
		}
	}

	/**
	 * Equals the item id 0 passed to menu.add in onCreateContextMenu.
	 */
	final private int MENU_ITEM_DELETE = 0;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(getString(R.string.ac_singlemsg_menu_title));
		// Both lists register the same one-item menu, with group 0, id 0 and order 0.
		menu.add(0, 0, 0, getString(R.string.ac_singlemsg_menu_delete));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// After onDestroy the adapters are null, so the selection falls back to the default
		// handling.
		if (mAdapterMessage == null) {
			return super.onContextItemSelected(item);
		}
		switch (item.getItemId()) {
		case MENU_ITEM_DELETE:
			// Deletes the long-pressed row of the list on the current page, using that message's
			// id and group. The event is then consumed, even if no case matched.
			switch (mMessagePager.getCurrentItem()) {
			case PAGE_SYSTEM_MESSAGE:
				Msg sysm = mAdapterMessage.getMsgByUserId(mLongClickIndex);
				WPManager.deleteMsgByMsgID(getApplicationContext(), sysm.getMsgId(), sysm.getMsgGroup());
				break;
			case PAGE_PRIVATE_MESSAGE:
				Msg prim = mAdapterPMessage.getMsgByUserId(mLongClickIndex);
				WPManager.deleteMsgByMsgID(getApplicationContext(), prim.getMsgId(), prim.getMsgGroup());
				break;
			}

			if (mHandler != null && mAdapterPMessage != null) {
				android.os.Message m = new android.os.Message();
				m.what = MESSAGE_FILTERING;
				mHandler.sendMessageDelayed(m, 100);
			}
			break;
		}
		return true;
	}
	
	/**
	 * Imports private messages from the server once per install. The "private_message_updated"
	 * preference flag guards the import and is set only after every item has been inserted.
	 */
	private void updateOldMsgData() {
		boolean updated = mContext.getApplicationContext().getSharedPreferences("client_preferences", Context.MODE_PRIVATE).getBoolean("private_message_updated", false);
		if (updated) {
			return;
		}
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "getMyMessage"));
		params.add(new BasicNameValuePair("hostId", "" + Config.user_id));
		// Requests the "getMyMessage" method for the current user, with type "3".
		params.add(new BasicNameValuePair("type", "3"));

		new Http(this).post(params, new Http.HttpCallback() {
			
			@Override
			public void onLoaded(JSONObject result) {
				try {
					if (result != null) {
						// Only code 1 is handled; any other code or null result leaves the flag
						// unset, so a later call asks again.
						switch (result.getInt("code")) {
						case 1:
							JSONArray _list = result.getJSONArray("result");
							int _len = _list.length();
							for (int index = 0; index < _len; index++) {
								JSONObject data = _list.getJSONObject(index);
								
								Msg m = MessageManager.getNormalMsgBody(data.getString("body"));
								m.setOwnerId(Config.user_id + "");
								m.setName(data.getString("userNick"));
								m.setLogo(data.getString("userLogo"));
								Long ctime = Long.parseLong(data.getString("createTime"));
								// createTime is multiplied by 1000 before storing: "1500" becomes
								// "1500000".
								m.setCreatTime(ctime * 1000 + "");

								int hostid = data.getInt("hostId");
								int fromuserid = data.getInt("fromUserId");
								// The stored msgId is the other party. A message the user sent
								// keeps hostId, and a received one keeps fromUserId, so both
								// directions file under the same conversation.
								if (fromuserid == Config.user_id) {
									m.setDirection(Msg.MSG_DIRECTION_SEND);
									m.setMsgId(hostid + "");
								} else {
									m.setDirection(Msg.MSG_DIRECTION_RECEIVE);
									m.setMsgId(fromuserid + "");
								}

								m.setMsgGroup(Msg.MSG_GROUP_NORMAL);

								boolean isRead = data.getBoolean("isRead");
								if (isRead) {
									m.setState(Msg.MSG_STATE_READED);
								} else {
									m.setState(Msg.MSG_STATE_UNREAD);
								}

								WPManager.insertMsg(mContext, m);
							}
							SharedPreferences mSharedPrefs = mContext.getApplicationContext()
									.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = mSharedPrefs.edit();
							editor.putBoolean("private_message_updated", true);
							editor.commit();
							break;
						}
					}
				} catch (Exception e) {
					// Any JSON or parse error stops the loop. Items inserted before the error stay
					// stored, and the flag is not set.
					Utils.log(4, "ACMessageBox.updateOldMsgData: " + e.toString());
				}
			}
		});
	}
	
}
