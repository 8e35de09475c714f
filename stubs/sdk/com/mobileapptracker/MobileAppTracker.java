/*
 * Unlike the real tracker, no session, action or revenue leaves the device, and init's keys are
 * only printed.
 */
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the MAT tracker (an ad tracking service): it prints each call.
 */
public class MobileAppTracker
{
	private static MobileAppTracker instance = null;

	public static void init(Context context, String advertiserId, String conversionKey)
	{
		System.out.println("MobileAppTracker.init(" + advertiserId + ", " + conversionKey + ")");
		instance = new MobileAppTracker();
	}

	public static MobileAppTracker getInstance()
	{
		return instance;
	}

	public void setReferralSources(Activity activity)
	{
		System.out.println("MobileAppTracker.setReferralSources(" + activity.getClass().getSimpleName() + ")");
	}

	public void setGoogleAdvertisingId(String id, boolean isLimitAdTrackingEnabled)
	{
		System.out.println("MobileAppTracker.setGoogleAdvertisingId(" + id + ", " + isLimitAdTrackingEnabled + ")");
	}

	public void measureSession()
	{
		System.out.println("MobileAppTracker.measureSession");
	}

	public void measureAction(String event)
	{
		System.out.println("MobileAppTracker.measureAction(" + event + ")");
	}

	public void measureAction(String event, double revenue, String currency, String refId)
	{
		System.out.println("MobileAppTracker.measureAction(" + event + ", " + revenue + ", " + currency + ", " + refId + ")");
	}
}
