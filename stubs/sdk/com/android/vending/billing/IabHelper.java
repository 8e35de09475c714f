package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Play Store's in-app billing helper (a billing service). It answers unpaid:
 * setup succeeds, nothing is owned, and a purchase flow ends as the activity result says,
 * cancelled unless that result carries a purchase signed for the app's public key. What is owned
 * or whether billing is there is set by a test's own call only. Listeners are answered on the main
 * thread, as the store's are.
 */
public class IabHelper
{
	public static boolean available = true;
	public static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final String publicKey;
	private boolean setupDone = false;
	private int requestCode;
	private OnIabPurchaseFinishedListener purchaseListener = null;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public IabHelper(Context context, String base64PublicKey)
	{
		publicKey = base64PublicKey;
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		setupDone = available;
		handler.post(new Runnable()
		{
			public void run()
			{
				listener.onIabSetupFinished(setupDone ? new IabResult(0, "Setup successful.")
						: new IabResult(3, "Billing service unavailable on device."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
	{
		final Inventory inventory = new Inventory(owned);
		handler.post(new Runnable()
		{
			public void run()
			{
				if (setupDone)
					listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
				else
					listener.onQueryInventoryFinished(new IabResult(6, "IAB helper is not set up."), null);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				// Consuming only drops the SKU from owned; the sample helper asks the billing
				// service to consume the purchase token.
				if (purchase != null && owned.remove(purchase.getSku()) != null)
					listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
				else
					listener.onConsumeFinished(purchase, new IabResult(8, "Item not owned."));
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		this.requestCode = requestCode;
		purchaseListener = listener;
		Intent intent = new Intent("com.android.vending.billing.PURCHASE");
		intent.putExtra("ITEM_ID", sku);
		intent.putExtra("DEVELOPER_PAYLOAD", extraData);
		// Starts an activity with a plain intent; Google's IabHelper sample instead gets a buy
		// intent from the billing service and starts its PendingIntent's sender.
		act.startActivityForResult(intent, requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != this.requestCode || purchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		String json = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		// Null data and a missing purchase both count as a cancel (-1005) here; the sample helper
		// reports -1002 for null data and -1008 for missing purchase data.
		if (resultCode != Activity.RESULT_OK || json == null)
		{
			listener.onIabPurchaseFinished(new IabResult(-1005, "User canceled."), null);
			return true;
		}
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		try
		{
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
			verifier.update(json.getBytes("UTF-8"));
			if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT)))
				throw new SecurityException();
			Purchase purchase = new Purchase("inapp", json, signature);
			owned.put(purchase.getSku(), purchase);
			listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
		}
		catch (Exception e)
		{
			listener.onIabPurchaseFinished(new IabResult(-1003, "Signature verification failed."), null);
		}
		return true;
	}

	public void dispose()
	{
		setupDone = false;
		purchaseListener = null;
	}
}
