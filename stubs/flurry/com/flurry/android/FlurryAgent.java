package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent, which no registry serves. It keeps no statistics and
 * sends nothing: it writes each session start and end and each event to the Android log.
 */
public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "session started: " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session ended: " + context.getClass().getSimpleName());
    }

    public static void logEvent(String eventId) {
        Log.i(TAG, "event: " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "event: " + eventId + " " + parameters);
    }
}
