/*
 * Wraps one read-write SQLite handle on the status table, opened in the constructor and held until
 * close. The two list queries return cursors that the caller must close. isFavorite and
 * countMatching count rows using bound parameters. insertIfAbsent calls countMatching first, so a
 * message already stored with exactly the same text is not added again.
 */
package com.cydania.gujaratistatus;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * The statuses in files/gujaratistatus.db: table status (id, message, active, favorite).
 */
public class StatusDatabase {
    private final SQLiteDatabase db;

    public StatusDatabase(String path) {
        // Without a create flag, opening fails unless the file already exists, so the status table
        // must already be in it.
        db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
    }

    // One row per pager page, in id order.
    public Cursor getActiveStatuses() {
        return db.rawQuery("SELECT id, message FROM status WHERE active = 1 ORDER BY id", null);
    }

    public Cursor getFavoriteStatuses() {
        return db.rawQuery("SELECT id, message FROM status WHERE favorite = 1 ORDER BY id", null);
    }

    public boolean isFavorite(int id) {
        // An unknown id counts 0 rows and gives false, the same answer as a status that is not a
        // favourite.
        return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM status WHERE id = ? AND favorite = 1",
                new String[]{String.valueOf(id)}) > 0;
    }

    public void setFavorite(int id, boolean isFavorite) {
        ContentValues values = new ContentValues();
        values.put("favorite", isFavorite ? 1 : 0);
        // An id with no row updates nothing and raises no error.
        db.update("status", values, "id = ?", new String[]{String.valueOf(id)});
    }

    // Statuses whose message is exactly this text.
    public long countMatching(String text) {
        return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM status WHERE message = ?",
                new String[]{text});
    }

    public void insertIfAbsent(String message) {
        if (countMatching(message) == 0) {
            ContentValues values = new ContentValues();
            values.put("message", message);
            // Only message is set, so every other column takes the table's default.
            db.insert("status", null, values);
        }
    }

    public void close() {
        db.close();
    }
}
