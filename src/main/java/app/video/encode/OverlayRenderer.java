package app.video.encode;

import android.graphics.Bitmap;
import android.view.Surface;

import app.edit.export.output.OutputListener;
import app.edit.export.output.render.TextureRenderer;

/**
 * The edit surface of an export: the picture drawn into surface is fitted into the output, then
 * the decorations (text, effects, watermark, an overlay bitmap at an offset) are drawn over it.
 * A decoration given as null is left out.
 */
public class OverlayRenderer extends EditRenderer
{
    public Surface surface;
    public OutputListener outputListener;
    public Bitmap overlay;
    public int offsetX;
    public int offsetY;
    // Time the decorations are drawn at; -1 follows the frame's time.
    public long decorationTimeUs = -1;

    public OverlayRenderer (int width, int height, int bufferWidth, int bufferHeight)
    {
        super(width, height, bufferWidth, bufferHeight, false);
        processor = new TextureRenderer(width, height);
    }

    public void apply (OutputListener listener)
    {
        outputListener = listener;
    }

    public void apply (TextureRenderer.Layer layer)
    {
        if (layer != null) processor.layers.add(layer);
    }

    public void apply (Bitmap bitmap)
    {
        if (overlay == null && bitmap != null) {
            processor.layers.add((canvas, timeUs) -> canvas.drawBitmap(overlay, offsetX, offsetY, null));
        }
        overlay = bitmap;
    }

    public void setOffset (int x, int y)
    {
        offsetX = x;
        offsetY = y;
    }

    /** Rects for the current rotation, then the GL texture and the surface to draw into. */
    @Override
    public void prepare ()
    {
        updateDrawRect();
        createSurface();
        surfaceTexture.setDefaultBufferSize(bufferWidth, bufferHeight);
        surface = new Surface(surfaceTexture);
    }

    public void setTime (long timeUs)
    {
        decorationTimeUs = timeUs;
    }

    /** Renders the newest picture with the decorations at timeUs into the current EGL surface. */
    public void setFrameTime (long timeUs)
    {
        render(decorationTimeUs < 0 ? timeUs : decorationTimeUs);
    }

    @Override
    public void release ()
    {
        super.release();
        if (surface != null) {
            surface.release();
            surface = null;
        }
        releaseGl();
    }
}
