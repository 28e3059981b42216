/*
 * Turns each incoming push data message into a chat notification. It reads cid, classname,
 * classtag, sender, title and text from the data map. The class fields go into an intent for
 * ChatActivity, and the texts fill two RemoteViews. The notification is posted on the admin
 * channel unless the signed-in user's email equals sender. On Android O and later, setupChannels
 * runs first on every message and relies on notificationManager, so that field must be assigned
 * before it. getFullname returns its argument unchanged.
 */
package com.calbelio.decency;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String ADMIN_CHANNEL_ID = "admin_channel";
    private NotificationManager notificationManager;
    RemoteViews contentViewBig, contentViewSmall;
    FirebaseAuth fAuth;
    FirebaseUser fUser;
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The current user is looked up on every message, so the sender check below reflects any
        // sign-in or sign-out since the last message.
        fAuth = FirebaseAuth.getInstance();
        fUser= fAuth.getCurrentUser();

        final Intent intent;
        PendingIntent pendingIntent;

        long when = System.currentTimeMillis();
        intent = new Intent(MyFirebaseMessagingService.this, ChatActivity.class);
        // A key missing from the data payload yields a null extra for ChatActivity.
        intent.putExtra("cid", remoteMessage.getData().get("cid"));
        intent.putExtra("classname", remoteMessage.getData().get("classname"));
        intent.putExtra("classtag", remoteMessage.getData().get("classtag"));
        // With CLEAR_TOP, if a ChatActivity is already in the task, the activities above it are
        // cleared when the notification is tapped.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A random id in [0, 60000) gives each message its own notification instead of replacing
        // the last one, and as request code its own PendingIntent, which opens that message's chat.
        // Two messages that draw the same id collide, and the later one replaces the earlier.
        final int notifId = new Random().nextInt(60000);
        // FLAG_ONE_SHOT lets this PendingIntent fire only once.
        pendingIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this, notifId, intent, PendingIntent.FLAG_ONE_SHOT);

        final Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Both views come from the same layout and get the same three texts; one is the collapsed
        // content and the other the expanded content.
        contentViewBig = new RemoteViews(getPackageName(), R.layout.custom_notification_small);
        contentViewSmall = new RemoteViews(getPackageName(), R.layout.custom_notification_small);

        String sender = remoteMessage.getData().get("sender");
        String title = remoteMessage.getData().get("title");
        String text = remoteMessage.getData().get("text");

        contentViewSmall.setTextViewText(R.id.notif_title, title);
        contentViewSmall.setTextViewText(R.id.notif_text2, text);
        // String concatenation turns a missing classname into the text "In null".
        contentViewSmall.setTextViewText(R.id.notif_text, "In " + remoteMessage.getData().get("classname"));

        contentViewBig.setTextViewText(R.id.notif_title, title);
        contentViewBig.setTextViewText(R.id.notif_text2, text);
        contentViewBig.setTextViewText(R.id.notif_text, "In "+ remoteMessage.getData().get("classname"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This must come after notificationManager is assigned above, because setupChannels
            // only creates the channel while that field is non-null.
            setupChannels();
        }
            // Skip notifications for messages the current user sent
            if (fUser == null || !fUser.getEmail().equals(sender)) {

                NotificationCompat.Builder builder = new NotificationCompat.Builder(MyFirebaseMessagingService.this, ADMIN_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notifications_black_24dp)
                        .setCustomContentView(contentViewSmall)
                        .setCustomBigContentView(contentViewBig)
                        .setContentTitle("")
                        .setAutoCancel(true)
                        .setWhen(when)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
                // notifId is both the notification id here and the request code above, which ties
                // each posted notification to its own PendingIntent.
                notificationManager.notify(notifId, builder.build());
            }
    }

    /**
     * Registers the high-importance channel that every notification from this service uses;
     * registering an id that already exists does not add a second channel.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setupChannels(){
        CharSequence adminChannelName = "Global channel";
        String adminChannelDescription = "Notifications sent from the app admin";

        NotificationChannel adminChannel;
        adminChannel = new NotificationChannel(ADMIN_CHANNEL_ID, adminChannelName, NotificationManager.IMPORTANCE_HIGH);
        adminChannel.setDescription(adminChannelDescription);
        adminChannel.enableLights(true);
        adminChannel.setLightColor(Color.RED);
        adminChannel.enableVibration(true);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(adminChannel);
        }
    }

    public String  getFullname(final String email){
        return email;
    }
}
