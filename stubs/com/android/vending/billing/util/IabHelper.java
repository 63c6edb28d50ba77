// Stand-in for the Play billing helper and the store behind it (no registry serves the helper, and
// the store is a billing service that is not rebuilt here). The store answers unpaid: a purchase
// screen's result fails with the user-cancelled code unless a test's own call to setStorePays(true)
// made it pay. Its catalogue (SKU to price) is filled by openStore.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper
{
	// The store's response codes for these answers.
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_ERROR = 6;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private static final Map<String, String> s_Catalogue = new HashMap<String, String>();
	private static final Map<String, Purchase> s_Owned = new HashMap<String, Purchase>();
	private static boolean s_Pays = false;

	private boolean m_Disposed = false;
	private int m_RequestCode;
	private String m_PurchasingSku;
	private OnIabPurchaseFinishedListener m_PurchaseListener;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** Opens the store afresh: this catalogue, nothing owned, answering unpaid. */
	public static void openStore(Map<String, String> catalogue)
	{
		s_Catalogue.clear();
		s_Catalogue.putAll(catalogue);
		s_Owned.clear();
		s_Pays = false;
	}

	/** For a test's own call only: whether the purchase screen pays. */
	public static void setStorePays(boolean pays)
	{
		s_Pays = pays;
	}

	public IabHelper(Context context, String base64PublicKey)
	{
	}

	public void enableDebugLogging(boolean enable, String tag)
	{
	}

	public void startSetup(OnIabSetupFinishedListener listener)
	{
		listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException
	{
		if (m_Disposed)
		{
			throw new IabException("The billing helper was disposed.");
		}
		Inventory inventory = new Inventory();
		inventory.m_Purchases.putAll(s_Owned);
		if (querySkuDetails && moreSkus != null)
		{
			for (String sku : moreSkus)
			{
				if (s_Catalogue.containsKey(sku))
				{
					inventory.m_SkuDetails.put(sku, new SkuDetails(s_Catalogue.get(sku)));
				}
			}
		}
		return inventory;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener)
	{
		try
		{
			Inventory inventory = queryInventory(querySkuDetails, moreSkus);
			listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refresh successful."), inventory);
		}
		catch (IabException e)
		{
			listener.onQueryInventoryFinished(new IabResult(RESULT_ERROR, e.getMessage()), null);
		}
	}

	/** Starts the store's purchase screen; its result comes back through handleActivityResult. */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
	{
		m_RequestCode = requestCode;
		m_PurchasingSku = sku;
		m_PurchaseListener = listener;
		Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE");
		purchaseScreen.setPackage("com.android.vending");
		purchaseScreen.putExtra("sku", sku);
		activity.startActivityForResult(purchaseScreen, requestCode);
	}

	/** Claims only the result of this helper's own purchase screen. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (m_PurchaseListener == null || requestCode != m_RequestCode)
		{
			return false;
		}
		OnIabPurchaseFinishedListener listener = m_PurchaseListener;
		m_PurchaseListener = null;
		if (s_Pays)
		{
			Purchase purchase = new Purchase(m_PurchasingSku);
			s_Owned.put(m_PurchasingSku, purchase);
			listener.onIabPurchaseFinished(new IabResult(RESULT_OK, "Success"), purchase);
		}
		else
		{
			listener.onIabPurchaseFinished(new IabResult(RESULT_USER_CANCELED, "User canceled."), null);
		}
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
	{
		if (s_Owned.remove(purchase.getSku()) != null)
		{
			listener.onConsumeFinished(purchase, new IabResult(RESULT_OK, "Successful consume of sku " + purchase.getSku()));
		}
		else
		{
			listener.onConsumeFinished(purchase, new IabResult(RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
		}
	}

	public void dispose()
	{
		m_Disposed = true;
		m_PurchaseListener = null;
	}
}
