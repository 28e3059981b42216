package com.calbelio.decency;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps the job tests share: a signed-in stand-in account with its record under decencydata/users,
 * and running the main looper until something the app does has happened.
 */
class Jobs {
    static final String PASSWORD = "secret1";
    private static int accounts;

    /** Makes and signs in a new account whose record says username "Test User"; returns its uid. */
    static String signUp(boolean admin) {
        String email = "user" + (++accounts) + "." + System.nanoTime() + "@school.example";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, PASSWORD);
        String uid = FirebaseAuth.getInstance().getUid();
        Map<String, Object> user = new HashMap<>();
        user.put("username", "Test User");
        user.put("email", email);
        user.put("phone", "0800 123");
        user.put("imageurl", "default");
        user.put("adminaccess", admin);
        set("users/" + uid, user);
        return uid;
    }

    static void set(String path, Object value) {
        FirebaseDatabase.getInstance().getReference("decencydata").child(path).setValue(value);
    }

    /** The value now stored at decencydata/path. */
    static Object get(String path) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference("decencydata").child(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return value[0];
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper, for at most ten seconds, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            idle();
            Thread.sleep(25);
        }
        assertTrue(condition.call());
    }

    /** Opens the chat of class cid and, from its menu, the screen that item starts. */
    static <T extends Activity> T openFromChatMenu(Class<T> screen, String cid, int item) {
        Intent chat = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("cid", cid).putExtra("classname", "Maths").putExtra("classtag", "MTH");
        ChatActivity chatActivity = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
        idle();
        ((Toolbar) chatActivity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        T opened = Robolectric.buildActivity(screen, shadowOf(chatActivity).getNextStartedActivity()).setup().get();
        idle();
        return opened;
    }
}
