/*
 * Static holder for the login details. setAuthSetting replaces the in-memory value, getAuthSetting
 * loads it from a private preferences file when none is cached, and saveAuth writes the cached
 * value back as XML. The three are synchronized on the class, so a load cannot interleave with a
 * replace or a save.
 */
package com.nornenix.kmp.activity.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Patterns;

import com.nornenix.kmp.model.AuthSetting;

/**
 * Keeps the login details (AuthSetting) in memory and as XML in the app's private preferences.
 */
public class AccountHelper {

    private static final String PREFERENCES_NAME = "account";
    private static final String KEY_AUTH = "auth";

    private static AuthSetting mAuthSetting = null;

    public static synchronized void setAuthSetting(String login, String password, boolean stayLogged) {
        mAuthSetting = new AuthSetting(login, password, stayLogged);
    }

    /**
     * The stored auth setting, read once and then shared: changes to it are written by saveAuth.
     * Null when nothing has been stored.
     */
    public static synchronized AuthSetting getAuthSetting(Context context) {
        if (mAuthSetting == null) {
            String xml = getPreferences(context).getString(KEY_AUTH, null);
            // An empty stored string counts as no entry. The cache then stays null, and the next
            // call reads preferences again.
            if (xml != null && xml.length() > 0) {
                mAuthSetting = new AuthSetting(xml);
            }
        }
        return mAuthSetting;
    }

    public static synchronized void saveAuth(Context context) {
        if (mAuthSetting != null) {
            // Nothing is written when no setting is cached; commit writes synchronously on the
            // calling thread.
            getPreferences(context).edit().putString(KEY_AUTH, mAuthSetting.toXml()).commit();
        }
    }

    /**
     * The whole string must match the platform email pattern, not just part of it, and a null
     * email throws from Pattern.matcher.
     */
    public static boolean checkEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
