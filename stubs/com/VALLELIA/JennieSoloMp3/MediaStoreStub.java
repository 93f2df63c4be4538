package com.VALLELIA.JennieSoloMp3;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's media store (authority "media"). Robolectric's own fake refuses the
 * file path (_data) that the app records there, so the tests and the start register this one in
 * its place. It keeps the rows in memory, one table per uri path; a selection is "column=?" or none.
 */
public class MediaStoreStub extends ContentProvider {

    private final Map<String, List<ContentValues>> tables = new HashMap<>();

    @Override
    public boolean onCreate() {

        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {

        List<ContentValues> rows = tables.get(uri.getPath());
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(uri.getPath(), rows);
        }
        ContentValues row = new ContentValues(values);
        row.put(BaseColumns._ID, rows.size() + 1L);
        rows.add(row);
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        String column = selection == null ? null : selection.substring(0, selection.indexOf('=')).trim();
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : tables.getOrDefault(uri.getPath(), new ArrayList<>())) {
            if (column != null && !String.valueOf(row.get(column)).equals(selectionArgs[0])) continue;
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {

        return null;
    }

    /**
     * Changes nothing and returns 0 in this stub, unlike the device's media store, which updates
     * the matching rows and returns their count.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        return 0;
    }
}
