package app.media.pipeline;

import android.media.MediaFormat;

import app.codec.effect.EffectConfig;
import app.video.encode.BitmapVideoEncoder;
import app.video.encode.SyncProcessor;
import audio.resample.AudioFilter;
import audio.resample.AudioPipeline;

import java.io.IOException;
import java.net.URLConnection;

/**
 * Ties a source decoder, an audio pipeline and the output stages together. Output goes through
 * bufferCallback, which holds frames until the formats are delivered.
 */
public class VideoProcessor {
    public VideoProcessor(app.video.encode.VideoProcessor.ProcessorConfig parseConfig, AudioPipeline.AudioPipelineConfig transcodeConfig, EffectConfig encoder, AudioFilter encodeConfig, boolean isAudioTranscoding) {
        this.encoder = encoder;
        this.encodeConfig = encodeConfig;
        this.hasEncoder = isAudioTranscoding;

        // Field initializers run before this body, so bufferCallback is already set. The encoder
        // is only created when encodeConfig is non-null.
        audioEncoder = new AudioEncoderStage(transcodeConfig.sampleRate, transcodeConfig.channelCount, encodeConfig != null, bufferCallback);
        passthroughStage = new MediaProcessor(false, bufferCallback);

        // A video file is passed on; a Bitmap, an image file, a drawable id or a BitmapSource
        // becomes a still video.
        Object source = parseConfig.source;
        String type = source instanceof String ? URLConnection.guessContentTypeFromName((String) source) : "image/";
        app.video.encode.VideoProcessor videoSource;
        if (type == null || !type.startsWith("image/")) {
            videoSource = videoDecoder = new SyncProcessor(parseConfig);
        } else {
            videoSource = audioDecoder = new BitmapVideoEncoder(null, parseConfig, null);
        }
        videoSource.processor = passthroughStage;
        videoSource.listener = stageListener;
        videoRenderer = new AudioPipeline(transcodeConfig);
        videoRenderer.sourceStage.processor = audioEncoder;
    }

    public VideoProcessorCallback callback;
    public AudioFilter encodeConfig;
    public EffectConfig encoder;

    public boolean started = false;
    public boolean prepared = false;

    public boolean hasEncoder;
    public MediaStage.StageCallback stageListener = new VideoStageCallback(this);
    public boolean formatsReady = false;
    public MediaProcessor.ProcessorCallback bufferCallback = new MuxerProcessorCallback(this);
    public MediaFormat videoFormat;
    public MediaFormat audioFormat;
    public boolean videoReady;
    public boolean audioReady;
    public MediaProcessor audioEncoder;
    public MediaProcessor passthroughStage;
    public app.video.encode.VideoProcessor videoDecoder;
    public AudioPipeline videoRenderer;
    public BitmapVideoEncoder audioDecoder;

    public synchronized void seek(long time) {
        if (videoDecoder != null) {
            ((app.video.encode.VideoProcessor)videoDecoder).seek(time);
        }
        if (videoRenderer != null) {
            videoRenderer.seek(time);
        }
        if (audioDecoder != null) {
            ((BitmapVideoEncoder)audioDecoder).setPresentationTime(time);
        }
    }

    public synchronized boolean isVideoReady(){return videoReady;}
    public synchronized boolean isAudioReady(){return audioReady;}

    public synchronized boolean prepare() throws IOException {
        // Counts as released when the source decoders are both gone or the renderer is gone.
        if (videoDecoder == null && audioDecoder == null || videoRenderer == null)
            throw new IllegalStateException("DuVideoProcessor has been released!");

        // Repeated calls return true once started. On failure, started is reset so prepare can be
        // tried again.
        if (started) return true;
        started = true;

        if (audioDecoder != null) {
            audioReady = ((BitmapVideoEncoder)audioDecoder).prepare();
            if (!audioReady) {
                started = false;
                return false;
            }
            // The still image's frames are drawn on its worker, and the end of its track follows.
            audioDecoder.flush();
        }
        else {
            audioReady = ((app.video.encode.VideoProcessor)videoDecoder).prepare();
            if (!audioReady) {
                started = false;
                return false;
            }
            // The renderer's source stage reads from the decoder's output.
            videoRenderer.sourceStage.source = ((app.video.encode.VideoProcessor)videoDecoder).decoderOutput.source;
        }

        // A false result here does not fail prepare.
        videoReady = videoRenderer.prepare();
        // Set last, because MuxerProcessorCallback polls on this flag.
        prepared = true;
        return true;
    }

    public synchronized void release() {
        // Cleared first, so waiting muxer callbacks stop waiting and drop their frames.
        started = false;

        if (videoDecoder != null) {
            videoDecoder.stop();
            videoDecoder.release();
            videoDecoder = null;
        }
        if (videoRenderer != null) {
            videoRenderer.release();
            videoRenderer.release();
            videoRenderer = null;
        }
        if (audioDecoder != null) {
            audioDecoder.release();
            audioDecoder.releaseResources();
            audioDecoder = null;
        }
    }
    public synchronized void flush() {
        // Sources are released before the stages are flushed.
        release();
        passthroughStage.flush();
        audioEncoder.flush();
    }

    public synchronized void signalEos() {
        // The audio encoder receives end of stream before the passthrough stage.
        audioEncoder.signalEos();
        passthroughStage.signalEos();
    }

    public interface VideoProcessorCallback {
    }
}
