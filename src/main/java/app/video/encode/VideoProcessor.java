package app.video.encode;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.media.frame.EncodedFrame;
import app.media.pipeline.MediaStage;
import app.edit.export.text.TextOverlay;
import app.edit.export.watermark.WatermarkFilter;

import android.graphics.Bitmap;

import java.util.List;
import java.util.concurrent.FutureTask;

/**
 * Base of a video source of the export: prepare starts a worker thread, loads the source and sets
 * up its encoder on it; handleMessage runs there for each submit. running is true from the start of a
 * run (reset) to its end (cleanup), which ends the stage's processor track. Formats, frames and
 * errors go on through the stage.
 */
public abstract class VideoProcessor extends MediaStage
{
    /** What an export asks of a video source. */
    public static class ProcessorConfig
    {
        // Bitmap, image file path, drawable resource id (Integer) or BitmapSource; a video path
        // for a SyncProcessor.
        public Object source;
        public int width;
        public int height;
        public long startUs;
        public long endUs = -1;
        public int frameRate;
        public int bitRate;
        public int keyFrameInterval;
        public int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
        public int rotation;
        public Bitmap overlay;
        public int overlayX;
        public int overlayY;
        public WatermarkFilter.Image watermarkImage;
        public TextOverlay.Text text;
        public List effects;
    }

    /** Where the source's decoder reads from: a media file path. */
    public static class Output
    {
        public String source;
    }

    public volatile boolean running;
    public long seekTimeUs;
    public final Output decoderOutput = new Output();
    public HandlerThread workerThread;
    public Handler worker;

    public boolean prepare ()
    {
        if (workerThread == null)
        {
            workerThread = new HandlerThread("VideoProcessor");
            workerThread.start();
            worker = new Handler(workerThread.getLooper())
            {
                @Override
                public void handleMessage (Message msg)
                {
                    VideoProcessor.this.handleMessage(msg);
                }
            };
        }
        // Run on the worker, so a GL context the encoder sets up is current where frames are drawn.
        FutureTask<Boolean> task = new FutureTask<>(() -> loadBitmap() && prepareEncoder());
        worker.post(task);
        try
        {
            return task.get();
        }
        catch (Exception e)
        {
            reportError(e);
            return false;
        }
    }

    public void seek (long timeUs)
    {
        seekTimeUs = timeUs;
    }

    public void stop ()
    {
        running = false;
        if (worker != null) worker.removeCallbacksAndMessages(null);
    }

    @Override
    public void release ()
    {
        stop();
        releaseEncoder();
        if (workerThread != null)
        {
            workerThread.quitSafely();
            workerThread = null;
        }
    }

    @Override
    public boolean isAudio ()
    {
        return false;
    }

    public boolean flush ()
    {
        return false;
    }

    public boolean loadBitmap ()
    {
        return true;
    }

    public boolean prepareEncoder ()
    {
        return true;
    }

    public void handleMessage (Message msg)
    {
    }

    public boolean hasMoreFrames ()
    {
        return false;
    }

    /** Ends a run still going, then starts a new one. */
    public boolean reset ()
    {
        cleanup();
        running = true;
        return true;
    }

    public void releaseEncoder ()
    {
    }

    public void submit (int arg1, int arg2, Object obj)
    {
        worker.obtainMessage(0, arg1, arg2, obj).sendToTarget();
    }

    /** Ends the current run: the stage's end is told and the processor's track ends. */
    public void cleanup ()
    {
        if (!running) return;
        running = false;
        notifyEnd();
        if (processor != null) processor.signalEos();
    }

    public boolean reportError (Exception e)
    {
        return notifyError(e);
    }

    public boolean queueFrame (EncodedFrame frame, boolean raw)
    {
        return deliverBuffer(frame, raw);
    }

    public boolean setFormat (MediaFormat format)
    {
        return deliverFormat(format);
    }
}
