/*
 * Checkbox for syncing posts to Sina Weibo. Turning it on needs a saved Sina token, which is first
 * put into the shared Weibo instance; turning it off needs nothing.
 */
package com.belvenor.lbs.control;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.belvenor.lbs.APP;
import com.belvenor.lbs.util.Utils;
import com.weibo.net.AccessToken;
import com.weibo.net.Weibo;

/**
 * 同步到新浪微博的开关：打开后说说也发到微博；没有微博授权时打不开
 */
public class SnsBtnSina extends CheckBox {

	public SnsBtnSina(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void toggle() {
		// Only switching on is gated: with an empty token the box stays unchecked and a toast says
		// why.
		if (!isChecked()) {
			String token = ((APP) getContext().getApplicationContext()).getSinaToken();
			if (TextUtils.isEmpty(token)) {
				Utils.showToast(getContext(), "请先绑定新浪微博账号");
				return;
			}
			Weibo.getInstance().setAccessToken(new AccessToken(token));
		}
		super.toggle();
	}

	public boolean getSync() {
		return isChecked();
	}

	public void setSync(boolean sync) {
		setChecked(sync);
	}

	/**
	 * 注销微博：清掉本地存的账号和授权
	 */
	public void weiboLogout() {
		APP app = (APP) getContext().getApplicationContext();
		// Empty strings, not null, mark the account as unbound, matching the TextUtils.isEmpty
		// test in toggle.
		app.setSinaToken("");
		app.setSinaExpires("");
		app.setSinaUsername("");
		Weibo.getInstance().setAccessToken(new AccessToken(""));
	}
}
