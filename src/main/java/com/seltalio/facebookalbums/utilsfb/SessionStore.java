/*
 * Connects the legacy Facebook object with the newer Session API. save builds a Session from
 * facebook's token and expiry, opens it and makes it the active session. restore builds a Session
 * that loads the cached token and, if one was found, opens it and copies the token back into
 * facebook. clear closes the active session, clearing its token, and also empties the
 * shared-preferences token cache.
 */
package com.seltalio.facebookalbums.utilsfb;

import android.content.Context;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.android.Facebook;

import java.util.Date;

/**
 * Keeps the signed-in token in the SDK's own token cache, through a Session that is also made the
 * active one. Closing the active session with its token (HomeActivity's logout) therefore clears
 * what restore reads, and clear (the other logout path) closes the active session.
 */
public class SessionStore {

    /** Saves the token that facebook holds and hands it on as the active session. */
    public static boolean save(Facebook facebook, Context context) {
        Session session = new Session.Builder(context).setApplicationId(facebook.getAppId()).build();
        // Facebook gives 0 for a token that never expires; the SDK's default date says the same.
        long expires = facebook.getAccessExpires();
        session.open(AccessToken.createFromExistingAccessToken(facebook.getAccessToken(),
                expires == 0 ? null : new Date(expires), null, AccessTokenSource.WEB_VIEW, null), null);
        Session.setActiveSession(session);
        // False when the token could not open the session.
        return session.isOpened();
    }

    /** Opens the saved token as the active session and gives it to facebook. */
    public static boolean restore(Facebook facebook, Context context) {
        Session session = new Session.Builder(context).setApplicationId(facebook.getAppId()).build();
        // CREATED_TOKEN_LOADED means the builder found a cached token. In any other state facebook
        // is left unchanged, and the result depends on the token facebook already holds.
        if (session.getState() == SessionState.CREATED_TOKEN_LOADED) {
            session.openForRead(null);
            Session.setActiveSession(session);
            facebook.setAccessToken(session.getAccessToken());
            // getTime gives milliseconds, the same unit save passed to new Date.
            facebook.setAccessExpires(session.getExpirationDate().getTime());
        }
        return facebook.isSessionValid();
    }

    public static void clear(Context context) {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
        // Also cleared directly, so the cache is emptied even when no session is active.
        new SharedPreferencesTokenCachingStrategy(context).clear();
    }
}
