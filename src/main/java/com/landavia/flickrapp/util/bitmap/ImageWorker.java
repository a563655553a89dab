package com.landavia.flickrapp.util.bitmap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads bitmaps into ImageViews off the main thread, through a memory and disk cache. Subclasses
 * say how a bitmap is made from its URL in processBitmap.
 */
public abstract class ImageWorker {

    private final Resources mResources;
    protected ImageCache mImageCache;
    private Bitmap mLoadingBitmap;
    private volatile boolean mExitTasksEarly = false;
    private boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();
    private ImageLoaderListener mImageLoaderListener;
    private final Map<ImageView, BitmapWorkerTask> mTasks = new WeakHashMap<ImageView, BitmapWorkerTask>();

    /**
     * Told on the main thread when a load ends, with the bitmap, or null when none could be made.
     */
    public interface ImageLoaderListener {
        void onEndBitmapLoading(Bitmap result);
    }

    protected ImageWorker(Context context) {
        mResources = context.getResources();
    }

    /**
     * Shows the bitmap of the URL in the image view: at once when it is in the memory cache,
     * otherwise from a background task, which is returned. A load still running for the same view
     * is cancelled.
     */
    public BitmapWorkerTask loadImage(String url, ImageView imageView) {
        BitmapWorkerTask oldTask = mTasks.remove(imageView);
        if (oldTask != null) {
            oldTask.cancel(true);
        }
        Bitmap bitmap = mImageCache.getBitmapFromMemCache(url);
        if (bitmap != null) {
            imageView.setImageDrawable(new BitmapDrawable(mResources, bitmap));
            if (mImageLoaderListener != null) {
                mImageLoaderListener.onEndBitmapLoading(bitmap);
            }
            return null;
        }
        BitmapWorkerTask task = new BitmapWorkerTask(url, imageView);
        mTasks.put(imageView, task);
        imageView.setImageBitmap(mLoadingBitmap);
        task.execute();
        return task;
    }

    public void setLoadingImage(Bitmap bitmap) {
        mLoadingBitmap = bitmap;
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
    }

    public void setImageLoaderListner(ImageLoaderListener listener) {
        mImageLoaderListener = listener;
    }

    /**
     * While true, loads that have not started yet return no bitmap, and loads that end hand on
     * none: the image view stays as it is and the listener is told null.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
    }

    /**
     * While true, background loads wait before they fetch, e.g. during a fling of the grid.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!pauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    public void flushCache() {
        mImageCache.flush();
    }

    public void closeCache() {
        mImageCache.close();
    }

    /**
     * Makes the bitmap of the URL, or returns null when it cannot.
     */
    protected abstract Bitmap processBitmap(String url);

    public class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        private final String mUrl;
        private final WeakReference<ImageView> mImageViewReference;

        public BitmapWorkerTask(String url, ImageView imageView) {
            mUrl = url;
            mImageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            synchronized (mPauseWorkLock) {
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
            }
            if (isCancelled() || mExitTasksEarly) {
                return null;
            }
            Bitmap bitmap = processBitmap(mUrl);
            if (bitmap != null) {
                mImageCache.addBitmapToMemCache(mUrl, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (mExitTasksEarly) {
                bitmap = null;
            }
            ImageView imageView = mImageViewReference.get();
            if (imageView != null && mTasks.get(imageView) == this) {
                mTasks.remove(imageView);
                if (bitmap != null) {
                    imageView.setImageDrawable(new BitmapDrawable(mResources, bitmap));
                }
            }
            if (mImageLoaderListener != null) {
                mImageLoaderListener.onEndBitmapLoading(bitmap);
            }
        }
    }
}
