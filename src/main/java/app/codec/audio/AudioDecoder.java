package app.codec.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import app.codec.MediaEncoder;
import app.media.frame.EncodedFrame;
import app.media.pipeline.MediaStage;

import java.nio.ByteBuffer;

/**
 * Decodes a compressed audio track (its extractor format) to 16-bit PCM on the codec driver of
 * the encoders: each sample goes in with its time, and the PCM frames go on through the stage.
 */
public class AudioDecoder extends MediaEncoder {

    public final MediaStage stage;

    public AudioDecoder(MediaFormat format, MediaStage stage) {
        super(format, false);
        decoder = true;
        this.stage = stage;
    }

    /**
     * Queues one sample, drains what is ready and hands the frame back. A frame flagged
     * END_OF_STREAM ends the stream: the rest is drained and the decoder released.
     */
    public void queueInput(EncodedFrame frame) {
        MediaCodec.BufferInfo in = frame.bufferInfo;
        int index;
        while ((index = codec.dequeueInputBuffer(10000)) < 0) {
            drain();
        }
        ByteBuffer target = codec.getInputBuffer(index);
        target.clear();
        if (frame.buffer != null) {
            ByteBuffer data = frame.buffer.duplicate();
            data.limit(in.offset + in.size).position(in.offset);
            target.put(data);
        }
        int end = in.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM;
        codec.queueInputBuffer(index, 0, in.size, in.presentationTimeUs, end);
        frame.recycle(false);
        drain(end != 0);
    }

    @Override
    public void dispatch(int event, Object arg) {
        if (event == EVENT_FRAME) {
            stage.deliverBuffer((EncodedFrame) arg, true);
        }
    }
}
