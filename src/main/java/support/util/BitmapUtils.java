package support.util;

import android.util.Pair;

/**
 * Range helpers for speed configs; a null range starts last and covers every time.
 */
public class BitmapUtils {

    public static long rangeStart(Pair<Long, Long> range) {
        return range == null ? Long.MAX_VALUE : range.first;
    }

    public static boolean inRange(long timeUs, Pair<Long, Long> range) {
        return range == null || (range.first <= timeUs && timeUs <= range.second);
    }
}
