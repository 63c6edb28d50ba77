/*
 * Unity-facing activity that runs in-app purchases, price queries, share intents, local
 * notifications and push registration. It answers Unity through UnitySendMessage to a named object
 * and function. Each billing call replaces the single shared IabHelper, works through setup, query
 * and purchase callbacks, and disposes the helper when the flow ends; onActivityResult hands
 * purchase results back to it. onCreate loads WizQAPI's configuration, which supplies the
 * Chartboost keys and the push sender, and the lifecycle overrides forward to Chartboost.
 * Notifications either repeat on a Timer or go through AlarmManager to NotificationReceiver, with
 * their settings also written to a private file.
 */
package wizq.unity.social;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.billing.util.IabException;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.chartboost.sdk.Chartboost;
import com.facebook.unity.FBUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class WizQAPIUnityActivity extends FBUnityPlayerActivity {
	
	private static final String TAG = "WIZQAPI";
	/**
	 * Request code handed to launchPurchaseFlow; the purchase screen's result comes back with it
	 * through onActivityResult.
	 */
	private static final int PURCHASE_CODE = 1001;
	/**
	 * returnCode sent to Unity when the inventory query throws, in place of a billing response
	 * code.
	 */
	private static final String ERROR_CODE = "-1";
	
	/**
	 * At most one helper is live. Each billing entry point disposes the old one, and the callbacks
	 * dispose and clear it when their flow ends.
	 */
	private IabHelper m_IABHelper;
	private NotificationTimerTask m_NotificationTimerTask;
	private Timer m_NotificationTimer;
	/**
	 * Request code for each alarm PendingIntent. It is raised after every use so each alarm gets
	 * its own PendingIntent: the first call uses 1, the next uses 2. It is not stored, so it
	 * starts at 1 again in a new process.
	 */
	public static int s_EventID = 1;
	
	private Chartboost m_Chartboost;
	
	/**
	 * Once setup succeeds, an owned purchase of the product is consumed and reported instead of
	 * making a new purchase. Otherwise the purchase flow starts, and a successful purchase is
	 * consumed afterward. Each outcome is reported to Unity as JSON from createJSONResponse,
	 * unless building that JSON fails.
	 */
	public void buyItem(final String productId, final String base64EncodedPublicKey, final String callBackObjectName, final String callBackFunctionName)
	{
		Log.v(TAG, "Process transaction: id " + productId);

		// The callbacks below read the m_IABHelper field rather than a captured helper, so they
		// act on whichever helper is current when they run.
		disposeIabHelper();
		
		m_IABHelper = new IabHelper(this, base64EncodedPublicKey);
		
		/* base64EncodedPublicKey should be YOUR APPLICATION'S PUBLIC KEY (that you got
	     * from the Google Play developer console. This is not your
	     * developer public key, it's the *app-specific* public key.
	     *
	     * Instead of just storing the entire literal string here embedded in the
	     * program,  construct the key at runtime from pieces or
	     * use bit manipulation (for example, XOR with some other string) to hide
	     * the actual key.  The key itself is not secret information, but we don't
	     * want to make it easy for an attacker to replace the public key with one
	     * of their own and then fake messages from the server.
		*/	
	    m_IABHelper.enableDebugLogging(true, TAG);
		m_IABHelper.startSetup(new IabHelper.OnIabSetupFinishedListener(){
			@Override
			public void onIabSetupFinished(IabResult result) 
			{	
				if (result.isFailure()) 
				{
					Log.v(TAG, result.getMessage());
					disposeIabHelper();
					
					try 
					{
						// The billing response code and the message from the failed setup become
						// returnCode and returnMessage.
						String response = createJSONResponse("buyItem", String.valueOf(result.getResponse()), result.getMessage());
						UnityPlayer.UnitySendMessage(callBackObjectName, callBackFunctionName, response);
					} 
					catch (JSONException e) 
					{
						e.printStackTrace();
					}
				} 
				else 
				{
					try 
					{
						// Synchronous query of owned purchases, without product details, run
						// inside the setup callback.
						Inventory inventory = WizQAPIUnityActivity.this.m_IABHelper.queryInventory(false, null);
						if(inventory != null && inventory.hasPurchase(productId))
				    	{
				    		Log.v(TAG, "Consuming " + productId + "...");
				    		Purchase purchase = inventory.getPurchase(productId);
				    		WizQAPIUnityActivity.this.m_IABHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener(){
				
								@Override
								public void onConsumeFinished(Purchase purchase, IabResult result) {
									disposeIabHelper();

									try 
									{
										// In this reply, returnMessage carries the product id and
										// returnCode carries the consume result.
										String response = createJSONResponse("buyItem", String.valueOf(result.getResponse()), productId);
										UnityPlayer.UnitySendMessage(callBackObjectName, callBackFunctionName, response);
									} 
									catch (JSONException e) 
									{
										e.printStackTrace();
									}
									
								}
				    		});
				    	}
				    	else
				    	{
							Log.v(TAG, "Buying " + productId + "...");
							WizQAPIUnityActivity.this.m_IABHelper.launchPurchaseFlow(
									WizQAPIUnityActivity.this, 
									productId, 
									PURCHASE_CODE, 
									new IabHelper.OnIabPurchaseFinishedListener() 
									{
										@Override
										public void onIabPurchaseFinished(IabResult result, Purchase info) 
										{
											Log.v(TAG, "Purchase finished: " + result.getMessage());
											if (result.isFailure()) 
											{
												Log.v(TAG, result.getMessage());
												// A failed purchase only disposes the helper here;
												// the reply below still goes out with the failure
												// code.
												disposeIabHelper();
											}
											else
											{
												Log.v(TAG, "Consuming " + info.getSku() + "...");
												// Consumption runs asynchronously and disposes the
												// helper when done. The Unity reply below is sent
												// right after consumption starts, so Unity hears the
												// purchase result before consumption ends.
												WizQAPIUnityActivity.this.m_IABHelper.consumeAsync(info, new IabHelper.OnConsumeFinishedListener(){
						
													@Override
													public void onConsumeFinished(Purchase purchase, IabResult result) {
														Log.v(TAG, "Consumption finished...");
														disposeIabHelper();
													}
										    	});
											}
											
											try 
											{
												String response = createJSONResponse("buyItem", String.valueOf(result.getResponse()), productId);
												Log.d(TAG, "BUY ITEM RESULT: " + response);
												UnityPlayer.UnitySendMessage(callBackObjectName, callBackFunctionName, response);
											} 
											catch (JSONException e) 
											{
												e.printStackTrace();
											}
										 }
									}
								);
				    	}
					} 
					catch (IabException e) 
					{
						e.printStackTrace();
						disposeIabHelper();
						try 
						{
							// Query errors carry no billing code, so ERROR_CODE and the exception
							// message are sent.
							String response = createJSONResponse("buyItem", ERROR_CODE, e.getMessage());
							UnityPlayer.UnitySendMessage(callBackObjectName, callBackFunctionName, response);
						} 
						catch (JSONException exception) 
						{
							exception.printStackTrace();
						}
					}
				}
			}
		 });
	}
	
	/**
	 * Builds the reply string Unity receives. For buyItem with code "0" and message "coin" it
	 * gives
	 * {"version":"1.2","type":"json","method":"buyItem","params":{"returnCode":"0","returnMessage":"coin"}},
	 * though the keys may come out in another order.
	 */
	private String createJSONResponse(String methodName, String returnCode, String returnMessage) throws JSONException
	{
		JSONObject params = new JSONObject();
		params.put("returnCode", returnCode);
		params.put("returnMessage", returnMessage);
		
		JSONObject responseJson = new JSONObject();
		responseJson.put("version", "1.2");
		responseJson.put("type", "json");
		responseJson.put("method", methodName);
		responseJson.put("params", params);
		
		Log.d(TAG, "RESPONSE JSON: " + responseJson.toString());
		return responseJson.toString();
	}
	
	/**
	 * Clearing the field makes repeat calls no-ops, and makes handlePaymentActivityResult return
	 * false until a new helper is made.
	 */
	private void disposeIabHelper()
	{
		if (m_IABHelper != null) 
		{
			m_IABHelper.dispose();
			m_IABHelper = null;
		}
	}
	
	/**
	 * Asks for the prices of three fixed coin products and sends Unity a plain string, not JSON.
	 * The string is the query failure message, a missing-details message, or three name:price
	 * lines.
	 */
	public void getProductPrice(final String base64EncodePublicKey, final String callBackObjectName, final String callBackFunctionName)
	{
		disposeIabHelper();
		
		m_IABHelper = new IabHelper(this, base64EncodePublicKey);
		m_IABHelper.enableDebugLogging(true, TAG);
		m_IABHelper.startSetup(new IabHelper.OnIabSetupFinishedListener(){
			@Override
			public void onIabSetupFinished(IabResult result) {
				// An exception while starting the query is caught below, and its message is sent
				// to Unity.
				try 
				{
					ArrayList<String> additionalSkuList = new ArrayList<String>();
					additionalSkuList.add("wizq.horoSchool.coin_100");
					additionalSkuList.add("wizq.horoSchool.coin_220");
					additionalSkuList.add("wizq.horoSchool.coin_480");
					// Passing true requests product details for the listed ids, which
					// getSkuDetails reads below.
					WizQAPIUnityActivity.this.m_IABHelper.queryInventoryAsync(true, additionalSkuList, new IabHelper.QueryInventoryFinishedListener(){
						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory inv) {
							if (result.isFailure()) 
							{
								UnityPlayer.UnitySendMessage(callBackObjectName, callBackFunctionName, result.getMessage());
							} 
							else
							{
								Log.d(TAG, "QUERY: " + result.getMessage());
								SkuDetails coin100 = inv.getSkuDetails("wizq.horoSchool.coin_100");
								SkuDetails coin220 = inv.getSkuDetails("wizq.horoSchool.coin_220");
								SkuDetails coin480 = inv.getSkuDetails("wizq.horoSchool.coin_480");
								if (coin100 == null || coin220 == null || coin480 == null)
								{
									UnityPlayer.UnitySendMessage(callBackObjectName, callBackFunctionName, "Product details missing");
									return;
								}
								// Three lines, for example coin_100:P1\ncoin_220:P2\ncoin_480:P3,
								// where each P is the store's formatted price.
								String response = "coin_100:" + coin100.getPrice() + "\ncoin_220:" + coin220.getPrice() + "\ncoin_480:" + coin480.getPrice();
								
								Log.d(TAG, "QUERY: " + response);
								UnityPlayer.UnitySendMessage(callBackObjectName, callBackFunctionName, response);
							}
						}
					});
				}
				catch(Exception e)
				{
					e.printStackTrace();
					UnityPlayer.UnitySendMessage(callBackObjectName, callBackFunctionName, e.getMessage());
				}
			}
		});
	}
	
	public boolean hasLine()
	{
	    return hasPackage("jp.naver.line.android");
	}
	
	/**
	 * True when some activity of the given package accepts an image share intent under default
	 * matching. An installed app that takes no image shares still gives false. The package name
	 * test is a substring match.
	 */
	private boolean hasPackage(String packageName)
	{
		boolean result = false;
		
	    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
	    sharingIntent.setType("image/*");
	    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Subject");
	    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Text");
	    sharingIntent.setPackage(packageName);
	    List<ResolveInfo> activityList = getPackageManager().queryIntentActivities(sharingIntent, PackageManager.MATCH_DEFAULT_ONLY);
	    for(ResolveInfo app : activityList)
	    {
	        if (app.activityInfo.packageName.contains(packageName))
	        {
	        	result = true;
	            break;
	        }
	    }
	    
	    return result;
	}
	
	public boolean hasWeChat()
	{
	    return hasPackage("com.tencent.mm");
	}
	
	public boolean hasWhatsapp()
	{
	    return hasPackage("com.whatsapp");
	}
	
	/**
	 * Targets a fixed WeChat activity by component name. When it cannot be found, the exception is
	 * printed and nothing is shown.
	 */
	public void shareScreenshotInWeChat(String filename)
	{
		Log.d(TAG, "SHARE WECHAT: " + filename);
		try
        {
            File file = new File(filename);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
            intent.setComponent(comp);
            startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            e.printStackTrace();
        }
	}
	
	/**
	 * Same as shareScreenshotInWeChat, but adds the message text and targets the timeline share
	 * activity.
	 */
	public void shareScreenshotInMoments(String filename, String message)
	{
		Log.d(TAG, "SHARE MOMENTS: " + filename);
        try
        {
            File file = new File(filename);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
            intent.setComponent(comp);
            startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            e.printStackTrace();
        }
	}
	
	public void shareScreenshotInWhatsapp(String filename)
	{
		Log.d(TAG, "SHARE WHATSAPP: " + filename);
		Intent share = new Intent(Intent.ACTION_SEND); 
		share.setType("image/jpeg"); 
		share.setPackage("com.whatsapp"); 
		share.putExtra(Intent.EXTRA_TEXT, "");
		share.putExtra (Intent.EXTRA_STREAM, Uri.parse("file://" + filename));
		startActivity(Intent.createChooser(share, "Share with"));
	}

	public void shareScreenshotInLINE(String filename, String title, String message)
	{
		String url = "line://msg/image" + filename;
		Log.d(TAG, "SHARE LINE: " + url);
		Intent i = new Intent(Intent.ACTION_VIEW,  Uri.parse(url));
		startActivity(i);
	}
	
	/**
	 * First shown after 1 s, then every 30 s; a new call cancels the previous timer.
	 */
	public void startNotificationTimerTask(String tickerText, String title, String content)
	{
		// The field is replaced before the old timer is cancelled. showNotification reads the
		// texts from this field, not from the task that fires.
		m_NotificationTimerTask = new NotificationTimerTask(tickerText, title, content);
		if (m_NotificationTimer != null) m_NotificationTimer.cancel();
		m_NotificationTimer = new Timer();
		m_NotificationTimer.schedule(m_NotificationTimerTask, 1000, 30000);
	}
	
	/**
	 * Carries one set of notification texts; run executes on the Timer's thread and calls the
	 * outer showNotification.
	 */
	class NotificationTimerTask extends TimerTask
	{

		private String m_TickerText;
		private String m_Title;
		private String m_Content;
		
		public NotificationTimerTask(String tickerText, String title, String content)
		{
			m_TickerText = tickerText;
			m_Title = title;
			m_Content = content;
		}
		
		@Override
		public void run() 
		{
			showNotification();
		}
		
		public String getTickerText()
		{
			return m_TickerText;
		}
		public String getTitle()
		{
			return m_Title;
		}
		public String getContent()
		{
			return m_Content;
		}
	}
	
	/**
	 * Needs m_NotificationTimerTask to be set by startNotificationTimerTask first, since the texts
	 * come from it. The icon is looked up by drawable name. notify uses id 0, so each showing
	 * replaces the last one instead of stacking. Tapping the notification opens this activity.
	 */
	public void showNotification()
	{
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        Intent notifyIntent = new Intent(this, WizQAPIUnityActivity.class);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent appIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);
		
		Notification notification = new Notification();
		notification.icon = getResources().getIdentifier("icon72_final3", "drawable", getPackageName()); 
		notification.tickerText = m_NotificationTimerTask.getTickerText();
		notification.defaults = Notification.DEFAULT_ALL;
		notification.setLatestEventInfo(this, m_NotificationTimerTask.getTitle(), m_NotificationTimerTask.getContent(), appIntent);
		notificationManager.notify(0, notification);
	}
	
	/**
	 * Saves the settings to the private file notification, overwriting any earlier copy, and
	 * broadcasts them to NotificationReceiver through an alarm. nextShowTime is the call time plus
	 * interval seconds, so an interval of 3600 gives one hour later.
	 */
	public void startNotificationService(String tickerText, String title, String content, int interval)
	{
		
		// Time of the next notification
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, interval);
		
		// Write to local file
		try
		{
			JSONObject params = new JSONObject();
			// A failed put is only printed, and the partly filled object is still written.
			try 
			{
				params.put("tickerText", tickerText);
				params.put("title", title);
				params.put("content", content);
				params.put("interval", interval);
				params.put("nextShowTime", cal.getTimeInMillis());
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			FileOutputStream fos = openFileOutput("notification", Context.MODE_PRIVATE);
			try
			{
				fos.write(params.toString().getBytes());
			}
			finally
			{
				fos.close();
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
		Intent alarmIntent = new Intent(this, NotificationReceiver.class);
		alarmIntent.putExtra("tickerText", tickerText);
		alarmIntent.putExtra("title", title);
		alarmIntent.putExtra("content", content);
		alarmIntent.putExtra("interval", interval);
		alarmIntent.putExtra("nextShowTime", cal.getTimeInMillis());
		// A new request code on each call keeps this PendingIntent apart from earlier ones, so
		// earlier alarms are not replaced.
		PendingIntent pendingAlarm = PendingIntent.getBroadcast(this, s_EventID, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		s_EventID += 1;
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// The alarm fires at the current time, not at nextShowTime; the receiver gets nextShowTime
		// in the extras.
		am.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingAlarm);
	}
	
	public void registerGCMForPushingNotification(final String callBackObjectName, final String callBackFunctionName)
	{
		// After registration succeeds, the id is sent to the server on the receiver's thread,
		// which blocks up to about 10 s; Unity gets "true" only once the server has answered.
		registerGCM(new OnGCMRegistrationCompletedListener() 
		{
			
			@Override
			public void onSuccess(String registrationID) 
			{
				// Returns at once if the configuration was already loaded.
				WizQAPI.initialize(WizQAPIUnityActivity.this, "wizqapi_configuration.xml");
				boolean isSucceed = WizQAPI.saveGCMRegistration(registrationID);
				// A false result sends nothing, so Unity hears only of success.
				if(isSucceed)
				{
					UnityPlayer.UnitySendMessage(callBackObjectName, callBackFunctionName, Boolean.toString(true));
				}
			}
		});
	}
	
	public void registerGCM(OnGCMRegistrationCompletedListener listener)
	{
		// The listener is stored before the request goes out, so the receiver has it when the
		// registration reply arrives. initialize must run before getProductNumber, which would
		// otherwise return an empty string.
		GCMBroadcastReceiver.SetOnGCMRegistrationCompletedListener(listener);
		WizQAPI.initialize(this, "wizqapi_configuration.xml");
		
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		registrationIntent.setPackage("com.google.android.gsf");
		// The app PendingIntent identifies this package to the registration service, and sender is
		// the product number from the configuration.
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", WizQAPI.getProductNumber());
		startService(registrationIntent);
	}
	
	@Override 
    protected void onCreate (Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		
		// The configuration must load before the Chartboost keys are read below.
		WizQAPI.initialize(this, "wizqapi_configuration.xml");
		
		// Set Chartboost
		m_Chartboost = Chartboost.sharedChartboost();
		String chartboostAppId = WizQAPI.getChartboostApplicationID();
		String chartboostAppSignature = WizQAPI.getChartboostSignature();
		
		Log.d(TAG, "Chartboost ID: " + chartboostAppId);
		
		m_Chartboost.onCreate(this, chartboostAppId, chartboostAppSignature, null);
    }
	
	@Override
    protected void onDestroy() 
	{
        super.onDestroy();
        m_Chartboost.onDestroy(this);
    }

    @Override
    protected void onStop() 
    {
        super.onStop();
        m_Chartboost.onStop(this);
    }

    @Override
    protected void onStart() 
    {
        super.onStart();
        m_Chartboost.startSession();
        m_Chartboost.onStart(this);
    }
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		Log.d("WizQAPIActivity", "request code: " + String.valueOf(requestCode));
		// The billing helper gets the first chance at the result; only results it does not handle
		// reach the superclass.
		if (!handlePaymentActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d("WizQAPIActivity", "onActivityResult handled by IABUtil.");
		}
	}
	
	public boolean handlePaymentActivityResult(int requestCode, int resultCode, Intent data) 
    {
		// False when no helper is live, for example after a flow has finished and disposed it.
		return m_IABHelper != null && m_IABHelper.handleActivityResult(requestCode, resultCode, data);
	}
}
