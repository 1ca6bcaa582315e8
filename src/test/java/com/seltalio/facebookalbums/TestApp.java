package com.seltalio.facebookalbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.seltalio.facebookalbums.activities.HomeActivity;
import com.seltalio.facebookalbums.activities.LaunchActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Supplier;

/** Drives the app as a person would, against the Graph stand-in. */
public final class TestApp {

    private TestApp() {
    }

    /** Runs the main looper until the condition holds; background work goes on meanwhile. */
    public static <T> T waitFor(Supplier<T> condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    public static LaunchActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        return Robolectric.buildActivity(LaunchActivity.class).setup().get();
    }

    /** Taps login, completes the SDK's login dialog against the stand-in and returns the result. */
    public static void completeLogin(LaunchActivity launch) throws Exception {
        launch.findViewById(R.id.login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult forResult = shadowOf(launch).getNextStartedActivityForResult();
        assertNotNull(forResult);
        ActivityController<com.facebook.LoginActivity> login =
                Robolectric.buildActivity(com.facebook.LoginActivity.class, forResult.intent);
        shadowOf(login.get()).setCallingPackage(launch.getPackageName());
        login.setup();
        Dialog dialog = waitFor(() -> ShadowDialog.getLatestDialog());
        WebView webView = find(dialog.getWindow().getDecorView(), WebView.class);
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, connection.getHeaderField("Location"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
        shadowOf(launch).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(login.get()).getResultIntent());
    }

    /** Signs in from the app's start and returns the HomeActivity that it opens. */
    public static HomeActivity signIn() throws Exception {
        LaunchActivity launch = start();
        completeLogin(launch);
        return Robolectric.buildActivity(HomeActivity.class, nextStarted(launch, HomeActivity.class)).setup().get();
    }

    /** Waits for the activity to start one of the given class, and returns its intent. */
    public static Intent nextStarted(Activity activity, Class<? extends Activity> type) {
        return waitFor(() -> {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            while (intent != null && !intent.getComponent().getClassName().equals(type.getName())) {
                intent = shadowOf(activity).getNextStartedActivity();
            }
            return intent;
        });
    }

    public static <V extends View> V find(View root, Class<V> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
