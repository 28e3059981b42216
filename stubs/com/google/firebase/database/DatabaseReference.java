// Stands in for com.google.firebase.database.DatabaseReference (firebase-database): a path into
// the in-memory tree of FirebaseDatabase.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DatabaseReference {

    private static long lastPushId;

    private final String path;

    DatabaseReference(String path) {
        this.path = String.join("/", FirebaseDatabase.keys(path));
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(path + "/" + pathString);
    }

    // Keys are unique and sort after the ones pushed before them.
    public DatabaseReference push() {
        synchronized (DatabaseReference.class) {
            // Unlike Firebase's 20-character push keys made of time and random characters, a key
            // here is a dash followed by 19 digits of a counter kept per process.
            lastPushId = Math.max(lastPushId + 1, System.currentTimeMillis() * 1000);
            return child(String.format("-%019d", lastPushId));
        }
    }

    public Task<Void> setValue(Object value) {
        FirebaseDatabase.write(Collections.singletonMap(path, value));
        return Tasks.forResult(null);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> updates = new HashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            updates.put(path + "/" + entry.getKey(), entry.getValue());
        }
        FirebaseDatabase.write(updates);
        return Tasks.forResult(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.listen(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.unlisten(listener);
    }
}
