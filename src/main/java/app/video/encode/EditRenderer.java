/*
 * Places a video buffer of bufferWidth x bufferHeight inside a width x height output. It computes
 * drawRect, where the whole buffer lands, and cropRect, the visible window, from the inherited
 * rotation, cropArea and scaleMode. applyViewport turns those rectangles into GL viewport and
 * scissor calls. drawFrame resets to the full output with no scissor before the optional
 * TextureRenderer draws.
 */
package app.video.encode;

import support.gl.BitmapUtils;

import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;

import app.edit.export.output.render.TextureRenderer;
import app.gl.BaseRenderer;
import app.util.CropMode;
import app.util.Logger;

public class EditRenderer extends BaseRenderer
{
    public TextureRenderer processor;

    public int width;
    public int height;
    public int bufferWidth;
    public int bufferHeight;

    public Boolean       pending;
    public boolean       flipped;
    public Rect          drawRect;
    public Rect          cropRect;
    /**
     * Read as fractions of the buffer when flipped is true, and as values in buffer units
     * otherwise.
     */
    public RectF         cropArea  = null;
    public CropMode scaleMode = CropMode.FIT_XY;

    public EditRenderer (int width, int height, int bufferWidth, int bufferHeight, boolean flipped)
    {
        super(width, height, flipped);
        this.flipped = flipped;
        drawRect = new Rect();
        this.width = width;
        this.height = height;
        this.bufferWidth = bufferWidth;
        this.bufferHeight = bufferHeight;
        // The rectangles are computed before the surface texture, which may be null, gets its
        // default buffer size.
        updateDrawRect();
        if (surfaceTexture != null)
        {
            surfaceTexture.setDefaultBufferSize(bufferWidth, bufferHeight);
        }
    }

    public final void updateDrawRect ()
    {
        // a rotation of 90 or 270 degrees swaps the buffer's width and height
        int rot = (rotation / 90) % 2;
        boolean transpose = rot != 0;
        int w = transpose ? bufferHeight : bufferWidth;
        int h = transpose ? bufferWidth : bufferHeight;
        if (cropArea != null && cropArea.width() > 0 && cropArea.height() > 0)
        {
            RectF area = cropArea;
            if (flipped)
            {
                // scale the crop area by the buffer size
                area = new RectF(cropArea.left * w, cropArea.top * h, cropArea.right * w, cropArea.bottom * h);
            }
            cropRect = BitmapUtils.calculateCropRect(width, height, (int)area.width(), (int)area.height(), scaleMode);
            Logger.log("EditSurface", "video crop rect:" + cropRect.toString());
            // The buffer is scaled so the crop area fills cropRect, then shifted left and up by
            // the crop origin. If calculateCropRect returned (0,0,1280,720) for a 960x540 area at
            // (480,270) of a 1920x1080 buffer, scaleX would be 1.333, drawRect.left would be -640
            // and drawRect.right 1920.
            final float scaleX = (float) cropRect.width() / area.width();
            final float scaleY = (float) cropRect.height() / area.height();
            final Rect rect = drawRect;
            rect.left = (int) (cropRect.left - area.left * scaleX);
            rect.right = (int) (rect.left + w * scaleX);
            rect.top = (int) (cropRect.top - area.top * scaleY);
            rect.bottom = (int) (rect.top + h * scaleY);
        }
        else
        {
            cropRect = null;
            // This branch assigns a new Rect, while the crop branch fills the existing drawRect in
            // place.
            drawRect = BitmapUtils.calculateCropRect(width, height, w, h, scaleMode);
        }
        Logger.log("EditSurface", "video draw rect:" + drawRect.toString());
    }

    @Override
    public void prepare ()
    {
    }

    @Override
    public void release ()
    {
        if (processor != null)
        {
            processor.release();
            processor = null;
        }
    }

    @Override
    public void drawFrame (long time)
    {
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        GLES20.glViewport(0, 0, width, height);
        if (processor != null)
        {
            processor.draw(time);
        }
    }

    @Override
    public void applyViewport (long time)
    {
        // GL viewport origin is bottom-left, so the top edge is flipped
        GLES20.glViewport(drawRect.left, height - drawRect.top - drawRect.height(), drawRect.width(), drawRect.height());
        if (cropRect != null)
        {
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            // The same flip as the viewport applies. With height 720, a rect with top 100 and
            // height 400 gets y = 720 - 100 - 400 = 220.
            GLES20.glScissor(cropRect.left, height - cropRect.top - cropRect.height(), cropRect.width(), cropRect.height());
        }
    }

}
