/*
 * Orders list items newest first by their MediaItem addTime, clamping the difference to -1, 0 or 1
 * before narrowing it to int.
 */
package app.video.model;

import core.media.model.MediaItem;

public class VideoComparator {
    public static int compare(ListItem lhs, ListItem rhs) {
        return (int) Math.max(Math.min(((MediaItem) rhs.data).addTime - ((MediaItem) lhs.data).addTime, 1), -1);
    }
}
