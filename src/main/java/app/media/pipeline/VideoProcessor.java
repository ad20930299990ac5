/*
 * Builds and drives the graph for one output. Frames from a video source (a decoder for video
 * files, or a still-image encoder for images) pass through a passthrough MediaProcessor. An
 * AudioPipeline's source stage feeds an AudioEncoderStage. Both processors share one
 * MuxerProcessorCallback, and source-stage events go to a VideoStageCallback. The callbacks read
 * the flags started, prepared, audioPipelineReady, sourceReady and formatsReady to decide when
 * formats are complete and when frames may reach the muxer.
 */
package app.media.pipeline;

import android.media.MediaFormat;

import app.codec.effect.EffectConfig;
import app.video.encode.BitmapVideoEncoder;
import app.video.encode.SyncProcessor;
import audio.resample.AudioFilter;
import audio.resample.AudioPipeline;

import java.io.IOException;
import java.net.URLConnection;

public class VideoProcessor {
    public VideoProcessor(app.video.encode.VideoProcessor.ProcessorConfig sourceConfig, AudioPipeline.AudioPipelineConfig audioConfig, EffectConfig effectConfig, AudioFilter audioFilter, boolean isAudioTranscoding) {
        this.effectConfig = effectConfig;
        this.audioFilter = audioFilter;
        this.audioTranscoding = isAudioTranscoding;

        // Field initializers run before this body, so bufferCallback is already set. The encoder
        // is only created when audioFilter is non-null.
        audioEncoder = new AudioEncoderStage(audioConfig.sampleRate, audioConfig.channelCount, audioFilter != null, bufferCallback);
        passthroughStage = new MediaProcessor(false, bufferCallback);

        // A video file is passed on; a Bitmap, an image file, a drawable id or a BitmapSource
        // becomes a still video.
        Object source = sourceConfig.source;
        // Every non-String source counts as an image. A String is typed by its file-name
        // extension: "photo.jpg" gives an image type, while a null or non-image result selects the
        // decoder.
        String type = source instanceof String ? URLConnection.guessContentTypeFromName((String) source) : "image/";
        app.video.encode.VideoProcessor videoSource;
        if (type == null || !type.startsWith("image/")) {
            videoSource = videoDecoder = new SyncProcessor(sourceConfig);
        } else {
            videoSource = stillEncoder = new BitmapVideoEncoder(null, sourceConfig, null);
        }
        // Either source kind sends its frames to passthroughStage and its events to stageListener.
        videoSource.processor = passthroughStage;
        videoSource.listener = stageListener;
        audioPipeline = new AudioPipeline(audioConfig);
        audioPipeline.sourceStage.processor = audioEncoder;
    }

    public VideoProcessorCallback callback;
    public AudioFilter audioFilter;
    public EffectConfig effectConfig;

    /**
     * Set at the start of prepare and cleared on a failed prepare or on release.
     * MuxerProcessorCallback drops formats and frames while it is false.
     */
    public boolean started = false;
    /**
     * Set only after the sources and audio pipeline have been prepared. Formats that arrive
     * earlier are held in MuxerProcessorCallback until it is set.
     */
    public boolean prepared = false;

    public boolean audioTranscoding;
    public MediaStage.StageCallback stageListener = new VideoStageCallback(this);
    public boolean formatsReady = false;
    public MediaProcessor.ProcessorCallback bufferCallback = new MuxerProcessorCallback(this);
    public MediaFormat videoFormat;
    public MediaFormat audioFormat;
    /**
     * Result of audioPipeline.prepare. When false, format delivery does not wait for an audio
     * format.
     */
    public boolean audioPipelineReady;
    /**
     * Result of preparing the video source. When false, format delivery does not wait for a video
     * format.
     */
    public boolean sourceReady;
    public MediaProcessor audioEncoder;
    public MediaProcessor passthroughStage;
    public app.video.encode.VideoProcessor videoDecoder;
    public AudioPipeline audioPipeline;
    public BitmapVideoEncoder stillEncoder;

    /**
     * Forwards the time to whichever sources still exist, so a seek after release does nothing.
     */
    public synchronized void seek(long time) {
        if (videoDecoder != null) {
            videoDecoder.seek(time);
        }
        if (audioPipeline != null) {
            audioPipeline.seek(time);
        }
        if (stillEncoder != null) {
            stillEncoder.setPresentationTime(time);
        }
    }

    public synchronized boolean isAudioPipelineReady(){return audioPipelineReady;}
    public synchronized boolean isSourceReady(){return sourceReady;}

    public synchronized boolean prepare() throws IOException {
        // Counts as released when both video sources are gone or the audio pipeline is gone.
        if (videoDecoder == null && stillEncoder == null || audioPipeline == null)
            throw new IllegalStateException("DuVideoProcessor has been released!");

        // A repeat call after a successful prepare returns true without preparing again.
        if (started) return true;
        started = true;

        if (stillEncoder != null) {
            sourceReady = stillEncoder.prepare();
            if (!sourceReady) {
                started = false;
                return false;
            }
            // The still image's frames are drawn on its worker, and the end of its track follows.
            stillEncoder.flush();
        }
        else {
            sourceReady = videoDecoder.prepare();
            if (!sourceReady) {
                started = false;
                return false;
            }
            // The audio pipeline's source stage reads from the decoder's output.
            audioPipeline.sourceStage.source = videoDecoder.decoderOutput.source;
        }

        // An audio failure does not fail prepare. It only marks audio as not ready, so output can
        // continue without an audio format.
        audioPipelineReady = audioPipeline.prepare();
        prepared = true;
        return true;
    }

    public synchronized void release() {
        // Cleared first so MuxerProcessorCallback stops waiting and drops any further frames.
        started = false;

        if (videoDecoder != null) {
            videoDecoder.stop();
            videoDecoder.release();
            videoDecoder = null;
        }
        if (audioPipeline != null) {
            audioPipeline.release();
            audioPipeline.release();
            audioPipeline = null;
        }
        if (stillEncoder != null) {
            stillEncoder.release();
            stillEncoder.releaseResources();
            stillEncoder = null;
        }
    }
    public synchronized void flush() {
        release();
        passthroughStage.flush();
        audioEncoder.flush();
    }

    /**
     * The audio stage either queues an end-of-stream frame to its encoder or reports finished at
     * once. The passthrough stage always reports finished at once.
     */
    public synchronized void signalEos() {
        audioEncoder.signalEos();
        passthroughStage.signalEos();
    }

    /**
     * An empty marker. Code here casts it to MediaOutputCallback wherever it is used.
     */
    public interface VideoProcessorCallback {
    }
}
