package app;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Frames of a video clip by time (ms) through MediaMetadataRetriever.
 */
public class VideoGrabber {
    /**
     * Clip length in ms, known after setPath.
     */
    public long duration;
    private int width;
    private int height;
    private MediaMetadataRetriever retriever;

    /**
     * Size of the frames getFrame returns; 0 keeps the clip's size.
     */
    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public void setPath(String path) throws IOException {
        release();
        MediaMetadataRetriever newRetriever = new MediaMetadataRetriever();
        try {
            newRetriever.setDataSource(path);
            duration = Long.parseLong(newRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            newRetriever.release();
            throw new IOException("Cannot open video " + path, e);
        }
        retriever = newRetriever;
    }

    /**
     * A new mutable frame at time ms from the clip start, at the set size.
     *
     * @param exact the closest frame rather than the closest key frame
     * @return null when there is no clip or no frame
     */
    public Bitmap getFrame(long time, boolean exact) {
        if (retriever == null) {
            return null;
        }
        Bitmap frame = retriever.getFrameAtTime(time * 1000, exact ? MediaMetadataRetriever.OPTION_CLOSEST : MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        if (frame == null) {
            return null;
        }
        if (width > 0 && height > 0 && (frame.getWidth() != width || frame.getHeight() != height)) {
            Bitmap scaled = Bitmap.createScaledBitmap(frame, width, height, true);
            frame.recycle();
            frame = scaled;
        }
        Bitmap copy = frame.copy(Bitmap.Config.ARGB_8888, true);
        frame.recycle();
        return copy;
    }

    public void release() {
        if (retriever != null) {
            try {
                retriever.release();
            } catch (IOException ignore) {
            }
            retriever = null;
        }
    }
}
