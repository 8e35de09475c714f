/*
 * Forwards game events to two tracking SDKs, ADBrixManager and Track. Each capitalized method
 * packs the event into a Message tagged with a HandlerCode value for etm.SendMessage, while the
 * lower-case method of the same name makes the SDK calls; EndSessionImmediate calls the SDK
 * directly without a message.
 */
package com.elnera.ec.en.androidgp;

import android.os.Bundle;
import android.os.Message;

import com.igaworks.adbrixtracersdk.interfaces.ADBrixManager;

import it.partytrack.sdk.Track;

public class CPIHelper {
	public static final boolean IS_TEST_MODE	= false;
	
	public static final String TAG 				= "TRACER_CPI";
	/**
	 * Must be set before any call; it receives the messages and is passed to
	 * ADBrixManager.startSession.
	 */
	public static ETM_Activity etm				= null;
	
	public static void FirstTimeExperience(String event) {
		Message msg = new Message();
		msg.what = HandlerCode.CPI_FIRST_TIME_EXP;
		Bundle b = new Bundle();
		// The event name travels under "action" in every message this class builds.
		b.putString("action", event);
		msg.setData(b);
		etm.SendMessage(msg);
	}
	
	public static void firstTimeExperience(String event) {
		ADBrixManager.firstTimeExperience(event);
	}
	
	public static void Retention(String event) {
		Message msg = new Message();
		msg.what = HandlerCode.CPI_RETENTION;
		Bundle b = new Bundle();
		b.putString("action", event);
		msg.setData(b);
		etm.SendMessage(msg);
	}

	public static void retention(String event) {
		ADBrixManager.retention(event);
		
		// Only these two exact names also go to etm.RunActionCPI; the suffixed variants do not.
		if(event.equals("heroLv5") || event.equals("tutorialComplete")){
        	etm.RunActionCPI(event);
		}
		
		// Each block below matches at most one name and no name appears in two blocks, so one
		// event sends at most one Track.event.
		if(event.equals("MakeNick")){
			Track.event(12030);
		}
		else if(event.equals("MakeNick_Afreeca")){
			Track.event(12028);
		}
		else if(event.equals("MakeNick_Google")){
			Track.event(12027);
		}
		
		if(event.equals("heroLv5")){
			Track.event(12033);
		}
		else if(event.equals("heroLv5_Afreeca")){
			Track.event(12032);
		}
		else if(event.equals("heroLv5_Google")){
			Track.event(12031);
		}
		
		if(event.equals("heroLv10")){
			Track.event(12034);
		}
		else if(event.equals("heroLv10_Afreeca")){
			Track.event(12035);
		}
		else if(event.equals("heroLv10_Google")){
			Track.event(12036);
		}
		
		if(event.equals("tutorialComplete")){
			Track.event(12040);
		}
		else if(event.equals("tutorialComplete_Afreeca")){
			Track.event(12038);
		}
		else if(event.equals("tutorialComplete_Google")){
			Track.event(12037);
		}
	}

	public static void Buy(String event) {
		Message msg = new Message();
		msg.what = HandlerCode.CPI_BUY;
		Bundle b = new Bundle();
		b.putString("action", event);
		msg.setData(b);
		etm.SendMessage(msg);
	}
	
	public static void buy(String event) {
		ADBrixManager.buy(event);
		
        // Example: event "abcdefg3300" gives amount 3300 and Track.payment("star_3300", 3300,
        // "KRW", 1); an event shorter than 7 characters throws StringIndexOutOfBoundsException and
        // a non-numeric tail throws NumberFormatException.
        int amount = Integer.parseInt(event.substring(7));  // event의 앞 7글자 뒤가 가격
        Track.payment("star_"+amount, amount,"KRW",1);
	}
	
	public static void StartSession() {
		Message msg = new Message();
		msg.what = HandlerCode.CPI_START_SESSION;
		etm.SendMessage(msg);
	}
	
	public static void startSession() {
		ADBrixManager.startSession(etm);
	}
	
	public static void EndSession() {
		Message msg = new Message();
		msg.what = HandlerCode.CPI_END_SESSION;
		etm.SendMessage(msg);
	}
	
	/**
	 * Ends the session on the calling thread instead of posting CPI_END_SESSION.
	 */
	public static void EndSessionImmediate() {
		ADBrixManager.endSession();
	}

	public static void endSession() {
		ADBrixManager.endSession();
	}
}
