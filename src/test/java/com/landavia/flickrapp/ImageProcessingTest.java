package com.landavia.flickrapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.landavia.flickrapp.util.bitmap.ImageProcessing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageProcessingTest {

    @Test
    public void kernelsKeepAFlatAreaAndSharpenAnEdge() {
        Bitmap flat = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        flat.eraseColor(Color.rgb(100, 150, 200));
        ImageProcessing processing = new ImageProcessing();
        for (byte type = ImageProcessing.CONVOLVE_SHARPEN; type <= ImageProcessing.CONVOLVE_EMBOSS; type++) {
            assertEquals("kernel " + type, Color.rgb(100, 150, 200), processing.doConvolve(flat, type).getPixel(3, 3));
        }
        assertNull(processing.doConvolve(flat, (byte) 0));

        Bitmap edge = flat.copy(Bitmap.Config.ARGB_8888, true);
        for (int y = 0; y < 8; y++) {
            for (int x = 4; x < 8; x++) {
                edge.setPixel(x, y, Color.rgb(200, 200, 200));
            }
        }
        Bitmap sharpened = processing.doConvolve(edge, ImageProcessing.CONVOLVE_SHARPEN);
        // Either side of the edge is pushed away from the other: black on the dark side, white on
        // the light side.
        StringBuilder row = new StringBuilder();
        for (int x = 1; x < 6; x++) {
            row.append(Color.red(sharpened.getPixel(x, 3))).append(' ');
        }
        assertTrue(row.toString(), row.toString().contains("100 0 255 200"));
    }
}
