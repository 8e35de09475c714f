/*
 * Bridges game calls to the game center SDK and reports outcomes to Unity through
 * UnityPlayer.UnitySendMessage on the object "PelvaNex". Most operations come in pairs: a
 * lower-case method packs its arguments into a Message tagged with a HandlerCode value and hands
 * it to etm.SendMessage, while the capitalized method of the same name calls the SDK on mCenter
 * directly. Initialize must run before the SDK is used, since mCenter starts null. Sign-in,
 * activity results and clan setup all end in getUserInfo, which either reports the user JSON or
 * sends the user through SetClan first.
 */
package com.elnera.ec.en.androidgp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.pelvanex.gamecenter.PelvaNexGameCenter;
import com.pelvanex.gamecenter.PelvaNexGameCenter.AfResponseHandler;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class AfreecaHelper {
	 
	/**
	 * Passed to the SDK both as its test-mode flag and as its debug-log switch, so this one value
	 * controls both.
	 */
	private static final boolean IS_TEST_MODE								= false;
	
	/**
	 * Shared SDK instance; it stays null until Initialize runs and is replaced on each later call.
	 */
	private static PelvaNexGameCenter mCenter		= null;
	
	private static final String TAG 						= AfreecaHelper.class.getSimpleName();
	/**
	 * Must be set before any method runs: it receives every SendMessage call here and is the
	 * activity passed to the SDK for construction, sign-in and clan setup.
	 */
	public static ETM_Activity etm							= null;
	
	/**
	 * The game id and key travel in the Bundle under "gameId" and "key"; no SDK object is created
	 * here.
	 */
	public static void initialize(String gameid, String key) {
		Message msg = new Message();
		msg.what = HandlerCode.AFREECA_INIT;
		Bundle b = new Bundle();
		b.putString("gameId", gameid);
		b.putString("key", key);
		msg.setData(b);
		etm.SendMessage(msg);
	}
	
	/**
	 * Creates mCenter on the etm activity; calling it again discards the previous instance.
	 */
	public static void Initialize(String gameid, String key) {
		mCenter = new PelvaNexGameCenter(etm, gameid, key, IS_TEST_MODE);
		mCenter.setDebugLogEnable(IS_TEST_MODE);
	}
	
	public static void isAuthorized() {
		Message msg = new Message();
		msg.what = HandlerCode.AFREECA_ISAUTH;
		etm.SendMessage(msg);
	}
	
	/**
	 * A signed-in user goes straight to getUserInfo with the sign-in callback names, so Unity gets
	 * successAuthorize only together with user data; otherwise Unity receives needAuthorized with
	 * an empty payload.
	 */
	public static void IsAuthorized() {
		if (mCenter.isAuthorized()) {
			getUserInfo("successAuthorize", "errorAuthorize");
		}
		else {
			UnityPlayer.UnitySendMessage("PelvaNex", "needAuthorized", "");
		}
	}
	
	public static void authorize() {
		Message msg = new Message();
		msg.what = HandlerCode.AFREECA_AUTH;
		etm.SendMessage(msg);
	}
	
	public static void Authorize() {
		// With no SDK instance the failure is reported at once instead of launching sign-in.
		if (mCenter == null) {
			UnityPlayer.UnitySendMessage("PelvaNex", "errorAuthorize", "");
		}
		else {
			mCenter.authorize(etm, new AfResponseHandler() {
				
				@Override
				public void onStart() {
				}
				
				@Override
				public void onSuccess(int resultCode, String resultMessage, String resultData) {
					// Sign-in success is not reported on its own; Unity learns of it through
					// getUserInfo, which may run clan setup first.
					getUserInfo("successAuthorize", "errorAuthorize");
				}
				
				@Override
				public void onError(int errorCode, String errorMessage) {
					UnityPlayer.UnitySendMessage("PelvaNex", "errorAuthorize", errorMessage == null ? "" : errorMessage);
				}
			});
		}
	}
	
	public static void logout() {
		Message msg = new Message();
		msg.what = HandlerCode.AFREECA_LOGOUT;
		etm.SendMessage(msg);
	}
	
	public static void Logout() {
		if (mCenter == null) {
			UnityPlayer.UnitySendMessage("PelvaNex", "errorLogout", "");
		}
		else if (!mCenter.isAuthorized()) {
			UnityPlayer.UnitySendMessage("PelvaNex", "successLogout", "");
		}
		else {
			mCenter.unAuthorize(new AfResponseHandler() {
				
				@Override
				public void onStart() {
				}
				
				@Override
				public void onSuccess(int resultCode, String resultMessage, String resultData) {
					UnityPlayer.UnitySendMessage("PelvaNex", "successLogout", "");
				}
				
				@Override
				public void onError(int errorCode, String errorMessage) {
					UnityPlayer.UnitySendMessage("PelvaNex", "errorLogout", errorMessage == null ? "" : errorMessage);
				}
			});
		}
	}
	
	public static void handleActivityResult(int requestCode, int resultCode, Intent _data) {
		// Forwards an activity result to the SDK; a success is handled like a completed sign-in,
		// fetching user info and reporting successAuthorize or errorAuthorize.
		mCenter.onActivityResult(requestCode, resultCode, _data, new AfResponseHandler() {
			
			@Override
			public void onStart() {
			}
			
			@Override
			public void onSuccess(int resultCode, String resultMessage, String resultData) {
				getUserInfo("successAuthorize", "errorAuthorize");
			}
			
			@Override
			public void onError(int errorCode, String errorMessage) {
				UnityPlayer.UnitySendMessage("PelvaNex", "errorAuthorize", errorMessage == null ? "" : errorMessage);
			}
		});
	}
	
	/**
	 * Fetches the current user and sends the raw JSON to Unity under resultMethod, or routes to
	 * SetClan when the user has no clan; the callback names are parameters so the same chain
	 * serves sign-in and clan setup.
	 */
	private static void getUserInfo(final String resultMethod, final String errorMethod) {
		mCenter.getUserInfo(new AfResponseHandler() {
			
			@Override
			public void onStart() {
			}
			
			@Override
			public void onSuccess(int resultCode, final String resultMessage, final String resultData) {
				if (resultData != null) {
					try {
						JSONObject resultObject = new JSONObject(resultData);
						String clanId = "";
						// Missing keys stay as empty strings, so an absent field and an empty one
						// both lead to SetClan.
						if (resultObject.has("CLAN_ID"))
							clanId = resultObject.getString("CLAN_ID");
						String clanName = "";
						if (resultObject.has("CLAN_NAME"))
							clanName = resultObject.getString("CLAN_NAME");
						// Example: resultData {"CLAN_ID":"7"} leaves clanName empty, so SetClan
						// runs and resultMethod is not sent until a later getUserInfo finds both
						// fields.
						if (clanId.isEmpty() || clanName.isEmpty()) {
							SetClan(resultMethod, errorMethod);
							return;
						}				
					} catch (JSONException e) {
						UnityPlayer.UnitySendMessage("PelvaNex", errorMethod, "");
						return;
					}
					// Sent only when both clan fields are non-empty; the payload is the SDK string
					// unchanged, not the parsed object.
					UnityPlayer.UnitySendMessage("PelvaNex", resultMethod, resultData);
				}
				else {
					UnityPlayer.UnitySendMessage("PelvaNex", errorMethod, "");
				}				
			}
			
			@Override
			public void onError(int errorCode, String errorMessage) {
				// Error code 800 is treated like a missing clan and starts clan setup; every other
				// code goes to errorMethod.
				if (errorCode == 800) {
					SetClan(resultMethod, errorMethod);
				}
				else {
					UnityPlayer.UnitySendMessage("PelvaNex", errorMethod, errorMessage == null ? "" : errorMessage);
				}
			}
		});
	}
	
	public static void getClanRanking(int offset, int limit) {
		Message msg = new Message();
		msg.what = HandlerCode.AFREECA_GETCLANRANKING;
		// Offset and limit ride in arg1 and arg2, so no Bundle is needed.
		msg.arg1 = offset;
		msg.arg2 = limit;
		etm.SendMessage(msg);
	}
	
	public static void GetClanRanking(int offset, int limit) {
		mCenter.getClanRanking(offset, limit, new AfResponseHandler() {
			
			@Override
			public void onStart() {
			}
			
			@Override
			public void onSuccess(int resultCode, String resultMessage, final String resultData) {
				// A null payload from a successful call is reported as errorClanRanking with an
				// empty message.
				if (resultData != null) {
					UnityPlayer.UnitySendMessage("PelvaNex", "resultClanRanking", resultData);
				}
				else {
					UnityPlayer.UnitySendMessage("PelvaNex", "errorClanRanking", "");
				}
			}
			
			@Override
			public void onError(int errorCode, String errorMessage) {
				UnityPlayer.UnitySendMessage("PelvaNex", "errorClanRanking", errorMessage == null ? "" : errorMessage);
			}
		});
	}
	
	public static void getTopRanking(int offset, int limit) {
		Message msg = new Message();
		msg.what = HandlerCode.AFREECA_GETTOPRANKING;
		msg.arg1 = offset;
		msg.arg2 = limit;
		etm.SendMessage(msg);
	}
	
	public static void GetTopRanking(int offset, int limit) {
		mCenter.getTopRanking(offset, limit, new AfResponseHandler() {
			
			@Override
			public void onStart() {
			}
			
			@Override
			public void onSuccess(int resultCode, String resultMessage, final String resultData) {
				if (resultData != null) {
					UnityPlayer.UnitySendMessage("PelvaNex", "resultTopRanking", resultData);
				}
				else {
					UnityPlayer.UnitySendMessage("PelvaNex", "errorTopRanking", "");
				}
			}
			
			@Override
			public void onError(int errorCode, String errorMessage) {
				UnityPlayer.UnitySendMessage("PelvaNex", "errorTopRanking", errorMessage == null ? "" : errorMessage);
			}
		});
	}
	
	public static void setClan() {
		Message msg = new Message();
		msg.what = HandlerCode.AFREECA_SETCLAN;
		etm.SendMessage(msg);
	}
	
	public static void SetClan() {
		// After clan setup succeeds, user info is fetched again and reported as successSetClan or
		// errorSetClan.
		mCenter.setClan(etm, new AfResponseHandler() {
			
			@Override
			public void onStart() {
			}
			
			@Override
			public void onSuccess(int resultCode, String resultMessage, String resultData) {
				getUserInfo("successSetClan", "errorSetClan");
			}
			
			@Override
			public void onError(int errorCode, String errorMessage) {
				UnityPlayer.UnitySendMessage("PelvaNex", "errorSetClan", errorMessage == null ? "" : errorMessage);				
			}
		});
	}
	
	/**
	 * Variant used from getUserInfo: it keeps the caller's callback names, and a clan-setup
	 * failure restarts sign-in through Authorize instead of reporting an error.
	 */
	public static void SetClan(final String resultMethod, final String errorMethod) {
		mCenter.setClan(etm, new AfResponseHandler() {
			
			@Override
			public void onStart() {
			}
			
			@Override
			public void onSuccess(int resultCode, String resultMessage, String resultData) {
				getUserInfo(resultMethod, errorMethod);
			}
			
			@Override
			public void onError(int errorCode, String errorMessage) {
				// Authorize ends back in getUserInfo, so a failed clan setup leads through sign-in
				// and a fresh user-info check.
				Authorize();
			}
		});
	}
	
	public static void sendPaymentInfo(String marketType, float price, String currency) {
		Message msg = new Message();
		msg.what = HandlerCode.AFREECA_SENDPAYMENTINFO;
		Bundle b = new Bundle();
		b.putString("marketType", marketType);
		// The price is stored as a float under "price".
		b.putFloat("price", price);
		b.putString("currency", currency);
		msg.setData(b);
		etm.SendMessage(msg);
	}
	
	public static void SendPaymentInfo(String marketType, float price, String currency) {
		// Both callbacks are empty, so no payment outcome reaches Unity.
		mCenter.sendPaymentInfo(marketType, price, currency, new AfResponseHandler() {
			
			@Override
			public void onStart() {
			}
			
			@Override
			public void onSuccess(int resultCode, String resultMessage, String resultData) {
			}
			
			@Override
			public void onError(int errorCode, String errorMessage) {
			}
		});
	}
	
	public static void sendGroupMessage(String message, String type) {
		Message msg = new Message();
		msg.what = HandlerCode.AFREECA_GROUP_MESSAGE;
		Bundle b = new Bundle();
		b.putString("message", message);
		b.putString("type", type);
		msg.setData(b);
		etm.SendMessage(msg);
	}
	
	public static void SendGroupMessage(String message, String type) {
		// The type string is handed to the SDK unchanged; the result goes to Unity as
		// successSendGroupMessage or errorSendGroupMessage.
		mCenter.sendGroupMessage(message, type, new AfResponseHandler() {

			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(int resultCode, String resultMessage, String resultData) {
				UnityPlayer.UnitySendMessage("PelvaNex", "successSendGroupMessage", "");
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				UnityPlayer.UnitySendMessage("PelvaNex", "errorSendGroupMessage", errorMessage == null ? "" : errorMessage);
			}
		});
	}
}
