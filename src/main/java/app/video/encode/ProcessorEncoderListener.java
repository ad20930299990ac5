/*
 * Passes encoder events on to a BitmapVideoEncoder. A start resets it, and input frames are queued
 * while it runs and recycled otherwise. Format changes go to setFormat, a finish triggers cleanup
 * only while running, and errors are reported. Output-format and end events do nothing.
 */
package app.video.encode;

import android.media.MediaFormat;

import app.codec.MediaEncoder;
import app.media.frame.EncodedFrame;
import app.util.Logger;

public class ProcessorEncoderListener implements MediaEncoder.EncoderCallback
{
    public final BitmapVideoEncoder processor;

    public ProcessorEncoderListener (BitmapVideoEncoder processor)
    {
        this.processor = processor;
    }

    @Override
    public void onStart (MediaEncoder encoder, boolean video)
    {
        processor.reset();
    }

    @Override
    public void onInputBuffer (MediaEncoder encoder, boolean video, EncodedFrame frame)
    {
        // When the processor is not running the frame is recycled here, so it is not left
        // unreturned.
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
        Logger.log("imso", "encoder finish finding key frame!");
        if (!processor.running)
        {
            return;
        }
        processor.cleanup();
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
