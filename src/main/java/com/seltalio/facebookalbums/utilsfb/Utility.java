/*
 * Holds the signed-in Facebook objects in static fields shared by the app's screens, and bitmap
 * helpers for network downloads and for photo uploads from content Uris. Downloads decode at full
 * size. Uploads go through ImageResizer's sampled decode and are then encoded as JPEG.
 */
package com.seltalio.facebookalbums.utilsfb;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.seltalio.facebookalbums.utilsbitmap.ImageResizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * The signed-in Facebook objects shared by the activities, and the bitmap helpers for downloads
 * and uploads.
 */
public class Utility {

    private static final String TAG = "Utility";
    /** The longer side of an uploaded photo, at most. */
    private static final int MAX_IMAGE_DIMENSION = 960;

    /**
     * Public and static, so one screen sets them and others read them; each stays null until it is
     * set.
     */
    public static Facebook mFacebook;
    public static AsyncFacebookRunner mAsyncRunner;
    public static String userUID;

    /** The image at url, or null when it can't be fetched or decoded. */
    public static Bitmap getBitmap(String url) {
        try (InputStream in = new URL(url).openStream()) {
            // Decoded at full size with no sampling, unlike the grid's ImageFetcher.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(TAG, "Could not fetch " + url, e);
            return null;
        }
    }

    /** Fetches the image at url and saves it to file as PNG. */
    public static Bitmap getAndSaveBitmap(String url, File file) {
        Bitmap bitmap = getBitmap(url);
        if (bitmap != null) {
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG ignores the quality value 100. A failed save is only logged, and the bitmap
                // is still returned.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                Log.e(TAG, "Could not save " + file, e);
            }
        }
        return bitmap;
    }

    /** The image at the content Uri, sampled down for upload. */
    public static Bitmap scaleImageBitmap(Context context, Uri photoUri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(photoUri)) {
            // openInputStream can return null; it is turned into an IOException so callers handle
            // a single failure type.
            if (in == null) {
                throw new IOException("No image at " + photoUri);
            }
            byte[] data = in.readAllBytes();
            // Halves while both sides stay at least 960. For example, 3264x2448 halves once to
            // 1632x1224 and stops there, because halving again gives 816x612.
            return ImageResizer.decodeSampledBitmap(data, MAX_IMAGE_DIMENSION, MAX_IMAGE_DIMENSION);
        }
    }

    /** The image at the content Uri, sampled down for upload and encoded as JPEG. */
    public static byte[] scaleImage(Context context, Uri photoUri) throws IOException {
        Bitmap bitmap = scaleImageBitmap(context, photoUri);
        if (bitmap == null) {
            throw new IOException("Not an image: " + photoUri);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encoded into memory at quality 90 and returned as one array.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
