/*
 * Checks that SettingsPrefs reads its saved key from the k_no entry of the sp_debug preferences,
 * giving null while it is unset.
 */
package app.settings.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsPrefsTest {

    @After
    public void reset() {
        // instance is a static singleton; clearing it keeps a cached object from leaking into the
        // next test.
        SettingsPrefs.instance = null;
    }

    @Test
    public void savedKeyIsReadFromTheDebugPrefsAndNullWhenUnset() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(SettingsPrefs.getInstance(context).getSavedKey());
        // commit writes synchronously, so the next read already sees "42".
        context.getSharedPreferences("sp_debug", Context.MODE_PRIVATE).edit().putString("k_no", "42").commit();
        assertEquals("42", SettingsPrefs.getInstance(context).getSavedKey());
    }
}
