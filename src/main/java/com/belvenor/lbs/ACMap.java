/*
 * Hosts two tabbed child activities, ACMapList and ACMapGrid, under one title bar with back and
 * settings buttons. A pair of radio buttons switches tabs, and only the button for the tab not
 * currently shown is visible. The settings button toggles a popup with three filter choices. A
 * choice saves map_menu_index in the "client_preferences" preferences and broadcasts "1201" and
 * "action_map_list_filter". A receiver registered in init and unregistered in onDestroy listens
 * for "change_toptitle" and rewrites the title from a distance number or string.
 */
package com.belvenor.lbs;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.belvenor.lbs.util.Utils;

public class ACMap extends TabActivity implements CompoundButton.OnCheckedChangeListener,View.OnClickListener {
	
	private Context mContext;
	private TabHost mTabHost;
	private Intent intent0;
	private Intent intent1;
	/**
	 * These tags double as the tab labels, and onCheckedChanged selects tabs by them, so the two
	 * uses must match.
	 */
	private String[] mTabTags = new String[] { "ACMapList", "ACMapGrid" };
	private RadioButton mTagList;
	private RadioButton mTagGrid;
	private TextView mTopTitle;
	private MyBroadcastReceiver myBroadcastReceiver = null;
	//搜索选项菜单RadioButton
	private RadioButton mRBtnFindAll;
	private RadioButton mRBtnFindMan;
	private RadioButton mRBtnFindWan;
	private PopupWindow mPop;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//设置无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ac_map);
		mContext = this;
		init();
	}
	
	private void init() {
		// 实例化
		this.mTabHost = getTabHost();

		this.intent0 = new Intent(this, ACMapList.class);
		this.intent1 = new Intent(this, ACMapGrid.class);

		// 添加Tab
		this.mTabHost.addTab(this.buildTabSpec(mTabTags[0], mTabTags[0], R.drawable.find, intent0));
		this.mTabHost.addTab(this.buildTabSpec(mTabTags[1], mTabTags[1], R.drawable.find, intent1));
		
		// 绑定事件
        this.mTagList = (RadioButton) this.findViewById(R.id.tab0);
        // The same listener serves both radio buttons, and onCheckedChanged tells them apart by
        // view id.
        this.mTagList.setOnCheckedChangeListener(this);
        
        this.mTagGrid = (RadioButton) this.findViewById(R.id.tab1);
        this.mTagGrid.setOnCheckedChangeListener(this);
		
		//暂时只有一种事件显示，隐藏RadioButton
		this.mTagList.setVisibility(View.GONE);
		this.mTagGrid.setVisibility(View.VISIBLE);
        
		//后退按钮事件
		this.findViewById(R.id.btnBack).setOnClickListener(this);
		//设置事件
		this.findViewById(R.id.btnSetting).setOnClickListener(this);
		//Top标题
		this.mTopTitle = (TextView) this.findViewById(R.id.topTitle);
		//初始化搜索选项菜单
		this.initEventPopSetting();
	
		//注册BroadcastReceiver
		if (this.myBroadcastReceiver == null) {
			this.myBroadcastReceiver = new MyBroadcastReceiver();
			IntentFilter filter0 = new IntentFilter("change_toptitle");
			registerReceiver(this.myBroadcastReceiver, filter0);
		}
	}		
	
	//初始化搜索选项菜单
	private void initEventPopSetting(){
		//初始化Pop布局
		LinearLayout popLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.ac_map_setting, null);
		//点击非menu区域隐藏
		popLayout.setOnTouchListener(new View.OnTouchListener(){
			// Any touch on the popup's own layout dismisses it. Returning false leaves the event
			// unconsumed.
			public boolean onTouch(View v,MotionEvent event) {
				if (mPop != null && mPop.isShowing()){
					mPop.dismiss();
				}
				return false;
			}
		});
		this.mRBtnFindAll = (RadioButton) popLayout.findViewById(R.id.find_btn_all);
		this.mRBtnFindAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//关闭menu
				if (mPop != null && mPop.isShowing()){
					setMenuState(0);
					mPop.dismiss();
				}				
			}
		});
		this.mRBtnFindMan = (RadioButton) popLayout.findViewById(R.id.find_btn_man);
		this.mRBtnFindMan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//关闭menu
				if (mPop != null && mPop.isShowing()){
					setMenuState(1);
					mPop.dismiss();
				}				
			}
		});
		this.mRBtnFindWan = (RadioButton) popLayout.findViewById(R.id.find_btn_wan);
		this.mRBtnFindWan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//关闭menu
				if (mPop != null && mPop.isShowing()){
					setMenuState(2);
					mPop.dismiss();
				}				
			}
		});
		//声明PopupWindow
		mPop = new PopupWindow(popLayout, LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		//初始化菜单状态
		this.initMenuState();
	}
	
	//点击坐标选择菜单，保存menu_index，然后发送广播
	private void setMenuState(int index){
		//保存到SharedPreferences
		SharedPreferences sharedPrefs = mContext.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt("map_menu_index", index);
		// commit writes synchronously, so the saved index is stored before the broadcasts below go
		// out.
		editor.commit();
		//发送广播更新Index
		Intent intent = new Intent("1201");
		sendBroadcast(intent);
		//发送广播刷新列表
		Intent intentRefreshList= new Intent("action_map_list_filter");
		sendBroadcast(intentRefreshList);
	}
	
	//初始化菜单状态
	private void initMenuState(){
		//读取
		SharedPreferences sharedPrefs = mContext.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		// Defaults to 0, the "all" option. Values other than 0, 1 or 2 leave the buttons' checked
		// states unchanged.
		int index = sharedPrefs.getInt("map_menu_index", 0);
		if (index == 0) {
			this.mRBtnFindAll.setChecked(true);
			this.mRBtnFindMan.setChecked(false);
			this.mRBtnFindWan.setChecked(false);
		} else if (index == 1) {
			this.mRBtnFindAll.setChecked(false);
			this.mRBtnFindMan.setChecked(true);
			this.mRBtnFindWan.setChecked(false);
		} else if (index == 2) {
			this.mRBtnFindAll.setChecked(false);
			this.mRBtnFindMan.setChecked(false);
			this.mRBtnFindWan.setChecked(true);
		}
	}
	
	/**
	 * Toggles the popup. Before it opens, the buttons are re-synced from the preferences, and the
	 * popup is sized to fill the screen below the button.
	 */
	private void eventSetting(View v){
		if (v != null && mPop != null){
			if (!mPop.isShowing()){
				//显示
				Rect mTempRect = new Rect();
				v.getGlobalVisibleRect(mTempRect);
				//初始化菜单状态
				initMenuState();
				//显示menu
				mPop.setHeight(Config.SCREEN_HEIGHT - mTempRect.bottom);
				mPop.setAnimationStyle(R.style.eventSetAnimation);
				// x is the screen width minus the button's width, and y is the button's bottom
				// edge, so the popup hangs just below the button.
				mPop.showAtLocation((View) findViewById(R.id.root), Gravity.TOP, Config.SCREEN_WIDTH - mTempRect.width(), mTempRect.bottom);
				mPop.update();
			}else{
				//消失
				mPop.dismiss();
			}
		}
	}
	
	private TabHost.TabSpec buildTabSpec(String tag, String resLabel, int resIcon,
			final Intent content) {
		return this.mTabHost.newTabSpec(tag)
				.setIndicator(resLabel, getResources().getDrawable(resIcon))
				.setContent(content);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecking is ignored, so each switch is handled once. Each branch hides the button that
		// was tapped and shows the other one, which means the visible button always leads to the
		// other tab.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.tab0:
				this.mTabHost.setCurrentTabByTag(this.mTabTags[0]);
				this.mTagList.setVisibility(View.GONE);
				this.mTagGrid.setVisibility(View.VISIBLE);
				break;
			case R.id.tab1:
				this.mTabHost.setCurrentTabByTag(this.mTabTags[1]);
				this.mTagList.setVisibility(View.VISIBLE);
				this.mTagGrid.setVisibility(View.GONE);
				break;				
			}
		}
	}	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 按下BACK
			Utils.log(1, "ACMap onKeyDown KeyEvent.KEYCODE_BACK");
			//菜单显示时只关闭菜单
			if (this.mPop != null && this.mPop.isShowing()) {
				this.mPop.dismiss();
				ret = true;
			}
		}
		if (!ret) {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		//取消BroadcastReceiver
		if (this.myBroadcastReceiver != null) {
			// Unregistering balances the registration in init, and clearing the field lets init
			// register again.
			unregisterReceiver(this.myBroadcastReceiver);
			this.myBroadcastReceiver = null;
		}
		System.gc();
	}
	
	//接收标题更新广播
	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("change_toptitle")){
				//数字
				if (intent.hasExtra("distance")) {
					// -1 is the fallback when the extra is not an int and is ignored. Distances of
					// 3000 or more show the "all" title; for example, 500 fills map_scope_title
					// with 500.
					int distance = intent.getIntExtra("distance", -1);
					if (distance != -1 && mTopTitle != null) {
						if (distance >= 3000) {
							mTopTitle.setText(mContext.getString(R.string.map_scope_title_all));
						} else {
							mTopTitle.setText(mContext.getString(R.string.map_scope_title, distance));
						}
					}
				}
				//字符
				else if (intent.hasExtra("str_distance")) {
					String str = intent.getStringExtra("str_distance");
					// An empty string restores the default page title, and any other text is
					// formatted into map_scope_strtitle.
					if (TextUtils.isEmpty(str)) {
						mTopTitle.setText(mContext.getString(R.string.acmap_title));
					} else {
						mTopTitle.setText(mContext.getString(R.string.map_scope_strtitle, str));
					}
				}
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();//关闭当前Activity
			break;
		case R.id.btnSetting:
			eventSetting(v);//事件设置
			break;
		}		
	}	
}
