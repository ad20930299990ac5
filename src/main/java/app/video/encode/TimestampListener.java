/*
 * Maps extracted frame timestamps through the processor's timeMapper and then adjustTimestamp
 * before queuing each frame. On start, when the processor has no extractor, it stops and seeks to
 * seekTimeUs, and it resets the processor when extraction finishes.
 */
package app.video.encode;

import app.media.pipeline.TrackExtractor;

import app.media.frame.EncodedFrame;

public class TimestampListener implements TrackExtractor.TrackExtractorCallback
{
    public final SyncProcessor processor;

    public TimestampListener (SyncProcessor processor) {this.processor = processor;}

    @Override
    public void onStarted (TrackExtractor extractor, boolean isAudio)
    {
        if (processor.extractor == null)
        {
            processor.stop();
            processor.seek(processor.seekTimeUs);
        }
    }

    @Override
    public void onBufferRead (TrackExtractor extractor, boolean isAudio, EncodedFrame frame)
    {
        long timeUs = processor.timeMapper.map(frame.timestampUs);
        timeUs = processor.adjustTimestamp(timeUs);
        // Both time fields are set, so the frame and its buffer info report the same adjusted
        // time.
        frame.timestampUs = timeUs;
        frame.bufferInfo.presentationTimeUs = timeUs;
        processor.queueFrame(frame, false);
    }

    @Override
    public void onFinished (TrackExtractor extractor, boolean isAudio)
    {
        processor.reset();
    }
}
