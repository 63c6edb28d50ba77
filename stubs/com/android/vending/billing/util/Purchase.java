// Stand-in for the Play billing helper's purchase: the SKU bought.
package com.android.vending.billing.util;

public class Purchase
{
	private final String m_Sku;

	public Purchase(String sku)
	{
		m_Sku = sku;
	}

	public String getSku()
	{
		return m_Sku;
	}
}
