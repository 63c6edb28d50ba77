package wizq.unity.social;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** The hosts' part, for the tests and the start: what Unity got, and apps installed on the device. */
final class Hosts
{
	/** The messages the UnityPlayer stand-in logged under "Unity". */
	static List<String> unityMessages()
	{
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
		{
			messages.add(item.msg);
		}
		return messages;
	}

	/** Installs an app of that package whose screen takes an image share. */
	static void installImageShareApp(Context context, String packageName) throws Exception
	{
		ComponentName share = new ComponentName(packageName, packageName + ".Share");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(share);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("image/*");
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(share, filter);
	}
}
