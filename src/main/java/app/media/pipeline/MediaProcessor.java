package app.media.pipeline;

import android.media.MediaFormat;

import app.media.MediaOutputBridge;
import app.media.MediaOutputCallback;
import app.media.frame.EncodedFrame;

/**
 * Base processor that hands frames and formats to its callback. The callback must be a
 * MuxerProcessorCallback, or the casts throw ClassCastException.
 */
public class MediaProcessor {

    public interface ProcessorCallback {}

    public ProcessorCallback callback;

    /**
     * Passed downstream as the isAudio flag.
     */
    public boolean sync;

    public int getMaxInputSize() {
        return 0;
    }

    public void submitBuffer(EncodedFrame buffer) {
        emitBuffer(buffer);
    }

    public boolean isSync() {
        return sync;
    }

    public MediaProcessor(boolean isSync, ProcessorCallback cb) {
        sync = isSync;
        callback = cb;
    }

    /**
     * A null exception means a normal end and leads to onFinished. A non-null one is reported to
     * the session. Returns false only when there is no callback.
     */
    public boolean reportError(Exception e) {
        if (callback != null) {
            boolean isSync = isSync();
            VideoProcessor owner = ((MuxerProcessorCallback) callback).processor;
            VideoProcessor.VideoProcessorCallback outputCallback = owner.callback;
            if (outputCallback != null) {
                if (e != null) {
                    MediaOutputBridge.Session.reportError(((MediaOutputCallback) outputCallback).session, e);
                } else {
                    ((MediaOutputCallback) outputCallback).onFinished(owner, isSync);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Codes are 1 to submit (possibly encoding), 2 to emit as is, and 4 for a format. Any other
     * code is ignored.
     */
    public final void dispatch(Object obj, int which){
        if(which == 1) {
            submitBuffer((EncodedFrame)obj);
        }
        else if(which == 2) {
            emitBuffer((EncodedFrame)obj);
        }
        else if(which == 4) {
            emitFormat((MediaFormat)obj);
        }
    }

    public boolean emitFormat(MediaFormat buffer){
        if (callback != null) {
            boolean isSync = isSync();
            ((MuxerProcessorCallback) callback).onFormatReady(this, buffer, isSync);
            return true;
        }

        return false;
    }

    public boolean emitBuffer(EncodedFrame buffer){
        if (callback != null) {
            boolean isSync = isSync();
            ((MuxerProcessorCallback) callback).onBufferReady(this, buffer, isSync);
            return true;
        }

        return false;
    }
    public void flush() {
    }

    /**
     * With no encoder to drain, end of stream finishes at once through reportError(null).
     */
    public void signalEos() {
        reportError(null);
    }
}
