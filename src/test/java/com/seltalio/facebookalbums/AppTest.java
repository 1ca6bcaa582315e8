/*
 * Base class for the app's Robolectric tests. Before each test there is no active Facebook session
 * and no cached token, and a freshly started GraphStub is in place. After each test, background
 * work is drained before that GraphStub stops. The static helpers drive the app through its UI:
 * start() launches LaunchActivity, openLogin() and completeLogin() take the SDK's login activity
 * through its WebView dialog to a result, and signIn() chains these to build the HomeActivity that
 * the launch screen starts. waitFor() is the polling loop the other helpers rely on: it runs the
 * main looper while AsyncTask work continues on its pool.
 */
package com.seltalio.facebookalbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import com.facebook.Session;
import com.seltalio.facebookalbums.activities.HomeActivity;
import com.seltalio.facebookalbums.activities.LaunchActivity;

import graphstub.GraphStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Supplier;

/** Runs each test against a fresh Graph stand-in, and drives the app as a person would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The launch screens so far; each is destroyed before the next test, as finish() would. */
    private static final List<ActivityController<LaunchActivity>> launched = new ArrayList<>();
    /**
     * The GraphStub for the current test. It is replaced in every startGraph() and stopped in
     * stopGraph(). A test may stop it and assign a newly started one, and stopGraph() then stops
     * that one.
     */
    protected GraphStub graph;

    @Before
    public void startGraph() throws Exception {
        // The list is static, so the previous test's launch screens are still here and are
        // destroyed before anything new starts.
        for (ActivityController<LaunchActivity> launch : launched) {
            launch.destroy();
        }
        // Cleared only after the loop, since removing entries while iterating over the list would
        // throw.
        launched.clear();
        // With no active session, each test starts signed out whatever the previous test left.
        Session.setActiveSession(null);
        // The SDK keeps the first test's context for its token cache: clear that one.
        new Session.Builder(RuntimeEnvironment.getApplication()).setApplicationId(FBAlbumsConstants.APP_ID).build()
                .closeAndClearTokenInformation();
        // Started last, after the session state is reset, so nothing from the old session can
        // reach it.
        graph = GraphStub.start();
    }

    @After
    public void stopGraph() {
        // Requests still running would fail once the stand-in stops, and their callbacks would run
        // in the next test.
        waitForBackgroundWork();
        graph.stop();
    }

    /** Runs the main looper until the app's requests and other background tasks have finished. */
    public static void waitForBackgroundWork() {
        // AsyncTask.THREAD_POOL_EXECUTOR is declared as an Executor, and the cast gives access to
        // its active count and queue.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // All three must hold together. A finishing task can post to the main looper, and that
        // callback can queue a new task, so one test alone could pass too early.
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Runs the main looper until the condition holds; background work goes on meanwhile. */
    public static <T> T waitFor(Supplier<T> condition) {
        // A deadline of 20000 ms. With the 20 ms sleep plus the cost of idling, that gives at most
        // about a thousand polls before the test fails.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Idling first runs the callbacks that background tasks posted, so the condition sees
            // their effects.
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            // Any non-null value except Boolean.FALSE counts as done, so a supplier may return a
            // boolean or the object it waits for. For example, getLatestDialog() yields null until
            // a dialog exists, and then yields that dialog.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            try {
                // The sleep gives the pool threads time to progress between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    public static LaunchActivity start() {
        // Granted before the activity is built, so the permission is already held when its
        // onCreate runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // setup() takes the activity through create, start and resume. The controller is kept so
        // that the next startGraph() can destroy it.
        launched.add(Robolectric.buildActivity(LaunchActivity.class).setup());
        return launched.get(launched.size() - 1).get();
    }

    /** The SDK's login screen that the login button opened, showing its dialog. */
    public static final class Login {
        /**
         * The intent that LaunchActivity passed when starting for a result, with its request code.
         * It is needed to route the result back.
         */
        final ShadowActivity.IntentForResult request;
        final com.facebook.LoginActivity activity;
        final Dialog dialog;

        Login(ShadowActivity.IntentForResult request, com.facebook.LoginActivity activity, Dialog dialog) {
            this.request = request;
            this.activity = activity;
            this.dialog = dialog;
        }

        /** Hands the login screen's result to the activity that asked for it. */
        public void returnResult(Activity caller) {
            // Reads the result code and data that the login activity set, and delivers them to the
            // caller's onActivityResult. Call it only after the dialog has completed or been
            // cancelled.
            shadowOf(caller).receiveResult(request.intent, shadowOf(activity).getResultCode(),
                    shadowOf(activity).getResultIntent());
        }
    }

    /** Taps login and opens the SDK's login screen that it asks for. */
    public static Login openLogin(LaunchActivity launch) {
        launch.findViewById(R.id.login).performClick();
        // Runs the click's posted work so the start-for-result is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Consumes the recorded request. A click that started nothing for a result fails here.
        ShadowActivity.IntentForResult request = shadowOf(launch).getNextStartedActivityForResult();
        assertNotNull(request);
        // Robolectric does not launch the requested activity itself, so it is built from the
        // recorded intent.
        ActivityController<com.facebook.LoginActivity> login =
                Robolectric.buildActivity(com.facebook.LoginActivity.class, request.intent);
        // Set before setup(), so the login activity already has a calling package while it is
        // being created.
        shadowOf(login.get()).setCallingPackage(launch.getPackageName());
        login.setup();
        // The dialog appears asynchronously, so waitFor polls until ShadowDialog reports one.
        return new Login(request, login.get(), waitFor(() -> ShadowDialog.getLatestDialog()));
    }

    /** Completes the login dialog with the stand-in's redirect and returns the result. */
    public static void completeLogin(LaunchActivity launch) throws Exception {
        Login login = openLogin(launch);
        // The dialog's WebView is found by walking its window's view tree.
        WebView webView = find(login.dialog.getWindow().getDecorView(), WebView.class);
        // The test fetches the URL the WebView last loaded, so this is a real HTTP request to the
        // GraphStub.
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the 302 response and its Location header can be read.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        // The Location is handed to the WebViewClient as a real WebView would hand it a redirect.
        // The following idle runs whatever the client posts.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, connection.getHeaderField("Location"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(login.activity).getResultCode());
        login.returnResult(launch);
    }

    /** Signs in from the app's start and returns the HomeActivity that it opens. */
    public static HomeActivity signIn() throws Exception {
        LaunchActivity launch = start();
        completeLogin(launch);
        // LaunchActivity starts HomeActivity only after it has processed the login result, so
        // nextStarted waits for that start.
        return Robolectric.buildActivity(HomeActivity.class, nextStarted(launch, HomeActivity.class)).setup().get();
    }

    /** Waits for the activity to start one of the given class, and returns its intent. */
    public static Intent nextStarted(Activity activity, Class<? extends Activity> type) {
        return waitFor(() -> {
            // Each call consumes one recorded intent. Intents of other classes are therefore
            // discarded while searching, and a later call will not see them.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            while (intent != null && !intent.getComponent().getClassName().equals(type.getName())) {
                intent = shadowOf(activity).getNextStartedActivity();
            }
            // Null means nothing matched yet, and waitFor keeps polling.
            return intent;
        });
    }

    /** The options menu as the activity makes it. */
    public static Menu menu(Activity activity) {
        // A new menu on every call, filled by the activity itself, so it reflects the activity's
        // state at that moment.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    /** Selects the options menu item with that title. */
    public static void clickMenu(Activity activity, String title) {
        Menu menu = menu(activity);
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares against the item's CharSequence title, which need not be a
            // String.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                // Goes through onMenuItemSelected with the options panel, which is how a tap on
                // the item reaches the activity.
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Depth-first search in child order that returns the first match, which may be root itself.
     * Returns null when there is none.
     */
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
