/*
 * Builds the shared Facebook client and async runner in Utility, restores any saved session, and
 * then either shows the login button or, when the session is valid, fetches the signed-in user. A
 * successful fetch, whether started from onCreate or by the auth listener after login, stores the
 * user's id and a GraphUser globally, then starts HomeActivity with the id, name and picture and
 * finishes. A failed login or a Facebook error brings the login button back, and a reply that
 * cannot be parsed triggers a logout that ends the same way. Listener results reach the views
 * through mHandler.
 */
package com.seltalio.facebookalbums.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.seltalio.facebookalbums.FBAlbumsApp;
import com.seltalio.facebookalbums.FBAlbumsConstants;
import com.seltalio.facebookalbums.R;
import com.seltalio.facebookalbums.utilsfb.BaseRequestListener;
import com.seltalio.facebookalbums.utilsfb.SessionEvents;
import com.seltalio.facebookalbums.utilsfb.SessionStore;
import com.seltalio.facebookalbums.utilsfb.Utility;
import com.seltalio.facebookalbums.views.FlakeView;
import com.seltalio.facebookalbums.views.LoginButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry screen. It sets up the shared Facebook session, then either shows the login button or
 * fetches the user and moves on to HomeActivity.
 */
public class LaunchActivity extends Activity {

    /**
     * Passed to the login button and matched in onActivityResult, so both must use the same value.
     */
    static final int AUTHORIZE_ACTIVITY_RESULT_CODE = 0;

    private String APP_ID = "YOUR_FACEBOOK_APP_ID";
    private String[] permissions = FBAlbumsConstants.permissions;
    private Handler mHandler = new Handler();
    private FlakeView flakeView;
    /**
     * Created with the activity, registered in onCreate and removed in onDestroy, so each instance
     * registers exactly one listener.
     */
    private FbAPIsAuthListener mAuthListener = new FbAPIsAuthListener();

    private LoginButton mLoginButton;
    private ProgressBar activityIndicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch_activity);

        mLoginButton = (LoginButton) findViewById(R.id.login);
        activityIndicator = (ProgressBar) findViewById(R.id.progressBar1);

        // These statics are shared by later screens and must exist before SessionStore.restore and
        // mLoginButton.init use them.
        Utility.mFacebook = new Facebook(APP_ID);
        Utility.mAsyncRunner = new AsyncFacebookRunner(Utility.mFacebook);

        // Restoring the saved token first makes isSessionValid below reflect the last login, so a
        // returning user skips the button.
        SessionStore.restore(Utility.mFacebook, this);
        SessionEvents.addAuthListener(mAuthListener);
        mLoginButton.init(this, AUTHORIZE_ACTIVITY_RESULT_CODE, Utility.mFacebook, permissions);

        // With a valid session the spinner replaces the button while requestUserData runs; success
        // leaves this screen and failure calls onFailAuth.
        if(Utility.mFacebook.isSessionValid()) {
            mLoginButton.setVisibility(View.INVISIBLE);
            activityIndicator.setVisibility(View.VISIBLE);
            requestUserData();
        } else {
            mLoginButton.setVisibility(View.VISIBLE);
            activityIndicator.setVisibility(View.INVISIBLE);
        }

        LinearLayout container = (LinearLayout) findViewById(R.id.container);
        flakeView = new FlakeView(this);
        container.addView(flakeView);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        // Build.VERSION.SDK is a string, so it is parsed before being compared with the Honeycomb
        // version code.
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
            HoneycombHelper.setup(this);
        }
    }

    /**
     * Keeping the Honeycomb-only setLayerType call in its own class means it is reached only
     * through setup, which runs only after the version check.
     */
    private static final class HoneycombHelper {
        static void setup(LaunchActivity launchActivity) {
            // LAYER_TYPE_NONE draws the flake view without an offscreen layer.
            launchActivity.flakeView.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A finished screen must not open HomeActivity again at the next sign-in.
        SessionEvents.removeAuthListener(mAuthListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case AUTHORIZE_ACTIVITY_RESULT_CODE:
                // A null data intent leaves the button visible and skips authorizeCallback;
                // otherwise the spinner shows and the client completes the login, which leads to
                // the auth listener.
                if (data != null) {
                    mLoginButton.setVisibility(View.INVISIBLE);
                    activityIndicator.setVisibility(View.VISIBLE);
                    Utility.mFacebook.authorizeCallback(requestCode, resultCode, data);
                }
                break;
            default:
                break;
        }
    }

    public void requestUserData() {
        Bundle params = new Bundle();
        // The response handler also reads "id"; if any key it reads is missing, a JSONException
        // sends it to the logout path.
        params.putString("fields", "name, picture");
        Utility.mAsyncRunner.request("me", params, new UserRequestListener());
    }


    public class UserRequestListener extends BaseRequestListener {
        @Override
        public void onComplete(final String response, final Object state) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(response);
                // Both must be set before HomeActivity starts, because the profile screens compare
                // against them.
                Utility.userUID = jsonObject.getString("id");
                FBAlbumsApp.user = GraphObject.Factory.create(jsonObject, GraphUser.class);

                Intent intent = new Intent(LaunchActivity.this, HomeActivity.class);
                intent.putExtra("uid", jsonObject.getString("id"));
                intent.putExtra("name", jsonObject.getString("name"));
                intent.putExtra("picture", jsonObject.getString("picture"));
                startActivity(intent);
                // Finishing removes this screen, so Back from HomeActivity does not return to the
                // launch screen.
                finish();
            } catch (JSONException e) {
                // An unparsable or incomplete reply is treated as a bad session: logout begins
                // and, once it completes, the login button is shown again.
                e.printStackTrace();

                SessionEvents.onLogoutBegin();
                AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(Utility.mFacebook);
                asyncRunner.logout(LaunchActivity.this, new LogoutRequestListener());
            }
        }

        @Override
        public void onFacebookError(final FacebookError error, final Object state) {
            super.onFacebookError(error, state);
            // Posting through mHandler makes onFailAuth change the views on the handler's thread
            // rather than the caller's.
            mHandler.post(authFailRunnable);
        }

    }

    /**
     * Registered with SessionEvents in onCreate; success fetches the user and failure restores the
     * login button.
     */
    public class FbAPIsAuthListener implements SessionEvents.AuthListener {

        public void onAuthSucceed() {
            // Only starts the request; the reply arrives later in UserRequestListener.
            requestUserData();
        }

        public void onAuthFail(String error) {
            mHandler.post(authFailRunnable);
        }
    }

    /**
     * Shared by every failure path, so they all end with the button visible and the spinner
     * hidden.
     */
    Runnable authFailRunnable = new Runnable() {
        public void run() {
            onFailAuth();
        }
    };

    public void onFailAuth() {
        mLoginButton.setVisibility(View.VISIBLE);
        activityIndicator.setVisibility(View.INVISIBLE);
    }

    private class LogoutRequestListener extends BaseRequestListener {
        public void onComplete(String response, final Object state) {
            // The logout-finish notification is posted before authFailRunnable, and the handler
            // runs them in that order.
            mHandler.post(new Runnable() {
                public void run() {
                    SessionEvents.onLogoutFinish();
                }
            });
            mHandler.post(authFailRunnable);
        }
    }

}
