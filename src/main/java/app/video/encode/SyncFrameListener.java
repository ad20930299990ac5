/*
 * Screens frames from a SyncEncoder for a SyncProcessor. It drops frames before the configured
 * start and marks the first key frame (only when a syncDetector exists) or the end-of-stream
 * frame. On a mark it requests a sync from the encoder and submits with a flag of 1. If the stream
 * finishes with nothing marked, onFinish requests the sync and submits 1 with no frame.
 */
package app.video.encode;

import android.media.MediaCodec;
import android.media.MediaFormat;

import app.media.sync.SyncEncoder;
import app.media.frame.EncodedFrame;
import app.util.Logger;

public class SyncFrameListener implements SyncEncoder.Listener
{
    public final SyncProcessor processor;
    /**
     * Only ever set to true here, so once a frame is marked every later submit carries 1, and
     * onFinish does nothing.
     */
    public boolean keyFrameFound;

    public SyncFrameListener (SyncProcessor processor)
    {
        this.processor = processor;
        this.keyFrameFound = false;
    }

    @Override
    public void onStart (SyncEncoder encoder, boolean muxed)
    {
        processor.stop();
    }

    @Override
    public void onInputBuffer (SyncEncoder encoder, boolean muxed, EncodedFrame frame)
    {
        // Locking the processor keeps its running state and config steady while the frame is
        // checked.
        synchronized (processor)
        {
            if (!processor.running)
            {
                frame.recycle(false);
                return;
            }
            // Applies only to frames that are not muxed. With startUs 2,000,000, a frame at
            // 1,960,000 is always dropped, and one at exactly 2,000,000 is dropped only when a
            // syncDetector exists.
            if (!encoder.muxed && (frame.timestampUs < processor.config.startUs || (processor.syncDetector != null && frame.timestampUs == processor.config.startUs)))
            {
                frame.recycle(false);
                return;
            }
            if ((processor.syncDetector != null && (frame.bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) || (frame.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
            {
                keyFrameFound = true;
                encoder.requestSync();
            }
        }
        // Submitted outside the lock, with the flag as it stands after the check above.
        processor.submit(keyFrameFound ? 1 : 0, 0, frame);
    }

    @Override
    public void onOutputFormatChanged (SyncEncoder encoder, boolean muxed, MediaFormat format)
    {

    }

    @Override
    public void onFormatChanged (SyncEncoder encoder, boolean muxed, MediaFormat format)
    {

    }

    @Override
    public void onFinish (SyncEncoder encoder, boolean muxed)
    {
        if (keyFrameFound) return;
        Logger.log("vpsr", "2 found key frame!");
        encoder.requestSync();
        processor.submit(1, 0, null);
    }

    @Override
    public void onEnd (SyncEncoder encoder, boolean muxed)
    {

    }

    @Override
    public void onError (SyncEncoder encoder, boolean muxed, Exception e)
    {
        processor.reportError(e);
    }
}
