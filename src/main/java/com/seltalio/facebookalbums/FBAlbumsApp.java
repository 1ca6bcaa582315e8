/*
 * Keeps state shared across activities: the signed-in Graph user, set when the profile request
 * succeeds, plus helpers that start and end Flurry sessions with the configured key.
 */
package com.seltalio.facebookalbums;

import android.app.Application;
import android.content.Context;

import com.facebook.model.GraphUser;
import com.flurry.android.FlurryAgent;

public class FBAlbumsApp extends Application {

    public static GraphUser user;

    public static void startFlurrySession(Context context) {
        FlurryAgent.onStartSession(context, FBAlbumsConstants.FLURRY_ID);
    }
    
    public static void stopFlurrySession(Context context) {
        FlurryAgent.onEndSession(context);
    }
    
}
