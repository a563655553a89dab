/*
 * Makes the bitmap for a URL on a pool thread. processBitmap looks up the URL's file in the disk
 * cache and downloads it when it is absent. When it is present, processBitmap sets its
 * modification time to now, so that ImageCache.flush, which deletes the oldest-modified files
 * first, keeps images still in use. The bytes are then decoded to fit mImageWidth by mImageHeight.
 * Any I/O failure is logged and gives null, which ImageWorker treats as no bitmap. The size fields
 * are volatile because they can change while loads run on other threads.
 */
package com.landavia.flickrapp.util.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/**
 * Fetches images over HTTP into the disk cache and decodes them to the set size.
 */
public class ImageFetcher extends ImageWorker {

    private static final String TAG = ImageFetcher.class.getSimpleName();
    private volatile int mImageWidth;
    private volatile int mImageHeight;
    private volatile boolean mImageScaleUp = false;

    public ImageFetcher(Context context, int imageSize) {
        super(context);
        setImageSize(imageSize);
    }

    public void setImageSize(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
    }

    public void setImageSize(int size) {
        setImageSize(size, size);
    }

    /**
     * When true, a bitmap smaller than the set size is scaled up to fit it; a larger one is always
     * scaled down to fit.
     */
    public void setImageScaleUp(boolean scaleUp) {
        mImageScaleUp = scaleUp;
    }

    @Override
    protected Bitmap processBitmap(String url) {
        File file = mImageCache.getDiskCacheFile(url);
        try {
            if (file.exists()) {
                file.setLastModified(System.currentTimeMillis());
            } else {
                download(url, file);
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot fetch " + url, e);
            return null;
        }
        try {
            return decodeToSize(Files.readAllBytes(file.toPath()), mImageWidth, mImageHeight);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read " + file, e);
            return null;
        }
    }

    private static void download(String url, File file) throws IOException {
        // The download goes to a temporary .part file in the same folder and is renamed only once
        // complete. A failed download therefore never leaves a file under the final name, which a
        // later call would treat as finished.
        File part = File.createTempFile(file.getName(), ".part", file.getParentFile());
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            connection.disconnect();
        }
        if (!part.renameTo(file)) {
            throw new IOException("Cannot store " + file);
        }
    }

    private Bitmap decodeToSize(byte[] data, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = 1;
        // Doubles the sample size while both halved sides stay at least the target. For a 1000x800
        // image and 150x150: 500x400 fits, so it becomes 2; 250x200 fits, so 4; 125 < 150 stops.
        // That decodes at about 250x200.
        while (options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // When the bytes are not an image, the bounds pass leaves outWidth at -1, so the loop
        // never runs and this decode returns null.
        if (bitmap == null) {
            return null;
        }
        // Taking the smaller factor keeps the aspect ratio and fits both sides. Continuing the
        // example, 250x200 gives min(0.6, 0.75) = 0.6, so the bitmap becomes 150x120.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        if (scale < 1 || (scale > 1 && mImageScaleUp)) {
            // Math.max(1, ...) stops a very thin image from rounding a side to 0, which
            // createScaledBitmap rejects.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        return bitmap;
    }
}
