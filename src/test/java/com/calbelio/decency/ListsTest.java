/*
 * Tests three list screens, each reached the way the app reaches it. Saved messages open from the
 * profile through the bottom navigation, replies from a tap on a reply row in the chat, and
 * reviews from a review row's popup menu. Data is seeded under decencydata in the shape the chat
 * writes. Each screen is built from the intent its predecessor started, using next. Rows are
 * compared as "name|text|time|initials" strings, in adapter order.
 */
package com.calbelio.decency;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The saved messages, the replies of a message and the reviews, each opened as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    /**
     * A fixed timestamp, so every row's time column has one known value.
     */
    private static final long TIME = 1700000000000L;
    /**
     * The expected time text, formatted in the default locale and time zone with pattern EEE -
     * hh:mma.
     */
    private static final String SHOWN = new SimpleDateFormat("EEE - hh:mma").format(new Date(TIME));
    private final String cid = "cid" + System.nanoTime();

    /** A chat message (or reply, or review request) of another member, as ChatActivity writes it. */
    private static Map<String, Object> message(String name, String text, String replyTo, boolean review) {
        // Every message comes from sender other, with adminverified false and the fixed timestamp.
        Map<String, Object> m = new HashMap<>();
        m.put("sender", "other");
        m.put("username", name);
        m.put("image", "");
        m.put("message", text);
        m.put("timestamp", TIME);
        m.put("adminverified", false);
        // For a non-reply, reply is false and both reply_ fields are empty strings. A reply quotes
        // "Ann Lee" and "Read chapter two".
        m.put("reply", replyTo != null);
        m.put("reply_sender", replyTo != null ? "Ann Lee" : "");
        m.put("reply_message", replyTo != null ? "Read chapter two" : "");
        m.put("review", review);
        // replymessageid is left out entirely when the message is not a reply.
        if (replyTo != null) {
            m.put("replymessageid", replyTo);
        }
        return m;
    }

    private ChatActivity openChat() {
        // The intent has no component, because buildActivity fills in the ChatActivity class.
        Intent intent = new Intent().putExtra("cid", cid).putExtra("classname", "Nursing").putExtra("classtag", "NCLEX");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        Jobs.idle();
        return chat;
    }

    /** Builds the activity that the given one started last, checking its class, and lets its list fill. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the next started intent from the shadow's queue. Checking
        // its class first stops a wrong screen from being built.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        T next = Robolectric.buildActivity(type, started).setup().get();
        Jobs.idle();
        return next;
    }

    /** Each row of the activity's list as "name|text|time|initials". */
    private static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Every adapter position must already be laid out, because
            // findViewHolderForAdapterPosition returns null for one that is not.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            rows.add(text(row, R.id.chat_Sender_White) + "|" + text(row, R.id.chat_Text_White) + "|"
                    + text(row, R.id.chat_Time_White) + "|" + text(row, R.id.nameShort));
        }
        return rows;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void savedMessagesFromTheProfileListsWhatWasSaved() {
        String uid = Jobs.signUp(false);
        for (String[] row : new String[][] {{"m1", "Ann Lee", "Read chapter two"}, {"m2", "ben", "Quiz at nine"}}) {
            // as ChatActivity's save writes it: the timestamp holds the shown time
            Map<String, Object> m = message(row[1], row[2], null, false);
            // The long timestamp is replaced by the already formatted text SHOWN, and class_id
            // names the class.
            m.put("timestamp", SHOWN);
            m.put("class_id", cid);
            Jobs.set("users/" + uid + "/savedmessages/" + row[0], m);
        }
        Main3Activity main = Robolectric.setupActivity(Main3Activity.class);
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        Jobs.idle();
        // Choosing nav_profile makes Main3Activity start MyProfile, and the mySavedStories tap
        // then starts SavedMessages.
        MyProfile profile = next(main, MyProfile.class);
        profile.findViewById(R.id.mySavedStories).performClick();
        SavedMessages saved = next(profile, SavedMessages.class);
        // The initials are the first letter of each word with case kept: "Ann Lee" gives AL and
        // "ben" gives b.
        assertEquals(Arrays.asList("Ann Lee|Read chapter two|" + SHOWN + "|AL", "ben|Quiz at nine|" + SHOWN + "|b"), rows(saved));
    }

    @Test
    public void tapOnAReplyRowListsTheRepliesOfItsMessage() {
        Jobs.signUp(false);
        // m1 is a plain message and m2 is a reply to m1. replies/<cid>/m1 holds the two replies
        // that should be listed.
        Jobs.set("chatroom/" + cid + "/m1", message("Ann Lee", "Read chapter two", null, false));
        Jobs.set("chatroom/" + cid + "/m2", message("Ben Ode", "Done", "m1", false));
        Jobs.set("replies/" + cid + "/m1/r1", message("Ben Ode", "Done", "m1", false));
        Jobs.set("replies/" + cid + "/m1/r2", message("Cy", "Me too", "m1", false));
        ChatActivity chat = openChat();
        RecyclerView list = chat.findViewById(R.id.recyclerViewchat);
        // Position 1 is the row of m2. Tapping it opens ViewReplies for the message it replies to.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        ViewReplies replies = next(chat, ViewReplies.class);
        // The header shows the quoted message and sender taken from the reply's fields.
        assertEquals("Read chapter two", ((TextView) replies.findViewById(R.id.replied_message)).getText().toString());
        assertEquals("Ann Lee", ((TextView) replies.findViewById(R.id.replied_sender)).getText().toString());
        assertEquals(Arrays.asList("Ben Ode|Done|" + SHOWN + "|BO", "Cy|Me too|" + SHOWN + "|C"), rows(replies));
    }

    @Test
    public void showReviewsFromTheReviewRowMenuListsTheReviews() {
        String uid = Jobs.signUp(true);
        // A review request from the signed-in admin: the sender is the admin's uid, review is true
        // and the text is empty.
        Map<String, Object> request = message("Test User", "", null, true);
        request.put("sender", uid);
        Jobs.set("chatroom/" + cid + "/m1", request);
        for (int i = 1; i <= 2; i++) {
            Map<String, Object> review = new HashMap<>();
            review.put("messageid", "m1");
            review.put("reviewed_by", "u" + i);
            review.put("reviewed_by_email", "student" + i + "@school.example");
            review.put("classid", "");
            // Java adds left to right, so i + 3 is summed before ".0" is appended: i = 1 gives
            // "4.0" and i = 2 gives "5.0".
            review.put("rating", i + 3 + ".0");
            review.put("comment", i == 1 ? "Clear" : "Too fast");
            review.put("timestamp", TIME);
            // Reviews are stored under the requesting user's ratings, keyed by message id and then
            // reviewer id.
            Jobs.set("users/" + uid + "/ratings/m1/u" + i, review);
        }
        ChatActivity chat = openChat();
        RecyclerView list = chat.findViewById(R.id.recyclerViewchat);
        // The viewReviews button on row 0 opens a popup menu. The test then calls its click
        // listener with the showReviews item.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.viewReviews).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.showReviews));
        ShowReviews reviews = next(chat, ShowReviews.class);
        // In a review row, the name column holds the reviewer's email, the text column the
        // comment, the time column the rating out of 5, and the initials the email's first letter.
        assertEquals(Arrays.asList("student1@school.example|Clear|4.0/5|s", "student2@school.example|Too fast|5.0/5|s"), rows(reviews));
    }
}
