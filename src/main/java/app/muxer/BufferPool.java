package app.muxer;

import android.media.MediaCodec;

import app.media.frame.EncodedFrame;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Reusable frames with heap buffers for the samples a track holds until the writer thread has
 * written them. A frame is free again once the writer cleared its pending flag. At most maxFrames
 * frames are kept; past that, new frames are handed out without being kept.
 */
public class BufferPool {

    public final int maxFrames;
    public final List<EncodedFrame> frames = new ArrayList<>();

    public BufferPool(int maxFrames) {
        this.maxFrames = maxFrames;
    }

    // A free frame whose buffer holds at least size bytes, cleared for writing.
    public EncodedFrame obtain(int size) {
        EncodedFrame frame = null;
        for (EncodedFrame f : frames) {
            if (!f.pending) {
                frame = f;
                break;
            }
        }
        if (frame == null) {
            frame = new EncodedFrame(null, ByteBuffer.allocate(size), new MediaCodec.BufferInfo());
            if (frames.size() < maxFrames) {
                frames.add(frame);
            }
        } else if (frame.buffer.capacity() < size) {
            frame.buffer = ByteBuffer.allocate(size);
        }
        frame.buffer.clear();
        return frame;
    }
}
