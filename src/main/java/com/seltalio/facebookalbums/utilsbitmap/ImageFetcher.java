/*
 * Turns a URL item into a bitmap for ImageWorker by opening the URL, reading the whole image and
 * decoding it sampled towards the fetcher's size.
 */
package com.seltalio.facebookalbums.utilsbitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * An ImageResizer whose items are image URLs: each is downloaded and decoded sampled to the image
 * size.
 */
public class ImageFetcher extends ImageResizer {

    private static final String TAG = "ImageFetcher";

    public ImageFetcher(Context context, int imageSize) {
        super(context, imageSize);
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        // Runs on the worker's background thread. The image is read fully into memory because
        // decodeSampledBitmap decodes the bytes twice. On failure it returns null, which leaves
        // the loading image in the view.
        try (InputStream in = new URL(String.valueOf(data)).openStream()) {
            return decodeSampledBitmap(in.readAllBytes(), mImageWidth, mImageHeight);
        } catch (IOException e) {
            Log.e(TAG, "Could not fetch " + data, e);
            return null;
        }
    }
}
