/*
 * Keeps the set of bought product ids in an SQLite table, opened lazily through SQLiteOpenHelper.
 * Inserts go through the writable database and queries through the readable one. Each instance
 * holds its own helper until close.
 */
package com.velsavio.nativeJNI;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// the items bought, one row each; "_id" is the product id
public class PurchaseDatabase {

    private static final String DATABASE_NAME = "purchase.db";
    private static final int DATABASE_VERSION = 1;
    private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";

    private final DatabaseHelper mDatabaseHelper;

    public PurchaseDatabase(Context context) {
	mDatabaseHelper = new DatabaseHelper(context);
    }

    public Cursor queryAllPurchasedItems() {
	// Null columns and null selection return every column of every row; the caller owns the
	// returned cursor.
	return mDatabaseHelper.getReadableDatabase().query(PURCHASED_ITEMS_TABLE_NAME, null,
							    null, null, null, null, null);
    }

    void insertPurchasedItem(String productId) {
	ContentValues values = new ContentValues();
	values.put("_id", productId);
	// With CONFLICT_IGNORE, a second insert of the same id changes nothing, so each product
	// appears at most once however often it is bought.
	mDatabaseHelper.getWritableDatabase().insertWithOnConflict(PURCHASED_ITEMS_TABLE_NAME, null,
								    values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void close() {
	mDatabaseHelper.close();
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
	DatabaseHelper(Context context) {
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	    // SQLiteOpenHelper runs this only when the database file does not exist yet.
	    db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + " (_id TEXT PRIMARY KEY)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
    }
}
