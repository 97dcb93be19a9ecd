/*
 * Hosts one screen chosen by the FUNCTION_CODE extra: code 1 adds the phone-and-password login
 * fragment, code 3 shows a WebView loading the SJXY_URL extra, and other codes leave the activity
 * empty.
 */
package com.daldara.views.activitys;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.daldara.tools.UserDBManager;
import com.daldara.views.FragmentPhoneLoginByPwd;

public class ContainerActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UserDBManager.init(this);
		int code = getIntent().getIntExtra("FUNCTION_CODE", 0);
		// Skipping the add when state is restored avoids stacking a second login fragment over the
		// restored one.
		if (code == 1 && savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new FragmentPhoneLoginByPwd()).commit();
		} else if (code == 3) {
			WebView webView = new WebView(this);
			setContentView(webView);
			webView.loadUrl(getIntent().getStringExtra("SJXY_URL"));
		}
	}
}
