// Stand-in for the Play billing helper's inventory: the purchases owned and the details asked for.
package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory
{
	final Map<String, Purchase> m_Purchases = new HashMap<String, Purchase>();
	final Map<String, SkuDetails> m_SkuDetails = new HashMap<String, SkuDetails>();

	public boolean hasPurchase(String sku)
	{
		return m_Purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku)
	{
		return m_Purchases.get(sku);
	}

	public SkuDetails getSkuDetails(String sku)
	{
		return m_SkuDetails.get(sku);
	}
}
