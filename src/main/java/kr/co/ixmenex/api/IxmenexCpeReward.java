/*
 * Drives a stepwise reward flow: StepManager holds the current step, and each outcome is reported
 * to a callback. start and action branch on the step; from step 200 they call executeTask, which
 * runs an EncryptTask. That task collects device details and posts them to the encrypt endpoint,
 * then starts a RewardTask that resends them with the returned key to the reward endpoint. Both
 * tasks parse an XML reply, and the reward outcome moves the step to 300 or to a negative value.
 * params is shared state: EncryptTask's prepare fills it, its onSuccess adds key, and RewardTask
 * reads it.
 */
package kr.co.ixmenex.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class IxmenexCpeReward
{
	public interface IxmenexCpeRewardCallback
	{
		/**
		 * Can be called on different threads: collectDeviceInfo reports from the handler thread,
		 * while the -5000 and -4000 reports come from the thread running call. step is the
		 * StepManager step at that moment; message is a numeric code or an error-stage label.
		 */
		void onResult(boolean success, Integer step, String message);
	}
	
	/**
	 * Shared by all instances. executeTask shuts it down after one submit and replaces it only
	 * once it has terminated.
	 */
	private static ExecutorService executor = Executors.newSingleThreadExecutor();
	private Context context;
	private Map<String,String> params;
	/**
	 * DefaultCallback receives results until setIxmenexCpeRewardCallback replaces it.
	 */
	private IxmenexCpeRewardCallback callback = new DefaultCallback(this);
	
	public IxmenexCpeReward(Context context)
	{
		this.context = context;
		Logger.init(this.context);
	}
	
	private static String encryptUrl()
	{
		// The sandbox flag only switches the domain part of the host; the path stays the same.
		return "https://kr.rewardhub." + (Config.useSandbox ? "so" : "com") + ".example/ad_mobile/ex_service/appexec_encrypt.php";
	}
	
	private static String rewardUrl()
	{
		return "https://kr.rewardhub." + (Config.useSandbox ? "so" : "com") + ".example/ad_mobile/ex_service/appexec_reward.php";
	}
	
	private Map<String,String> parseResponse(String response) throws IOException, ParserConfigurationException, SAXException
	{
		Map<String,String> result = new HashMap<String, String>();
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Reject DOCTYPE declarations where the parser supports the feature
			try
			{
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch(ParserConfigurationException ignored)
			{
			}
			DocumentBuilder dBuilder = factory.newDocumentBuilder();
			// Every space in the reply is removed before parsing, including spaces inside text, so
			// a message "a b" is read as "ab".
			Document doc = dBuilder.parse(new ByteArrayInputStream(response.trim().replace(" ", "").getBytes("utf-8")));
			
			Element root = doc.getDocumentElement();
			NodeList resultCodeList = root.getElementsByTagName("RESULT_CODE");
			NodeList resultMessageList = root.getElementsByTagName("RESULT_MESSAGE");
			
			// Only the first RESULT_CODE and RESULT_MESSAGE elements are used; a missing element
			// or empty text makes these lines throw, which the handler below reports as -4000 and
			// then rethrows.
			result.put("RESULT_CODE", resultCodeList.item(0).getFirstChild().getNodeValue());
			result.put("RESULT_MESSAGE", resultMessageList.item(0).getFirstChild().getNodeValue());
		}
		catch(Exception e)
		{
			callback.onResult(false, StepManager.getStep(context), String.valueOf(-4000));
			throw e;
		}
		return result;
	}
	
	private final class EncryptTask extends BackgroundTask<Map<String,String>>
	{
		@Override
		protected void onSuccess(Map<String,String> result)
		{
			// The encrypt reply's message becomes the key field that RewardTask sends as enckey.
			params.put("key", result.get("RESULT_MESSAGE"));
			RewardTask task = new RewardTask();
			// Captured here so that RewardTask failures also show this scheduling point.
			task.stackTrace = Thread.currentThread().getStackTrace();
			// Runs on BackgroundTask's shared pool, not the single-thread executor, so
			// executeTask's shutdown does not block it.
			task.executor.execute(task.schedule());
		}
		
		@Override
		protected void prepare()
				throws PackageManager.NameNotFoundException,
				InvalidKeyException, NoSuchAlgorithmException,
				InvalidParameterSpecException, BadPaddingException,
				IllegalBlockSizeException, NoSuchPaddingException,
				JSONException
		{
			// prepare runs on the handler thread, the main looper for these tasks, while the
			// worker waits, so device details are collected there.
			params = collectDeviceInfo();
		}
		
		@Override
		protected void onFailure(Map<String, String> result)
		{
			ResultParser parser = ResultParser.parse(result);
			Logger.warn("CPE", "[onUnsuccessfulResult]");
			Logger.logMap(3, "CPE", result);
			callback.onResult(false, StepManager.getStep(context), String.valueOf(parser.getCode()));
		}
		
		public Map<String, String> call() throws Exception
		{
			Logger.debug("URL", "[Encrypt]PreInfos: " + Config.useSandbox + ", " + encryptUrl());
			URL url = new URL(encryptUrl());
			EncryptedRequest req = new EncryptedRequest(url, context);
			Logger.logMap(0, "NR: encrypt", params);
			// false means the body has no chkexec field.
			req.send(params, false);
			String response = req.readResponse().toString();
			
			// An empty reply or an HTML page is reported as -5000 and then thrown as a plain
			// Exception, which the runner logs.
			if (response.length() == 0 ||
					response.trim().equals("") || 
					response.startsWith("<!DOCTYPE html"))
			{
				callback.onResult(false, StepManager.getStep(context), String.valueOf(-5000));
				throw new Exception();
			}
			
			return parseResponse(response);
		}
	}
	
	private final class RewardTask extends BackgroundTask<Map<String,String>>
	{
		@Override
		protected void onSuccess(Map<String,String> result)
		{
			ResultParser parser = ResultParser.parse(result);
			// From now on, start reports (false, 300, "-20200") and action reports (true, 300,
			// "-20200").
			StepManager.setStep(context, 300);
			Logger.debug("[RewardAsyncTask.onSuccessfulResult]", "======> S300_CLIENT_REWARD_COMPLETED <======");
			callback.onResult(true, StepManager.getStep(context), String.valueOf(parser.getCode()));
		}
		
		@Override
		protected void onFailure(Map<String, String> result)
		{
			ResultParser parser = ResultParser.parse(result);
			Logger.logMap(3, "CPE", result);
			
			// Example: code -20500 sets step -200, so the callback gets (false, -200, "-20500"),
			// and later start or action calls reach their default branch and report -1. Codes not
			// listed leave the step unchanged.
			switch(parser.getCode())
			{
				case -20200:
					Logger.warn("[RewardAsyncTask.onSuccessfulResult]", "[onUnsuccessfulResult] REWARD_ERROR_REWARDED: StepManager.M110_NOT_REWARD_TARGET");
					StepManager.setStep(context, -110);
					break;
					
				case -20500:
					Logger.warn("[RewardAsyncTask.onSuccessfulResult]", "[onUnsuccessfulResult] REWARD_NO_SUCH_AD: StepManager.M200_NO_AD_AVAILABLE");
					StepManager.setStep(context, -200);
					break;
					
				case -10100:
					Logger.warn("[RewardAsyncTask.onSuccessfulResult]", "[onUnsuccessfulResult] ENCRYPT_NO_MEMBER: StepManager.M100_NOT_REWARDHUB_USER");
					StepManager.setStep(context, -100);
					break;
			}
			
			callback.onResult(false, StepManager.getStep(context), String.valueOf(parser.getCode()));
		}
		
		@Override
		public Map<String, String> call() throws Exception
		{
			Logger.debug("URL", "[Reward]PreInfos: " + Config.useSandbox + ", " + rewardUrl());
			URL url = new URL(rewardUrl());
			EncryptedRequest req = new EncryptedRequest(url, context);
			Logger.logMap(1, "[RewardAsyncTask]", params);
			// true adds chkexec to the body; params still holds the key from the encrypt step.
			req.send(params, true);
			String response = req.readResponse().toString();
			
			if (response.length() == 0 ||
					response.trim().equals("") ||
					response.startsWith("<!DOCTYPE html"))
			{
				callback.onResult(false, StepManager.getStep(context), String.valueOf(-5000));
				throw new Exception();
			}
			
			return parseResponse(response);
		}
	}
	
	private synchronized void executeTask()
	{
		Logger.debug("CPE", "[executeTask()]");
		// Example: two quick calls submit only one task, because the second finds the executor
		// shut down but not yet terminated and submits nothing.
		if (executor.isTerminated())
		{
			executor = Executors.newSingleThreadExecutor();
		}
		if (!executor.isShutdown())
		{
			executor.execute(new EncryptTask().schedule());
			executor.shutdown();
		}
	}
	
	private Map<String,String> collectDeviceInfo()
			throws PackageManager.NameNotFoundException,
			InvalidKeyException, NoSuchAlgorithmException,
			InvalidParameterSpecException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException, 
			JSONException
	{
		Map<String,String> tmpParams = new HashMap<String,String>();
		// Names the stage now running, so a failure is reported with that stage's label, such as
		// the 0002 label for a failed package lookup.
		String CPE_ERROR_TYPE = "";
		try
		{
			CPE_ERROR_TYPE = "CPE_DEVICE_INFOMATION_0001";
			// Email Address
			Account[] accounts = AccountManager.get(context).getAccounts();
			// Only the first account of type com.google is used; if there is none, emailAdress is
			// left out.
			for (Account account : accounts)
			{
				if (account.type.equals("com.google"))
				{
					tmpParams.put("emailAdress", account.name);
					break;
				}
			}
			
			CPE_ERROR_TYPE = "CPE_DEVICE_INFOMATION_0002";
			// scheme
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			tmpParams.put("sch", pi.packageName);
			
			CPE_ERROR_TYPE = "CPE_DEVICE_INFOMATION_0003";
			// Device-id
			TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
			String dev_id = mTelephonyMgr.getDeviceId();
			Logger.debug("NR", "DeviceID: " + dev_id);
			// Only the ciphertext is kept; this IV is not sent.
			JSONObject encryptedOut = AESUtil.encrypt(dev_id, 1, 10);
			tmpParams.put("DEVICE_ID", encryptedOut.getString("Value"));
			
		}
		catch(Exception e)
		{
			callback.onResult(false, StepManager.getStep(context), CPE_ERROR_TYPE);
			throw e;
		}
		
		return tmpParams;
	}

	public final void setIxmenexCpeRewardCallback(IxmenexCpeRewardCallback callback)
	{
		this.callback = callback;
	}
	
	public final void start()
	{
		// Step 0 moves to 100 and reports success with the old step 0 and the code "1"; only step
		// 200 starts the network tasks here.
		int step = StepManager.getStep(context);
		
		switch(step)
		{
			case 0:
				Logger.debug("CPE", "[start()] Step: " + step + ", Message: S000_CLIENT_BEFORE_START");
				StepManager.setStep(context, 100);
				callback.onResult(true, step, String.valueOf(1));
				break;

			case 200:
				Logger.debug("CPE", "[start()] Step: " + step + ", Message: S200_CLIENT_BEFORE_ACTION");
				executeTask();
				break;

			case 300:
				Logger.debug("CPE", "[start()] Step: " + step + ", Message: S300_CLIENT_REWARD_COMPLETED");
				callback.onResult(false, step, String.valueOf(-20200));
				break;

			case 100:
			default:
				Logger.debug("CPE", "[start()] Step: " + step + ", Message: S100_CLIENT_AFTER_START or DEFAULT");
				callback.onResult(false, step, String.valueOf(-1));
				break;
		}
	}
	
	public final void action()
	{
		String msg = "";
		
		int step = StepManager.getStep(context);
		
		// Cases 0 and 100 fall through, so steps 0, 100 and 200 all end at step 200 and run
		// executeTask; starting from 0, msg gathers all three labels.
		switch(step)
		{
			case 0:
				msg += " S000_CLIENT_BEFORE_START ";
				StepManager.setStep(context, 100);
			case 100:
				msg += " S100_CLIENT_AFTER_START ";
			case 200:
				msg += " S200_CLIENT_BEFORE_ACTION ";
				Logger.debug("CPE", "[action()] Step: " + step + ", Message: " + msg);
				StepManager.setStep(context, 200);
				executeTask();
				break;
				
			case 300:
				Logger.debug("CPE", "[action()] Step: " + step + ", Message: S300_CLIENT_REWARD_COMPLETED");
				callback.onResult(true, step, String.valueOf(-20200));
				break;

			// Negative steps, which a failed reward sets, end up here.
			default:
				Logger.debug("CPE", "[action()] Step: " + step + ", Message: DEFAULT");
				callback.onResult(false, step, String.valueOf(-1));
				break;
		}
	}
}
