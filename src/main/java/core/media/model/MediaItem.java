package core.media.model;

/**
 * One local video: its file, name without extension, duration (ms), size (bytes) and the time it
 * was added (s).
 */
public class MediaItem {
    public String path;
    public String fileName;
    public String title;
    public long duration;
    public long size;
    public long addTime;
}
