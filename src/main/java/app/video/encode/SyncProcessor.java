package app.video.encode;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Message;

import app.media.frame.EncodedFrame;
import app.media.pipeline.TrackExtractor;
import app.media.sync.SyncEncoder;

/**
 * Passes the video track of the file config.source on without re-encoding, from the sync frame at
 * or before config.startUs (or the seek time) to config.endUs, retimed so the output starts at 0. Frames submitted
 * with arg1 1 (from the key frame on) are handed on, earlier ones are dropped; a submit with no
 * frame ends the run.
 */
public class SyncProcessor extends VideoProcessor
{
    public interface TimeMapper
    {
        long map (long timeUs);
    }

    public final ProcessorConfig config;
    public TrackExtractor extractor;
    public SyncEncoder syncDetector;
    public TimeMapper timeMapper;
    public long timeOffsetUs = 0;
    public long lastTimeUs = -1;

    public SyncProcessor (ProcessorConfig config)
    {
        this.config = config;
        decoderOutput.source = (String) config.source;
        timeMapper = timeUs -> Math.max(timeUs - this.config.startUs, 0);
    }

    /** A seek moves the start: the run then starts and is retimed from there. */
    @Override
    public void seek (long timeUs)
    {
        super.seek(timeUs);
        config.startUs = timeUs;
    }

    @Override
    public boolean prepareEncoder ()
    {
        extractor = new TrackExtractor(decoderOutput.source, false);
        MediaFormat format = extractor.prepare();
        if (format == null) return false;
        // Handed on from the worker after prepare returned: the muxer callback holds a format
        // until its pipeline is prepared.
        worker.post(() -> setFormat(format));
        extractor.seekTo(config.startUs, config.endUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        extractor.listener = new TimestampListener(this);
        reset();
        extractor.startExtracting();
        return true;
    }

    @Override
    public void handleMessage (Message msg)
    {
        EncodedFrame frame = (EncodedFrame) msg.obj;
        if (frame == null)
        {
            if (msg.arg1 == 1) cleanup();
        }
        else if (msg.arg1 == 1 && running)
        {
            queueFrame(frame, false);
        }
        else
        {
            frame.recycle(false);
        }
    }

    /** Same rule as BitmapVideoEncoder's: times only move on, by the step since the last one. */
    public synchronized long adjustTimestamp (long time)
    {
        if (time >= lastTimeUs)
        {
            if (lastTimeUs >= 0)
            {
                timeOffsetUs += time - lastTimeUs;
            }
            lastTimeUs = time;
        }
        return timeOffsetUs;
    }

    @Override
    public void releaseEncoder ()
    {
        if (extractor != null)
        {
            extractor.stop();
            extractor = null;
        }
    }
}
