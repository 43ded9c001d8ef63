/*
 * Receives Firebase Cloud Messaging messages and turns those that carry a notification part into
 * system notifications. For each message, onMessageReceived registers three channels on Android
 * 8.0 and later and logs the sender and payload. If a notification part is present and posting is
 * allowed, it builds a notification on the payload's channel, links it to the data map's url entry
 * when there is one, and posts it. onNewToken only logs that a token arrived.
 */
package br.com.briviren.game.service;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import br.com.briviren.game.BriviRenApplication;
import br.com.briviren.game.R;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

/**
 * Class to receive PushNotification
 */
public class PushNotificationMessagingService extends FirebaseMessagingService {

    /**
     * When you receive a message
     * @param remoteMessage The message content
     */
    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {

        // These channels are registered again on every message; creating a channel whose id
        // already exists leaves its importance unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("update", this.getString(R.string.channel_name_update), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("event", this.getString(R.string.channel_name_event), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("normal", this.getString(R.string.channel_name_normal), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }

        Log.d("FirebaseMessage", "From: " + remoteMessage.getFrom());

        // Data-only messages are logged here but never produce a notification.
        if (remoteMessage.getData().size() > 0) {
            Log.d("FirebaseMessage", "Message data payload: " + remoteMessage.getData());
        }

        if (remoteMessage.getNotification() != null) {
            Log.d("FirebaseMessage", "Message Notification Body: " + remoteMessage.getNotification().getBody());

            // From Android 13, posting needs the POST_NOTIFICATIONS runtime permission; without it
            // the method returns after logging, so nothing is shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                Log.d("FirebaseMessage", "Without permission to receive the notification");
                return;
            }

            // A null channel id falls back to "normal", one of the three channels registered
            // above.
            String channelId = remoteMessage.getNotification().getChannelId();
            if (channelId == null)
                channelId = "normal";
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
            notificationBuilder.setSmallIcon(R.drawable.ic_notification);
            notificationBuilder.setContentTitle(remoteMessage.getNotification().getTitle());
            notificationBuilder.setContentText(remoteMessage.getNotification().getBody());
            notificationBuilder.setAutoCancel(true);
            // The priority only matters below Android 8.0; from 8.0 on, the channel's importance
            // decides how the notification is shown.
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

            // PendingIntent.FLAG_IMMUTABLE exists only from API 23, which is why the url link is
            // added only on Android 6.0 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Map<String, String> data = remoteMessage.getData();
                if (data.containsKey("url")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.get("url")));
                    notificationBuilder.setContentIntent(PendingIntent.getActivity(BriviRenApplication.getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE));
                }
            }

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this); // Without activity context
            // The id is random in 0 to 59999, so notifications usually stack rather than replace
            // each other; two that draw the same id replace one another.
            notificationManager.notify(new Random().nextInt(60000), notificationBuilder.build());
        }
    }

    /**
     * Called when a new registration token is generated
     * @param s The token
     */
    @Override
    public final void onNewToken(String s) {
        // The token is only logged; it is not stored or sent anywhere in this method.
        Log.d("FirebaseMessage", "New Token received");
    }
}
