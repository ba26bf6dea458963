/*
 * Runs the first registration screen. It collects a mobile number, a nickname, a password entered
 * twice and a sex choice, then posts them to the server as a registerStep0 call. onCreate reads
 * the upgrade flag from the launching intent. Then init binds the views, render fills and relabels
 * them, and events wires the submit button and the touch that hides the keyboard. On success the
 * user fields in Config and the stored login settings are updated before the screen hands off to
 * the next step or to the splash screen. The busy flag is shared between save and its HTTP
 * callback to keep only one request in flight.
 */
package com.belvenor.lbs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belvenor.lbs.control.MyAlertDialog;
import com.belvenor.lbs.entity.Msg;
import com.belvenor.lbs.io.Http;
import com.belvenor.lbs.io.LocalSettingManager;
import com.belvenor.lbs.message.MessageManager;
import com.belvenor.lbs.provider.WPManager;
import com.belvenor.lbs.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ACRegStep0 extends Activity implements View.OnClickListener {

	private Context mContext;

	/**
	 * True when an existing user is completing registration. In that case success returns to the
	 * splash screen instead of going on to the next step.
	 */
	private boolean mIsUpgrade = false;
	/**
	 * Set when a request is posted and cleared in its callback, so taps while a request is pending
	 * send nothing.
	 */
	private boolean mIsBusy = false;

	private RadioGroup mSex;
	private EditText mPassword;
	private EditText mPassword2;
	private EditText mUsername;
	private EditText mNickname;
	private APP mApp;

	private InputMethodManager mImm;
	LocalSettingManager sm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_reg_step0);
		this.mContext = this;
		// The launching intent must carry extras. A missing isUpgrade key reads as false.
		mIsUpgrade = getIntent().getExtras().getBoolean("isUpgrade");
		init();
		render();
		events();
	}

	private void init() {
		mApp = (APP) this.getApplication();
		sm = new LocalSettingManager(this);
		mSex = (RadioGroup) findViewById(R.id.sexRadioGroup);
		mPassword = (EditText) findViewById(R.id.password);
		mPassword2 = (EditText) findViewById(R.id.password2);
		mUsername = (EditText) findViewById(R.id.username);
		mNickname = (EditText) findViewById(R.id.nick);
		mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	/**
	 * Writes a key as an upsert: it updates when the lookup cursor has rows and inserts otherwise.
	 * The manager must already be open, which the success branch of save arranges. The cursor is
	 * closed after either path.
	 */
	private void _localSetting(LocalSettingManager sm, String key, String val) {
		Cursor c = sm.get(key);
		if (c.getCount() > 0) {
			sm.update(key, val);
		} else {
			sm.insert(key, val);
		}
		c.close();
	}

	private void render() {
		// Each field shows one hint while focused and another while blurred.
		mUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mUsername.setHint(getString(R.string.ac_my_profile_mobile_hint_));
				} else {
					mUsername.setHint(getString(R.string.ac_my_profile_mobile_hint));
				}
			}
		});
		mNickname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mNickname.setHint(getString(R.string.ac_my_profile_nick_hint_));
				} else {
					mNickname.setHint(getString(R.string.ac_my_profile_nick_hint));
				}
			}
		});
		// Drops a leading +86 country code so the field shows the local number, e.g. "+86123"
		// becomes "123". Other numbers are shown unchanged.
		String uMobile = Config.user_mobile;
		if (!TextUtils.isEmpty(uMobile) && uMobile.startsWith("+86")) {
			uMobile = uMobile.substring("+86".length());
		}
		mUsername.setText(uMobile);
		mNickname.setText(Config.user_nick);
		((RadioButton) mSex.getChildAt(Config.user_sex ? 1 : 0)).setChecked(true);
		// Upgrade mode swaps the title, button and tip texts and disables the inputs. Save then
		// submits the values prefilled from Config.
		if (mIsUpgrade) {
			((TextView) findViewById(R.id.title)).setText(getString(R.string.ac_my_profile_reg_step_0_title_olduser));
			((Button) findViewById(R.id.btnFabu)).setText(getString(R.string.ac_my_profile_commit));
			((TextView) findViewById(R.id.tip)).setText(getString(R.string.ac_my_profile_reg_step_0_tip_olduser));
			mUsername.setEnabled(false);
			mNickname.setEnabled(false);
			mSex.setEnabled(false);
		}
	}

	private void events() {
		((Button) findViewById(R.id.btnFabu)).setOnClickListener(this);
		((ScrollView) findViewById(R.id.rootScroll)).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the scroll view hides the keyboard of the focused field.
				if (getCurrentFocus() != null) {
					mImm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				}
				// Returning false leaves the event to the scroll view, so scrolling still works.
				return false;
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation instead of leaving at once. Only the positive button finishes
		// the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new MyAlertDialog.Builder(this).setIcon(R.drawable.icon_small).setTitle(R.string.main_exit)
					.setMessage(getString(R.string.main_exit_body))
					.setNegativeButton(getString(R.string.main_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setPositiveButton(getString(R.string.main_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					}).create().show();
			// Consuming the key here keeps the default back handling from running.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnFabu:
			MobclickAgent.onEvent(this, "reg_step_1");
			save(mUsername.getText().toString(), mNickname.getText().toString(), mPassword.getText().toString());
			break;
		}
	}

	/**
	 * Checks run in order and stop at the first failure with its toast: empty mobile, empty
	 * nickname, empty password, then a mismatch with the second password field. The POST is sent
	 * only when all checks pass and no request is pending.
	 */
	private void save(final String username, final String nickname, final String password) {
		if (TextUtils.isEmpty(username)) {
			Utils.showToast(this, getString(R.string.ac_my_profile_reg_step_0_error_0));
		} else if (TextUtils.isEmpty(nickname)) {
			Utils.showToast(this, getString(R.string.ac_my_profile_reg_step_0_error_1));
		} else if (TextUtils.isEmpty(password)) {
			Utils.showToast(this, getString(R.string.ac_my_profile_reg_step_0_error_2));
		} else if (!password.equals(mPassword2.getText().toString())) {
			Utils.showToast(this, getString(R.string.ac_my_profile_reg_step_0_error_3));
		} else if (!mIsBusy) {
			mIsBusy = true;
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("method", "registerStep0"));
			params.add(new BasicNameValuePair("username", username));
			params.add(new BasicNameValuePair("nickname", nickname));
			params.add(new BasicNameValuePair("password", password));
			// Sex is sent as the string "true" when the male button is checked and "false" for any
			// other choice.
			params.add(new BasicNameValuePair("sex", (mSex.getCheckedRadioButtonId() == R.id.sex_male) + ""));
			params.add(new BasicNameValuePair("imei", Config.IMEI));
			Utils.showLoading(this);
			new Http(this).post(params, new Http.HttpCallback() {
				@Override
				public void onLoaded(JSONObject response) {
					// A null response only clears the busy flag and shows no message.
					if (response != null) {
						try {
							// Codes 2 to 5 each show a toast and keep the screen open for
							// correction, and any other code shows nothing. If parsing throws, the
							// exception is printed and the finally block still clears the busy
							// flag.
							switch (response.getInt("code")) {
							case 1:// 成功
								// Code 1 stores the new user id from result along with the
								// submitted values, so later screens read the registered profile
								// from Config.
								Config.user_id = response.getInt("result");
								Config.user_nick = nickname;
								Config.user_mobile = username;
								Config.user_sex = mSex.getCheckedRadioButtonId() == R.id.sex_male;
								Config.SPACE_MAX_PHOTOS = 5;
								sm.open();
								_localSetting(sm, "login_username", username);
								// The password is stored as its MD5 digest, not as typed.
								_localSetting(sm, "login_password", Utils.str2md5(password));
								_localSetting(sm, "login_type", "mobile");
								sm.close();

								// New users get a welcome private message and move to step one,
								// while upgrading users go to the splash screen. Either way this
								// screen finishes, so back will not return to it.
								if (!mIsUpgrade) {
									sendPrivateMsg(getString(R.string.first_private_msg, Config.user_nick));
									Intent it = new Intent(ACRegStep0.this, ACRegStep1.class);
									startActivity(it);
								} else {
									Intent it = new Intent(ACRegStep0.this, ACSplash.class);
									startActivity(it);
								}
								finish();
								break;
							case 2:
								Utils.showToast(ACRegStep0.this, getString(R.string.myprofile_nick_format_error));
								break;
							case 3:
								Utils.showToast(ACRegStep0.this, getString(R.string.ac_my_profile_reg_step_0_error_2));
								break;
							case 4:
								Utils.showToast(ACRegStep0.this, getString(R.string.myprofile_mobile_format_error));
								break;
							case 5:
								Utils.showToast(ACRegStep0.this, getString(R.string.myprofile_mobile_used));
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							mIsBusy = false;
						}
					} else {
						mIsBusy = false;
					}
				}
			});
		}
	}
	
	/**
	 * Inserts a local unread private message into the new user's inbox, addressed as received from
	 * the admin user id. The admin name and logo come from the analytics online config parameter
	 * admin_nick_logo, which must hold exactly two comma-separated parts, e.g. "name,logo" gives
	 * name and logo. An empty message, an empty parameter or any other part count inserts nothing.
	 */
	private void sendPrivateMsg(String msg) {
		if (!TextUtils.isEmpty(msg)) {
			String admin_nick = MobclickAgent.getConfigParams(this.getApplicationContext(), "admin_nick_logo");
			if (!TextUtils.isEmpty(admin_nick)) {
				String nick_logo[] = admin_nick.split(",");
				if (nick_logo != null && nick_logo.length == 2) {
					Msg m = MessageManager.getNormalMsgBody(msg);
					// The owner is the freshly registered user id set in the success branch of
					// save, which runs before this method.
					m.setOwnerId(Config.user_id + "");
					m.setMsgId(Config.ADMIN_user_id + "");
					m.setName(nick_logo[0]);
					m.setLogo(nick_logo[1]);
					m.setMsgGroup(Msg.MSG_GROUP_NORMAL);// 私聊
					m.setDirection(Msg.MSG_DIRECTION_RECEIVE);
					m.setState(Msg.MSG_STATE_UNREAD);
					WPManager.insertMsg(mContext, m);
				}
			}
		}
	}
}
