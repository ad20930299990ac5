package audio.resample;

import android.media.MediaCodec;

import app.media.frame.EncodedFrame;
import app.media.pipeline.MediaStage;

import java.nio.ByteBuffer;

/**
 * Takes a stage's 16-bit PCM frames, resamples them to the output rate and submits the result to
 * the stage's processor. finish pushes out what the resampler still holds.
 */
public class ResampleSink implements MediaStage.StageSink {

    public final Resampler resampler;

    public ResampleSink(int inputRate, int outputRate, int channels) {
        resampler = new Resampler(inputRate, outputRate, channels, 0);
    }

    public void onStageBuffer(MediaStage stage, EncodedFrame frame, boolean isAudio) {
        MediaCodec.BufferInfo info = frame.bufferInfo;
        ByteBuffer in = frame.buffer.duplicate();
        in.limit(info.offset + info.size).position(info.offset);
        long timeUs = info.presentationTimeUs;
        int size = info.size;
        EncodedFrame out = resample(in, size, timeUs, false);
        frame.recycle(false);
        stage.processor.dispatch(out, 1);
    }

    public void finish(MediaStage stage, long timeUs) {
        stage.processor.dispatch(resample(ByteBuffer.allocate(0), 0, timeUs, true), 1);
    }

    public EncodedFrame resample(ByteBuffer in, int size, long timeUs, boolean finish) {
        ByteBuffer out = ByteBuffer.allocate(resampler.estimateOutputSize(size) + 4096);
        int written = resampler.process(in, out, size, finish);
        EncodedFrame frame = new EncodedFrame(out, timeUs);
        frame.bufferInfo = new MediaCodec.BufferInfo();
        frame.bufferInfo.set(0, written, timeUs, 0);
        return frame;
    }
}
