// Stand-in for the Facebook Android SDK's com.facebook.Session. There is no Facebook: a login succeeds only with the
// token a test gave through setAccessTokenForTest, otherwise it ends in CLOSED_LOGIN_FAILED. Callbacks run on the
// main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private StatusCallback mCallback;

        /**
         * The activity is dropped in this stub, while the SDK's OpenRequest keeps it to start its
         * login activity.
         */
        public OpenRequest(Activity activity) {
        }

        /**
         * The permissions are ignored here, unlike the SDK, whose open request asks the user for
         * them at login.
         */
        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }
    }

    private static Session sActiveSession;
    // The account a test logged in with.
    private static String sTestToken;
    // The token cache: kept after a successful open until closeAndClearTokenInformation.
    private static String sCachedToken;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
    private SessionState mState;
    private String mAccessToken;

    /**
     * The cached token comes from a static field that lasts as long as the class loader, while the
     * SDK loads it from its token cache in shared preferences.
     */
    public Session(Context context) {
        if (sCachedToken != null) {
            mAccessToken = sCachedToken;
            mState = SessionState.CREATED_TOKEN_LOADED;
        } else {
            mState = SessionState.CREATED;
        }
    }

    public static void setAccessTokenForTest(String token) {
        sTestToken = token;
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    /** Without the login UI a session opens only from a cached token; otherwise null is returned. */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        if (session.getState() == SessionState.CREATED_TOKEN_LOADED || allowLoginUI) {
            setActiveSession(session);
            session.openForRead(new OpenRequest(activity).setCallback(callback));
            return session;
        }
        return null;
    }

    public final SessionState getState() {
        return mState;
    }

    public final boolean isOpened() {
        return mState.isOpened();
    }

    public final boolean isClosed() {
        return mState.isClosed();
    }

    public final String getAccessToken() {
        return mAccessToken;
    }

    public final void openForRead(OpenRequest openRequest) {
        if (mState != SessionState.CREATED && mState != SessionState.CREATED_TOKEN_LOADED) {
            throw new UnsupportedOperationException("Session: an attempt was made to open a session that has a pending request.");
        }
        if (openRequest != null) {
            addCallback(openRequest.mCallback);
        }
        // A loaded token opens at once; otherwise the "login" takes the test's account, if any.
        if (mState == SessionState.CREATED_TOKEN_LOADED) {
            setState(SessionState.OPENED, null);
            return;
        }
        final String token = sTestToken;
        setState(SessionState.OPENING, null);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mState != SessionState.OPENING) {
                    return;
                }
                if (token != null) {
                    mAccessToken = token;
                    sCachedToken = token;
                    setState(SessionState.OPENED, null);
                } else {
                    setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Facebook login failed: no account"));
                }
            }
        });
    }

    /** The stand-in's login does not run in an activity, so there is no result to take. */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public final void addCallback(StatusCallback callback) {
        synchronized (mCallbacks) {
            if (callback != null && !mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
        }
    }

    public final void removeCallback(StatusCallback callback) {
        synchronized (mCallbacks) {
            mCallbacks.remove(callback);
        }
    }

    public final void close() {
        if (mState.isClosed()) {
            return;
        }
        setState(mState.isOpened() ? SessionState.CLOSED : SessionState.CLOSED_LOGIN_FAILED, null);
    }

    public final void closeAndClearTokenInformation() {
        sCachedToken = null;
        mAccessToken = null;
        close();
    }

    private void setState(final SessionState state, final Exception exception) {
        mState = state;
        final List<StatusCallback> callbacks;
        synchronized (mCallbacks) {
            callbacks = new ArrayList<StatusCallback>(mCallbacks);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : callbacks) {
                    callback.call(Session.this, state, exception);
                }
            }
        });
    }
}
