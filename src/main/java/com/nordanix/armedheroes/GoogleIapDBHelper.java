/*
 * Creates the local SQLite file googleiap_payment.db and sets its version; GoogleIApDBManager uses
 * it to hold purchases the server has not yet confirmed.
 */
package com.nordanix.armedheroes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * a SQLiteOpenHelper
 */
public class GoogleIapDBHelper extends SQLiteOpenHelper {
    
    private static final String DATABASE_NAME = "googleiap_payment.db";    //db file name
    private static final int DATABASE_VERSION = 1;    //version
    
    public GoogleIapDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // iap_orgin is UNIQUE, so one purchase JSON keeps one row, and iap_sign is NOT NULL, so an
        // add with a null signature fails.
        db.execSQL("CREATE TABLE IF NOT EXISTS orderlist" +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "iap_orgin TEXT UNIQUE," +
                "iap_sign TEXT NOT NULL," +
                "iap_time TEXT,"+
                "iap_order TEXT)");
    
    }
    
    /**
     * Version 1 has no migration steps, so raising DATABASE_VERSION leaves the existing table
     * unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    
}
