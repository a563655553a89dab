/*
 * Holds the favorites table's name, column names and creation statement, and runs them on a given
 * SQLiteDatabase. onCreate builds the table as an FTS3 virtual table. onUpgrade drops it and
 * builds it again, so an upgrade deletes every stored favorite.
 */
package com.landavia.flickrapp.data.table;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class FavoritesTable {
	  // Database table
	  public static final String TABLE_NAME = "tbFavorites";

	  public static final String COLUMN_ID = "_id";
	  public static final String COLUMN_ID_PHOTO = "idphoto";
	  public static final String COLUMN_URL = "url";
	  public static final String COLUMN_DATE_ADD = "dateadd";

	  // Database creation SQL statement
	  protected static final String TABLE_CREATE = "CREATE VIRTUAL TABLE "
	  		+ TABLE_NAME + " USING fts3(_id INTEGER PRIMARY KEY AUTOINCREMENT, idphoto TEXT, url TEXT, dateadd TEXT);";
	  
	  private static final String TAG = FavoritesTable.class.getSimpleName();

	  public static void onCreate(SQLiteDatabase database) {
		Log.i(TAG, TABLE_CREATE);
	    database.execSQL(TABLE_CREATE);
	  }
	  public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	    Log.w(TAG, "Upgrading " + TABLE_NAME + " from version " 
	        + oldVersion + " to " + newVersion + ", which will destroy all old data");
	    // IF EXISTS keeps the drop from failing when the table was never created, so onCreate
	    // still runs.
	    database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	    onCreate(database);
	  }

}
