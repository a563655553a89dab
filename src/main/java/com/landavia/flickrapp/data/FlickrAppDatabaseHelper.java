/*
 * Opens and versions the app's SQLite database file, handing table creation and upgrades to
 * FavoritesTable.
 */
package com.landavia.flickrapp.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.landavia.flickrapp.data.table.FavoritesTable;

public class FlickrAppDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "FlickrAppDatabase.db";
    private static final String TAG = FlickrAppDatabaseHelper.class.getSimpleName();

    /**
     * Raising this number makes the next open of an existing database call onUpgrade with the old
     * and new values.
     */
    private static final int DATABASE_VERSION = 1;

    public FlickrAppDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Runs only when the database file does not yet exist.
        FavoritesTable.onCreate(database);
        Log.i(TAG, "onCreate tabelle completati");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        FavoritesTable.onUpgrade(database, oldVersion, newVersion);
        Log.i(TAG, "onUpgrade tabelle completati");
    }
}
