// Stand-in for Alipay's payment screen ACPay: payment is not available here, so nothing is ever paid.
package com.alipay.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ACPay extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER);
		TextView text = new TextView(this);
		text.setText("支付暂不可用，未付款");
		root.addView(text);
		Button back = new Button(this);
		back.setText("返回");
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		root.addView(back);
		setContentView(root);
	}
}
