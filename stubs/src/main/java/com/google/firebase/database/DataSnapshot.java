// Replacement for the Firebase Realtime Database (not served here): see FirebaseDatabase.
// A node of the JSON tree: a JSONObject's children are its keys in the order JSON gives them.
package com.google.firebase.database;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSnapshot {
    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            // Children follow the JSONObject's key order, not Firebase's sorting by key.
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String childKey = keys.next();
                children.add(new DataSnapshot(childKey, object.opt(childKey)));
            }
        }
        return children;
    }

    public String getKey() {
        return key;
    }

    // The plain value (String, Number, Boolean), a JSONObject for a node with children, or null.
    public Object getValue() {
        // Firebase gives a Map here instead of a JSONObject.
        return node == JSONObject.NULL ? null : node;
    }
}
