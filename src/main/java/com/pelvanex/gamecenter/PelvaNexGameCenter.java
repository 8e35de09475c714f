/*
 * Client for a game-center server that authorizes the player, keeps the returned access token in
 * SharedPreferences named after the client id, and sends its other calls as form POSTs that carry
 * that token. The token comes from AuthDialog's JSON answer or from an activity result's extras.
 * All server calls go through request, which posts from a new thread and hands the raw answer to
 * respond on the main looper. respond maps RES_CODE to onSuccess or onError. Calls other than
 * onActivityResult first invoke the caller's onStart.
 */
package com.pelvanex.gamecenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 게임센터 클라이언트. 인증 토큰은 client id 이름의 SharedPreferences에 ACCESS_TOKEN으로 둔다.
 * 
 */
public final class PelvaNexGameCenter {
	private static final String TAG = "PelvaNexGameCenter";

	/**
	 * For server calls, resultData is the whole response text and resultMessage is its
	 * RES_MESSAGE.
	 */
	public interface AfResponseHandler {
		void onStart();

		void onSuccess(int resultCode, String resultMessage, String resultData);

		void onError(int errorCode, String errorMessage);
	}

	private Activity mActivity = null;

	private String mClientId = null;

	private String mSecretKey = null;

	private boolean mIsTestMode = false;

	/**
	 * Chosen once in the constructor from isTestMode; every request URL is built on it.
	 */
	private String DOMAIN = null;

	/**
	 * Bound to the main looper, so handler callbacks from request run on the UI thread even though
	 * the HTTP work runs on its own thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public PelvaNexGameCenter(Activity activity, String clientId, String secretKey, boolean isTestMode) {
		mActivity = activity;
		mClientId = clientId;
		mSecretKey = secretKey;
		mIsTestMode = isTestMode;
		if (isTestMode) {
			DOMAIN = Constants.TEST_DOMAIN;
		} else {
			DOMAIN = Constants.BASE_DOMAIN;
		}
	}

	public void setDebugLogEnable(boolean enable) {
		PelvaNexLog.isDebugLogEnable = enable;
	}

	private SharedPreferences getPreferences() {
		return mActivity.getSharedPreferences(mClientId, Context.MODE_PRIVATE);
	}

	/**
	 * commit writes synchronously, so isAuthorized sees the new value at once; an empty string
	 * counts as logged out.
	 */
	private void setAccessToken(String accessToken) {
		getPreferences().edit().putString(Constants.ACCESS_TOKEN, accessToken).commit();
	}

	/**
	 * A missing key defaults to "", so a never-stored token and a cleared one both give false.
	 */
	public boolean isAuthorized() {
		return !TextUtils.isEmpty(getPreferences().getString(Constants.ACCESS_TOKEN, ""));
	}

	public void authorize(Activity activity, final AfResponseHandler handler) {
		handler.onStart();
		// The dialog's own onStart is left empty because the caller's onStart was already invoked
		// just above.
		new AuthDialog(activity, mClientId, mSecretKey, mIsTestMode, new AfResponseHandler() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(int resultCode, String resultMessage, String resultData) {
				try {
					// The token is stored before the caller's onSuccess runs, so isAuthorized is
					// already true inside it. resultData without ACCESS_TOKEN throws JSONException
					// and becomes ERROR_UNEXPECTED with an empty message.
					setAccessToken(new JSONObject(resultData).getString(Constants.ACCESS_TOKEN));
					handler.onSuccess(resultCode, resultMessage, resultData);
				} catch (JSONException e) {
					PelvaNexLog.e(TAG, "JSONException occured.", e);
					handler.onError(Constants.ERROR_UNEXPECTED, "");
				}
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				handler.onError(errorCode, errorMessage);
			}
		}).show();
	}

	/**
	 * The token is cleared only when the server answers OK; on any error it stays stored.
	 */
	public void unAuthorize(final AfResponseHandler handler) {
		request("oauth_logout", new AfResponseHandler() {
			@Override
			public void onStart() {
				handler.onStart();
			}

			@Override
			public void onSuccess(int resultCode, String resultMessage, String resultData) {
				setAccessToken("");
				handler.onSuccess(resultCode, resultMessage, resultData);
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				handler.onError(errorCode, errorMessage);
			}
		});
	}

	/**
	 * Unlike the other calls, this never invokes onStart. Null data means the page was closed
	 * without a result, and a missing RESULT_CODE reads as ERROR_UNEXPECTED, which goes to
	 * onError.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data, AfResponseHandler handler) {
		if (data == null) {
			handler.onError(Constants.ERROR_WEBVIEW_CANCELED, null);
			return;
		}

		int resCode = data.getIntExtra(Constants.RESULT_CODE, Constants.ERROR_UNEXPECTED);
		if (resCode == Constants.ResponseCode.OK) {
			setAccessToken(data.getStringExtra(Constants.ACCESS_TOKEN));
			handler.onSuccess(resCode, null, null);
		} else {
			handler.onError(resCode, data.getStringExtra(Constants.ERROR_MESSAGE));
		}
	}

	public void setClan(Activity activity, AfResponseHandler handler) {
		handler.onStart();
		new SetClanDialog(activity, mClientId, mIsTestMode, handler).show();
	}

	public void getUserInfo(AfResponseHandler handler) {
		request("oauth_user_info", handler);
	}

	public void getClanRanking(int offset, int limit, AfResponseHandler handler) {
		// offset and limit go as decimal text, e.g. 0 and 20 become "0" and "20".
		request("oauth_clan_ranking", handler, "offset", String.valueOf(offset), "limit", String.valueOf(limit));
	}

	public void getTopRanking(int offset, int limit, AfResponseHandler handler) {
		request("oauth_top_ranking", handler, "offset", String.valueOf(offset), "limit", String.valueOf(limit));
	}

	public void sendPaymentInfo(String market, float price, String currency, AfResponseHandler handler) {
		// The float price goes through String.valueOf, so 4.99f is sent as "4.99".
		request("oauth_payment_info", handler, "market", market, "price", String.valueOf(price), "currency", currency);
	}

	public void sendGroupMessage(String message, String type, AfResponseHandler handler) {
		request("oauth_group_message", handler, "message", message, "type", type);
	}

	/**
	 * accesstoken와 params(이름, 값 순서)를 func에 POST한다. 응답은 메인 스레드에서 handler로 전달된다.
	 */
	private void request(final String func, final AfResponseHandler handler, final String... params) {
		handler.onStart();
		// The token is read on the calling thread before the worker starts. When not authorized it
		// is "", which is still sent as an empty accesstoken value.
		final String accessToken = getPreferences().getString(Constants.ACCESS_TOKEN, "");

		new Thread(new Runnable() {
			@Override
			public void run() {
				String response = null;
				try {
					StringBuilder postParams = new StringBuilder("accesstoken=").append(URLEncoder.encode(accessToken, "UTF-8"));
					// params must come as name/value pairs. Names are appended as given and values
					// are URL-encoded. For example, ("offset","0","limit","20") yields
					// accesstoken=…&offset=0&limit=20.
					for (int i = 0; i < params.length; i += 2) {
						postParams.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
					}

					URL url = new URL(Constants.HTTPS + DOMAIN + Constants.INDEX_PHP + Constants.BASE_OAUTH_CONTROLLER + "&func=" + func);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					// setDoOutput makes HttpURLConnection send the body as a POST.
					connection.setDoOutput(true);
					OutputStream out = connection.getOutputStream();
					out.write(postParams.toString().getBytes("UTF-8"));
					out.close();

					StringBuilder body = new StringBuilder();
					BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
					// readLine drops line breaks, so a multi-line body is joined into one line
					// before it is parsed as JSON.
					for (String line; (line = in.readLine()) != null;) {
						body.append(line);
					}
					in.close();
					response = body.toString();
				} catch (IOException e) {
					PelvaNexLog.e(TAG, "IOException occured.", e);
				}

				final String result = response;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						respond(result, handler);
					}
				});
			}
		}).start();
	}

	private void respond(String response, AfResponseHandler handler) {
		try {
			// A null or non-JSON response throws here and is handled by the catch below.
			JSONObject json = new JSONObject(response);
			// A missing RES_CODE throws JSONException, which is also reported as ERROR_REQUEST.
			int resultCode = json.getInt("RES_CODE");

			if (resultCode == Constants.ResponseCode.OK) {
				// optString yields "" when RES_MESSAGE is absent.
				handler.onSuccess(resultCode, json.optString("RES_MESSAGE"), response);
			} else {
				handler.onError(resultCode, json.optString("RES_MESSAGE"));
			}
		} catch (Exception e) {
			PelvaNexLog.e(TAG, "Exception occured.", e);
			handler.onError(Constants.ResponseCode.ERROR_REQUEST, Constants.Message.ERROR_REQUEST_MESSAGE);
		}
	}
}
