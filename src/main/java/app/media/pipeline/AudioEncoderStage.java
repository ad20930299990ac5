/*
 * A MediaProcessor for the audio track that either feeds raw frames to an AudioEncoder or, when
 * built without one, rejects raw input and passes only already encoded frames through the
 * inherited emit path. Encoder events return through AudioEventListener. That listener sets
 * maxInputSize and sends formats, encoded frames, errors and the end of encoding back to this
 * stage's callback.
 */
package app.media.pipeline;

import android.media.MediaCodec;

import app.codec.audio.AudioEncoder;
import app.media.encoder.MediaEncoder;
import app.media.frame.EncodedFrame;

public class AudioEncoderStage extends MediaProcessor {

    /**
     * Stays null when useEncoder is false; submitBuffer, flush and signalEos all branch on this.
     */
    public AudioEncoder encoder;

    public MediaEncoder.EncoderCallback encoderListener = new AudioEventListener(this);
    public int maxInputSize;

    public AudioEncoderStage(int sampleRate, int channelCount,
                             boolean useEncoder,
                             ProcessorCallback callback) {

        // A failed prepare throws, so a stage is never left with an unprepared encoder.
        super(true, callback);
        if (useEncoder) {
            encoder = new AudioEncoder(sampleRate, channelCount, false);
            encoder.setCallback(encoderListener, null);
            if (!encoder.prepare()) {
                throw new IllegalStateException("AudioMediaEncoder prepare failed");
            }
            encoder.setStartTime(0);
        }
    }

    @Override
    public int getMaxInputSize() {
        // Stays 0 until the encoder reports a format change, then takes the format's value or the
        // 2048 fallback.
        return maxInputSize;
    }

    @Override
    public void submitBuffer(EncodedFrame buffer) {
        // Without an encoder raw frames have no consumer. Encoded frames must come in through
        // dispatch code 2, which bypasses this method.
        if (encoder == null) {
            throw new IllegalStateException("This processor doesn't accept raw buffer!");
        }
        encoder.queueInput(buffer);
    }

    @Override
    public boolean isAudio() {
        return true;
    }


    @Override
    public void flush() {
        if (encoder != null) {
            encoder.flush();
        }
    }

    @Override
    public void signalEos() {
        if (encoder == null) {
            // Nothing to drain: finished at once.
            super.signalEos();
            return;
        }

        // End of stream is queued as a frame with no data, carrying only the END_OF_STREAM flag.
        EncodedFrame buffer = new EncodedFrame(null, 0L);
        buffer.bufferInfo = new MediaCodec.BufferInfo();
        buffer.bufferInfo.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        encoder.queueInput(buffer);
    }
}
