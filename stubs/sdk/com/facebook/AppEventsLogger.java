package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's event logger (an analytics service): it prints each event.
 */
public class AppEventsLogger
{
	public static void activateApp(Context context, String applicationId)
	{
		System.out.println("AppEventsLogger.activateApp(" + applicationId + ")");
	}

	public static AppEventsLogger newLogger(Context context)
	{
		return new AppEventsLogger();
	}

	public void logEvent(String eventName)
	{
		System.out.println("AppEventsLogger.logEvent(" + eventName + ")");
	}
}
