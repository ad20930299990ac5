/*
 * Lazily opens a single preferences file for the whole process and writes ints to it.
 */
package video.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences file.
 */
public class PrefsManager {
    public static PrefsManager instance;
    public SharedPreferences preferences;

    /**
     * Synchronized so that racing first calls still create one instance; later calls ignore their
     * context argument.
     */
    public static synchronized PrefsManager getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsManager();
            instance.preferences = context.getApplicationContext().getSharedPreferences("vids_prefs", Context.MODE_PRIVATE);
        }
        return instance;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public void putInt(String key, int value) {
        // apply() queues the write and returns at once.
        preferences.edit().putInt(key, value).apply();
    }
}
