package app.media.frame;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * One encoded (or demuxed) sample: its bytes, its BufferInfo and its time. A frame with an owner
 * goes back to it on recycle; pending marks a frame the muxer's writer thread has not written yet.
 */
public class EncodedFrame {

    public ByteBuffer buffer;
    public MediaCodec.BufferInfo bufferInfo;
    public long timestampUs;
    public FrameListener owner;
    public volatile boolean pending;

    public EncodedFrame(FrameListener owner, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        this.owner = owner;
        this.buffer = buffer;
        this.bufferInfo = bufferInfo;
    }

    public EncodedFrame(ByteBuffer buffer, long timestampUs) {
        this.buffer = buffer;
        this.timestampUs = timestampUs;
    }

    // Hands the frame back to its owner, if it has one.
    public void recycle(boolean success) {
        if (owner != null) {
            owner.onFrameReleased(this, success);
        }
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }
}
