// Stands in for com.google.firebase.database.FirebaseDatabase (firebase-database): one tree kept
// in memory, shared by every getInstance(), with the value listeners registered on it.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();
    // null, or a TreeMap of child key to value; a node is replaced, never changed, on a write
    private static Object root;
    private static final List<Object[]> listeners = new ArrayList<>();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }

    /**
     * Unlike Firebase, which throws on keys holding '.', '#', '$', '[' or ']', this stub only
     * splits on slashes and accepts any key.
     */
    static String[] keys(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys.toArray(new String[0]);
    }

    static Object get(Object node, String path) {
        for (String key : keys(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    // Writes every (path, value) pair, then tells each listener at, below or above a written path.
    static synchronized void write(Map<String, Object> updates) {
        for (Map.Entry<String, Object> update : updates.entrySet()) {
            root = put(root, keys(update.getKey()), 0, stored(update.getValue()));
        }
        for (Object[] listener : listeners) {
            for (String path : updates.keySet()) {
                String a = String.join("/", keys(path));
                String b = (String) listener[0];
                if (a.isEmpty() || b.isEmpty() || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/")) {
                    deliver(b, (ValueEventListener) listener[1]);
                    break;
                }
            }
        }
    }

    static synchronized void listen(String path, ValueEventListener listener) {
        listeners.add(new Object[]{path, listener});
        // Firebase calls onCancelled when its rules deny a read; this stub has no rules, so only
        // onDataChange is ever called.
        deliver(path, listener);
    }

    static synchronized void unlisten(ValueEventListener listener) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i)[1] == listener) {
                listeners.remove(i);
            }
        }
    }

    private static synchronized boolean listening(ValueEventListener listener) {
        for (Object[] entry : listeners) {
            if (entry[1] == listener) {
                return true;
            }
        }
        return false;
    }

    private static void deliver(String path, final ValueEventListener listener) {
        String[] keys = keys(path);
        final DataSnapshot snapshot = new DataSnapshot(keys.length == 0 ? null : keys[keys.length - 1], get(root, path));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listening(listener)) {
                    listener.onDataChange(snapshot);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) {
            return value;
        }
        TreeMap<String, Object> copy = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<String, Object>();
        Object child = put(copy.get(keys[i]), keys, i + 1, value);
        if (child == null) {
            copy.remove(keys[i]);
        } else {
            copy.put(keys[i], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    // The value as the database keeps it: whole numbers as Long, other numbers as Double, maps as
    // nodes (empty ones removed), ServerValue.TIMESTAMP as the current time in milliseconds.
    private static Object stored(Object value) {
        if (ServerValue.TIMESTAMP.equals(value)) {
            return System.currentTimeMillis();
        }
        if (value instanceof Map) {
            TreeMap<String, Object> node = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = stored(entry.getValue());
                if (child != null) {
                    node.put(String.valueOf(entry.getKey()), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) ((Number) value).longValue() : (Object) d;
        }
        // Other objects are kept as given, where Firebase would turn a bean into a map of its
        // properties or reject an unsupported type.
        return value;
    }
}
