/*
 * Activity that opens the page in the "url" extra in a WebView, under the title from the "title"
 * extra. The back key walks the page history before leaving, while the on-screen back button
 * closes at once.
 */
package com.belvenor.lbs.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.belvenor.lbs.R;

/**
 * Shows the page at extra "url" under the title in extra "title".
 */
public class MyWebview extends Activity implements OnClickListener {
	private WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		Intent _intent = getIntent();
		((TextView) findViewById(R.id.wvTitle)).setText(_intent.getStringExtra("title"));
		findViewById(R.id.btnBack).setOnClickListener(this);
		mWebView = (WebView) findViewById(R.id.wv);
		// 页面内的链接仍在本页打开
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.loadUrl(_intent.getStringExtra("url"));
	}

	public void onClick(View v) {
		// Closes without walking the history.
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With no history left, the key falls through to Activity, which finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
