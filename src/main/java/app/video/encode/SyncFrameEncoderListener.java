/*
 * Passes encoder events on to a SyncProcessor. Its start and finish handling depends on whether
 * the processor has a syncDetector. Without one, a start resets the processor and a finish cleans
 * it up. With one, a start leaves its state alone, and a finish drains the encoder and stops the
 * detector. Input frames, format changes and errors are handled as in the plain encoder listener.
 */
package app.video.encode;

import android.media.MediaFormat;

import app.codec.MediaEncoder;
import app.media.frame.EncodedFrame;
import app.util.Logger;

public class SyncFrameEncoderListener implements MediaEncoder.EncoderCallback
{
    public final SyncProcessor processor;

    public SyncFrameEncoderListener (SyncProcessor processor)
    {
        this.processor = processor;
    }

    @Override
    public void onStart (MediaEncoder encoder, boolean video)
    {
        if (processor.syncDetector == null)
            processor.reset();
    }

    @Override
    public void onInputBuffer (MediaEncoder encoder, boolean video, EncodedFrame frame)
    {
        if (!processor.running)
        {
            frame.recycle(false);
            return;
        }
        processor.queueFrame(frame, false);
    }

    @Override
    public int onFormatChanged (MediaEncoder encoder, boolean video, MediaFormat format)
    {
        processor.setFormat(format);
        return 0;
    }

    @Override
    public void onOutputFormatChanged (MediaEncoder encoder, boolean video, MediaFormat format)
    {

    }

    @Override
    public void onFinish (MediaEncoder encoder, boolean video)
    {
        Logger.log("vpsr", "encoder finish finding key frame!");
        if (!processor.running) return;
        // Drain runs before stop, so pending output still reaches the detector.
        if (processor.syncDetector == null)
        {
            processor.cleanup();
        }
        else
        {
            encoder.drain();
            processor.syncDetector.stop();
        }
    }

    @Override
    public void onError (MediaEncoder encoder, boolean video, Exception e)
    {
        processor.reportError(e);
    }

    @Override
    public void onEnd (MediaEncoder encoder, boolean video)
    {

    }
}
