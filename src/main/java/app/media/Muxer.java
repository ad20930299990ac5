package app.media;

import app.media.frame.EncodedFrame;

/**
 * The session's output: takes each encoded frame of the audio or the video track.
 */
public interface Muxer {
    void submitFrame(boolean isAudio, EncodedFrame frame);
}
