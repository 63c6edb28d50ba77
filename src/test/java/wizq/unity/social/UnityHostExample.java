/*
 * Plays the host's part end to end and prints it: each step calls the activity's public methods by
 * name through call, then Android's replies (purchase screen result, installed app, fired alarms,
 * boot and push broadcasts) are fed back in. Unity's messages are read from the log and printed
 * once each, tracked by a count of those already shown. Printed notifications are cancelled after
 * printing, so each later print lists only new ones. Steps run in one test in the order shown, and
 * the later ones rely on the state earlier ones left, such as the alarm re-armed by the first
 * fire.
 */
package wizq.unity.social;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.util.IabHelper;

import gameserver.GameServer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start. Unity, the host that loads this plug-in, isn't to be had, so this plays its part in
 * Robolectric: it launches WizQAPIUnityActivity, calls the activity's public methods by name as the
 * C# scripts do, and prints each call and what Unity gets back. Android's part (the store's purchase
 * screen, installed apps, alarms, the push service's broadcasts) is played as a device would.
 * Run: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	private WizQAPIUnityActivity m_Activity;
	/**
	 * How many Unity log messages are already printed; printUnity starts from here, so none is
	 * printed twice.
	 */
	private int m_UnitySeen = 0;

	@Test
	public void run() throws Exception
	{
		m_Activity = Robolectric.buildActivity(WizQAPIUnityActivity.class).setup().get();
		System.out.println("== Start: " + m_Activity.getClass().getName() + " launched");
		System.out.println("settings loaded: sandbox=" + WizQAPI.isSandboxMode() + ", push sender="
				+ WizQAPI.getProductNumber() + ", ad id=" + WizQAPI.getChartboostApplicationID()
				+ ", ad signature=" + WizQAPI.getChartboostSignature());

		System.out.println("== Purchases: the store's catalogue holds the three coins");
		// Reopening also leaves nothing owned and the store unpaid, so the purchase below fails.
		IabHelper.openStore(Map.of("wizq.horoSchool.coin_100", "$0.99", "wizq.horoSchool.coin_220", "$1.99",
				"wizq.horoSchool.coin_480", "$3.99"));
		call("getProductPrice", "app-public-key", "Shop", "OnProductPrice");
		call("buyItem", "wizq.horoSchool.coin_100", "app-public-key", "Shop", "OnBuyItem");
		Intent purchaseScreen = shadowOf(m_Activity).getNextStartedActivityForResult().intent;
		System.out.println("  purchase screen started: " + purchaseScreen);
		System.out.println("  the store's screen answers: not paid");
		// The cancelled result comes back with returnCode "1"; unpaid, an OK result would give the
		// same.
		shadowOf(m_Activity).receiveResult(purchaseScreen, Activity.RESULT_CANCELED, null);
		printUnity();

		System.out.println("== Sharing: no share app installed, then LINE installed");
		call("hasLine");
		// Installing one app turns only the first check true; the other two stay false.
		Hosts.installImageShareApp(m_Activity, "jp.naver.line.android");
		System.out.println("  installed jp.naver.line.android");
		call("hasLine");
		call("hasWeChat");
		call("hasWhatsapp");
		String screenshot = "/sdcard/screenshot.png";
		call("shareScreenshotInWeChat", screenshot);
		printStarted();
		call("shareScreenshotInMoments", screenshot, "My score");
		printStarted();
		call("shareScreenshotInWhatsapp", screenshot);
		printStarted();
		call("shareScreenshotInLINE", screenshot, "Title", "My score");
		printStarted();

		System.out.println("== Local notifications");
		call("startNotificationTimerTask", "Ticker", "Timer title", "Timer content");
		// The timer task shows its notification from another thread, so the run waits instead of
		// idling the looper; the task is left running.
		Thread.sleep(1500);
		printNotifications();
		call("startNotificationService", "Ticker", "Alarm title", "Alarm content", 1);
		System.out.println("  file \"notification\": " + readNotificationFile());
		System.out.println("  the alarm fires at once, before the time:");
		// Fired before the due time, the alarm shows nothing and only sets itself again.
		fireAlarm();
		// 1100 ms passes the due time set by interval 1, so the next fire shows the notification.
		Thread.sleep(1100);
		System.out.println("  a second later, the re-armed alarm fires:");
		fireAlarm();
		System.out.println("  device reboots:");
		// The boot broadcast reloads the saved schedule and sets the alarm again.
		m_Activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("  file \"notification\": " + readNotificationFile());

		System.out.println("== Push notifications: the game's server stand-in runs on this machine");
		// The registration only reaches Unity as "true" while this server runs.
		GameServer server = new GameServer();
		try
		{
			call("registerGCMForPushingNotification", "Push", "OnRegistered");
			Intent register = shadowOf(m_Activity).getNextStartedService();
			System.out.println("  push service gets " + register + " sender=" + register.getStringExtra("sender"));
			System.out.println("  push service answers with a registration id");
			m_Activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
					.addCategory(m_Activity.getPackageName()).putExtra("registration_id", "device-registration-id"));
			shadowOf(Looper.getMainLooper()).idle();
			for (GameServer.Request request : server.getRequests())
			{
				System.out.println("  game's server got " + request);
			}
			printUnity();
		}
		finally
		{
			server.stop();
		}
		// From here on push messages are printed rather than collected.
		GCMBroadcastReceiver.SetOnGCMReceiver(message -> System.out.println("  OnGCMReceiver gets " + message));
		System.out.println("  push service delivers a message");
		m_Activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(m_Activity.getPackageName())
				.putExtra("notification", "{\"title\":\"Event\",\"content\":\"Double coins today\",\"tickerText\":\"New event\"}"));
		shadowOf(Looper.getMainLooper()).idle();
		printNotifications();
	}

	private void printStarted()
	{
		Intent started = shadowOf(m_Activity).getNextStartedActivity();
		// A chooser carries the real intent in EXTRA_INTENT; the stream is read from that inner
		// intent when present, otherwise from the started one.
		Intent chosen = started.getParcelableExtra(Intent.EXTRA_INTENT);
		System.out.println("  started " + started + (chosen == null ? "" : " choosing " + chosen)
				+ " stream=" + (chosen == null ? started : chosen).getParcelableExtra(Intent.EXTRA_STREAM));
	}

	private void fireAlarm() throws Exception
	{
		ShadowAlarmManager alarms = shadowOf((AlarmManager) m_Activity.getSystemService(Context.ALARM_SERVICE));
		// Fires the next alarm and keeps it scheduled, so the printed count shows whether the
		// receiver set another.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		printNotifications();
		System.out.println("  file \"notification\": " + readNotificationFile());
		System.out.println("  alarms set: " + alarms.getScheduledAlarms().size());
	}

	private void printNotifications() throws Exception
	{
		NotificationManager manager = (NotificationManager) m_Activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(manager).getAllNotifications())
		{
			System.out.println("  notification: ticker=" + n.tickerText + ", title=" + n.extras.get(Notification.EXTRA_TITLE)
					+ ", content=" + n.extras.get(Notification.EXTRA_TEXT) + ", icon=" + n.icon);
		}
		// Cancelling after printing keeps notifications from being printed again by a later step.
		manager.cancelAll();
	}

	private String readNotificationFile() throws Exception
	{
		File file = m_Activity.getFileStreamPath("notification");
		// "(none)" is printed once the schedule file does not exist.
		return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "(none)";
	}

	/** Calls the activity's public method by name, as Unity does, and prints what comes back. */
	private Object call(String name, Object... args) throws Exception
	{
		// Matches by name and argument count only, taking the first public method found, inherited
		// ones included; reflection unboxes Integer arguments for int parameters.
		for (Method method : m_Activity.getClass().getMethods())
		{
			if (method.getName().equals(name) && method.getParameterCount() == args.length)
			{
				Object result = method.invoke(m_Activity, args);
				// Idling runs any work the call posted to the main thread before its messages are
				// printed.
				shadowOf(Looper.getMainLooper()).idle();
				System.out.println("Unity calls " + name + Arrays.toString(args)
						+ (method.getReturnType() == void.class ? "" : " -> " + result));
				printUnity();
				return result;
			}
		}
		// Reached only when no public method has that name and argument count.
		throw new NoSuchMethodException(name);
	}

	private void printUnity()
	{
		List<String> messages = Hosts.unityMessages();
		for (; m_UnitySeen < messages.size(); m_UnitySeen++)
		{
			System.out.println("  Unity gets " + messages.get(m_UnitySeen));
		}
	}
}
