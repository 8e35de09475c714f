package com.elnera.ec.en.androidgp;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppHarness
{
	@Test
	public void firstLaunchReportsEmptyRegistrationAndStartsTrackers() throws Exception
	{
		waitFor("MobileAppTracker.setGoogleAdvertisingId(");
		String out = printed();
		assertTrue(out.contains("UnitySendMessage GameInfo.onGCMRegistered()"));
		assertTrue(out.contains("Track.start(2106, YOUR_PARTYTRACK_APP_KEY)"));
		assertTrue(out.contains("TnkSession.applicationStarted"));
		assertTrue(out.contains("MobileAppTracker.init(YOUR_MAT_ADVERTISER_ID, YOUR_MAT_CONVERSION_KEY)"));
		assertTrue(out.contains("MobileAppTracker.setReferralSources(ETM_Activity)"));
		assertTrue(out.contains("ADBrixManager.startSession"));
		assertTrue(out.contains("MobileAppTracker.measureSession"));
		assertTrue(out.contains("AppEventsLogger.activateApp(YOUR_FACEBOOK_APP_ID)"));
	}
}
