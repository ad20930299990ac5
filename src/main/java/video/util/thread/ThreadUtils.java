package video.util.thread;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {

    /**
     * Runs the runnable on the main thread after delayMs milliseconds.
     */
    public static void runDelayed(Runnable runnable, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMs);
    }
}
