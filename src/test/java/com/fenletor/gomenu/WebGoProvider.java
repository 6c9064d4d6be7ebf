package com.fenletor.gomenu;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the WebGo app's content provider (authority com.fenletor.WebGoProvider, another app
 * on the shop's tablets) that WebGoDatabase writes the table number to: rows _id, key, value, one
 * row per key, so a second insert of a key is refused. Keeps the calls it gets for the tests.
 */
public class WebGoProvider extends ContentProvider {
    final Map<String, String> rows = new LinkedHashMap<>();
    final List<String> calls = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "key", "value"});
        rows.forEach((key, value) -> cursor.addRow(new Object[] {cursor.getCount() + 1, key, value}));
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        calls.add("insert");
        if (rows.containsKey(values.getAsString("key"))) {
            return null;
        }
        rows.put(values.getAsString("key"), values.getAsString("value"));
        return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        calls.add("update");
        byKey(selection);
        return rows.replace(args[0], values.getAsString("value")) == null ? 0 : 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        calls.add("delete");
        byKey(selection);
        return rows.remove(args[0]) == null ? 0 : 1;
    }

    /** The app selects rows by key only. */
    private static void byKey(String selection) {
        if (!"key = ?".equals(selection)) {
            throw new IllegalArgumentException(selection);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
