package audio.resample;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import app.codec.audio.AudioDecoder;
import app.media.frame.EncodedFrame;
import app.media.pipeline.MediaStage;
import app.media.pipeline.TrackExtractor;

/**
 * The audio side of an export: sourceStage reads the audio track of the file sourceStage.source,
 * decodes it to 16-bit PCM unless it is PCM ("audio/raw") already, and hands its frames to the
 * stage's processor (the audio encoder stage), through a ResampleSink when the track's rate or
 * channel count is not the output's. The end of the track ends the processor's stream.
 */
public class AudioPipeline {

    public static class AudioPipelineConfig {
        public int sampleRate;
        public int channelCount;
    }

    public class SourceStage extends MediaStage implements TrackExtractor.TrackExtractorCallback {
        public String source;
        public TrackExtractor extractor;
        public AudioDecoder decoder;
        public long startUs;

        @Override
        public void onStarted(TrackExtractor extractor, boolean isAudio) {
            notifyStarted();
        }

        @Override
        public void onBufferRead(TrackExtractor extractor, boolean isAudio, EncodedFrame buffer) {
            if (decoder != null) {
                decoder.queueInput(buffer);
            } else {
                deliverBuffer(buffer, true);
            }
        }

        @Override
        public void onFinished(TrackExtractor extractor, boolean isAudio) {
            if (decoder != null) {
                EncodedFrame end = new EncodedFrame(null, 0L);
                end.bufferInfo = new MediaCodec.BufferInfo();
                end.bufferInfo.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                decoder.queueInput(end);
            }
            if (sink != null) {
                ((ResampleSink) sink).finish(this, 0);
            }
            notifyEnd();
            if (processor != null) processor.signalEos();
        }

        @Override
        public void release() {
            if (extractor != null) {
                extractor.stop();
                extractor = null;
            }
        }

        @Override
        public boolean isAudio() {
            return true;
        }
    }

    public final AudioPipelineConfig config;
    public final SourceStage sourceStage = new SourceStage();

    public AudioPipeline(AudioPipelineConfig config) {
        this.config = config;
    }

    public void seek(long timeUs) {
        sourceStage.startUs = timeUs;
    }

    /**
     * Opens the track and starts reading it from the seek time. False when there is no file (a
     * still image) or the file has no audio track that can be decoded.
     */
    public boolean prepare() {
        if (sourceStage.source == null) return false;
        TrackExtractor extractor = new TrackExtractor(sourceStage.source, true);
        MediaFormat format = extractor.prepare();
        if (format != null && !MediaFormat.MIMETYPE_AUDIO_RAW.equals(format.getString(MediaFormat.KEY_MIME))) {
            sourceStage.decoder = new AudioDecoder(format, sourceStage);
            if (!sourceStage.decoder.prepare()) format = null;
        }
        if (format == null) {
            extractor.stop();
            return false;
        }
        int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        if (rate != config.sampleRate || channels != config.channelCount) {
            sourceStage.sink = new ResampleSink(rate, config.sampleRate, channels, config.channelCount);
        }
        extractor.seekTo(sourceStage.startUs, -1, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        extractor.listener = sourceStage;
        sourceStage.extractor = extractor;
        extractor.startExtracting();
        return true;
    }

    public void release() {
        sourceStage.release();
    }
}
