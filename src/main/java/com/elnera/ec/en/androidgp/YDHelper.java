/*
 * Static bridge called from Unity. Most methods wrap a HandlerCode value, plus a URL or JSON
 * string in obj, in a Message and post it through ETM_Activity.SendMessage. The clipboard, Android
 * ID, reboot and KakaoLink methods work on etm directly, on the caller's thread. Each method reads
 * etm, which ETM_Activity.onCreate sets; with no exception handling, calls before that throw
 * NullPointerException.
 */
package com.elnera.ec.en.androidgp;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.google.android.kakaolink.KakaoLink;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/********************************************************************
 *	간단한 상호작용 담당
 ********************************************************************/
public class YDHelper
{

	//< Log
	private static final String TAG = "YDHelper";
	private static final boolean IS_TEST_MODE = false;

	//< Activity
	public static ETM_Activity etm = null;

	/**
	 *	광고 배너 실행
	 */
	public static void StartBanner_Type1()
	{
		Message msg = new Message();
		msg.what = HandlerCode.START_BANNER_TYPE1;
		etm.SendMessage(msg);
	}

	public static void StartBanner_Type2()
	{
		Message msg = new Message();
		msg.what = HandlerCode.START_BANNER_TYPE2;
		etm.SendMessage(msg);
	}

	/**
	 * The URL travels in msg.obj; the handler casts it back to String and opens it in CSCenter.
	 */
	public static void openWeb(String url)
	{
		Message msg = new Message();
		msg.what = HandlerCode.OPENWEB;
		msg.obj = url;
		etm.SendMessage(msg);
	}

	public static void OpneMarket()
	{
		Message msg = new Message();
		msg.what = HandlerCode.OPENMARKET;
		etm.SendMessage(msg);
	}
	
	public static void MAT_CompleteTuto() {
		System.out.println("YDHelper MAT_CompleteTuto");
		Message msg = new Message();
		msg.what = HandlerCode.MAT_COMPLTE_TUTO;
		etm.SendMessage(msg);
	}

	public static void MAT_CompleteField() 
	{
		System.out.println("YDHelper MAT_CompleteField");
		Message msg = new Message();
		msg.what = HandlerCode.MAT_COMPLTE_FEILD;
		etm.SendMessage(msg);

	}
	public static void MAT_InvateFBFriend() 
	{
		System.out.println("YDHelper MAT_InvateFBFriend");
		Message msg = new Message();
		msg.what = HandlerCode.MAT_INVATE_FB_FRIEND;
		etm.SendMessage(msg);
	}
	/**
	 * jsonData is passed on unparsed; parsing and its errors are handled in ETM_Activity.MAT_Iap
	 * on the handler's thread.
	 */
	public static void MAT_Iap(String jsonData) {
		System.out.println("DiCE ydHelper MAT_Iap >>"+jsonData);
		Message msg = new Message();
		msg.what = HandlerCode.MAT_IAP;
		msg.obj = jsonData;
		etm.SendMessage(msg);

	}


	//< Clip Board

	public static String GetStringFromClipboard()
	{
		// Calls the activity directly instead of through the handler.
		return etm.GetStringfromClipboard();
	}

	public static void SetStringFromClipboard(String s)
	{
		etm.SetStringFromClipboard(s);
	}

	/**
	 * Any exception, including a NullPointerException from a null etm, gives "" instead of
	 * reaching the caller.
	 */
	public static String GetAndroidID()
	{
		String strDevId = "";
		
		try
		{
			strDevId = Settings.Secure.getString(etm.getContentResolver(), Settings.Secure.ANDROID_ID);
	    }
		catch(Exception e)
		{
			strDevId = "";
	    }

		return strDevId;
	}

	//< 종료 배너 광고 보여주기
	public static void ShowExitBanner()
	{
		Message msg = new Message();
		msg.what = HandlerCode.START_BANNER_EXIT;
		etm.SendMessage(msg);
	}

	public static void UpateBanner()
	{
		Message msg = new Message();
		msg.what = HandlerCode.UPDATE_BANNER;
		etm.SendMessage(msg);
	}
	
	public static void Reboot()
	{
		// Relaunches through the package's launch intent; FLAG_ACTIVITY_CLEAR_TOP clears any
		// activities above an existing instance of that activity.
		Intent i = etm.getBaseContext().getPackageManager()
					 .getLaunchIntentForPackage(etm.getBaseContext().getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		etm.startActivity(i);
	}

	public static void SendAppLink_U(String MessageANDCode, String InstallURL, String ExcuteURL)
	{
		// KakaoLink is built from UnityPlayer.currentActivity, while package data and the store
		// fallback use etm.
		KakaoLink kakaoLink = KakaoLink.getLink(UnityPlayer.currentActivity);
		// 이렇게 하면 카카오링크 사용 가능한지 체크
		if(!kakaoLink.isAvailableIntent())
		{

			// When the link intent cannot be handled, this opens a store page instead of sending
			// the link.
			Intent marketLaunch = new Intent(Intent.ACTION_VIEW);		
			marketLaunch.setData(Uri.parse("market://details?id=com.kakao.talk"));
			etm.startActivity(marketLaunch);

		}
		else
		{ 
		    try // 카카오 링크가 사용 가능하다면
		    {
		    	// Packs the install and execute URLs into a one-entry metadata list.
		    	ArrayList<Map<String, String>> metaList = MakeArrayList(InstallURL, ExcuteURL);		// 설치 URL, 실행 URL 정보

		    	kakaoLink.openKakaoAppLink(UnityPlayer.currentActivity, 
		   				"ecol", 
						MessageANDCode, 
		   				etm.getPackageName(),
		   				etm.getPackageManager().getPackageInfo(etm.getPackageName(), 0).versionName,
		   				etm.getResources().getString(R.string.app_name),
		   				"UTF-8",
		   				metaList);		    				    
		    }
		    catch(Exception e) 
		    {
		      // Any failure, such as a NameNotFoundException from getPackageInfo, is only logged,
		      // and no link is sent.
		      e.printStackTrace();
		      Log.d(TAG, String.valueOf(e.getMessage())); // 지금 발생한 문제를 Log 에서 기록한다.
		    }
		}
	}
	
	
	/**
	 * Builds one Hashtable with os=android, devicetype=phone and the two URLs. Hashtable rejects
	 * null values, so a null URL throws NullPointerException, which SendAppLink_U catches.
	 */
	private static ArrayList<Map<String, String>> MakeArrayList(String InstallURL, String ExcuteURL)
	{
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Map<String, String> map = new Hashtable<String, String>();
		
		map.put("os", "android");
		map.put("devicetype", "phone");
		map.put("installurl", InstallURL);
		map.put("excuteurl", ExcuteURL);
		
        list.add(map);

		return list;
	}
}
