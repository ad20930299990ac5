/*
 * Turns one still image into a video clip by drawing it again and again into an encoder input.
 * loadBitmap must run first, because prepareEncoder reads the bitmap's size. prepareEncoder then
 * builds the encoding session, an EGL surface on its input and an OverlayRenderer that holds the
 * text, effect, watermark and overlay. Each message to handleMessage draws the bitmap onto the
 * overlay renderer's surface, stamps it with a time from adjustTimestamp and signals the encoder,
 * until the clip length is covered. Encoder callbacks reach a ProcessorEncoderListener on a
 * dedicated HandlerThread, and releaseEncoder and releaseResources free the GL objects, the thread
 * and the bitmaps.
 */
package app.video.encode;

import support.gl.BitmapUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;

import app.edit.export.TranscodeSession;
import app.edit.export.effect.EffectFilter;
import app.edit.export.output.OutputListener;
import app.render.source.BitmapSource;
import app.edit.export.text.TextOverlay;
import app.edit.export.watermark.WatermarkFilter;
import app.codec.MediaEncoder;
import app.gl.EglSurface;
import app.util.Size;

import java.util.List;

public class BitmapVideoEncoder extends VideoProcessor
{
    public VideoProcessor.ProcessorConfig  config;
    public EffectFilter effectFilter;
    public TextOverlay      textOverlay;
    public WatermarkFilter  watermark;
    /**
     * When true, releaseResources does not recycle a bitmap that loadBitmap decoded.
     */
    public boolean                keepBitmap  = false;

    public EglSurface  renderer;
    public OverlayRenderer editRenderer;
    public Surface         surface;

    public long durationUs;
    public int  frameRate;

    public TranscodeSession videoEncoder;
    public HandlerThread encoderThread;

    public    OutputListener outputListener;
    public Bitmap bitmap;

    public long    timeOffsetUs = 0;
    /**
     * A value of -1 means no frame time has been seen yet, so the first adjustTimestamp call adds
     * nothing to timeOffsetUs.
     */
    public long    lastTimeUs   = -1;
    public MediaEncoder.EncoderCallback encoderListener    = new ProcessorEncoderListener(this);

    /**
     * Ignored while running. Otherwise it sets the base that adjustTimestamp adds elapsed time to,
     * and it passes the same time to the effect filter.
     */
    public synchronized void setPresentationTime (long timeUs)
    {
        if(running)return;
        if (effectFilter != null)
        {
            effectFilter.timeUs = timeUs;
        }
        timeOffsetUs = timeUs;
    }

    @Override
    public boolean flush ()
    {
        // Returns false when prepareEncoder has not created a session.
        if (videoEncoder != null)
        {
            videoEncoder.signalEndOfStream(0);
            submit(0, 0, null);
            return true;
        }
        return false;
    }

    @Override
    public boolean loadBitmap ()
    {
        // A Bitmap source is used as given, a String is read as a file path, an Integer as a
        // resource id, and a BitmapSource is asked to load. Any other type leaves bitmap as it
        // was, so the call fails unless a bitmap is already held.
        if (config == null || config.source == null) return false;
        if (config.source instanceof Bitmap)
        {
            bitmap = (Bitmap) config.source;
        }
        else if (config.source instanceof String)
        {
            bitmap = BitmapUtils.decodeSampledBitmap((String) config.source, config.width * config.height, 0, 0);
        }
        else if (config.source instanceof Integer)
        {
            int resId = (Integer) config.source;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The sample size is chosen against width*height pixels, so a large resource is
            // decoded at a reduced size.
            options.inSampleSize = BitmapUtils.computeSampleSize(BitmapUtils.decodeBounds(resId), -1, config.width * config.height);
            bitmap = BitmapFactory.decodeResource(BitmapUtils.context.getResources(), resId, options);
        }
        else if (config.source instanceof BitmapSource)
        {
            bitmap = ((BitmapSource) config.source).load (null);
        }
        if (bitmap == null) return false;
        cleanup ();
        // A negative start is clamped to 0.
        config.startUs = Math.max (config.startUs, 0);
        return true;
    }

    @Override
    public boolean prepareEncoder ()
    {
        durationUs = config.endUs - config.startUs;
        // A range that is empty or reversed falls back to 3,000,000 µs. For example, start
        // 1,000,000 and end 500,000 give -500,000, so the duration becomes 3 s.
        durationUs = (durationUs <= 0) ? 3000000 : durationUs;

        config.startUs = Math.max (config.startUs, 0);
        // A negative end becomes the duration; any other end is capped at it. For example, start
        // 2,000,000 and end 10,000,000 give a duration of 8,000,000 µs, and endUs is also lowered
        // to 8,000,000.
        config.endUs = config.endUs < 0 ? durationUs : Math.min (durationUs, config.endUs);

        frameRate = config.frameRate;
        // A frame rate of 0 or less defaults to 25 fps, which also keeps the division in
        // handleMessage away from zero.
        frameRate = frameRate > 0 ? frameRate : 25;

        videoEncoder = new TranscodeSession (config.width, config.height, config
                                          .bitRate, frameRate, config
                                          .keyFrameInterval,
                                          config.colorFormat);
        // Each prepare starts a new thread, and encoder callbacks run on it; releaseEncoder quits it.
        encoderThread = new HandlerThread ("VideoProcessorEnc");
        encoderThread.start ();
        videoEncoder.setCallback (encoderListener, new Handler (encoderThread.getLooper ()));

        try
        {
            if (videoEncoder.prepare ())
            {
                renderer = new EglSurface (videoEncoder.inputSurface);
                renderer.prepare ();

                // scale the bitmap down when it exceeds the maximum size
                Bitmap bmp = bitmap;
                int maxSize = BitmapUtils.maxTextureSize ();
                if (maxSize > 0 && (bmp.getWidth () > maxSize || bmp.getHeight () > maxSize))
                {
                    Matrix matrix = new Matrix ();
                    // The longer side decides the scale. With maxSize 4096, an 8192x2048 bitmap
                    // gets scale 0.5 and becomes 4096x1024.
                    float scale = ((float)maxSize) / Math.max(bmp.getWidth (), bmp.getHeight ());
                    matrix.postScale (scale, scale);
                    bmp = Bitmap.createBitmap (bmp, 0, 0, bmp.getWidth (), bmp.getHeight (), matrix, false);
                }
                bitmap = bmp;
                Size size = videoEncoder.getOutputSize();

                // The renderer is sized to the encoder's output size and the bitmap's size after
                // scaling. Its surface is what handleMessage draws into.
                editRenderer = new OverlayRenderer (size.width, size.height, bmp.getWidth (), bmp.getHeight ());
                editRenderer.apply (outputListener);
                editRenderer.apply (textOverlay);
                editRenderer.apply (effectFilter);
                editRenderer.apply (watermark);
                editRenderer.rotation = config.rotation;
                editRenderer.prepare ();
                editRenderer.apply(config.overlay);
                editRenderer.setOffset (config.overlayX, config.overlayY);
                surface = editRenderer.surface;
                return true;
            }
        }
        catch (Exception ex)
        {
            // On any failure the exception is printed and false is returned.
            ex.printStackTrace ();
        }
        return false;
    }

    /**
     * Watermark bitmaps are recycled. The source bitmap is recycled only when it was decoded here
     * rather than passed in as a Bitmap, and keepBitmap is false.
     */
    public void releaseResources ()
    {
        cleanup ();
        if (config != null)
        {
            if (config.watermarkImage != null)
            {
                if (config.watermarkImage.bitmap instanceof Bitmap)
                {
                    ((Bitmap) config.watermarkImage.bitmap).recycle ();
                    config.watermarkImage.bitmap = null;
                }
            }
        }
        if (watermark != null)
        {
            if (watermark.image != null)
            {
                watermark.image.bitmap = null;
            }
        }
        if (!(config.source instanceof Bitmap) && !keepBitmap)
        {
            if (bitmap != null && !bitmap.isRecycled ()) bitmap.recycle ();
        }
        bitmap = null;
        if (textOverlay != null)
        {
            if (textOverlay.items != null)
            {
                textOverlay.items.clear ();
            }
        }
    }

    public BitmapVideoEncoder (String path, VideoProcessor.ProcessorConfig config, OutputListener listener)
    {
        this.config = config;
        outputListener = listener;
        // Text, watermark and effect filters are created only when the config supplies them, so
        // these fields may stay null.
        if (config.text != null)
        {
            textOverlay = new TextOverlay (config.text);
            textOverlay.setStyle(config.text.style);
        }
        if (config.watermarkImage != null)
        {
            watermark = new WatermarkFilter (config.watermarkImage);
        }
        List effects = config.effects;
        if (effects != null && !effects.isEmpty())
        {
            effectFilter = new EffectFilter (config.effects);
        }
    }

    @Override
    public void handleMessage (Message msg)
    {
        // A message whose arg1 is 1 counts as end of stream, and no frames are drawn.
        boolean eos = (msg.arg1 == 1);
        long timeUs = 0;
        // Integer microseconds per frame: 25 fps gives 40,000, and 30 fps gives 33,333.
        long frameInterval = 1000000 / frameRate;
        while (!eos)
        {
            try
            {
                long adjustedTime = adjustTimestamp (timeUs);
                if (editRenderer != null && renderer != null)
                {
                    // draw the still bitmap as the next frame
                    Canvas canvas = surface.lockCanvas (null);
                    canvas.drawColor (Color.BLACK);
                    canvas.drawBitmap (bitmap, 0, 0, null);
                    surface.unlockCanvasAndPost(canvas);
                    editRenderer.setTime(-1);
                    editRenderer.setFrameTime(adjustedTime);
                    // The frame time is in microseconds; multiplying by 1000 gives the nanoseconds
                    // passed to the EGL surface.
                    renderer.setPresentationTime (adjustedTime * 1000);
                    renderer.swapBuffers ();
                    videoEncoder.signalFrame();
                    timeUs += frameInterval;

                    // Frames continue while timeUs is at or below the duration, so the frame at
                    // exactly durationUs is drawn. A 3 s clip at 25 fps yields frames at 0,
                    // 40,000, ... 3,000,000, which is 76 frames.
                    eos = timeUs > durationUs;
                }
                else
                {
                    // Nothing to draw into (the encoder failed to prepare or was released).
                    break;
                }
            }
            catch (Exception e)
            {
                reportError(e);
                break;
            }
        }

        // Runs after the loop however it ended, including after a break or an error.
        videoEncoder.finish();
    }

    @Override
    public boolean hasMoreFrames ()
    {
        return false;
    }

    /**
     * Adds the step between successive non-decreasing times to timeOffsetUs. A time below
     * lastTimeUs returns the current offset unchanged. For example, with an offset of 1,000,000,
     * calls with 0 and then 40,000 return 1,000,000 and then 1,040,000.
     */
    public final synchronized long adjustTimestamp (long time)
    {
        if (time >= lastTimeUs)
        {
            if (lastTimeUs >= 0)
            {
                this.timeOffsetUs += time - lastTimeUs;
            }
            lastTimeUs = time;
        }
        return timeOffsetUs;
    }

    @Override
    public boolean reset ()
    {
        cleanup ();
        return super.reset ();
    }

    @Override
    public void releaseEncoder ()
    {
        if (this.videoEncoder != null)
        {
            // The session is cancelled but stays referenced in videoEncoder.
            videoEncoder.cancel ();
        }
        if (this.renderer != null)
        {
            renderer.release ();
            renderer = null;
        }
        if (this.editRenderer != null)
        {
            editRenderer.release ();
            editRenderer = null;
        }
        if (encoderThread != null)
        {
            // quitSafely lets messages already due finish before the looper stops.
            encoderThread.quitSafely ();
            encoderThread = null;
        }
    }
}
