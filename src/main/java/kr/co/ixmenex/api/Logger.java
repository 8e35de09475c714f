package kr.co.ixmenex.api;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Logs through android.util.Log, each message marked with the app's package.
 */
final class Logger
{
	private static String app = "";

	static void init(Context context)
	{
		app = "[" + context.getPackageName() + "] ";
	}

	static void debug(String tag, String message)
	{
		Log.d(tag, app + message);
	}

	static void info(String tag, String message)
	{
		Log.i(tag, app + message);
	}

	static void warn(String tag, String message)
	{
		Log.w(tag, app + message);
	}

	static void error(String tag, String message, Throwable t)
	{
		Log.e(tag, app + message, t);
	}

	/**
	 * level 0 is debug, 1 info, 2 warn and 3 error.
	 */
	static void logMap(int level, String tag, Map<String, String> map)
	{
		Log.println(Log.DEBUG + level, tag, app + map);
	}
}
