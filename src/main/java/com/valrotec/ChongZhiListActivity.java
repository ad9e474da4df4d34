/*
 * Shows the recharge web page from Common.iOfficeWebUrl inside the tab, with JavaScript on.
 */
package com.valrotec;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mimi6141.R;

/**
 * The recharge tab: the site at Common.iOfficeWebUrl (from the setting answer's officeweb).
 */
public class ChongZhiListActivity extends Activity {

	private TextView mTitleView;
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chongzhi);

		mTitleView = (TextView) findViewById(R.id.app_title_center);
		mTitleView.setText(R.string.bar_grsc);

		mWebView = (WebView) findViewById(R.id.chongzhi_web);
		// Scripts are off by default in a WebView, so they must be switched on for pages that need
		// them.
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Links open inside the tab instead of the browser.
		mWebView.setWebViewClient(new WebViewClient());
		// Stays blank while Common.iOfficeWebUrl is still empty, that is, before any setting has
		// been loaded or received.
		mWebView.loadUrl(Common.iOfficeWebUrl);
	}
}
