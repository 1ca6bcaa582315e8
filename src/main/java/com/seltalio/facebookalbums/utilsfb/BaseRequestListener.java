/*
 * Default failure handling for the old SDK's asynchronous runner. Each error callback logs its
 * message under one tag and returns, and onComplete is left to subclasses.
 */
package com.seltalio.facebookalbums.utilsfb;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Request listener that logs every failure, so that a subclass overrides only onComplete and the
 * failures it handles itself.
 */
public abstract class BaseRequestListener implements RequestListener {

    private static final String TAG = "BaseRequestListener";

    /**
     * None of these methods rethrow or report back, so a subclass that must react to a failure has
     * to override the matching method.
     */
    public void onFacebookError(FacebookError e, final Object state) {
        Log.e(TAG, "Facebook error: " + e.getMessage());
    }

    public void onFileNotFoundException(FileNotFoundException e, final Object state) {
        Log.e(TAG, "Resource not found: " + e.getMessage());
    }

    public void onIOException(IOException e, final Object state) {
        Log.e(TAG, "Network error: " + e.getMessage());
    }

    public void onMalformedURLException(MalformedURLException e, final Object state) {
        Log.e(TAG, "Invalid URL: " + e.getMessage());
    }
}
