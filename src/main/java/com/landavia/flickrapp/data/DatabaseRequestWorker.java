/*
 * Runs one favorites database operation off the main thread, chosen by the byte code passed to the
 * constructor. A FlickrAppDataSource is created in onPreExecute, before doInBackground uses it.
 * doInBackground returns whatever that operation yields as a plain Object.
 */
package com.landavia.flickrapp.data;

import android.content.Context;

import com.landavia.flickrapp.model.FlickrImage;
import com.landavia.flickrapp.util.bitmap.AsyncTask;

public abstract class DatabaseRequestWorker extends AsyncTask<Object, Void, Object>{

    public static final byte INSERT_FAVORITE = 0;
    public static final byte REMOVE_FAVORITE = 1;
    public static final byte GET_ALL_FAVORITES = 2;
    public static final byte GET_FAVORITE = 3;

    protected Byte opType = null;
    protected Context ctx;
    private FlickrAppDataSource datasource;

    public DatabaseRequestWorker(Context ctx, byte opType){
        this.ctx = ctx;
        this.opType = opType;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        datasource = new FlickrAppDataSource(ctx);
    }

    @Override
    protected Object doInBackground(Object... params) {
        Object result = null;
        
        // The null check has to come before the switch, which unboxes opType.
        if (opType != null) {
            
            // Result types by code: insert gives the new row id as a Long, remove gives the
            // deleted row count as an Integer, get-all gives a List of FlickrImage, and get-one
            // gives a FlickrImage or null. A wrong parameter count or an unknown code leaves the
            // result null.
            switch (opType) {
            case INSERT_FAVORITE:
                if (params != null && params.length == 1){
                    // The single parameter must be a FlickrImage, or this cast throws.
                    FlickrImage img = (FlickrImage) params[0];
                    result = datasource.insertFavorite(img);
                }
                break;
            case REMOVE_FAVORITE:
                if (params != null && params.length == 1) {
                    // String.valueOf accepts any parameter type, so an id passed as a number is
                    // matched as its text form.
                    String photoId = String.valueOf(params[0]);
                    result = datasource.removeFavorite(photoId);
                }
                break;
            case GET_ALL_FAVORITES:
                result = datasource.getAllFlickrImages();
                break;
            case GET_FAVORITE:
                if (params != null && params.length == 1) {
                    String photoId = String.valueOf(params[0]);
                    result = datasource.getFlickrImageByPhotoId(photoId);
                }
                break;
            }
        }
        
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
    }
}
