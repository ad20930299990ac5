package app.util;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.lanvolia.videoeditor.videocreator.VidsMakerApplication;

/**
 * Four-character codes, the app's analytics events (no analytics client is served: events are
 * logged) and toasts.
 */
public class AppUtils {

    /** Big-endian value of up to four ASCII characters, one byte each. */
    public static int fourCc(String code) {
        int value = 0;
        for (int i = 0; i < code.length(); i++) {
            value = (value << 8) | (code.charAt(i) & 0xff);
        }
        return value;
    }

    public static void logEvent(String event, Bundle params) {
        Logger.log("Event", event + " " + params);
    }

    /** Toast of a string resource; 0 shows nothing. */
    public static void showToast(Context context, int resId) {
        if (resId != 0) {
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showToast(int resId) {
        showToast(VidsMakerApplication.appContext, resId);
    }
}
