/*
 * Checks that CPIHelper turns retention, purchase and session calls into event-id, tracker and
 * reward lines in the printed output. Milestone retentions also start the reward flow.
 */
package com.elnera.ec.en.androidgp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CPIHelperTest extends AppHarness
{
	@Test
	public void retentionSendsEventIdsAndRunsCpiForMilestones() throws Exception
	{
		CPIHelper.Retention("MakeNick_Google");
		waitFor("Track.event(12027)");
		assertTrue(printed().contains("ADBrixManager.retention(MakeNick_Google)"));
		// An ordinary retention reports only its event id and tracker call, without the run step
		// that milestones add.
		assertFalse(printed().contains("NASRun.run"));

		CPIHelper.Retention("tutorialComplete");
		waitFor("Track.event(12040)");
		assertTrue(printed().contains("NASRun.run(YOUR_NAS_APP_KEY)\nTnkSession.actionCompleted(tutorial_compelte)"));
		// The reward request made for this milestone ends in the default callback with failure at
		// step 200.
		waitFor("[DefaultCallback] success: false, step: 200, message: CPE_DEVICE_INFOMATION_0003");

		CPIHelper.Retention("heroLv5");
		waitFor("Track.event(12033)");
		assertTrue(printed().contains("TnkSession.actionCompleted(leve4_compelte)"));
	}

	@Test
	public void buyPaysTheAmountAfterSevenCharacters() throws Exception
	{
		// The seven characters of "buy_gem" are dropped, leaving "1200". That gives the product
		// star_1200 and the amount 1200.0 KRW.
		CPIHelper.Buy("buy_gem1200");
		waitFor("Track.payment(star_1200, 1200.0, KRW, 1)");
		assertTrue(printed().contains("ADBrixManager.buy(buy_gem1200)"));
	}

	@Test
	public void sessionsAndFirstTimeExperience() throws Exception
	{
		CPIHelper.FirstTimeExperience("openShop");
		CPIHelper.StartSession();
		CPIHelper.EndSession();
		waitFor("ADBrixManager.firstTimeExperience(openShop)\nADBrixManager.startSession\nADBrixManager.endSession");

		// EndSessionImmediate prints without waiting on the looper, so the new output is checked
		// right away.
		int before = printed().length();
		CPIHelper.EndSessionImmediate();
		assertTrue(printed().substring(before).contains("ADBrixManager.endSession"));
	}
}
