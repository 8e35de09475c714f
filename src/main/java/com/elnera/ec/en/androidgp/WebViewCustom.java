package com.elnera.ec.en.androidgp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.webkit.WebView;

/**
 * Dialog that shows a page in a WebView whose links stay inside it. Closing it posts CLOSE_DIALOG,
 * so ETM_Activity stops forwarding activity results to it.
 */
public class WebViewCustom extends Dialog
{
	private WebView mWebView;

	public WebViewCustom(Context context, String url)
	{
		super(context, android.R.style.Theme_Black_NoTitleBar);

		mWebView = new WebView(context);
		mWebView.setWebViewClient(new WebViewClientCustom());
		mWebView.loadUrl(url);
		setContentView(mWebView);
	}

	/**
	 * The page may have opened another activity: it is loaded again on its result.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		mWebView.reload();
	}

	@Override
	public void dismiss()
	{
		super.dismiss();

		Message msg = new Message();
		msg.what = HandlerCode.CLOSE_DIALOG;
		YDHelper.etm.SendMessage(msg);
	}
}
