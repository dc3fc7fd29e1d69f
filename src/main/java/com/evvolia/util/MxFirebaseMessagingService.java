/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification that opens
 * MahjongKing when tapped. onMessageReceived logs the call and hands the whole message to
 * sendNotification. sendNotification builds the notification only when the message carries a
 * notification part, so data-only messages show nothing.
 */
package com.evvolia.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evvolia.mahjongking.MahjongKing;
import com.evvolia.mahjongking.R;

public class MxFirebaseMessagingService extends FirebaseMessagingService {
	private static final String TAG = "MxFireMessageService";

@Override
public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d(TAG, "onMessageReceived");

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
        }
        sendNotification(remoteMessage);
    }
    
    
    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param remoteMessage FCM message received.
     */
    private void sendNotification(RemoteMessage remoteMessage) {
        Intent intent = new Intent(this, MahjongKing.class);
        // If MahjongKing is already in the task, the activities above it are cleared and the tap
        // returns to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
   
        // FLAG_ONE_SHOT lets the pending intent fire only once. Request code 0 gives every
        // notification the same pending-intent identity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);

        if( remoteMessage.getNotification() != null){ 
        	String messageTitle = remoteMessage.getNotification().getTitle();
        	// A notification part without a title falls back to the app name string.
        	if(messageTitle == null){
        		messageTitle = getString(R.string.app_name);
        	}
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.push_icon)
            .setContentTitle(messageTitle)
            .setContentText(remoteMessage.getNotification().getBody())
            .setAutoCancel(true)
            .setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed ID 0 means each new message replaces the notification still shown, rather
            // than adding another.
            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        }
    }
}
