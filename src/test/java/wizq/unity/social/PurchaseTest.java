/*
 * Drives the activity's purchase calls against the billing helper's in-memory store and checks
 * what Unity is sent, read back from the log. The store's catalogue, owned items and pays flag are
 * static, so every helper and every test shares them, and setUp reopens the store before each
 * test. A purchase goes from buyItem to a started purchase screen, then through receiveResult back
 * into the activity and its helper's handleActivityResult, ending in one Unity message whose
 * returnCode is "0" when paid and "1" when not.
 */
package wizq.unity.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest
{
	/**
	 * The one SKU each purchase test buys; its full text comes back as returnMessage in the
	 * envelope.
	 */
	private static final String COIN = "wizq.horoSchool.coin_100";

	private WizQAPIUnityActivity m_Activity;

	@Before
	public void setUp()
	{
		// openStore also empties the owned items and turns paying off, so each test starts unpaid
		// with nothing owned, whatever an earlier test left.
		IabHelper.openStore(Map.of(COIN, "$0.99", "wizq.horoSchool.coin_220", "$1.99", "wizq.horoSchool.coin_480", "$3.99"));
		m_Activity = Robolectric.buildActivity(WizQAPIUnityActivity.class).setup().get();
	}

	private static String envelope(String returnCode)
	{
		// The prefix is the object and method names given to buyItem; envelope("1") is the unpaid
		// answer, as "1" is the store's user-cancelled code.
		return "Shop.OnBuy: {\"version\":\"1.2\",\"type\":\"json\",\"method\":\"buyItem\",\"params\":{\"returnCode\":\""
				+ returnCode + "\",\"returnMessage\":\"" + COIN + "\"}}";
	}

	/** Buys the coin and answers the purchase screen; returns what Unity got. */
	private List<String> buyAndAnswer()
	{
		m_Activity.buyItem(COIN, "key", "Shop", "OnBuy");
		// Popping the started screen gives the intent and request code that receiveResult routes
		// back to the activity.
		ShadowActivity.IntentForResult screen = shadowOf(m_Activity).getNextStartedActivityForResult();
		assertEquals(COIN, screen.intent.getStringExtra("sku"));
		shadowOf(m_Activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
		return Hosts.unityMessages();
	}

	private boolean owned() throws Exception
	{
		// A fresh helper is not disposed, so queryInventory does not throw, and it reads the
		// shared owned map, so it sees what the activity's helper bought.
		return new IabHelper(m_Activity, "key").queryInventory(false, null).hasPurchase(COIN);
	}

	@Test
	public void getProductPriceSendsTheCatalogPricesOrReportsAMissingOne()
	{
		m_Activity.getProductPrice("key", "Shop", "OnPrice");
		// Reopening without coin_480 makes the second price call find a missing detail.
		IabHelper.openStore(Map.of(COIN, "$0.99", "wizq.horoSchool.coin_220", "$1.99"));
		m_Activity.getProductPrice("key", "Shop", "OnPrice");

		// Prices come in a fixed order with the "wizq.horoSchool." part dropped, one SKU per line,
		// while Map.of has no set order.
		assertEquals(List.of("Shop.OnPrice: coin_100:$0.99\ncoin_220:$1.99\ncoin_480:$3.99",
				"Shop.OnPrice: Product details missing"), Hosts.unityMessages());
	}

	@Test
	public void unpaidPurchaseReportsTheFailedCodeAndDisposesTheHelper()
	{
		assertEquals(List.of(envelope("1")), buyAndAnswer());
		// The helper is gone, so a later result for its request code is not claimed.
		assertFalse(m_Activity.handlePaymentActivityResult(1001, Activity.RESULT_OK, null));
	}

	@Test
	public void paidPurchaseReportsSuccessAndConsumesTheItem() throws Exception
	{
		// With paying on, handleActivityResult records the purchase as owned and reports success.
		IabHelper.setStorePays(true);

		assertEquals(List.of(envelope("0")), buyAndAnswer());
		// Not owned after success shows the activity consumed the coin it bought.
		assertFalse(owned());
	}

	@Test
	public void ownedItemIsConsumedAndReportedWithoutANewPurchase() throws Exception
	{
		IabHelper.setStorePays(true);
		// A separate helper buys with request code 7 and answers itself, so the coin is owned
		// before the activity is involved.
		IabHelper earlier = new IabHelper(m_Activity, "key");
		earlier.launchPurchaseFlow(m_Activity, COIN, 7, (IabResult result, Purchase info) -> {});
		earlier.handleActivityResult(7, Activity.RESULT_OK, null);
		// Pops that helper's screen so the later null check sees only what the activity starts.
		shadowOf(m_Activity).getNextStartedActivityForResult();
		assertTrue(owned());

		m_Activity.buyItem(COIN, "key", "Shop", "OnBuy");

		// No purchase screen: the already owned coin is consumed and reported as success instead.
		assertNull(shadowOf(m_Activity).getNextStartedActivityForResult());
		assertEquals(List.of(envelope("0")), Hosts.unityMessages());
		assertFalse(owned());
	}

	@Test
	public void onlyTheLiveHelpersRequestIsClaimed()
	{
		// Before any buyItem the activity holds no helper, so nothing is claimed.
		assertFalse(m_Activity.handlePaymentActivityResult(1001, Activity.RESULT_OK, null));

		m_Activity.buyItem(COIN, "key", "Shop", "OnBuy");
		Intent screen = shadowOf(m_Activity).getNextStartedActivityForResult().intent;
		// A result for another request code is not claimed and sends Unity nothing.
		assertFalse(m_Activity.handlePaymentActivityResult(42, Activity.RESULT_OK, new Intent()));
		assertTrue(Hosts.unityMessages().isEmpty());

		// The helper ignores the result code, so a cancel with the store unpaid gives the same "1"
		// as an unpaid OK.
		shadowOf(m_Activity).receiveResult(screen, Activity.RESULT_CANCELED, null);
		assertEquals(List.of(envelope("1")), Hosts.unityMessages());
	}
}
