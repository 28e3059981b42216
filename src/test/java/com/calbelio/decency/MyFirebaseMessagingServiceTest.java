/*
 * Feeds hand-built RemoteMessages straight into MyFirebaseMessagingService.onMessageReceived. It
 * then reads what the application's NotificationManager holds: one notification per message from
 * another sender, and none when the sender is the signed-in user's email. Each notification's
 * content intent must open ChatActivity with the message's cid and class name. The custom layout
 * is inflated through contentView.apply so that its texts can be read.
 */
package com.calbelio.decency;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A push message becomes a notification that opens the class chat. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * Each call creates a fresh service, but the NotificationManager comes from the one
     * application, so notifications pile up within a test.
     */
    private static NotificationManager receive(String sender) {
        RemoteMessage message = new RemoteMessage.Builder("x")
                .addData("cid", "cid7").addData("classname", "NCLEX Prep").addData("classtag", "nclex")
                .addData("sender", sender).addData("title", "Ann").addData("text", "Hello class").build();
        // The test calls onMessageReceived directly, so no messaging transport is involved.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message);
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aMessagePostsANotificationThatOpensTheChat() {
        Jobs.signUp(false);
        NotificationManager manager = receive("ann@school.example");
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);

        // apply inflates the notification's RemoteViews into real views under a throwaway
        // FrameLayout, so their TextViews can be read.
        View views = notification.contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
        assertEquals("Ann", ((TextView) views.findViewById(R.id.notif_title)).getText().toString());
        assertEquals("Hello class", ((TextView) views.findViewById(R.id.notif_text2)).getText().toString());
        // The class line is expected to be In followed by the classname data.
        assertEquals("In NCLEX Prep", ((TextView) views.findViewById(R.id.notif_text)).getText().toString());

        // getSavedIntent gives the Intent the PendingIntent was built from, so its target and
        // extras can be checked.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("cid7", intent.getStringExtra("cid"));
        assertEquals("NCLEX Prep", intent.getStringExtra("classname"));
    }

    @Test
    public void ownMessagePostsNone() {
        Jobs.signUp(false);
        // The sender is set to the signed-in user's own email, so no notification is expected.
        assertEquals(0, shadowOf(receive(FirebaseAuth.getInstance().getCurrentUser().getEmail())).size());
    }

    @Test
    public void aMessageWithNobodySignedInPostsANotification() {
        // With nobody signed in there is no email to compare with the sender, and a notification
        // is still expected.
        FirebaseAuth.getInstance().signOut();
        assertEquals(1, shadowOf(receive("ann@school.example")).size());
    }

    @Test
    public void eachNotificationOpensItsOwnChat() {
        Jobs.signUp(false);
        NotificationManager manager = receive("ann@school.example");
        // This message carries only cid and sender, with no classname or text.
        RemoteMessage other = new RemoteMessage.Builder("x").addData("cid", "cid8").addData("sender", "ann@school.example").build();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(other);
        Set<String> cids = new HashSet<>();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            cids.add(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("cid"));
        }
        // The set must hold both cids, so the first notification's intent must still carry cid7
        // after the second one is posted.
        assertEquals(new HashSet<>(Arrays.asList("cid7", "cid8")), cids);
    }
}
