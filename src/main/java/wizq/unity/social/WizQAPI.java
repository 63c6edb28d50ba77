/*
 * Holds plug-in settings that are loaded once from an XML asset, and sends the push registration
 * id to the server. initialize flattens the file into a tag-to-text map, picks the sandbox or
 * production key set, and stores it in static fields. The getters and the registration task read
 * those fields. saveGCMRegistration starts the request task and blocks the calling thread until
 * the task finishes, is cancelled or times out.
 */
package wizq.unity.social;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/*
 * WizQ social plug in for Unity on Android 
 * 
 * We pass all the Settings for OAuth via a xml file in asset.
 * */
public class WizQAPI 
{		
	private static final String SOCIAL_NETWORK_TYPE = "google";
	static final int HTTP_POLL_INTERVAL = 100; 
	static final int HTTP_TIMEOUT = 10000; 
	
	private static String s_ProjectID = "";
	private static String s_ConsumerKey = "";
	private static String s_ConsumerSecret = "";
	private static String s_ProductNumber = "";
	private static String s_ChartboostID = "";
	private static String s_ChartboostSignature = "";
	private static boolean s_IsSandboxMode = false;
	
	private static final String TAG = "WizQAPI";
	
	static void initialize(final Activity currentActivity, final String configPath)
	{
		// This compares references. The field starts as the literal, so any assigned value, even
		// null for a missing key, counts as initialized and later calls return at once.
		if(s_ProjectID != "")
		{
			Log.v(TAG, "wizQAPI has already been initialized.");
			return;
		}
		
		TreeMap<String, String> result = loadOptionsFromXmlAssets(currentActivity, configPath, true);
		// A file without a sandbox entry, or one that failed to load, gives the production set.
		boolean isSandBoxMode = "true".equals(result.get("sandbox"));
		
		// OAuth for WizQ server
		String s = (isSandBoxMode) ? "Sandbox" : "";
		// Keys take the network prefix and an optional mode word, so sandbox mode reads
		// googleSandboxConsumerKey and production reads googleConsumerKey. A missing key stores
		// null. The Chartboost entries below are read the same way in both modes.
		s_ConsumerKey = result.get(SOCIAL_NETWORK_TYPE + s + "ConsumerKey");
		s_ConsumerSecret = result.get(SOCIAL_NETWORK_TYPE + s + "ConsumerSecret");					
		s_ProjectID = result.get(SOCIAL_NETWORK_TYPE + s + "ProjectId");
		s_IsSandboxMode = isSandBoxMode;
		
		// Push notification settings
		s_ProductNumber = result.get(SOCIAL_NETWORK_TYPE + s + "ProductNumber");
		
		// Chartboost
		s_ChartboostID = result.get("chartboostAppId");
		s_ChartboostSignature = result.get("chartboostAppSignature");
	}
	
	/**
	 * Pairs each start tag's name with the next text event and ignores nesting, so
	 * <sandbox>true</sandbox> maps sandbox to true, and a repeated tag keeps its last text. The
	 * name is cleared only after a text event, so whitespace between tags can be stored under the
	 * tag before it. Parse and read errors are logged, and the entries read so far are returned.
	 */
	private static TreeMap<String, String> loadOptionsFromXmlAssets(final Context context, final String xmlpath, final boolean ignoreExceptions)
	{
		TreeMap<String, String> result = new TreeMap<String, String>();
		InputStream is = null;
		try
		{
			is = context.getAssets().open(xmlpath);
			XmlPullParser xml = XmlPullParserFactory.newInstance().newPullParser();
			xml.setInput(is, "UTF-8");
			Log.d(TAG, "CONFIGURATION: " + xml);
			if(xml != null)
			{
				String k = null;
				int tag = xml.getEventType();
				while(xml.getEventType() != XmlPullParser.END_DOCUMENT)
				{
					if(tag == XmlPullParser.START_TAG)
					{
						k = xml.getName();
					}
					else if(xml.getEventType () == XmlPullParser.TEXT && k != null)
					{
						result.put(k, xml.getText());
						k = null;
					}
					xml.next();
					tag = xml.getEventType();
				}
			}
		}
		catch (XmlPullParserException pe)
		{
			Log.d(TAG, "Fail to parse wizQAPI config,  error: " + pe.getMessage());
		}
		catch (IOException ioe)
		{
			Log.d(TAG, "Fail to get wizQAPI config,  error: " + ioe.getMessage());
		}
		catch (Exception e)
		{
			if(!ignoreExceptions) 
			{
				throw new RuntimeException(e);
			}
		}
		finally
		{
			if(is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return result;
	}
	
	public static boolean saveGCMRegistration(String registrationID)
	{
		return saveGCMRegistrationWithOAuth(registrationID);
	}
	
	private static boolean saveGCMRegistrationWithOAuth(String registrationID) 
	{
		SaveGCMRegistrationReqestTask task = new SaveGCMRegistrationReqestTask(s_ConsumerKey, s_ConsumerSecret, s_ProjectID, registrationID);
		task.execute();
		int timeElapsed = 0;
		// Polls every 100 ms while the task runs. Because of the <= test it sleeps up to 101
		// times, about 10.1 s. An interrupted sleep adds no time, so the wait still runs to the
		// limit.
		while(task.isCancelled() ==  false && timeElapsed <= HTTP_TIMEOUT && task.isFinished() == false) 
		{  
			try 
			{
				Thread.sleep(HTTP_POLL_INTERVAL); 
				timeElapsed += HTTP_POLL_INTERVAL;
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
		}
		
		// Success only when the request finished with an answer; a failure or timeout leaves none.
		return task.isFinished() && task.getResult() != null;
	}
	
	/**
	 * Before initialize, these getters return empty strings; after it, they return null where the
	 * config lacks the key.
	 */
	static String getChartboostApplicationID()
	{
		return s_ChartboostID;
	}
	
	static String getChartboostSignature()
	{
		return s_ChartboostSignature;
	}
	
	static String getProductNumber()
	{
		return s_ProductNumber;
	}
	
	static boolean isSandboxMode()
	{
		return s_IsSandboxMode;
	}
	
}
