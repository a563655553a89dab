/*
 * Checks ImageProcessing.doConvolve on small built bitmaps. An even colour must pass unchanged
 * through every kernel type from CONVOLVE_SHARPEN to CONVOLVE_EMBOSS, and type 0 gives null. On a
 * vertical edge, the sharpen and blur results are compared against exact red values along one row.
 */
package com.landavia.flickrapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.landavia.flickrapp.util.bitmap.ImageProcessing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageProcessingTest {

    @Test
    public void kernelsKeepAFlatAreaAndSharpenOrBlurAnEdgeInPlace() {
        Bitmap flat = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        flat.eraseColor(Color.rgb(100, 150, 200));
        ImageProcessing processing = new ImageProcessing();
        // The loop needs the kernel constants to be consecutive bytes; pixel (3, 3) lies far
        // enough inside the 8 x 8 image that its neighbours are all the flat colour.
        for (byte type = ImageProcessing.CONVOLVE_SHARPEN; type <= ImageProcessing.CONVOLVE_EMBOSS; type++) {
            assertEquals("kernel " + type, Color.rgb(100, 150, 200), processing.doConvolve(flat, type).getPixel(3, 3));
        }
        assertNull(processing.doConvolve(flat, (byte) 0));

        // The right half, x 4 to 7, becomes grey 200 while the left half keeps red 100.
        Bitmap edge = flat.copy(Bitmap.Config.ARGB_8888, true);
        for (int y = 0; y < 8; y++) {
            for (int x = 4; x < 8; x++) {
                edge.setPixel(x, y, Color.rgb(200, 200, 200));
            }
        }
        // Either side of the edge, between x 3 and 4, is pushed away from the other: black on the
        // dark side, white on the light side. A blur meets it halfway.
        assertEquals("100 100 0 255 200 ", redRow(processing.doConvolve(edge, ImageProcessing.CONVOLVE_SHARPEN)));
        // The blur gives x 3 the value 125 and x 4 the value 175, a quarter and three quarters of
        // the way from 100 to 200.
        assertEquals("100 100 125 175 200 ", redRow(processing.doConvolve(edge, ImageProcessing.CONVOLVE_BLURRING)));
    }

    private static String redRow(Bitmap bitmap) {
        StringBuilder row = new StringBuilder();
        // Reads the red value of row 3 for x 1 to 5, each followed by a space, which is why the
        // expected strings end with one.
        for (int x = 1; x < 6; x++) {
            row.append(Color.red(bitmap.getPixel(x, 3))).append(' ');
        }
        return row.toString();
    }
}
