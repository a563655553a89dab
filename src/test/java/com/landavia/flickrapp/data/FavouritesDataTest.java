/*
 * Tests the favourites store directly through FlickrAppDataSource and through
 * DatabaseRequestWorker, which picks its operation from a byte code passed to its constructor. The
 * worker's onPreExecute and doInBackground are called on the test thread, so each operation
 * finishes before its assertion. The database starts empty for each test, which the counts in the
 * worker test rely on.
 */
package com.landavia.flickrapp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.landavia.flickrapp.model.FlickrImage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavouritesDataTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void favouritesAreStoredFoundRemovedAndListedNewestFirst() throws Exception {
        FlickrAppDataSource data = new FlickrAppDataSource(context);
        // Any row id other than -1 counts as stored.
        assertTrue(data.insertFavorite(new FlickrImage("http://h/1_t.jpg", "1")) != -1);
        // The sleep of just over a second gives the two rows different insert times for the
        // newest-first order below.
        Thread.sleep(1100);
        data.insertFavorite(new FlickrImage("http://h/2_t.jpg", "2"));

        assertEquals("http://h/1_t.jpg", data.getFlickrImageByPhotoId("1").getUrl());
        // An unknown id gives null, not an exception.
        assertNull(data.getFlickrImageByPhotoId("3"));
        List<FlickrImage> all = data.getAllFlickrImages();
        assertEquals("2", all.get(0).getPhotoId());
        assertEquals("1", all.get(1).getPhotoId());

        // removeFavorite returns the rows removed: 1 the first time and 0 once the id is gone.
        assertEquals(1, data.removeFavorite("1"));
        assertEquals(0, data.removeFavorite("1"));
        assertEquals(1, data.getAllFlickrImages().size());
    }

    @Test
    public void workerRunsTheOperationItsCodeNames() {
        FlickrImage image = new FlickrImage("http://h/7_t.jpg", "7");
        // Insert yields a Long row id, GET_FAVORITE a FlickrImage or null, GET_ALL_FAVORITES a
        // List and REMOVE_FAVORITE the removed count.
        assertTrue((Long) run(DatabaseRequestWorker.INSERT_FAVORITE, image) != -1);
        assertEquals("http://h/7_t.jpg", ((FlickrImage) run(DatabaseRequestWorker.GET_FAVORITE, "7")).getUrl());
        assertEquals(1, ((List<?>) run(DatabaseRequestWorker.GET_ALL_FAVORITES)).size());
        assertEquals(1, run(DatabaseRequestWorker.REMOVE_FAVORITE, "7"));
        assertNull(run(DatabaseRequestWorker.GET_FAVORITE, "7"));
        // A wrong number of parameters or an unknown code does nothing.
        assertNull(run(DatabaseRequestWorker.INSERT_FAVORITE));
        assertNull(run((byte) 9, image));
        // The failed calls inserted nothing, since the one stored row was removed above.
        assertEquals(0, ((List<?>) run(DatabaseRequestWorker.GET_ALL_FAVORITES)).size());
    }

    private Object run(byte opType, Object... params) {
        // The empty anonymous subclass lets the test build the worker and call both steps
        // directly, onPreExecute first.
        DatabaseRequestWorker worker = new DatabaseRequestWorker(context, opType) {
        };
        worker.onPreExecute();
        return worker.doInBackground(params);
    }
}
