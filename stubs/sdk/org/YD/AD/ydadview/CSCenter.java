package org.YD.AD.ydadview;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Stand-in for the ad SDK's help page: it shows the url it is given in a WebView.
 */
public class CSCenter extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.loadUrl(getIntent().getStringExtra("url"));
		setContentView(webView);
	}
}
