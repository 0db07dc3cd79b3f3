// Replacement for the Firebase Realtime Database (not served here): one JSON tree kept in the
// file that the system property firebase.database.file names (an empty tree when unset).
package com.google.firebase.database;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private JSONObject memoryTree = new JSONObject();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    private static File file() {
        String name = System.getProperty("firebase.database.file");
        return name == null ? null : new File(name);
    }

    // The whole tree; a missing file is an empty tree only when allowMissing is set (a first write).
    synchronized JSONObject load(boolean allowMissing) throws IOException, JSONException {
        File file = file();
        if (file == null)
            return memoryTree;
        if (allowMissing && !file.exists())
            return new JSONObject();
        // With the property set but no file yet, a read ends in onCancelled, where Firebase would
        // give a null value.
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    synchronized void save(JSONObject tree) throws IOException {
        File file = file();
        if (file == null)
            memoryTree = tree;
        else
            Files.write(file.toPath(), tree.toString().getBytes(StandardCharsets.UTF_8));
    }
}
