/*
 * Tests the class member list. Rows come from classes/students/<cid>, and each row's name comes
 * from the matching users record. The tests cover the status text, a tap opening the member's
 * profile, in-place updates, the list ignoring changes after the screen is destroyed, and closing
 * when no user is signed in. Data is seeded with Jobs.set, and the looper is idled so listeners
 * fire before assertions.
 */
package com.calbelio.decency;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The members of a class, opened from the chat's menu. */
@RunWith(RobolectricTestRunner.class)
public class ClassStudentsTest {

    /**
     * Builds a map from alternating key and value arguments. Keys must be Strings, and an odd
     * count throws at pairs[i + 1].
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void listsMembersWithTheirStatusAndATapOpensTheProfile() {
        Jobs.signUp(false);
        String cid = "cid" + System.nanoTime();
        // lastseen is in epoch milliseconds. The expected text uses the same pattern in the
        // default locale and time zone.
        long lastSeen = 1500000000000L;
        // Bob's uid carries the class id, so members of different tests never share a users
        // record.
        Jobs.set("users/bob" + cid, map("username", "Bob", "imageurl", "default"));
        Jobs.set("classes/students/" + cid + "/bob" + cid, map("uid", "bob" + cid, "status", "offline", "lastseen", lastSeen));

        // Opening the chat makes the signed-in user a member, whose own row always shows "Online".
        ClassStudents students = Jobs.openFromChatMenu(ClassStudents.class, cid, R.id.students);

        RecyclerView list = students.findViewById(R.id.recyclerviewstudents);
        // Two rows: Bob, plus the signed-in user added by opening the chat. Rows are keyed by
        // username because their order is not asserted.
        assertEquals(2, list.getChildCount());
        Map<String, View> rows = new HashMap<>();
        for (int i = 0; i < 2; i++) {
            View row = list.getChildAt(i);
            rows.put(((TextView) row.findViewById(R.id.username)).getText().toString(), row);
        }
        assertEquals("Online", ((TextView) rows.get("Test User").findViewById(R.id.lastseen)).getText().toString());
        assertEquals("Last seen: " + new SimpleDateFormat("EEE, d MMM yyyy - hh:mma").format(new Date(lastSeen)),
                ((TextView) rows.get("Bob").findViewById(R.id.lastseen)).getText().toString());

        rows.get("Bob").performClick();
        // Tapping a row must start MyProfile, with the member's uid as the uid extra.
        Intent profile = shadowOf(students).getNextStartedActivity();
        assertEquals(MyProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals("bob" + cid, profile.getStringExtra("uid"));
    }

    @Test
    public void aMemberStaysOneRowAfterChangesAndTheClosedListNoLongerFollows() {
        Jobs.signUp(false);
        String cid = "cid" + System.nanoTime();
        Jobs.set("users/bob" + cid, map("username", "Bob", "imageurl", "default"));
        // The child key bob differs from the uid value bob<cid>, and the users record is stored
        // under the uid.
        Jobs.set("classes/students/" + cid + "/bob", map("uid", "bob" + cid, "status", "online"));
        // Built directly with the cid extra instead of through the chat, so the signed-in user is
        // not made a member and Bob is the only row.
        ActivityController<ClassStudents> controller = Robolectric.buildActivity(ClassStudents.class, new Intent().putExtra("cid", cid)).setup();
        Jobs.idle();
        RecyclerView list = controller.get().findViewById(R.id.recyclerviewstudents);
        // Changing Bob's status and then his username fires the listeners again. The count staying
        // at 1 shows updates replace his row instead of adding one.
        Jobs.set("classes/students/" + cid + "/bob/status", "offline");
        Jobs.idle();
        Jobs.set("users/bob" + cid + "/username", "Bobby");
        Jobs.idle();
        assertEquals(1, list.getAdapter().getItemCount());

        // After destroy, a new member ann is written. The adapter must still hold one item, so the
        // screen no longer reacts to the members list.
        controller.pause().stop().destroy();
        Jobs.set("classes/students/" + cid + "/ann", map("uid", "ann" + cid, "status", "online"));
        Jobs.idle();
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void withNoSignedInUserTheScreenClosesWithoutACrash() {
        // With no current user, the screen must finish on its own instead of throwing.
        FirebaseAuth.getInstance().signOut();
        String cid = "cid" + System.nanoTime();
        Jobs.set("classes/students/" + cid + "/bob", map("uid", "bob" + cid, "status", "online"));
        ClassStudents students = Robolectric.buildActivity(ClassStudents.class, new Intent().putExtra("cid", cid)).setup().get();
        Jobs.idle();
        assertTrue(students.isFinishing());
    }
}
