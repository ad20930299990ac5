/*
 * Moves work onto the main looper, either at once or after a delay, or onto one shared cached
 * thread pool.
 */
package video.util.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {
    /**
     * Starts a thread for each concurrent task and reuses idle ones; nothing here shuts it down.
     */
    public static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();

    /**
     * Runs the runnable on the main thread after delayMs milliseconds.
     */
    public static void runDelayed(Runnable runnable, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMs);
    }

    public static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void runOnBackground(Runnable runnable) {
        BACKGROUND.execute(runnable);
    }
}
