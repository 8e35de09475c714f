package com.android.vending.billing;

import org.json.JSONObject;

/**
 * Stand-in for the billing helper's item details (a billing service), read from its purchase's JSON.
 */
public class SkuDetails
{
	private final String itemType;
	private final JSONObject data;

	SkuDetails(String itemType, JSONObject data)
	{
		this.itemType = itemType;
		this.data = data;
	}

	public String getSku()
	{
		return data.optString("productId");
	}

	public String getPrice()
	{
		return data.optString("price");
	}

	public String getTitle()
	{
		return data.optString("title");
	}

	public String getDescription()
	{
		return data.optString("description");
	}

	public String getType()
	{
		return itemType;
	}
}
