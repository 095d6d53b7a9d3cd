/*
 * Replaces the SMS content provider in tests. insert keeps rows in memory, taking the box from the
 * URI's last segment, and notifies observers. query returns only that box's rows, newest first.
 */
package ru.quavinex.paranoia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Test double of the system's SMS store (authority "sms"): rows by box, newest id first.
 */
public class FakeSmsStore extends ContentProvider {
    private final List<Object[]> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "address"});
        // Walking back from the last insert gives descending ids, the order WatcherSMSService's
        // "_id DESC" asks for; sortOrder itself is not read.
        for (int i = rows.size() - 1; i >= 0; i--) {
            Object[] row = rows.get(i);
            if (row[2].equals(uri.getLastPathSegment())) cursor.addRow(new Object[]{row[0], row[1]});
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Ids count inserts from 1 (the third insert gets id 3), so each new row lies above every
        // earlier id.
        rows.add(new Object[]{(long) rows.size() + 1, values.getAsString("address"), uri.getLastPathSegment()});
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
