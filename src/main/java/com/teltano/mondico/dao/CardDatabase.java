/*
 * Base for SQLite-backed card stores. It keeps the database name, table and version, builds a
 * DatabaseHelper, and exposes the writable database once open() has run. Subclasses read the
 * shared card columns by name or index through these constants.
 */
package com.teltano.mondico.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class CardDatabase {

    protected final String TAG = "CardDatabase";

    protected static final int NUM_COL_ID = 0;
    protected static final int NUM_COL_MNEMONIC = 1;
    protected static final int NUM_COL_TEXT = 2;
    protected static final int NUM_COL_CATEGORY = 3;

    protected static final String COL_ID = "id";
    protected static final String COL_MNEMONIC = "mnemonic";
    protected static final String COL_TEXT = "text";
    protected static final String COL_CATEGORY = "category";

    protected Context context;

    protected DatabaseHelper dbHelper;
    protected SQLiteDatabase db;
    protected String DBName;
    private String tableCards;
    private int DBVersion;

    public CardDatabase(Context context, String DBName, String tableCards, int DBVersion) {
        this.context = context;
        this.DBName = DBName;
        this.tableCards = tableCards;
        this.DBVersion = DBVersion;
        this.dbHelper = new DatabaseHelper(context, DBName, DBVersion);
    }

    /**
     * getDB returns null until this runs. The helper is rebuilt only if it is null, which close()
     * never causes.
     */
    public void open() {
        if (dbHelper == null)
            this.dbHelper = new DatabaseHelper(this.context, DBName, DBVersion);
        Log.d(TAG, "Open  " + DBName + ", db : " + db);
        db = dbHelper.getWritableDatabase();
    }

    /**
     * The fields are not cleared, so a later open() reuses the same helper and replaces db.
     */
    public void close() {
        if (db != null)
            db.close();
        if (dbHelper != null)
            dbHelper.close();
        Log.d(TAG, "Close " + DBName + ", db : " + this.db);
    }

    public SQLiteDatabase getDB() {
        return db;
    }
}
