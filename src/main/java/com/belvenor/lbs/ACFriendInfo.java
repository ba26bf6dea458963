/*
 * Edits the partner criteria the user wants: sex, an age range, a height range and section,
 * character and education codes. On creation it posts "getUserWant", fills a Friend from the reply
 * and renders it into the form. The three choice buttons open ACExListView for a result; each
 * button shows the returned label as text and keeps the returned code in its tag. Saving validates
 * the form, then posts "setUserWant" and closes on success. Back compares the form against the
 * loaded Friend and asks before leaving if anything differs.
 */
package com.belvenor.lbs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;

import com.belvenor.lbs.camera.ACCamera;
import com.belvenor.lbs.control.MyAlertDialog;
import com.belvenor.lbs.entity.Friend;
import com.belvenor.lbs.io.Http;
import com.belvenor.lbs.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ACFriendInfo extends Activity implements View.OnClickListener {

	/**
	 * Request codes for the three ACExListView screens; onActivityResult switches on them to
	 * decide which button receives the chosen code and label.
	 */
	private static final int ACTION_SECTION = 200;
	private static final int ACTION_CHARACTER = 201;
	private static final int ACTION_EDUCATION = 202;

	private Resources mRes;
	private Context mContext;
	private InputMethodManager mImm;
	private ScrollView mLLmain;
	private RadioButton mSexMan;
	private RadioButton mSexWoman;
	private EditText mStartAge;
	private EditText mEndAge;
	private EditText mStartHeight;
	private EditText mEndHeight;
	private Button mSection;
	private Button mCharacter;
	private Button mEducation;
	/**
	 * Criteria loaded from the server, used as the baseline by isChanged. It stays null until
	 * getData's callback sees code 1 (state 1, fields filled) or code 2 (state 0, nothing stored);
	 * any other reply leaves it null.
	 */
	private Friend mFriend;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.ac_friend_info);

		mRes = getResources();
		mContext = this;

		mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		mLLmain = (ScrollView) findViewById(R.id.fr_root);
		// Tapping the scroll area hides the soft keyboard. Returning false leaves the event
		// unconsumed so scrolling still works.
		mLLmain.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (getCurrentFocus() != null) {
					mImm.hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(), 0);
				}
				return false;
			}
		});
		
		mSexMan = (RadioButton) findViewById(R.id.select_sex_man);
		mSexWoman = (RadioButton) findViewById(R.id.select_sex_woman);
		
		// Default radio choice before any server data arrives: woman when Config.user_sex is true,
		// man otherwise. render later overwrites it if criteria were stored.
		if (Config.user_sex) {
			mSexWoman.setChecked(true);
		} else {
			mSexMan.setChecked(true);
		}
		
		mStartAge = (EditText) findViewById(R.id.start_age);
		// The phone keypad only shapes the keyboard. Characters such as "+" or "*" can still be
		// typed and then fail Integer.parseInt in canSetFriendInfo, producing the generic age or
		// height error.
		mStartAge.setInputType(InputType.TYPE_CLASS_PHONE);
		mEndAge = (EditText) findViewById(R.id.end_age);
		mEndAge.setInputType(InputType.TYPE_CLASS_PHONE);
		mStartHeight = (EditText) findViewById(R.id.start_height);
		mStartHeight.setInputType(InputType.TYPE_CLASS_PHONE);
		mEndHeight = (EditText) findViewById(R.id.end_height);
		mEndHeight.setInputType(InputType.TYPE_CLASS_PHONE);
		
		mSection = (Button) findViewById(R.id.fr_section);
		mSection.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(ACFriendInfo.this, ACExListView.class);
				Bundle b = new Bundle();
				b.putInt("page", 1000);
				it.putExtras(b);
				startActivityForResult(it, ACTION_SECTION);
			}
		});

		mCharacter = (Button) findViewById(R.id.fr_character);
		mCharacter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(ACFriendInfo.this, ACExListView.class);
				Bundle b = new Bundle();
				b.putInt("page", 1001);
				it.putExtras(b);
				startActivityForResult(it, ACTION_CHARACTER);
			}
		});

		mEducation = (Button) findViewById(R.id.fr_education);
		mEducation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(ACFriendInfo.this, ACExListView.class);
				Bundle b = new Bundle();
				b.putInt("page", 1002);
				it.putExtras(b);
				startActivityForResult(it, ACTION_EDUCATION);
			}
		});

		findViewById(R.id.btnFabu).setOnClickListener(this);
		findViewById(R.id.btnBack).setOnClickListener(this);
		
		// Called last because the callback's render writes into the views bound above.
		getData();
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
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnFabu:
				saveInfo();
				break;
			case R.id.btnBack:
				toFinish();
				break;
		}

	}
	
	/**
	 * Rebuilds each field the way saveInfo would send it and compares it with mFriend, stopping at
	 * the first difference. Age and height become "start,end", or "" when both boxes are empty.
	 * For example, 20 and an empty end box give "20,", which differs from a stored "20,30". With
	 * mFriend null it reports no change, so back closes at once.
	 */
	private boolean isChanged() {
		
		boolean isChanged = false;
		if (mFriend != null) {
			boolean sex = mSexMan.isChecked();
			// mSexMan checked corresponds to getSex() true, the same mapping render and saveInfo
			// use.
			if (mFriend.getSex() != sex) {
				isChanged = true;
			} else {
				String sstart = mStartAge.getText().toString();
				String send = mEndAge.getText().toString();
				String sage = "";
				if (!TextUtils.isEmpty(sstart) || !TextUtils.isEmpty(send)) {
					sage = sstart + "," + send;
				}
				if (!sage.equals(mFriend.getAge())) {
					isChanged = true;
				} else {
					sstart = mStartHeight.getText().toString();
					send = mEndHeight.getText().toString();
					String sheight = "";
					if (!TextUtils.isEmpty(sstart) || !TextUtils.isEmpty(send)) {
						sheight = sstart + "," + send;
					}
					if (!sheight.equals(mFriend.getHeight())) {
						isChanged = true;
					} else {
						String ssection = "";
						// The tag holds the code, not the displayed label, so the comparison is
						// code against stored code.
						if (mSection.getTag() != null) ssection = mSection.getTag().toString();
						
						if (!ssection.equals(mFriend.getSection())) {
							isChanged = true;
						} else {
							String scharacter = "";
							if (mCharacter.getTag() != null) scharacter = mCharacter.getTag().toString();
							
							if (!scharacter.equals(mFriend.getCharacter())) {
								isChanged = true;
							} else {
								String seducation = "";
								if (mEducation.getTag() != null) seducation = mEducation.getTag().toString();
								
								if (!seducation.equals(mFriend.getEducation())) {
									isChanged = true;
								}
							}
						}
					}
				}
			}
		}
		
		return isChanged;
	}
	
	/**
	 * Back-button path. When there are unsaved differences, a dialog appears: the negative button
	 * just dismisses it and stays on the screen, and the positive button closes without saving.
	 */
	private void toFinish() {
		
		if (!isChanged()) {
			
			finish();
		} else {
			new MyAlertDialog.Builder(this)
					.setIcon(R.drawable.icon_small)
					.setTitle(R.string.ac_fr_profile_save_title)
					.setMessage(getString(R.string.ac_fr_profile_exit_save))
					.setNegativeButton(getString(R.string.main_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							})
					.setPositiveButton(getString(R.string.ac_fr_profile_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									finish();
								}
							})
					.create().show();
		}
	}
	
	/**
	 * Loads the stored criteria for Config.user_id. The notify-loading indicator is shown before
	 * the request and hidden in the callback's finally, so it disappears on every reply, null or
	 * failed.
	 */
	private void getData() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "getUserWant"));
		params.add(new BasicNameValuePair("userId", "" + Config.user_id));

		Utils.showNotifyLoading(mContext);
		Http http = new Http(this);
		http.post(params, new Http.HttpCallback() {
			@Override
			public void onLoaded(JSONObject r) {
				try {
					if (r != null) {
						switch (r.getInt("code")) {
						// The server's short keys se/ag/he/ad/ch/ed are the same ones saveInfo
						// posts. A "se" of "true" means the man radio is checked.
						case 1: // 有数据
							mFriend = new Friend();
							mFriend.setState(1);
							JSONObject rJo = r.getJSONObject("result");
							mFriend.setSex("true".equals(rJo.getString("se")));
							mFriend.setAge(rJo.getString("ag"));
							mFriend.setHeight(rJo.getString("he"));
							mFriend.setSection(rJo.getString("ad"));
							mFriend.setCharacter(rJo.getString("ch"));
							mFriend.setEducation(rJo.getString("ed"));
							render();
							break;
						// Nothing stored: the baseline sex is set opposite to Config.user_sex,
						// which matches the radio onCreate already checked. render is not called,
						// so the empty defaults stay and isChanged sees no sex difference.
						case 2:  //无数据
							mFriend = new Friend();
							mFriend.setState(0);
							if (Config.user_sex) {
								mFriend.setSex(false);
							} else {
								mFriend.setSex(true);
							}
							
							break;
						}
					}
				} catch (Exception e) {
					Log.e("lbs.example", "ACUserInfo.getData:" + e.toString());
				} finally {
					Utils.hideNotifyLoading(mContext);
				}
			}
		});
	}

	private void render() {
		
		// State 0 means no stored criteria, so the onCreate defaults are kept.
		if (mFriend == null || mFriend.getState() == 0) return;
		
		if (mFriend.getSex()) {
			mSexMan.setChecked(true);
		} else {
			mSexWoman.setChecked(true);
		}
		// Only a two-part value fills the boxes. "20,30" splits to 20 and 30. Both "" and "20,"
		// split to a single element (split drops trailing empties), so the boxes stay empty.
		String[] sa = mFriend.getAge().split(",");
		if (sa.length == 2) {
			mStartAge.setText(sa[0]);
			mEndAge.setText(sa[1]);
		}
		String[] sh = mFriend.getHeight().split(",");
		if (sh.length == 2) {
			mStartHeight.setText(sh[0]);
			mEndHeight.setText(sh[1]);
		}

		// The section tag is a comma-separated list of codes. For each code, the first
		// Config.SECTION_LIST entry containing it past position 0 supplies a label. The label is
		// the text after the code and one separator character, cut at the next comma. The labels
		// are joined with commas for display.
		String sName = "";
		String[] sc = mFriend.getSection().split(",");
		for (String s : sc) {
			for (String slist : Config.SECTION_LIST) {
				if (slist.indexOf(s) > 0) {
					String so = slist.substring(slist.indexOf(s) + s.length() + 1);
					if (so.indexOf(",") > 0) {
						so = so.substring(0, so.indexOf(","));
					}
					if (TextUtils.isEmpty(sName)) {
						sName+=so;
					} else {
						sName+=","+so;
					}
					break;
				}
			}
		}
		mSection.setText(sName);
		// The raw code string goes into the tag, because isChanged, canSetFriendInfo and saveInfo
		// read codes, not labels.
		mSection.setTag(mFriend.getSection());

		sName = "";
		String[] cc = mFriend.getCharacter().split(",");
		for (String s : cc) {
			for (String slist : Config.CHARACTER_LIST) {
				if (slist.indexOf(s) > 0) {
					String so = slist.substring(slist.indexOf(s) + s.length() + 1);
					if (so.indexOf(",") > 0) {
						so = so.substring(0, so.indexOf(","));
					}
					if (TextUtils.isEmpty(sName)) {
						sName+=so;
					} else {
						sName+=","+so;
					}
					break;
				}
			}
		}
		mCharacter.setText(sName);
		mCharacter.setTag(mFriend.getCharacter());

		sName = "";
		// Inline code-to-label table for education. For code "3", the label is the text after "3:"
		// up to the following comma.
		String slist = "1:初中及以下,2:高中或相当学历,3:大专,4:本科,5:双学士,6:研究生,7:博士,8:博士后";
		if (!TextUtils.isEmpty(mFriend.getEducation()) && slist.indexOf(mFriend.getEducation()) >= 0) {
			String so = slist.substring(slist.indexOf(mFriend.getEducation()) + mFriend.getEducation().length() + 1);
			if (so.indexOf(",") > 0) {
				so = so.substring(0, so.indexOf(","));
			}
			if (TextUtils.isEmpty(sName)) {
				sName+=so;
			} else {
				sName+=","+so;
			}
		}
		mEducation.setText(sName);
		mEducation.setTag(mFriend.getEducation());
	}
	
	/**
	 * Checks run in a fixed order, and the first failure shows its toast and returns false. Age
	 * needs both values, a start of at least 16, an end of at most 120, and an end strictly
	 * greater than the start: 16 to 16 is rejected, 16 to 17 passes. Height uses the same rules
	 * with bounds 130 and 230. Non-numeric or int-overflowing text lands in the catch with the
	 * generic message. Finally, all three choice tags must be non-empty.
	 */
	private boolean canSetFriendInfo() {
		
		boolean canSet = false;
		
		if (mSexMan.isChecked()
				|| mSexWoman.isChecked()) {
			String sstart = mStartAge.getText().toString();
			String send = mEndAge.getText().toString();
			if (TextUtils.isEmpty(sstart) || TextUtils.isEmpty(send)) {
				
				Utils.showToast(ACFriendInfo.this, getString(R.string.ac_fr_profile_age_error));
				return canSet;
			}
			
			try {
				int istart = Integer.parseInt(sstart);
				int iend = Integer.parseInt(send);
				if (istart < 16) {
					Utils.showToast(ACFriendInfo.this, getString(R.string.ac_fr_profile_age_start_error));
					return canSet;
				}
				if (iend > 120) {
					Utils.showToast(ACFriendInfo.this, getString(R.string.ac_fr_profile_age_end_error));
					return canSet;
				}
				if (iend <= istart) {
					Utils.showToast(ACFriendInfo.this, getString(R.string.ac_fr_profile_age_startend_error));
					return canSet;
				}
			} catch (Exception e) {
				Utils.showToast(ACFriendInfo.this, getString(R.string.ac_fr_profile_age_error));
				return canSet;
			}
			
			sstart = mStartHeight.getText().toString();
			send = mEndHeight.getText().toString();
			if (TextUtils.isEmpty(sstart) || TextUtils.isEmpty(send)) {
				
				Utils.showToast(ACFriendInfo.this, getString(R.string.ac_fr_profile_height_error));
				return canSet;
			}
		
			try {
				int istart = Integer.parseInt(sstart);
				int iend = Integer.parseInt(send);
				if (istart < 130) {
					Utils.showToast(ACFriendInfo.this, getString(R.string.ac_fr_profile_height_start_error));
					return canSet;
				}
				if (iend > 230) {
					Utils.showToast(ACFriendInfo.this, getString(R.string.ac_fr_profile_height_end_error));
					return canSet;
				}
				if (iend <= istart) {
					Utils.showToast(ACFriendInfo.this, getString(R.string.ac_fr_profile_height_startend_error));
					return canSet;
				}
			} catch (Exception e) {
				Utils.showToast(ACFriendInfo.this, getString(R.string.ac_fr_profile_height_error));
				return canSet;
			}
			
			if (mSection.getTag() == null || TextUtils.isEmpty(mSection.getTag().toString())) {
				
				Utils.showToast(ACFriendInfo.this, getString(R.string.ac_fr_profile_section_error));
				return canSet;
			}

			if (mCharacter.getTag() == null || TextUtils.isEmpty(mCharacter.getTag().toString())) {
				
				Utils.showToast(ACFriendInfo.this, getString(R.string.ac_fr_profile_character_error));
				return canSet;
			}

			if (mEducation.getTag() == null || TextUtils.isEmpty(mEducation.getTag().toString())) {
				
				Utils.showToast(ACFriendInfo.this, getString(R.string.ac_fr_profile_education_error));
				return canSet;
			}

			canSet = true;
			
		} else {
			// Reached only when neither sex radio is checked.
			Utils.showToast(ACFriendInfo.this, getString(R.string.ac_fr_profile_sex_error));
		}
		
		
		return canSet;
	}
	
	/**
	 * Validation runs first, which guarantees the three tags are non-null before toString below.
	 * The user id is sent as "hostId" here, whereas getData sends "userId".
	 */
	private void saveInfo() {
		
		if (!canSetFriendInfo()) return;
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "setUserWant"));
		params.add(new BasicNameValuePair("hostId", "" + Config.user_id));
		params.add(new BasicNameValuePair("se", mSexMan.isChecked() ? "true" : "false"));
		// Sent in the same "start,end" form that render splits and isChanged rebuilds.
		params.add(new BasicNameValuePair("ag", mStartAge.getText().toString() + "," + mEndAge.getText().toString()));
		params.add(new BasicNameValuePair("he", mStartHeight.getText().toString() + "," + mEndHeight.getText().toString()));
		params.add(new BasicNameValuePair("ad", mSection.getTag().toString()));
		params.add(new BasicNameValuePair("ch", mCharacter.getTag().toString()));
		params.add(new BasicNameValuePair("ed", mEducation.getTag().toString()));

		Utils.showLoading(mContext);
		Http http = new Http(this);
		http.post(params, new Http.HttpCallback() {
			@Override
			public void onLoaded(JSONObject r) {

				try {
					if (r != null) {
						switch (r.getInt("code")) {
						// Only code 1 shows the success toast and closes the screen. Other codes
						// and a null reply leave the user on the form without any message.
						case 1:
							Utils.showToast(ACFriendInfo.this, getString(R.string.myprofile_info_success));
							finish();
							break;
						default:
							break;
						}
					}
				} catch (Exception e) {
					Utils.log(Log.INFO, e.toString());
				}
			}
		});
	}
	
	/**
	 * Opens ACCamera in single mode with request code 109. onActivityResult has no branch for 109,
	 * so its result falls to the default case and changes nothing.
	 */
	private void doTakePhoto() {

		Intent intentCamera = new Intent(ACFriendInfo.this, ACCamera.class);
		intentCamera.putExtra("isMulti", false);
		startActivityForResult(intentCamera, 109);
	}
	
	/**
	 * Only RESULT_OK replies are applied. In each reply, "name" is the code stored in the tag and
	 * "value" is the label shown as text. Both are applied only when "value" is present, so a
	 * cancelled or empty pick keeps the previous choice.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (resultCode) {
		case Activity.RESULT_OK:

			switch (requestCode) {
			case ACTION_SECTION:
				if (data != null) {
					Bundle sb = data.getExtras();
					if (sb != null) {
						// 行业
						if (sb.get("value") != null) {
							String sname = sb.getString("name");
							String svalue = sb.getString("value");
							mSection.setText(svalue);
							mSection.setTag(sname);
						}
					}
				}
				break;

			case ACTION_CHARACTER:
				if (data != null) {
					Bundle cb = data.getExtras();
					if (cb != null) {
						// 人品
						if (cb.get("value") != null) {
							String cname = cb.getString("name");
							String cvalue = cb.getString("value");
							mCharacter.setText(cvalue);
							mCharacter.setTag(cname);
						}
					}
				}
				break;

			case ACTION_EDUCATION:
				if (data != null) {
					Bundle eb = data.getExtras();
					if (eb != null) {
						// 学历
						if (eb.get("value") != null) {
							String ename = eb.getString("name");
							String evalue = eb.getString("value");
							mEducation.setText(evalue);
							mEducation.setTag(ename);

						}
					}
				}
				break;
			default:
				break;
			}

			break;
		}
	}
}
