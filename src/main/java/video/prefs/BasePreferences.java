package video.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Base of the app's preference files; a subclass names its file in getPreferences().
 */
public abstract class BasePreferences {

    public abstract SharedPreferences getPreferences();

    /**
     * Opens the named preferences file; multiProcess reloads it from disk on each open.
     */
    protected SharedPreferences openPrefs(Context context, String name, boolean multiProcess) {
        return context.getSharedPreferences(name, multiProcess ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
    }

    public SharedPreferences prefs() {
        return getPreferences();
    }
}
