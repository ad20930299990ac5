package app.merge.render.timeline.model;

import app.merge.render.introoutro.model.IntroOutroInfo;

/**
 * One entry of the merge timeline: a video, a still image, or an intro/outro card. Times are in
 * milliseconds.
 */
public class MergeItem {
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_INTRO = 2;
    public static final int TYPE_OUTRO = 3;

    public int type;
    public long id;
    public String path;
    /**
     * Display length of an image or intro/outro; the full media length of a video.
     */
    public long duration;
    public Trim trim;
    public IntroOutroInfo introOutro;

    /**
     * A video's trim in media time. Type 2 cuts start..end out; any other type keeps start..end.
     */
    public static class Trim {
        public int type;
        public long start;
        public long end;
    }

    /**
     * The trim starts untrimmed: 0 to duration.
     */
    public MergeItem(int type, long id, String path, long duration) {
        this.type = type;
        this.id = id;
        this.path = path;
        this.duration = duration;
        this.trim = new Trim();
        this.trim.end = duration;
    }

    public boolean isVideo() {
        return type == TYPE_VIDEO;
    }

    public boolean isImage() {
        return type == TYPE_IMAGE;
    }

    public boolean isIntroOutro() {
        return type == TYPE_INTRO || type == TYPE_OUTRO;
    }

    public boolean isIntro() {
        return type == TYPE_INTRO;
    }

    @Override
    public String toString() {
        return "MergeItem{type=" + type + ", id=" + id + ", path=" + path + ", duration=" + duration + "}";
    }
}
