// Stand-in for the Chartboost ad SDK, an ad service that is not rebuilt here: the members the
// activity calls, each of which only logs.
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

public class Chartboost
{
	private static final String TAG = "Chartboost";
	private static Chartboost s_Shared;

	public static Chartboost sharedChartboost()
	{
		if (s_Shared == null)
		{
			s_Shared = new Chartboost();
		}
		return s_Shared;
	}

	/**
	 * The delegate is ignored here, so no ad callbacks ever reach it.
	 */
	public void onCreate(Activity activity, String appId, String appSignature, Object delegate)
	{
		Log.i(TAG, "onCreate " + appId + " " + appSignature);
	}

	public void startSession()
	{
		Log.i(TAG, "startSession");
	}

	public void onStart(Activity activity)
	{
		Log.i(TAG, "onStart");
	}

	public void onStop(Activity activity)
	{
		Log.i(TAG, "onStop");
	}

	public void onDestroy(Activity activity)
	{
		Log.i(TAG, "onDestroy");
	}
}
