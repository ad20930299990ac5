package app.media.library.model;

/**
 * A media file as the media library reports it: path, time added (s) and duration (ms).
 */
public class LocalVideoInfo {
    public String path;
    public long addTime;
    public long duration;
}
