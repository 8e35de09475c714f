package kr.co.ixmenex.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.elnera.ec.en.androidgp.AppHarness;
import com.elnera.ec.en.androidgp.CPIHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubserver.RewardServer;
import stubserver.StubServers;

public class IxmenexCpeRewardTest extends AppHarness
{
	/** What the sandbox host answers the encrypt and the reward request, for the client's branches. */
	private static String encryptAnswer;
	private static String rewardAnswer;
	/**
	 * The host is started once for all tests in this JVM; its handler reads the two answers above
	 * at request time, so each request gets what the current test set last.
	 */
	private static boolean sandboxStarted = false;

	/**
	 * Filled by the callback, possibly on another thread, and read by run, so both sides lock the
	 * list; JUnit makes a new list for each test.
	 */
	private final List<String> results = new ArrayList<String>();

	@Before
	public void device() throws Exception
	{
		if (!sandboxStarted)
		{
			StubServers.https("127.0.0.4", new HttpHandler()
			{
				public void handle(HttpExchange exchange) throws IOException
				{
					// Requests whose path ends in encrypt.php get encryptAnswer; every other path
					// gets rewardAnswer.
					byte[] answer = (exchange.getRequestURI().getPath().endsWith("encrypt.php") ? encryptAnswer : rewardAnswer).getBytes("UTF-8");
					// A length of -1 sends no body, while 0 would mean a chunked body, so an empty
					// answer as in sandbox("", "") goes out as -1.
					exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
					OutputStream out = exchange.getResponseBody();
					out.write(answer);
					out.close();
				}
			});
			sandboxStarted = true;
		}
		shadowOf((TelephonyManager) etm.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		// This account's address is the one milestoneRewardsAMemberThroughTheServer adds to
		// RewardServer's members.
		shadowOf(AccountManager.get(etm)).addAccount(new Account("player@example.com", "com.google"));
	}

	@After
	public void live()
	{
		// Runs after every test, even a failing one, so a later test is not left on the sandbox
		// host.
		Config.useSandbox = false;
	}

	private static String answer(int code, String message)
	{
		// answer(1, "key-1") gives <RESULT> <RESULT_CODE>1</RESULT_CODE>
		// <RESULT_MESSAGE>key-1</RESULT_MESSAGE> </RESULT>.
		return "<RESULT> <RESULT_CODE>" + code + "</RESULT_CODE> <RESULT_MESSAGE>" + message + "</RESULT_MESSAGE> </RESULT>";
	}

	/**
	 * Runs start() or action() and the main looper until the callback has answered and the run's
	 * last steps are done, so that the next run is not refused.
	 */
	private String run(boolean start) throws InterruptedException
	{
		IxmenexCpeReward reward = new IxmenexCpeReward(etm);
		reward.setIxmenexCpeRewardCallback(new IxmenexCpeReward.IxmenexCpeRewardCallback()
		{
			public void onResult(boolean success, Integer step, String message)
			{
				synchronized (results)
				{
					results.add(success + " " + step + " " + message);
				}
			}
		});
		if (start)
			reward.start();
		else
			reward.action();
		// Once a result is in, 20 more rounds of about 10 ms run; with no result, the loop gives
		// up after 1000 rounds.
		for (int i = 0, left = 20; i < 1000 && left > 0; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (results)
			{
				if (!results.isEmpty())
					left--;
			}
			Thread.sleep(10);
		}
		// Takes the oldest result, so a second callback from one run would be returned by the next
		// run in the same test.
		return results.isEmpty() ? "no answer" : results.remove(0);
	}

	private String sandbox(String encrypt, String reward) throws InterruptedException
	{
		Config.useSandbox = true;
		encryptAnswer = encrypt;
		rewardAnswer = reward;
		return run(false);
	}

	@Test
	public void milestoneRewardsAMemberThroughTheServer() throws Exception
	{
		RewardServer.members.add("player@example.com");
		RewardServer.ads.add(etm.getPackageName());
		assertEquals(100, StepManager.getStep(etm));

		CPIHelper.Retention("heroLv5");
		waitFor("[DefaultCallback] success: true, step: 300, message: 1");
		assertEquals(300, StepManager.getStep(etm));
	}

	@Test
	public void serverRefusalsStoreNegativeSteps() throws Exception
	{
		// Reward code -20500 leaves step -200 stored; the step is set back to 200 between cases so
		// each refusal starts from the same step.
		assertEquals("false -200 -20500", sandbox(answer(1, "key-1"), answer(-20500, "REWARD_NO_SUCH_AD")));
		assertEquals(-200, StepManager.getStep(etm));
		StepManager.setStep(etm, 200);
		// After a successful encrypt answer, -20200 reports step -110 and -10100 reports -100.
		assertEquals("false -110 -20200", sandbox(answer(1, "key-2"), answer(-20200, "REWARD_ERROR_REWARDED")));
		StepManager.setStep(etm, 200);
		assertEquals("false -100 -10100", sandbox(answer(1, "key-3"), answer(-10100, "ENCRYPT_NO_MEMBER")));
		Config.useSandbox = false;
		RewardServer.members.remove("player@example.com");
		StepManager.setStep(etm, 200);
		// Off the sandbox, with the member removed, the run still reports -10100, yet the stored
		// step stays at 200.
		assertEquals("false 200 -10100", run(false));
		assertEquals(200, StepManager.getStep(etm));
	}

	@Test
	public void brokenAnswersReportTheirCodes() throws Exception
	{
		// Empty answers report -5000, and an encrypt answer that is not the result XML reports
		// -4000; the step stays 200 in both.
		assertEquals("false 200 -5000", sandbox("", ""));
		assertEquals("false 200 -4000", sandbox("<html>busy</html>", ""));
	}

	@Test
	public void missingDeviceIdReportsItsLabel() throws Exception
	{
		shadowOf((TelephonyManager) etm.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		assertEquals("false 200 CPE_DEVICE_INFOMATION_0003", run(false));
	}

	@Test
	public void startAfterTheRewardOrARefusalMakesNoRequest() throws Exception
	{
		StepManager.setStep(etm, 300);
		// At step 300, start() is expected to report false and action() true, both with -20200; at
		// step -200, both report -1.
		assertEquals("false 300 -20200", run(true));
		assertEquals("true 300 -20200", run(false));
		StepManager.setStep(etm, -200);
		assertEquals("false -200 -1", run(true));
		assertEquals("false -200 -1", run(false));
	}
}
