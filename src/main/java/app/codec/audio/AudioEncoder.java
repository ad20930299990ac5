package app.codec.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import app.media.encoder.MediaEncoder;
import app.media.frame.EncodedFrame;

import java.nio.ByteBuffer;

/**
 * AAC-LC encoder for interleaved 16-bit PCM. Output times count the samples queued from the start
 * time, so they do not depend on the input frames' times.
 */
public class AudioEncoder extends MediaEncoder {

    public final int sampleRate;
    public final int channelCount;
    public long startTimeUs;
    public long queuedSamples;

    public AudioEncoder(int sampleRate, int channelCount, boolean video) {
        super(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount), video);
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000 * channelCount);
    }

    public void setStartTime(long timeUs) {
        startTimeUs = timeUs;
    }

    public long queuedTimeUs() {
        return startTimeUs + queuedSamples * 1000000L / sampleRate;
    }

    /**
     * Copies the frame's PCM into as many codec input buffers as it needs, draining output in
     * between, then hands the frame back. A frame flagged END_OF_STREAM ends the stream: the
     * remaining output is drained and the encoder finishes.
     */
    public void queueInput(EncodedFrame frame) {
        if (codec == null) return;
        MediaCodec.BufferInfo in = frame.bufferInfo;
        if (frame.buffer != null && in.size > 0) {
            ByteBuffer data = frame.buffer.duplicate();
            data.limit(in.offset + in.size).position(in.offset);
            while (data.hasRemaining()) {
                int index = codec.dequeueInputBuffer(10000);
                if (index < 0) {
                    drain();
                    continue;
                }
                ByteBuffer target = codec.getInputBuffer(index);
                target.clear();
                int count = Math.min(target.remaining(), data.remaining());
                ByteBuffer part = data.slice();
                part.limit(count);
                target.put(part);
                data.position(data.position() + count);
                codec.queueInputBuffer(index, 0, count, queuedTimeUs(), 0);
                queuedSamples += count / (2 * channelCount);
                drain();
            }
        }
        frame.recycle(false);
        if ((in.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            int index;
            while ((index = codec.dequeueInputBuffer(10000)) < 0) {
                drain();
            }
            codec.queueInputBuffer(index, 0, 0, queuedTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            drain(true);
        }
    }

    public void flush() {
        if (codec == null) return;
        codec.flush();
        queuedSamples = 0;
    }
}
