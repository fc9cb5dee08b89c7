/*
 * Each static call opens its own helper and database, does one read or write on the guest table,
 * and closes it again. The first read creates the row with a fresh id and status "0", and the
 * class lock shared by getGuest and updateGuestBindStatus keeps two threads from creating it
 * twice.
 */
package com.weldavel.game321sdk.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.UUID;

/**
 * The SDK's record of this device's guest: its id, made once, and its bind status ("1" bound to an
 * account, "0" not).
 */
public class DBTools extends SQLiteOpenHelper {
    private static final String DB_NAME = "com_weldavel_game321.db";

    /**
     * Private, so the class is used only through its static methods.
     */
    private DBTools(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE guest (id TEXT PRIMARY KEY, bind_status TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The guest's id and bind status, made on first use. */
    private static synchronized String[] getGuest(Context context) {
        // Opened writable because a missing row is inserted here.
        SQLiteDatabase db = new DBTools(context).getWritableDatabase();
        try {
            Cursor c = db.rawQuery("SELECT id, bind_status FROM guest LIMIT 1", null);
            try {
                if (c.moveToFirst()) {
                    return new String[] { c.getString(0), c.getString(1) };
                }
            } finally {
                c.close();
            }
            ContentValues values = new ContentValues();
            // A random UUID with its four hyphens removed, 32 hex characters.
            values.put("id", UUID.randomUUID().toString().replace("-", ""));
            values.put("bind_status", "0");
            db.insert("guest", null, values);
            return new String[] { values.getAsString("id"), "0" };
        } finally {
            db.close();
        }
    }

    public static String getGuestId(Context context) {
        return getGuest(context)[0];
    }

    public static String getGuestBindStatus(Context context) {
        return getGuest(context)[1];
    }

    public static synchronized void updateGuestBindStatus(Context context, String bindStatus) {
        SQLiteDatabase db = new DBTools(context).getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("bind_status", bindStatus);
            // No where clause: every row gets the status, which is the single guest row once
            // getGuest has run and no row before that.
            db.update("guest", values, null, null);
        } finally {
            db.close();
        }
    }
}
