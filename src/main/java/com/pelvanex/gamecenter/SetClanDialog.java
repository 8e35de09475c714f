/*
 * Shows the clan-setting page in a WebView and reports its outcome through the shared response
 * handler. onCreate installs a client that watches for the set-clan scheme URL and native dialogs
 * for page alerts and confirms, then POSTs the access token stored under the client id to the
 * clan-change URL. When the page goes to the scheme URL, its result and optional message
 * parameters become onSuccess for 200 or onError otherwise, and the dialog closes; other URLs,
 * including the error scheme, go to the base client.
 */
package com.pelvanex.gamecenter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import org.apache.http.util.EncodingUtils;

/**
 * 클랜 설정 폼을 표시한다.
 * 
 */
public final class SetClanDialog extends BaseWebViewDialog {
	private static final String TAG = "SetClanDialog";

	private String mClientId = null;

	/**
	 * Query suffix added after the controller to choose the clan-change function.
	 */
	private String FUNCTION = "&func=oauth_clan_change&dir=sdk";
	
	public SetClanDialog(Context context, String clientId, boolean isTestMode, PelvaNexGameCenter.AfResponseHandler responseHandler) {
		super(context, responseHandler, isTestMode);
		mClientId = clientId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mWebView.setWebViewClient(new BaseWebViewClient() {

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean result = false;
				
				if (url.startsWith(Constants.CUSTOM_SCHEME_REQUEST_SET_CLAN)) {
					HashMap<String, String> urlParams = splitUrl(url);

					if (urlParams.containsKey("result")) {
						try {
							int resCode = Integer.valueOf(urlParams.get("result"));
							
							if (Constants.ResponseCode.OK == resCode) {
								// The message is URL-decoded as UTF-8, so %20 and + become spaces;
								// with no message parameter it is null.
								String message = urlParams.containsKey("message") ? URLDecoder.decode(urlParams.get("message"), "UTF-8") : null;
								mResponseHandler.onSuccess(resCode, message, null);
							} else {
								String message = urlParams.containsKey("message") ? URLDecoder.decode(urlParams.get("message"), "UTF-8") : null;
								mResponseHandler.onError(resCode, message);
							}
						} catch (NumberFormatException e) {
							// A non-numeric result reports ERROR_UNEXPECTED with an empty message,
							// and the dialog is still closed below.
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
			
			// Both page callbacks only delegate, so the base client's progress dialog handling
			// stays as it is.
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
			
		});

		// Alerts and confirms become native dialogs that need a button press, so each JsResult is
		// completed; there is no popup window handling here.
		mWebView.setWebChromeClient(new WebChromeClient() {
			@SuppressLint("NewApi")
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setMessage(message);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				});
				builder.setCancelable(false);
				builder.create().show();
				return true;
			}

			@SuppressLint("NewApi")
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setMessage(message);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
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
		
		String setClanUrl = Constants.HTTPS + DOMAIN + Constants.INDEX_PHP + OAUTH_CONTROLLER + FUNCTION;
		StringBuffer postParams = new StringBuffer();
		
		// The token is read from the SharedPreferences file named after the client id; if none is
		// stored, an empty token is sent.
		String access_token = getContext().getSharedPreferences(mClientId, Context.MODE_PRIVATE).getString(Constants.ACCESS_TOKEN, "");
		postParams.append("accesstoken=").append(access_token);
		
		// The body, accesstoken=<token>, is encoded as UTF-8 bytes and sent as a POST that loads
		// the clan page.
		mWebView.postUrl(setClanUrl, EncodingUtils.getBytes(postParams.toString(), "UTF-8"));
	}
	
}
