package com.landavia.flickrapp.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;

import com.landavia.flickrapp.BuildConfig;
import com.landavia.flickrapp.model.FlickrImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    /**
     * The system property that holds Flickr's REST address, so that runs and tests can point the
     * app at another server. Flickr's own address is used when it is unset.
     */
    public static final String FLICKR_REST_URL_PROPERTY = "flickrapp.rest.url";
    private static final String FLICKR_REST_URL = "https://api.flickr.com/services/rest/";

    private AppUtils() {
    }

    public static void enableStrictMode() {
        if (BuildConfig.DEBUG) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        }
    }

    /**
     * Deletes the image caches left by earlier runs.
     */
    public static void clearOldCacheDir(Context context) {
        deleteRecursively(new File(context.getCacheDir(), Const.THUMB_CACHE_DIR));
        deleteRecursively(new File(context.getCacheDir(), Const.IMAGE_CACHE_DIR));
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * The latest photos on Flickr (flickr.photos.getRecent), at most numberOfImages of them, each
     * with the URL of its thumbnail ("_t").
     */
    public static ArrayList<FlickrImage> flickrApi(int numberOfImages) throws IOException, JSONException {
        JSONObject answer = callFlickr("flickr.photos.getRecent", "per_page=" + numberOfImages + "&extras=url_t");
        JSONArray photos = answer.getJSONObject("photos").getJSONArray("photo");
        ArrayList<FlickrImage> images = new ArrayList<FlickrImage>(photos.length());
        for (int i = 0; i < photos.length(); i++) {
            JSONObject photo = photos.getJSONObject(i);
            images.add(new FlickrImage(photo.getString("url_t"), photo.getString("id")));
        }
        return images;
    }

    /**
     * Title, description and photo page URL of a photo (flickr.photos.getInfo).
     */
    public static String[] getPhotoInfo(Context context, String photoId) throws IOException, JSONException {
        JSONObject photo = callFlickr("flickr.photos.getInfo", "photo_id=" + Uri.encode(photoId)).getJSONObject("photo");
        JSONArray urls = photo.getJSONObject("urls").getJSONArray("url");
        return new String[]{photo.getJSONObject("title").getString("_content"),
                photo.getJSONObject("description").getString("_content"),
                urls.length() > 0 ? urls.getJSONObject(0).getString("_content") : ""};
    }

    /**
     * Calls a REST method and returns its answer; an answer whose stat is not "ok" is an error.
     */
    private static JSONObject callFlickr(String method, String query) throws IOException, JSONException {
        URL url = new URL(System.getProperty(FLICKR_REST_URL_PROPERTY, FLICKR_REST_URL) + "?method=" + method
                + "&api_key=" + Const.FLICKRAPIKEY + "&" + query + "&format=json&nojsoncallback=1");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            JSONObject answer = new JSONObject(body.toString("UTF-8"));
            if (!"ok".equals(answer.optString("stat"))) {
                throw new IOException("Flickr answered " + answer.optString("message", answer.toString()));
            }
            return answer;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Replaces the last occurrence of target in text; text comes back unchanged when it has none.
     */
    public static String replaceLastOccurrence(String text, String target, String replacement) {
        int index = text.lastIndexOf(target);
        if (index < 0) {
            return text;
        }
        return text.substring(0, index) + replacement + text.substring(index + target.length());
    }
}
