package a.b.h.a;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import app.util.Logger;

import com.lanvolia.videoeditor.videocreator.VidsMakerApplication;

/**
 * Four-character codes and the app's analytics events (no analytics client is served: events are
 * logged).
 */
public class E {

    /** Big-endian value of up to four ASCII characters, one byte each. */
    public static int e(String code) {
        int r = 0;
        for (int i = 0; i < code.length(); i++) {
            r = (r << 8) | (code.charAt(i) & 0xff);
        }
        return r;
    }

    public static void a(String event, Bundle params) {
        Logger.log("Event", event + " " + params);
    }

    /** Toast of a string resource; 0 shows nothing. */
    public static void b(Context context, int resId) {
        if (resId != 0) {
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
        }
    }

    public static void o(int resId) {
        b(VidsMakerApplication.appContext, resId);
    }
}
