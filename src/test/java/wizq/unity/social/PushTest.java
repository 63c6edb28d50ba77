/*
 * Checks push registration and push messages by sending the broadcasts a device's push service
 * would send to this package. A registration id is sent to a game server started on this machine,
 * and Unity hears "true" only when that server is running. Messages go to a static listener that
 * each test points at its own list, and valid JSON ones also become a notification.
 */
package wizq.unity.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import gameserver.GameServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest
{
	private WizQAPIUnityActivity m_Activity;
	/**
	 * Every message handed to the listener, including null when the extra is absent.
	 */
	private final List<String> m_Received = new ArrayList<String>();

	@Before
	public void setUp()
	{
		m_Activity = Robolectric.buildActivity(WizQAPIUnityActivity.class).setup().get();
		// The listener is static, so each setUp replaces the previous test's list with this one.
		GCMBroadcastReceiver.SetOnGCMReceiver(m_Received::add);
	}

	/** Sends a push service broadcast to this package, as a device delivers it. */
	private void pushServiceSends(String action, String extra, String value)
	{
		// The package name as category lets receivers bound to this package match; idling the main
		// looper delivers the broadcast before the assertions run.
		m_Activity.sendBroadcast(new Intent(action).addCategory(m_Activity.getPackageName()).putExtra(extra, value));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Notification> notifications()
	{
		return shadowOf((NotificationManager) m_Activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void registrationIdGoesToTheGameServerAndUnityGetsTrue() throws Exception
	{
		// Started first so the registration request has a server to reach; stopped in finally even
		// when an assertion fails.
		GameServer server = new GameServer();
		try
		{
			m_Activity.registerGCMForPushingNotification("Push", "OnRegistered");
			// Registration starts a service rather than sending a broadcast, so it is taken from
			// the started services.
			Intent register = shadowOf(m_Activity).getNextStartedService();
			assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
			assertEquals("100000000002", register.getStringExtra("sender"));

			// The push service answers asynchronously with a broadcast carrying the registration
			// id.
			pushServiceSends("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "device-id");

			GameServer.Request request = server.getRequests().get(0);
			assertEquals("api.internaldev.example", request.host);
			assertEquals("saveCGMRegistration", request.method);
			assertEquals("sandbox-project-id", request.params.getString("project_id"));
			assertEquals("device-id", request.params.getString("registration_id"));
			// Only the presence of the consumer key and a signature in the authorization header is
			// checked, not the signature's value.
			assertTrue(request.authorization.contains("oauth_consumer_key=\"sandbox-consumer-key\""));
			assertTrue(request.authorization.contains("oauth_signature=\""));
			// "true" is sent only after the server received the request.
			assertEquals(List.of("Push.OnRegistered: true"), Hosts.unityMessages());
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void errorAnswerToRegistrationReachesNoListener()
	{
		m_Activity.registerGCMForPushingNotification("Push", "OnRegistered");

		// An "error" extra in place of "registration_id" sends nothing to the server and nothing
		// to Unity.
		pushServiceSends("com.google.android.c2dm.intent.REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");

		assertTrue(Hosts.unityMessages().isEmpty());
	}

	@Test
	public void registrationThatTheGameServerNeverGetsGivesUnityNoTrue()
	{
		m_Activity.registerGCMForPushingNotification("Push", "OnRegistered");

		// No game server runs in this test, so the request fails and Unity gets no "true".
		pushServiceSends("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "device-id");

		assertTrue(Hosts.unityMessages().isEmpty());
	}

	@Test
	public void messageReachesTheReceiverAndShowsANotification()
	{
		// The title, content and tickerText keys map to the notification's title, text and ticker.
		String message = "{\"title\":\"Event\",\"content\":\"Double coins\",\"tickerText\":\"New event\"}";

		pushServiceSends("com.google.android.c2dm.intent.RECEIVE", "notification", message);

		// The listener gets the raw extra string, not the parsed fields.
		assertEquals(List.of(message), m_Received);
		Notification shown = notifications().get(0);
		assertEquals("New event", shown.tickerText);
		assertEquals("Event", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Double coins", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void messageThatIsNotJsonOrMissingShowsNoNotification()
	{
		// Text that is not JSON still reaches the listener but shows no notification.
		pushServiceSends("com.google.android.c2dm.intent.RECEIVE", "notification", "plain text");
		// Without a "notification" extra the listener gets null.
		pushServiceSends("com.google.android.c2dm.intent.RECEIVE", "message", "no notification extra");

		assertEquals(Arrays.asList("plain text", null), m_Received);
		assertTrue(notifications().isEmpty());
	}
}
