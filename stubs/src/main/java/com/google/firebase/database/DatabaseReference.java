// Replacement for the Firebase Realtime Database (not served here): one JSON tree kept in the
// file that the system property firebase.database.file names (an empty tree when unset).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.Arrays;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String[] path;

    DatabaseReference(FirebaseDatabase database, String[] path) {
        this.database = database;
        this.path = path;
    }

    /**
     * The whole string becomes one key here, while Firebase splits a slash-separated path into
     * segments.
     */
    public DatabaseReference child(String pathString) {
        String[] childPath = Arrays.copyOf(path, path.length + 1);
        childPath[path.length] = pathString;
        return new DatabaseReference(database, childPath);
    }

    // Writes the value at this path, making the parents it lacks, and saves the tree.
    public void setValue(Object value) {
        // The write is finished and saved before returning, and failure throws; Firebase writes
        // asynchronously and returns a Task.
        synchronized (database) {
            try {
                JSONObject tree = database.load(true);
                JSONObject node = tree;
                for (int i = 0; i < path.length - 1; i++) {
                    JSONObject next = node.optJSONObject(path[i]);
                    if (next == null) {
                        next = new JSONObject();
                        node.put(path[i], next);
                    }
                    node = next;
                }
                node.put(path[path.length - 1], value);
                database.save(tree);
            } catch (Exception e) {
                throw new RuntimeException("Firebase Database error: " + e.getMessage(), e);
            }
        }
    }

    // Reads the node at this path and answers on the main thread.
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        Object node;
        try {
            // The read blocks the calling thread, and only the callbacks are posted to the main
            // looper.
            node = database.load(false);
            for (String key : path)
                node = node instanceof JSONObject ? ((JSONObject) node).opt(key) : null;
        } catch (Exception e) {
            DatabaseError error = new DatabaseError("Cannot read the database: " + e);
            main.post(() -> listener.onCancelled(error));
            return;
        }
        DataSnapshot snapshot = new DataSnapshot(path.length == 0 ? null : path[path.length - 1], node);
        main.post(() -> listener.onDataChange(snapshot));
    }
}
