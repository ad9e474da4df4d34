/*
 * Shows the shop web page from Common.iWeiShopUrl, titled with Common.iWeiShopName.
 */
package com.valrotec;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mimi6141.R;

/**
 * The shop tab: the page at Common.iWeiShopUrl, named by Common.iWeiShopName.
 */
public class WeishopActivity extends Activity {

	private TextView mTitleView;
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weishop);

		mTitleView = (TextView) findViewById(R.id.app_title_center);
		// An empty shop name falls back to the fixed weishop_tab string, so the title is never
		// blank.
		if (Common.iWeiShopName.length() > 0) {
			mTitleView.setText(Common.iWeiShopName);
		} else {
			mTitleView.setText(R.string.weishop_tab);
		}

		mWebView = (WebView) findViewById(R.id.weishop_web);
		// Scripts are off by default in a WebView, so they must be switched on for pages that need
		// them.
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Links open inside the tab instead of the browser.
		mWebView.setWebViewClient(new WebViewClient());
		// Stays blank while Common.iWeiShopUrl is still empty.
		mWebView.loadUrl(Common.iWeiShopUrl);
	}
}
