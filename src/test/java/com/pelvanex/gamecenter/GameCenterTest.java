/*
 * Robolectric tests that drive AfreecaHelper's sign-in, clan, ranking, group message and logout
 * calls, then check the lines the UnityPlayer stub prints for each message the app sends to the
 * game. Sign-in and clan changes go through AuthDialog and SetClanDialog, whose WebViews load
 * nothing here. PostingWebView records each form post. submit then sends that post over HTTP and
 * plays the redirect or page back through the dialog's own WebViewClient and HTMLOUT interface.
 * shown polls the main looper, so each step has its dialog before the next call.
 */
package com.pelvanex.gamecenter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elnera.ec.en.androidgp.AfreecaHelper;
import com.elnera.ec.en.androidgp.AppHarness;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Registers PostingWebView for every WebView the tests create, so a dialog's postUrl only records
 * its target and body; without it submit would have no url to send.
 */
@Config(shadows = GameCenterTest.PostingWebView.class)
public class GameCenterTest extends AppHarness
{
	/** Keeps what a dialog posts, for the test to send as the WebView would. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView
	{
		/**
		 * Target and body of the latest postUrl call; each call overwrites both, and both stay
		 * null until the dialog posts.
		 */
		String url;
		byte[] data;

		/**
		 * Replaces the real postUrl, so no load starts and the WebViewClient gets no callbacks
		 * until submit makes them.
		 */
		@Implementation
		protected void postUrl(String url, byte[] postData)
		{
			this.url = url;
			this.data = postData;
		}
	}

	/**
	 * Returns the first shown dialog of the given type that is still showing. It polls up to 1000
	 * rounds of about 10 ms each, roughly ten seconds plus looper time, before failing.
	 */
	private <T extends Dialog> T shown(Class<T> type) throws InterruptedException
	{
		for (int i = 0; i < 1000; i++)
		{
			// Runs the tasks waiting on the main looper before the shown dialogs are read, since a
			// dialog shown from posted work appears only after this.
			shadowOf(Looper.getMainLooper()).idle();
			for (Dialog dialog : ShadowDialog.getShownDialogs())
			{
				if (type.isInstance(dialog) && dialog.isShowing())
					return type.cast(dialog);
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/**
	 * Plays the dialog's WebView: posts its form (and what the user typed) to the server, then
	 * hands a gamecenter:// redirect to its client, or loads the page it redirects to.
	 */
	private void submit(BaseWebViewDialog dialog, String typed) throws Exception
	{
		PostingWebView web = Shadow.extract(dialog.mWebView);
		WebViewClient client = web.getWebViewClient();
		// The dialog must have posted already, or web.url is still null and no URL can be built.
		HttpURLConnection post = (HttpURLConnection) new URL(web.url).openConnection();
		// Redirects are not followed, so the Location header can be handed to the client as the
		// WebView would see it.
		post.setInstanceFollowRedirects(false);
		post.setDoOutput(true);
		// Sends the recorded form body with typed appended as is, so typed must begin with & to
		// form its own field: a body a=1 with &clan=Knights goes out as a=1&clan=Knights.
		post.getOutputStream().write((new String(web.data, "UTF-8") + typed).getBytes("UTF-8"));
		String location = post.getHeaderField("Location");
		if (!client.shouldOverrideUrlLoading(dialog.mWebView, location))
		{
			client.onPageStarted(dialog.mWebView, location, null);
			InputStream page = new URL(location).openStream();
			// The \A delimiter makes the whole page a single token; an empty page makes next()
			// throw.
			String body = new Scanner(page, "UTF-8").useDelimiter("\\A").next();
			client.onPageFinished(dialog.mWebView, location);
			((AuthDialog.HtmlReader) web.getJavascriptInterface("HTMLOUT")).readBody(body);
		}
	}

	/**
	 * Signs a new user in; having no clan yet, the user is led through the clan page first.
	 */
	private void signIn(String clan) throws Exception
	{
		AfreecaHelper.initialize("etm", "etm-secret");
		AfreecaHelper.authorize();
		submit(shown(AuthDialog.class), "");
		// The clan name goes into the form unencoded, so callers pass plain names such as Knights.
		submit(shown(SetClanDialog.class), "&clan=" + clan);
		waitFor("UnitySendMessage PelvaNex.successAuthorize({");
	}

	@Test
	public void signInSetsUpTheClanAndSignOut() throws Exception
	{
		AfreecaHelper.initialize("etm", "etm-secret");
		AfreecaHelper.isAuthorized();
		// Before any authorize, isAuthorized is expected to report needAuthorized.
		waitFor("UnitySendMessage PelvaNex.needAuthorized()");

		AfreecaHelper.authorize();
		submit(shown(AuthDialog.class), "");
		// An empty clan name must not finish sign-in: a SetClanDialog is showing again and no
		// successAuthorize has been printed.
		submit(shown(SetClanDialog.class), "&clan=");
		SetClanDialog unnamed = shown(SetClanDialog.class);
		assertFalse(printed().contains("successAuthorize"));
		submit(unnamed, "&clan=Knights");
		waitFor("UnitySendMessage PelvaNex.successAuthorize({");
		assertTrue(printed().contains("\"CLAN_NAME\":\"Knights\""));
		// Once signed in, isAuthorized is expected to answer successAuthorize with RES_CODE 200.
		AfreecaHelper.isAuthorized();
		waitFor("UnitySendMessage PelvaNex.successAuthorize({\"RES_CODE\":200");

		AfreecaHelper.logout();
		waitFor("UnitySendMessage PelvaNex.successLogout()");
	}

	@Test
	public void setClanMovesTheUser() throws Exception
	{
		signIn("Knights");
		AfreecaHelper.setClan();
		submit(shown(SetClanDialog.class), "&clan=Dragons");
		waitFor("UnitySendMessage PelvaNex.successSetClan({");
		assertTrue(printed().contains("\"CLAN_NAME\":\"Dragons\""));

		AfreecaHelper.setClan();
		SetClanDialog dialog = shown(SetClanDialog.class);
		// A JsResult made through Robolectric, so the test can pass it to the chrome client and
		// later ask whether it was cancelled.
		JsResult result = Shadow.newInstanceOf(JsResult.class);
		// Plays the page's confirm prompt; the client is expected to show an AlertDialog whose
		// negative button cancels the result.
		shadowOf(dialog.mWebView).getWebChromeClient().onJsConfirm(dialog.mWebView, "", "Leave the clan?", result);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the click's follow-up on the main looper before the result is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(result).wasCancelled());
	}

	@Test
	public void paymentsRankUsersAndClans() throws Exception
	{
		signIn("Whales");
		// 99999.5 is exact as a float (199999 halves, well within a float's 24-bit precision), so
		// the score prints back unrounded as 99999.5.
		AfreecaHelper.sendPaymentInfo("GP", 99999.5f, "USD");
		AfreecaHelper.getTopRanking(0, 1);
		waitFor("UnitySendMessage PelvaNex.resultTopRanking(");
		assertTrue(printed().contains("\"SCORE\":99999.5}]"));
		AfreecaHelper.getClanRanking(0, 1);
		// The only payer is in Whales, so the clan is expected to rank first with a score equal to
		// that one payment.
		waitFor("UnitySendMessage PelvaNex.resultClanRanking({\"RES_CODE\":200,\"RANKING\":[{\"RANK\":1,\"NAME\":\"Whales\",\"SCORE\":99999.5}]})");
	}

	@Test
	public void groupMessageReachesTheClan() throws Exception
	{
		signIn("Knights");
		AfreecaHelper.sendGroupMessage("Raid at noon", "notice");
		waitFor("UnitySendMessage PelvaNex.successSendGroupMessage()");
	}

	@Test
	public void activityResultKeepsTheTokenOrReportsTheError() throws Exception
	{
		signIn("Knights");
		AfreecaHelper.logout();
		waitFor("UnitySendMessage PelvaNex.successLogout()");

		// 0 and -1 are Activity.RESULT_CANCELED and RESULT_OK; the cancelled result with code 500
		// is expected to report its ERROR_MESSAGE as the error text.
		AfreecaHelper.handleActivityResult(1, 0, new Intent().putExtra(Constants.RESULT_CODE, 500).putExtra(Constants.ERROR_MESSAGE, "denied"));
		waitFor("UnitySendMessage PelvaNex.errorAuthorize(denied)");
		// An OK result carrying the unknown token stale is expected to end in
		// errorAuthorize(invalid token), not in a sign-in.
		AfreecaHelper.handleActivityResult(1, -1, new Intent().putExtra(Constants.RESULT_CODE, Constants.ResponseCode.OK).putExtra(Constants.ACCESS_TOKEN, "stale"));
		waitFor("UnitySendMessage PelvaNex.errorAuthorize(invalid token)");
	}

	@Test
	public void dialogsReportErrorsCancelAndBack() throws Exception
	{
		AfreecaHelper.initialize("etm", "etm-secret");
		AfreecaHelper.authorize();
		AuthDialog dialog = shown(AuthDialog.class);
		WebViewClient client = shadowOf(dialog.mWebView).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(dialog.mWebView, "gamecenter://erroroccured?result=403&message=blocked%20account"));
		waitFor("UnitySendMessage PelvaNex.errorAuthorize(blocked account)");

		AfreecaHelper.authorize();
		dialog = shown(AuthDialog.class);
		String tokenPage = "https://gamecenter.afreeca.com/index.php?ctrl=oauth_api_controller&func=oauth_request_token";
		// The body below is handed over after the token request page finishes, as in submit; a
		// RES_CODE of 401 is expected to report an empty errorAuthorize and close the dialog.
		shadowOf(dialog.mWebView).getWebViewClient().onPageFinished(dialog.mWebView, tokenPage);
		((AuthDialog.HtmlReader) shadowOf(dialog.mWebView).getJavascriptInterface("HTMLOUT")).readBody("{\"RES_CODE\":401}");
		waitFor("UnitySendMessage PelvaNex.errorAuthorize()");
		assertFalse(dialog.isShowing());

		AfreecaHelper.authorize();
		dialog = shown(AuthDialog.class);
		shadowOf(dialog.mWebView).getWebViewClient().onPageFinished(dialog.mWebView, tokenPage);
		// Earlier steps already printed errorAuthorize(), so only text printed after this point is
		// checked.
		int before = printed().length();
		((AuthDialog.HtmlReader) shadowOf(dialog.mWebView).getJavascriptInterface("HTMLOUT")).readBody("<h1>Busy</h1>");
		// A body that is not JSON is expected to report errorAuthorize() as well.
		assertTrue(printed().substring(before).contains("UnitySendMessage PelvaNex.errorAuthorize()"));

		AfreecaHelper.authorize();
		dialog = shown(AuthDialog.class);
		before = printed().length();
		// The back key on the sign-in dialog is expected to count as a failed sign-in.
		dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(printed().substring(before).contains("UnitySendMessage PelvaNex.errorAuthorize()"));

		AfreecaHelper.authorize();
		dialog = shown(AuthDialog.class);
		shadowOf(dialog.mWebView).getWebViewClient().onPageStarted(dialog.mWebView, "gamecenter://requestcancel", null);
		assertFalse(dialog.isShowing());
	}
}
