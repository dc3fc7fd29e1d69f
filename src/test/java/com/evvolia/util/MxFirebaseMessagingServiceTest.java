/*
 * Delivers hand-built FCM messages straight to MxFirebaseMessagingService.onMessageReceived and
 * inspects what the notification manager holds. A notification message is shown with its title and
 * text and opens MahjongKing, a missing title falls back to the app name, and a data-only message
 * shows nothing.
 */
package com.evvolia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.evvolia.mahjongking.MahjongKing;
import com.evvolia.mahjongking.R;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MxFirebaseMessagingServiceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void aNotificationIsShownAndOpensTheGame() {
		receive("Daily bonus", "Come back for your tiles", null);
		// The notification is posted under id 0.
		Notification shown = shadowOf(notifications).getNotification(0);
		assertEquals("Daily bonus", shadowOf(shown).getContentTitle());
		assertEquals("Come back for your tiles", shadowOf(shown).getContentText());
		assertEquals(MahjongKing.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void withoutATitleTheAppNameIsTheTitle() {
		receive(null, "A new match is waiting", null);
		assertEquals(context.getString(R.string.app_name), shadowOf(shadowOf(notifications).getNotification(0)).getContentTitle());
	}

	@Test
	public void aDataMessageShowsNothing() {
		receive(null, null, "5");
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	private static void receive(String title, String body, String data) {
		Bundle message = new Bundle();
		if (body != null) {
			// These are the bundle keys RemoteMessage reads for a notification payload, with
			// gcm.n.e set to 1 marking that one is present, so only calls given a body carry a
			// notification.
			message.putString("gcm.n.e", "1");
			message.putString("gcm.n.title", title);
			message.putString("gcm.n.body", body);
		}
		if (data != null) {
			// A data entry on its own, with no notification keys, must not show anything.
			message.putString("stage", data);
		}
		Robolectric.setupService(MxFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));
	}
}
