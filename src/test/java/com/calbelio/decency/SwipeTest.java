/*
 * Writes chat messages straight into chatroom/<cid>, opens ChatActivity on that room, and drives
 * the chat list with raw MotionEvents. The swipe handling and its drawn buttons therefore run as
 * they would under a finger. A right swipe and a tap at x 100 should hit REPLY and fill the reply
 * bar. A left swipe and a tap at x 380 should hit SAVE, which copies the message under
 * users/<uid>/savedmessages unless the message is marked review. The Config qualifier fixes the
 * screen at 480 by 800 dp, so the tap points fall on the same buttons in every run.
 */
package com.calbelio.decency;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Swipe a chat row right and tap REPLY, or left and tap SAVE, as a finger does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class SwipeTest {
    /**
     * A fixed timestamp makes the saved timestamp string predictable.
     */
    private static final long TIME = 1700000000000L;
    /**
     * JUnit makes a new instance for each test, so each test writes to a room of its own.
     */
    private final String cid = "cid" + System.nanoTime();

    /** Writes a message of another member under chatroom/<cid>/<id> as ChatActivity writes it. */
    private void message(String id, String text, boolean review) {
        Map<String, Object> m = new HashMap<>();
        m.put("sender", "other");
        m.put("username", "Ann Lee");
        m.put("image", "");
        m.put("message", text);
        m.put("timestamp", TIME);
        m.put("adminverified", false);
        m.put("reply", false);
        m.put("reply_sender", "");
        m.put("reply_message", "");
        m.put("review", review);
        Jobs.set("chatroom/" + cid + "/" + id, m);
    }

    private ChatActivity openChat() {
        Intent intent = new Intent().putExtra("cid", cid).putExtra("classname", "Nursing").putExtra("classtag", "NCLEX");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        Jobs.idle();
        return chat;
    }

    /** One touch event on the list, then a frame drawn (the swipe's buttons are placed while drawing). */
    private static void touch(RecyclerView list, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(e);
        // The event goes back to the pool once it has been dispatched.
        e.recycle();
        // The bitmap takes the list's size, so the list must already be laid out; a zero width or
        // height makes createBitmap throw.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Swipes the row by dx, lets it settle, then taps at tapX on it. */
    private static void swipeAndTap(ChatActivity chat, int position, float dx, float tapX) {
        RecyclerView list = chat.findViewById(R.id.recyclerViewchat);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The swipe starts 40 px in from the edge it moves away from, at the row's vertical
        // centre.
        float x = dx > 0 ? 40 : row.getWidth() - 40, y = (row.getTop() + row.getBottom()) / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // Ten equal steps of dx/10. For dx 360 from x 40 the moves run 76, 112 and so on up to
        // 400.
        for (int i = 1; i <= 10; i++) {
            touch(list, MotionEvent.ACTION_MOVE, x + dx * i / 10, y);
        }
        touch(list, MotionEvent.ACTION_UP, x + dx, y);
        // 500 ms lets the released row settle in its swiped position before the tap.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        // The tap is a separate down and up at tapX on the same row height.
        touch(list, MotionEvent.ACTION_DOWN, tapX, y);
        touch(list, MotionEvent.ACTION_UP, tapX, y);
        // One second lets the tap's results, such as writes and the snackbar, arrive before the
        // asserts.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void swipeRightAndTapReplyThenSendTheReply() {
        Jobs.signUp(false);
        message("m1", "Read chapter two", false);
        ChatActivity chat = openChat();
        // A right swipe of 360 px on the first row, then a tap at x 100.
        swipeAndTap(chat, 0, 360, 100);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.send_reply_layout).getVisibility());
        assertEquals("Read chapter two", text(chat.getWindow().getDecorView(), R.id.send_reply_text));
        assertEquals("Ann Lee", text(chat.getWindow().getDecorView(), R.id.send_reply_name));

        ((EditText) chat.findViewById(R.id.typeMessage)).setText("Done");
        chat.findViewById(R.id.sendButton).performClick();
        Jobs.idle();
        // Sending hides the reply bar again.
        assertEquals(View.GONE, chat.findViewById(R.id.send_reply_layout).getVisibility());
        // The reply is stored under replies/<cid>/<replied message id>, with one entry for the
        // single send.
        Map<?, ?> replies = (Map<?, ?>) Jobs.get("replies/" + cid + "/m1");
        assertEquals(1, replies.size());
        Map<?, ?> reply = (Map<?, ?>) replies.values().iterator().next();
        assertEquals("Done", reply.get("message"));
        assertEquals("Read chapter two", reply.get("reply_message"));
        assertEquals("Ann Lee", reply.get("reply_sender"));
        assertEquals(true, reply.get("reply"));
        Map<?, ?> chatroom = (Map<?, ?>) Jobs.get("chatroom/" + cid);
        // The room then holds m1 and the posted reply. Removing m1 from the read map leaves just
        // the reply, which points back through replymessageid.
        assertEquals(2, chatroom.size());
        chatroom.remove("m1");
        Map<?, ?> posted = (Map<?, ?>) chatroom.values().iterator().next();
        assertEquals("Done", posted.get("message"));
        assertEquals(true, posted.get("reply"));
        assertEquals("m1", posted.get("replymessageid"));
    }

    @Test
    public void swipeLeftAndTapSaveSavesAMessageButDeclinesAReview() {
        String uid = Jobs.signUp(false);
        message("m1", "Read chapter two", false);
        // m2 is an empty message marked review, which the second swipe tries to save.
        message("m2", "", true);
        ChatActivity chat = openChat();
        // A left swipe of 360 px on row 0, then a tap at x 380, near the right edge.
        swipeAndTap(chat, 0, -360, 380);
        Map<?, ?> saved = (Map<?, ?>) Jobs.get("users/" + uid + "/savedmessages/m1");
        assertEquals("Read chapter two", saved.get("message"));
        assertEquals("Ann Lee", saved.get("username"));
        assertEquals("other", saved.get("sender"));
        // Both the test and the app format the same instant with this pattern, so the default
        // locale and time zone cancel out.
        assertEquals(new SimpleDateFormat("EEE - hh:mma").format(new Date(TIME)), saved.get("timestamp"));
        View decor = chat.getWindow().getDecorView();
        assertEquals("Message Saved", text(decor, android.support.design.R.id.snackbar_text));

        // The snackbar's action opens SavedMessages for the signed-in user.
        decor.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(SavedMessages.class.getName(), view.getComponent().getClassName());
        assertEquals(uid, view.getStringExtra("uid"));

        // Row 1 is m2. Saving it must fail with the declined text and write nothing.
        swipeAndTap(chat, 1, -360, 380);
        assertEquals("DECLINED!!! Unable to save", text(decor, android.support.design.R.id.snackbar_text));
        assertNull(Jobs.get("users/" + uid + "/savedmessages/m2"));
    }
}
