package com.lorrinia.autoreply.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * Stand-in for a device's call log and contacts providers, which Robolectric lacks. Rows live in
 * an in-memory SQLite database: the call log answers with the caller's columns, selection and sort
 * order; contacts answer a PhoneLookup filter query with the contacts that have that number.
 */
public class DeviceProvider extends ContentProvider {

    private SQLiteDatabase database;

    /** Registers one provider for the call log and one for contacts. */
    public static void register() {
        Robolectric.buildContentProvider(DeviceProvider.class).create(CallLog.AUTHORITY);
        Robolectric.buildContentProvider(DeviceProvider.class).create(ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE calls (number TEXT, date INTEGER, type INTEGER)");
        database.execSQL("CREATE TABLE contacts (display_name TEXT, number TEXT)");
        return true;
    }

    private static boolean isContacts(Uri uri) {
        return ContactsContract.AUTHORITY.equals(uri.getAuthority());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Unlike the contacts provider, the caller's selection is ignored and the last path
        // segment must equal the stored number exactly, without the looser number matching
        // PhoneLookup normally does.
        if (isContacts(uri)) {
            return database.query("contacts", projection, "number = ?",
                    new String[]{uri.getLastPathSegment()}, null, null, sortOrder);
        }
        return database.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = database.insert(isContacts(uri) ? "contacts" : "calls", null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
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
