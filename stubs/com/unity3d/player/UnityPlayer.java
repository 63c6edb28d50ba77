// Stand-in for Unity's player, the host program that loads this plug-in: only the call that sends
// an answer back to a C# script. Each message is logged under the tag "Unity", so a run and a test
// read what Unity would get.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i("Unity", gameObject + "." + method + ": " + message);
	}
}
