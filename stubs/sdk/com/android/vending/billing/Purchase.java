package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the billing helper's purchase (a billing service), read from the store's JSON.
 */
public class Purchase
{
	final String itemType;
	private final String json;
	private final String signature;
	final JSONObject data;

	/**
	 * Gives no token or payload, unlike the sample helper's Purchase.
	 */
	public Purchase(String itemType, String json, String signature) throws JSONException
	{
		this.itemType = itemType;
		this.json = json;
		this.signature = signature;
		data = new JSONObject(json);
	}

	public String getSku()
	{
		return data.optString("productId");
	}

	public String getOrderId()
	{
		return data.optString("orderId");
	}

	public String getOriginalJson()
	{
		return json;
	}

	public String getSignature()
	{
		return signature;
	}
}
