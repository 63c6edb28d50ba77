// Stand-in for the Play billing helper's product details: the price of one SKU.
package com.android.vending.billing.util;

public class SkuDetails
{
	private final String m_Price;

	public SkuDetails(String price)
	{
		m_Price = price;
	}

	public String getPrice()
	{
		return m_Price;
	}
}
