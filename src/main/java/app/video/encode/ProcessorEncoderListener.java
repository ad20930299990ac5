package app.video.encode;

import android.media.MediaFormat;

import app.codec.MediaEncoder;
import app.media.frame.EncodedFrame;
import app.util.Logger;

/**
 * Forwards MediaEncoder callbacks to a BitmapVideoEncoder.
 */
public class ProcessorEncoderListener implements MediaEncoder.EncoderCallback
{
    public final BitmapVideoEncoder processor;

    public ProcessorEncoderListener (BitmapVideoEncoder processor)
    {
        this.processor = processor;
    }

    @Override
    public void onStart (MediaEncoder encoder, boolean muxed)
    {
        processor.reset();
    }

    @Override
    public void onInputBuffer (MediaEncoder encoder, boolean muxed, EncodedFrame frame)
    {
        // Frames that arrive while the processor is not running are rejected, not queued.
        if (!processor.running)
        {
            frame.recycle(false);
            return;
        }
        processor.queueFrame(frame, false);
    }

    @Override
    public int onFormatChanged (MediaEncoder encoder, boolean muxed, MediaFormat format)
    {
        processor.setFormat(format);
        // Always returns 0, whatever the format.
        return 0;
    }

    @Override
    public void onOutputFormatChanged (MediaEncoder encoder, boolean muxed, MediaFormat format)
    {

    }

    @Override
    public void onFinish (MediaEncoder encoder, boolean muxed)
    {
        Logger.log("imso", "encoder finish finding key frame!");
        // A finish that arrives after the processor stopped does nothing.
        if (!processor.running)
        {
            return;
        }
        processor.cleanup();
    }

    @Override
    public void onError (MediaEncoder encoder, boolean muxed, Exception e)
    {
        processor.reportError(e);
    }

    @Override
    public void onEnd (MediaEncoder encoder, boolean muxed)
    {

    }
}
