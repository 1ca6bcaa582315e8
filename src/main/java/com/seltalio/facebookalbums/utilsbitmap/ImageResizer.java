/*
 * Holds the target size for an ImageWorker and supplies a two-pass decode that limits memory. The
 * first pass reads only the image bounds; the second decodes the pixels with a power-of-two sample
 * size chosen from those bounds.
 */
package com.seltalio.facebookalbums.utilsbitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * An ImageWorker for a requested image size: bitmaps are decoded sampled down towards that size,
 * never below it.
 */
public abstract class ImageResizer extends ImageWorker {

    protected int mImageWidth;
    protected int mImageHeight;

    public ImageResizer(Context context, int imageWidth, int imageHeight) {
        super(context);
        setImageSize(imageWidth, imageHeight);
    }

    public ImageResizer(Context context, int imageSize) {
        this(context, imageSize, imageSize);
    }

    public void setImageSize(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
    }

    public void setImageSize(int size) {
        setImageSize(size, size);
    }

    /** Decodes the encoded image, sampled down by the largest power of two that keeps it at least reqWidth by reqHeight. */
    public static Bitmap decodeSampledBitmap(byte[] data, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds the first decode only fills outWidth and outHeight and allocates
        // no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // The sample size doubles while one more halving still leaves both sides at or above the
        // request, using integer division. For example, 2048x1536 for 100x100 passes at 2
        // (1024x768), 4 (512x384) and 8 (256x192), then stops because 16 gives 128x96. An image
        // already smaller than the request keeps 1.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
