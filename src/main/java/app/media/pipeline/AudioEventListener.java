/*
 * Maps encoder callbacks onto an AudioEncoderStage. Errors and the end of encoding both go through
 * reportError, where null means finished. The output format goes to the stage's
 * MuxerProcessorCallback, and each encoded frame is emitted through the stage. Start and stop
 * events are ignored.
 */
package app.media.pipeline;

import android.media.MediaFormat;

import app.media.encoder.MediaEncoder;
import app.media.frame.EncodedFrame;

/**
 * 封装音频编码器回调
 */
public class AudioEventListener implements MediaEncoder.EncoderCallback {
    public final AudioEncoderStage audioStage;

    public AudioEventListener(AudioEncoderStage stage) {
        audioStage = stage;
    }

    @Override
    public void onStarted(MediaEncoder encoder, boolean isVideo) {

    }

    @Override
    public void onError(MediaEncoder encoder, boolean isVideo, Exception ex) {
        audioStage.reportError(ex);
    }

    @Override
    public void onEnd(MediaEncoder encoder, boolean isVideo) {
        // A null exception is the signal reportError turns into onFinished on the output callback.
        audioStage.reportError(null);
    }

    @Override
    public void onStopped(MediaEncoder encoder, boolean isVideo) {

    }

    @Override
    public void onFormatChanged(MediaEncoder encoder, boolean isVideo, MediaFormat format) {
        // 2048 is kept when the key is missing or not positive. A reported 0 leaves 2048, while
        // 4096 replaces it.
        audioStage.maxInputSize = 2048;
        if(format != null && format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            int maxInputSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
            audioStage.maxInputSize = maxInputSize > 0? maxInputSize : audioStage.maxInputSize;
        }
    }

    @Override
    public int onFormatAvailable(MediaEncoder encoder, boolean isVideo, MediaFormat format) {
        // The stage's callback must be a MuxerProcessorCallback or this cast throws.
        MuxerProcessorCallback callback = (MuxerProcessorCallback)audioStage.callback;
        if(callback != null) {
            callback.onFormatReady(audioStage, format, audioStage.isAudio());
        }
        return 0;
    }

    @Override
    public void onBufferAvailable(MediaEncoder encoder, boolean isVideo, EncodedFrame buffer) {
        // emitBuffer returns false when the stage has no callback. The frame is then recycled here
        // so its buffer goes back to its owner.
        if(!audioStage.emitBuffer(buffer)) {
            buffer.recycle(false);
        }
    }
}
