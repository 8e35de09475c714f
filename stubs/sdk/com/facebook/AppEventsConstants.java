package com.facebook;

/**
 * Stand-in for the Facebook SDK's event names (an analytics service).
 */
public class AppEventsConstants
{
	public static final String EVENT_NAME_COMPLETED_TUTORIAL = "fb_mobile_tutorial_completion";
	public static final String EVENT_NAME_ACHIEVED_LEVEL = "fb_mobile_level_achieved";
	public static final String EVENT_NAME_PURCHASED = "fb_mobile_purchase";
}
