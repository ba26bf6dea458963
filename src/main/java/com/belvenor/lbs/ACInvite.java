/*
 * Runs an Android screen where the user writes an invitation SMS, enters or picks recipients, and
 * sends the invitations one number at a time. The recipients box holds text like
 * "name<number>#name<number>", which is parsed into a static number-to-name map and then copied
 * into an indexed list with any "+86" prefix removed. Sending goes through a Handler chain:
 * prepareSendSms posts index 0, sendSms asks the server about that number, and its callback calls
 * showProgress, which posts the next index until the list runs out. The static collections are
 * shared by every instance of this activity, and mSending blocks a second batch while one is
 * running.
 */
package com.belvenor.lbs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvenor.lbs.io.Http;
import com.belvenor.lbs.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ACInvite extends Activity implements View.OnClickListener{

	/**
	 * Message code for one step of the per-index send chain; arg1 carries the index.
	 */
	private static final int SEND_INVITE_SMS = 13;
	/**
	 * Request code for the contact picker, checked in onActivityResult.
	 */
	private static final int ACTION_PICK_CONTEXT = 10;
	private static final int ANIMATION_DURATION_IN = 800;
	private static final int ANIMATION_DURATION_OUT = 200;
	
	private EditText smsNumber,smsBody;
	private TextView herMark;
	private LinearLayout mLLBtns;
	/**
	 * Message templates, one per button in body_btns by position; rebuilt by initStringList on
	 * each creation.
	 */
	private static ArrayList<String> mStrList = new ArrayList<String>();
	private Intent mIntent;
	private Context mContext;
	/**
	 * Keyed by number, so a repeated number collapses to one entry. HashMap iteration order is not
	 * insertion order, so numbers may be sent in a different order than they were typed.
	 */
	private static HashMap<String, String> mInviteList = new HashMap<String, String>();
	/**
	 * Numbers to send, in map iteration order with "+86" stripped; sendSms reads them by index.
	 */
	private static ArrayList<String> mInviteSub = new ArrayList<String>();
	/**
	 * Counts server code 0 and successful device sends; picks the final toast when there is more
	 * than one recipient.
	 */
	private static int mInviteSuccessCount = 0;
	private LinearLayout mInviteProgress;
	private ProgressBar mProBar;
	private Animation mOutAnim;
	private Handler mHandler;
	private boolean mSending = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_dialog);
		initView();
	}
	
	private void initView(){
		mContext = ACInvite.this;
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnSendSms).setOnClickListener(this);
		findViewById(R.id.btnInviteContext).setOnClickListener(this);
		mInviteProgress = ((LinearLayout)findViewById(R.id.invite_progress));
		mProBar = (ProgressBar) findViewById(R.id.picProgress);
		// The map is static, so entries left by an earlier instance are cleared here.
		mInviteList.clear();
		initStringList(mContext.getApplicationContext());
		smsNumber = (EditText)findViewById(R.id.sms_number);
		smsBody = (EditText)findViewById(R.id.sms_body);
		herMark = (TextView)findViewById(R.id.herMark);
		mLLBtns = (LinearLayout)findViewById(R.id.body_btns);
		// Each child is cast to Button, so a child of another type would throw ClassCastException.
		// A click highlights that button and fills the body with the template at the same index,
		// if one exists.
		for (int i = 0; i < mLLBtns.getChildCount(); i++) {
			final Button btn = (Button)mLLBtns.getChildAt(i); 
			if (btn != null) {
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int index = resetLLBtnsBg(view);
						if (index < mStrList.size()) {
							smsBody.setText(mStrList.get(index));
						}
					}
				});
			}
		}
		// Passing null selects the first button, so the body starts with template 0.
		int index = resetLLBtnsBg(null);
		if (index < mStrList.size()) {
			smsBody.setText(mStrList.get(index));
		}
		
		TextView tv = (TextView)findViewById(R.id.sms_get_money);
		try {
			// If either value can't be read, the JSONException hides this line instead of showing
			// a partial message.
			tv.setText(mContext.getString(R.string.sms_get_money, Config.GAIN_MONEY.getInt(11), Config.GAIN_MONEY.getInt(7)));
		} catch (JSONException e) {
			tv.setVisibility(View.GONE);
		}
		// Routing each step through a message keeps every send as its own main-thread event rather
		// than one deep call chain.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SEND_INVITE_SMS:
					sendSms(msg.arg1);
					break;
				}
			}
		};
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Returns true so every touch on the activity's window counts as handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnSendSms:
			prepareSendSms();
			break;
		case R.id.btnInviteContext:
			inviteContext();
			break;
		default:
			break;
		}
	}
	
	private void prepareSendSms(){
		// Ignores the button while a batch is still in progress; showProgress clears the flag at
		// the end.
		if (mSending) {
			return;
		}
		String num = smsNumber.getText().toString();
		// Re-parses the box so the map matches whatever the user typed or edited.
		spliteInviteList(num);
		if(mInviteList.size() > 0){
			mInviteSub.clear();
			mInviteSuccessCount = 0;
			for (Map.Entry<String, String> entry : mInviteList.entrySet()) { 
				String key = entry.getKey();
				// Example: "+86123" becomes "123".
				if (key.startsWith("+86")) {
					key = key.substring("+86".length(), key.length());
				}
				mInviteSub.add(key);
			}
			mSending = true;
			mInviteProgress.setVisibility(View.VISIBLE);
			// Progress runs from 0 to the recipient count; showProgress advances it by index.
			mProBar.setMax(mInviteList.size());
			
			Message m = new Message();
			m.what = SEND_INVITE_SMS;
			m.arg1 = 0;
			mHandler.sendMessageDelayed(m, 0);
		}
	}
	
	/**
	 * Called once each index finishes. With 3 recipients, index 1 sets progress 1 and posts index
	 * 2, and index 2 gives 2 + 1 >= 3, which ends the batch. The summary toast appears only for
	 * several recipients, because a single recipient already got its own toast in sendSms.
	 */
	private void showProgress(int index){
		if(index + 1 >= mInviteList.size()){
			mSending = false;
			mInviteProgress.setVisibility(View.GONE);
			if(mInviteList.size() > 1){
				if(mInviteSuccessCount > 0){
					smsNumber.setText("");
					Utils.showToast(mContext, mContext.getString(R.string.sms_invite_sended));
				} else {
					Utils.showToast(mContext, mContext.getString(R.string.sms_invite_senderror));
				}
			}
		} else {
			mProBar.setProgress(index);
			Message m = new Message();
			m.what = SEND_INVITE_SMS;
			m.arg1 = (index + 1);
			mHandler.sendMessageDelayed(m, 0);
		}
	}
	
	private void sendSms(final int index){
		// An index past the list simply ends the batch.
		if(index >= mInviteSub.size()){
			showProgress(index);
		} else {
			final String number = mInviteSub.get(index);
			final String body = smsBody.getText().toString();
			
			// An empty number or body shows a toast and moves on to the next index without a
			// request.
			if (TextUtils.isEmpty(number)) {
				Utils.showToast(mContext,mContext.getString(R.string.sms_number_isempty));
				showProgress(index);
			} else if (TextUtils.isEmpty(body)) {
				Utils.showToast(mContext,mContext.getString(R.string.sms_body_isempty));
				showProgress(index);
			} else {
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("method","invite"));
				params.add(new BasicNameValuePair("hostId",Config.user_id+""));
				params.add(new BasicNameValuePair("toMobile",number));
				
				Http http = new Http(mContext);
				// The server reply decides what happens next; the finally block advances the chain
				// even if the result is null or parsing throws.
				http.post(params, false, new Http.HttpCallback() {
					@Override
					public void onLoaded(JSONObject result) {
						try {
							if (result != null) {
								int ret = result.getInt("code");
								// -1: server error, 0: already invited, 1: send the SMS ourselves, 2: bad number
								switch (ret) {
								case -1:
									Utils.showToast(mContext, mContext.getString(R.string.sms_invite_server_error));
									break;
								case 0:
									mInviteSuccessCount++;
									if(mInviteSub.size() == 1){
										Utils.showToast(mContext,mContext.getString(R.string.sms_invite_sended_again));
									}
									break;
								case 1:
									// Code 1 means the device itself sends the SMS in the
									// background.
									boolean r = Utils.sendSMSBackground(mContext, number, body);
									if(r){
										if(mInviteSub.size() == 1){
											Utils.showToast(mContext, mContext.getString(R.string.sms_invite_sended));
										}
										mInviteSuccessCount++;
									} else {
										if(mInviteSub.size() == 1){
											Utils.showToast(mContext, mContext.getString(R.string.acconcern_sendemail_error));
										}
										// After a failed device send, the server is told with an
										// "inviteFail" request whose reply is ignored.
										ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
										params.add(new BasicNameValuePair("method","inviteFail"));
										params.add(new BasicNameValuePair("hostId",Config.user_id+""));
										params.add(new BasicNameValuePair("toMobile",number));
										
										Http http = new Http(mContext);
										http.post(params, false, new Http.HttpCallback() {
											@Override
											public void onLoaded(JSONObject result) {
											}
										});
									}
									break;
								case 2:
									if(mInviteSub.size() == 1){
										Utils.showToast(mContext, mContext.getString(R.string.sms_number_isempty));
									}
									break;
								}
							}
						} catch (Exception e) {
							Log.e("blog.example", "invite: " + e.toString());
						} finally{
							showProgress(index);
						}
					}
				});
			}
		}
	}
	
	private void inviteContext() {
		// Opens the system picker for phone entries and returns the choice to onActivityResult.
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("vnd.android.cursor.dir/phone");
		startActivityForResult(intent, ACTION_PICK_CONTEXT);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed pick changes nothing.
		if (Activity.RESULT_OK != resultCode) {
			return;
		}

		switch (requestCode) {
		case ACTION_PICK_CONTEXT:
			if (data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					Cursor c = managedQuery(uri, null, null, null, null);
					if (c != null) {
						String smsNum = smsNumber.getText().toString();
						// Re-parses the current text so duplicates and the limit are checked
						// against what is actually in the box.
						spliteInviteList(smsNum);
						// At 10 or more recipients, the limit toast replaces adding the picked
						// contact.
						if(mInviteList.size() >= 10){
							Utils.showToast(mContext, mContext.getString(R.string.sms_invite_ismaxnumber));
							break;
						} 
						// Rewinds to before the first row so the loop reads every returned row.
						c.moveToPosition(-1);
						while (c.moveToNext()) {
							String name = c.getString(c.getColumnIndexOrThrow("name"));
							String number = c.getString(c.getColumnIndexOrThrow("number"));
							// A number already present is skipped. A new one is appended as
							// "name<number>", joined with '#', and the counter shows "n/10".
							if(!mInviteList.containsKey(number)){
								mInviteList.put(number, name);
								if(TextUtils.isEmpty(smsNum)){
									smsNum = name + "<" + number + ">";
								} else {
									smsNum = smsNum + "#" + name + "<" + number + ">";
								}
								smsNumber.setText(smsNum);
								herMark.setText(mInviteList.size()+"/10");
							}
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}
	
	// Parses "name<number>#name<number>#..." into number -> name
	private void spliteInviteList(String number){
		mInviteList.clear();
		if(!TextUtils.isEmpty(number)){
			String smsarray[] = number.split("#");
			for(String s : smsarray){
				if(!TextUtils.isEmpty(s)){
					String name = "";
					String value;
					int start = s.indexOf("<");
					int end = s.indexOf(">");
					// Needs a non-empty name before '<'. Example: "Ann<555>" stores 555 -> "Ann",
					// while "<555>" or "555" is stored whole with an empty name.
					if(start > 0 && end > 0 && end > start){
						name = s.substring(0,start);
						value = s.substring(start + 1, end);
					} else {
						value = s;
					}
					// When a number repeats, its first name wins.
					if(!mInviteList.containsKey(value)){
						mInviteList.put(value, name);
					}
				}
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Back closes the screen and returns true, so the key counts as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	private void initStringList(Context context){
		// The download URL comes from the analytics SDK's online config parameter and is put into
		// every template.
		String downurl = MobclickAgent.getConfigParams(context, "apk_download_url");
		String nick = "";
		if(!TextUtils.isEmpty(Config.user_nick)){
			// If set, the user's nickname is added on a new line as a signature.
			nick = "\n-" + Config.user_nick;
		}
		mStrList.clear();
		mStrList.add(context.getString(R.string.sms_invite_btn1_msg, downurl) + nick);
		mStrList.add(context.getString(R.string.sms_invite_btn2_msg, downurl) + nick);
		mStrList.add(context.getString(R.string.sms_invite_btn3_msg, downurl) + nick);
		mStrList.add(context.getString(R.string.sms_invite_btn4_msg, downurl) + nick);
		mStrList.add(context.getString(R.string.sms_invite_btn5_msg, downurl) + nick);
	}
	
	/**
	 * Highlights the button that matches view, or the first button when view is null, and returns
	 * its index. If no button matches, it returns 0. The loop stops at the first null child.
	 */
	private int resetLLBtnsBg(View view){
		int j = 0;
		if(mLLBtns != null){
			for (int i = 0; i < mLLBtns.getChildCount(); i++) {
				Button btn = (Button)mLLBtns.getChildAt(i); 
				if (btn != null) {
					if((i == 0 && view == null) || btn == view){
						j = i;
						btn.setBackgroundResource(R.drawable.userinfo_fans_num);
					} else {
						btn.setBackgroundResource(R.drawable.nav_tushuo_bg);
					}
					// Padding is applied again after each background change because a new
					// background can change the view's padding.
					btn.setPadding(12, 5, 12, 5);
				} else {
					break;
				}
			}
		}
		return j;
	}
	
	private void inAnimation(LinearLayout lay) {
		// Scales from nothing to full size, with the pivot placed one full parent width and height
		// into the view.
		Animation anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, ScaleAnimation.RELATIVE_TO_PARENT, 1.0f, ScaleAnimation.RELATIVE_TO_PARENT, 1.0f);
		anim.setDuration(ANIMATION_DURATION_IN);
		anim.setRepeatCount(0);
		lay.setAnimation(anim);
		anim.startNow();
	}
	
	private void outAnimation(final LinearLayout lay) {
		// A new shrink animation is built only when none exists yet or the last one hasn't
		// started. The layout is set to GONE right after the animation is attached.
		if (mOutAnim == null || !mOutAnim.hasStarted()) {
			mOutAnim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, ScaleAnimation.RELATIVE_TO_PARENT, 1.0f, ScaleAnimation.RELATIVE_TO_PARENT, 1.0f);
			mOutAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
			mOutAnim.setDuration(ANIMATION_DURATION_OUT);
			mOutAnim.setRepeatCount(0);
			lay.setAnimation(mOutAnim);
			lay.setVisibility(View.GONE);
			mOutAnim.startNow();
		}
	}
}
