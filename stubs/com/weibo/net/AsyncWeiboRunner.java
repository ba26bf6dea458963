// Stand-in for the Weibo SDK's AsyncWeiboRunner: runs a Weibo API request; the Weibo service is not reachable from here.
package com.weibo.net;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

public class AsyncWeiboRunner {

	public interface RequestListener {
		void onComplete(String response);

		void onIOException(IOException e);

		void onError(WeiboException e);
	}

	public AsyncWeiboRunner(Weibo weibo) {
	}

	/**
	 * Answers on its own thread, not the main one: without an access token the API refuses the
	 * request (21301, auth failed); with one, the Weibo service cannot be reached.
	 */
	public void request(Context context, final String url, WeiboParameters params, String httpMethod,
			final RequestListener listener) {
		final boolean noToken = TextUtils.isEmpty(params.getValue("access_token"));
		new Thread("Weibo.request") {
			public void run() {
				if (noToken) {
					listener.onError(new WeiboException("auth failed", 21301));
				} else {
					listener.onIOException(new IOException("cannot reach " + url));
				}
			}
		}.start();
	}
}
