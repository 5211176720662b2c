/*
 * Stands in for a content provider that keeps every inserted ContentValues in a static list. Each
 * insert returns a URI whose id is that row's index, every URI reports the type "audio/x-wav", and
 * query, update and delete do nothing.
 */
package com.mivorio.dev378700.app444886;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store, as far as setting a sound needs it: keeps the audio rows inserted and
 * tells their type.
 */
public class MediaStoreProvider extends ContentProvider {
    /**
     * Static, so a test can read the inserted rows without holding the provider; onCreate empties
     * it.
     */
    static final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        rows.clear();
        // The null at index 0 means ids start at 1: the first insert makes the size 2 and returns
        // id 1.
        rows.add(null);
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(values);
        return ContentUris.withAppendedId(uri, rows.size() - 1);
    }

    @Override
    public String getType(Uri uri) {
        // The same type is given for any URI, whatever row it names.
        return "audio/x-wav";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
