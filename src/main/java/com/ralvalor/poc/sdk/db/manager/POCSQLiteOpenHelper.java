/*
 * Opens the "channel_db" SQLite database at schema version 4. On first creation it builds the
 * Channel table from DBConstant.TABLE_SQL. On upgrade it adds the max-invite column only when the
 * old version is 1. Upgrades from 2 or 3 leave the schema as it is.
 */
package com.ralvalor.poc.sdk.db.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralvalor.poc.common.utils.LogUtils;
import com.ralvalor.poc.sdk.db.DBConstant;

public class POCSQLiteOpenHelper extends SQLiteOpenHelper {

    private static String DB_NAME = "channel_db";
    private static int version = 4;

    public POCSQLiteOpenHelper(Context context) {
        super(context, DB_NAME, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // If this statement fails, the exception is only logged, and the database opens
            // without the Channel table.
            db.execSQL(DBConstant.TABLE_SQL);
        } catch (Exception e) {
            LogUtils.ELog(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Without this check, a downgrade from 1 to a higher version number could not occur
        // anyway, but the check keeps the switch from running on equal versions.
        if (newVersion > oldVersion) {
            switch (oldVersion) {
                case 1:
                    String sqlSetFile = "alter table " + DBConstant.CHANNEL_TABLE +
                            " add column " + DBConstant.MAXINVITEMEMBERSCOUNT + " INTEGER DEFAULT 0";
                    db.execSQL(sqlSetFile);
                // Case 1 falls through to here after its ALTER, so any later steps added above
                // default would not run for version 1.
                default:
                    break;
            }
        }
    }
}
