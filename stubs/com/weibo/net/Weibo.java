// Stand-in for the Weibo SDK's Weibo: the app-wide Weibo session holding the access token.
package com.weibo.net;

public class Weibo {
	public static final String SERVER = "https://api.weibo.com/2/";

	private static final Weibo sInstance = new Weibo();
	private AccessToken mAccessToken = new AccessToken("");

	public static Weibo getInstance() {
		return sInstance;
	}

	public AccessToken getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(AccessToken token) {
		mAccessToken = token;
	}
}
