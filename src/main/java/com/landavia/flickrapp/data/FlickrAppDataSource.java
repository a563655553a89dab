/*
 * Stores and reads favorite photos in the tbFavorites table. Every public method is synchronized
 * on the instance and opens the writable database through the helper. It runs one statement, then
 * closes the helper, so no connection stays open between calls. Rows hold the photo id, the url
 * and a UTC timestamp, which the list query uses to put the newest first.
 */
package com.landavia.flickrapp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.landavia.flickrapp.data.table.FavoritesTable;
import com.landavia.flickrapp.model.FlickrImage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FlickrAppDataSource {

    private static final String TAG = FlickrAppDataSource.class.getSimpleName();
    private SQLiteDatabase database;
    private FlickrAppDatabaseHelper dbHelper;

    public final static String ABITUDINE_COLOR = "1";
    public final static String ABITUDINE_HABITAT = "3";

    public final static byte BANNER_DIVING = 0;
    public final static byte BANNER_ASSOCIAZIONE = 1;

    public FlickrAppDataSource(Context context) {
        dbHelper = new FlickrAppDatabaseHelper(context);
    }

    private void openDb() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    private void closeDb() {
        dbHelper.close();
    }
    
    public synchronized long insertFavorite(FlickrImage img) {
        // Stamps are always UTC in one fixed-width pattern, so their text sorts in time order; the
        // Z field writes the offset as +0000.
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        df.setTimeZone(tz);
        String nowAsISO = df.format(new Date());
        
        ContentValues initialValues = new ContentValues();
        initialValues.put(FavoritesTable.COLUMN_ID_PHOTO, img.getPhotoId());
        initialValues.put(FavoritesTable.COLUMN_URL, img.getUrl());
        initialValues.put(FavoritesTable.COLUMN_DATE_ADD, nowAsISO);

        Log.d(TAG, "Inserting " + img.getPhotoId());
        openDb();
        // insert returns the new row id, or -1 if the insert fails.
        long id = database.insert(FavoritesTable.TABLE_NAME, null, initialValues);
        closeDb();
        return id;
    }

    public synchronized int removeFavorite(String photoId) {
        Log.d(TAG, "Deleting " + photoId);
        openDb();
        // Returns the number of deleted rows, which is 0 when no favorite has this id.
        int num = database.delete(FavoritesTable.TABLE_NAME, "idphoto = ?", new String[]{String.valueOf(photoId)});
        closeDb();
        return num;
    }

    public synchronized List<FlickrImage> getAllFlickrImages() {
        List<FlickrImage> images = new ArrayList<FlickrImage>();
        String sql = "SELECT idphoto, url FROM tbFavorites ORDER BY dateadd DESC";
        
        openDb();
        Cursor cursor = database.rawQuery(sql, null);

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            String photoId = cursor.getString(cursor.getColumnIndex(FavoritesTable.COLUMN_ID_PHOTO));
            String url = cursor.getString(cursor.getColumnIndex(FavoritesTable.COLUMN_URL));
            
            // The FlickrImage constructor takes the url first and then the photo id.
            images.add(new FlickrImage(url, photoId));
            
            cursor.moveToNext();
        }
        
        cursor.close();
        
        closeDb();
        
        return images;
        
    }
    
    public synchronized FlickrImage getFlickrImageByPhotoId(String photoId) {
        FlickrImage img = null;
        String sql = "SELECT idphoto, url FROM tbFavorites WHERE idphoto = ?";
        
        openDb();
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(photoId)});

        cursor.moveToFirst();
        // Only the first matching row is read; null is returned when no row matches.
        if (!cursor.isAfterLast()) {

            String url = cursor.getString(cursor.getColumnIndex(FavoritesTable.COLUMN_URL));
            img = new FlickrImage(url, photoId);
                        
            cursor.moveToNext();
        }
        
        cursor.close();
        
        closeDb();
        
        return img;
        
    }

}
