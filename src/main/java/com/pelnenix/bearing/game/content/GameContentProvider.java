/*
 * Maps content URIs under one authority onto tables of a single SQLite game database and runs
 * queries, inserts, bulk inserts, updates and deletes on them. Every operation first resolves the
 * URI to a table name through the static UriMatcher, so an unknown URI throws before the database
 * is touched. Writes that change rows notify observers of the URI they were called with, and query
 * registers its cursor on that same URI so it can reload after later writes.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;

import java.util.ConcurrentModificationException;

public class GameContentProvider extends ContentProvider {
    private final static String TAG = GameContentProvider.class.getSimpleName();
    private static GameDatabaseHelper database;

    // used for the UriMatcher
    private static final int ACHIEVEMENTS = 100;
    private static final int CATEGORIES = 101;
    private static final int GAME_INFO = 102;
    private static final int RULE_ACTIONS = 103;
    private static final int PLAYER_PROGRESS = 104;
    private static final int PLAYER = 105;
    private static final int PLAYER_ACTIONS = 106;

    /**
     * Codes in the 200s match a table path followed by a numeric id segment, for example
     * game/player/42.
     */
    private static final int ACHIEVEMENTS_ITEM = 200;
    private static final int CATEGORIES_ITEM = 201;
    private static final int GAME_INFO_ITEM = 202;
    private static final int RULE_ACTIONS_ITEM = 203;
    private static final int PLAYER_PROGRESS_ITEM = 204;
    private static final int PLAYER_ITEM = 205;
    private static final int PLAYER_ACTIONS_ITEM = 206;

    /**
     * Codes in the 300s match the game/update/<table>/ paths; they resolve to the same tables as
     * the plain paths and are the only codes getType returns a type for.
     */
    private static final int PLAYER_PROGRESS_UPDATE = 304;
    private static final int PLAYER_UPDATE = 305;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static final String AUTHORITY = "com.pelnenix.appWprRiuM4dW.game.provider";

    static {
        // Each table gets a plain and an item path; only player_progress and player also get an
        // update path.
        uriMatcher.addURI(AUTHORITY, getBasePath("achievements"), ACHIEVEMENTS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("achievements"), ACHIEVEMENTS_ITEM);
        uriMatcher.addURI(AUTHORITY, getBasePath("categories"), CATEGORIES);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("categories"), CATEGORIES_ITEM);
        uriMatcher.addURI(AUTHORITY, getBasePath("game_info"), GAME_INFO);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("game_info"), GAME_INFO_ITEM);
        uriMatcher.addURI(AUTHORITY, getBasePath("rule_actions"), RULE_ACTIONS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("rule_actions"), RULE_ACTIONS_ITEM);
        uriMatcher.addURI(AUTHORITY, getBasePath("player_progress"), PLAYER_PROGRESS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player_progress"), PLAYER_PROGRESS_ITEM);
        uriMatcher.addURI(AUTHORITY, getUpdateBasePath("player_progress"), PLAYER_PROGRESS_UPDATE);
        uriMatcher.addURI(AUTHORITY, getBasePath("player"), PLAYER);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player"), PLAYER_ITEM);
        uriMatcher.addURI(AUTHORITY, getUpdateBasePath("player"), PLAYER_UPDATE);
        uriMatcher.addURI(AUTHORITY, getBasePath("player_actions"), PLAYER_ACTIONS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player_actions"), PLAYER_ACTIONS_ITEM);
    }

    private static String getBasePath(String tableName){
        return "game/" + tableName + "/";
    }

    private static String getItemBasePath(String tableName){
        // The # wildcard makes the matcher accept only a numeric final segment, so game/player/42
        // matches but game/player/abc does not.
        return getBasePath(tableName) + "#";
    }

    private static String getUpdateBasePath(String tableName) {
        return "game/update/" + tableName + "/";
    }

    public static Uri getUri(String tableName){
        return Uri.parse("content://" + AUTHORITY + "/" + getBasePath(tableName));
    }

    public static Uri getUpdateUri(String tableName){
        return Uri.parse("content://" + AUTHORITY + "/" + getUpdateBasePath(tableName));
    }

    @Override
    public boolean onCreate() {
        database = new GameDatabaseHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Table and item URIs reach the same table and the id in an item URI is not applied, so
        // rows are filtered only by selection and selectionArgs.
        String tableName = getTableName(uri);

        SQLiteDatabaseHolder db = database.getWritableDatabase();
        Cursor cursor = db
                .query(tableName, projection, selection, selectionArgs, null, null, sortOrder);

        // make sure that potential listeners are getting notified
        if (cursor != null) {
            ContentResolver contentResolver = getContentResolver();
            if (contentResolver != null) {
                // Registering the query URI ties the cursor to the notifyChange calls the write
                // methods make with that same URI.
                cursor.setNotificationUri(contentResolver, uri);
            }
        }
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Only the two update codes get a type string; table and item URIs, and unmatched ones,
        // return null.
        switch (uriMatcher.match(uri)) {
            case PLAYER_PROGRESS_UPDATE:
                return "playerProgressUpdateType";
            case PLAYER_UPDATE:
                return "playerUpdateType";
        }
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        String tableName = getTableName(uri);

        SQLiteDatabaseHolder db = database.getWritableDatabase();

        // When the returned id is negative the caller gets Uri.EMPTY and no notification is sent.
        long id = db.insert(tableName, null, values);
        Uri insertUri = Uri.EMPTY;

        if (id >= 0) {
            insertUri = ContentUris.withAppendedId(getUri(tableName), id);
            notifyChange(uri);
        }
        return insertUri;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = 0;
        String tableName = getTableName(uri);

        SQLiteDatabaseHolder db = database.getWritableDatabase();

        try {
            // Any exception here is logged and swallowed, leaving rowsDeleted at 0, so no
            // notification is sent and the caller sees 0.
            rowsDeleted = db.delete(tableName, selection, selectionArgs);
        } catch (Exception e) {
            CCLogger.error(TAG, e.getMessage());
        }

        if (rowsDeleted > 0) {
            notifyChange(uri);
        }

        // Returns the number of rows affected if a whereClause is passed in, 0 otherwise.
        // To remove all rows and get a count pass "1" as the whereClause.
        return rowsDeleted;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String tableName = getTableName(uri);

        SQLiteDatabaseHolder db = database.getWritableDatabase();
        // Unlike delete, failures here are not caught and reach the caller.
        int numberOfRowsUpdated = db.update(tableName, values, selection, selectionArgs);
        if (numberOfRowsUpdated > 0) {
            notifyChange(uri);
        }

        return numberOfRowsUpdated;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        String tableName = getTableName(uri);

        SQLiteDatabaseHolder db = database.getWritableDatabase();
        int numberOfRowsInserted = 0;

        // All rows go into one transaction; endTransaction in finally closes it even when
        // insertOrThrow throws, and setTransactionSuccessful is reached only if the loop ends
        // without an exception.
        db.beginTransaction();
        try {
            for (ContentValues value: values) {
                long rowId = db.insertOrThrow(tableName, null, value);
                // A negative row id ends the loop early, and the return value counts only the rows
                // inserted before it.
                if (rowId < 0) {
                    break;
                }
                else
                    numberOfRowsInserted++;
            }

            if (numberOfRowsInserted >= 0) {
                db.setTransactionSuccessful();
                notifyChange(uri);
            }
        }
        finally {
            db.endTransaction();
        }

        return numberOfRowsInserted;
    }

    private String getTableName(Uri uri) {
        String tableName;
        // Item and update codes share their table's case, so the table name never depends on the
        // id segment or the update prefix.
        switch (uriMatcher.match(uri)) {
            case ACHIEVEMENTS:
            case ACHIEVEMENTS_ITEM:
                tableName = "achievements";
                break;
            case CATEGORIES:
            case CATEGORIES_ITEM:
                tableName = "categories";
                break;
            case GAME_INFO:
            case GAME_INFO_ITEM:
                tableName = "game_info";
                break;
            case RULE_ACTIONS:
            case RULE_ACTIONS_ITEM:
                tableName = "rule_actions";
                break;
            case PLAYER_PROGRESS:
            case PLAYER_PROGRESS_ITEM:
            case PLAYER_PROGRESS_UPDATE:
                tableName = "player_progress";
                break;
            case PLAYER:
            case PLAYER_ITEM:
            case PLAYER_UPDATE:
                tableName = "player";
                break;
            case PLAYER_ACTIONS:
            case PLAYER_ACTIONS_ITEM:
                tableName = "player_actions";
                break;
            default:
                // Every data method calls this before opening the database, so an unregistered URI
                // fails here with nothing written.
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return tableName;
    }

    @Nullable
    private ContentResolver getContentResolver(){
        // Returning null without a context lets both callers skip their resolver work instead of
        // failing.
        if(getContext() == null){
            return null;
        }
        return getContext().getContentResolver();
    }

    private void notifyChange(@NonNull final Uri uri) {
        ContentResolver contentResolver = getContentResolver();
        if(contentResolver != null){
            try {
                // With no observer passed, every observer registered for the URI is notified; a
                // ConcurrentModificationException is ignored so a finished write still returns its
                // result.
                contentResolver.notifyChange(uri, null);
            }
            catch(ConcurrentModificationException ignored) {

            }
        }
    }
}
