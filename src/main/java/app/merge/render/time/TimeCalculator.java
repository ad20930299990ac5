package app.merge.render.time;

import app.merge.render.timeline.model.MergeItem;

/**
 * Timeline lengths and times of an item in ms. Images and intro/outro last their duration. A video
 * counts only what it plays: a keep-range (start..end) or the whole media less a cut-out range
 * (trim type 2). Duration mode 2 plays a video up to trim.end with no cut.
 */
public class TimeCalculator {

    public static long getItemDuration(int durationMode, MergeItem item) {
        if (!item.isVideo()) {
            return item.duration;
        }
        if (durationMode == 2) {
            return item.trim.end;
        }
        if (item.trim.type == 2) {
            return item.duration - (item.trim.end - item.trim.start);
        }
        return item.trim.end - item.trim.start;
    }

    /**
     * Time inside the item for a media position.
     */
    public static long getItemTime(int durationMode, MergeItem item, long position) {
        if (!item.isVideo() || durationMode == 2) {
            return position;
        }
        long start = item.trim.start;
        long end = item.trim.end;
        if (item.trim.type == 2) {
            if (position <= start) {
                return position;
            }
            return position >= end ? position - (end - start) : start;
        }
        return Math.max(0, position - start);
    }

    /**
     * Media position for a time inside the item; the inverse of getItemTime.
     */
    public static long getMediaTime(int durationMode, MergeItem item, long time) {
        if (!item.isVideo() || durationMode == 2) {
            return time;
        }
        if (item.trim.type == 2) {
            return time <= item.trim.start ? time : time + (item.trim.end - item.trim.start);
        }
        return time + item.trim.start;
    }
}
