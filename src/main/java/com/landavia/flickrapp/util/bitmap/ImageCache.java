package com.landavia.flickrapp.util.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A memory cache of decoded bitmaps and a disk cache of downloaded image files, both under the
 * unique name of the params (a folder of that name in the app's cache dir). The instance is kept
 * in a retained fragment, so it survives the recreation of its activity.
 */
public class ImageCache {

    private final LruCache<String, Bitmap> mMemoryCache;
    private static final long DISK_CACHE_SIZE = 10 * 1024 * 1024;
    private final File mDiskCacheDir;

    private ImageCache(ImageCacheParams params) {
        mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
        mDiskCacheDir = params.diskCacheDir;
    }

    /**
     * The cache kept by the given fragment manager under the params' name, created on first use.
     */
    public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams params) {
        String tag = ImageCache.class.getName() + params.uniqueName;
        RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(tag);
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            fragmentManager.beginTransaction().add(retainFragment, tag).commitAllowingStateLoss();
        }
        if (retainFragment.imageCache == null) {
            retainFragment.imageCache = new ImageCache(params);
        }
        return retainFragment.imageCache;
    }

    public Bitmap getBitmapFromMemCache(String url) {
        return mMemoryCache.get(url);
    }

    public void addBitmapToMemCache(String url, Bitmap bitmap) {
        mMemoryCache.put(url, bitmap);
    }

    /**
     * The file that holds the download of the given URL.
     */
    public File getDiskCacheFile(String url) {
        mDiskCacheDir.mkdirs();
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes());
            return new File(mDiskCacheDir, String.format("%032x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException e) {
            return new File(mDiskCacheDir, String.valueOf(url.hashCode()));
        }
    }

    /**
     * Trims the disk cache to its size, deleting the files used least recently first.
     */
    public synchronized void flush() {
        File[] files = mDiskCacheDir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        long size = 0;
        for (File file : files) {
            size += file.length();
            if (size > DISK_CACHE_SIZE) {
                file.delete();
            }
        }
    }

    /**
     * Trims the disk cache and empties the memory cache.
     */
    public void close() {
        flush();
        mMemoryCache.evictAll();
    }

    public static class ImageCacheParams {
        private final String uniqueName;
        private final File diskCacheDir;
        private int memCacheSize = 5 * 1024;

        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
            uniqueName = diskCacheDirectoryName;
            diskCacheDir = new File(context.getCacheDir(), diskCacheDirectoryName);
        }

        /**
         * Sets the memory cache to the given share of the app's memory, in KB.
         */
        public void setMemCacheSizePercent(float percent) {
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    /**
     * A fragment without a view that is kept across configuration changes, holding the cache.
     */
    public static class RetainFragment extends Fragment {
        private ImageCache imageCache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
