/*
 * Drives GameContentProvider through the application's ContentResolver under Robolectric. Each
 * test checks the results through queries, notified URIs and logs. Inserts, bulk inserts, updates
 * through two kinds of URI, deletes and getType are covered. The error paths check rollback,
 * logged failures and unknown tables.
 */
package com.pelnenix.bearing.game.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameContentProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Builds a row with only the oid and data columns that every game table has.
     */
    private static ContentValues row(String oid, String data) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("data", data);
        return values;
    }

    /**
     * Joins the data column of the matching rows in _id order, ending each with ';'. It returns ""
     * when no row matches.
     */
    private String dataOf(Uri uri, String selection) {
        try (Cursor cursor = resolver.query(uri, new String[]{"data"}, selection, null, "_id")) {
            StringBuilder data = new StringBuilder();
            while (cursor.moveToNext()) {
                data.append(cursor.getString(0)).append(';');
            }
            return data.toString();
        }
    }

    @Test
    public void insertedRowIsReadBackAndObserversAreTold() {
        Uri uri = GameContentProvider.getUri("achievements");

        Uri inserted = resolver.insert(uri, row("a1", "first"));

        // The returned URI is the table URI plus the new row's _id, and the first row of the table
        // gets 1.
        assertEquals("content://com.pelnenix.appWprRiuM4dW.game.provider/game/achievements/1",
                inserted.toString());
        assertEquals("first;", dataOf(uri, "oid = 'a1'"));
        // Observers are told about the table URI, not about the row URI that insert returned.
        assertEquals(uri, shadowOf(resolver).getNotifiedUris().get(0).uri);
    }

    @Test
    public void bulkInsertAddsEveryRow() {
        Uri uri = GameContentProvider.getUri("categories");

        assertEquals(3, resolver.bulkInsert(uri, new ContentValues[]{
                row("c1", "one"), row("c2", "two"), row("c3", "three")}));
        // Sorting by _id shows the batch went in the order given.
        assertEquals("one;two;three;", dataOf(uri, null));
    }

    @Test
    public void updateReachesTheTableThroughBaseAndUpdateUris() {
        Uri player = GameContentProvider.getUri("player");
        Uri playerUpdate = GameContentProvider.getUpdateUri("player");
        resolver.insert(player, row("p1", "old"));

        // The table URI takes the caller's selection.
        assertEquals(1, resolver.update(player, row("p1", "base"), "oid = ?", new String[]{"p1"}));
        assertEquals("base;", dataOf(player, null));
        // The update URI with no selection still reaches the only row, p1.
        assertEquals(1, resolver.update(playerUpdate, row("p1", "updated"), null, null));
        assertEquals("updated;", dataOf(player, null));

        // Only update URIs have a type, one per table; the plain table URI's type is null.
        assertEquals("playerUpdateType", resolver.getType(playerUpdate));
        assertEquals("playerProgressUpdateType",
                resolver.getType(GameContentProvider.getUpdateUri("player_progress")));
        assertNull(resolver.getType(player));
    }

    @Test
    public void deleteRemovesTheSelectedRows() {
        Uri uri = GameContentProvider.getUri("player_actions");
        resolver.insert(uri, row("x1", "keep"));
        resolver.insert(uri, row("x2", "drop"));

        assertEquals(1, resolver.delete(uri, "oid = ?", new String[]{"x2"}));
        assertEquals("keep;", dataOf(uri, null));
    }

    @Test
    public void errorPaths() {
        Uri uri = GameContentProvider.getUri("game_info");

        // A failing row rolls the whole batch back and its error reaches the caller.
        ContentValues bad = new ContentValues();
        bad.put("no_such_column", "x");
        // The bad row comes second, so the "" below shows the good row g1 was rolled back with it.
        assertThrows(SQLiteException.class,
                () -> resolver.bulkInsert(uri, new ContentValues[]{row("g1", "one"), bad}));
        assertEquals("", dataOf(uri, null));

        // A failed delete is logged and counts 0.
        resolver.insert(uri, row("g1", "one"));
        // The SQL error is caught, logged under the tag GameContentProvider, and reported as 0
        // rows deleted.
        assertEquals(0, resolver.delete(uri, "no_such_column = 1", null));
        assertFalse(ShadowLog.getLogsForTag("GameContentProvider").isEmpty());
        assertEquals("one;", dataOf(uri, null));

        Uri unknown = Uri.parse("content://com.pelnenix.appWprRiuM4dW.game.provider/game/unknown/");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        // Only the single insert notified anyone; the rolled-back batch, the failed delete and the
        // rejected query told no observer.
        assertEquals(1, shadowOf(resolver).getNotifiedUris().size());
    }
}
