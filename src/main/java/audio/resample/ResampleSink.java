package audio.resample;

import android.media.MediaCodec;

import app.media.frame.EncodedFrame;
import app.media.pipeline.MediaStage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Takes a stage's 16-bit PCM frames, mixes them to the output channel count, resamples them to
 * the output rate and submits the result to the stage's processor. finish pushes out what the
 * resampler still holds.
 */
public class ResampleSink implements MediaStage.StageSink {

    public final Resampler resampler;
    public final int inputChannels;
    public final int outputChannels;

    public ResampleSink(int inputRate, int outputRate, int inputChannels, int outputChannels) {
        resampler = new Resampler(inputRate, outputRate, outputChannels, 0);
        this.inputChannels = inputChannels;
        this.outputChannels = outputChannels;
    }

    public void onStageBuffer(MediaStage stage, EncodedFrame frame, boolean isAudio) {
        MediaCodec.BufferInfo info = frame.bufferInfo;
        ByteBuffer in = frame.buffer.duplicate();
        in.limit(info.offset + info.size).position(info.offset);
        long timeUs = info.presentationTimeUs;
        if (inputChannels != outputChannels) {
            in = remix(in);
        }
        int size = in.remaining();
        EncodedFrame out = resample(in, size, timeUs, false);
        frame.recycle(false);
        stage.processor.dispatch(out, 1);
    }

    public void finish(MediaStage stage, long timeUs) {
        stage.processor.dispatch(resample(ByteBuffer.allocate(0), 0, timeUs, true), 1);
    }

    /**
     * Each output channel takes the mean of the input channels it stands for (channel i goes to
     * i % outputChannels); with fewer input channels, output channel c copies input
     * c % inputChannels.
     */
    public ByteBuffer remix(ByteBuffer in) {
        ShortBuffer samples = in.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        int frames = samples.remaining() / inputChannels;
        ByteBuffer out = ByteBuffer.allocate(frames * outputChannels * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int f = 0; f < frames; f++) {
            for (int c = 0; c < outputChannels; c++) {
                int sum = 0;
                int count = 0;
                for (int i = c % inputChannels; i < inputChannels; i += outputChannels) {
                    sum += samples.get(f * inputChannels + i);
                    count++;
                }
                out.putShort((short) (sum / count));
            }
        }
        out.flip();
        return out;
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
