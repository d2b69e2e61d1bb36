/*
 * Checks that HttpRetryContentProvider keeps each oid's rows apart. Rows go in under two event
 * oids. Insert, query, update and delete through one URI must never see or change the other oid's
 * row.
 */
package com.pelnenix.bearing.net.httpclient;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRetryContentProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Lists each row as oid=data; in _id order, so the oid the provider stored is visible.
     */
    private String dataOf(Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{"oid", "data"}, null, null, "_id")) {
            StringBuilder data = new StringBuilder();
            while (cursor.moveToNext()) {
                data.append(cursor.getString(0)).append('=').append(cursor.getString(1)).append(';');
            }
            return data.toString();
        }
    }

    /**
     * No oid is put here, since the provider takes it from the URI.
     */
    private static ContentValues data(String data) {
        ContentValues values = new ContentValues();
        values.put("data", data);
        return values;
    }

    @Test
    public void rowsOfOneOidAreInsertedReadUpdatedAndDeletedAlone() {
        Uri mine = HttpRetryContentProvider.getUri("event-1").build();
        Uri other = HttpRetryContentProvider.getUri("event-2").build();
        assertEquals("content://com.pelnenix.appWprRiuM4dW.httpretry.provider/httpRetry/event-1",
                mine.toString());
        resolver.insert(other, data("theirs"));

        resolver.insert(mine, data("GET /a"));
        resolver.insert(mine, data("GET /b"));
        assertEquals("event-1=GET /a;event-1=GET /b;", dataOf(mine));

        // The caller's selection is ANDed with the oid, so only event-1's "GET /b" row changes.
        assertEquals(1, resolver.update(mine, data("POST /b"), "data = ?", new String[]{"GET /b"}));
        assertEquals("event-1=GET /a;event-1=POST /b;", dataOf(mine));

        // No selection means every row of event-1, both of them, while event-2's row survives.
        assertEquals(2, resolver.delete(mine, null, null));
        assertEquals("", dataOf(mine));
        assertEquals("event-2=theirs;", dataOf(other));
    }
}
