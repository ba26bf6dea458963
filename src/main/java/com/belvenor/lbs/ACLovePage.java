/*
 * Shows one user's space page. onCreate reads "userId" from the intent extras and posts a
 * "getUserSpace" request through Http. When the reply has code 1, the callback builds a User and a
 * UserExtraInfo from the JSON result and passes them to render, which fills in the nick, medal and
 * position. The photo helpers inflate one thumbnail per photo and load it through ImageManager
 * callbacks, which switch the tip and progress views between waiting, loading, done and error.
 * Tapping a thumbnail opens ACTouchGallery once its layout is tagged "loaded", using the URL list
 * in mImageUrls. onResume and onPause report the page to MobclickAgent.
 */
package com.belvenor.lbs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belvenor.lbs.cache.ImageManager;
import com.belvenor.lbs.entity.User;
import com.belvenor.lbs.entity.UserExtraInfo;
import com.belvenor.lbs.io.Http;
import com.belvenor.lbs.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ACLovePage extends Activity implements View.OnClickListener {
	
	private Context mContext;
	private Resources mRes;
	private String mUserId;
	private User mItem = null; //声明保存参数的对象
	/**
	 * Set to false when a request starts and to true only when a code-1 reply arrives, before its
	 * fields are parsed.
	 */
	private boolean mIsDataReady = false; //数据是否载入
	protected UserExtraInfo mExtraInfo;
	protected List<User> mMyConcernUsers;
	private TextView mNick;
	private TextView mOnline;
	private TextView mUserPosition;
	private ImageView mHisLogo;
	private ImageView mHerLogo;
	private ImageView mMedal;
	private TextView mHisMark;
	private TextView mHerMark;
	private TextView mBirthday;
	private LinearLayout mGallery;
	private RelativeLayout mCover;
	private Button mSpaceTip;
	private ProgressBar mSpaceProgress;
	/**
	 * Holds the size-L URL of each photo. Its index matches the R.id.image_position tag on each
	 * thumbnail, so click handlers can look up their own URL and pass the whole list to the
	 * gallery.
	 */
	private String[] mImageUrls;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.ac_lovepage);
		mContext = this;
		mRes = getResources();
		mMyConcernUsers = DataList.mMyConcernUsers;
		//初始化控件
		mNick = (TextView) this.findViewById(R.id.nick);
		mOnline = (TextView) this.findViewById(R.id.online);
		mUserPosition = (TextView) this.findViewById(R.id.user_position);
		//禁用滚动的阴影
		ScrollView sv = (ScrollView) findViewById(R.id.main);
		sv.setVerticalFadingEdgeEnabled(false);  
		
		this.mHisLogo = (ImageView) this.findViewById(R.id.hisLogo);
		this.mHerLogo = (ImageView) this.findViewById(R.id.herLogo);
		this.mMedal = (ImageView) this.findViewById(R.id.medal);
		this.mHisMark = (TextView) this.findViewById(R.id.hisMark);
		this.mHerMark = (TextView) this.findViewById(R.id.herMark);
		this.mBirthday = (TextView) this.findViewById(R.id.birthday);
		this.mGallery = (LinearLayout) this.findViewById(R.id.gallery);
		this.mCover = (RelativeLayout) this.findViewById(R.id.space_cover);
		// Makes the cover a square whose side equals the screen width.
		this.mCover.setLayoutParams(new LinearLayout.LayoutParams(Config.SCREEN_WIDTH, Config.SCREEN_WIDTH));
		this.mSpaceTip = (Button)this.findViewById(R.id.picTip);
		this.mSpaceProgress = (ProgressBar)this.findViewById(R.id.picProgress);
		// Pads each side by a sixth of the screen width, so the bar spans the middle two thirds.
		// For example, a width of 720 gives 720/3/2 = 120 pixels on each side.
		this.mSpaceProgress.setPadding(Config.SCREEN_WIDTH / 3 / 2, 0, Config.SCREEN_WIDTH / 3 / 2, 0);
		// 读取Extras
		Bundle extras = this.getIntent().getExtras();	
		if (extras != null) {
			// String.valueOf turns a missing key into the text "null", and that text is sent as
			// userId.
			mUserId = String.valueOf(extras.get("userId"));
			// A request is made only when the intent carries extras; without them the page keeps
			// its layout defaults.
			getData(mUserId);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// This call and the one in onPause must stay paired so the analytics session for this page
		// opens and closes.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * The reply arrives through Http.HttpCallback.onLoaded, so mItem and mExtraInfo are filled
	 * only after this method returns.
	 */
	private void getData(String userId){
		this.mIsDataReady = false;
		//组织参数
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "getUserSpace"));
		// Concatenating with "" turns Config.user_id into the string the name-value pair needs.
		params.add(new BasicNameValuePair("hostId", "" + Config.user_id));
		params.add(new BasicNameValuePair("userId", userId));
		//显示正在载入对话框
		Utils.showLoading(mContext);
		//POST
		new Http(this).post(params,new Http.HttpCallback() {

			@Override
			public void onLoaded(JSONObject json) {
				try {
					if (json != null) {
						// Only code 1 is acted on. A null reply or any other code leaves the page
						// as it is.
						int code = json.getInt("code");
						switch (code) {
						case 1:
							mIsDataReady = true;
							JSONObject result = json.getJSONObject("result");
							mItem = new User();
							mItem.setUserId(result.getInt("userId"));
							mItem.setFansNum(result.getInt("fansNum"));
							mItem.setNick(result.getString("nick"));
							mItem.setSex(result.getBoolean("sex"));
							mItem.setMobile(result.getString("mobile"));
							mItem.setAddress(result.getString("position"));
							mItem.setGrade(result.getInt("grade"));
							mItem.setLogo(result.getString("logo"));
							// Both timestamps are in seconds: Date.getTime is in milliseconds and
							// is divided by 1000, and lastLocateTime arrives as a string of
							// seconds.
							long currentTime = (new Date()).getTime()/1000;
							long lastLocateTime = Long.parseLong(result.getString("lastLocateTime"));
							// A user counts as online when their last location is less than one
							// hour (3600 s) old. For example, a fix 1800 s ago gives online, and
							// one 3600 s ago gives offline.
							boolean isOnline = (currentTime - lastLocateTime) >= 1*60*60 ? false : true;
							mItem.setOnline(isOnline);
							// In org.json, a JSON null is JSONObject.NULL, whose equals(null) is
							// true. So a null lat or lng falls back to the fixed Beijing
							// coordinates in Config.
							mItem.setLat(result.get("lat").equals(null) ? Config.LAT_BEIJING : result.getDouble("lat"));
							mItem.setLon(result.get("lng").equals(null) ? Config.LNG_BEIJING : result.getDouble("lng"));
							mItem.setRelation(result.getInt("relation"));
							mExtraInfo = new UserExtraInfo();
							mExtraInfo.setMark(result.getString("mark"));
							mExtraInfo.setBirthday(result.getDouble("birthday"));
							mExtraInfo.setBirthdayType(result.getBoolean("birthdayType"));
							mExtraInfo.setPhotos(result.getString("photos"));
							mExtraInfo.setNativePlace(result.getString("nativePlace"));
							mExtraInfo.setAddress(result.getString("address"));
							mExtraInfo.setProfession(result.getString("profession"));
							mExtraInfo.setPurpose(result.getString("purpose"));
							mExtraInfo.setInterest(result.getString("interest"));
							mExtraInfo.setHonour(result.getString("honour"));
							mExtraInfo.setCover(result.getString("cover"));
							mExtraInfo.setLoverId(result.getInt("loverId"));
							// Any missing or mistyped key throws before this point. The catch
							// below then only logs it, and nothing is rendered.
							render(mItem, mExtraInfo);
						default:
							break;
						}
					}
				} catch (Exception e) {
					// 异常处理
					Log.e("lbs-dev.example", "ACUserInfo.getData:" + e.toString());
				}
			}
		});
	}
	
	/**
	 * Does nothing when item is null. extraInfo is accepted, but only fields of item are shown
	 * here.
	 */
	private void render(User item, UserExtraInfo extraInfo){
		if (item != null) {
			String nickText = "";
			//昵称
			if (TextUtils.isEmpty(item.getNick())) {
				nickText = getString(R.string.user_nick_unkown);
			} else {				
				nickText = item.getNick();
				
			}
			this.mNick.setText(nickText);
			//勋章
			Utils.getMedal(item.getGrade(), this.mMedal, 0);
			//地理位置
			String position = "";
			if (TextUtils.isEmpty(item.getAddress())) {
				position = getString(R.string.user_position_unkown);
			} else {
				// user_position is a format string that receives the address. An empty address
				// uses the separate "unknown" string instead.
				position = getString(R.string.user_position, item.getAddress());
			}
			this.mUserPosition.setText(position);
		}
	}
	
	/**
	 * Loads one picture into a RelativeLayout's background. It uses the same state handling as
	 * loadPhotos, but the waiting tip uses the cover string, and a loaded image fades in. Passing
	 * force as true asks ImageManager to load even where it would otherwise wait.
	 */
	private void loadImage(final RelativeLayout picLayout, 
			final Button picTip, 
			final ProgressBar picProgress, 
			String picUri, 
			boolean force){
		try{
			ImageManager.setOnLoadDrawable(picUri, false, force, null, new ImageManager.ImageCallback(){
				@Override
				public void onLoadState(int res, int live){
					// res is 2 while waiting, and live is then formatted as a size by
					// Utils.getSizeByInt. res 1 means loading, 0 means finished and -1 means
					// failed.
					if (res == 2) {
						//等待
						picTip.setText(mContext.getString(R.string.list_item_news_cover_pic, Utils.getSizeByInt(live)));
						picTip.setVisibility(View.VISIBLE);
					} else if (res == 1) {
						//载入中
						picTip.setVisibility(View.GONE);
						picProgress.setVisibility(View.VISIBLE);
					} else if (res == 0) {
						//载入完毕
						picProgress.setVisibility(View.GONE);
					} else if (res == -1) {
						//载入错误
						picProgress.setVisibility(View.GONE);
						picTip.setText(mContext.getString(R.string.list_item_news_pic_error));
						picTip.setVisibility(View.VISIBLE);
					}
				}
				
				@Override
				public void onProgress(int all, int progress){
					// The maximum is reset on every call, so the bar stays correct if the reported
					// total changes.
					picProgress.setMax(all);
					picProgress.setProgress(progress);
				}

				@Override
				public void onLoaded(BitmapDrawable image, String uri){
					if (image != null && image.getBitmap() != null) {							
						picLayout.setBackgroundDrawable(image);
						picLayout.setVisibility(View.VISIBLE);
						// This tag marks the layout as holding a real image, which the thumbnail
						// click handlers check for.
						picLayout.setTag("loaded");
						setImageAnimation(picLayout);
					}
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}		
	}

	private void setImageAnimation(RelativeLayout layout){
		// Fades from 10% to full opacity over 1200 ms and plays once.
		Animation animation = new AlphaAnimation(0.1f, 1.0f);
		animation.setDuration(1200);
		animation.setRepeatCount(0);
		layout.setAnimation(animation);
		animation.startNow();
	}

	/**
	 * Each photos[i] is an array of URLs, and only element 1 is used. mImageUrls is rebuilt here,
	 * and every thumbnail is appended to mGallery.
	 */
	private void fillPhotos(String[][] photos){
		mImageUrls = new String[photos.length];
		for (int i = 0; i < photos.length; i++) {
			mImageUrls[i] = photos[i][1];//只取size L的URI
			final RelativeLayout picLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.image_progress, null);
			// The tag starts empty, so a tap cannot open the gallery until loadPhotos marks it
			// "loaded".
			picLayout.setTag("");
			final ImageView picView = (ImageView) picLayout.findViewById(R.id.pic);
			picView.setImageResource(R.drawable.imgLoadingBgColor);
			// The keyed tag holds the position and the plain tag holds the URL array; View keeps
			// these in separate slots, so neither overwrites the other.
			picView.setTag(R.id.image_position, i);
			picView.setTag(photos[i]);//数组
			final TextView picTip = (TextView) picLayout.findViewById(R.id.picTip);
			picTip.setVisibility(View.GONE);
			final ProgressBar picProgress = (ProgressBar) picLayout.findViewById(R.id.picProgress);
			picProgress.setVisibility(View.GONE);
			picView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A loaded thumbnail opens the gallery at its own position. If it is not
					// loaded and the tip is visible (waiting or error), the tap retries with force
					// set to true.
					if ("loaded".equals((String)picLayout.getTag())){
						//跳转到图片浏览Activity
						Intent intent = new Intent(ACLovePage.this, ACTouchGallery.class);
						Bundle bundle = new Bundle();
						bundle.putInt("position", (Integer) v.getTag(R.id.image_position));
						bundle.putStringArray("photos", mImageUrls);
						intent.putExtras(bundle);
						ACLovePage.this.startActivity(intent);
					}else if (picTip.isShown()) {
						loadPhotos(picLayout, picView, picTip, picProgress, mImageUrls[(Integer) v.getTag(R.id.image_position)], true);
					}
				}
			});
			ViewGroup.LayoutParams lp = picView.getLayoutParams();
			// Makes the thumbnail 80 dp square plus 2 px of width, and the 2 px right padding
			// below fills that extra width as a gap between thumbnails.
			lp.width = Utils.Dip2Px(80) + 2;
			lp.height = Utils.Dip2Px(80);
			picView.setLayoutParams(lp);				
			picView.setPadding(0, 0, 2, 0);
			// Integer division: if 80 dp were 160 px, each side would get 160/3/2 = 26 px.
			picProgress.setPadding(Utils.Dip2Px(80) / 3 / 2, 0, Utils.Dip2Px(80) / 3 / 2, 0);
			mGallery.addView(picLayout);
			try{
				// Loads without force first; a tap on a visible tip repeats the load with force.
				loadPhotos(picLayout, picView, picTip, picProgress, photos[i][1] , false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Like loadImage, but it sets the result on the ImageView. On an empty result it restores the
	 * placeholder colour instead of leaving a stale image.
	 */
	private void loadPhotos(final RelativeLayout picLayout, 
			final ImageView imageView, 
			final TextView picTip, 
			final ProgressBar picProgress, 
			String picUri, 
			boolean force){
		try{
			ImageManager.setOnLoadDrawable(picUri, false, force, null, new ImageManager.ImageCallback(){
				@Override
				public void onLoadState(int res, int live){
					if (res == 2) {
						//等待
						picTip.setText(mContext.getString(R.string.list_item_news_pic_tip, Utils.getSizeByInt(live)));
						picTip.setVisibility(View.VISIBLE);
					} else if (res == 1) {
						//载入中
						picTip.setVisibility(View.GONE);
						picProgress.setVisibility(View.VISIBLE);
					} else if (res == 0) {
						//载入完毕
						picProgress.setVisibility(View.GONE);
					} else if (res == -1) {
						//载入错误
						picProgress.setVisibility(View.GONE);
						picTip.setText(mContext.getString(R.string.list_item_news_pic_error));
						picTip.setVisibility(View.VISIBLE);
					}
				}
				
				@Override
				public void onProgress(int all, int progress){
					picProgress.setMax(all);
					picProgress.setProgress(progress);
				}

				@Override
				public void onLoaded(BitmapDrawable image, String uri){
					if (image != null && image.getBitmap() != null) {							
						imageView.setImageDrawable(image);
						picLayout.setTag("loaded");
					}else{
						imageView.setImageResource(R.drawable.imgLoadingBgColor);
					}
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}		
	}

	/**
	 * Returns false for every key and never passes it to the superclass, so none of Activity's
	 * default onKeyDown handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//不调用super.onKeyDown
		return false;
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}
}
