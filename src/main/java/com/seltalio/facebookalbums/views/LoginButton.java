/*
 * A button that runs the legacy SDK login dialog and broadcasts its outcome. init must be called
 * before the button can do anything. It stores the activity, request code, Facebook object and
 * permissions, registers a logout listener and sets the click handler that calls authorize.
 * Success saves the session and then notifies the auth listeners. Failure, error and cancel all go
 * out as login errors with a message.
 */
package com.seltalio.facebookalbums.views;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.seltalio.facebookalbums.utilsfb.SessionEvents;
import com.seltalio.facebookalbums.utilsfb.SessionStore;

/**
 * Starts the SDK's login dialog for the given permissions and request code. Its outcome goes to
 * the SessionEvents listeners; a sign-in is saved in the SessionStore and a logout clears it.
 */
public class LoginButton extends Button {

    private Activity mActivity;
    private int mActivityCode;
    private Facebook mFb;
    private String[] mPermissions;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(Activity activity, int activityCode, Facebook fb, String[] permissions) {
        mActivity = activity;
        mActivityCode = activityCode;
        mFb = fb;
        mPermissions = permissions;

        // Registered in SessionEvents' static list; calling init again adds a second listener.
        SessionEvents.addLogoutListener(new SessionListener());

        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The click handler exists only after init, so the fields it reads are always set.
                mFb.authorize(mActivity, mPermissions, mActivityCode, new LoginDialogListener());
            }
        });
    }

    private final class LoginDialogListener implements DialogListener {
        public void onComplete(Bundle values) {
            // Saved here, not in an auth listener: the listeners of earlier buttons hear it too.
            SessionStore.save(mFb, getContext());
            // Listeners are told after the save, so the saved session is already active when they
            // hear of it.
            SessionEvents.onLoginSuccess();
        }

        public void onFacebookError(FacebookError error) {
            SessionEvents.onLoginError(error.getMessage());
        }

        public void onError(DialogError error) {
            SessionEvents.onLoginError(error.getMessage());
        }

        public void onCancel() {
            // Cancel is reported as a login error with a fixed message, so listeners can tell it
            // from a failure only by the text.
            SessionEvents.onLoginError("Action Canceled");
        }
    }

    private class SessionListener implements SessionEvents.LogoutListener {
        public void onLogoutBegin() {
        }

        public void onLogoutFinish() {
            // Clears the saved token once a logout finishes; onLogoutBegin does nothing.
            SessionStore.clear(getContext());
        }
    }
}
