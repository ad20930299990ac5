package video.util.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The storage root the app's folders live under, and the space on it.
 */
public class VideoPathCache {
    /** Last usable storage root; null until one is found. */
    public static String cachedDir;

    /** The shared external storage root when mounted, else null. */
    public static String getPrimaryDir(Context context) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File dir = Environment.getExternalStorageDirectory();
        return dir == null ? null : dir.getAbsolutePath();
    }

    public static boolean isUsableDir(String path) {
        if (path == null) {
            return false;
        }
        File dir = new File(path);
        return dir.isDirectory() && dir.canWrite();
    }

    /** The app's internal files folder, used for space figures when there is no external root. */
    public static String getFallbackDir(Context context) {
        File dir = context == null ? null : context.getFilesDir();
        return dir == null ? null : dir.getAbsolutePath();
    }

    public static long getFreeBytes(File dir) {
        return dir.getUsableSpace();
    }

    public static long getTotalBytes(File dir) {
        return dir.getTotalSpace();
    }
}
