/*
 * Fills a grid of square thumbnails from a list of FlickrImage items, loading each bitmap
 * asynchronously through a shared ImageFetcher. The cell size is computed once from screen width
 * and orientation, and calculateGridViewColumCount gives the matching column count. Each getView
 * call pushes that size to the fetcher before it starts a load. Each row keeps its running load
 * task in a ViewHolder, so a recycled row can cancel the load begun for its previous item.
 */
package com.landavia.flickrapp.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.landavia.flickrapp.R;
import com.landavia.flickrapp.model.FlickrImage;
import com.landavia.flickrapp.util.Const;
import com.landavia.flickrapp.util.bitmap.ImageFetcher;
import com.landavia.flickrapp.util.bitmap.ImageWorker;
import com.landavia.flickrapp.util.bitmap.RecyclingImageView;

import java.util.ArrayList;
import java.util.List;

public class FlickrImageAdapter extends ArrayAdapter<FlickrImage> {

    private static final String TAG = FlickrImageAdapter.class.getSimpleName();
    private int mLayout;
    private final LayoutInflater mInflater;
    private int mImageSize;
    /**
     * Shared by every row; getView sets its target size before each load.
     */
    private final ImageFetcher mImageFetcher;

    /**
     * The adapter constructor
     *
     * @param context    The current context.
     * @param layout     The resource ID for a layout file containing a {@link RecyclingImageView} to use when instantiating views.
     * @param items      The objects to represent in the ListView.
     * @param fetcher The cache and async image loader fetcher.
     */
    public FlickrImageAdapter(Context context, int layout, List<FlickrImage> items, ImageFetcher fetcher) {
        super(context, layout, items);
        this.mLayout = layout;
        mInflater = LayoutInflater.from(context);
        mImageSize = calculateImageViewSize(context);
        mImageFetcher = fetcher;
        mImageFetcher.setImageScaleUp(true);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final FlickrImage flickrThumb = getItem(position);

        View rowView = convertView;
        ViewHolder holder;

        if (rowView == null) {
            rowView = mInflater.inflate(mLayout, null);
            holder = new ViewHolder();
            // initialize row views
            holder.ivThumb = (RecyclingImageView) rowView.findViewById(R.id.thumb_imageview);
            holder.ivThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // Layout params are applied on every bind, not only on inflate, so a size set through
        // setImageViewSize also reaches recycled rows.
        holder.ivThumb.setLayoutParams(new LinearLayout.LayoutParams(mImageSize, mImageSize));
        mImageFetcher.setImageSize(mImageSize);

        //occorre cancellare il caricamento precedente
        if (holder.imageLoaderTask != null) {
            holder.imageLoaderTask.cancel(true);
            Log.i(TAG, "imageLoaderTask cancel");
        }

        // Clears the recycled row's previous bitmap so it is not shown while the new load runs.
        holder.ivThumb.setImageDrawable(null);

        holder.ivThumb.setContentDescription(flickrThumb.getPhotoId());
        // The returned task is kept in the holder so the next bind of this row can cancel it.
        holder.imageLoaderTask = mImageFetcher.loadImage(flickrThumb.getUrl(), holder.ivThumb);

        return rowView;
    }

    /**
     * Only affects rows bound after this call; the grid's column count is not changed here.
     */
    public void setImageViewSize(int ImageViewSizePx){
        this.mImageSize = ImageViewSizePx;
    }

    /**
     * Returns items 0 to currentPosition - 1, so position 2 gives items 0 and 1 and position 0
     * gives an empty list; currentPosition must lie between 0 and getCount().
     */
    public ArrayList<FlickrImage> getElementBeforePosition(int currentPosition){
        ArrayList<FlickrImage> response = new ArrayList<FlickrImage>(currentPosition);
        for (int i = 0; i < currentPosition; i++) {
            response.add(getItem(i));
        }
        return response;
    }

    /**
     * Returns the item at currentPosition and every item after it, so with 5 items position 2
     * gives items 2, 3 and 4; a position above getCount() makes the capacity negative and the
     * ArrayList constructor throws.
     */
    public ArrayList<FlickrImage> getElementAfterPositionWithPosition(int currentPosition){
        ArrayList<FlickrImage> response = new ArrayList<FlickrImage>(getCount() - currentPosition);
        for (int i = currentPosition; i < getCount(); i++) {
            response.add(getItem(i));
        }
        return response;
    }

    @SuppressLint("NewApi")
    public static int calculateImageViewSize(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int screenWidth;
        // Display.getSize is not available below HONEYCOMB_MR2, so older devices use getWidth;
        // this version check is what the NewApi suppression relies on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
            screenWidth = display.getWidth();
        } else {
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
        }

        // Any orientation other than portrait uses the landscape count. Dividing the width by the
        // column count fills one row, so a 1080-pixel-wide screen with 3 columns gives 360-pixel
        // cells.
        if (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            return Math.round(screenWidth / Const.PORTRAIT_NUM_OF_ELEM);
        } else{
            return Math.round(screenWidth / Const.LANDSCAPE_NUM_OF_ELEM);
        }

    }

    /**
     * Uses the same orientation test as calculateImageViewSize so the column count matches the
     * cell size computed there.
     */
    public static int calculateGridViewColumCount(Context ctx){
        if (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            return Const.PORTRAIT_NUM_OF_ELEM;
        } else{
            return Const.LANDSCAPE_NUM_OF_ELEM;
        }
    }

    /**
     * Stored on the row view through setTag; imageLoaderTask stays null until the row's first load
     * starts.
     */
    private static class ViewHolder {
        public RecyclingImageView ivThumb;
        public ImageWorker.BitmapWorkerTask imageLoaderTask;
    }
}
