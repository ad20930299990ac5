package app.media.sync;

import android.media.MediaFormat;

import app.media.frame.EncodedFrame;

/**
 * Key-frame (sync point) detection over a run of encoded frames: the listener asks for the sync
 * point with requestSync once it sees a key frame; stop ends the run and tells the listener.
 */
public class SyncEncoder {

    public interface Listener {
        void onStart(SyncEncoder encoder, boolean muxed);
        void onInputBuffer(SyncEncoder encoder, boolean muxed, EncodedFrame frame);
        void onOutputFormatChanged(SyncEncoder encoder, boolean muxed, MediaFormat format);
        void onFormatChanged(SyncEncoder encoder, boolean muxed, MediaFormat format);
        void onFinish(SyncEncoder encoder, boolean muxed);
        void onEnd(SyncEncoder encoder, boolean muxed);
        void onError(SyncEncoder encoder, boolean muxed, Exception e);
    }

    // When false, frames before the processor's start time are dropped.
    public boolean muxed;
    public boolean synced;
    public Listener listener;

    public SyncEncoder(Listener listener, boolean muxed) {
        this.listener = listener;
        this.muxed = muxed;
    }

    public void requestSync() {
        synced = true;
    }

    public void stop() {
        if (listener != null) {
            listener.onFinish(this, muxed);
            listener.onEnd(this, muxed);
        }
    }
}
