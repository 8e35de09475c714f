/*
 * Drives BillingManager through init, buy, consume and sync, and checks the UnitySendMessage lines
 * it prints. Each test makes a fresh RSA key pair that acts as the store key. Its public half goes
 * to SetPublicKey and its private half signs purchase data, so each test controls whether a
 * signature check passes. Purchase results reach the app through the activity's result path.
 * IabHelper's static available flag and owned map set up and verify the store state, and they are
 * reset after every test.
 */
package com.elnera.ec.en.androidgp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.Purchase;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;

public class BillingManagerTest extends AppHarness
{
	private KeyPair store;
	private BillingManager billing;

	/**
	 * 1024 bits keeps key generation quick. init waits for SyncCallback because init reports
	 * InitCallback first and SyncCallback after it.
	 */
	private void init() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		store = generator.generateKeyPair();
		billing = new BillingManager();
		billing.SetPublicKey(Base64.getEncoder().encodeToString(store.getPublic().getEncoded()));
		billing.Init("Shop", "[\"gem_100\"]");
		waitFor("UnitySendMessage Shop.SyncCallback(");
	}

	/**
	 * SHA1withRSA over the UTF-8 bytes, Base64-encoded, which is the form passed as
	 * INAPP_DATA_SIGNATURE.
	 */
	private String sign(String json) throws Exception
	{
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(store.getPrivate());
		signer.update(json.getBytes("UTF-8"));
		return Base64.getEncoder().encodeToString(signer.sign());
	}

	/**
	 * The looper is idled first so that the purchase activity the app posted has started. The
	 * result is then delivered to that exact intent.
	 */
	private void purchaseResult(int resultCode, Intent data)
	{
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(etm).receiveResult(shadowOf(etm).getNextStartedActivityForResult().intent, resultCode, data);
	}

	/**
	 * The static state outlives each test, so it is restored here for the next test.
	 */
	@After
	public void nothingOwned()
	{
		IabHelper.available = true;
		IabHelper.owned.clear();
	}

	@Test
	public void buyReportsThePurchaseAndConsumesIt() throws Exception
	{
		init();
		assertTrue(printed().contains("UnitySendMessage Shop.InitCallback({\"Result\":0})\nUnitySendMessage Shop.SyncCallback({\"Result\":0,\"Purchase\":[]})"));

		billing.Buy("gem_100");
		String json = "{\"orderId\":\"GPA.1\",\"productId\":\"gem_100\",\"purchaseToken\":\"t1\"}";
		// The signature covers this exact JSON text, so it verifies and the purchase is reported
		// with its product and order ids.
		purchaseResult(Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", sign(json)));
		waitFor("UnitySendMessage Shop.ConsumeCallback({\"Result\":0})");
		assertTrue(printed().contains("UnitySendMessage Shop.BuyCallback({\"Result\":0,\"ProductID\":\"gem_100\",\"OrderID\":\"GPA.1\""));
		// After ConsumeCallback succeeds, the item is no longer in the owned map.
		assertTrue(IabHelper.owned.isEmpty());

		billing.destory();
		assertTrue(printed().contains("UnitySendMessage Shop.ClosedInApp()"));
	}

	@Test
	public void syncConsumesAndListsOwnedItems() throws Exception
	{
		// The item is owned before init, so the initial sync finds it. ConsumeCallback is expected
		// with Result 10, and SyncCallback then lists the item's price, title, description and
		// type taken from its JSON.
		String json = "{\"orderId\":\"GPA.2\",\"productId\":\"gem_500\",\"price\":\"4.99\",\"title\":\"Gems\",\"description\":\"500 gems\"}";
		IabHelper.owned.put("gem_500", new Purchase("inapp", json, "sig"));
		init();
		assertTrue(printed().contains("UnitySendMessage Shop.ConsumeCallback({\"Result\":10})\nUnitySendMessage Shop.SyncCallback({\"Result\":0,\"Purchase\":[{\"ProductID\":\"gem_500\",\"Price\":\"4.99\",\"Title\":\"Gems\",\"Description\":\"500 gems\",\"Type\":\"inapp\"}]})"));
	}

	@Test
	public void cancelledOrForgedPurchasesFail() throws Exception
	{
		init();
		billing.Buy("gem_100");
		purchaseResult(Activity.RESULT_CANCELED, null);
		waitFor("UnitySendMessage Shop.BuyCallback({\"Result\":-30,\"message\":\"User canceled.\"})");

		billing.Buy("gem_100");
		// The signature of "{}" does not match the data actually sent, so the purchase fails with
		// Result -30 and nothing becomes owned.
		purchaseResult(Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gem_100\"}").putExtra("INAPP_DATA_SIGNATURE", sign("{}")));
		waitFor("UnitySendMessage Shop.BuyCallback({\"Result\":-30,\"message\":\"Signature verification failed.\"})");
		assertTrue(IabHelper.owned.isEmpty());
	}

	@Test
	public void missingBillingAndUnownedConsumeFail() throws Exception
	{
		// With billing unavailable, init reports -30 and sync reports -40. Consuming an item that
		// is not owned then reports -50.
		IabHelper.available = false;
		init();
		assertTrue(printed().contains("UnitySendMessage Shop.InitCallback({\"Result\":-30})"));
		assertTrue(printed().contains("UnitySendMessage Shop.SyncCallback({\"Result\":-40})"));

		billing.Consume("gem_100");
		waitFor("UnitySendMessage Shop.ConsumeCallback({\"Result\":-50})");
	}
}
