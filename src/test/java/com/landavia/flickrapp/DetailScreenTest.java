/*
 * Drives DetailActivity, the screen for one grid photo, under Robolectric. Each test opens it as
 * MainActivity does, by clicking a grid cell and replaying the intent that click recorded. It then
 * checks the info text, the scaled photo, previous/next navigation, likes kept in
 * FlickrAppDataSource, the image effects chosen from the drawer, the saved and shared watermarked
 * copy, hiding the buttons and recreation. openDetail, waitForPhoto and chooseEffect hold until
 * the loading view is gone and a bitmap is on img_big, so each assertion reads a finished load.
 */
package com.landavia.flickrapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.ShareIntents;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.landavia.flickrapp.activity.DetailActivity;
import com.landavia.flickrapp.activity.MainActivity;
import com.landavia.flickrapp.data.FlickrAppDataSource;
import com.landavia.flickrapp.util.bitmap.ImageProcessing;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The helpers startMain, waitFor and idleFor come from AppTestSupport, and Robolectric builds a
 * fresh application for every test.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailScreenTest extends AppTestSupport {

    /** DetailActivity as a tap on the thumbnail at the position starts it, once its photo shows. */
    private static ActivityController<DetailActivity> openDetail(int position) {
        MainActivity main = startMain().get();
        GridView grid = (GridView) main.findViewById(R.id.gv_images);
        // The position is passed as both position and id, and getChildAt needs that cell to be
        // laid out, so only visible grid positions can be opened.
        grid.performItemClick(grid.getChildAt(position), position, position);
        // The click only records the intent on the shadow; the detail screen exists only once the
        // intent is handed to buildActivity below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // setup runs create, start, resume and visible, so the screen's views exist before the
        // wait begins.
        ActivityController<DetailActivity> controller = Robolectric.buildActivity(DetailActivity.class, intent).setup();
        waitForPhoto(controller.get());
        return controller;
    }

    private static void waitForPhoto(DetailActivity activity) {
        // Needs the loading view gone, the title set with its "Title: " prefix and a bitmap on
        // img_big, so neither the info nor the image can still be pending when a test reads them.
        waitFor("the photo and its info", () -> activity.findViewById(R.id.loading_view).getVisibility() == View.GONE
                && title(activity).startsWith("Title: ") && shown(activity) != null);
    }

    private static String title(DetailActivity activity) {
        return ((TextView) activity.findViewById(R.id.txt_info_tit)).getText().toString();
    }

    private static Bitmap shown(DetailActivity activity) {
        // Gives null while img_big has no drawable; the cast assumes any drawable set there is a
        // BitmapDrawable.
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.img_big)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    @Test
    public void bigPhotoFillsTheScreenWithItsInfo() {
        DetailActivity activity = openDetail(1).get();
        assertEquals("Title: Sea and sand", title(activity));
        assertEquals("Description: Pale sand by a teal sea.", ((TextView) activity.findViewById(R.id.txt_info_descr)).getText().toString());
        Point screen = new Point();
        ((WindowManager) activity.getSystemService(WindowManager.class)).getDefaultDisplay().getSize(screen);
        Bitmap photo = shown(activity);
        // The "_b" photo is 640 x 480: scaled to the screen's width.
        assertEquals(screen.x, photo.getWidth());
        // The height keeps the 4:3 ratio with integer division: a 480-pixel-wide screen gives 480
        // * 480 / 640 = 360.
        assertEquals(screen.x * 480 / 640, photo.getHeight());
        // Position 1 has a photo on each side, so both arrows show.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bt_previous).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bt_next).getVisibility());
    }

    @Test
    public void previousAndNextShowTheNeighbours() {
        DetailActivity activity = openDetail(0).get();
        assertEquals("Title: Autumn window", title(activity));
        // Position 0 is the first photo, so previous is INVISIBLE, which keeps its layout space,
        // rather than GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bt_previous).getVisibility());
        activity.findViewById(R.id.bt_next).performClick();
        // Next reloads within the same activity, so the test waits again; without the wait the
        // title could still be the old one.
        waitForPhoto(activity);
        assertEquals("Title: Sea and sand", title(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bt_previous).getVisibility());
        activity.findViewById(R.id.bt_previous).performClick();
        waitForPhoto(activity);
        assertEquals("Title: Autumn window", title(activity));

        // Position 5 is the last of the six listed photos, so next is hidden.
        activity = openDetail(5).get();
        assertEquals("Title: Blue morning", title(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bt_next).getVisibility());
    }

    @Test
    public void backWhileAPhotoLoadsLeavesItsLoadHarmless() throws Exception {
        ActivityController<DetailActivity> controller = openDetail(0);
        // Starts loading the next photo, then leaves and destroys the activity before that load
        // lands.
        controller.get().findViewById(R.id.bt_next).performClick();
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        File cache = new File(controller.get().getCacheDir(), "image_cache");
        // Two finished cache entries, with .part names left out, are the first photo and the next
        // one, so the load started by the click has completed after destruction.
        waitFor("the next photo's download", () -> cache.list((dir, name) -> !name.endsWith(".part")).length == 2);
        // The load that lands now must not reach the detached fragment (IllegalStateException).
        Thread.sleep(500);
        // The test makes no assertion here: it passes as long as the sleep and the queued work run
        // by idleFor raise nothing.
        idleFor(500);
    }

    @Test
    public void likeStoresThePhotoAndUnlikeRemovesIt() {
        DetailActivity activity = openDetail(2).get();
        Button like = (Button) activity.findViewById(R.id.bt_like);
        // A separate data source on the same context reads what the like button wrote.
        FlickrAppDataSource favourites = new FlickrAppDataSource(activity);
        assertEquals("Like", like.getText().toString());
        like.performClick();
        waitFor("the like", () -> like.getText().toString().equals("Unlike"));
        // Grid position 2 is photo id 1004.
        assertEquals("1004", favourites.getFlickrImageByPhotoId("1004").getPhotoId());
        // In the liked state the button text takes the opaque ARGB colour 0xffcc0000.
        assertEquals(0xffcc0000, like.getCurrentTextColor());

        like.performClick();
        waitFor("the unlike", () -> like.getText().toString().equals("Like"));
        assertNull(favourites.getFlickrImageByPhotoId("1004"));
    }

    @Test
    public void colourEffectsChangeThePixels() {
        ActivityController<DetailActivity> controller = openDetail(1);
        Bitmap original = shown(controller.get());
        // One pixel, the centre of the unmodified photo, is the reference for every effect below.
        int x = original.getWidth() / 2, y = original.getHeight() / 2, colour = original.getPixel(x, y);

        // Drawer positions 1 to 3 are grayscale, sepia and invert.
        Bitmap grey = chooseEffect(controller, 1);
        int g = grey.getPixel(x, y);
        // Grey means red, green and blue are equal.
        assertTrue(Color.red(g) == Color.green(g) && Color.green(g) == Color.blue(g));
        assertEquals("FlickrApp - Grayscale", controller.get().getSupportActionBar().getTitle());

        Bitmap sepia = chooseEffect(controller, 2);
        int s = sepia.getPixel(x, y);
        // Sepia ranks the channels red above green above blue.
        assertTrue(Color.red(s) > Color.green(s) && Color.green(s) > Color.blue(s));

        Bitmap inverted = chooseEffect(controller, 3);
        // Invert is checked against the original colour, not the sepia result, so every effect
        // must start from the unmodified photo: rgb(10, 200, 90) must become rgb(245, 55, 165).
        assertEquals(Color.rgb(255 - Color.red(colour), 255 - Color.green(colour), 255 - Color.blue(colour)), inverted.getPixel(x, y));
    }

    @Test
    public void convolutionEffectsShowTheirKernels() {
        ActivityController<DetailActivity> controller = openDetail(1);
        Bitmap original = shown(controller.get());
        for (int effect = 4; effect <= 8; effect++) {
            // Drawer positions 4 to 8 map to convolution types 3 to 7 (effect - 1), and the
            // expected bitmap is convolved straight from the original.
            Bitmap expected = new ImageProcessing().doConvolve(original, (byte) (effect - 1));
            Bitmap result = chooseEffect(controller, effect);
            assertTrue("effect " + effect, expected.sameAs(result));
            // The kernel must also change the photo, so an effect that left it as it was would
            // fail.
            assertFalse("effect " + effect, original.sameAs(result));
        }
    }

    private static Bitmap chooseEffect(ActivityController<DetailActivity> controller, int position) {
        ListView drawer = (ListView) controller.get().findViewById(R.id.left_drawer);
        // The wait spots the result by reference, so an effect that wrote into the same Bitmap
        // object would never satisfy it.
        Bitmap before = shown(controller.get());
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        waitFor("effect " + position, () -> {
            Bitmap now = shown(controller.get());
            return now != null && now != before && controller.get().findViewById(R.id.loading_view).getVisibility() == View.GONE;
        });
        return shown(controller.get());
    }

    @Test
    public void shareSavesAWatermarkedPhotoThatBackDeletes() {
        DetailActivity activity = openDetail(2).get();
        // The file name uses today's date as yyyyMMdd and sits under the Pictures/FlickrApp
        // folder.
        File saved = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "FlickrApp"),
                "FlickrApp_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".jpg");
        // Opening the detail screen alone has saved the file; nothing is clicked before this
        // check.
        assertTrue(saved.exists());
        Bitmap file = BitmapFactory.decodeFile(saved.getPath());
        Bitmap photo = shown(activity);
        // The file keeps the displayed width. White pixels appear only in the file, not in the
        // shown bitmap, so the watermark is drawn on the saved copy alone.
        assertEquals(photo.getWidth(), file.getWidth());
        assertTrue(whitePixels(file) > 20);
        assertEquals(0, whitePixels(photo));

        Intent share = ShareIntents.current(activity);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(saved), share.getParcelableExtra(Intent.EXTRA_STREAM));
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The share text is exactly 140 characters: it starts with the title and description and
        // ends with the app line.
        assertEquals(140, text.length());
        assertTrue(text.startsWith("Purple hour\nAn orange moon"));
        assertTrue(text.endsWith("\nShared using FlickrApp"));

        // Back both deletes the saved file and finishes the activity.
        activity.onBackPressed();
        assertFalse(saved.exists());
        assertTrue(activity.isFinishing());
    }

    /** Near-white pixels in the bottom right corner, where the watermark goes. */
    private static int whitePixels(Bitmap bitmap) {
        int count = 0;
        // Scans a 110 x 15 box, x from width-120 to width-11 and y from height-25 to height-11,
        // which is 1650 pixels; a bitmap under 120 x 25 would give negative coordinates and
        // getPixel would throw.
        for (int x = bitmap.getWidth() - 120; x < bitmap.getWidth() - 10; x++) {
            for (int y = bitmap.getHeight() - 25; y < bitmap.getHeight() - 10; y++) {
                int c = bitmap.getPixel(x, y);
                // Near-white means every channel is above 220.
                count += Color.red(c) > 220 && Color.green(c) > 220 && Color.blue(c) > 220 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void tappingThePhotoSlidesTheButtonsAwayAndBack() {
        DetailActivity activity = openDetail(1).get();
        View photo = activity.findViewById(R.id.img_big);
        View next = activity.findViewById(R.id.bt_next);
        photo.performClick();
        // idleFor lets the slide run its course, and hidden buttons stop being clickable.
        idleFor(500);
        assertFalse(next.isClickable());
        // Like slides away together with the arrows.
        assertFalse(activity.findViewById(R.id.bt_like).isClickable());
        // A second tap brings the buttons back.
        photo.performClick();
        idleFor(500);
        assertTrue(next.isClickable());
    }

    @Test
    public void recreationKeepsThePhoto() {
        ActivityController<DetailActivity> controller = openDetail(0);
        controller.get().findViewById(R.id.bt_next).performClick();
        waitForPhoto(controller.get());
        // recreate destroys and rebuilds the activity from saved state; the title proves the
        // position reached by next (1) is restored, not the position 0 from the intent.
        controller.recreate();
        waitForPhoto(controller.get());
        assertEquals("Title: Sea and sand", title(controller.get()));
    }
}
