/*
 * Provides the full-screen WebView dialog that the login and clan dialogs extend. onCreate builds
 * a cancelable loading ProgressDialog and a JavaScript-enabled WebView with no caching and
 * multiple-window support; subclasses call it first and then install their own clients on
 * mWebView. BaseWebViewClient shows and hides the progress dialog around each page, turns the
 * error scheme URL and load errors into onError calls on the response handler, and closes the
 * dialog. dismiss clears the WebView's history and cache, and the back key either goes back or
 * reports a cancel.
 */
package com.pelvanex.gamecenter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class BaseWebViewDialog extends Dialog {
	private static final String TAG = "BaseWebViewDialog";

	protected WebView mWebView = null;

	protected ProgressDialog mProgressDialog = null;

	protected PelvaNexGameCenter.AfResponseHandler mResponseHandler = null;

	/**
	 * Host prefix for every URL the dialogs build; set once in the constructor from the test flag.
	 */
	protected String DOMAIN = null;

	protected String OAUTH_CONTROLLER = Constants.BASE_OAUTH_CONTROLLER;

	protected BaseWebViewDialog(Context context, PelvaNexGameCenter.AfResponseHandler responseHandler, boolean isTestMode) {
		super(context, android.R.style.Theme_Black_NoTitleBar);

		mResponseHandler = responseHandler;
		if (isTestMode) {
			DOMAIN = Constants.TEST_DOMAIN;
		} else {
			DOMAIN = Constants.BASE_DOMAIN;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setBackgroundDrawableResource(android.R.color.white);

		mProgressDialog = new ProgressDialog(getContext());
		mProgressDialog.setMessage(Constants.Message.ON_LOADING);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setCancelable(true);
		// Cancelling the spinner with back stops the load, reports ERROR_WEBVIEW_CANCELED (10002)
		// and closes the dialog.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mWebView.stopLoading();
				mResponseHandler.onError(Constants.ERROR_WEBVIEW_CANCELED, null);
				dismiss();
			}
		});

		mWebView = new WebView(getContext());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSavePassword(false);
		mWebView.getSettings().setSaveFormData(false);
		// Pages are always fetched from the network, never from the WebView cache.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setAppCacheEnabled(false);
		mWebView.getSettings().setSupportMultipleWindows(true);
		mWebView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		setContentView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// Starts from empty history and cache before the first page loads.
		clear();
		mWebView.setVisibility(View.VISIBLE);
	}

	@Override
	public void dismiss() {
		// Clearing is posted to run later on the WebView's queue, after the current call returns,
		// rather than inline before the dialog closes.
		mWebView.post(new Runnable() {
			@Override
			public void run() {
				clear();
			}
		});
		
		super.dismiss();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes back in history when possible; on the first page it reports
		// ERROR_WEBVIEW_CANCELED, posts a cache clear and falls through to the Dialog's default
		// key handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
				return true;
			} else {
				mWebView.post(new Runnable() {
					@Override
					public void run() {
						mWebView.clearCache(true);
					}
				});
				mResponseHandler.onError(Constants.ERROR_WEBVIEW_CANCELED, null);
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	private void clear() {
		mWebView.clearHistory();
		mWebView.clearCache(true);
		mWebView.clearView();
	}

	protected HashMap<String, String> splitUrl(String targetUrl) {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			String[] params = targetUrl.split("\\?");
			String query = params[1];
			String[] queryParams = query.split("\\&");

			for (int i = 0, len = queryParams.length; i < len; i++) {
				String param = queryParams[i];
				String[] values = param.split("=");
				if (values.length > 1) {
					map.put(values[0], values[1]);
				}
			}
		} catch (Exception e) {
			PelvaNexLog.e(TAG, "Exception occured.", e);
		}

		return map;
	}

	protected class BaseWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			// The check stops a second show when pages start back to back, such as on redirects.
			if (!mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = false;

			// The error scheme is always consumed so WebView never loads it, but the handler is
			// called and the dialog closed only when a result parameter exists; result=abc, for
			// example, reports ERROR_UNEXPECTED.
			if (url.startsWith(Constants.CUSTOM_SCHEME_ERROR_OCCURED)) {
				HashMap<String, String> urlParams = splitUrl(url);

				if (urlParams.containsKey("result")) {

					try {
						int resCode = Integer.valueOf(urlParams.get("result"));
						String message = urlParams.containsKey("message") ? URLDecoder.decode(urlParams.get("message"), "UTF-8") : null;
						mResponseHandler.onError(resCode, message);
					} catch (NumberFormatException e) {
						PelvaNexLog.e(TAG, "NumberFormatException occured.", e);
						mResponseHandler.onError(Constants.ERROR_UNEXPECTED, "");
					} catch (UnsupportedEncodingException e) {
						PelvaNexLog.e(TAG, "UnsupportedEncodingException occured.", e);
						mResponseHandler.onError(Constants.ERROR_UNEXPECTED, "");
					} catch (Exception e) {
						PelvaNexLog.e(TAG, "Exception occured.", e);
						mResponseHandler.onError(Constants.ERROR_UNEXPECTED, "");
					}

					dismiss();
				}
				result = true;
			} else {
				result = super.shouldOverrideUrlLoading(view, url);
			}

			return result;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			// Any error reported here ends the dialog with ResponseCode.ERROR_REQUEST (102) and
			// the fixed request-error message.
			mResponseHandler.onError(Constants.ResponseCode.ERROR_REQUEST, Constants.Message.ERROR_REQUEST_MESSAGE);
			dismiss();
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			// Form resubmissions are sent again without asking the user.
			resend.sendToTarget();
		}
	}

}
