/*
 * Relaunches ETM_Activity as a first resume and checks that registration is reported, the trackers
 * start, the default reward callback reports success, and pausing ends the session.
 */
package com.elnera.ec.en.androidgp;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppHarness
{
	@Test
	public void launchReportsRegistrationStartsTrackersAndSessions() throws Exception
	{
		// isFirstResume is static and carries over from the harness's own launch. Setting it true
		// through reflection makes this launch run the first-resume work again.
		Field firstResume = ETM_Activity.class.getDeclaredField("isFirstResume");
		firstResume.setAccessible(true);
		firstResume.set(null, true);
		controller = Robolectric.buildActivity(ETM_Activity.class).create().start().resume();
		// This is the last tracker line of the launch, so waiting for it lets the checks below see
		// the whole output.
		waitFor("MobileAppTracker.setGoogleAdvertisingId(");
		String out = printed();
		assertTrue(out.contains("UnitySendMessage GameInfo.onGCMRegistered()"));
		assertTrue(out.contains("Track.start(2106, YOUR_PARTYTRACK_APP_KEY)"));
		assertTrue(out.contains("TnkSession.applicationStarted"));
		assertTrue(out.contains("MobileAppTracker.init(YOUR_MAT_ADVERTISER_ID, YOUR_MAT_CONVERSION_KEY)"));
		assertTrue(out.contains("MobileAppTracker.setReferralSources(ETM_Activity)"));
		// The session, first-experience and activation lines must appear consecutively in this
		// order.
		assertTrue(out.contains("ADBrixManager.startSession\nMobileAppTracker.measureSession\nADBrixManager.firstTimeExperience(startApp)\nAppEventsLogger.activateApp(YOUR_FACEBOOK_APP_ID)"));
		// The reward call's default callback logs success at step 0 with message 1.
		assertTrue(out.contains("I/CPE: [com.elnera.ec.en.androidgp] [DefaultCallback] success: true, step: 0, message: 1"));

		int before = out.length();
		controller.pause();
		assertTrue(printed().substring(before).contains("ADBrixManager.endSession"));
	}
}
