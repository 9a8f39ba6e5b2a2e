/*
 * Wraps the orderlist table of purchases not yet confirmed. The constructor opens a writable
 * database through GoogleIapDBHelper, add writes a row, queryOrderList reads every row for
 * resending, and delete removes rows by order id.
 */
package com.nordanix.armedheroes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class GoogleIApDBManager {
    private GoogleIapDBHelper helper;
    private SQLiteDatabase db;
    
    public GoogleIApDBManager(Context context) {
        helper = new GoogleIapDBHelper(context);
        db = helper.getWritableDatabase();
    }
    
    public void add(googleiapOrderListEntity orderlist) {
        db.beginTransaction();  //开始事务
        try {
            // The null fills the autoincrement _id, and the values follow column order: orgin,
            // sign, time, order. REPLACE swaps out a row with the same iap_orgin instead of
            // rejecting it.
            db.execSQL("REPLACE INTO orderlist VALUES(null, ?, ?, ?,?)", new Object[]{orderlist.getorgin(), orderlist.getsign(), orderlist.gettime(), orderlist.getorder()});
            db.setTransactionSuccessful();  //设置事务成功完成
        } finally {
            db.endTransaction();    //结束事务
        }
    }
    
    /**
     * Removes every row whose iap_order equals order; an unknown order removes nothing.
     */
    public void delete(String order){
        db.delete("orderlist", "iap_order = ?", new String[]{order});
    }
    
    /**
     * Returns every column of every row; the caller owns the cursor.
     */
    public Cursor queryOrderList(){
        Cursor c = db.rawQuery("SELECT * FROM orderlist", null);
        return c;
    }
    
    /**
     * close database
     */
    public void closeDB() {
        db.close();
    }
}
