package app.util;

import android.media.MediaFormat;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * File path and MediaFormat helpers.
 */
public class BitmapUtils {

    public static String resolvePath(String path) {
        return new File(path).getAbsolutePath();
    }

    // Creates the directory and its parents; a null directory (a bare file name) needs nothing.
    public static boolean ensureDirectory(String dir) {
        if (dir == null) {
            return false;
        }
        File file = new File(dir);
        return file.isDirectory() || file.mkdirs();
    }

    // The format's buffer for the key, or null when the key is absent.
    public static ByteBuffer getBuffer(MediaFormat format, String key) {
        return format.containsKey(key) ? format.getByteBuffer(key) : null;
    }

    // The format's integer for the key, or def when the key is absent.
    public static int getIntOrDefault(MediaFormat format, String key, int def) {
        return format.containsKey(key) ? format.getInteger(key) : def;
    }
}
