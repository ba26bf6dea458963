/*
 * Shows the conversation with one other user, named by the message id, nick and logo passed as
 * intent extras, and lets the user send text, insert faces, copy or delete a row, and add that
 * user to the blacklist. Rows are loaded by running the adapter's filter with mUserMsgId, posted
 * through mHandler 100 ms after onResume or after a delete. onPause drops the adapter's cursor and
 * unregisters the content observer, so the list is only live between resume and pause. A sent
 * message is first stored locally as unsent, then posted to the server and marked sent when the
 * reply code is 1.
 */
package com.belvenor.lbs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvenor.lbs.control.MyAlertDialog;
import com.belvenor.lbs.entity.Msg;
import com.belvenor.lbs.io.Http;
import com.belvenor.lbs.message.MessageManager;
import com.belvenor.lbs.provider.WPManager;
import com.belvenor.lbs.util.Utils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.xp.controller.ExchangeDataService;
import com.umeng.xp.view.ExchangeViewManager;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：单条消息界面
 */
public class ACSingleMessage extends Activity implements View.OnClickListener {
	/**
	 * Created in onCreate and used for the delayed reload and scroll requests; the null checks
	 * elsewhere guard calls made before onCreate has run.
	 */
	private Handler mHandler;
	/**
	 * Shares one switch with AdapterSingleMessage.MOVE_TO_BOTTOM in mHandler, so the two values
	 * must differ.
	 */
	private final static int MESSAGE_FILTERING = 10;
	private Context mContext;
	private TextView mTopTitle;
	private Button mBtnBlackList;

	private ListView mLvMessage;
	private AdapterSingleMessage mAdapterMessage;
	private EditText mEdit;
	private ImageView mFace;
	private ViewGroup mFaceList;
	private AdapterFace mFaceAdapter;
	private Button mBtnCommit;
	private InputMethodManager mImm;
	/**
	 * These start as "" and are replaced by intent extras; Bundle.getString returns null for a
	 * missing key, so later checks use TextUtils.isEmpty, which accepts null.
	 */
	private String mUserNick = "";
	private String mUserMsgId = "";
	private String mUserLogo = "";

	public static final String USER_MSG_ID = "userMessageId";
	public static final String USER_NICK = "userNick";
	public static final String USER_LOGO = "userLogo";

	private Button mBtnBack;
	/**
	 * Adapter position of the last long-pressed row, recorded before the context menu opens and
	 * read by the copy and delete items.
	 */
	private int mLongClickIndex = 0;
	/**
	 * Row count seen at the last observer callback; 0 means no count has been recorded yet.
	 */
	private int mOldMessageCount = 0;
	private final int MENU_ITEM_COPY = 0;
	private final int MENU_ITEM_DELETE = 1;

	public ACSingleMessage() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_single_message);
		mContext = this;
		mTopTitle = (TextView) findViewById(R.id.topTitle);
		mBtnBack = (Button) findViewById(R.id.btnBack);
		mBtnBack.setOnClickListener(this);
		mBtnBlackList = (Button) findViewById(R.id.btnBlackList);
		mBtnBlackList.setOnClickListener(this);

		mEdit = (EditText) findViewById(R.id.comment);
		// Fixed width: the screen width less 70 dp converted to pixels.
		mEdit.setWidth(Config.SCREEN_WIDTH - Utils.Dip2Px(70));

		mBtnCommit = (Button) findViewById(R.id.btnCommentCommit);// 评论
		mBtnCommit.setOnClickListener(this);

		mLvMessage = (ListView) findViewById(R.id.lvPMessage);
		// The adapter starts with no cursor; rows arrive when the filter runs from onResume.
		mAdapterMessage = new AdapterSingleMessage(this, null);
		mLvMessage.setAdapter(mAdapterMessage);
		mLvMessage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Utils.log(2, "onItemClick."+position+"---" + id);

			}

		});
		mLvMessage.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				mLongClickIndex = position;
				// Returning false leaves the event unconsumed, so the context menu registered
				// below still opens for the same press.
				return false;
			}

		});
		registerForContextMenu(mLvMessage);
		mLvMessage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the list hides the keyboard and face panel and resets the face
				// icon; returning false lets scrolling and clicks proceed. mImm, mFace and
				// mFaceList are assigned later in onCreate, before any touch can arrive.
				mImm.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
				mFaceList.setVisibility(View.GONE);
				mFace.setImageResource(R.drawable.chat_emotion);
				mEdit.clearFocus();
				return false;
			}
		});
		mLvMessage.setStackFromBottom(true);
		mFace = (ImageView) findViewById(R.id.btnFace);
		mFace.setOnClickListener(this);
		mFaceList = (ViewGroup) findViewById(R.id.faceList);
		mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// With no extras the three fields keep their "" defaults and the title shows an empty
		// nick.
		Intent i = getIntent();
		if (i != null) {
			Bundle b = i.getExtras();
			if (b != null) {
				mUserNick = b.getString(USER_NICK);
				mUserMsgId = b.getString(USER_MSG_ID);
				mUserLogo = b.getString(USER_LOGO);
			}
		}
		mTopTitle
				.setText(mContext.getString(R.string.ac_singlemsg_title, mUserNick));
		// MESSAGE_FILTERING reloads the rows for mUserMsgId. AdapterSingleMessage.MOVE_TO_BOTTOM
		// scrolls to the last row.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MESSAGE_FILTERING:
					performFiltering(mUserMsgId, MESSAGE_FILTERING);
					break;
				case AdapterSingleMessage.MOVE_TO_BOTTOM: {
					// 滚动到列表末尾
					if (mAdapterMessage != null) {
						scrollListView(mAdapterMessage.getCount() - 1);
					}
					break;
				}
				default:
					break;
				}
			}
		};
		mAdapterMessage.setUserLogo(mUserLogo);
		mAdapterMessage.setParentHandle(mHandler);
		// The banner is added only while user config "2" is false.
		if (!Utils.getUserConfig("2")) {
			ad();
		}
	}

	/**
	 * text is the message id handed to the adapter's filter; the ListView is passed as the filter
	 * listener that is told when filtering completes.
	 */
	private void performFiltering(CharSequence text, int keyCode) {
		if (mAdapterMessage != null) {
			Filter filter = mAdapterMessage.getFilter();
			filter.filter(text, mLvMessage);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		Intent i = getIntent();
		if (i != null) {
			Bundle b = i.getExtras();
			if (b != null) {
				mUserNick = b.getString(USER_NICK);
				mUserMsgId = b.getString(USER_MSG_ID);
				mUserLogo = b.getString(USER_LOGO);
			}
		}
		mTopTitle
				.setText(mContext.getString(R.string.ac_singlemsg_title, mUserNick));

	}

	@Override
	protected void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);
		// 设置观察者，来查看是否收到数据
		registerProviderStatusObserver();

		// The reload is posted 100 ms later rather than run directly inside onResume.
		if (mHandler != null && mAdapterMessage != null) {
			Message msg = new Message();
			msg.what = MESSAGE_FILTERING;
			mHandler.sendMessageDelayed(msg, 100);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		unregisterProviderStatusObserver();

		if (mAdapterMessage != null) {
			// Releases the adapter's cursor while paused; onResume filters again to load a fresh
			// one.
			mAdapterMessage.changeCursor(null);
		}
	}

	private void registerProviderStatusObserver() {
		getContentResolver().registerContentObserver(Msg.MsgColumns.CONTENT_URI,
				true, mProviderStatusObserver);
	}

	private void unregisterProviderStatusObserver() {
		getContentResolver().unregisterContentObserver(mProviderStatusObserver);
	}

	/**
	 * Runs on the thread that built the activity, since its Handler is created in the field
	 * initializer. Example: stored 0 and n=5 only records 5; later stored 5 and n=6 stores 6,
	 * drops any pending scroll and posts one after 100 ms; n=4 after a delete just stores 4. So
	 * the first message of an empty conversation only sets the baseline.
	 */
	private ContentObserver mProviderStatusObserver = new ContentObserver(
			new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			Utils.log(1, "ContentObserver onChange selfChange: " + selfChange);
			if (mAdapterMessage != null) {
				int n = mAdapterMessage.getCount();
				if (mOldMessageCount == 0) {
					mOldMessageCount = n;
				} else if (n > mOldMessageCount) {
					mOldMessageCount = n;
					if (mHandler != null) {
						if (mHandler.hasMessages(AdapterSingleMessage.MOVE_TO_BOTTOM)) {
							mHandler.removeMessages(AdapterSingleMessage.MOVE_TO_BOTTOM);
						}
						Message msgScroll = new Message();
						msgScroll.what = AdapterSingleMessage.MOVE_TO_BOTTOM;
						mHandler.sendMessageDelayed(msgScroll, 100);
					}
				} else {
					mOldMessageCount = n;
				}
			}
		}
	};

	private void toFinish() {
		finish();
	}

	private void addToBlackList() {
		if (TextUtils.isEmpty(mUserMsgId)|| TextUtils.isEmpty(mUserMsgId) || TextUtils.isEmpty(mUserMsgId)) {
			Utils.showToast(this, getString(R.string.ac_single_message_addblack_error));
		} else {
			// An existing blacklist entry only triggers a toast; otherwise a Msg describing the
			// other user is built and stored with insertBlackList.
			if(WPManager.isInBlackList(mContext, mUserMsgId)){
				Utils.showToast(this, getString(R.string.ac_single_message_isinblack,mUserNick),true);
			}else{
				Msg msg = MessageManager.getNormalMsgBody("add to blacklist");
				msg.setOwnerId(Config.user_id+"");
				msg.setMsgId(mUserMsgId);
				msg.setName(mUserNick);
				msg.setLogo(mUserLogo);
				msg.setMsgGroup(Msg.MSG_GROUP_NORMAL);
				msg.setDirection(Msg.MSG_DIRECTION_SEND);
				msg.setState(Msg.MSG_STATE_UNSEND);
				WPManager.insertBlackList(getApplicationContext(),msg);
				Utils.showToast(this, getString(R.string.ac_single_message_addblack_ok,mUserNick),true);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Broadcast "action_close_message" every time this screen is destroyed.
		sendBroadcast(new Intent("action_close_message"));
		if (mAdapterMessage != null) {
			Cursor cursor = mAdapterMessage.getCursor();
			// onPause normally has already swapped the cursor to null; this closes one that is
			// still open.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		// Detaching the adapter before dropping it lets the list stop reading from it.
		mLvMessage.setAdapter(null);
		mAdapterMessage = null;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack: {
			toFinish();
			break;
		}
		case R.id.btnFace: {
			_openFaceList();
			break;
		}
		case R.id.btnBlackList: {
			addToBlackList();
			break;
		}
		case R.id.btnCommentCommit: {
			MobclickAgent.onEvent(this, "chat_send");
			commitComment(mEdit.getText().toString());
			break;
		}
		default:
			break;
		}
	}

	private void commitComment(String pContent) {
		if (!TextUtils.isEmpty(pContent)) {
			Msg msg = MessageManager.getNormalMsgBody(pContent);
			msg.setOwnerId(Config.user_id + "");
			// When the conversation already has rows, the adapter copies the peer's details into
			// msg; otherwise the intent's id, nick and logo are used.
			if (mAdapterMessage.getCount() > 0) {
				mAdapterMessage.fillMsgInfo(msg);
			} else {
				msg.setMsgId(mUserMsgId);
				msg.setName(mUserNick);
				msg.setLogo(mUserLogo);
			}
			msg.setMsgGroup(Msg.MSG_GROUP_NORMAL);
			msg.setDirection(Msg.MSG_DIRECTION_SEND);
			msg.setState(Msg.MSG_STATE_UNSEND);
			// Stored as unsent before any network call, so the row shows up through the observer
			// even if the send fails.
			WPManager.insertMsg(getApplicationContext(), msg);
			// After the insert, name and logo become the sender's own, so the stored row keeps the
			// peer's details while the body sent to the server carries the sender's.
			msg.setName(Config.user_nick);
			msg.setLogo(Config.user_logo);
			mEdit.setText("");
			sendToPushServer(msg);
		}
	}

	private void sendToPushServer(final Msg msg) {
		final String uid = Config.user_id + "";
		if (TextUtils.isEmpty(uid)) {
			// 请先登录
			return;
		}
		MessageManager.sendSingleMsg(getApplicationContext(), uid,
				msg.getMsgId(), msg.toMsgBodyString(),
				new Http.HttpCallback() {
					@Override
					public void onLoaded(JSONObject result) {
						if (result != null) {
							try {
								int code = result.getInt("code");
								// Codes -3, 0, -1 and unknown values show a toast or log and
								// return; 1 marks the row sent; -2 skips the state update. Only 1
								// and -2 reach the input reset and scroll below.
								switch (code) {
								case -3: {
									// 发送太频繁
									Utils.showToast(ACSingleMessage.this,
											getString(R.string.acuserinfo_send_too_more));
									return;
								}
								case -2:
									break;
								case 0: {
									// 服务器出错
									Utils.showToast(ACSingleMessage.this,
											getString(R.string.acuserinfo_server_error));
									return;
								}
								case -1: {
									// 发送错误，可能接收者(收藏)被删
									Utils.showToast(
											ACSingleMessage.this,
											getString(R.string.acuserinfo_no_user),
											true);
									return;
								}
								case 1: {
									Utils.log(1, "sendSingleMsg ok " + code);
									msg.setState(Msg.MSG_STATE_SENDED);
									WPManager.updateMsgState(mContext, msg);
									break;
								}
								default: {
									Utils.log(1,
											"sendSingleMsg error: "
													+ result.getInt("code"));
									return;
								}
								}
								// After a send that reached the server, the input is closed the
								// same way as on a list touch, and the list scrolls to the newest
								// row 100 ms later.
								mImm.hideSoftInputFromWindow(mEdit.getWindowToken(),
										0);
								mFaceList.setVisibility(View.GONE);
								mFace.setImageResource(R.drawable.chat_emotion);
								mEdit.clearFocus();
								if (mHandler != null && mAdapterMessage != null) {
									Message msgScroll = new Message();
									msgScroll.what = AdapterSingleMessage.MOVE_TO_BOTTOM;
									mHandler.sendMessageDelayed(msgScroll, 100);
								}
							} catch (JSONException e) {
								Utils.log(4, e.toString());
							}
						}
					}
				});
	}

	private void scrollListView(final int pos) {
		// smoothScrollToPosition is called by reflection from API level 8 up; below that
		// setSelection jumps straight to the row. A reflection failure is printed and the list
		// does not move.
		if (Build.VERSION.SDK_INT >= 8) {
			try {
				Method mh = ListView.class.getMethod("smoothScrollToPosition",
						int.class);
				mh.invoke(mLvMessage, pos);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			mLvMessage.setSelection(pos);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			// Text still in the box makes Back ask before leaving: OK finishes, Cancel only closes
			// the dialog.
			if (!TextUtils.isEmpty(mEdit.getText().toString())) {
				MyAlertDialog.Builder builder = new MyAlertDialog.Builder(
						ACSingleMessage.this)
						.setIcon(R.drawable.edit_icon)
						.setTitle(
								getString(R.string.ac_shuoshuo_unsave_title))
						.setMessage(
								getString(R.string.ac_shuoshuo_unsave));

				builder.setPositiveButton(getString(R.string.main_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finish();
							}
						})
						.setNegativeButton(getString(R.string.main_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.cancel();
									}
								}).create().show();

			} else {
				finish();
			}

			break;
		}
		}
		return false;
	}

	/**
	 * Toggles between the face panel and the keyboard and swaps the button icon to match. The face
	 * grid is inflated and its adapter built only on the first open.
	 */
	private void _openFaceList() {
		if (mFaceList.getVisibility() == View.GONE) {
			mFaceList.setVisibility(View.VISIBLE);
			mFace.setImageResource(R.drawable.chat_keypad);
			mImm.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
			if (mFaceAdapter == null) {
				LayoutInflater factory = LayoutInflater.from(this);
				final View layout = factory.inflate(R.layout.face, null);
				GridView gvFace0 = (GridView) layout.findViewById(R.id.gvFace0);
				mFaceList.addView(layout);
				mFaceAdapter = new AdapterFace(this,
						Config.FACES_JSON_ARRAY, gvFace0, mEdit);
				gvFace0.setAdapter(mFaceAdapter);

				// Focusing the text box closes the face panel; clearFocus at the end of this
				// branch lets a later tap on the box fire this listener.
				mEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							mFaceList.setVisibility(View.GONE);
							mFace.setImageResource(R.drawable.chat_emotion);
						}
					}
				});
			}
			mEdit.clearFocus();
		} else {
			mFaceList.setVisibility(View.GONE);
			mFace.setImageResource(R.drawable.chat_emotion);
			// Requesting focus also runs the listener above before the keyboard is forced open.
			mEdit.requestFocus();
			mImm.showSoftInput(mEdit, InputMethodManager.SHOW_FORCED);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(getString(R.string.ac_singlemsg_menu_title));
		menu.add(0, MENU_ITEM_COPY, 0,
				getString(R.string.ac_singlemsg_menu_copy));
		menu.add(0, MENU_ITEM_DELETE, 0,
				getString(R.string.ac_singlemsg_menu_delete));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (mAdapterMessage == null) {
			return super.onContextItemSelected(item);
		}
		switch (item.getItemId()) {
		case MENU_ITEM_COPY: {
			// Copies the long-pressed row's body to the clipboard; an empty body copies nothing
			// and shows no toast.
			String pText = mAdapterMessage.getBodyByIndex(mLongClickIndex);
			if (!TextUtils.isEmpty(pText)) {
				ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clip.setText(pText);
				Utils.showToast(this, "已复制到剪贴板");
			}
			break;
		}
		case MENU_ITEM_DELETE: {
			int _id = mAdapterMessage.getIDByIndex(mLongClickIndex);
			// Deletes by the row's database id, then reloads the list 100 ms later.
			WPManager.deleteMsgByID(mContext.getApplicationContext(), _id);
			if (mHandler != null) {
				Message msg = new Message();
				msg.what = MESSAGE_FILTERING;
				mHandler.sendMessageDelayed(msg, 100);
			}
			break;
		}
		}
		return true;
	}
	
	private void ad() {
		ViewGroup banner = (ViewGroup) findViewById(R.id.banner);
		ExchangeDataService ad = new ExchangeDataService();
		ExchangeViewManager adViewManager = new ExchangeViewManager(ACSingleMessage.this, ad);
		// Fills the banner view with an exchange ad view using an empty keyword array.
		adViewManager.addView(banner, 6, new String[] {});
	}
}
