/*
 * Keeps the base class's codec driving and swaps in a second callback type. setCallback fills
 * stageCallback rather than the base callback, and dispatch routes each posted event to it. Events
 * still go through the base post, so they run on the handler when one is set and on the calling
 * thread otherwise.
 */
package app.media.encoder;

import android.media.MediaFormat;
import android.os.Handler;

import app.media.frame.EncodedFrame;

/**
 * The codec encoder with the callback the media pipeline's stages implement. It drives the codec
 * the same way and only names the events differently.
 */
public class MediaEncoder extends app.codec.MediaEncoder {

    public interface EncoderCallback {
        void onStarted(MediaEncoder encoder, boolean isVideo);
        void onError(MediaEncoder encoder, boolean isVideo, Exception ex);
        void onEnd(MediaEncoder encoder, boolean isVideo);
        void onStopped(MediaEncoder encoder, boolean isVideo);
        void onFormatChanged(MediaEncoder encoder, boolean isVideo, MediaFormat format);
        int onFormatAvailable(MediaEncoder encoder, boolean isVideo, MediaFormat format);
        void onBufferAvailable(MediaEncoder encoder, boolean isVideo, EncodedFrame frame);
    }

    public EncoderCallback stageCallback;

    public MediaEncoder(MediaFormat format, boolean video) {
        super(format, video);
    }

    public void setCallback(EncoderCallback callback, Handler handler) {
        stageCallback = callback;
        this.handler = handler;
    }

    @Override
    public void dispatch(int event, Object arg) {
        // Read once into a local, so a callback cleared from another thread cannot become a null
        // call partway through.
        EncoderCallback cb = stageCallback;
        if (cb == null) return;
        switch (event) {
            case EVENT_START: cb.onStarted(this, video); break;
            // The codec's input format arrives as onFormatChanged and its output format as
            // onFormatAvailable; the int that onFormatAvailable returns is discarded.
            case EVENT_INPUT_FORMAT: cb.onFormatChanged(this, video, (MediaFormat) arg); break;
            case EVENT_OUTPUT_FORMAT: cb.onFormatAvailable(this, video, (MediaFormat) arg); break;
            case EVENT_FRAME: cb.onBufferAvailable(this, video, (EncodedFrame) arg); break;
            case EVENT_END: cb.onEnd(this, video); break;
            case EVENT_STOPPED: cb.onStopped(this, video); break;
            // EVENT_ERROR and any unknown event land here with arg cast to Exception.
            default: cb.onError(this, video, (Exception) arg); break;
        }
    }
}
