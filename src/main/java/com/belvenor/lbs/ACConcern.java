/*
 * Hosts a ViewPager whose pages are the pager's own inflated children, with top-menu buttons above
 * them: followed users, events, talk/picture lists and a ranking page. The two outer pages act as
 * bumpers that bounce back inward, and each inner page maps to a top-menu index equal to page
 * minus one. When a page is selected, the content page for that index is created or resumed and
 * every other content page is paused. The followed-users list and the recommendation list are
 * loaded through one shared Http object, with mIsBusy guarding against overlapping friend loads.
 * Channel navigation and a sliding subscription drawer feed channel ids to the talk and picture
 * lists, and drawer choices are stored in SharedPreferences under "subscribe_<id>" keys.
 */
package com.belvenor.lbs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.belvenor.lbs.cache.ImageManager;
import com.belvenor.lbs.control.FlipOverListener;
import com.belvenor.lbs.control.MyListView;
import com.belvenor.lbs.control.MyViewGroup;
import com.belvenor.lbs.entity.User;
import com.belvenor.lbs.io.Http;
import com.belvenor.lbs.io.Http.HttpCallback;
import com.belvenor.lbs.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ACConcern extends Activity implements OnClickListener {

	/**
	 * Request code that onActivityResult matches; a result with "concernChanged" set to true makes
	 * it reload the followed-users list.
	 */
	public static final int REQUEST_CODE_USER_INFO = 100;
	
	// 快速导航左箭头长按标示
	private static int mLongClickBeginX = -1;

	// 处理快速导航长按事件 1.前移 2.后移 3.停止
	private static final int NAVIGATION_LONG_CLICK_TO_LEFT = 10;
	/**
	 * What-codes handled by mHandler. A long press on an arrow starts a chain of step messages
	 * that repeats every 20 ms. The chain ends when a step leaves the scroll position unchanged,
	 * or when a STOP message removes the pending steps.
	 */
	private static final int NAVIGATION_LONG_CLICK_TO_RIGHT = 11;
	private static final int NAVIGATION_LONG_CLICK_STOP = 12;
	/**
	 * Handled by opening the event settings popup, but only when the pager is on item 2 (the event
	 * page) and the event list reports no limit yet.
	 */
	private static final int SHOW_POP_ONSTART = 13;
	/**
	 * Posted by onResume with a 1 s delay while the menu strip is hidden, so resetTopMenuStyle
	 * runs after layout has given the buttons real positions.
	 */
	private static final int MODIFY_MENU_BG = 14;
	/**
	 * arg1 carries the target user id. The handler starts ACMap1V1 only when arg1 is positive.
	 */
	private static final int START_ACMAP1V1_MODE = 105;

	private Context mContext;
	/**
	 * Activities launched from this application context need FLAG_ACTIVITY_NEW_TASK, which is why
	 * every start through it sets that flag.
	 */
	protected Context mAppContext;
	private Resources mRes;
	private Button mBtnShuoShuo, mBtnEdit;
	// 拍拍好友列表
	private MyListView mLvFriends;
	/**
	 * Row buttons of this adapter carry their row index as a string tag, and the click handlers
	 * below parse it back into an index into mFriendsList.
	 */
	private AdapterFriends mFriendsAdapter;
	/**
	 * onCreate hands this same list object to DataList.mMyConcernUsers. It is always cleared and
	 * refilled in place, never reassigned, so that shared reference stays current.
	 */
	private ArrayList<User> mFriendsList = new ArrayList<User>();
	/**
	 * Header views must be added before setAdapter is called on the list, which onCreate follows
	 * for both lists.
	 */
	private View mHeader_concern, mHeader_invite;

	// 拍拍搜索
	private ListView mInviteMyConcern;
	private AdapterSearch mSearchAdapter;
	/**
	 * Filled by getRecommendData and shown only while the followed-users list is empty.
	 */
	private ArrayList<User> mSearchDataList = new ArrayList<User>();

	// 是否正在加载
	private volatile Boolean mIsBusy = false;
	/**
	 * Last save-traffic flag applied to ImageManager. Selecting the talk page compares it with the
	 * application's current flag and reapplies it when they differ.
	 */
	private boolean mSaveLiuLiang = false;
	/**
	 * One Http instance serves every request in this activity and is shut down in onDestroy.
	 */
	private Http mHttp;
	/**
	 * Lets the first onResume skip the list refresh, because onCreate has already asked for the
	 * data.
	 */
	private boolean mIsFirst = true;
	/**
	 * Makes the "1201" broadcast push channel data to the talk and picture lists only once per
	 * activity instance.
	 */
	private boolean mIsGotNewsAndJiongshi = false;
	
	// 快速导航初始化位置
	private String mCurNavigationIndex = "-1";
	/**
	 * Scrolled 100 px per arrow click, or in 5 px steps while an arrow is held down.
	 */
	private HorizontalScrollView mHSV; // 快速导航区域
	private Button btNavigationLeft, btNavigationRight; // 快速导航左右控制按钮
	/**
	 * Keyed by "-1" for the first item, and by element 0 of each Config.CHANNEL_JSON_ARRAY entry
	 * for the rest. mCurNavigationIndex always holds one of these keys.
	 */
	private HashMap<String, View> mNavigationItems; // 快速导航MAP

	// 设置事件界面
	private PopupWindow mPop;
	/**
	 * Event page. The popup's two radio buttons set its show limit to 500 or 501, and eventSetting
	 * reads that value back to check the matching radio button.
	 */
	private PageEventList mLvEventList;
	private RadioButton mRBtnEventAll, mRBtnEventFrid;
	private Button mEventSetting;

	// 图说列表
	private PageTalkList mLvTalkList;
	/**
	 * The adapter returns the pager's existing children as pages, so the page count comes from the
	 * layout.
	 */
	private ViewPager awesomePager;
	private AwesomePagerAdapter awesomeAdapter;
	/**
	 * Holds the talk list tagged "LIST_PAGE" and the picture grid tagged "PICS_PAGE". Every switch
	 * between them compares these tags.
	 */
	private MyViewGroup mViewGroup;
	private Button mBtnSwitchPicsList;
	private PagePicsList mLvPicsList;

	// 频道切换
	private HashMap<String, View> mSubscribeItems;
	/**
	 * Keyed by channel id, and each value is a drawer item with a checkbox. getSubscribedChannelId
	 * walks these keys.
	 */
	private Button mBtnSubs;
	private Button mBtnHandle;
	/**
	 * Set only when Config.CHANNEL_JSON_ARRAY is non-null, which is why _shSubsButton null-checks
	 * the drawer widgets.
	 */
	private SlidingDrawer mDrawer;

	// 接收更新频道和精选事件
	private MyBroadcastReceiver myBroadcastReceiver = new MyBroadcastReceiver();

	// 当前顶级菜单索引
	private int mCurTopMenuIndex = 0;

	// 界面排行
	private PagePaihang mPagePaihang;

	// 界面mode: add,edit,list
	private int mMode = AdapterSearch.MODE_NONE;
	/**
	 * mMode is AdapterSearch.MODE_NONE for the normal list and MODE_EDIT for edit mode, in which
	 * a row's view button deletes the concern instead of opening the map. mPreviousMode is the
	 * mode that leaving edit mode restores.
	 */
	private int mPreviousMode = AdapterSearch.MODE_NONE;

	// 顶级菜单顶部条子
	private LinearLayout mTopBtnsBg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The pager listener is registered before mContext, mHttp and the other fields are
		// assigned. This works only because its callbacks run later on the UI thread.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ac_concern);
		awesomePager = (ViewPager) findViewById(R.id.awesomepager);
		// Captured once and used in onPageSelected to recognise the last page.
		final int awesomePagerChildCount = awesomePager.getChildCount();
		awesomeAdapter = new AwesomePagerAdapter();
		// setOffscreenPageLimit is guarded so that a support library lacking it only logs. When it
		// is present, up to six pages on each side stay attached.
		try {
			awesomePager.setOffscreenPageLimit(6);
		} catch (NoSuchMethodError e) {
			Utils.log(1, "setOffscreenPageLimit : " + e.toString());
		}
		awesomePager.setAdapter(awesomeAdapter);
		awesomePager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					public void onPageScrollStateChanged(int arg0) {

					}

					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					// Worked example: with six children, selecting page 0 jumps to 1 and selecting
					// page 5 jumps to 4. Selecting page 3 sets mCurTopMenuIndex to 2, the
					// talk/picture page.
					public void onPageSelected(int selectedIndex) {

						// Leaving any page first exits edit mode, so the friends list is never
						// left with delete buttons active on another page.
						_resetAddOrEdit();
						if (selectedIndex == 0) {
							_rollFlipper(1);
						} else if (selectedIndex == (awesomePagerChildCount - 1)) {
							_rollFlipper(awesomePagerChildCount - 2);
						} else {
							mCurTopMenuIndex = selectedIndex - 1;
							resetTopMenuStyle(mCurTopMenuIndex);
							_shEventSettingButton(mCurTopMenuIndex);
							_shSubsButton(mCurTopMenuIndex);
							_shEditButton(mCurTopMenuIndex);
							_shWriteButton(mCurTopMenuIndex);
							// Fetches only when the list is empty, so returning to this page does
							// not reload existing data.
							if (mCurTopMenuIndex == 0) {
								if (mFriendsList.size() == 0) {
									_refreshMyConcern();
								}
							}
							// Each content page is created on its first visit and resumed on later
							// visits. It is paused whenever another index is shown, so only the
							// visible page keeps working.
							if (mCurTopMenuIndex == 1) {
								if (!mLvEventList.isCreated())
									mLvEventList.viewCreate();
								else
									mLvEventList.viewResume();
							} else
								mLvEventList.viewPause();
							if (mCurTopMenuIndex == 2) {
								// A changed save-traffic setting forces the picture page to be
								// shown again. Its icon switches to mode_list, the icon used
								// whenever pictures are visible.
								boolean save = ((APP)getApplication()).isSaveLiuliang();
								if (save != mSaveLiuLiang) {
									ImageManager.setSaveLiuliang(save);
									mSaveLiuLiang = save;
									mViewGroup.setToScreenByName("PICS_PAGE");
									mBtnSwitchPicsList.setBackgroundResource(R.drawable.mode_list);
								}
								// Only the sub-view currently shown inside mViewGroup is created
								// or resumed. The hidden one stays as it was until the switch
								// button or a channel change reaches it.
								View vg = mViewGroup.getCurrentView();
								if ("LIST_PAGE".equals(vg.getTag())) {
									if (!mLvTalkList.isCreated()) {
										Utils.showNotifyLoading(mContext);
										mLvTalkList.viewCreate(mCurNavigationIndex,getSubscribedChannelId());
									} else
										mLvTalkList.viewResume();
								} else if ("PICS_PAGE".equals(vg.getTag())) {
									if (!mLvPicsList.isCreated()) {
										Utils.showLoading(mContext);
										mLvPicsList.viewCreate(mCurNavigationIndex,getSubscribedChannelId());
									}
									else
										mLvPicsList.viewResume();
								}
							} else {
								mLvPicsList.viewPause();
								mLvTalkList.viewPause();
							}
							// The ranking page follows the same create, resume and pause pattern
							// as the other pages.
							if (mCurTopMenuIndex == 3) {
								if (!mPagePaihang.isCreated()) {
									Utils.showNotifyLoading(mContext);
									mPagePaihang.viewCreate();
								} else
									mPagePaihang.viewResume();
							} else
								mPagePaihang.viewPause();
							Utils.log(1, "onPageSelected=" + selectedIndex);
						}
					}
				});
		mRes = this.getResources();
		// Shares the friends list object with DataList so other code sees the same instance.
		DataList.mMyConcernUsers = mFriendsList;
		mContext = this;
		mAppContext = mContext.getApplicationContext();
		mHttp = new Http(mContext);
		
		// 按钮区域刷新状态
		mTopBtnsBg = (LinearLayout) findViewById(R.id.ll_btns_bg_tip);

		// 说说
		mBtnShuoShuo = (Button) findViewById(R.id.btnShuoShuo);
		// Handled by the activity-level onClick, which starts ACShuoshuo.
		mBtnShuoShuo.setOnClickListener(this);

		// 编辑按钮
		mBtnEdit = (Button) findViewById(R.id.btnEdit);

		// 拍拍列表
		mLvFriends = (MyListView) findViewById(R.id.lvMyConcern);

		// 添加头部
		mHeader_concern = LayoutInflater.from(this).inflate(
				R.layout.header_my_concern, null);
		// The header is added before setAdapter, which ListView requires on older platform
		// versions.
		mLvFriends.addHeaderView(mHeader_concern);

		mFriendsAdapter = new AdapterFriends(this, mFriendsList, mLvFriends);
		// In edit mode the tag index is passed to delConcern. Otherwise the map opens only for
		// users whose relation is CONCERN_FANS or FANS, and any other relation shows a toast
		// instead.
		mFriendsAdapter.setViewBtnOnClick(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (mMode) {
				case AdapterSearch.MODE_EDIT:
					delConcern(v.getTag().toString());
					break;
				default:
					User g = mFriendsList.get(Integer.parseInt(v.getTag()
							.toString()));
					if (g.getRelation() == User.RELATION_CONCERN_FANS || 
							g.getRelation() == User.RELATION_FANS)
					{
						Utils.showToast(mAppContext,mAppContext.getString(R.string.acconcern_starting_acmap1v1));
						// The launch goes through mHandler rather than starting the activity
						// directly, so it runs on a later pass of the message loop after this
						// click returns.
						Message m = new Message();
						m.what = START_ACMAP1V1_MODE;
						m.arg1 = g.getUserId();
						mHandler.sendMessageDelayed(m, 0);
						
					}
					else
					{
						Utils.showToast(mAppContext,mAppContext.getString(R.string.user_mobile_need_add_you));
					}
					break;
				}

			}
		});
		// A missing tag or an index at or beyond the list size is ignored. A valid row opens
		// ACSingleMessage with that user's nick, id and logo.
		mFriendsAdapter.setTalkBtnOnClick(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mFriendsList == null || v == null || v.getTag() ==null)return;
				int index = Integer.parseInt(v.getTag().toString());
				if (index < mFriendsList.size()) {
					User g = mFriendsList.get(index);
					Intent _intent = new Intent(mAppContext, ACSingleMessage.class);
					_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle _bundle = new Bundle();
					_bundle.putString("userNick", g.getNick());
					_bundle.putString("userMessageId", g.getUserId() + "");
					_bundle.putString("userLogo", g.getLogo());
					_intent.putExtras(_bundle);
					mAppContext.startActivity(_intent);
				}
			}
		});
		// Opens the user's latest shuoshuo only when its id is positive. A bad tag or an index out
		// of range ends in the empty catch, with no feedback.
		mFriendsAdapter.setPopoOnclic(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				try{
					int i = Integer.parseInt(v.getTag().toString());
					User g = mFriendsList.get(i);
					if (g.getShuoshuoId()>0)
					{
						Intent it = new Intent(mAppContext, ACSingleShuoshuo.class);
						Bundle _bundle = new Bundle();
						_bundle.putString("shuoshuoId", g.getShuoshuoId()+"");
						it.putExtras(_bundle);
						it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mAppContext.startActivity(it);						
					}
				}catch(Exception e)
				{}
			}
		});
		// The adapter is set only after every row callback is installed on it.
		mLvFriends.setAdapter(mFriendsAdapter);

		mLvFriends.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Utils.log(2, "mLvFriends onItemClick." + position + "---" + id);
				if (position == 1) { // mHeader_concert是第二项
					MobclickAgent.onEvent(mAppContext, "invite_start");
					_invite();
				}
			}
		});

		// Pull-to-refresh goes through _refreshMyConcern, which does nothing while a friend load
		// is running.
		mLvFriends
				.setOnRefreshListener(new MyListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						_refreshMyConcern();
					}
				});
		// 拍拍列表刷新 end

		// 拍拍搜索
		mInviteMyConcern = (ListView) findViewById(R.id.lvSearch);

		// 添加头部
		mHeader_invite = LayoutInflater.from(this).inflate(
				R.layout.header_my_invite, null);
		// Same rule as the friends list: header before adapter.
		mInviteMyConcern.addHeaderView(mHeader_invite);

		mSearchAdapter = new AdapterSearch(this, mSearchDataList,mInviteMyConcern);
		mSearchAdapter.setMode(3);
		Button invite = (Button) mHeader_invite.findViewById(R.id.invite_submit);
		invite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(mAppContext, "invite_start");
				_invite();
			}
		});
		// Follows the recommended user at the tagged index and hides the button right away, before
		// the server replies. A failed request does not show the button again.
		mSearchAdapter.setViewBtnOnClick(new OnClickListener() {
			@Override
			public void onClick(View v) {
				User g = mSearchDataList.get(Integer.parseInt(v.getTag()
						.toString()));
				addConcernById(g);
				v.setVisibility(View.GONE); // 隐藏邀请按钮
			}
		});
		mInviteMyConcern.setAdapter(mSearchAdapter);

		// 搜索拍拍 end

		// 事件列表
		mLvEventList = (PageEventList) findViewById(R.id.lvEvent);
		// Builds the event popup once. eventSetting later only shows or dismisses it.
		initEventPopSetting();
		// 说说
		mLvTalkList = (PageTalkList) findViewById(R.id.lvTalk);
		// The tag is set here, before initSwitchPicsList, because the switch logic tells the two
		// sub-views apart only by their tags.
		mLvTalkList.setTag("LIST_PAGE");
		initSwitchPicsList();
		// 快速导航
		initHandler();
		// initHandler runs before this, but its arrow listeners only use mHSV when clicked, after
		// this method has set it.
		initNavigation();
		// 频道上下拉抽屉
		initSlidingDrawer();
		// 排行榜
		mPagePaihang = (PagePaihang) findViewById(R.id.lvPagePaihang);

		// Only visible on the event page; _shEventSettingButton toggles it.
		mEventSetting = (Button) this.findViewById(R.id.btnEventSetting);
		mEventSetting.setOnClickListener(this);
		// 设置编辑按钮事件
		mBtnEdit.setOnClickListener(this);

		// 设置顶级菜单按钮事件
		findViewById(R.id.btnTopMenuEvent).setOnClickListener(this);
		// The four menu buttons map to pager items 1 to 4 in onClick, which are top-menu indexes 0
		// to 3.
		findViewById(R.id.btnTopMenuTushuo).setOnClickListener(this);
		findViewById(R.id.btnTopMenuMyConcern).setOnClickListener(this);
		findViewById(R.id.btnTopMenuDaren).setOnClickListener(this);

		// One receiver is registered under two action filters, and the single unregister in
		// onDestroy removes both.
		IntentFilter it1 = new IntentFilter("1201");
		IntentFilter it2 = new IntentFilter("1206");
		registerReceiver(myBroadcastReceiver, it1);
		registerReceiver(myBroadcastReceiver, it2);

		// Opening on page 1 fires onPageSelected, which starts a friend load when the list is
		// empty and sets mIsBusy.
		_rollFlipper(1);
		// Passing false leaves refreshMyConcernList and the last-updated label untouched when the
		// reply arrives. Skipped when page 1 already asked: a second post on mHttp would take over
		// the first one's callback.
		if (!mIsBusy)
			getFriends(false);
	}

	/*
	 * 邀请
	 */
	private void _invite() {
		// Started from the friends-list header row and from the invite header button.
		Intent intent = new Intent(this, ACInvite.class);
		startActivity(intent);
	}

	/*
	 * 快速导航点击事件
	 */
	private OnClickListener getNgClickListener() {
		// Every navigation item gets its own instance of this listener. A click walks all items,
		// greying each item other than the clicked one and marking the clicked one as focused.
		return new OnClickListener() {
			@Override
			public void onClick(View v) {

				for (Map.Entry<String, View> entry : mNavigationItems
						.entrySet()) {
					Utils.log(1, "HashMap key: " + entry.getKey()
							+ ", value: " + entry.getValue());
					View itemv = entry.getValue();
					if (v != itemv) {
						TextView body = (TextView) itemv.findViewById(R.id.body);

						body.setTextColor(mAppContext.getResources().getColor(
								R.drawable.navigationNormal));
					} else {
						// The loop stops here, so entries later in HashMap order are not
						// recoloured. They were already greyed when this channel was first chosen.
						if (mCurNavigationIndex.equals(entry.getKey()))
							break; // 如果当前已经是该频道就不改变

						TextView bd = (TextView) itemv.findViewById(R.id.body);
						bd.setTextColor(mAppContext.getResources().getColor(
								R.drawable.navigationFocus));

						mCurNavigationIndex = entry.getKey(); // 重置当前频道索引
						// Both lists receive the new channel, but only the visible one is created
						// or reloaded now. The other picks up the change when it is next shown.
						mLvTalkList.changeTalkData(mCurNavigationIndex,
								getSubscribedChannelId()); // 重置频道数据
						mLvPicsList.changePicsData(mCurNavigationIndex,
								getSubscribedChannelId());
						View vg = mViewGroup.getCurrentView();
						if ("LIST_PAGE".equals(vg.getTag())) {
							if (!mLvTalkList.isCreated())
								mLvTalkList.viewCreate(mCurNavigationIndex,
										getSubscribedChannelId());
							else if (mLvTalkList.isDirty()) {
								Utils.showNotifyLoading(mContext);
								mLvTalkList.talkChannelChanged();
							}
						} else if ("PICS_PAGE".equals(vg.getTag())) {
							if (!mLvPicsList.isCreated())
								mLvPicsList.viewCreate(mCurNavigationIndex,
										getSubscribedChannelId());
							else
								mLvPicsList.viewResume();

						}
					}
				}
			}
		};
	}

	/**
	 * Builds the event popup: two radio buttons that set the event list's show limit, with any
	 * touch on the popup background dismissing it.
	 */
	private void initEventPopSetting() {
		LinearLayout popLayout = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.event_setting, null);
		OnTouchListener otl = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mPop != null) {
					if (mPop.isShowing()) {
						mPop.dismiss();
					}
				}
				return false;
			}
		};
		// Returns false so the touch still reaches the radio buttons after the popup is dismissed.
		popLayout.setOnTouchListener(otl);

		mRBtnEventAll = (RadioButton) popLayout.findViewById(R.id.event_btn_all);
		mRBtnEventAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 500 is the limit eventSetting treats as the "all" choice; any other value checks
				// the friends button.
				if (mLvEventList != null)
					mLvEventList.resetShowLimit(500);
				if (mPop != null) {
					if (mPop.isShowing()) {
						mPop.dismiss();
					}
				}
			}
		});
		mRBtnEventFrid = (RadioButton) popLayout.findViewById(R.id.event_btn_friend);
		mRBtnEventFrid.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mLvEventList != null)
					mLvEventList.resetShowLimit(501);
				if (mPop != null) {
					if (mPop.isShowing()) {
						mPop.dismiss();
					}
				}
			}
		});
		// 实例化弹出内容索引Dialog
		mPop = new PopupWindow(popLayout,
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

	}

	/**
	 * Adds the inflated picture grid to mViewGroup and wires the button that switches between list
	 * and grid. The grid is shown first.
	 */
	private void initSwitchPicsList() {
		mViewGroup = (MyViewGroup) findViewById(R.id.switchViewGroup);
		mViewGroup.d3SetChildrenDrawingCacheEnabled(true);
		mViewGroup.setOnFlipOverListener(new FlipOverListener() {
			public void flipOver() {
				mViewGroup.openInterrupt();
				String flag = (String) mViewGroup.getCurrentView().getTag();
				Utils.log(1, "flipOver flag: " + flag);
			}
		});
		mLvPicsList = (PagePicsList) LayoutInflater.from(this).inflate(R.layout.pics_list_view, null);
		mLvPicsList.setTag("PICS_PAGE");
		mViewGroup.addView(mLvPicsList);

		mBtnSwitchPicsList = (Button) findViewById(R.id.switch_pics_list);
		// The button's icon always shows the mode it would switch to: mode_list while pictures are
		// showing, mode_grid while the list is showing.
		mBtnSwitchPicsList.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				View vg = mViewGroup.getCurrentView();
				if ("LIST_PAGE".equals(vg.getTag())) {
					mViewGroup.snapToTagPage("PICS_PAGE");
					mBtnSwitchPicsList.setBackgroundResource(R.drawable.mode_list);
					if (!mLvPicsList.isCreated())
						mLvPicsList.viewCreate(mCurNavigationIndex,
								getSubscribedChannelId());
					else
						mLvPicsList.viewResume();

				} else if ("PICS_PAGE".equals(vg.getTag())) {
					mViewGroup.snapToTagPage("LIST_PAGE");
					mBtnSwitchPicsList.setBackgroundResource(R.drawable.mode_grid);
					if (!mLvTalkList.isCreated())
						mLvTalkList.viewCreate(mCurNavigationIndex,
								getSubscribedChannelId());
					else if (mLvTalkList.isDirty()) {
						Utils.showNotifyLoading(mContext);
						mLvTalkList.talkChannelChanged();
					}
				}
			}
		});

		// Seeds mSaveLiuLiang from ImageManager so the later comparison on page selection starts
		// from the value actually in use.
		mSaveLiuLiang = ImageManager.getSaveLiuliang();
		mViewGroup.setToScreenByName("PICS_PAGE");
		mBtnSwitchPicsList.setBackgroundResource(R.drawable.mode_list);
	}

	/**
	 * Created in initHandler during onCreate, so it is bound to the UI thread's looper. Row click
	 * listeners registered earlier post to it only after this field is set.
	 */
	Handler mHandler;

	private void initHandler() {
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				// The scroll steps store the last seen scroll X in mLongClickBeginX. That field is
				// static, so all instances of this activity share it.
				switch (msg.what) {
				case SHOW_POP_ONSTART:
					if (awesomePager.getCurrentItem() == 2
							&& !mLvEventList.limitDataIsSetting())
						eventSetting(mEventSetting);
					break;
				// Each step requests a 5 px move left and reschedules itself after 20 ms as long
				// as scroll X differs from the value recorded on the previous step. Once they
				// match, the chain ends and the left arrow switches to arrow_on_left.
				case NAVIGATION_LONG_CLICK_TO_LEFT:
					mHSV.smoothScrollTo(mHSV.getScrollX() - 5, 0); // 每次滚动的像素
					if (mLongClickBeginX != mHSV.getScrollX()) {
						Message m = new Message();
						m.what = NAVIGATION_LONG_CLICK_TO_LEFT;
						mHandler.sendMessageDelayed(m, 20); // 滚动延时

						mLongClickBeginX = mHSV.getScrollX();
						btNavigationRight
								.setBackgroundResource(R.drawable.arrow_right);
					} else {
						mLongClickBeginX = -1;
						btNavigationLeft
								.setBackgroundResource(R.drawable.arrow_on_left);
					}
					break;
				// Mirror of the left case. Each step also makes the left arrow visible and resets
				// its icon, since the view is no longer at the left edge.
				case NAVIGATION_LONG_CLICK_TO_RIGHT:
					mHSV.smoothScrollTo(mHSV.getScrollX() + 5, 0);
					if (mLongClickBeginX != mHSV.getScrollX()) {
						Message m = new Message();
						m.what = NAVIGATION_LONG_CLICK_TO_RIGHT;
						mHandler.sendMessageDelayed(m, 20);

						mLongClickBeginX = mHSV.getScrollX();
						findViewById(R.id.talk_navigation_left).setVisibility(
								View.VISIBLE);
						btNavigationLeft
								.setBackgroundResource(R.drawable.arrow_left);
					} else {
						mLongClickBeginX = -1;
						btNavigationRight
								.setBackgroundResource(R.drawable.arrow_on_right);
					}
					break;
				// Removes both pending step messages and resets the marker, so the next long press
				// starts a fresh comparison.
				case NAVIGATION_LONG_CLICK_STOP:
					if (mHandler.hasMessages(NAVIGATION_LONG_CLICK_TO_LEFT)) {
						mHandler.removeMessages(NAVIGATION_LONG_CLICK_TO_LEFT);
					}
					if (mHandler
							.hasMessages(NAVIGATION_LONG_CLICK_TO_RIGHT)) {
						mHandler.removeMessages(NAVIGATION_LONG_CLICK_TO_RIGHT);
					}
					mLongClickBeginX = -1;
					break;
				// The user id travels as an int in arg1 and is passed to ACMap1V1 as a string
				// extra.
				case START_ACMAP1V1_MODE:
					if (msg.arg1 > 0)
					{
						Intent it = new Intent(mAppContext,ACMap1V1.class);
						it.putExtra("userId", msg.arg1+"");
						it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mAppContext.startActivity(it);	
					}						
					break;
				// Reapplies the menu highlight and strip position for the current index.
				case MODIFY_MENU_BG:
					resetTopMenuStyle(mCurTopMenuIndex);
					break;
				}
			}
		};
		// 快速导航箭头按钮事件
		btNavigationLeft = (Button) this.findViewById(R.id.talk_navigation_left);
		// Starts on arrow_on_left, the same icon the scroll chain sets when it reaches the left
		// end.
		btNavigationLeft.setBackgroundResource(R.drawable.arrow_on_left);
		btNavigationLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btNavigationRight.setBackgroundResource(R.drawable.arrow_right);
				mHSV.smoothScrollTo(mHSV.getScrollX() - 100, 0);
			}
		});
		// Returning true consumes the long press, so the 100 px click scroll does not also run.
		btNavigationLeft.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Message m = new Message();
				m.what = NAVIGATION_LONG_CLICK_TO_LEFT;
				mHandler.sendMessage(m);
				return true;
			}
		});
		// ACTION_UP posts STOP to end any running chain. Returning false lets the click and
		// long-click handling still see the event.
		btNavigationLeft.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP: // 手抬起，停止
					Message m = new Message();
					m.what = NAVIGATION_LONG_CLICK_STOP;
					mHandler.sendMessage(m);
					break;
				default:
					break;
				}

				return false;
			}
		});

		// No starting background is set for this arrow, unlike the left one.
		btNavigationRight = (Button) this.findViewById(R.id.talk_navigation_right);
		btNavigationRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btNavigationLeft.setBackgroundResource(R.drawable.arrow_left);
				mHSV.smoothScrollTo(mHSV.getScrollX() + 100, 0);
			}
		});
		btNavigationRight.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Message m = new Message();
				m.what = NAVIGATION_LONG_CLICK_TO_RIGHT;
				mHandler.sendMessage(m);
				return true;
			}
		});
		btNavigationRight.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP: // 手抬起，停止
					Message m = new Message();
					m.what = NAVIGATION_LONG_CLICK_STOP;
					mHandler.sendMessage(m);
					break;
				default:
					break;
				}

				return false;
			}
		});
	}

	/*
	 * 初始化频道快速导航
	 */
	private void initNavigation() {
		// Builds the horizontal channel bar. The first item, keyed "-1", starts focused to match
		// the initial mCurNavigationIndex, and one item follows per channel entry.
		mHSV = (HorizontalScrollView) findViewById(R.id.talkNavigationContainer);
		mNavigationItems = new HashMap<String, View>();
		LinearLayout tnll = (LinearLayout) findViewById(R.id.talkNavigation);
		LayoutInflater inflater = (LayoutInflater) mAppContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View r = inflater.inflate(R.layout.talk_navigation_item, null); // 频道-全部
		TextView body = (TextView) r.findViewById(R.id.body);

		body.setTextColor(mAppContext.getResources().getColor(
				R.drawable.navigationFocus));

		tnll.addView(r);
		mNavigationItems.put("-1", r);
		r.setOnClickListener(getNgClickListener());

		if (Config.CHANNEL_JSON_ARRAY != null) {
			for (int i = 0; i < Config.CHANNEL_JSON_ARRAY.length(); i++) {
				try {
					// 进行添加
					r = inflater.inflate(R.layout.talk_navigation_item, null);
					// Each channel entry is an array whose element 0 is used as the key and
					// element 1 as the label. An entry that fails to parse is skipped before its
					// view is added.
					JSONArray ja = Config.CHANNEL_JSON_ARRAY.getJSONArray(i);
					body = (TextView) r.findViewById(R.id.body);
					body.setText(ja.getString(1));
					tnll.addView(r);

					mNavigationItems.put(ja.getString(0), r);
					r.setOnClickListener(getNgClickListener());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Lays the channel checkboxes out three per table row inside the drawer. Ticking a checkbox
	 * writes its state to preferences at once.
	 */
	private void initSlidingDrawer() {
		mSubscribeItems = new HashMap<String, View>();
		TableLayout table = (TableLayout) this.findViewById(R.id.subscribe_table);
		LayoutInflater inflater = (LayoutInflater) mAppContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TableRow tabrow = new TableRow(mAppContext);
		tabrow.setGravity(Gravity.CENTER_HORIZONTAL);
		table.addView(tabrow);
		if (Config.CHANNEL_JSON_ARRAY != null) {
			for (int i = 0; i < Config.CHANNEL_JSON_ARRAY.length(); i++) {
				try {
					// 进行添加
					if (i > 0 && i % 3 == 0) {
						tabrow = new TableRow(mAppContext);
						tabrow.setGravity(Gravity.CENTER_HORIZONTAL);
						table.addView(tabrow);
					}
					View r = inflater.inflate(R.layout.talk_subscribe_item, null);
					JSONArray ja = Config.CHANNEL_JSON_ARRAY.getJSONArray(i);

					TextView title = (TextView) r.findViewById(R.id.title);
					title.setText(ja.getString(1));

					CheckBox chkbox = (CheckBox) r.findViewById(R.id.chkbox);
					chkbox.setTag(ja.getString(0));
					chkbox.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (v != null) {
								String tag = (String) v.getTag();
								if (!TextUtils.isEmpty(tag)) {
									CheckBox chk = (CheckBox) v;
									setSubBtn("subscribe_" + tag, chk.isChecked());
								}
							}
						}
					});
					tabrow.addView(r);
					mSubscribeItems.put(ja.getString(0), r);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			// Pads the last row to three cells. Worked example: 7 channels gives (6)%3 = 0, so two
			// invisible items are added; 9 channels gives 8%3 = 2, so none are added; 0 channels
			// gives -1 in Java, so three invisible items fill the empty first row.
			int empty_length = (Config.CHANNEL_JSON_ARRAY.length() - 1) % 3;
			for (int i = empty_length; i < 2; i++) {
				View r = inflater.inflate(R.layout.talk_subscribe_item, null);
				r.setVisibility(View.INVISIBLE);
				tabrow.addView(r);
			}
			mDrawer = (SlidingDrawer) findViewById(R.id.slidingdrawer);
			mBtnSubs = (Button) this.findViewById(R.id.btnSubs);
			mBtnSubs.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closing the drawer re-reads the stored subscriptions and reloads data only
					// while the "-1" item is current, and only when needRefreshPics reports that
					// the channel set changed.
					if (mDrawer.isOpened()) {
						mDrawer.animateClose();
						/*
						 * 精选频道不做改变
						 */
						if ("-1".equals(mCurNavigationIndex)) {
							String channelId = getSubscribedChannelId();
							if (mLvPicsList.needRefreshPics(mCurNavigationIndex,channelId)) {
								mLvTalkList.changeTalkData(mCurNavigationIndex,
										channelId);
								mLvPicsList.changePicsData(mCurNavigationIndex,
										channelId);
								View vg = mViewGroup.getCurrentView();
								if ("LIST_PAGE".equals(vg.getTag())) {
									if (!mLvTalkList.isCreated())
										mLvTalkList.viewCreate(
												mCurNavigationIndex, channelId);
									else if (mLvTalkList.isDirty()) {
										Utils.showNotifyLoading(mContext);
										mLvTalkList.talkChannelChanged();
									}
								} else if ("PICS_PAGE".equals(vg.getTag())) {
									if (!mLvPicsList.isCreated())
										mLvPicsList.viewCreate(
												mCurNavigationIndex, channelId);
									else
										mLvPicsList.viewResume();

								}
							}
						}
					} else {
						mDrawer.animateOpen();
					}
				}
			});
			mBtnHandle = (Button) this.findViewById(R.id.handle);
			// On open, checkboxes are reloaded from preferences, so the drawer always shows the
			// stored choices.
			mDrawer.setOnDrawerOpenListener(new OnDrawerOpenListener() {
				@Override
				public void onDrawerOpened() {
					mDrawer.setClickable(true);
					initSubscribeBtns();
					mBtnSubs.setText(R.string.btnSubsClose);
					mBtnHandle.setBackgroundResource(R.drawable.handle_down);
				}
			});
			mDrawer.setOnDrawerCloseListener(new OnDrawerCloseListener() {
				@Override
				public void onDrawerClosed() {
					mDrawer.setClickable(false);
					mBtnSubs.setText(R.string.btnSubsOpen);
					mBtnHandle.setBackgroundDrawable(null);
				}
			});
			// Returns false so touches continue to the drawer's own handling.
			mDrawer.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});
		}
	}

	/**
	 * A key never written reads as false, so a new channel starts unsubscribed.
	 */
	private boolean checkSubBtn(String subStr) {
		SharedPreferences sharedPrefs = mContext
				.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		boolean isChecked = sharedPrefs.getBoolean(subStr, false);
		return isChecked;
	}

	/**
	 * Joins the ids of subscribed channels with commas, in HashMap iteration order; channels "3"
	 * and "7" give "3,7" or "7,3". With none subscribed, the online config value
	 * "sys_default_talk_subscribe" is used instead.
	 */
	private String getSubscribedChannelId() {
		String subStr = "";
		for (Map.Entry<String, View> entry : mSubscribeItems.entrySet()) {
			if (checkSubBtn("subscribe_" + entry.getKey())) {
				subStr += (TextUtils.isEmpty(subStr) ? entry.getKey() : ","
						+ entry.getKey());
			}
		}
		if (TextUtils.isEmpty(subStr)) {
			subStr = MobclickAgent.getConfigParams(mAppContext,
					"sys_default_talk_subscribe");
		}
		return subStr;
	}

	/**
	 * Sets each checkbox from its stored "subscribe_<id>" flag.
	 */
	private void initSubscribeBtns() {
		for (Map.Entry<String, View> entry : mSubscribeItems.entrySet()) {
			CheckBox bd = (CheckBox) entry.getValue().findViewById(
					R.id.chkbox);
			bd.setChecked(checkSubBtn("subscribe_" + entry.getKey()));
		}
	}

	/**
	 * commit writes synchronously on the calling thread, so a later read in getSubscribedChannelId
	 * sees the new value.
	 */
	private void setSubBtn(String subStr, boolean isChecked) {
		SharedPreferences sharedPrefs = mContext
				.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean(subStr, isChecked);
		editor.commit();
	}

	// 已不用
	@SuppressWarnings("unused")
	private void setSubscribeBtns() {
		for (Map.Entry<String, View> entry : mSubscribeItems.entrySet()) {
			CheckBox bd = (CheckBox) entry.getValue().findViewById(
					R.id.chkbox);
			setSubBtn("subscribe_" + entry.getKey(), bd.isChecked());
		}
	}

	/**
	 * onActivityResult响应处理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) 
	{
		// Ignores cancelled results and results without data.
		if (!(resultCode == Activity.RESULT_OK && data!=null)) {
			return;
		}
		switch (requestCode) {
		case REQUEST_CODE_USER_INFO:
			// A missing "concernChanged" extra reads as false, so no reload happens.
			boolean isDirty = data.getExtras().getBoolean("concernChanged");
			if (isDirty) {
				_refreshMyConcern();
			}			
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume after the first redraws the list from the data in memory. It does not fetch
		// again.
		if (!mIsFirst)
			refreshMyConcernList();
		else
			mIsFirst = false;
		// Before layout, getLeft() returns 0, and resetTopMenuStyle moves the strip only for
		// positions above 20 px. The 1 s delay gives layout time to finish first.
		if (!mTopBtnsBg.isShown()) {
			Message m = new Message();
			m.what = MODIFY_MENU_BG;
			mHandler.sendMessageDelayed(m, 1000);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// One call covers both filters registered in onCreate.
		unregisterReceiver(myBroadcastReceiver);
		// Each page view is destroyed before the image cache is cleared and Http is shut down.
		mLvEventList.viewDestroy();
		mLvTalkList.viewDestroy();
		mLvPicsList.viewDestroy();
		mPagePaihang.viewDestroy();
		ImageManager.IMClear();
		mHttp.onDestroy();
	}

	/**
	 * Writes the header text as the number of followed users against the fixed figure 50, then
	 * redraws. An empty list switches to the recommendation list and fetches it.
	 */
	private void refreshMyConcernList() {

		if (mFriendsList == null)
			return;
		((TextView) mHeader_concern.findViewById(R.id.tip))
				.setText(getString(R.string.acconcern_fnum)
						+ mFriendsList.size()
						+ getString(R.string.acconcern_num) + 50
						+ getString(R.string.acconcern_pnum));
		mFriendsAdapter.notifyDataSetChanged();
		if (mFriendsList.size() == 0)// 还没有关注任何朋友,默认给推荐的朋友
		{
			mInviteMyConcern.setVisibility(View.VISIBLE);
			((TextView) mHeader_invite.findViewById(R.id.tip))
					.setText(getString(R.string.ac_concern_myconcern_tip));
			mLvFriends.setVisibility(View.GONE);
			getRecommendData();
			// The edit button reads Done here, and editConcerns treats a visible invite list as
			// its first case.
			mBtnEdit.setText(getString(R.string.btnDone));
		} else {
			mInviteMyConcern.setVisibility(View.GONE);
			mLvFriends.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * 增加拍拍好友
	 */
	private void addConcernById(final User mItem) {
		// A user cannot follow themselves; the check compares the logged-in id with the target id.
		if (Config.user_id == mItem.getUserId()) {
			Utils.showToast(this, "\u5657\uff0c\u4e0d\u8981\u81ea\u604b\u54e6");
			return;
		}						
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "addConcern"));
		params.add(new BasicNameValuePair("hostId", Config.user_id + ""));
		params.add(new BasicNameValuePair("concernedUserId", mItem.getUserId()
				+ ""));
		Utils.showLoading(this);
		mHttp.post(params, new HttpCallback() {
			@Override
			public void onLoaded(JSONObject r) {
				if (r == null)return;
				try{
					switch (r.getInt("code")) {
					case -1:// 失败
					case 0:// 失败
						Utils.showToast(mAppContext,getString(R.string.concern_fail));
						break;
					case 1:// 成功
						Utils.showToast(mAppContext,getString(R.string.concern_success,mItem.getNick()));
						// On success the relation is upgraded: RELATION_NONE becomes CONCERN, and
						// any other value becomes CONCERN_FANS. A FANS user, for example, becomes
						// CONCERN_FANS.
						mItem.setRelation(mItem.getRelation()==User.RELATION_NONE?User.RELATION_CONCERN:User.RELATION_CONCERN_FANS);
						break;
					default:
						break;
					}
				}catch(Exception e)
				{
					Log.e("devblog.example","GoodsDetailAcivity.getData:" + e.toString());
				}
			}
		});
	}

	/**
	 * Requests users within distance "200" of the stored position, sending sex as the negation of
	 * Config.user_sex as "true" or "false". The list is replaced only on code 1.
	 */
	private void getRecommendData() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "searchUserByDistance"));
		params.add(new BasicNameValuePair("hostId", Config.user_id + ""));
		params.add(new BasicNameValuePair("lat", Config.user_lat + ""));
		params.add(new BasicNameValuePair("lng", Config.user_lng + ""));
		params.add(new BasicNameValuePair("sex",( !Config.user_sex )+""));
		params.add(new BasicNameValuePair("distance", "200"));
		mHttp.post(params,new HttpCallback() {
				@Override
				public void onLoaded(JSONObject r) {
					try {
						if (r == null) return;
						switch (r.getInt("code")) {
						case -1: // 错误
							Utils.showToast(ACConcern.this,getString(R.string.network_retry));
							break;
						case 1: // 正确
							JSONArray _list = r.getJSONArray("result");
							int _len = _list.length();
							// Cleared and refilled in place so the adapter keeps pointing at the
							// same list.
							synchronized (mSearchDataList) {
								mSearchDataList.clear();
								if (_len > 0) {
									for (int i = 0; i < _list.length(); i++) {
										JSONObject _item = _list.getJSONObject(i);
										User g = new User();
										g.setConcernId(_item.getInt("id"));
										g.setUserId(_item.getInt("ui"));
										g.setHideAddress(_item.getBoolean("ih"));
										g.setFansNum(_item.getInt("fa"));
										g.setNick(_item.getString("ni"));
										g.setSex(_item.getBoolean("se"));
										// org.json's JSONObject.NULL equals null, so a JSON null
										// coordinate falls back to the Beijing default.
										g.setLat(_item.get("lat").equals(null) ? Config.LAT_BEIJING : _item.getDouble("lat"));
										g.setLon(_item.get("lng").equals(null) ? Config.LNG_BEIJING : _item.getDouble("lng"));
										g.setAddress(_item.getString("ad"));
										g.setLogo(_item.getString("lo"));
										g.setRelation(_item.getInt("re"));
										// A position of exactly 0,0 means the user's own location
										// is unknown, so no distance is computed.
										if (Config.user_lat == 0 && Config.user_lng == 0) {
											g.setDistance(getString(R.string.acconcern_unkown_position));
										} else {
											int dis = Utils.getDistance(Config.user_lat,Config.user_lng,g.getLat(), g.getLon());
											if (TextUtils.isEmpty(g.getAddress())) {
												g.setDistance(getString(R.string.user_position_unkown));
											} else {
												g.setDistance(Utils .getDistanceStr(ACConcern.this, dis));
											}
										}
										// "la" is read as epoch seconds. Online means within 3600
										// s: with now at 1,000,000 and la at 997,000, the
										// difference of 3000 counts as online.
										g.setOnline(((new Date().getTime()) / 1000 - Long
												.parseLong(_item.getString("la"))) < 3600);
										mSearchDataList.add(g);
									}
								}
							}
							Utils.log(1, "ACSearch.recommend mSearchDataList.size: "
											+ mSearchDataList.size());
							mSearchAdapter.notifyDataSetChanged();
							break;
						}
					} catch (Exception e) {
						// A bad field in any item ends the loop here. Items already added stay,
						// and the adapter is notified of them.
						Utils.log(4, "ACSearch.recommend: " + e.toString());
						mSearchAdapter.notifyDataSetChanged();
					}
				}
		});
	}
	/**
	 * Loads followed users and rebuilds mFriendsList. With changeAdapter true, the reply also
	 * redraws the list and stamps the last-updated label.
	 */
	private void getFriends(final boolean changeAdapter) 
	{
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "getMyConcern"));
		params.add(new BasicNameValuePair("hostId", Config.user_id + ""));
		// Set before posting and cleared in the finally block. An early return on a null reply
		// still runs finally, so the flag is always released.
		mIsBusy = true;
		mHttp.post(params, new HttpCallback() {
			@Override
			public void onLoaded(JSONObject r) {
				try {
					if (r == null) return;
					switch (r.getInt("code")) 
					{
					case -1: // 错误
						Utils.showToast(ACConcern.this,	getString(R.string.network_retry));
						break;
					case 1: // 正确
						JSONArray _list = r.getJSONArray("result");
						int _len = _list.length();
						synchronized (mFriendsList) {								
							// An empty result empties the list.
							mFriendsList.clear();
							if (_len > 0) {
								// Each item is inserted at index 0, so the list ends up reversed:
								// server order A, B, C becomes C, B, A.
								for (int i = 0; i < _len; i++) {
									JSONObject _item = _list.getJSONObject(i);
									User g = new User();
									g.setConcernId(_item.getInt("id"));
									g.setHideAddress(_item.getBoolean("ih"));
									g.setUserId(_item.getInt("userId"));
									g.setFansNum(_item.getInt("fansNum"));
									g.setNick(_item.getString("nick"));
									g.setSex(_item.getBoolean("sex"));
									g.setLogo(_item.getString("logo"));
									g.setMobile(_item.getString("mobile"));
									g.setSimMobile(_item.getString("simMobile"));
									g.setShuoshuoId(_item.getInt("shuoshuoId"));
									g.setInfo(_item.getString("shuoshuo"));									
									g.setLat(_item.get("lat").equals(null) ? Config.LAT_BEIJING : _item.getDouble("lat"));
									g.setLon(_item.get("lng").equals(null) ? Config.LNG_BEIJING : _item.getDouble("lng"));
									g.setAddress(_item.getString("address"));
									if (Config.user_lat == 0 && Config.user_lng == 0) 
									{
										g.setDistance(getString(R.string.acconcern_unkown_position));
									} 
									else {
										int dis = Utils.getDistance(Config.user_lat, Config.user_lng,g.getLat(), g.getLon());
										if (TextUtils.isEmpty(g.getAddress()))
											g.setDistance(getString(R.string.user_position_unkown));
										else
											g.setDistance(Utils.getDistanceStr(ACConcern.this, dis));
									}
									g.setOnline(((new Date().getTime()) / 1000 - Long.parseLong(_item.getString("lastLocateTime"))) < 3600);
									g.setRelation(_item.getInt("relation"));
									g.setShuoshuoPic(_item.getString("shuoshuoPic"));
									// 添加进去
									mFriendsList.add(0, g);
								}
							}
							Utils.log(1, "getData out mFriendsList size: "+ mFriendsList.size());
						}
						break;
					}
				} catch (Exception e) {
					Utils.log(1, "ACConcern getData: " + e.toString());
				} finally {
					// Runs for every reply, including error codes and parse failures. The
					// pull-to-refresh header is always closed.
					Utils.hideNotifyLoading(mContext);
					mIsBusy = false;
					if (changeAdapter) {
						refreshMyConcernList();
						mLvFriends.setLastUpdated(new Date().toLocaleString()+ mContext.getString(R.string.acconcern_refresh));
					}
					mLvFriends.onRefreshComplete(true);
				}
			}
		});
	}

	/**
	 * Shared handler for the buttons wired to this activity. Menu buttons select pager items 1 to
	 * 4.
	 */
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.btnShuoShuo:
			Intent it = new Intent(this, ACShuoshuo.class);
			startActivity(it);
			MobclickAgent.onEvent(mAppContext, "shuoshuo_start");
			break;
		case R.id.btnEventSetting:
			eventSetting(v);
			break;
		case R.id.btnTopMenuMyConcern:
			_rollFlipper(1);
			break;
		case R.id.btnTopMenuEvent:
			_rollFlipper(2);
			break;
		case R.id.btnTopMenuTushuo:
			_rollFlipper(3);
			break;
		case R.id.btnTopMenuDaren:
			_rollFlipper(4);
			break;
		case R.id.btnEdit:
			editConcerns(v);
			break;
		case R.id.talk_navigation_right:
			mHSV.smoothScrollTo(mHSV.getScrollX() + 100, 0);
			break;
		}
	}

	/**
	 * The settings button appears only on index 1, the events page. Leaving that page also closes
	 * any open popup.
	 */
	private void _shEventSettingButton(int index) {
		if (index == 1) {
			findViewById(R.id.btnEventSetting).setVisibility(View.VISIBLE);
		} else {
			if (mPop != null && mPop.isShowing())
				mPop.dismiss();
			findViewById(R.id.btnEventSetting).setVisibility(View.GONE);
		}
	}

	/**
	 * The drawer button appears only on index 2. Its text and handle icon are resynced to the
	 * drawer's current state.
	 */
	private void _shSubsButton(int index){
		if(mBtnSubs != null && mDrawer != null && mBtnHandle != null){
			if(index == 2){
				mBtnSubs.setVisibility(View.VISIBLE);
				if(mDrawer.isOpened()){
					mBtnSubs.setText(R.string.btnSubsClose);
					mBtnHandle.setBackgroundResource(R.drawable.handle_down);
				}else{
					mBtnSubs.setText(R.string.btnSubsOpen);
					mBtnHandle.setBackgroundDrawable(null);
				}
			}else{
				mBtnSubs.setVisibility(View.GONE);
			}
		}
		
	}
	
	/**
	 * Edit is offered only on index 0, the followed-users page.
	 */
	private void _shEditButton(int index){
		if(index == 0){
			mBtnEdit.setVisibility(View.VISIBLE);
		}else{
			mBtnEdit.setVisibility(View.GONE);
		}
	}
	private void _shWriteButton(int index){
	}
	
	/*
	 * 重置添加,编辑按钮
	 */
	private void _resetAddOrEdit() {
		// Goes through editConcerns so mode, button text and adapter change together.
		if (mMode == AdapterSearch.MODE_EDIT)
			editConcerns(mBtnEdit);
	}

	/*
	 * 切换视图
	 */
	private void _rollFlipper(int index) {
		// Only moves the pager; all page side effects happen in onPageSelected.
		awesomePager.setCurrentItem(index);
	}

	/**
	 * Indexes above 3 are ignored. Every menu button's text is reset to the normal colour, then
	 * the chosen one is highlighted.
	 */
	private void resetTopMenuStyle(int index) {
			if (index<=3)
			{
				ViewGroup topMenu = (ViewGroup) findViewById(R.id.topMenu);
				for (int i = 0; i < topMenu.getChildCount(); i++) 
				{
					Button button = (Button) topMenu.getChildAt(i);
					int buttonBackgroundId = mRes.getIdentifier("top_menu_"+ (i + 1), "drawable",mAppContext.getPackageName());																		
					button.setTextColor(mContext.getResources().getColor(R.drawable.concern_menu_color));
				}
				Button _button = (Button) topMenu.getChildAt(index);
				int buttonBackgroundId = mRes.getIdentifier("top_menu_"+ (index + 1) + "_on", "drawable",mAppContext.getPackageName());
				int left = _button.getLeft();
				// The strip is moved to 13 dp left of the chosen button, but only once the button
				// has a left edge above 20 px, meaning layout has positioned it.
				if (left>20)
				{
					RelativeLayout.LayoutParams  params = (RelativeLayout.LayoutParams) mTopBtnsBg.getLayoutParams();
					params.setMargins(left-Utils.Dip2Px(13), 0, 0, 0);
					mTopBtnsBg.setLayoutParams(params);
					if (!mTopBtnsBg.isShown())mTopBtnsBg.setVisibility(View.VISIBLE);
				}
				_button.setTextColor(mContext.getResources().getColor(R.drawable.nameColor));
			}
	}

	/**
	 * Does nothing while a load is running, so at most one friend request is in flight.
	 */
	private void _refreshMyConcern() {
		if (!mIsBusy) {
			Utils.showNotifyLoading(mContext);
			getFriends(true);
		}
	}

	/**
	 * Toggles the event popup. Before showing it, the radio buttons are synced to the list's
	 * current limit.
	 */
	private void eventSetting(View v) {
		if (v == null || mPop == null || mLvEventList == null)
			return;

		if (!mPop.isShowing()) {
			Rect mTempRect = new Rect();
			v.getGlobalVisibleRect(mTempRect);
			if (mLvEventList.getCurrentLimit() == 500){
				mRBtnEventAll.setChecked(true);
				mRBtnEventFrid.setChecked(false);
			}else
			{
				mRBtnEventAll.setChecked(false);
				mRBtnEventFrid.setChecked(true);
			}
			// The popup fills the space from the button's bottom to the screen bottom: with a
			// screen height of 800 and an anchor bottom of 120, its height is 680.
			mPop.setHeight(Config.SCREEN_HEIGHT - mTempRect.bottom);
			mPop.setAnimationStyle(R.style.eventSetAnimation);
			// Showing can fail if the window is not ready; the failure is only logged.
			try {
				mPop.showAtLocation((View) findViewById(R.id.concern_root),
						Gravity.TOP, Config.SCREEN_WIDTH - mTempRect.width(),
						mTempRect.bottom);
				mPop.update();
			} catch (Exception e) {
				Utils.log(1, "pop showAtLocation error: " + e.toString());
			}
		} else {
			mPop.dismiss();
		}
	}
	
	/*
	 * 编辑拍拍
	 */
	private void editConcerns(View v) {
		// Three states. While the invite list shows, pressing returns to normal mode and
		// refetches. From normal mode it enters edit mode. From edit mode it restores
		// mPreviousMode.
		if (mInviteMyConcern.isShown()) {
			// 正在邀请，直接刷新理拍拍列表
			mPreviousMode = AdapterSearch.MODE_EDIT;
			mMode = AdapterSearch.MODE_NONE;
			mFriendsAdapter.setMode(mMode);
			((Button) v).setText(getString(R.string.btnEdit));
			_refreshMyConcern();
		} else if (mMode == AdapterSearch.MODE_NONE) {
			mPreviousMode = mMode;
			mMode = AdapterSearch.MODE_EDIT;
			((Button) v).setText(getString(R.string.btnDone));
			mFriendsAdapter.setMode(mMode);
			refreshMyConcernList();
		} else if (mMode == AdapterSearch.MODE_EDIT) {
			mMode = mPreviousMode;
			mPreviousMode = AdapterSearch.MODE_EDIT;
			((Button) v).setText(getString(R.string.btnEdit));
			mFriendsAdapter.setMode(mMode);
			refreshMyConcernList();
		}		
	}

	/*
	 * 删除关注
	 */
	public void delConcern(String position) {
		Utils.log(1, "delConcernById position : " + position);
		if (TextUtils.isEmpty(position))
			return;
		final int pos = Integer.parseInt(position);
		if (mFriendsList.size() < 1) {
			return;
		}
		if (pos >= mFriendsList.size())
			return;

		// Captured now; the success callback removes this same index.
		final User g = mFriendsList.get(pos);
		Utils.log(1, "pos is : " + pos + ", user is : " + g.getNick());

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "delConcern"));
		params.add(new BasicNameValuePair("hostUserId", Config.user_id + ""));
		params.add(new BasicNameValuePair("concernedUserId", g.getUserId() + ""));
		Utils.showLoading(mContext);
		mHttp.post(params,new HttpCallback() 
		{
			@Override
			public void onLoaded(JSONObject r) 
			{
				try{
					if (r == null) return;
					Utils.log(1,"run delConcernById return is : "+ r.getInt("code"));
					switch (r.getInt("code")) 
					{
					case -1:// 失败
						Utils.showToast(ACConcern.this,	getString(R.string.concern_del_fail));
						break;
					case 1:// 成功
						Utils.log(1, "run delConcernById return is 1");
						synchronized (mFriendsList) 
						{
							mFriendsList.remove(pos);
						}
						refreshMyConcernList();
						Utils.showToast(ACConcern.this,	getString(R.string.concern_del_success,g.getNick()));
						break;
					// Code -2 has its own message, distinct from -1.
					case -2:
						Utils.showToast(ACConcern.this,	getString(R.string.concern_fail_pls_unbind_lover));
						break;
					}
				}catch(Exception e)
				{
					Utils.log(4,"ACConocern.getData: " + e.toString());
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the event popup, then leaves edit mode. Each of these consumes the
		// key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Utils.log(1, "ACConcern onKeyDown KeyEvent.KEYCODE_BACK");
			if (mPop != null) {
				if (mPop.isShowing()) {
					mPop.dismiss();
					return true;
				}
			}
			if (mMode == AdapterSearch.MODE_EDIT) {
				editConcerns(mBtnEdit);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Holds the text the context menu's copy item puts on the clipboard.
	 */
	private String mMenuCpString = "";
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		// The view tag holds a row index, read from the list of the current top-menu index. For
		// index 3, the previous text is kept.
		int pos = Integer.parseInt(v.getTag().toString());
		switch (mCurTopMenuIndex) {
		case 0:
			mMenuCpString = mFriendsList.get(pos).getInfo();
			break;
		case 1:
			mMenuCpString = mLvEventList.getDataInfo(pos);
			break;
		case 2:
			mMenuCpString = mLvTalkList.getDataInfo(pos);
			break;
		}

		menu.setHeaderTitle(mAppContext.getString(R.string.ac_concern_menu_title));
		menu.add(0, 0, 0, mAppContext.getString(R.string.ac_concern_menu_copy));
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item id 0 is the only entry added in onCreateContextMenu.
		switch (item.getItemId()) {
		case 0:
			ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clip.setText(mMenuCpString);
			Utils.showToast(ACConcern.this, "已复制到剪贴板");
			break;
		}

		return true;
	}
	
	
	/**
	 * Serves the pager's own layout children as its pages. instantiateItem returns the existing
	 * child without adding it, and destroyItem does nothing, so every page stays attached.
	 */
	private class AwesomePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Read live from the pager's children rather than from a stored count.
			return awesomePager.getChildCount();
		}

		@Override
		public void destroyItem(View collection, int position, Object view) 
		{}

		@Override
		public void finishUpdate(View container) 
		{}

		@Override
		public Object instantiateItem(View collection, int position) {
			return awesomePager.getChildAt(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) 
		{}

		@Override
		public Parcelable saveState() 
		{
			return null;
		}

		@Override
		public void startUpdate(View container) 
		{}

	}

	
	/**
	 * 接收广播
	 * 
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// "1206" reloads the friends list unless a load is running. "1201" gives the talk and
			// picture lists the current channel and subscriptions, only once per activity.
			String ac = intent.getAction();
			
			if (ac.equals("1206")) {
				if (!mIsBusy) {
					Utils.showNotifyLoading(mContext);
					getFriends(true);
				}
			} else if (ac.equals("1201")) {
				if (!mIsGotNewsAndJiongshi) {
					mLvTalkList.changeTalkData(mCurNavigationIndex,
							getSubscribedChannelId());
					mLvPicsList.changePicsData(mCurNavigationIndex,
							getSubscribedChannelId());
					mIsGotNewsAndJiongshi = true;
				}
			}

		}
	}

}
