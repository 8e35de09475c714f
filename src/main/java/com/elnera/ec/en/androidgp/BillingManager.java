/*
 * Wraps the in-app billing helper IabHelper for Unity: it sets up billing, consumes every owned
 * item after setup, runs purchases and consumes each bought item, reporting steps to the Unity
 * object named in Init as JSON with a numeric "Result". The public entry points Init, Buy and
 * Consume only post messages to a Handler on the main looper, which then calls the private init,
 * buy and consume on that thread. SetPublicKey must come before Init, because init builds the
 * helper with the key held at that moment. Purchase results arrive only if the activity forwards
 * its results to handleActivityResult.
 */
package com.elnera.ec.en.androidgp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager {

	/**
	 * The most recently constructed manager; each new instance disposes the previous one before
	 * taking its place.
	 */
	private static BillingManager _this = null; 
    public static BillingManager getInstance()
    {
    	return _this;
    }
    
	private static final boolean IS_TEST_MODE 	= false;
        
    /**
     * Set by init from the name passed to Init; every callback uses it as the UnitySendMessage
     * target.
     */
    public static String UNITY_OBJ;								// Unity callback receiver object
    static final String TAG 					= "AndroidBilling"; // Log tag
    
    private InAppBillingManagerHandler mHandler = null;
    private String publicKey					= "";
    
    public BillingManager() {
    	// A second construction tears down the earlier helper and sends ClosedInApp to Unity, so
    	// only one IabHelper stays live.
    	if(_this != null)
    		_this.destory();
    	
    	_this = this;
    	// Bound to the main looper, so billing calls run on the UI thread whichever thread calls
    	// Init, Buy or Consume.
    	mHandler = new InAppBillingManagerHandler(Looper.getMainLooper());
    }
    
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    	// Returns false before init has created the helper, so the caller can treat the result as
    	// unhandled.
    	return mHelper == null ? false : mHelper.handleActivityResult(requestCode, resultCode, data);
    }
    
    public void destory() {
        // Clearing mHelper after dispose makes handleActivityResult return false from then on.
        if (mHelper != null) {
        	mHelper.dispose();
        	mHelper = null;
        }

    	// Sent even when no helper existed; UNITY_OBJ still holds the name from the last init, or
    	// null if none ran.
    	UnityPlayer.UnitySendMessage(UNITY_OBJ, "ClosedInApp", "");
    }
    
    public void SetPublicKey(String key) {
        publicKey = key;
        System.out.println("DiCE >>" + publicKey);
    }

    /**
     * The name and product JSON travel in a Bundle and are unpacked in handleMessage.
     */
    public void Init(String name, String prodcutCodeJson) {
    	Message msg = mHandler.obtainMessage(InAppBillingManagerHandler.INIT);
    	Bundle data = new Bundle();
    	data.putString("name", name);
    	data.putString("prodcutCodeJson", prodcutCodeJson);
    	msg.setData(data);
    	mHandler.sendMessage(msg);
    }
    
    private void init(String name, String prodcutCodeJson) {
    	UNITY_OBJ = name;
    	
    	
	    System.out.println("DiCE >> BillingManager >> 0" + publicKey);
	  
	    mHelper = new IabHelper(UnityPlayer.currentActivity, publicKey);
	    System.out.println("DiCE >> BillingManager >> 1");
	    if(mHelper == null)
	    	System.out.println("DiCE >> mHelper is Null");
	    else
	    	System.out.println("DiCE >> mHelper is Object");
	    
	    // Setup runs asynchronously; Unity gets InitCallback with Result 0 on success or -30 on
	    // failure, and Sync starts in either case.
	    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	        public void onIabSetupFinished(IabResult result) {
	        	System.out.println("DiCE >> BillingManager >> mHelper.startSetup");
	        	
	            String resultJson = "";
	            if (!result.isSuccess())
	            	resultJson = GetJsonString(-30);
	            else
	            	resultJson = GetJsonString(0);
	
	        	UnityPlayer.UnitySendMessage(UNITY_OBJ, "InitCallback", resultJson);
	        	
	            Sync();
	        }
	    });
    }
    
    // IAB Manager와 auto-manage Android Activity Lifecycle로 관리
    // 우리는 직접해야 한다.
    private IabHelper mHelper;
    
    
    /*================================ Sync ==============================*/
    private void Sync() {
        // Starts the post-setup pass; the result arrives in mGotInventoryListener.
        mHelper.queryInventoryAsync(mGotInventoryListener);
    }

    /**
     * Number of startup consumes still pending; the final SyncCallback goes out when it reaches
     * zero.
     */
    private int syncConsumeCnt 									= 0;
    /**
     * SyncCallback payload built from the inventory, held until every pending consume has
     * finished.
     */
    private String syncResultStr 								= "";
	
    IabHelper.OnConsumeFinishedListener mSyncConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
			// A failed consume reports SyncCallback with -10 and the helper message and leaves the
			// counter unchanged, so the stored result is not sent through this path.
			if (result.isFailure()) {
				UnityPlayer.UnitySendMessage(UNITY_OBJ, "SyncCallback", GetJsonString(-10,
						result.getMessage()));
			} else {
				UnityPlayer.UnitySendMessage(UNITY_OBJ, "ConsumeCallback", GetJsonString(10));
				syncConsumeCnt--;
                // Example: with two owned items the counter starts at 2; the first success drops
                // it to 1, the second to 0 and sends the stored result.
                if(syncConsumeCnt == 0) {
                	CompleteSync();
                }
			}
        }
    };

	// Consumes every owned in-app item and reports their details back to Unity
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// A failed query reports SyncCallback with -40 and consumes nothing.
			if (result.isFailure()) {
				System.out.println("DiCE result.isFailure() >>" +  result);
				UnityPlayer.UnitySendMessage(UNITY_OBJ, "SyncCallback", GetJsonString(-40));
			} else {
				JSONObject resultJsonObject = new JSONObject();

				try {
					resultJsonObject.put("Result", 0);

					// Only "inapp" items are counted, and the counter is set before any consume
					// starts.
					List<String> skuList = inventory.getAllOwnedSkus("inapp");

					syncConsumeCnt = skuList.size();

					List<JSONObject> productJsonList = new ArrayList<JSONObject>();

					for (Iterator<String> iter = skuList.iterator(); iter.hasNext();) {
						// 소멸성
						String sku = iter.next();
						Purchase purchase = inventory.getPurchase(sku);
						// Every owned item is consumed, while its details from the same inventory
						// are copied into the report.
						mHelper.consumeAsync(purchase, mSyncConsumeFinishedListener);
						SkuDetails skuDetail = inventory.getSkuDetails(purchase.getSku());

						JSONObject productJson = new JSONObject();
						// Product 다 입력하자
						productJson.put("ProductID", skuDetail.getSku());
						productJson.put("Price", skuDetail.getPrice());
						productJson.put("Title", skuDetail.getTitle());
						productJson.put("Description", skuDetail.getDescription());
						productJson.put("Type", skuDetail.getType());

						productJsonList.add(productJson);
					}

					JSONArray array = new JSONArray(productJsonList);
					resultJsonObject.put("Purchase", array);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// With no owned items the counter is already zero, so the result is sent at once;
				// after a JSONException the keys added so far are still sent.
				syncResultStr = resultJsonObject.toString();
				if (syncConsumeCnt == 0) {
					CompleteSync();
				}
			}
		}
	};
    
    //==============================  Buy ==============================
    private Purchase currentPurchase2Buy						= null;
    
    /**
     * The purchase flow is launched with this code, and handleActivityResult passes results to the
     * helper so it can match them.
     */
    static final int RC_REQUEST 								= 10001; // 구매에 고유한 request code로 사용할 설정
    // IabHelper.OnIabPurchaseFinishedListener
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener 	= new IabHelper.OnIabPurchaseFinishedListener() {
    	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

    		// Stored even on failure; consume later works on this value.
    		currentPurchase2Buy = purchase;
    		
            if (result.isFailure()) {
            	UnityPlayer.UnitySendMessage(UNITY_OBJ, "BuyCallback", GetJsonString(-30, result.getMessage()));
            	
                return;
            }
            // Failure codes: -30 when the purchase fails and -31 when the payload check rejects
            // it, both with the helper message.
            if (!verifyDeveloperPayload(purchase)) {
            	UnityPlayer.UnitySendMessage(UNITY_OBJ, "BuyCallback", GetJsonString(-31, result.getMessage()));
                return;
            }

            JSONObject resultJson = new JSONObject();

            try {
				resultJson.put("Result", 0);
				resultJson.put("ProductID", purchase.getSku());
				resultJson.put("OrderID", purchase.getOrderId());
				resultJson.put("OriginalJson", purchase.getOriginalJson());
				resultJson.put("Signature", purchase.getSignature());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Unity receives the purchase details, including the original JSON and signature,
			// before the consume is queued.
			UnityPlayer.UnitySendMessage(UNITY_OBJ, "BuyCallback", resultJson.toString());

			// Posts a CONSUME message, so consumption runs later on the handler thread.
			Consume(purchase.getSku());
    	}
    };
    
    
    /** Verifies the developer payload of a purchase.
     * 
     * @param p	Verifying 할 구매
     * @return 항상 true (모든 구매를 유효한 것으로 간주). */
    boolean verifyDeveloperPayload(Purchase p) {
    	return true;
    }
    
    /**
     * Sends the payload saved by the inventory listener, so it must run after that listener has
     * set syncResultStr.
     */
    private void CompleteSync() {
    	UnityPlayer.UnitySendMessage(UNITY_OBJ, "SyncCallback", syncResultStr);
    }
    
    private void consume(String itemSKU) {
    	
    	// TODO: 검증
    	if(currentPurchase2Buy == null) {
    	}
    	
    	// The item consumed is currentPurchase2Buy, stored by the purchase listener.
    	mHelper.consumeAsync(currentPurchase2Buy, mConsumeFinishedListener);
    }
    
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // 소비 전체 결과까지 잘 동작하면 우리의 게임을 업데이트해야 한다.
    	public void onConsumeFinished(Purchase purchase, IabResult result) {
            // Cleared first so a later consume cannot reuse this purchase; Unity then gets 0 for
            // success or -50 for failure.
            currentPurchase2Buy = null;
            
            if (result.isSuccess()) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, "ConsumeCallback", GetJsonString(0));
            }
            else {
            	UnityPlayer.UnitySendMessage(UNITY_OBJ, "ConsumeCallback", GetJsonString(-50));
            }
        }
    };
    
    /*================================ JsonCreat ==============================*/
    
    public String GetJsonString(int errorCode) {
    	// Example: GetJsonString(-40) returns {"Result":-40}.
    	JSONObject resultJsonObject = new JSONObject();
		try {
			resultJsonObject.put("Result", errorCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resultJsonObject.toString();
    }
    
    public String GetJsonString(int errorCode, String msg) {
    	JSONObject resultJsonObject = new JSONObject();
		try {
			resultJsonObject.put("Result", errorCode);
			// With code -30 and msg "x" the output is {"Result":-30,"message":"x"}.
			resultJsonObject.put("message", msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resultJsonObject.toString();
    }
    
    /*================================ InAppBillingManagerHandler ==============================*/
    public final class InAppBillingManagerHandler extends Handler {
		/**
		 * INIT, CONSUME and BUY map to init, consume and buy in handleMessage; a what value with
		 * no case there is ignored.
		 */
		public static final int INIT	= 100;
		public static final int SYNC	= 101;
		public static final int CONSUME	= 102;
		public static final int BUY		= 103;
    	
    	public InAppBillingManagerHandler(Looper looper) {
    		super(looper);
    	}
    	
    	@Override
    	public void handleMessage(Message msg) {
			// The Bundle keys read below must match those written by Init, Buy and Consume.
			String itemSKU = "";
			Bundle data = null;
			switch(msg.what) {
			case INIT:
				data = msg.getData();
				String name = data.getString("name");
				String prodcutCodeJson = data.getString("prodcutCodeJson");
		    	System.out.println("DiCE @name >>" + name + " @prodcutCodeJson >>" + prodcutCodeJson);
				init(name, prodcutCodeJson);
				break;
			case CONSUME:
				data = msg.getData();
				itemSKU = data.getString("itemSKU");
				consume(itemSKU);
				break;
			case BUY:
				data = msg.getData();
				itemSKU = data.getString("itemSKU");
				buy(itemSKU);
				break;
			}
						
    	}
    }
    
    /*================================ Buy ==============================*/
    public void Buy(String itemSKU) {
    	// The SKU is carried under "itemSKU" to the BUY case.
    	Message msg = mHandler.obtainMessage(InAppBillingManagerHandler.BUY);
    	Bundle data = new Bundle();
    	data.putString("itemSKU", itemSKU);
    	msg.setData(data);
    	mHandler.sendMessage(msg);
    }
    
    // 구매 시작, 유저의 계정을 선택해서 시작
    private void buy(String itemSKU) {
    	
    	// TODO: 게임 특징에 잘 맞는 비연속적인 값을 세팅해야 한다. (각 게임사마다)
    	String payLoad = "";
    	// The payload is empty and verifyDeveloperPayload accepts it; the result returns through
    	// mPurchaseFinishedListener once handleActivityResult forwards the activity result.
    	mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, itemSKU, RC_REQUEST,
                mPurchaseFinishedListener, payLoad);
    }
    
    /*================================ Consume ==============================*/
    public void Consume(String itemSKU) {
    	// Queued like Buy; the handler then calls consume with the SKU.
    	Message msg = mHandler.obtainMessage(InAppBillingManagerHandler.CONSUME);
    	Bundle data = new Bundle();
    	data.putString("itemSKU", itemSKU);
    	msg.setData(data);
    	mHandler.sendMessage(msg);
    }
    
}
