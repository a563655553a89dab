/*
 * Applies colour effects to bitmaps and draws a text watermark. Grayscale and sepia redraw a
 * mutable ARGB_8888 copy through a ColorMatrix filter. Invert rewrites each pixel's RGB in a flat
 * int array. The five convolution effects each pick a 3×3 kernel in doConvolve, which loads the
 * rows into a 2-D array and hands it to convolve; convolve sums weighted neighbours, and
 * getFinalColor clamps each channel. For a non-null source, every effect writes into a new bitmap
 * and only reads the source.
 */
package com.landavia.flickrapp.util.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;

import com.landavia.flickrapp.R;

public class ImageProcessing {

    /**
     * These are the selector codes for doConvolve, and any other value makes it return null. They
     * are numbered differently from the effect codes in Const: for example, 4 means sharpen there
     * but blurring here.
     */
    public static final byte CONVOLVE_BLURRING = 4;
    public static final byte CONVOLVE_EDGE_ENHANCE = 5;
    public static final byte CONVOLVE_RELIF = 6;
    public static final byte CONVOLVE_SHARPEN = 3;
    public static final byte CONVOLVE_EMBOSS = 7;

    /**
     * Every kernel's weights sum to 1 (blur is 4 × 0.0625 + 4 × 0.125 + 0.25), so a flat area
     * keeps its color, and a uniform alpha of 255 stays 255.
     */
    private static final double[][] KERNEL_SHARPEN = new double[][]{
            {0, -1, 0},
            {-1, 5, -1},
            {0, -1, 0}};

    /**
     * The centre weighs 0.25, edge neighbours 0.125 and corners 0.0625. A pixel of 200 surrounded
     * by 100s gives 0.25·200 + 0.75·100 = 125.
     */
    private static final double[][] KERNEL_BLUR = new double[][]{
            {0.0625, 0.125, 0.0625},
            {0.125, 0.25, 0.125},
            {0.0625, 0.125, 0.0625}};

    /**
     * The centre is weighted 9 and each of the eight neighbours −1. A 200 pixel among 100s gives
     * 1800 − 800 = 1000, which is clamped to 255.
     */
    private static final double[][] KERNEL_EDGE_ENHANCE = new double[][]{
            {-1, -1, -1},
            {-1, 9, -1},
            {-1, -1, -1}};

    /**
     * Weights rise from −2 at the top-left to +2 at the bottom-right, so brightness increasing in
     * that direction raises the result.
     */
    private static final double[][] KERNEL_EMBOSS = new double[][]{
            {-2, -1, 0},
            {-1, 1, 1},
            {0, 1, 2}};

    /**
     * This has the same magnitudes as the emboss kernel with every off-centre sign flipped, which
     * reverses the lit direction.
     */
    private static final double[][] KERNEL_RELIF = new double[][]{
            {2, 1, 0},
            {1, 1, -1},
            {0, -1, -2}};

    /**
     * Convert image to grayscale.
     *
     * @param src original image bitmap.
     * @return result grerscale image bitmap.
     */
    public Bitmap doGreyscaleImage(final Bitmap src) {
        if (src != null) {
            final ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            final ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
            // A Canvas needs a mutable target, so the filter is drawn onto this ARGB_8888 copy and
            // the source is never drawn on.
            final Bitmap rBitmap = src.copy(Bitmap.Config.ARGB_8888, true);
            final Paint paint = new Paint();
            paint.setColorFilter(cf);
            final Canvas myCanvas = new Canvas(rBitmap);
            // Drawing the copy onto its own canvas through the filter replaces every pixel with
            // its desaturated value.
            myCanvas.drawBitmap(rBitmap, 0, 0, paint);
            return rBitmap;
        } else return src;
    }

    /**
     * Convert image to invert color.
     *
     * @param src original image bitmap.
     * @return result invert color image bitmap.
     */
    public Bitmap doInvert(final Bitmap src) {
        if (src != null) {
            final int length = src.getWidth() * src.getHeight();
            final int[] array = new int[length];
            // The whole bitmap is read into one flat row-major array, using the width as the
            // stride.
            src.getPixels(array, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
            for (int i = 0; i < length; i++) {
                final int A = Color.alpha(array[i]);
                // Only RGB is flipped, so red 200 becomes 55, while alpha is kept as it was.
                final int R = 255 - Color.red(array[i]);
                final int G = 255 - Color.green(array[i]);
                final int B = 255 - Color.blue(array[i]);
                array[i] = Color.argb(A, R, G, B);
            }
            // The output keeps the source's config, whereas the filter-based effects always
            // produce ARGB_8888.
            final Bitmap bmOut = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
            bmOut.setPixels(array, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
            return bmOut;
        } else return src;
    }

    /**
     * Convert image to sepia effect.
     *
     * @param src original image bitmap.
     * @return result sepia effect image bitmap.
     */
    public Bitmap doSepiaToningEffect(final Bitmap src) {
        if (src != null) {
            final ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            final ColorMatrix matrixB = new ColorMatrix();
            matrixB.setScale(1.f, .95f, .82f, 1.0f);
            // setConcat(matrixB, matrix) stores matrixB × matrix, so desaturation runs first and
            // the scale second. A pixel that desaturates to gray 200 ends up as (200, 190, 164).
            matrix.setConcat(matrixB, matrix);
            final ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
            final Bitmap rBitmap = src.copy(Bitmap.Config.ARGB_8888, true);
            final Paint paint = new Paint();
            paint.setColorFilter(cf);
            final Canvas myCanvas = new Canvas(rBitmap);
            myCanvas.drawBitmap(rBitmap, 0, 0, paint);
            return rBitmap;
        } else return src;
    }

    /**
     * Convolution function
     *
     * @param src original image bitmap.
     * @param convolveType selection image effect.
     * @return result convolve image bitmap.
     */
    public Bitmap doConvolve(final Bitmap src, final byte convolveType) {
        double[][] knl;
        switch (convolveType) {
            case CONVOLVE_SHARPEN:
                knl = KERNEL_SHARPEN;
                break;
            case CONVOLVE_BLURRING:
                knl = KERNEL_BLUR;
                break;
            case CONVOLVE_EDGE_ENHANCE:
                knl = KERNEL_EDGE_ENHANCE;
                break;
            case CONVOLVE_RELIF:
                knl = KERNEL_RELIF;
                break;
            case CONVOLVE_EMBOSS:
                knl = KERNEL_EMBOSS;
                break;
            // An unknown type returns null before src is looked at.
            default:
                return null;
        }
        // A null source also yields null here, whereas the other effects hand the null source
        // back.
        if (src != null && knl != null && knl.length != 0) {
            final int width = src.getWidth();
            final int height = src.getHeight();
            final int[][] array = new int[height][width];
            for (int i = 0; i < height; i++) {
                // Rows are copied one at a time so that convolve can reach neighbours as
                // array[row][column].
                src.getPixels(array[i], 0, width, 0, i, width, 1);
            }
            final int[] result = convolve(array, knl);
            final Bitmap bmOut = Bitmap.createBitmap(width, height, src.getConfig());
            bmOut.setPixels(result, 0, width, 0, 0, width, height);
            return bmOut;
        } else return null;
    }

    /**
     * For each channel of every interior pixel, this sums the 3×3 neighbourhood times the kernel
     * and returns a row-major array of width × height. The neighbourhood offsets are fixed at
     * −1..+1, so the kernel must be 3×3. Border pixels are never written and stay 0, which is
     * transparent black. An image narrower or shorter than 3 pixels comes back as all zeros.
     */
    private int[] convolve(final int src[][], final double[][] kernel) {
        int[] result = null;
        if (src.length != 0 && src[0].length != 0 && kernel.length != 0 && kernel.length != 0) {
            final int kernelHeigth = kernel.length;
            final int kernelWidth = kernel[0].length;
            final int width = src[0].length;
            final int heigth = src.length;
            result = new int[width * heigth];
            for (int i = 1; i < heigth - 1; i++) {
                for (int j = 1; j < width - 1; j++) {
                    double resA, resR, resG, resB;
                    resA = resR = resG = resB = 0;
                    for (int y = 0; y < kernelHeigth; y++) {
                        for (int x = 0; x < kernelWidth; x++) {
                            // x selects both the neighbour row and the kernel row, and y selects
                            // the column, so kernel[x][y] weights the pixel at offset (x − 1, y −
                            // 1) from (i, j).
                            resA += Color.alpha(src[i - 1 + x][j - 1 + y]) * kernel[x][y];
                            resR += Color.red(src[i - 1 + x][j - 1 + y]) * kernel[x][y];
                            resB += Color.blue(src[i - 1 + x][j - 1 + y]) * kernel[x][y];
                            resG += Color.green(src[i - 1 + x][j - 1 + y]) * kernel[x][y];
                        }
                    }
                    final int A, R, G, B;
                    // Each channel, alpha included, is clamped separately. A kernel can therefore
                    // lower alpha where neighbouring alphas differ.
                    A = getFinalColor(resA);
                    R = getFinalColor(resR);
                    B = getFinalColor(resB);
                    G = getFinalColor(resG);
                    result[i * width + j] = Color.argb(A, R, G, B);
                }
            }
        }
        return result;
    }

    /**
     * The cast truncates toward zero before clamping to 0..255. For example, 254.9 becomes 254,
     * −0.7 becomes 0 and 1000 becomes 255.
     */
    private int getFinalColor(final double sum) {
        int color = (int) sum;
        if (color < 0) color = 0;
        else if (color > 255) color = 255;
        return color;
    }

    /**
     * Draw watermark on Bitmap
     *
     * @param ctx Context of the application to have access to resources
     * @param originalImage original Bitmap image
     * @return Drawable image with watermark text
     */
    public static BitmapDrawable drawWatermarkOnBitmap(final Context ctx, final Bitmap originalImage) {
        // Drawing happens on a mutable ARGB_8888 copy, so the bitmap passed in is left as it was.
        final Bitmap bm = originalImage.copy(Bitmap.Config.ARGB_8888, true);
        final String text = ctx.getString(R.string.shared_using);
        final Typeface tf = Typeface.create(Typeface.createFromAsset(ctx.getAssets(), "fonts/Sansation_Regular.ttf"), Typeface.BOLD);
        final Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTypeface(tf);
        // With right alignment, the x passed to drawText marks where the text ends.
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(convertToPixels(ctx, 14));
        final Rect textRect = new Rect();
        // The bounds are measured at 14 dp and compared with the canvas width less 4 px.
        paint.getTextBounds(text, 0, text.length(), textRect);
        final Canvas canvas = new Canvas(bm);

        //If the text is bigger than the canvas , reduce the font size
        if (textRect.width() >= (canvas.getWidth() - 4)) {
            // The size is halved only once, and the bounds are not measured again.
            paint.setTextSize(convertToPixels(ctx, 7));
        }
        // The text ends 10 px from the right edge, and its baseline sits 10 px above the bottom
        // edge.
        final int xPos = canvas.getWidth() - 10;
        final int yPos = canvas.getHeight() - 10;
        canvas.drawText(text, xPos, yPos, paint);
        return new BitmapDrawable(ctx.getResources(), bm);
    }

    /**
     * This converts dp to pixels as dp × density, rounded by adding 0.5 and truncating. For
     * example, 14 dp at density 2.625 gives 36.75 + 0.5, which becomes 37.
     */
    public static int convertToPixels(final Context context, final int nDP) {
        final float conversionScale = context.getResources().getDisplayMetrics().density;
        return (int) (nDP * conversionScale + 0.5f);
    }

}
