// Stand-in for the Weibo SDK's AccessToken: the OAuth token of the signed-in Weibo account ("" when none).
package com.weibo.net;

public class AccessToken {
	private final String mToken;

	public AccessToken(String token) {
		mToken = token;
	}

	public String getToken() {
		return mToken;
	}
}
