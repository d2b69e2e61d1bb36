/*
 * Stores rows of one table, each tagged with an oid, and serves them through the ContentProvider
 * calls. onCreate opens the table's database and wraps it in the holder that every later call
 * uses. Query, update and delete AND the oid from the URI's last segment onto the caller's
 * selection, and insert stamps that oid into the row. So a URI never reaches another oid's rows.
 * Writes that change something notify observers of the caller's URI.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * Content provider for one table whose rows belong to an oid. The last path segment of every URI
 * is that oid, and each call reaches only the rows whose getOidColumn() holds it.
 */
public abstract class EventBasedContentProvider extends ContentProvider {
    private SQLiteDatabaseHolder database;

    public abstract String getOidColumn();

    public abstract String getTableName();

    public static Uri.Builder getUri(String authority, String oid, String path) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
                .appendPath(path).appendPath(oid);
    }

    @Override
    public boolean onCreate() {
        // Each subclass keeps its table in a database file of its own name.
        SQLiteDatabase db = getContext().openOrCreateDatabase(getTableName() + ".db", Context.MODE_PRIVATE, null);
        // IF NOT EXISTS leaves an existing table as it is, and a row may hold only _id, the oid
        // column and data.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + getTableName()
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + getOidColumn() + " TEXT, data TEXT)");
        database = new SQLiteDatabaseHolder(db);
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = database.query(getTableName(), projection, getSelection(selection),
                getSelectionArgs(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    /**
     * Returns the caller's uri, which addresses the oid's rows, or null when the insert failed.
     */
    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // The copy leaves the caller's values unchanged, and the put below overrides any oid the
        // caller set.
        ContentValues row = new ContentValues(values);
        row.put(getOidColumn(), uri.getLastPathSegment());
        // SQLiteDatabase.insert returns -1 on failure instead of throwing, so a failed insert
        // notifies nobody.
        if (database.insert(getTableName(), null, row) < 0) {
            return null;
        }
        notifyChange(uri);
        return uri;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = database.delete(getTableName(), getSelection(selection),
                getSelectionArgs(uri, selectionArgs));
        if (rowsDeleted > 0) {
            notifyChange(uri);
        }
        return rowsDeleted;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowsUpdated = database.update(getTableName(), values, getSelection(selection),
                getSelectionArgs(uri, selectionArgs));
        if (rowsUpdated > 0) {
            notifyChange(uri);
        }
        return rowsUpdated;
    }

    private String getSelection(String selection) {
        // For the selection "data = ?" this gives "(<oid column> = ?) AND (data = ?)". A null or
        // empty selection leaves only the oid test.
        return DatabaseUtils.concatenateWhere(getOidColumn() + " = ?", selection);
    }

    private static String[] getSelectionArgs(Uri uri, String[] selectionArgs) {
        // The oid comes first because its placeholder leads the clause: for event-1 with {"GET
        // /b"} the args become {"event-1", "GET /b"}.
        String[] oidArgs = {uri.getLastPathSegment()};
        return selectionArgs == null ? oidArgs : DatabaseUtils.appendSelectionArgs(oidArgs, selectionArgs);
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
