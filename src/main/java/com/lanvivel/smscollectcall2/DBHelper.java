/*
 * Opens or creates the SQLite file at version 1. On first creation it makes one table whose three
 * columns are all text, with no key or unique constraint, so duplicate rows can be stored.
 */
package com.lanvivel.smscollectcall2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the database that DBHandler opens, with the VIP list table that DBVipList queries.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "smscollectcall2.db";
    private static final int DB_VERSION = 1;

    public DBHelper(Context context) {
        // A null cursor factory makes queries return the default SQLite cursors.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when the database file does not exist yet, so an
        // existing file keeps its old schema.
        db.execSQL("CREATE TABLE t_vip_list ("
                + "phone_number TEXT, "
                + "display_name TEXT, "
                + "update_time TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
