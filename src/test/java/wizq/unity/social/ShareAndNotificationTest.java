package wizq.unity.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.TimerTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ShareAndNotificationTest
{
	private WizQAPIUnityActivity m_Activity;
	/**
	 * The alarm shadow lets tests look at the scheduled alarms and fire them without waiting.
	 */
	private ShadowAlarmManager m_Alarms;
	private NotificationManager m_Notifications;

	@Before
	public void setUp()
	{
		m_Activity = Robolectric.buildActivity(WizQAPIUnityActivity.class).setup().get();
		m_Alarms = shadowOf((AlarmManager) m_Activity.getSystemService(Context.ALARM_SERVICE));
		m_Notifications = (NotificationManager) m_Activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private JSONObject savedSchedule() throws Exception
	{
		// The schedule file holds at least nextShowTime, a time in milliseconds compared with
		// System.currentTimeMillis, and the title.
		return new JSONObject(new String(Files.readAllBytes(m_Activity.getFileStreamPath("notification").toPath())));
	}

	private void fireAlarm()
	{
		// peek leaves the alarm scheduled, so the counts read afterwards include only what the
		// receiver set again.
		ShadowAlarmManager.ScheduledAlarm alarm = m_Alarms.peekNextScheduledAlarm();
		assertEquals(NotificationReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		m_Alarms.fireAlarm(alarm);
		// Idling runs the receiver the fired alarm broadcast reaches before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertShown(Notification notification, String ticker, String title, String content)
	{
		assertEquals(ticker, notification.tickerText);
		assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(content, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(m_Activity.getResources().getIdentifier("icon72_final3", "drawable", m_Activity.getPackageName()), notification.icon);
		// getIdentifier returns 0 for a missing drawable, so without this check a notification
		// without an icon would match a missing resource.
		assertNotEquals(0, notification.icon);
	}

	@Test
	public void shareAppChecksAreTrueOnlyForAnInstalledImageShareApp() throws Exception
	{
		// Nothing is installed yet, so all three checks are false.
		assertFalse(m_Activity.hasLine() || m_Activity.hasWeChat() || m_Activity.hasWhatsapp());

		Hosts.installImageShareApp(m_Activity, "jp.naver.line.android");
		Hosts.installImageShareApp(m_Activity, "com.tencent.mm");
		Hosts.installImageShareApp(m_Activity, "com.whatsapp");

		assertTrue(m_Activity.hasLine() && m_Activity.hasWeChat() && m_Activity.hasWhatsapp());
	}

	@Test
	public void shareScreenshotStartsTheIntentEachBuilds()
	{
		// Every share method is expected to attach the path as a file Uri.
		Uri stream = Uri.fromFile(new File("/sdcard/shot.png"));

		m_Activity.shareScreenshotInWeChat("/sdcard/shot.png");
		Intent weChat = shadowOf(m_Activity).getNextStartedActivity();
		assertEquals(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"), weChat.getComponent());
		assertEquals(stream, weChat.getParcelableExtra(Intent.EXTRA_STREAM));

		m_Activity.shareScreenshotInMoments("/sdcard/shot.png", "My score");
		Intent moments = shadowOf(m_Activity).getNextStartedActivity();
		assertEquals(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"), moments.getComponent());
		assertEquals("My score", moments.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(stream, moments.getParcelableExtra(Intent.EXTRA_STREAM));

		m_Activity.shareScreenshotInWhatsapp("/sdcard/shot.png");
		// One share method wraps its intent in a chooser; the inner intent is tied to a package
		// and typed image/jpeg.
		Intent chooser = shadowOf(m_Activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent whatsapp = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.whatsapp", whatsapp.getPackage());
		assertEquals("image/jpeg", whatsapp.getType());
		assertEquals(stream, whatsapp.getParcelableExtra(Intent.EXTRA_STREAM));

		m_Activity.shareScreenshotInLINE("/sdcard/shot.png", "Title", "My score");
		Intent line = shadowOf(m_Activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, line.getAction());
		assertEquals(Uri.parse("line://msg/image/sdcard/shot.png"), line.getData());
	}

	@Test
	public void timerTaskShowsTheNotification() throws Exception
	{
		m_Activity.startNotificationTimerTask("Ticker", "Title", "Content");
		try
		{
			// The timer task runs on its own thread, so idling the looper cannot wait for it; this
			// polls every 100 ms for up to 5000 ms.
			for (int waited = 0; waited < 5000 && shadowOf(m_Notifications).size() == 0; waited += 100)
			{
				Thread.sleep(100);
			}
			// The timer path shows under notification id 0, the alarm path under id 1.
			assertShown(shadowOf(m_Notifications).getNotification(0), "Ticker", "Title", "Content");
		}
		finally
		{
			// The task is read by reflection and cancelled so it does not run after this test
			// ends.
			Field task = WizQAPIUnityActivity.class.getDeclaredField("m_NotificationTimerTask");
			task.setAccessible(true);
			((TimerTask) task.get(m_Activity)).cancel();
		}
	}

	@Test
	public void scheduledNotificationShowsOnlyWhenDueAndReArms() throws Exception
	{
		// The last argument, 1, sets the interval the saved due time is derived from.
		m_Activity.startNotificationService("Ticker", "Title", "Content", 1);
		long due = savedSchedule().getLong("nextShowTime");
		assertEquals("Title", savedSchedule().getString("title"));

		// Not yet due: nothing shown, the schedule saved and the alarm set again.
		fireAlarm();
		assertEquals(0, shadowOf(m_Notifications).size());
		assertEquals(due, savedSchedule().getLong("nextShowTime"));
		assertEquals(1, m_Alarms.getScheduledAlarms().size());

		// Sleeps until 100 ms past the saved due time, so the next alarm finds it due.
		Thread.sleep(due - System.currentTimeMillis() + 100);
		fireAlarm();
		assertShown(shadowOf(m_Notifications).getNotification(1), "Ticker", "Title", "Content");
		// Showing moves the due time later, and exactly one alarm is left, so alarms are re-armed
		// rather than stacked.
		assertTrue(savedSchedule().getLong("nextShowTime") > due);
		assertEquals(1, m_Alarms.getScheduledAlarms().size());
	}

	@Test
	public void bootReloadsTheSavedSchedule() throws Exception
	{
		m_Activity.startNotificationService("Ticker", "Title", "Content", 1);
		long due = savedSchedule().getLong("nextShowTime");
		// Removing the pending alarm leaves the boot path to set the only alarm counted later.
		m_Alarms.getNextScheduledAlarm();
		Thread.sleep(due - System.currentTimeMillis() + 100);

		// Booting after the due time shows the notification, saves a later due time and sets one
		// alarm from the saved schedule alone.
		m_Activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		assertShown(shadowOf(m_Notifications).getNotification(1), "Ticker", "Title", "Content");
		assertTrue(savedSchedule().getLong("nextShowTime") > due);
		assertEquals(1, m_Alarms.getScheduledAlarms().size());
	}

	@Test
	public void bootWithoutASavedScheduleDoesNothing()
	{
		m_Activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, shadowOf(m_Notifications).size());
		assertNull(m_Alarms.peekNextScheduledAlarm());
		// The boot path creates no schedule file when none was saved.
		assertFalse(m_Activity.getFileStreamPath("notification").exists());
	}
}
