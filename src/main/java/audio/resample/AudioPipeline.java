package audio.resample;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import app.media.frame.EncodedFrame;
import app.media.pipeline.MediaStage;
import app.media.pipeline.TrackExtractor;

/**
 * The audio side of an export: sourceStage reads the 16-bit PCM ("audio/raw") track of the file
 * sourceStage.source and hands its frames to the stage's processor (the audio encoder stage),
 * through a ResampleSink when the track's rate is not the output rate. The end of the track ends
 * the processor's stream.
 */
public class AudioPipeline {

    public static class AudioPipelineConfig {
        public int sampleRate;
        public int channelCount;
    }

    public class SourceStage extends MediaStage implements TrackExtractor.TrackExtractorCallback {
        public String source;
        public TrackExtractor extractor;
        public long startUs;

        @Override
        public void onStarted(TrackExtractor extractor, boolean isAudio) {
            notifyStarted();
        }

        @Override
        public void onBufferRead(TrackExtractor extractor, boolean isAudio, EncodedFrame buffer) {
            deliverBuffer(buffer, true);
        }

        @Override
        public void onFinished(TrackExtractor extractor, boolean isAudio) {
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
     * Opens the track and starts reading it from the seek time. False when the file has no audio
     * track.
     */
    public boolean prepare() {
        TrackExtractor extractor = new TrackExtractor(sourceStage.source, true);
        MediaFormat format = extractor.prepare();
        if (format == null) {
            extractor.stop();
            return false;
        }
        int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        if (rate != config.sampleRate) {
            sourceStage.sink = new ResampleSink(rate, config.sampleRate, config.channelCount);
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
