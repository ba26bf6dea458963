/*
 * Lets the signed-in user name a partner by mobile number. onClick checks the trimmed input and
 * hands it to findLover, which posts a searchUserByMobile request. On code 1 it scans the results
 * for an exact mobile match: a match goes to sendRequest, which sends a private message from
 * Config.user_id to that user and closes on success. With no match, an SMS invite carrying the
 * download URL from Umeng's online parameters goes out and the screen closes. Code -1 asks the
 * user to retry, and any other code does nothing.
 */
package com.belvenor.lbs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.belvenor.lbs.entity.Msg;
import com.belvenor.lbs.io.Http;
import com.belvenor.lbs.message.MessageManager;
import com.belvenor.lbs.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设定情侣: looks the partner up by mobile and sends the request as a private message; a mobile
 * with no account gets the request and the download link by SMS.
 */
public class ACBindLover extends Activity implements View.OnClickListener {

	/**
	 * Typed partner mobile; its hint switches between two strings as focus comes and goes.
	 */
	private EditText mMobile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_bindlover);
		mMobile = (EditText) findViewById(R.id.mobile);
		mMobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				mMobile.setHint(getString(hasFocus ? R.string.ac_bindlover_mobile_hint_ : R.string.ac_bindlover_mobile_hint));
			}
		});
		findViewById(R.id.btnSubmit).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSubmit:
			// Trimmed, so input of only spaces counts as empty and never reaches the server.
			String mobile = mMobile.getText().toString().trim();
			if (mobile.length() == 0)
				Utils.showToast(this, getString(R.string.sms_number_isempty));
			else
				findLover(mobile);
			break;
		case R.id.btnCancel:
			finish();
			break;
		}
	}

	private void findLover(final String mobile) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "searchUserByMobile"));
		params.add(new BasicNameValuePair("hostId", "" + Config.user_id));
		// The sex flag is always sent as "true" here, whatever the user's own sex is.
		params.add(new BasicNameValuePair("sex", "true"));
		params.add(new BasicNameValuePair("mobile", mobile));
		Utils.showLoading(this);
		new Http(this).post(params, new Http.HttpCallback() {
			@Override
			public void onLoaded(JSONObject r) {
				try {
					if (r == null)
						return;
					// Only codes 1 and -1 are handled; a null reply or any other code leaves the
					// screen open with no message.
					switch (r.getInt("code")) {
					case 1:
						// The search also matches nicks, so only a user with exactly this mobile
						// counts.
						JSONArray list = r.getJSONArray("result");
						for (int i = 0; i < list.length(); i++) {
							JSONObject u = list.getJSONObject(i);
							// Comparison is exact, so "138 0000" typed with a space never matches
							// a stored "13800000".
							if (mobile.equals(u.getString("mobile"))) {
								sendRequest(u.getInt("userId"), u.getString("nick"));
								return;
							}
						}
						// Reached only when no result has the exact mobile; the SMS text is filled
						// with the user's nick and the download URL.
						Utils.sendSMS(ACBindLover.this, mobile, getString(R.string.ac_bindlover_sms_message,
								Config.user_nick, MobclickAgent.getConfigParams(getApplicationContext(), "apk_download_url")));
						finish();
						break;
					case -1:
						Utils.showToast(ACBindLover.this, getString(R.string.network_retry));
						break;
					}
				} catch (Exception e) {
					Utils.log(4, "ACBindLover.findLover: " + e.toString());
				}
			}
		});
	}

	private void sendRequest(int userId, final String nick) {
		// Choosing oneself is refused with a toast before any message is built.
		if (userId == Config.user_id) {
			Utils.showToast(this, "噗，不要自恋哦");
			return;
		}
		Msg m = MessageManager.getNormalMsgBody(getString(R.string.ac_bindlover_message));
		// The request carries the sender's logo, so the receiver can show who asked.
		m.setLogo(Config.user_logo);
		// Sender and receiver ids go as strings; the screen closes only on code 1, so a failure
		// can be retried.
		MessageManager.sendSingleMsg(this, "" + Config.user_id, "" + userId, m.toMsgBodyString(), new Http.HttpCallback() {
			@Override
			public void onLoaded(JSONObject r) {
				try {
					if (r.getInt("code") == 1) {
						Utils.showToast(ACBindLover.this, getString(R.string.acuserinfo_pmsg_success, nick));
						finish();
					} else {
						Utils.showToast(ACBindLover.this, getString(R.string.acuserinfo_pmsg_fail));
					}
				} catch (Exception e) {
					Utils.log(4, "ACBindLover.sendRequest: " + e.toString());
				}
			}
		});
	}
}
