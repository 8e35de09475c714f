package com.android.vending.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the billing helper's inventory (a billing service): what was owned when it was
 * queried, each item's details taken from its purchase.
 */
public class Inventory
{
	private final Map<String, Purchase> purchases;

	Inventory(Map<String, Purchase> owned)
	{
		purchases = new HashMap<String, Purchase>(owned);
	}

	public List<String> getAllOwnedSkus(String itemType)
	{
		List<String> skus = new ArrayList<String>();
		for (Purchase purchase : purchases.values())
		{
			if (purchase.itemType.equals(itemType))
				skus.add(purchase.getSku());
		}
		return skus;
	}

	public Purchase getPurchase(String sku)
	{
		return purchases.get(sku);
	}

	public SkuDetails getSkuDetails(String sku)
	{
		Purchase purchase = purchases.get(sku);
		return purchase == null ? null : new SkuDetails(purchase.itemType, purchase.data);
	}
}
