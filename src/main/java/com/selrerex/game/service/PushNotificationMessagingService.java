/*
 * Receives Firebase Cloud Messaging messages and turns each notification payload into a system
 * notification. On every message it first registers three channels (update, event and normal) on
 * Android 8.0 and later, then logs the sender and payload. If a notification is present and
 * permission allows, it builds a notification on the payload's channel, or on normal when none is
 * given. It attaches a view intent when the data holds a url, then posts the notification under a
 * random id. New tokens are only logged.
 */
package com.selrerex.game.service;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import br.com.briviren.game.BriviRenApplication;
import com.selrerex.game.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

public class PushNotificationMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FirebaseMessage";

    /**
     * Creating a channel whose id already exists adds no duplicate and keeps the user's settings
     * for it, so repeating this on every message leaves one channel per id.
     */
    private void createUpdateNotificationChannel() {
        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "update";
            String channelName = getString(R.string.channel_name_update);
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    private void createEventNotificationChannel() {
        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "event";
            String channelName = getString(R.string.channel_name_event);
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * The normal channel is also the fallback used in onMessageReceived when the payload names no
     * channel.
     */
    private void createNormalNotificationChannel() {
        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "normal";
            String channelName = getString(R.string.channel_name_normal);
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onNewToken(String s) {
        // The token is only logged; this code does not store it or send it anywhere.
        Log.d(TAG, "New Token: " + s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The channels must exist before posting, because Android 8.0 and later does not show a
        // notification whose channel is missing.
        createUpdateNotificationChannel();
        createEventNotificationChannel();
        createNormalNotificationChannel();
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // On Android 13 and later, posting needs the runtime POST_NOTIFICATIONS permission, so
            // without it the method logs and returns, and this notification is dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Without permission to receive the notification");
                return;
            }
            // A channel id sent in the payload is used as given, and only the three ids registered
            // above are created by this code.
            String channelId = remoteMessage.getNotification().getChannelId();
            if (channelId == null) {
                //默认普通通知
                channelId = "normal";
            }
            // Auto-cancel removes the notification once it is tapped, and PRIORITY_MAX matters
            // only before Android 8.0, since later versions take importance from the channel.
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle(remoteMessage.getNotification().getTitle())
                            .setContentText(remoteMessage.getNotification().getBody())
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_MAX);

            // Tapping the notification opens the URL from the data payload
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The tap intent is attached only on Android 6.0 and later, where FLAG_IMMUTABLE
                // is available; on older versions tapping does nothing.
                Map<String, String> data = remoteMessage.getData();
                if (data.containsKey("url")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.get("url")));
                    // All notifications use request code 0, but Intent equality includes the data
                    // URI, so different URLs get separate PendingIntents, and a repeated URL
                    // reuses the existing one.
                    PendingIntent pendingIntent = PendingIntent.getActivity(
                            BriviRenApplication.getContext(),
                            0,
                            intent,
                            PendingIntent.FLAG_IMMUTABLE);
                    notificationBuilder.setContentIntent(pendingIntent);
                }
            }
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // A random id in 0 to 59999 keeps messages as separate notifications; if two messages
            // draw the same id, the later one replaces the earlier.
            int notificationId = new Random().nextInt(60000);
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }
}
