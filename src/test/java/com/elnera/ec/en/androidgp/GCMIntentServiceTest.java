/*
 * Feeds GCM message and registration intents to GCMIntentService through Robolectric. It checks
 * the notification the service posts and how a registration id reaches printed lines and the next
 * activity launch.
 */
package com.elnera.ec.en.androidgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gcm.GCMBaseIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GCMIntentServiceTest extends AppHarness
{
	private void receive(Intent intent)
	{
		// handleIntent runs the service's work on the test thread, so its effects are visible as
		// soon as it returns.
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
	}

	@Test
	public void messageBecomesNotificationOpeningTheGame()
	{
		receive(new Intent(GCMBaseIntentService.ACTION_MESSAGE).putExtra("message", "Raid at noon"));

		NotificationManager manager = (NotificationManager) etm.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up under id 0, and its icon must be the app icon.
		Notification notification = shadowOf(manager).getNotification(0);
		assertEquals(R.drawable.app_icon, notification.icon);
		// contentView is a RemoteViews object; apply inflates it into real views so that the
		// title, text and time fields can be read.
		View view = notification.contentView.apply(etm, null);
		assertEquals("ETM", ((TextView) view.findViewById(R.id.title)).getText().toString());
		assertEquals("Raid at noon", ((TextView) view.findViewById(R.id.text)).getText().toString());
		// The time field must read as AM or PM followed by hh:mm, e.g. "PM 03:07".
		assertTrue(((TextView) view.findViewById(R.id.time)).getText().toString().matches("[AP]M \\d\\d:\\d\\d"));
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ETM_Activity.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void registrationReachesUnityAndTheNextLaunch()
	{
		receive(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("registration_id", "reg-42"));
		assertTrue(printed().contains("UnitySendMessage GameInfo.onGCMRegistered(reg-42)"));

		// Creating a new activity reports the stored id as already registered, which shows the id
		// persists past the registration intent.
		Robolectric.buildActivity(ETM_Activity.class).create();
		assertTrue(printed().contains("UnitySendMessage GameInfo.onGCMAlreadyRegist(reg-42)"));

		// On unregistration, the stored id is reported through GCMLog.
		receive(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("unregistered", "com.elnera.ec.en.androidgp"));
		assertTrue(printed().contains("UnitySendMessage GameInfo.GCMLog(reg-42)"));
	}
}
