/*
 * Process-wide static lists of login and logout listeners, with methods that pass each event to
 * every listener. Each notification loops over a copy of its list. A listener can therefore add or
 * remove listeners, itself included, while being notified, without a
 * ConcurrentModificationException.
 */
package com.seltalio.facebookalbums.utilsfb;

import java.util.ArrayList;

/**
 * Tells the registered listeners of sign-in results and of logouts. The login button fires the
 * sign-in events; the logout paths fire the logout ones.
 */
public class SessionEvents {

    private static final ArrayList<AuthListener> mAuthListeners = new ArrayList<AuthListener>();
    private static final ArrayList<LogoutListener> mLogoutListeners = new ArrayList<LogoutListener>();

    /**
     * Adding the same listener twice makes it hear each event twice; removeAuthListener takes out
     * only the first occurrence.
     */
    public static void addAuthListener(AuthListener listener) {
        mAuthListeners.add(listener);
    }

    public static void removeAuthListener(AuthListener listener) {
        mAuthListeners.remove(listener);
    }

    public static void addLogoutListener(LogoutListener listener) {
        mLogoutListeners.add(listener);
    }

    public static void onLoginSuccess() {
        for (AuthListener listener : new ArrayList<AuthListener>(mAuthListeners)) {
            listener.onAuthSucceed();
        }
    }

    public static void onLoginError(String error) {
        for (AuthListener listener : new ArrayList<AuthListener>(mAuthListeners)) {
            listener.onAuthFail(error);
        }
    }

    public static void onLogoutBegin() {
        for (LogoutListener listener : new ArrayList<LogoutListener>(mLogoutListeners)) {
            listener.onLogoutBegin();
        }
    }

    public static void onLogoutFinish() {
        for (LogoutListener listener : new ArrayList<LogoutListener>(mLogoutListeners)) {
            listener.onLogoutFinish();
        }
    }

    public interface AuthListener {
        void onAuthSucceed();

        void onAuthFail(String error);
    }

    public interface LogoutListener {
        void onLogoutBegin();

        void onLogoutFinish();
    }
}
