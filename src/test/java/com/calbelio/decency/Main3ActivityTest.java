/*
 * Drives Main3Activity under Robolectric. Each test signs up a user through Jobs and writes
 * classroom entries under users/<uid>/classroom. It then opens the screen with the intent
 * AppLauncher starts and checks which list or panel is shown and what a tapped row starts.
 * Database changes reach the screen only after the main looper runs, so settle follows every write
 * or tab switch before any view is read. Several tests rewrite the classroom node while the screen
 * is open, to check that the lists follow live changes.
 */
package com.calbelio.decency;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's NCLEX, IELTS and admin lists, the profile item, and an expired class. */
@RunWith(RobolectricTestRunner.class)
public class Main3ActivityTest {
    /**
     * 86,400,000 ms. The L keeps the product long, so daysAgo * DAY for 40 days (3,456,000,000)
     * does not overflow an int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** Signs up, writes one classroom entry joined the given days ago, and opens Main3Activity as AppLauncher does. */
    private static Main3Activity open(boolean admin, String cid, int daysAgo) {
        // The classroom entry is written before the launcher starts, so the screen finds it at its
        // first read.
        String uid = Jobs.signUp(admin);
        setClassroom(uid, cid, daysAgo);
        AppLauncher launcher = Robolectric.setupActivity(AppLauncher.class);
        // Building Main3Activity from the launcher's next started intent gives it the same extras
        // the app passes.
        Main3Activity main = Robolectric.buildActivity(Main3Activity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        settle();
        return main;
    }

    private static void setClassroom(String uid, String cid, int daysAgo) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("cid", cid);
        // A daysAgo of 0 makes the entry joined just now.
        entry.put("joined", System.currentTimeMillis() - daysAgo * DAY);
        Map<String, Object> classroom = new HashMap<>();
        // Only the one key k1 is used, and Jobs.set replaces the whole classroom node, so a later
        // call swaps the entry rather than adding a second one.
        classroom.put("k1", entry);
        Jobs.set("users/" + uid + "/classroom", classroom);
    }

    private static void settle() {
        // Runs every task posted to the main looper, including those delayed by up to 200 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static void tab(Main3Activity main, int item) {
        main.findViewById(item).performClick();
        settle();
    }

    /** The only row of the list: its title, its detail, and a tap on it. */
    private static String[] tapOnlyRow(Main3Activity main, int list, int title, int detail) {
        RecyclerView recycler = main.findViewById(list);
        assertEquals(View.VISIBLE, recycler.getVisibility());
        // The row is read through getChildAt(0), so the adapter must hold exactly one item and
        // that row must already be laid out.
        assertEquals(1, recycler.getAdapter().getItemCount());
        View row = recycler.getChildAt(0);
        String[] texts = {((TextView) row.findViewById(title)).getText().toString(),
                ((TextView) row.findViewById(detail)).getText().toString()};
        // The texts are read before the tap, because the tap may start a chat or open the
        // subscription page.
        row.performClick();
        return texts;
    }

    private static String since(int daysAgo, String pattern) {
        // The remaining count is fixed at 20, so this expected text fits only entries joined 10
        // days ago, which is what both callers pass.
        return "20day(s) remaining, since " + new SimpleDateFormat(pattern).format(new Date(System.currentTimeMillis() - daysAgo * DAY));
    }

    @Test
    public void nclexClassOpensItsChatAndNoCatalogueClassShowsTheNotRegisteredPanel() {
        // clsrm_ncx_004 is expected to be listed on the NCLEX tab, the one shown at start, titled
        // General Class.
        Main3Activity main = open(false, "clsrm_ncx_004", 10);
        String[] row = tapOnlyRow(main, R.id.recycler_viewclass, R.id.classTitle, R.id.classDetail);
        assertEquals("General Class", row[0]);
        assertEquals(since(10, "dd-MMM-yyyy"), row[1]);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("clsrm_ncx_004", chat.getStringExtra("cid"));

        // Rewriting the entry with an unknown cid while the screen is open checks the live update:
        // the NCLEX list hides and the noClass panel shows.
        setClassroom(FirebaseAuth.getInstance().getUid(), "clsrm_unknown", 10);
        settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.noClass).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.recycler_viewclass).getVisibility());
    }

    @Test
    public void ieltsTabListsItsClassAndOpensTheChat() {
        Main3Activity main = open(false, "clsrm_iet_004", 10);
        tab(main, R.id.nav_ielts);
        String[] row = tapOnlyRow(main, R.id.recycler_viewclass2, R.id.classTitle2, R.id.classDetail2);
        assertEquals("IELTS LISTENING", row[0]);
        // IELTS rows are expected to show the weekday as well, unlike the NCLEX rows.
        assertEquals(since(10, "EEE dd-MMM-yyyy"), row[1]);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("clsrm_iet_004", chat.getStringExtra("cid"));
    }

    @Test
    public void adminTabListsAdminRoomsOnlyWithAdminAccess() {
        Main3Activity main = open(true, "admin_001", 0);
        tab(main, R.id.nav_admin);
        assertEquals("General Admin Forum", tapOnlyRow(main, R.id.recycler_viewclass, R.id.classTitle, R.id.classDetail)[0]);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("admin_001", chat.getStringExtra("cid"));
        // The adminchatconsole extra is what sets an admin room's chat apart from a class chat
        // here.
        assertTrue(chat.getBooleanExtra("adminchatconsole", false));

        // open signs up a second user without admin access, and the same admin_001 entry then
        // gives only the noAdminAccess panel.
        main = open(false, "admin_001", 0);
        tab(main, R.id.nav_admin);
        assertEquals(View.VISIBLE, main.findViewById(R.id.noAdminAccess).getVisibility());
    }

    @Test
    public void expiredClassShowsTheSubscriptionPageAndNoChat() {
        // Joined 40 days ago, the row's detail reads NO ACTIVE SUBSCRIPTION, and a tap shows the
        // WebViewer dialog instead of starting ChatActivity.
        Main3Activity main = open(false, "clsrm_ncx_004", 40);
        assertEquals("NO ACTIVE SUBSCRIPTION", tapOnlyRow(main, R.id.recycler_viewclass, R.id.classTitle, R.id.classDetail)[1]);
        Jobs.idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof WebViewer);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.webViewer);
        assertEquals("https://school.example/consultus.html", shadowOf(page).getLastLoadedUrl());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void notRegisteredPanelGoesForALaterAdminRoomAndShowsWithNoClassEntry() {
        Main3Activity main = open(true, "admin_003", 0);
        tab(main, R.id.nav_admin);
        assertEquals("Accounting Department", tapOnlyRow(main, R.id.recycler_viewclass, R.id.classTitle, R.id.classDetail)[0]);
        // With an admin row listed, the noClass panel must stay hidden.
        assertEquals(View.GONE, main.findViewById(R.id.noClass).getVisibility());

        String uid = FirebaseAuth.getInstance().getUid();
        setClassroom(uid, "clsrm_iet_004", 10);
        tab(main, R.id.nav_ielts);
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.recycler_viewclass2)).getChildCount());
        // Writing null removes the whole classroom node, so the open IELTS tab must fall back to
        // the noClass panel.
        Jobs.set("users/" + uid + "/classroom", null);
        settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.noClass).getVisibility());
        tab(main, R.id.nav_nclex);
        // After moving back to NCLEX with no entries, the progress view stays hidden and the
        // noClass panel is still shown.
        assertEquals(View.GONE, main.findViewById(R.id.student_progress).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.noClass).getVisibility());
    }

    @Test
    public void aListLeftForAnotherTabNoLongerFollowsTheDatabase() {
        // An unknown cid leaves every tab empty at first. admin is true so that the admin tab can
        // list a room later.
        Main3Activity main = open(true, "clsrm_unknown", 0);
        // Each tab's list is captured while that tab shows. lists[0] and lists[2] look up the same
        // id at different times.
        View[] lists = {main.findViewById(R.id.recycler_viewclass), null, null};
        tab(main, R.id.nav_ielts);
        lists[1] = main.findViewById(R.id.recycler_viewclass2);
        tab(main, R.id.nav_admin);
        lists[2] = main.findViewById(R.id.recycler_viewclass);
        tab(main, R.id.nav_nclex);

        Map<String, Object> classroom = new HashMap<>();
        // One entry per tab, keyed by cid, so each of the three lists would get a row if it still
        // followed the database.
        for (String cid : new String[]{"clsrm_ncx_004", "clsrm_iet_004", "admin_001"}) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("cid", cid);
            entry.put("joined", System.currentTimeMillis());
            classroom.put(cid, entry);
        }
        Jobs.set("users/" + FirebaseAuth.getInstance().getUid() + "/classroom", classroom);
        settle();
        // The test passes only if every captured view stays hidden, lists[0] included, even though
        // the NCLEX tab is shown again.
        for (View list : lists) {
            assertEquals(View.GONE, list.getVisibility());
        }
    }
}
