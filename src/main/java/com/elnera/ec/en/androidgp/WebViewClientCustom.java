/*
 * Keeps link navigation inside the WebView: each URL is loaded into the same view, and returning
 * true stops the system from handling it.
 */
package com.elnera.ec.en.androidgp;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewClientCustom extends WebViewClient
{
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) 
	{ 
		view.loadUrl(url);
	    return true;
	}
}
