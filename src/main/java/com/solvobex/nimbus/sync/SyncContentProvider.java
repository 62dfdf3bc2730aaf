package com.solvobex.nimbus.sync;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The content provider of the sync authority com.solvobex.nimbus.provider. The sync adapter
 * keeps its data in the app's own database, so this provider only has to exist for the
 * framework to run the adapter; it serves no data.
 */
public class SyncContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Returns true so the provider counts as started. It has no setup of its own.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Every operation is a no-op. query, getType and insert give null, and delete and update
        // report 0 rows.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
