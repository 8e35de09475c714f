/*
 * Error logging that writes through android.util.Log only while isDebugLogEnable is true; the flag
 * starts false.
 */
package com.pelvanex.gamecenter;

import android.util.Log;

/**
 * 게임센터 로그. PelvaNexGameCenter.setDebugLogEnable(true) 동안만 남긴다.
 * 
 */
public final class PelvaNexLog {
	static boolean isDebugLogEnable = false;

	private PelvaNexLog() {
		
	}

	public static void e(String tag, String message, Throwable t) {
		if (isDebugLogEnable) {
			Log.e(tag, message, t);
		}
	}
}
