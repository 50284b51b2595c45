/*
 * Checks how POCSQLiteOpenHelper creates and upgrades the Channel table in channel_db. A fresh
 * database is expected at version 4, with the listed columns, integer defaults of 0 and a password
 * kept as text. The upgrade tests first write a version-1 or version-2 database by hand, with a
 * four-column Channel table and one row, and then open it through the helper. From version 1 the
 * helper must add maxInviteMembersCount and keep the row. From version 2 the columns must stay as
 * they were, while the version still becomes 4.
 */
package com.ralvalor.poc.sdk.db.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class POCSQLiteOpenHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Set<String> columns(SQLiteDatabase db) {
        Set<String> names = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(Channel)", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(c.getColumnIndexOrThrow("name")));
            }
        }
        return names;
    }

    /** A database left by an older SDK: the Channel table without maxInviteMembersCount. */
    private void oldDatabase(int version) {
        // Writes the file at channel_db's database path, where the helper is expected to open it
        // and run its upgrade.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("channel_db"), null);
        db.execSQL("create table Channel(_id integer primary key, key text, roomId text, roomName text)");
        ContentValues row = new ContentValues();
        row.put("key", "u:r");
        row.put("roomId", "r");
        db.insert("Channel", null, row);
        // The stored user version is the old version that SQLiteOpenHelper passes to onUpgrade
        // when it opens the file.
        db.setVersion(version);
        db.close();
    }

    @Test
    public void createsChannelTableWithDefaults() {
        SQLiteDatabase db = new POCSQLiteOpenHelper(context).getWritableDatabase();
        assertEquals(4, db.getVersion());
        assertTrue(columns(db).containsAll(Set.of("key", "roomId", "memeberIds", "maxInviteMembersCount", "createTime")));
        ContentValues row = new ContentValues();
        row.put("roomId", "r1");
        // This row sets only roomId, so every other column takes its default.
        db.insert("Channel", null, row);
        // The same ContentValues is reused, so the second row repeats roomId and adds the password
        // as a string.
        row.put("channelPwd", "0012");
        db.insert("Channel", null, row);
        // Ordering by _id puts the row without a password first.
        try (Cursor c = db.rawQuery("select onLineCount, maxInviteMembersCount, channelPwd from Channel where roomId = ? order by _id", new String[]{"r1"})) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
            assertEquals(0, c.getInt(1));
            // A group with no password reads back none, and a password keeps its leading zeros.
            assertTrue(c.isNull(2));
            assertTrue(c.moveToNext());
            assertEquals("0012", c.getString(2));
        }
        db.close();
    }

    @Test
    public void upgradeFromVersionOneAddsInviteLimitKeepingRows() {
        oldDatabase(1);
        SQLiteDatabase db = new POCSQLiteOpenHelper(context).getWritableDatabase();
        assertEquals(4, db.getVersion());
        try (Cursor c = db.rawQuery("select roomId, maxInviteMembersCount from Channel", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("r", c.getString(0));
            assertEquals(0, c.getInt(1));
        }
        db.close();
    }

    @Test
    public void upgradeFromLaterVersionLeavesSchema() {
        oldDatabase(2);
        SQLiteDatabase db = new POCSQLiteOpenHelper(context).getWritableDatabase();
        assertEquals(4, db.getVersion());
        // Nothing is added from version 2, so the set equals exactly the four columns oldDatabase
        // made.
        assertEquals(Set.of("_id", "key", "roomId", "roomName"), columns(db));
        db.close();
    }
}
