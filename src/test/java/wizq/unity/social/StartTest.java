/*
 * Checks that launching the activity loads the settings asset into WizQAPI's static getters and
 * starts the ad SDK with the loaded id and signature, and that a missing asset falls back to the
 * production settings. The project ID field is cleared by reflection before and after the second
 * test so that initialize loads again instead of keeping values from an earlier start.
 */
package wizq.unity.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void launchLoadsTheSettingsAssetAndStartsTheAdSdk()
	{
		Robolectric.buildActivity(WizQAPIUnityActivity.class).setup();

		// The asset's sandbox flag is "true", so the googleSandbox* set is handed out.
		assertTrue(WizQAPI.isSandboxMode());
		assertEquals("100000000002", WizQAPI.getProductNumber());
		assertEquals("chartboost-app-id", WizQAPI.getChartboostApplicationID());
		assertEquals("chartboost-app-signature", WizQAPI.getChartboostSignature());
		// The ad SDK logs its onCreate call with the id and signature it got.
		assertEquals("onCreate chartboost-app-id chartboost-app-signature", ShadowLog.getLogsForTag("Chartboost").get(0).msg);
	}

	@Test
	public void missingSettingsAssetGivesTheProductionSetWithoutCrashing() throws Exception
	{
		Field projectId = WizQAPI.class.getDeclaredField("s_ProjectID");
		projectId.setAccessible(true);
		// Clearing the project ID makes initialize load the asset again rather than keep the
		// settings already loaded.
		projectId.set(null, "");
		try
		{
			// A plain Activity is enough here; only the asset name, which does not exist, matters.
			WizQAPI.initialize(Robolectric.buildActivity(Activity.class).get(), "missing.xml");

			assertFalse(WizQAPI.isSandboxMode());
			assertNull(WizQAPI.getProductNumber());
		}
		finally
		{
			// The next start loads the real asset again.
			projectId.set(null, "");
		}
	}
}
