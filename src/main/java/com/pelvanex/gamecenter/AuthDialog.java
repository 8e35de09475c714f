/*
 * Shows a login page in a WebView and turns the token page's body into a callback on the shared
 * response handler. onCreate clears cookies, installs a JavaScript bridge, a WebView client and a
 * chrome client, then POSTs the client id and secret key to the login URL. When a page that
 * isTokenPage accepts finishes loading, the view is hidden and a javascript: URL hands the body
 * HTML to HtmlReader.readBody, which parses it as JSON, reports success or error, and dismisses.
 * Pages that open new windows get a child WebView stacked over the main one; isPopupWebWindow and
 * mChildView track it, and the back key, alerts and a password-change scheme URL remove it.
 */
package com.pelvanex.gamecenter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 로그인 인증 폼을 표시한다.
 * 
 */
public final class AuthDialog extends BaseWebViewDialog {

	private static final String TAG = "AuthDialog";

	private String mClientId = null;

	private String mSecretKey = null;

	private WebView mChildView = null;

	/**
	 * True while a child WebView created by onCreateWindow is attached; each path in this class
	 * that detaches mChildView sets it back to false.
	 */
	private boolean isPopupWebWindow = false;

	/**
	 * Written on the UI thread when the token page finishes, then read and cleared by readBody,
	 * which WebView runs on its JavaScript bridge thread; volatile makes the UI-thread write
	 * visible there.
	 */
	private volatile boolean mTokenPageLoaded = false;

	public AuthDialog(Context context, String clientId, String secretKey, boolean isTestMode, PelvaNexGameCenter.AfResponseHandler responseHandler) {
		super(context, responseHandler, isTestMode);

		mClientId = clientId;
		mSecretKey = secretKey;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The sync manager must exist before getInstance is called here and in dismiss; removing
		// all cookies means each login starts with no earlier session.
		CookieSyncManager.createInstance(getContext());

		CookieManager.getInstance().removeAllCookie();
		CookieSyncManager.getInstance().startSync();

		// Registers the bridge under the name HTMLOUT, which the javascript: URL in onPageFinished
		// calls as window.HTMLOUT.readBody.
		mWebView.addJavascriptInterface(new HtmlReader(), "HTMLOUT");

		mWebView.setWebViewClient(new BaseWebViewClient() {

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean result = false;

				// The password-change success URL only closes the popup: the child stops loading
				// and is detached, and returning true keeps WebView from loading the custom
				// scheme. Every other URL goes to the base client, which handles the error scheme.
				if (isPopupWebWindow && TextUtils.equals(url, Constants.CUSTOM_SCHEME_CHANGE_PW_SUCCES)) {
					mChildView.stopLoading();

					if (isPopupWebWindow) {
						((ViewManager) mChildView.getParent()).removeView(mChildView);
					}
					isPopupWebWindow = false;
					result = true;
				} else {
					result = super.shouldOverrideUrlLoading(view, url);
				}

				return result;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				// Clearing the flag at every page start makes a late readBody call from an earlier
				// page return early.
				mTokenPageLoaded = false;

				// The token page is hidden so its raw JSON body is not shown to the user.
				if (isTokenPage(url)) {
					mWebView.setVisibility(View.INVISIBLE);
				} else if (url.startsWith(Constants.CUSTOM_SCHEME_REQUEST_CANCEL)) {
					dismiss();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				if (isTokenPage(url)) {
					mTokenPageLoaded = true;
					// Injects a script that passes the body's innerHTML to HtmlReader.readBody;
					// the flag set just before lets that call through once.
					mWebView.loadUrl("javascript:window.HTMLOUT.readBody(document.body.innerHTML);");
				} else if (url.startsWith(Constants.CUSTOM_SCHEME_REQUEST_CANCEL)) {
					dismiss();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

		});

		// Alerts and confirms become native dialogs that cannot be cancelled, so the page waits
		// until a button completes its JsResult.
		mWebView.setWebChromeClient(new WebChromeClient() {

			@SuppressLint("NewApi")
			@Override
			public boolean onJsAlert(WebView view, final String url, String message, final JsResult result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setMessage(message);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();

						// Once the user acknowledges a message from the find id/password function
						// on the OAuth controller, the popup window is closed.
						if (url.contains(DOMAIN) && url.contains(OAUTH_CONTROLLER) && url.contains("func=find_id_pwd")) {
							if (isPopupWebWindow) {
								((ViewManager) mChildView.getParent()).removeView(mChildView);
							}
							isPopupWebWindow = false;
						}
					}
				});

				builder.setCancelable(false);
				builder.create().show();

				return true;
			}

			@SuppressLint("NewApi")
			@Override
			public boolean onJsConfirm(WebView view, final String url, String message, final JsResult result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setMessage(message);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();

						if (url.contains(DOMAIN) && url.contains(OAUTH_CONTROLLER) && url.contains("func=find_id_pwd")) {
							if (isPopupWebWindow) {
								((ViewManager) mChildView.getParent()).removeView(mChildView);
							}
							isPopupWebWindow = false;
						}
					}
				});

				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel completes the confirm as false and leaves any popup in place.
						result.cancel();
					}
				});

				builder.setCancelable(false);
				builder.create().show();

				return true;
			}

			@SuppressLint("NewApi")
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				// Handles window.open style requests, allowed by the base class's multiple-window
				// setting, by adding a full-size child WebView over the main one with its own
				// chrome client and a base client.
				isPopupWebWindow = true;
				mChildView = new WebView(getContext());

				addContentView(mChildView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				mChildView.getSettings().setJavaScriptEnabled(true);
				mChildView.getSettings().setUseWideViewPort(true);
				mChildView.setInitialScale(100);

				mChildView.setWebChromeClient(new WebChromeClient() {
					@SuppressLint("NewApi")
					public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setMessage(message);
						builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The alert is completed with cancel, and the popup is removed
								// only while the shared progress dialog is showing, which the base
								// client keeps up between a page's start and finish.
								result.cancel();

								if (mProgressDialog.isShowing()) {
									if (isPopupWebWindow) {
										((ViewManager) mChildView.getParent()).removeView(mChildView);
									}
									isPopupWebWindow = false;
								}
							}
						});
						builder.setCancelable(false);
						builder.create().show();
						return true;
					}

					@SuppressLint("NewApi")
					public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setMessage(message);
						builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();

								if (mProgressDialog.isShowing()) {
									if (isPopupWebWindow) {
										((ViewManager) mChildView.getParent()).removeView(mChildView);
									}
									isPopupWebWindow = false;
								}
							}
						});
						builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.cancel();
							}
						});
						builder.setCancelable(false);
						builder.create().show();
						return true;
					}
				});
				mChildView.setWebViewClient(new BaseWebViewClient());

				// Passing the child view back through the transport message lets WebView load the
				// requested page into it; returning true reports that the window was created.
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(mChildView);
				resultMsg.sendToTarget();
				return true;
			}
		});

		String authUrl = Constants.HTTPS + DOMAIN + Constants.INDEX_PHP + OAUTH_CONTROLLER + "&func=oauth_login&dir=sdk";
		StringBuffer postParams = new StringBuffer();
		postParams.append("client_id=").append(mClientId);
		postParams.append("&client_secret=").append(mSecretKey);
		// The form body is encoded as UTF-8 bytes and sent as a POST, which loads the login page.
		mWebView.postUrl(authUrl, EncodingUtils.getBytes(postParams.toString(), "UTF-8"));

	}

	@Override
	public void dismiss() {
		// Stops the cookie sync started in onCreate before the base dismiss clears the WebView.
		CookieSyncManager.getInstance().stopSync();

		super.dismiss();
	}

	@SuppressLint("NewApi")
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// While a popup is open, back goes back inside the child view and, once its history is
		// empty, detaches it; the event is consumed either way and the main page stays put.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && isPopupWebWindow) {
			if(mChildView.canGoBack()) {
				mChildView.goBack();
				result = true;
			} else {
				((ViewManager) mChildView.getParent()).removeView(mChildView);
				isPopupWebWindow = false;
				result = true;
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Matches the token page over http or https on the current DOMAIN with the OAuth controller
	 * and func=oauth_request_token; a null url never matches.
	 */
	private boolean isTokenPage(String url) {
		return url != null
				&& (url.startsWith(Constants.HTTPS + DOMAIN) || url.startsWith(Constants.HTTP + DOMAIN))
				&& url.contains(OAUTH_CONTROLLER) && url.contains("func=oauth_request_token");
	}

	class HtmlReader {
		@JavascriptInterface
		public void readBody(String html) {
			// Returns unless the token page has just finished; clearing the flag first turns
			// repeated calls for the same load into no-ops.
			if (!mTokenPageLoaded) {
				return;
			}
			mTokenPageLoaded = false;

			try {
				// The body must be a JSON object with an integer RES_CODE: 200 passes the whole
				// body to onSuccess, any other code goes to onError with no message, and
				// unparsable text or a missing key gives ERROR_UNEXPECTED (10001).
				JSONObject json = new JSONObject(html);
				int resultCode = json.getInt("RES_CODE");

				if (resultCode == Constants.ResponseCode.OK) {
					mResponseHandler.onSuccess(resultCode, null, html);
				} else {
					mResponseHandler.onError(resultCode, null);
				}
			} catch (JSONException e) {
				PelvaNexLog.e(TAG, "JSONException occured.", e);
				mResponseHandler.onError(Constants.ERROR_UNEXPECTED, "");
			}

			// Reached after success, error or a parse failure, so a read of the token page always
			// closes the dialog.
			dismiss();
		}
	}

}
