/*
 * Draws its input with the base shaders into either the whole view or a center-crop rectangle
 * chosen by scaleType, then restores the full-view viewport. Each view size change reruns
 * updateCropRect.
 */
package app.gpu.filter;

import android.graphics.Rect;
import android.opengl.GLES20;
import com.visual.media.gpu.ShaderSource;
import app.util.CropMode;
import support.gl.BitmapUtils;

public class CropFilter extends Filter {
    /**
     * Null until updateCropRect runs in CROP mode with all four sizes non-zero.
     */
    public Rect cropRect;
    public int viewWidth;
    public int viewHeight;
    public int frameWidth;
    public int frameHeight;
    public ScaleType scaleType = ScaleType.RATIO;

    @Override
    public void loadProgram() {
        loadShaders(ShaderSource.base_vert, ShaderSource.base_frag);
    }

    @Override
    public void onSizeChanged(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        updateCropRect();
    }

    @Override
    public String getFilterName() {
        return CropFilter.class.getName();
    }

    @Override
    public void drawFrame() {
        switch (scaleType) {
            case CROP: {
                // With no rectangle yet, the current viewport is left as is.
                if (cropRect != null) {
                    GLES20.glViewport(cropRect.left, cropRect.top,
                            cropRect.width(), cropRect.height());
                }
                break;
            }
            case RATIO: {
                GLES20.glViewport(0, 0, viewWidth, viewHeight);
                break;
            }
        }

        super.drawFrame();

        // Restored so later draws are not confined to the crop rectangle.
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
    }

    /**
     * Keeps the previous rectangle in RATIO mode or while any size is zero.
     */
    public final void updateCropRect() {
        if (scaleType == ScaleType.CROP && frameWidth != 0 && frameHeight != 0
                && viewWidth != 0 && viewHeight != 0) {
            cropRect = BitmapUtils.calculateCropRect(viewWidth, viewHeight,
                    frameWidth, frameHeight, CropMode.CENTER_CROP);
        }
    }
}
