/*
 * Receives push messages and tokens and re-broadcasts them inside the app with
 * LocalBroadcastManager. Messages go out under the "onMessageReceived" action and tokens under
 * "fcmTokenReceiver", so any component registered for those actions can react. On Android 8.0 and
 * later it first registers a high-importance notification channel. A message without a
 * notification part produces no broadcast, even if it carries data.
 */
package com.lorvenor.fxalerts;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private final String logTag = MyFirebaseMessagingService.this.getClass().getName();

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Create channel to show notifications.
        // on 8.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
    }

    /**
     * Create a notification channel for Firebase notifications on Android 8.0 and later
     */
    private void createNotificationChannel() {
        String id = getResources().getString(R.string.default_notification_channel_id);
        String name = getResources().getString(R.string.default_notification_channel_description);
        // The channel id and name come from string resources. Creating a channel with an id that
        // already exists keeps the existing channel, so repeating this on each service start is
        // harmless.
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        // register the notification channel
        NotificationManager notifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifyManager != null)
            notifyManager.createNotificationChannel(channel);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        super.onMessageReceived(remoteMessage);

        Log.d(logTag, "onMessageReceived");

        // A null message, or one with no notification part, ends with no broadcast.
        if (remoteMessage == null)
        {
            // nothing to do
        } else {
            RemoteMessage.Notification notificationData = remoteMessage.getNotification();
            if (notificationData == null)
            {
                // nothing to do
            } else {
                String title = notificationData.getTitle();
                String body = notificationData.getBody();

                Intent broadcastIntent = new Intent("onMessageReceived");

                // A missing title or body is sent as an empty string, so receivers never get a
                // null for these extras.
                broadcastIntent.putExtra("title", (title == null) ? "" : title);
                broadcastIntent.putExtra("body", (body == null) ? "" : body);

                // include the alertId
                Map<String, String> payload = remoteMessage.getData();
                // alertId is forwarded only when present and ParseUtils.parseInt returns a
                // non-null Integer. Otherwise the broadcast goes out without it.
                if (payload.containsKey("alertId"))
                {
                    Integer alertId = ParseUtils.parseInt(payload.get("alertId"));
                    if (alertId != null) {
                        broadcastIntent.putExtra("alertId", alertId);
                    }
                }

                // send broadcast
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            }
        }
    }

    @Override
    public void onNewToken(String fcmToken)
    {
        super.onNewToken(fcmToken);

        Log.d(logTag, "onNewToken");

        // A null token is not broadcast.
        if (fcmToken != null)
        {
            Intent tokenIntent = new Intent("fcmTokenReceiver");
            LocalBroadcastManager.getInstance(this).sendBroadcast(tokenIntent.putExtra("token", fcmToken));
        }
    }

    @Override
    public void onDeletedMessages()
    {
        super.onDeletedMessages();
        // Only logged; nothing here recovers the messages that were dropped.
        Log.d(logTag, "onDeletedMessages");
    }
}
