/*
 * Calls YDHelper's static entry points on the launched activity and checks the intents they start.
 * It also checks the result codes delivered back and the tracker lines printed.
 */
package com.elnera.ec.en.androidgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;

import org.YD.AD.ydadview.CSCenter;
import org.YD.AD.ydadview.CloseBannerLauncher;
import org.YD.AD.ydadview.UpdateBanner;
import org.YD.AD.ydadview.WebviewLauncher;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class YDHelperTest extends AppHarness
{
	/**
	 * YDHelper posts its activity starts to the main looper, so the looper is idled before the
	 * next started intent is read. It returns null if nothing was started.
	 */
	private Intent started()
	{
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(etm).getNextStartedActivity();
	}

	/**
	 * Checks that the next started intent is a VIEW of the given URI.
	 */
	private void assertMarket(String uri)
	{
		Intent market = started();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(uri, market.getDataString());
	}

	@Test
	public void bannersOpenTheAdPageWithTheirExtras()
	{
		YDHelper.StartBanner_Type1();
		Intent banner = started();
		assertEquals(WebviewLauncher.class.getName(), banner.getComponent().getClassName());
		assertEquals("etm", banner.getStringExtra("gameid"));
		assertEquals("type1", banner.getStringExtra("type"));
		// Only type2 carries a market extra; type1 has none.
		assertFalse(banner.hasExtra("market"));

		YDHelper.StartBanner_Type2();
		banner = started();
		assertEquals("type2", banner.getStringExtra("type"));
		assertEquals("GP", banner.getStringExtra("market"));
	}

	@Test
	public void exitBannerResultsReachTheVillage()
	{
		YDHelper.ShowExitBanner();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult banner = shadowOf(etm).getNextStartedActivityForResult();
		assertEquals(CloseBannerLauncher.class.getName(), banner.intent.getComponent().getClassName());
		// The exit banner is started for a result with REQUEST_CODE, which routes its result back
		// to the activity.
		assertEquals(HandlerCode.REQUEST_CODE, banner.requestCode);

		// EXIT_CODE prints villiage.OnExit and EXIT_CANCEL_CODE prints villiage.ClosedExitPopup.
		shadowOf(etm).receiveResult(banner.intent, HandlerCode.EXIT_CODE, null);
		assertTrue(printed().contains("UnitySendMessage villiage.OnExit()"));
		shadowOf(etm).receiveResult(banner.intent, HandlerCode.EXIT_CANCEL_CODE, null);
		assertTrue(printed().contains("UnitySendMessage villiage.ClosedExitPopup()"));
	}

	@Test
	public void updateBannerExitsOrOpensTheStore()
	{
		YDHelper.UpateBanner();
		shadowOf(Looper.getMainLooper()).idle();
		Intent banner = shadowOf(etm).getNextStartedActivityForResult().intent;
		assertEquals(UpdateBanner.class.getName(), banner.getComponent().getClassName());

		// EXIT_CODE_BY_UPDATE prints the exit line, while GO_MARKET_BY_UPDATE opens the app's own
		// store page.
		shadowOf(etm).receiveResult(banner, HandlerCode.EXIT_CODE_BY_UPDATE, null);
		assertTrue(printed().contains("UnitySendMessage introManager.OnExitByUpdateBanner()"));
		shadowOf(etm).receiveResult(banner, HandlerCode.GO_MARKET_BY_UPDATE, null);
		assertMarket("market://details?id=com.elnera.ec.en.androidgp");
	}

	@Test
	public void storeAndWebPagesOpen()
	{
		YDHelper.OpneMarket();
		assertMarket("market://details?id=com.elnera.ec.en.androidgp");

		// The page opens in CSCenter with the URL passed through unchanged as the url extra.
		YDHelper.openWeb("https://help.example/faq");
		Intent page = started();
		assertEquals(CSCenter.class.getName(), page.getComponent().getClassName());
		assertEquals("https://help.example/faq", page.getStringExtra("url"));
	}

	@Test
	public void marketingEventsReachTheTrackers() throws Exception
	{
		YDHelper.MAT_CompleteTuto();
		YDHelper.MAT_CompleteField();
		YDHelper.MAT_InvateFBFriend();
		// The test waits for the last of the three events. Each earlier event must appear as its
		// measureAction line followed directly by its logEvent line.
		waitFor("MobileAppTracker.measureAction(Facebook invite friend)");
		assertTrue(printed().contains("MobileAppTracker.measureAction(Tutorial Complete)\nAppEventsLogger.logEvent(fb_mobile_tutorial_completion)"));
		assertTrue(printed().contains("MobileAppTracker.measureAction(Ghost Field Complete)\nAppEventsLogger.logEvent(fb_mobile_level_achieved)"));
	}

	@Test
	public void purchaseReportNeedsEveryKey() throws Exception
	{
		YDHelper.MAT_Iap("{\"ProductID\":\"gem_100\",\"Price\":\"0.99\",\"Title\":\"Gems\",\"Description\":\"100 gems\",\"Type\":\"inapp\"}");
		waitFor("MobileAppTracker.measureAction(Purchase, 0.99, USD, gem_100)\nAppEventsLogger.logEvent(fb_mobile_purchase)");

		int before = printed().length();
		// Title, Description and Type are missing, so parsing throws a JSONException that is
		// printed, and no measureAction follows.
		YDHelper.MAT_Iap("{\"ProductID\":\"gem_100\",\"Price\":\"0.99\"}");
		waitFor("MAT_IAP >>org.json.JSONException");
		assertFalse(printed().substring(before).contains("measureAction"));
	}

	@Test
	public void clipboardDeviceIdAndRestart()
	{
		YDHelper.SetStringFromClipboard("invite-code-7");
		assertEquals("invite-code-7", YDHelper.GetStringFromClipboard());

		// GetAndroidID reads Settings.Secure.ANDROID_ID, so the value written here comes back.
		Settings.Secure.putString(etm.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		assertEquals("a1b2c3", YDHelper.GetAndroidID());

		YDHelper.Reboot();
		Intent launch = started();
		assertEquals(ETM_Activity.class.getName(), launch.getComponent().getClassName());
		// Reboot relaunches ETM_Activity with FLAG_ACTIVITY_CLEAR_TOP set.
		assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void messengerLinkGoesToTheMessengerOrItsStorePage()
	{
		YDHelper.SendAppLink_U("Join my clan", "market://details?id=com.elnera.ec.en.androidgp", "etm://start");
		// When no app resolves the link intent, the messenger's store page opens instead.
		assertMarket("market://details?id=com.kakao.talk");

		Intent link = new Intent(Intent.ACTION_SEND, android.net.Uri.parse("kakaolink://sendurl"));
		ResolveInfo messenger = new ResolveInfo();
		messenger.activityInfo = new android.content.pm.ActivityInfo();
		messenger.activityInfo.packageName = "com.kakao.talk";
		messenger.activityInfo.name = "com.kakao.talk.Link";
		// Once an activity resolves the ACTION_SEND link intent, the link is sent to it. The
		// link's query carries the message, url "ecol", app name ETM and a metainfo JSON whose
		// excuteurl holds the escaped start URI.
		shadowOf(etm.getPackageManager()).addResolveInfoForIntent(link, messenger);
		YDHelper.SendAppLink_U("Join my clan", "market://details?id=com.elnera.ec.en.androidgp", "etm://start");
		android.net.Uri sent = started().getData();
		assertEquals("Join my clan", sent.getQueryParameter("msg"));
		assertEquals("ecol", sent.getQueryParameter("url"));
		assertEquals("ETM", sent.getQueryParameter("appname"));
		assertTrue(sent.getQueryParameter("metainfo").contains("\"excuteurl\":\"etm:\\/\\/start\""));
	}
}
