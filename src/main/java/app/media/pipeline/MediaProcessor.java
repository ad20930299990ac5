/*
 * A base pipeline stage that sends formats and encoded frames to its ProcessorCallback, cast here
 * to MuxerProcessorCallback. It also reports completion or errors to the output callback of the
 * owning VideoProcessor. Upstream stages enter through dispatch with a code. Subclasses override
 * submitBuffer to encode raw input, while the base passes it straight on.
 */
package app.media.pipeline;

import android.media.MediaFormat;

import app.media.MediaOutputBridge;
import app.media.MediaOutputCallback;
import app.media.frame.EncodedFrame;

public class MediaProcessor {

    public interface ProcessorCallback {}

    public ProcessorCallback callback;

    public boolean audio;

    public int getMaxInputSize() {
        return 0;
    }

    public void submitBuffer(EncodedFrame buffer) {
        emitBuffer(buffer);
    }

    public boolean isAudio() {
        return audio;
    }

    public MediaProcessor(boolean isAudio, ProcessorCallback cb) {
        audio = isAudio;
        callback = cb;
    }

    /**
     * A null exception is reported as onFinished for this track, and a non-null one goes to the
     * session's error handler. Returns true whenever a callback exists, even when the owner has no
     * output callback to notify.
     */
    public boolean reportError(Exception e) {
        if (callback != null) {
            boolean isAudio = isAudio();
            VideoProcessor owner = ((MuxerProcessorCallback) callback).processor;
            VideoProcessor.VideoProcessorCallback outputCallback = owner.callback;
            if (outputCallback != null) {
                if (e != null) {
                    MediaOutputBridge.Session.reportError(((MediaOutputCallback) outputCallback).session, e);
                } else {
                    ((MediaOutputCallback) outputCallback).onFinished(owner, isAudio);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Code 1 is a raw frame, 2 an encoded frame and 4 a format. Any other code is ignored.
     */
    public final void dispatch(Object data, int code){
        if(code == 1) {
            submitBuffer((EncodedFrame)data);
        }
        else if(code == 2) {
            emitBuffer((EncodedFrame)data);
        }
        else if(code == 4) {
            emitFormat((MediaFormat)data);
        }
    }

    public boolean emitFormat(MediaFormat format){
        if (callback != null) {
            ((MuxerProcessorCallback) callback).onFormatReady(this, format, isAudio());
            return true;
        }

        return false;
    }

    /**
     * On false, no one has taken the frame, so the caller still owns it and must recycle it.
     */
    public boolean emitBuffer(EncodedFrame buffer){
        if (callback != null) {
            ((MuxerProcessorCallback) callback).onBufferReady(this, buffer, isAudio());
            return true;
        }

        return false;
    }
    public void flush() {
    }

    /**
     * The base holds no pending data, so end of stream is reported as finished at once.
     */
    public void signalEos() {
        reportError(null);
    }
}
