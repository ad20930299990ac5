/*
 * Lazily creates one shared preferences wrapper backed by the "sp_debug" file and keeps the
 * application context rather than the caller's. getInstance uses double-checked locking, so only
 * the context of the first call is ever used.
 */
package app.settings.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import video.prefs.BasePreferences;

public class SettingsPrefs extends BasePreferences {

    public Context context;
    public static SettingsPrefs instance;

    public SettingsPrefs(Context context) {
        Context app = context.getApplicationContext();
        // Falls back to the given context when it has no application context.
        this.context = app != null ? app : context;
    }

    public static SettingsPrefs getInstance(Context context) {
        if (instance == null) {
            synchronized (SettingsPrefs.class) {
                if (instance == null) {
                    instance = new SettingsPrefs(context);
                }
            }
        }
        return instance;
    }

    @Override
    public SharedPreferences getPreferences() {
        return openPrefs(context, "sp_debug", true);
    }

    public String getSavedKey() {
        // Returns null when the key has never been stored.
        return prefs().getString("k_no", null);
    }

}
