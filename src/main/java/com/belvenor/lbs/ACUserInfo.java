/*
 * Shows another user's profile screen. onCreate binds the views, reads the target userId and an
 * anonymous flag from the intent extras, and calls getData. getData posts to the server and, on
 * code 1, builds a User and a UserExtraInfo; render and renderExtraInfo then turn them into text,
 * medals, cover, gallery and mark. Most click listeners are attached by events() only at the end
 * of render, so they stay inactive until the first successful load. A second tab fetches the
 * user's friend-seeking conditions through getFriendCon the first time it is opened. Follow and
 * unfollow update the relation in mItem and the list shared with DataList.
 */
package com.belvenor.lbs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belvenor.lbs.cache.ImageManager;
import com.belvenor.lbs.cache.ImageManager.ImageCallback;
import com.belvenor.lbs.control.MyAlertDialog;
import com.belvenor.lbs.control.MyWebview;
import com.belvenor.lbs.entity.Friend;
import com.belvenor.lbs.entity.Msg;
import com.belvenor.lbs.entity.User;
import com.belvenor.lbs.entity.UserExtraInfo;
import com.belvenor.lbs.io.Http;
import com.belvenor.lbs.message.MessageManager;
import com.belvenor.lbs.provider.WPManager;
import com.belvenor.lbs.util.ImageTool;
import com.belvenor.lbs.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户基本信息
 */
public class ACUserInfo extends Activity implements OnClickListener {
	/**
	 * Intent extra key holding a boolean. When present and true, the space is fetched with the
	 * anonymous method, and the gallery, messaging, gift, status-list and follow actions show a
	 * toast instead of running.
	 */
	public static final String ANONYMOUS_USER = "AnonymousUser";
	private Context mContext;
	private Resources mRes;
	
	private TextView mNick;
	private TextView mOnline;
	
	private TextView mUserPosition;

	private Button mBtnBase;
	private Button mBtnCondition;
	
	private LinearLayout mPageBase;
	private LinearLayout mPageCondition;
	
	private ImageView mLogo;
	private ImageView mSex;
	private TextView mAge;
	private TextView mHeight;
	private TextView mNativePlaceCharacter;
	private TextView mNativePlaceEducation;
	
	/** 身份符号,如VIP徽章 */
	private ImageView mMedal;
	
	/** 头像部分的徽章 */
	private ImageView mSMedal;
	
	//基本条件
	
	private TextView mFrSex;
	private TextView mFrAge;
	private TextView mFrHeight;
	private TextView mFrSection;
	private TextView mFrCharacter;
	private TextView mFrEducation;
	
	private ImageView mBtnCall;
	private ImageView mBtnPrivateMsg;
	private Button mBtnBack;

	private RelativeLayout mSpaceCover;
	private ProgressBar mSpaceProgress;
	private Button mSpaceTip;

	/**
	 * Profile from the latest successful getData. It is null until then and is replaced when the
	 * lover button reloads another user.
	 */
	private User mItem = null;
	private String mUserId;
	
	/**
	 * Set false at the start of each getData and true only when the response code is 1. The
	 * private-message and follow branches of onClick check it before touching mItem.
	 */
	private boolean mIsDataReady = false;
	private boolean mIsAnonymousUser = false;

	private LinearLayout mGallery;
	/**
	 * Second halves of the photo entries, in gallery order. A gallery tap passes this whole array
	 * plus the tapped position to the full-screen viewer.
	 */
	private String[] mImageUrls;
	
	private Button mBtnConcern;
	private Button mBtnAllShuoshuo;
	private Button mBtnGift;
	private RelativeLayout mRLMark;
	private TextView mMark;
	private Button mLMarkHandler;
	private Button mRMarkHandler;
	
	private TextView mGiftNum;
	private Button mGiftBox;

	
	private TextView mBirthday;
	private TextView mProfession;
	private TextView mPurpose;
	private TextView mInterest;
	private TextView mNativePlaceAddress;
	
	/** 真爱 */
	private Button mBtnLover;
	private TextView mHonour;
	
	private Http mHttp;
	
	/**
	 * Extra profile data from the same response as mItem. renderExtraInfo reads its lover id to
	 * decide whether to hide the tab buttons.
	 */
	protected UserExtraInfo mExtraInfo;
	
	/**
	 * Null until the conditions tab is first opened and answered with code 1 or 2. A non-null
	 * value stops further requests, and state 0 keeps the placeholder texts.
	 */
	private Friend mFriend;
	/**
	 * Same list object as DataList.mMyConcernUsers, so follow changes made here show wherever that
	 * list is read. Edits to it happen inside synchronized blocks on the list.
	 */
	protected List<User> mMyConcernUsers;
	
	private InputMethodManager mImm;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.ac_userinfo);
		
		mContext = this;
		mHttp = new Http(this);
		mRes = getResources();
		mMyConcernUsers = DataList.mMyConcernUsers;
		
		// Tab listeners are wired before any data arrives, so the conditions tab can start its own
		// request independently of getData.
		initPageInfo();
		
		mNick = (TextView) findViewById(R.id.nick);
		mOnline = (TextView) findViewById(R.id.online);

		mUserPosition = (TextView) findViewById(R.id.user_position);
		
		ScrollView sv = (ScrollView) findViewById(R.id.main);
		sv.setVerticalFadingEdgeEnabled(false);

		mLogo = (ImageView) findViewById(R.id.logo);
		//增加大Logo查看
		mLogo.setOnClickListener(this);
		
		mSex = (ImageView) findViewById(R.id.sex);
		mMedal = (ImageView) findViewById(R.id.medal);
		mSMedal = (ImageView) findViewById(R.id.small_medal);
		mBtnCall = (ImageView) findViewById(R.id.btnCall);
		mBtnCall.setOnClickListener(this);
		mBtnPrivateMsg = (ImageView) findViewById(R.id.btnPrivateMsg);
		mBtnBack = (Button) findViewById(R.id.btnBack);
		mBtnConcern = (Button) findViewById(R.id.btnUnConcern);
		mBtnAllShuoshuo = (Button) findViewById(R.id.btnAllShuoshuo);
		mBtnGift = (Button) findViewById(R.id.btnGift);
		mRLMark = (RelativeLayout) findViewById(R.id.rl_mark);
		mMark = (TextView) findViewById(R.id.mark);
		mLMarkHandler = (Button) findViewById(R.id.mark_handler_left);
		mRMarkHandler = (Button) findViewById(R.id.mark_handler_right);
		mGiftBox = (Button) findViewById(R.id.gift_box);
		mGiftNum = (TextView) findViewById(R.id.gift_num);
		
		mNativePlaceCharacter = (TextView) findViewById(R.id.nativePlaceCharacter);
		mNativePlaceEducation = (TextView) findViewById(R.id.nativePlaceEducation);
		mNativePlaceAddress = (TextView) findViewById(R.id.nativePlaceAddress);
		mAge = (TextView) findViewById(R.id.user_age);	
		// The "..." placeholders stay until renderExtraInfo replaces the age and render replaces
		// the height. render hides the height view when the height is 0 or less.
		mAge.setText(mContext.getString(R.string.ac_userinfo_age_title, "..."));
		mBirthday = (TextView) findViewById(R.id.birthday);
		mHeight = (TextView) findViewById(R.id.user_height);	
		mHeight.setText(mContext.getString(R.string.ac_userinfo_height_title, "..."));
		mProfession = (TextView) findViewById(R.id.profession);
		mPurpose = (TextView) findViewById(R.id.purpose);
		mInterest = (TextView) findViewById(R.id.interest);
		mGallery = (LinearLayout) findViewById(R.id.gallery);
		mSpaceCover = (RelativeLayout) findViewById(R.id.space_cover);
		// Makes the cover a square as wide as the screen.
		mSpaceCover.setLayoutParams(new LinearLayout.LayoutParams(Config.SCREEN_WIDTH,Config.SCREEN_WIDTH));
		mSpaceTip = (Button) findViewById(R.id.picTip);
		mSpaceProgress = (ProgressBar) findViewById(R.id.picProgress);
		// Padding of a sixth of the screen width on each side leaves the progress bar the middle
		// two thirds. On a 720-pixel screen that is 120 pixels each side and a 480-pixel bar.
		mSpaceProgress.setPadding(Config.SCREEN_WIDTH / 3 / 2, 0,Config.SCREEN_WIDTH / 3 / 2, 0);
		mHonour = (TextView) findViewById(R.id.honour);
		mBtnLover = (Button) findViewById(R.id.btnLover);
		
		mImm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		
		// getExtras is used without a check, so the launching intent must carry extras with a
		// "userId" string.
		Bundle _b = this.getIntent().getExtras();
		mUserId = _b.getString("userId");
		
		// Reading with get first keeps the default false when the key is absent.
		if(_b.get(ANONYMOUS_USER) != null) {
			mIsAnonymousUser = _b.getBoolean(ANONYMOUS_USER);
		}
		
		mFrSex = (TextView) findViewById(R.id.fr_sex);
		mFrAge = (TextView) findViewById(R.id.fr_age);
		mFrHeight = (TextView) findViewById(R.id.fr_height);
		mFrSection = (TextView) findViewById(R.id.fr_section);
		mFrCharacter = (TextView) findViewById(R.id.fr_character);
		mFrEducation = (TextView) findViewById(R.id.fr_education);
		
		// mFriend is still null here, so this only writes the placeholder texts.
		resetFriendCondition();
		
		// The load runs asynchronously; nothing later in onCreate depends on its result.
		getData(mUserId);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Two tab buttons switch between the base page and the conditions page, swapping background
	 * and text colour so exactly one tab looks selected.
	 */
	private void initPageInfo() {
		mPageBase = (LinearLayout) findViewById(R.id.page_base);
		mBtnBase = (Button) findViewById(R.id.btnUserBase);
		
		mPageCondition = (LinearLayout) findViewById(R.id.page_condition);
		mBtnCondition = (Button) findViewById(R.id.btnUserCondition);
		
		mBtnBase.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mPageBase.setVisibility(View.VISIBLE);
				mBtnBase.setBackgroundResource(R.drawable.tab_black_on);
				mBtnBase.setTextColor(mContext.getResources().getColor(R.drawable.fontColor));
				
				mPageCondition.setVisibility(View.GONE);
				mBtnCondition.setBackgroundResource(R.drawable.tab_black);
				mBtnCondition.setTextColor(mContext.getResources().getColor(R.drawable.topTitleColor));
			}
			
		});
		
		
		mBtnCondition.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mPageBase.setVisibility(View.GONE);
				mBtnBase.setBackgroundResource(R.drawable.tab_black);
				mBtnBase.setTextColor(mContext.getResources().getColor(R.drawable.topTitleColor));
				
				mPageCondition.setVisibility(View.VISIBLE);
				mBtnCondition.setBackgroundResource(R.drawable.tab_black_on);
				mBtnCondition.setTextColor(mContext.getResources().getColor(R.drawable.fontColor));
				//首次点击请求数据
				if(mFriend == null) {
					// mFriend becomes non-null only after a code 1 or 2 answer, so a null or
					// failed response lets the next tab click try again.
					getFriendCon(mUserId);
				}
			}
			
		});
	}
	
	/**
	 * Fills the conditions page from mFriend, or with "..." placeholders when mFriend is null or
	 * its state is 0.
	 */
	private void resetFriendCondition(){
		String sexstr;
		if(null == mFriend || mFriend.getState() == 0){
			sexstr = "...";
			mFrSex.setText(mContext.getString(R.string.ac_userinfo_fr_sex,sexstr));
			mFrAge.setText(mContext.getString(R.string.ac_userinfo_fr_age,"...","..."));
			mFrHeight.setText(mContext.getString(R.string.ac_userinfo_fr_height,"...","..."));
			mFrSection.setText(mContext.getString(R.string.ac_userinfo_fr_section,"..."));
			mFrCharacter.setText(mContext.getString(R.string.ac_userinfo_fr_character,"..."));
			mFrEducation.setText(mContext.getString(R.string.ac_userinfo_fr_education,"..."));
			return;
		}
		
		//性别
		if(mFriend.getSex()) {
			sexstr = "男";
		} else {
			sexstr = "女";
		}
		mFrSex.setText(mContext.getString(R.string.ac_userinfo_fr_sex,sexstr));
		
		//年龄
		String[] strs;
		// Age arrives as "min,max": "20,30" gives 20 and 30. Any other number of parts leaves the
		// previous text in place.
		strs = mFriend.getAge().split(",");
		if(strs.length == 2) {
			mFrAge.setText(mContext.getString(R.string.ac_userinfo_fr_age,strs[0],strs[1]));
		}
		
		//身高
		strs = mFriend.getHeight().split(",");
		if(strs.length == 2) {
			mFrHeight.setText(mContext.getString(R.string.ac_userinfo_fr_height,strs[0],strs[1]));
		}
		//现居地
		String title = "";
		// Each comma-separated code is looked up in Config.SECTION_LIST. The first entry
		// containing it past index 0 supplies the text after the code and one separator character,
		// cut at the next comma. Labels are joined with commas, codes with no match are skipped,
		// and the title stays empty if none match.
		strs = mFriend.getSection().split(",");
		for(String str : strs) {
			for(String section : Config.SECTION_LIST) {
				if (section.indexOf(str) > 0) {
					String sub = section.substring(section.indexOf(str) + str.length() + 1);
					if (sub.indexOf(",") > 0) {
						sub = sub.substring(0, sub.indexOf(","));
					}
					//查找到居住地省、直辖市加入title
					if(TextUtils.isEmpty(title)) {
						title +=  sub;
					} else {
						title += "," + sub;
					}
					break;
				}
				
			}
		}
		mFrSection.setText(mContext.getString(R.string.ac_userinfo_fr_section,title));
		
		//特征
		title = "";
		// Same code-to-label lookup as the section loop above, against Config.CHARACTER_LIST.
		for(String spl : mFriend.getCharacter().split(",")) {
			for(String section : Config.CHARACTER_LIST) {
				if (section.indexOf(spl) > 0) {
					String sub = section.substring(section.indexOf(spl) + spl.length() + 1);
					if (sub.indexOf(",") > 0) {
						sub = sub.substring(0, sub.indexOf(","));
					}
					if(TextUtils.isEmpty(title)) {
						title +=  sub;
					} else {
						title += "," + sub;
					}
					break;
				}
				
			}
		}
		mFrCharacter.setText(mContext.getString(R.string.ac_userinfo_fr_character,title));
		//学历
		title = "";
		// Pairs are "number:label" joined by commas. For education "4", indexOf finds the "4" of
		// "4:", the substring skips the code and the colon, and the cut at the next comma leaves
		// only the label paired with 4. The label for 8 is last, so no comma follows and the
		// remainder is kept whole.
		String educationString = "1:初中及以下,2:高中或相当学历,3:大专,4:本科,5:双学士,6:研究生,7:博士,8:博士后";
		// An empty or unmatched education leaves the title empty, so only the format text is
		// shown.
		if(!TextUtils.isEmpty(mFriend.getEducation()) && educationString.indexOf(mFriend.getEducation()) >= 0) {
			String sub = educationString.substring(educationString.indexOf(mFriend.getEducation()) + mFriend.getEducation().length() + 1);
			if(sub.indexOf(",") > 0) {
				sub = sub.substring(0, sub.indexOf(","));
			}
			if(TextUtils.isEmpty(title)) {
				title += sub;
			} else {
				title += "," + sub;
			}
		}
		mFrEducation.setText(mContext.getString(R.string.ac_userinfo_fr_education,title));
	}
	
	/**
	 * 获取该用户的交友条件
	 * @param id id
	 */
	private void getFriendCon(String id) {
		// Posts method getUserWant for the given id. A loading notice is shown here and hidden in
		// the finally block whatever the outcome.
		ArrayList<NameValuePair> params1 = new ArrayList<NameValuePair>();
		params1.add(new BasicNameValuePair("method", "getUserWant"));
		params1.add(new BasicNameValuePair("userId", id));
		
		Utils.showNotifyLoading(mContext);
		mHttp.post(params1, new Http.HttpCallback() {

			@Override
			public void onLoaded(JSONObject r) {
				try {
					if(r != null) {
						switch(r.getInt("code")) {
							case 1:
								mFriend = new Friend();
								mFriend.setState(1);
								JSONObject data = r.getJSONObject("result");
								// "se" must be the text "true" for male; any other value counts as
								// female.
								mFriend.setSex("true".equals(data.getString("se")));
								mFriend.setAge(data.getString("ag"));
								mFriend.setHeight(data.getString("he"));
								mFriend.setSection(data.getString("ad"));
								mFriend.setCharacter(data.getString("ch"));
								mFriend.setEducation(data.getString("ed"));
								resetFriendCondition();
								break;
							// Code 2 means no conditions. State 0 keeps the placeholders already
							// on screen, so resetFriendCondition is not called.
							case 2:
								mFriend = new Friend();
								mFriend.setState(0);
								break;
							default:
								break;
						}
					}
				}catch(Exception e) {
					// Missing or mistyped fields end parsing here and are only logged.
					Log.e("lbs.example", "ACUserInfo.getData:" + e.toString());
				}finally {
					Utils.hideNotifyLoading(mContext);
				}
			}
		});
	}
	
	/**
	 * Called at the end of every render. setOnClickListener replaces any earlier listener, so
	 * reloading through the lover button does not stack listeners. The logo and call buttons are
	 * wired in onCreate instead, so they respond before data arrives.
	 */
	private void events() {
		mBtnPrivateMsg.setOnClickListener(this);
		mBtnBack.setOnClickListener(this);
		mBtnConcern.setOnClickListener(this);
		mBtnAllShuoshuo.setOnClickListener(this);
		mBtnGift.setOnClickListener(this);
		mLMarkHandler.setOnClickListener(this);
		mRMarkHandler.setOnClickListener(this);
		mGiftBox.setOnClickListener(this);
		mGiftNum.setOnClickListener(this);
		
		mMedal.setOnClickListener(this);
	}
	
	/**
	 * Chooses the anonymous or normal server method. It sends the viewer's Config.user_id as
	 * hostId and the target id as userId.
	 */
	private void getData(String id) {
		mIsDataReady = false;
		ArrayList<NameValuePair> params1 = new ArrayList<NameValuePair>();
		if(mIsAnonymousUser) {
			params1.add(new BasicNameValuePair("method", "getUserSpaceByAnonymous"));
		} else {
			params1.add(new BasicNameValuePair("method", "getUserSpace"));
		}
		
		params1.add(new BasicNameValuePair("hostId", "" + Config.user_id));
		params1.add(new BasicNameValuePair("userId", id));
		
		Utils.showNotifyLoading(mContext);
		mHttp.post(params1, new Http.HttpCallback() {

			@Override
			public void onLoaded(JSONObject r) {
				try {
					if(r != null) {
						switch(r.getInt("code")) {
							case 1:
								mIsDataReady = true;
								JSONObject data = r.getJSONObject("result");
								
								mItem = new User();
								mItem.setUserId(data.getInt("userId"));
								mItem.setHideAddress(data.getBoolean("ih"));
								mItem.setFansNum(data.getInt("fansNum"));
								mItem.setNick(data.getString("nick"));
								mItem.setSex(data.getBoolean("sex"));
								mItem.setHeight(data.getInt("he"));
								mItem.setCharacter(data.getString("ch"));
								mItem.setEducation(data.getString("ed"));
										
								mItem.setMobile(data.getString("mobile"));
								mItem.setAddress(data.getString("position"));
								mItem.setGrade(data.getInt("grade"));
								mItem.setLogo(data.getString("logo"));
								mItem.setGiftNum(data.getInt("giftNum"));

								// lastLocateTime is in seconds, so now in seconds minus it gives
								// the age of the last location. Under 3600 counts as online:
								// located 1200 seconds ago is online, 4000 seconds ago is offline.
								long diffTime = new Date().getTime() / 1000 - Long.parseLong(data.getString("lastLocateTime"));
								mItem.setOnline(diffTime < 3600? true : false);
								// A JSON null coordinate is JSONObject.NULL, whose equals(null) is
								// true, so the Config fallback coordinate is used instead.
								mItem.setLat(data.get("lat").equals(null) ? Config.LAT_BEIJING:data.getDouble("lat"));
								mItem.setLon(data.get("lng").equals(null)?Config.LNG_BEIJING:data.getDouble("lng"));
								
								 // A viewer position of exactly 0,0 is treated as unknown, and no
								 // distance is computed.
								 if(Config.user_lat == 0 && Config.user_lng == 0) {
									 mItem.setDistance(mContext.getString(R.string.acconcern_unkown_position));
								 } else {
									 int dis = Utils.getDistance(Config.user_lat, Config.user_lng, mItem.getLat(), mItem.getLon());
									 // The distance is computed first but shown only when the user
									 // has a non-empty address.
									 if(TextUtils.isEmpty(mItem.getAddress())) {
										 mItem.setDistance(mContext.getString(R.string.user_position_unkown));
									 } else {
										 mItem.setDistance(Utils.getDistanceStr(mContext,dis));
									 }
								 }
								mItem.setRelation(data.getInt("relation"));
								
								mExtraInfo = new UserExtraInfo();
								mExtraInfo.setMark(data.getString("mark"));
								// Birthday is read as seconds since the epoch; renderExtraInfo
								// multiplies it by 1000.
								mExtraInfo.setBirthday(data.getDouble("birthday"));
								mExtraInfo.setBirthdayType(data.getBoolean("birthdayType"));
								mExtraInfo.setPhotos(data.getString("photos"));
								mExtraInfo.setNativePlace(data.getString("nativePlace"));
								mExtraInfo.setAddress(data.getString("address"));
								mExtraInfo.setProfession(data.getString("profession"));
								mExtraInfo.setPurpose(data.getString("purpose"));
								mExtraInfo.setInterest(data.getString("interest"));
								mExtraInfo.setHonour(data.getString("honour"));
								mExtraInfo.setCover(data.getString("cover"));
								mExtraInfo.setLoverId(data.getInt("loverId"));
								
								// Only code 1 renders. Other codes leave the placeholders and keep
								// mIsDataReady false.
								render(mItem,mExtraInfo);
								
								break;
							default:
								break;
						}
					}
				}catch(Exception e) {
					Log.e("lbs.example", "ACUserInfo.getData:" + e.toString());
				}finally {
					// The loading notice is hidden even when parsing throws, so it never stays up
					// after a response.
					Utils.hideNotifyLoading(mContext);
				}
			}
		});
	}

	/**
	 * Writes nick, fans, gift count, medals, location line, follow button, round logo, sex,
	 * height, character and education. It then hands over to renderExtraInfo and finally calls
	 * events().
	 */
	private void render(User user, UserExtraInfo extraInfo) {
		if(null != user) {
			String str = "";
			if(TextUtils.isEmpty(user.getNick())) {
				str = getString(R.string.user_nick_unkown);
			} else {
				str = user.getNick();
			}
			
			mNick.setText(str);
			((TextView) findViewById(R.id.fansNum)).setText(user.getFansNum() + getString(R.string.acuserinfo_fans));
			
			mGiftNum.setText(""+mItem.getGiftNum());
 
			// Utils.getMedal returns whether the grade earns a medal. Only then does the small
			// medal get the same image; otherwise both medals are hidden.
			if(Utils.getMedal(user.getGrade(), mMedal, 0)) {
				Utils.getMedal(user.getGrade(), mSMedal, 0);
				mSMedal.setVisibility(View.VISIBLE);
			} else {
				mMedal.setVisibility(View.GONE);
				mSMedal.setVisibility(View.GONE);
			}
			
			// The location line reads "distance,address". Your own profile always shows the
			// address. A hidden address shows a hint unless the user is in the concern list.
			if(TextUtils.isEmpty(user.getAddress())) {
				str = getString(R.string.user_position_unkown);
			} else {
				str = user.getDistance() + ",";
				if(user.getUserId() == Config.user_id) {
					str += user.getAddress();
				} else if(user.getHideAddress() && !DataList.inConcernList(user.getUserId())) {
					/* 隐藏地址 */
					str += getString(R.string.user_hide_address);
				} else {
					str += user.getAddress();
				}
			}

			// Viewers whose Config.user_grade is 999 or above also see the mobile number appended.
			if(Config.user_grade >= 999) {			
				str = str + "," + user.getMobile(); 
			}
			mUserPosition.setText(str);
			
			int rel = user.getRelation();
			// Both the mutual and the one-way follow relations count as already followed;
			// clickBtnUnConcern uses the same test.
			if (User.RELATION_CONCERN_FANS == rel || User.RELATION_CONCERN == rel) {
				/* 已经关注 */
				mBtnConcern.setText(getString(R.string.btn_user_del_concern));
				mBtnConcern.setCompoundDrawablesWithIntrinsicBounds(R.drawable.space_user_del_concern, 0,0, 0);
			} else {
				/* 未关注 */
				mBtnConcern.setText(getString(R.string.btn_user_add_concern));
				mBtnConcern.setCompoundDrawablesWithIntrinsicBounds(R.drawable.space_user_add_concern, 0,0, 0);
			}

			try {
				// The logo loads asynchronously. Only a non-null bitmap replaces the background,
				// and it is rounded first by ImageTool.toRound.
				ImageManager.setOnLoadDrawable(user.getLogo(), true, true, null,new ImageCallback() {
					public void onProgress(int allSize, int currentSize){}
					public void onLoadState(int state, int cacheSize) {}
					public void onLoaded(BitmapDrawable image, String url) {
						if(null != image && null != image.getBitmap()) {			
							mLogo.setBackgroundDrawable(ImageTool.toRound(image));
						}
					}
				});
			} catch(Exception e) {
				e.printStackTrace();	
			}
			
			boolean sex = user.getSex();
			mSex.setImageResource(sex ? R.drawable.sex_male : R.drawable.sex_female);
			
			if (user.getHeight() > 0) {
				mHeight.setVisibility(View.VISIBLE);
				mHeight.setText(mContext.getString(R.string.ac_userinfo_height_title, user.getHeight()));
			} else {
				mHeight.setVisibility(View.GONE);
			}
			
			String title = "";
			// Integer.parseInt is only a test. "1,3" becomes 13 and passes, so the codes are
			// looked up. Plain text, or digits too long for an int, throw and fall to the catch,
			// which shows the raw string.
			try {
				//非编号时直接显示原文
				Integer.parseInt(user.getCharacter().replace(",", ""));
				
				String[] strs = null;
				strs = user.getCharacter().split(",");
				for(String spl : strs) {
					for(String section : Config.CHARACTER_LIST) {
						if (section.indexOf(spl) > 0) {
							String sub = section.substring(section.indexOf(spl) + spl.length() + 1);
							if (sub.indexOf(",") > 0) {
								sub = sub.substring(0, sub.indexOf(","));
							}
							if(TextUtils.isEmpty(title)) {
								title +=  sub;
							} else {
								title += "," + sub;
							}
							break;
						}
						
					}
				}
			} catch (Exception e) {
				title = user.getCharacter();
			}
			
			mNativePlaceCharacter.setText(title);

			title = "";
			try {
				// Same numeric test for education. A numeric code shows its label, and anything
				// else is shown as is. A numeric code with no match leaves the title empty.
				Integer.parseInt(user.getEducation());
				String educationString = "1:初中及以下,2:高中或相当学历,3:大专,4:本科,5:双学士,6:研究生,7:博士,8:博士后";
				if(educationString.indexOf(user.getEducation()) >= 0) {
					String sub = educationString.substring(educationString.indexOf(user.getEducation()) + user.getEducation().length() + 1);
					if(sub.indexOf(",") > 0) {
						sub = sub.substring(0, sub.indexOf(","));
					}
					if(TextUtils.isEmpty(title)) {
						title += sub;
					} else {
						title += "," + sub;
					}
				
				}
			} catch (Exception e) {
				title = user.getEducation();
			}
			mNativePlaceEducation.setText(title);
			
			renderExtraInfo(extraInfo);
			
			events();
		}
	}
	
	/**
	 * Fills the lover button, mark, age, birthday, native place, profession, purpose, interest,
	 * honour, cover and gallery from the extra info.
	 */
	private void renderExtraInfo(final UserExtraInfo item) {
		if (item.getLoverId() != 0) {
			mBtnLover.setVisibility(View.VISIBLE);
			mBtnLover.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Reloads this screen's content with the lover's id through getData rather
					// than starting a new activity.
					getData("" + item.getLoverId());
				}
			});
		}
		
		if (TextUtils.isEmpty(item.getMark())) {
			mRLMark.setVisibility(View.GONE);
		} else {
			mRLMark.setVisibility(View.VISIBLE);

			// The mark is wrapped in two inline images, which the ImageGetter below resolves.
			String begin = "<img src='userinfo_mark_begin'/> ";
			String end = " <img src='userinfo_mark_end'/>";
		
			Html.ImageGetter mImageGetter = new Html.ImageGetter() {
			    public Drawable getDrawable(String source) {
		            // The src of each img tag is looked up as a drawable resource name in this
		            // package. An unknown name gives id 0, the getter returns null, and that image
		            // is not shown. Found drawables are sized 16dp square.
		            int id = mRes.getIdentifier(source, "drawable", mContext.getPackageName());
		            if (id == 0) {
		            	return null;
		            }
		            Drawable d = mRes.getDrawable(id);
		            d.setBounds(0, 0, Utils.Dip2Px(16), Utils.Dip2Px(16));
		            return d;
			    }
			};
			 
			mMark.setText(Html.fromHtml(begin + item.getMark() + end, mImageGetter, null));
			
		}
		
		// Now minus the birthday, in milliseconds, is taken as a Date counted from 1970.
		// Date.getYear counts from 1900, so subtracting 70 gives whole years elapsed: 25.5 years
		// elapsed lands in 1995, getYear is 95, and the age is 25.
		long currentTime = System.currentTimeMillis();
		long msec = (long) (item.getBirthday() * 1000);
		long time = currentTime - msec;
		Date birthday = new Date(time);
		mAge.setText(mContext.getString(R.string.ac_userinfo_age_title, (birthday.getYear() - 70) + ""));
		
		// The birthday itself as a Date gives the month (getMonth is 0-based, hence +1) and the
		// day, in the device's time zone.
		msec = (long) (item.getBirthday() * 1000);
		birthday = new Date(msec);
		mBirthday.setText(mContext.getString(R.string.ac_userinfo_birthday_title, birthday.getMonth() + 1, birthday.getDate()));
		
		String title = "";
		String str = item.getNativePlace();
		try {
			// A numeric native place is looked up in SECTION_LIST as on the conditions page; a
			// non-numeric one throws and is shown raw.
			Integer.parseInt(str);
			for(String section : Config.SECTION_LIST) {
				if (section.indexOf(str) > 0) {
					String sub = section.substring(section.indexOf(str) + str.length() + 1);
					if (sub.indexOf(",") > 0) {
						sub = sub.substring(0, sub.indexOf(","));
					}
					//查找到居住地省、直辖市加入title
					if(TextUtils.isEmpty(title)) {
						title +=  sub;
					} else {
						title += "," + sub;
					}
					break;
				}
				
			}
		} catch (Exception e) {
			title = str;
		}
		
		// "/address" is appended only when the extra address is non-empty.
		mNativePlaceAddress.setText(title + (TextUtils.isEmpty(item.getAddress())? 
				"" : ("/" + item.getAddress())));
		mProfession.setText(item.getProfession());
		mPurpose.setText(item.getPurpose());
		mInterest.setText(item.getInterest());
		
		if (TextUtils.isEmpty(item.getHonour())) {
			mHonour.setVisibility(View.GONE);
		} else {
			mHonour.setVisibility(View.VISIBLE);
			mHonour.setText(item.getHonour());	
		}

		if(!TextUtils.isEmpty(item.getCover())) {
			final String imageUrl = item.getCover();
			
			// When ImageManager.getSaveLiuliang is true, tapping the tip forces the cover
			// download. Once the cover layout is tagged "loaded", the tap just hides the tip.
			if (ImageManager.getSaveLiuliang()) {
				mSpaceTip.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if("loaded".equals((String) mSpaceCover.getTag())) {
							mSpaceTip.setVisibility(View.GONE);
						} else {
							if(mSpaceTip.isShown()) {
								mSpaceTip.setText(mContext.getString(R.string.list_item_news_pic_loading));
								
								loadImage(mSpaceCover, mSpaceTip, mSpaceProgress, imageUrl, true);
							}
						}
					}
				});
			}
			
			// The first attempt is unforced, and ImageManager reports progress through the
			// callback built in loadImage.
			loadImage(mSpaceCover, mSpaceTip, mSpaceProgress, imageUrl, false);
		} else {
			// Without a cover URL, the built-in cover is faded in.
			mSpaceCover.setBackgroundResource(R.drawable.space_cover);
			setImageAnimation(mSpaceCover);
		}
		
		String photos[] = null;
		
		if (TextUtils.isEmpty(item.getPhotos())) {
			photos = new String[0];
		} else {
			// Photos are comma-separated entries, each split at its first underscore into a pair
			// whose second part is the URL loaded. An entry without an underscore makes substring
			// throw, which stops rendering before events() runs; getData's catch logs it.
			photos = item.getPhotos().split(",");
		}
		
		if (photos.length > 0) {
			findViewById(R.id.galleryContainer).setVisibility(View.VISIBLE);
			
			String[][] pics = new String[photos.length][2];
			for(int i = 0; i < photos.length; i++) {
				pics[i][0] = photos[i].substring(0, photos[i].indexOf("_"));
				pics[i][1] = photos[i].substring(photos[i].indexOf("_") + 1);
			}
			fillPhotos(pics);
		} else {
			findViewById(R.id.galleryContainer).setVisibility(View.GONE);
		}
		
		//如果绑定了真爱，则只显示基本信息
		if(mExtraInfo.getLoverId() > 0) {
			// This reads the field mExtraInfo rather than item. They are the same object when
			// reached from getData through render.
			mPageCondition.setVisibility(View.GONE);
			mBtnCondition.setVisibility(View.GONE);
			mBtnBase.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Loads the cover through ImageManager, forced or not. The state callbacks drive the tip
	 * button and the progress bar.
	 */
	private void loadImage(final RelativeLayout picLayout, final Button picTip, final ProgressBar picProgress, String picUri, boolean force) {
		try {
			ImageManager.setOnLoadDrawable(picUri, false, force,null, new ImageCallback() {
				
				public void onProgress(int allSize, int currentSize) {
					picProgress.setMax(allSize);
					picProgress.setProgress(currentSize);
				}
				public void onLoadState(int state, int cacheSize) {
					// SIZE means not downloaded yet: the tip shows the size from cacheSize and
					// waits for a tap. PREPARE swaps the tip for the progress bar, FINISH hides
					// the bar, and ERROR puts error text on the tip so a tap can retry.
					if(state == ImageManager.IMAGE_STATE_SIZE) {
						//图片未加载，系统询问
						picTip.setText(mContext.getString(R.string.list_item_news_cover_pic, Utils.getSizeByInt(cacheSize)));
						picTip.setVisibility(View.VISIBLE);
					} else if(state == ImageManager.IMAGE_STATE_PREPARE) {
						picTip.setVisibility(View.GONE);
						picProgress.setVisibility(View.VISIBLE);
					} else if(state == ImageManager.IMAGE_STATE_FINISH) {
						picProgress.setVisibility(View.GONE);
					} else if(state == ImageManager.IMAGE_STATE_ERROR) {
						picProgress.setVisibility(View.GONE);
						picTip.setText(mContext.getString(R.string.list_item_news_pic_error));
						picTip.setVisibility(View.VISIBLE);
					}
					
				}
				
			public void onLoaded(BitmapDrawable image, String url) {
						if(null != image && null != image.getBitmap()) {
							picLayout.setBackgroundDrawable(image);
							picLayout.setVisibility(View.VISIBLE);
							// The "loaded" tag is what the tip click in renderExtraInfo checks.
							picLayout.setTag("loaded");
							setImageAnimation(picLayout);
						}
					}

			});
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fades the layout from 10% to full opacity over 1200 ms, once.
	 */
	private void setImageAnimation(RelativeLayout layout) {
		//设置加载透明度渐变动画效果
		Animation am = new AlphaAnimation(0.1f, 1.0f);
		am.setDuration(1200);
		am.setRepeatCount(0);
		layout.setAnimation(am);
		am.startNow();
	}

	private void fillPhotos(String[][] pics) {
		// Rebuilds the gallery from scratch, so a reload replaces earlier thumbnails. Each
		// thumbnail is an image_progress layout with its own tip and progress bar.
		mGallery.removeAllViews();
		
		mImageUrls = new String[pics.length];
		for(int i = 0; i < pics.length; i++){
			mImageUrls[i] = pics[i][1]; 
			
			final RelativeLayout picLayout = (RelativeLayout)LayoutInflater.from(mContext).inflate(R.layout.image_progress, null);
			// An empty tag means not loaded. loadPhotos sets "loaded" on success, and the click
			// below checks it.
			picLayout.setTag("");
			
			final ImageView picView = (ImageView)picLayout.findViewById(R.id.pic);
			picView.setImageResource(R.drawable.imgLoadingBgColor);
			// The position is stored under the R.id.image_position key so it does not clash with
			// the plain tag holding the pair.
			picView.setTag(R.id.image_position, Integer.valueOf(i));
			picView.setTag(pics[i]);
			
			final TextView picTip = (TextView)picLayout.findViewById(R.id.picTip);
			picTip.setVisibility(View.GONE);
			final ProgressBar picProgress = (ProgressBar)picLayout.findViewById(R.id.picProgress);
			picProgress.setVisibility(View.GONE);
			picView.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					
					if (mIsAnonymousUser) {
						//匿名用户限制查看大图
						Utils.showToast(ACUserInfo.this, getString(R.string.user_anonymous));
					} else {
						if("loaded".equals((String) picLayout.getTag())) {
							//如果预加载图片则
							Intent intent = new Intent(ACUserInfo.this,ACTouchGallery.class);
							Bundle _bundle = new Bundle();
							_bundle.putInt("position", (Integer) v.getTag(R.id.image_position));
							_bundle.putStringArray("photos", mImageUrls);
							intent.putExtras(_bundle);
							startActivity(intent);
						} else {
							// A forced download happens only while the tip is visible, after a
							// size or error state. A tap during a download does nothing.
							if(picTip.isShown()) {
								loadPhotos(picLayout,picView,picTip, picProgress, mImageUrls[(Integer) v.getTag(R.id.image_position)],true);
							}
						}
					}
				}
			});
			
			//设置Galerry 需要的参数
			ViewGroup.LayoutParams lp = null;
			lp = picView.getLayoutParams();
			// A width of 80dp plus 2 pixels, with 2 pixels of right padding, leaves an 80dp image
			// and a 2-pixel gap between thumbnails.
			lp.width = Utils.Dip2Px(80) + 2;
			lp.height = Utils.Dip2Px(80);
			picView.setLayoutParams(lp);
			picView.setPadding(0, 0, 2, 0); //设置里右边缝隙
			// A sixth of the thumbnail width on each side leaves the progress bar the middle two
			// thirds.
			picProgress.setPadding(Utils.Dip2Px(80)/3/2, 0, Utils.Dip2Px(80)/3/2, 0);
			
			mGallery.addView(picLayout);
			
			try {
				// Unforced, so it may stop at the size prompt until the thumbnail is tapped.
				loadPhotos(picLayout,picView,picTip, picProgress, pics[i][1],false);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same state handling as loadImage, for one thumbnail. An empty result restores the loading
	 * background and leaves the tag unset, so a tap can retry.
	 */
	private void loadPhotos(final RelativeLayout picLayout, final ImageView picView, final TextView picTip, final ProgressBar picProgress, String picUri, boolean force) {
		try {
			ImageManager.setOnLoadDrawable(picUri, false, force,null, new ImageCallback() {
				public void onProgress(int allSize, int currentSize) {
					picProgress.setMax(allSize);
					picProgress.setProgress(currentSize);
				}
				public void onLoadState(int state, int cacheSize) {
					if(state == ImageManager.IMAGE_STATE_SIZE) {
						//图片未加载，系统询问
						picTip.setText(mContext.getString(R.string.list_item_news_pic_tip, Utils.getSizeByInt(cacheSize)));
						picTip.setVisibility(View.VISIBLE);
					} else if(state == ImageManager.IMAGE_STATE_PREPARE) {
						picTip.setVisibility(View.GONE);
						picProgress.setVisibility(View.VISIBLE);
					} else if(state == ImageManager.IMAGE_STATE_FINISH) {
						picProgress.setVisibility(View.GONE);
					} else if(state == ImageManager.IMAGE_STATE_ERROR) {
						picProgress.setVisibility(View.GONE);
						picTip.setText(mContext.getString(R.string.list_item_news_pic_error));
						picTip.setVisibility(View.VISIBLE);
					}
					
				}
				
				public void onLoaded(BitmapDrawable image, String url) {
					if(null != image && null != image.getBitmap()) {
						picView.setImageDrawable(image);
						picLayout.setTag("loaded");
					} else {
						picView.setImageResource(R.drawable.imgLoadingBgColor);
					}
				}

			});
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Passes the end of the activity's life on to the Http helper.
		mHttp.onDestroy();
	}
	
	/**
	 * Dispatches by view id for the listeners registered in onCreate and events().
	 */
	public void onClick(View v) {
		try {
			switch(v.getId()) {
			case R.id.btnBack:
				finish();
				break;
			case R.id.medal:
				Intent it = new Intent().setClass(mContext, MyWebview.class);
		        it.putExtra("url", Config.domain + "/help_medal.htm");
		        it.putExtra("title", getString(R.string.ac_userinfo_about_medal));
		        startActivity(it);
		        break;
			case R.id.logo:
				// Only viewers whose Config.user_grade is 997 or above open the enlarged logo,
				// passed as a one-item photo list from Utils.getOriginalLogo; others get a toast.
				if (Config.user_grade >= 997) {
					String[] photos = { Utils.getOriginalLogo(mItem.getLogo()) };
					Intent intent = new Intent(this,ACTouchGallery.class);
					Bundle _bundle = new Bundle();
					_bundle.putInt("position", 0);
					_bundle.putStringArray("photos", photos);
					intent.putExtras(_bundle);
					startActivity(intent);
				} else {
					Utils.showToast(this, getString(R.string.acuserinfo_see_big_logo), true);
				}
				break;
			case R.id.btnPrivateMsg:
				if (mIsAnonymousUser) {
					Utils.showToast(this, getString(R.string.user_anonymous));
				} else {
					if (mIsDataReady) {
						// Checks run in order: own profile, then empty mobile, then opening the
						// chat screen with the nick, the id as message id, and the logo.
						if (Config.user_id == mItem.getUserId()) {
							Utils.showToast(this, getString(R.string.user_talk_self));
						} else if (TextUtils.isEmpty(mItem.getMobile())) {
							Utils.showToast(this, getString(R.string.user_mobile_isempty));
						} else {
							Intent _intent = new Intent(this, ACSingleMessage.class);
							Bundle _bundle = new Bundle();
							_bundle.putString("userNick", mItem.getNick());
							_bundle.putString("userMessageId", "" + mItem.getUserId());
							_bundle.putString("userLogo", mItem.getLogo());
							_intent.putExtras(_bundle);
							startActivity(_intent);
						}
					}
				}
				break;
			case R.id.btnCall:
				getHerMobileDialog();
				break;
			case R.id.gift_box:
			case R.id.gift_num:
				if (mIsAnonymousUser) {
					Utils.showToast(ACUserInfo.this, getString(R.string.user_anonymous));
				} else {
					// The gift list opens only when the count is positive.
					if(mItem.getGiftNum() > 0) {
						Intent _intent = new Intent(this, ACGiftList.class);
						_intent.putExtra("userId", ""+mItem.getUserId());
						_intent.putExtra("userNick", ""+mItem.getNick());
						startActivity(_intent);
					} else {
						Utils.showToast(mContext, mContext.getString(R.string.ac_userinfo_gift_none));
					}
				}
				break;
			case R.id.mark_handler_left:
				//隐藏动画
				if(!mRMarkHandler.isShown()) {
					// The left handler collapses the mark only while the right handler is hidden,
					// that is, while the mark is expanded. The right handler reappears when the
					// collapse ends.
					setMarkHideAnimation(mRLMark);
					mLMarkHandler.setBackgroundResource(R.drawable.userinfo_arrow_left);
				}
				break;
			case R.id.mark_handler_right:
				// Expands the mark and points the left handler's arrow the other way.
				setMarkShowAnimation(mRLMark);
				mLMarkHandler.setBackgroundResource(R.drawable.userinfo_arrow_right);
				break;
			case R.id.btnAllShuoshuo:
				if (mIsAnonymousUser) {
					Utils.showToast(this, getString(R.string.user_anonymous));
				} else {
					Intent _intent = new Intent(this, ACShuoshuoList.class);
					_intent.putExtra("userId", "" + mItem.getUserId());
					startActivity(_intent);
				}
				break;
			case R.id.btnGift:
				if (mIsAnonymousUser) {
					Utils.showToast(this, getString(R.string.user_anonymous));
				} else {
					// 打开赠送礼物页面
					final Intent gift = new Intent();
					// The gift screen is started by an action string rather than a class, so it is
					// resolved through intent filters.
					gift.setAction("com.belvenor.lbs.game.acsendgift");
					Bundle _bundle = new Bundle();
					_bundle.putString("userId", "" + mItem.getUserId());
					_bundle.putString("nick", mItem.getNick());
					gift.putExtras(_bundle);
	
					startActivity(gift);
				}
				break;
			case R.id.btnUnConcern:
				Utils.log(1, "onClick R.id.btnUnConcern");
				if (mIsAnonymousUser) {
					Utils.showToast(this, getString(R.string.user_anonymous));
				} else {
					if (mIsDataReady) {
						/* 处理已经关注或未关注，添加或删除关注动作 */
						clickBtnUnConcern();
					}
				}
				break;
			default:
				break;
		}
		} catch(Exception e) {
			// Any exception from a branch is logged instead of crashing the screen, including one
			// from reading mItem before getData has set it.
			Utils.log(4,e.toString());
		}
	}
	
	private void setMarkHideAnimation(View v) {
        // Slides the view right by 89% of its own width over 500 ms. fillAfter keeps it drawn
        // there, leaving 11% in view, while its layout position does not change.
        TranslateAnimation am = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.89f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f
        );
        am.setAnimationListener(new AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
			}
			
			public void onAnimationRepeat(Animation animation) {
			}
			
			public void onAnimationEnd(Animation animation) {
				mRMarkHandler.setVisibility(View.VISIBLE);
			}
		});
        am.setDuration(500);
        am.setRepeatCount(0);
        am.setFillAfter(true);
        am.setFillBefore(false);
        v.setAnimation(am);
        am.startNow();
        v.setVisibility(View.VISIBLE);
	}
	
    private void setMarkShowAnimation(View v) {
        // Slides from 89% back to 0, hiding the right handler as it starts. clearAnimation at the
        // end drops the fill-after transform left by the hide animation.
        TranslateAnimation am = new TranslateAnimation(
        		TranslateAnimation.RELATIVE_TO_SELF, 0.89f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f
        );
        am.setAnimationListener(new AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
				mRMarkHandler.setVisibility(View.GONE);
			}
			
			public void onAnimationRepeat(Animation animation) {
			}
			
			public void onAnimationEnd(Animation animation) {
				mRLMark.clearAnimation();
			}
		});
        am.setDuration(500);
        am.setRepeatCount(0);
        v.setAnimation(am);
        am.startNow();
        v.setVisibility(View.VISIBLE);
    }
	
	/** 根据关注关系进行动作 */
	private void clickBtnUnConcern() {
		// Uses the same relation test as render, so the button label and the action agree.
		int rel = mItem.getRelation();
		if (User.RELATION_CONCERN_FANS == rel || User.RELATION_CONCERN == rel) {
			/* 已经关注,需要删除之 */
			delConcernById();
		} else {
			/* 未关注,需要添加之 */
			addConcernById();
		}
	}
	
	private void addConcernById() {
		// Following yourself only shows a toast; otherwise an addConcern request is posted.
		if (Config.user_id == mItem.getUserId()) {
			Utils.showToast(this, "噗，不要自恋哦");
		} else {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("method", "addConcern"));
			params.add(new BasicNameValuePair("hostId", "" + Config.user_id));
			params.add(new BasicNameValuePair("concernedUserId", "" + mItem.getUserId()));
			
			Utils.showLoading(mContext);
			mHttp.post(params, new Http.HttpCallback() {

				@Override
				public void onLoaded(JSONObject r) {
					try {
						if (null != r) {
							switch (r.getInt("code")) {
							case 1:
								Utils.showToast(ACUserInfo.this, getString(R.string.concern_success, mItem.getNick()));
								mBtnConcern.setText(getString(R.string.btn_user_del_concern));
								mBtnConcern.setCompoundDrawablesWithIntrinsicBounds(R.drawable.space_user_del_concern, 0,0, 0);
								// The relation goes from NONE to CONCERN, and from any other
								// value, such as FANS, to the mutual CONCERN_FANS.
								mItem.setRelation(mItem.getRelation()==User.RELATION_NONE ?
										User.RELATION_CONCERN : User.RELATION_CONCERN_FANS);
								synchronized(mMyConcernUsers) {
									// The user is inserted at the front of the shared list.
									mMyConcernUsers.add(0, mItem);
								}
								//发送消息
								String message = mContext.getString(R.string.concerned_somebody);
								// The follow notice is pushed with showToast false, so its outcome
								// is not shown to the viewer.
								Msg m = MessageManager.getNormalMsgBody(message);
								m.setOwnerId("" + Config.user_id);
								m.setMsgId("" + mItem.getUserId());
								m.setName(mItem.getNick());
								m.setLogo(mItem.getLogo());
								m.setMsgGroup(Msg.MSG_GROUP_SYSTEM);
								m.setDirection(Msg.MSG_DIRECTION_SEND);
								m.setState(Msg.MSG_STATE_UNSEND);
								m.setName(Config.user_nick); //必须以自己为角度
								m.setLogo(Config.user_logo);//必须以自己为角度
								sendToPushServer(m,false);
								break;
							case -1:
								Utils.showToast(ACUserInfo.this, getString(R.string.concern_fail));
								break;
							default:
								break;
							}
						}
					} catch (Exception e) {
						Log.e("lbs.example", "GoodsDetailAcivity.getData:" + e.toString());
					}
				}
			
			});
		}
	}

	/**
	 * 删除该用户的关注
	 */
	private void delConcernById()  {
		// Does nothing for your own id.
		if (Config.user_id != mItem.getUserId()) {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("method", "delConcern"));
			params.add(new BasicNameValuePair("hostUserId", "" + Config.user_id));
			params.add(new BasicNameValuePair("concernedUserId", "" + mItem.getUserId()));
			
			Utils.showLoading(mContext);
			mHttp.post(params, new Http.HttpCallback() {
	
				@Override
				public void onLoaded(JSONObject r) {
					try {
						if (null != r) {
							switch (r.getInt("code")) {
							case 1:
								Utils.showToast(ACUserInfo.this,
										getString(R.string.concern_del_success, mItem.getNick()));
								Utils.log(1, "run delConcernById return is 1");
								mBtnConcern.setText(getString(R.string.btn_user_add_concern));
								mBtnConcern.setCompoundDrawablesWithIntrinsicBounds(R.drawable.space_user_add_concern,
										0, 0, 0);
								// CONCERN_FANS becomes FANS; any other relation becomes NONE.
								mItem.setRelation(mItem.getRelation() == User.RELATION_CONCERN_FANS ? 
										User.RELATION_FANS : User.RELATION_NONE );
								synchronized(mMyConcernUsers) {
									// List.remove(Object) matches the entry by equals.
									mMyConcernUsers.remove(mItem);
								}
								break;
							case -2:
								Utils.showToast(ACUserInfo.this, getString(R.string.concern_fail_pls_unbind_lover));
								break;
							case -1:
								Utils.showToast(ACUserInfo.this, getString(R.string.concern_del_fail));
								break;
							default:
								break;
							}
						}
					} catch (Exception e) {
						Utils.log(4, "GoodsDetailAcivity.getData: " + e.toString());
					}
				}
			});
		}
	}

	/**
	 * Back finishes the activity. The method returns false for every key, back included.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}
	
	/**
	 * 清除视图及其子视图的绘图回调
	 * @param view
	 */
	private void unbindDrawables(View view)
	{
		// Recursively detaches drawable callbacks from each view's background and image. Each
		// ViewGroup is emptied after its children are visited.
		if (view.getBackground() != null)
		{
			view.getBackground().setCallback(null);
		}

		if (view instanceof ImageView)
		{
			((ImageView) view).getDrawable().setCallback(null);
		}
		
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}
	
	private void editPrivateMsg() {

		// Builds an input dialog whose body is an EditText. Both buttons hide the soft keyboard
		// before acting, and back is blocked through setBlockKeyBack.
		MyAlertDialog.Builder builder = new MyAlertDialog.Builder(this);
        builder.setTitle(getString(R.string.acuserinfo_pmsg_title));

        final EditText body = (EditText)LayoutInflater.from(this).inflate(R.layout.edit_msg, null);
		builder.setBodyView(body);
		
        builder.setBlockKeyBack(true);
         
        builder.setPositiveButton(getString(R.string.acuserinfo_pmsg_send), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	Utils.log(1, "onClick editPrivateMsg : " + body.getText());
            	mImm.hideSoftInputFromWindow(body.getWindowToken(), 0);
            	sendPrivateMsg(body.getText().toString())  ;
            	
            }
        });

        builder.setNegativeButton(getString(R.string.acuserinfo_pmsg_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	Utils.log(1, "onClick editPrivateMsg cancel.");
            	mImm.hideSoftInputFromWindow(body.getWindowToken(), 0);
               dialog.cancel();
            }
        });

        builder.create().show();
	}
	
	/**
	 * 保存一对一消息并发送给对方
	 */
	private void sendPrivateMsg(String body) {
		// Empty bodies and messages to yourself are skipped silently.
		if (!TextUtils.isEmpty(body) && Config.user_id != mItem.getUserId()) {
			
			Msg m = MessageManager.getNormalMsgBody(body);
			m.setOwnerId("" + Config.user_id);
			m.setMsgId("" + mItem.getUserId()); //对应他的主键
			m.setName(mItem.getNick());
			m.setLogo(mItem.getLogo());
			m.setMsgGroup(Msg.MSG_GROUP_NORMAL);
			m.setDirection(Msg.MSG_DIRECTION_SEND);
			m.setState(Msg.MSG_STATE_UNSEND);
			// The local copy is stored while name and logo are still the peer's. Switching them
			// afterwards for the pushed copy depends on this order.
			WPManager.insertMsg(mContext, m);
			
			m.setName(Config.user_nick); //必须以自己为角度
			m.setLogo(Config.user_logo);//必须以自己为角度
			sendToPushServer(m,true);
		}
	}
	
	/**
	 * Sends from the viewer's id to the target's id with m.toMsgBodyString as the body. Only code
	 * 1 changes the stored state, and toasts appear only when showToast is true.
	 */
	private void sendToPushServer(final Msg m, final boolean showToast) {
		if (Config.user_id != mItem.getUserId()) {
			String username = "" + Config.user_id;
			if (!TextUtils.isEmpty(username)) {
				MessageManager.sendSingleMsg(mContext, username, "" + mItem.getUserId(), m.toMsgBodyString(), new Http.HttpCallback() {
					public void onLoaded(JSONObject r) {
						if(null != r){
							try {
								switch(r.getInt("code")) {
								case -3:
									if(showToast) {
										Utils.showToast(ACUserInfo.this, getString(R.string.acuserinfo_send_too_more));
									}
									break;
								case 0:
									if(showToast) {
										Utils.showToast(ACUserInfo.this, getString(R.string.acuserinfo_server_error));
									}
									break;
								case -1: // 该用户不存在
									if(showToast) {
										Utils.showToast(ACUserInfo.this, getString(R.string.acuserinfo_no_user), true);
									}
									break;
								case -2:
									//不修改状态，无需更新界面
									break;
								case 1: // 消息发送成功
									// Marks the message sent and writes the new state back through
									// WPManager.
									m.setState(Msg.MSG_STATE_SENDED);
									WPManager.updateMsgState(mContext, m);
									if(showToast) {
										Utils.showToast(ACUserInfo.this, getString(R.string.acuserinfo_pmsg_success, mItem.getNick()));
									}
									break;
								default: 
									Utils.log(1,"sendSingleMsg error: " + r.getInt("code"));
									break;
								}
							} catch (JSONException e) {
								Utils.log(4,e.toString());
							}
						}
					}
				});
			}
		}
	}
	
	public void getHerMobileDialog() {

		// Shows a dialog with an inflated body; its negative button cancels the dialog.
		MyAlertDialog.Builder builder = new MyAlertDialog.Builder(this);
        builder.setTitle("想知道Ta的手机号吗？");
       
        final ViewGroup body = (ViewGroup)LayoutInflater.from(this).inflate(R.layout.get_her_mobile, null);
        builder.setBodyView(body);
        
        builder.setPositiveButton(getString(R.string.main_ok), false, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        builder.setNegativeButton(getString(R.string.main_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               dialog.cancel();
            }
        });

        builder.create().show();
	}
	
	
	private void payForHerMobile() {
		
	}
}
