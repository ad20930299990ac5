package app.media.frame;

/**
 * Owner of pooled frames: called when a frame is handed back.
 */
public interface FrameListener {
    void onFrameReleased(EncodedFrame frame, boolean success);
}
