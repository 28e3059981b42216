/*
 * Drives ChatActivity under Robolectric with a SchoolServer on port 8089 for the length of each
 * test. Every instance gets its own chat id, so its room starts empty. open() builds the activity
 * with the cid, classname and classtag extras and idles. message() builds a stored record, and
 * chat() reads the room back. The tests seed the database with Jobs.set, act through views or
 * MultiViewTypeAdapter directly, and check both the screen and the stored data. They cover the row
 * kinds, sending and pushes, online status, image picking and upload, review requests and ratings,
 * holder rebinding, thread cleanup, detached listeners and the signed-out case.
 */
package com.calbelio.decency;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.google.firebase.auth.FirebaseAuth;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.SchoolServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The class chat, images in it, and reviews. */
@RunWith(RobolectricTestRunner.class)
// tall enough that every row of a chat is laid out
@Config(qualifiers = "h2000dp")
public class ChatActivityTest {
    private SchoolServer server;
    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh room id.
     */
    private final String cid = "cid" + System.nanoTime();

    @Before
    public void setUp() throws Exception {
        server = SchoolServer.start(8089);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ActivityController<ChatActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        intent.putExtra("cid", cid);
        intent.putExtra("classname", "Class Name");
        intent.putExtra("classtag", "TAG");
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        // Idling delivers the first database reads before any assertion runs.
        Jobs.idle();
        return controller;
    }

    private static View row(Activity activity, int position) {
        RecyclerView recycler = activity.findViewById(R.id.recyclerViewchat);
        // This returns null for rows that are not laid out, which is why the screen height is
        // raised.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Map<String, Object> message(String sender, String text, boolean admin, boolean review) {
        Map<String, Object> m = new HashMap<>();
        m.put("sender", sender);
        m.put("username", "Someone");
        m.put("image", "");
        m.put("message", text);
        // Stored as a Long in milliseconds, the way a sent message's timestamp is checked below.
        m.put("timestamp", 1700000000000L);
        m.put("adminverified", admin);
        m.put("reply", false);
        m.put("reply_sender", "");
        m.put("reply_message", "");
        // true marks the record as a review request, which is shown as a rating row.
        m.put("review", review);
        return m;
    }

    /** The messages under chatroom/<cid>, by key. */
    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> chat() {
        // The database returns nested maps, hence the unchecked cast.
        return (Map<String, Map<String, Object>>) Jobs.get("chatroom/" + cid);
    }

    @Test
    public void showsEachKindOfMessageSendsOneAndGoesOffline() throws Exception {
        String admin = Jobs.signUp(true);
        String other = Jobs.signUp(false);
        // The last signUp remains signed in, so uid is the viewer, and the "-3" message counts as
        // the viewer's own.
        String uid = Jobs.signUp(false);
        Map<String, Object> chat = new HashMap<>();
        // The keys "-1" to "-4" sort in that order, giving rows 0 to 3: admin, other member, own,
        // review.
        chat.put("-1", message(admin, "admin post", true, false));
        chat.put("-2", message(other, "from another", false, false));
        chat.put("-3", message(uid, "my own", false, false));
        chat.put("-4", message(admin, "", true, true));
        Jobs.set("chatroom/" + cid, chat);

        ActivityController<ChatActivity> controller = open();
        ChatActivity activity = controller.get();
        // The add button stays hidden for a viewer who is not an admin.
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
        // Opening the room marks the viewer online under classes/students/<cid>/<uid>/status.
        assertEquals("online", Jobs.get("classes/students/" + cid + "/" + uid + "/status"));
        // Each kind of row uses its own text view: chat_text for the admin, chat_Text_White for
        // others, chat_text_red for one's own.
        assertEquals("admin post", ((TextView) row(activity, 0).findViewById(R.id.chat_text)).getText().toString());
        assertEquals("from another", ((TextView) row(activity, 1).findViewById(R.id.chat_Text_White)).getText().toString());
        assertEquals("my own", ((TextView) row(activity, 2).findViewById(R.id.chat_text_red)).getText().toString());
        assertNotNull(row(activity, 3).findViewById(R.id.ratingBarshow));

        activity.findViewById(R.id.sendButton).performClick();
        Jobs.idle();
        assertEquals("You cannot send an empty message", ShadowToast.getTextOfLatestToast());
        // An empty send writes nothing, so the room still holds the four seeded messages.
        assertEquals(4, chat().size());

        ((EditText) activity.findViewById(R.id.typeMessage)).setText("hello");
        activity.findViewById(R.id.sendButton).performClick();
        Jobs.idle();
        Map<String, Object> sent = null;
        // New messages get generated keys, so the sent one is found by its text.
        for (Map<String, Object> m : chat().values()) {
            if ("hello".equals(m.get("message"))) {
                sent = m;
            }
        }
        assertEquals("Test User", sent.get("username"));
        assertEquals(uid, sent.get("sender"));
        assertTrue(sent.get("timestamp") instanceof Long);
        // The push arrives on another thread, so this polls until SchoolServer has recorded it.
        Jobs.waitFor(() -> !server.pushes.isEmpty());
        JSONObject push = new JSONObject(server.pushes.get(0));
        // The push goes to the topic named after the room id.
        assertEquals("/topics/" + cid, push.getString("to"));
        assertEquals("hello", push.getJSONObject("data").getString("text"));

        // Pausing marks the viewer offline again.
        controller.pause();
        assertEquals("offline", Jobs.get("classes/students/" + cid + "/" + uid + "/status"));
    }

    @Test
    public void pickedImageIsPreviewedUploadedPostedAndOpensTheViewer() throws Exception {
        String uid = Jobs.signUp(false);
        ChatActivity activity = open().get();
        activity.findViewById(R.id.clickbuttonimage).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker is wrapped in a chooser; the actual pick intent travels in EXTRA_INTENT.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        File png = File.createTempFile("picked", ".png");
        // A 3 by 2 PNG is written to disk, so the upload can be compared byte for byte.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        // The result is answered against the chooser intent, since that is the one started for a
        // result.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Jobs.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AddImageFragment);
        // Robolectric shadows MediaStore.Images.Media.getBitmap: it names the bitmap after the Uri.
        BitmapDrawable preview = (BitmapDrawable) ((ImageView) dialog.findViewById(R.id.bitmapImage)).getDrawable();
        assertEquals("Bitmap for " + Uri.fromFile(png), shadowOf(preview.getBitmap()).getDescription());

        ((EditText) dialog.findViewById(R.id.messagetosend)).setText("look");
        dialog.findViewById(R.id.buttonsend).performClick();
        Jobs.idle();
        // The room was empty, so the only message is the one just sent.
        Map<String, Object> sent = chat().values().iterator().next();
        assertEquals("look", sent.get("message"));
        assertEquals(uid, sent.get("sender"));
        Uri image = Uri.parse((String) sent.get("image"));
        assertEquals("file", image.getScheme());
        // Equal bytes show that the stored file is the picked image, unchanged.
        assertArrayEquals(Files.readAllBytes(png.toPath()), Files.readAllBytes(new File(image.getPath()).toPath()));

        // One's own message shows its image in chat_image_red.
        View shown = row(activity, 0).findViewById(R.id.chat_image_red);
        assertEquals(View.VISIBLE, shown.getVisibility());
        shown.performClick();
        Jobs.idle();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ImageViewerFragment);
        assertEquals(image.toString(), ((ImageViewerFragment) dialog).getImageUrl());
    }

    @Test
    public void adminAsksForReviewsAndAMemberReviews() throws Exception {
        String owner = Jobs.signUp(true);
        String ownerEmail = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        ChatActivity adminChat = open().get();
        View fab = adminChat.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        // Confirming the dialog posts a review-request message to the room.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.idle();
        String messageid = chat().keySet().iterator().next();
        assertEquals(true, chat().get(messageid).get("review"));

        String earlier = "earlier-reviewer";
        Map<String, Object> review = new HashMap<>();
        review.put("reviewed_by", earlier);
        review.put("rating", "5.0");
        review.put("comment", "Fine");
        // This earlier 5.0 review makes the owner's figures later (5.0 + 4.0) / 2 = 4.5 over 2
        // reviews.
        Jobs.set("users/" + owner + "/ratings/" + messageid + "/" + earlier, review);

        String uid = Jobs.signUp(false);
        View row = row(open().get(), 0);
        View submit = row.findViewById(R.id.submitRating);
        // The checks run in order: rating first, then comment, and nothing is written until both
        // are given.
        submit.performClick();
        assertEquals("Select a rating", ShadowToast.getTextOfLatestToast());
        ((RatingBar) row.findViewById(R.id.ratingBar)).setRating(4);
        submit.performClick();
        assertEquals("Write a review", ShadowToast.getTextOfLatestToast());
        ((EditText) row.findViewById(R.id.addComment)).setText("Clear");
        submit.performClick();
        Jobs.idle();
        // The rating is stored as the string "4.0" under the owner's ratings, keyed by message id
        // and reviewer.
        assertEquals("4.0", Jobs.get("users/" + owner + "/ratings/" + messageid + "/" + uid + "/rating"));
        assertEquals("Clear", Jobs.get("users/" + owner + "/ratings/" + messageid + "/" + uid + "/comment"));

        // Signed back in as the owner, whose row shows the average and the count.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(ownerEmail, Jobs.PASSWORD);
        row = row(open().get(), 0);
        assertEquals(4.5f, ((RatingBar) row.findViewById(R.id.ratingBarshow)).getRating(), 0.01f);
        assertEquals("2 reviews", ((TextView) row.findViewById(R.id.reviewRating)).getText().toString());
    }

    @Test
    public void aRecycledRowOpensRepliesOnlyForAReplyMessage() {
        String uid = Jobs.signUp(false);
        ChatActivity activity = open().get();
        ArrayList<ChatData> list = new ArrayList<>();
        for (int type = 0; type < 3; type++) {
            // For each view type the list holds a reply message at index 2*type and a plain one at
            // 2*type+1.
            list.add(new ChatData("name", "reply", "time", "", type, uid, true, "quoted", "name", "-r", false, cid));
            list.add(new ChatData("name", "plain", "time", "", type, uid, false, "", "", "-p", false, cid));
        }
        MultiViewTypeAdapter adapter = new MultiViewTypeAdapter(list, activity);
        for (int type = 0; type < 3; type++) {
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(activity.findViewById(R.id.recyclerViewchat), type);
            adapter.onBindViewHolder(holder, 2 * type);
            holder.itemView.performClick();
            assertEquals(ViewReplies.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            // The same holder is rebound to the plain message; a click must no longer open
            // replies.
            adapter.onBindViewHolder(holder, 2 * type + 1);
            holder.itemView.performClick();
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void aRecycledReviewRowShowsOnlyItsOwnItem() {
        String owner = Jobs.signUp(true);
        String uid = Jobs.signUp(false);
        // Only the owner's item -a has a review, written by the viewer.
        Jobs.set("users/" + owner + "/ratings/-a/" + uid, review(uid));
        ChatActivity activity = open().get();
        ArrayList<ChatData> list = new ArrayList<>();
        list.add(new ChatData("Owner", cid, "time", "", 3, owner, false, "", "", "-a", true, cid));
        list.add(new ChatData("Me", cid, "time", "", 3, uid, false, "", "", "-b", true, cid));
        MultiViewTypeAdapter adapter = new MultiViewTypeAdapter(list, activity);
        MultiViewTypeAdapter.TypeReview holder = (MultiViewTypeAdapter.TypeReview) adapter.onCreateViewHolder(activity.findViewById(R.id.recyclerViewchat), 3);
        adapter.onBindViewHolder(holder, 0);
        Jobs.idle();
        assertEquals(View.VISIBLE, holder.reviewedLayout.getVisibility());
        // the holder now shows the viewer's own item, which has no reviews yet
        adapter.onBindViewHolder(holder, 1);
        Jobs.idle();
        assertEquals(View.GONE, holder.reviewedLayout.getVisibility());
        // A new review on -a must not reach the holder now bound to -b, which is why it still
        // reads "0 reviews".
        Jobs.set("users/" + owner + "/ratings/-a/other", review("other"));
        Jobs.idle();
        assertEquals("0 reviews", holder.reviewRating.getText().toString());

        adapter.onBindViewHolder(holder, 0);
        Jobs.idle();
        // Rebound to -a, which now has the viewer's review and other's (2). The write to -b leaves
        // it at "2 reviews", showing that -b's listener is gone.
        Jobs.set("users/" + uid + "/ratings/-b/other", review("other"));
        Jobs.idle();
        assertEquals("2 reviews", holder.reviewRating.getText().toString());
    }

    private static Map<String, Object> review(String by) {
        Map<String, Object> review = new HashMap<>();
        review.put("reviewed_by", by);
        review.put("rating", "4.0");
        review.put("comment", "Fine");
        return review;
    }

    @Test
    public void aSentMessagesPushQueueStopsOnceThePushIsDone() throws Exception {
        Jobs.signUp(false);
        ChatActivity activity = open().get();
        // Counts Volley dispatcher threads before the send; waiting until the count returns to it
        // shows the push's request queue was stopped.
        long before = volleyThreads();
        ((EditText) activity.findViewById(R.id.typeMessage)).setText("hello");
        activity.findViewById(R.id.sendButton).performClick();
        Jobs.waitFor(() -> !server.pushes.isEmpty());
        Jobs.waitFor(() -> volleyThreads() == before);
    }

    private static long volleyThreads() {
        // Counts live threads of Volley's NetworkDispatcher class across the whole JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void aClosedChatHearsNoMoreChanges() {
        String uid = Jobs.signUp(false);
        ActivityController<ChatActivity> controller = open();
        // The activity is fully destroyed before the writes below.
        controller.pause().stop().destroy();
        // A new message and admin access for the viewer, both written after close; neither may
        // change the closed screen.
        Jobs.set("chatroom/" + cid + "/-1", message(uid, "late", false, false));
        Jobs.set("users/" + uid + "/adminaccess", true);
        Jobs.idle();
        ChatActivity activity = controller.get();
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recyclerViewchat)).getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void withNobodySignedInTheChatClosesAndPauses() {
        FirebaseAuth.getInstance().signOut();
        // With nobody signed in, the activity starts finishing during setup.
        ActivityController<ChatActivity> controller = open();
        assertTrue(controller.get().isFinishing());
        // Pausing a finishing chat must still not throw.
        controller.pause();
    }
}
