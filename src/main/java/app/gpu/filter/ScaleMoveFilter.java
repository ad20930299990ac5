/*
 * Provides two-finger pinch zoom between 1x and 2x with panning, and renders the zoomed content
 * into its own framebuffer. onTouch updates scale and the offsets, then updateMatrix derives two
 * rectangles. drawRect is the centered part of the view the content covers, and contentRect is the
 * scaled content placed relative to it. onDraw sizes the framebuffer to drawRect and draws with
 * contentRect as the viewport. The filter is active only while zoomed, so FilterGroup skips it at
 * 1x, and a view size change resets the zoom.
 */
package app.gpu.filter;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import com.visual.media.gpu.ShaderSource;
import support.gl.BitmapUtils;

public class ScaleMoveFilter extends Filter {
    public ScaleListener scaleListener;

    public int viewWidth;
    public int viewHeight;
    public int contentWidth;
    public int contentHeight;
    /**
     * Pan from the centered position in view pixels, clamped on each axis to half the scaled
     * content's overflow.
     */
    public float offsetX;
    public float offsetY;
    public float scale;
    /**
     * Finger distance at the last applied scale step; the base for the next ratio.
     */
    public float lastSpan;
    public PointF focus;
    /**
     * After updateMatrix, the scaled content's bounds relative to drawRect, used as the draw
     * viewport.
     */
    public RectF contentRect = new RectF();
    public Rect drawRect = new Rect();
    public float normalizedX;
    public float normalizedY;
    public Matrix scaleMatrix = new Matrix();

    public int[] framebufferIds = new int[1];
    public int[] textureIds = new int[1];
    /**
     * Size the framebuffer was built at; a mismatch with drawRect triggers a rebuild.
     */
    public int lastDrawWidth = 0;
    public int lastDrawHeight = 0;

    public ScaleMoveFilter() {
        focus = new PointF();
        scale = 1f;
    }

    @Override
    public void loadProgram() {
        loadShaders(ShaderSource.base_vert, ShaderSource.base_frag);
        setRenderToTexture(true);
    }

    @Override
    public void onSizeChanged(int width, int height) {
        // Only a real change resets the zoom, so repeated same-size calls keep it.
        if (viewWidth != width || viewHeight != height) {
            viewWidth = width;
            viewHeight = height;
            resetTransform();
        }
    }

    @Override
    public boolean isActive() {
        // Since scale is clamped to [1, 2], this means zoomed in.
        return !released && scale != 1;
    }

    @Override
    public boolean onTouch(TouchEvent e) {
        if (released) {
            return false;
        }

        if (contentWidth == 0 || contentHeight == 0) {
            return false;
        }
        if (e.pointerCount < 2) {
            return false;
        }

        boolean handled = true;
        switch (e.action) {
            case android.view.MotionEvent.ACTION_POINTER_DOWN: {
                if (e.pointerCount > 1) {
                    lastSpan = pointerDistance(e);
                    focus.x = (e.xs[0] + e.xs[1]) / 2;
                    focus.y = (e.ys[0] + e.ys[1]) / 2;

                    if (scaleListener != null) {
                        scaleListener.onScaleStart();
                    }
                }
                break;
            }
            case android.view.MotionEvent.ACTION_MOVE: {
                if (e.pointerCount <= 1) {
                    break;
                }
                float span = pointerDistance(e);

                // scale is kept between 1 and 2, with damped steps
                if (span > lastSpan && scale < 2f || span < lastSpan && scale > 1f) {
                    float scaleFactor = span / lastSpan;
                    if (scaleFactor > 1) {
                        // The step is halved, as when shrinking. A ratio of 1.4 gives 1.2, and 2.5
                        // gives 1.75.
                        scaleFactor = (scaleFactor - 1) / 2 + 1;
                    } else if (scaleFactor < 1) {
                        // Shrink steps are halved too: a ratio of 0.6 gives 0.8.
                        scaleFactor = 1 - (1 - scaleFactor) / 2;
                    }

                    // Steps under 1% leave lastSpan unchanged, so small motions add up until they
                    // cross the threshold.
                    if (Math.abs(1 - scaleFactor) > 0.01) {
                        float preScale = scale;
                        scale *= scaleFactor;
                        if (scale > 2f) {
                            scale = 2f;
                        } else if (scale < 1f) {
                            scale = 1f;
                        }

                        // The offset is dropped when the content did not overflow before this
                        // step; otherwise it grows with the scale change. E.g. offsetX 50 going
                        // from 1.5x to 1.8x gives 50 - 50 * (-0.3) = 65.
                        if (contentWidth * preScale < viewWidth) {
                            offsetX = 0;
                        } else {
                            offsetX -= offsetX * (preScale - scale);
                        }

                        if (contentHeight * preScale < viewHeight) {
                            offsetY = 0;
                        } else {
                            offsetY -= offsetY * (preScale - scale);
                        }

                        lastSpan = span;
                        updateMatrix();
                    }
                }

                // move the content while zoomed, clamped to its overflow
                if (scale != 1) {
                    float focusX = (e.xs[0] + e.xs[1]) / 2;
                    float focusY = (e.ys[0] + e.ys[1]) / 2;
                    // Midpoint movement since the last event, divided by scale: 30 px at 1.5x pans
                    // 20 px.
                    float panX = focusX - focus.x;
                    float panY = focusY - focus.y;
                    panX /= scale;
                    panY /= scale;
                    float scaleWidth = contentWidth * scale;
                    float scaleHeight = contentHeight * scale;
                    float diffW;
                    float diffH;
                    // E.g. content 1000 wide at 1.5x in a 1200-wide view overflows by 300, so
                    // offsetX is kept in [-150, 150].
                    if (scaleWidth > viewWidth) {
                        diffW = (scaleWidth - viewWidth) / 2;
                        offsetX += panX;
                        if (offsetX > diffW) {
                            offsetX = diffW;
                        } else if (offsetX < -diffW) {
                            offsetX = -diffW;
                        }

                        updateMatrix();
                    }

                    if (scaleHeight > viewHeight) {
                        diffH = (scaleHeight - viewHeight) / 2;
                        offsetY += panY;
                        if (offsetY > diffH) {
                            offsetY = diffH;
                        } else if (offsetY < -diffH) {
                            offsetY = -diffH;
                        }

                        updateMatrix();
                    }
                }

                // Updated on every move, even without a scale step, so each pan uses the delta
                // since the previous event.
                focus.x = (e.xs[0] + e.xs[1]) / 2;
                focus.y = (e.ys[0] + e.ys[1]) / 2;
                break;
            }
            default: {
                handled = false;
            }
        }
        return handled;
    }

    public void normalizePoint(PointF p) {
        // Maps p from fractions of drawRect to fractions of contentRect. E.g. drawRect 800 wide
        // with contentRect left -200 and width 1200: x 0 gives 200 / 1200, about 0.17.
        normalizedX = p.x * drawRect.width() - contentRect.left;
        normalizedY = p.y * drawRect.height() - contentRect.top;
        p.x = normalizedX / contentRect.width();
        p.y = normalizedY / contentRect.height();
    }

    @Override
    public void onDraw() {
        if (!isActive() || drawRect.width() <= 0 || drawRect.height() <= 0) {
            return;
        }
        if (contentRect.width() <= 0 || contentRect.height() <= 0) {
            return;
        }
        // draw to texture
        if (lastDrawWidth != drawRect.width() || lastDrawHeight != drawRect.height()) {
            try {
                BitmapUtils.createFramebuffer(framebufferIds, textureIds,
                        drawRect.width(), drawRect.height());
            } catch (Exception e) {
                logError("ScaleAndMoveFilter:draw()", e);
                return;
            }
            lastDrawWidth = drawRect.width();
            lastDrawHeight = drawRect.height();
        }

        BitmapUtils.bindFramebuffer(framebufferIds[0], textureIds[0]);
        // contentRect can start at negative coordinates and exceed the framebuffer, so only the
        // part within drawRect's size lands in the texture.
        GLES20.glViewport((int) contentRect.left, (int) contentRect.top,
                (int) contentRect.width(), (int) contentRect.height());
        super.onDraw();
        BitmapUtils.unbindFramebuffer();
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
    }

    @Override
    public void releaseBuffers() {
        BitmapUtils.releaseFramebuffer(framebufferIds[0], textureIds[0], -1);
        // The next draw makes a new framebuffer instead of binding the deleted ids.
        framebufferIds[0] = 0;
        textureIds[0] = 0;
        lastDrawWidth = 0;
        lastDrawHeight = 0;
    }

    @Override
    public String getFilterName() {
        return ScaleMoveFilter.class.getName();
    }

    public final float pointerDistance(TouchEvent e) {
        float deltaX = e.xs[0] - e.xs[1];
        float deltaY = e.ys[0] - e.ys[1];
        return (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    }

    public final void updateMatrix() {
        if (!hasValidSize()) {
            return;
        }

        contentRect.set(0, 0, contentWidth, contentHeight);
        scaleMatrix.reset();
        // Scaling about the center keeps the content centered: 1000 by 500 at 1.5x maps to 1500 by
        // 750 starting at (-250, -125).
        scaleMatrix.setScale(scale, scale, contentRect.centerX(), contentRect.centerY());
        scaleMatrix.mapRect(contentRect);

        int contentW = (int) contentRect.width();
        int contentH = (int) contentRect.height();
        // Each axis of the drawn area is the scaled content clipped to the view.
        int drawWidth = Math.min(contentW, viewWidth);
        int drawHeight = Math.min(contentH, viewHeight);
        if (drawRect.width() != drawWidth || drawRect.height() != drawHeight) {
            int lowerLeftX = (viewWidth - drawWidth) >> 1;
            int lowerLeftY = (viewHeight - drawHeight) >> 1;
            drawRect.set(lowerLeftX, lowerLeftY,
                    lowerLeftX + drawWidth, lowerLeftY + drawHeight);
        }

        // Re-centers contentRect over drawRect, then shifts it by the pan: 1500-wide content over
        // a 1200-wide draw area starts at -150 before offsetX.
        contentRect.left = -(contentRect.width() - drawWidth) / 2;
        contentRect.top = -(contentRect.height() - drawHeight) / 2;
        contentRect.right = contentRect.left + contentW;
        contentRect.bottom = contentRect.top + contentH;
        contentRect.offset(offsetX, offsetY);
    }

    public final boolean hasValidSize() {
        return contentWidth != 0 && contentHeight != 0 && viewWidth != 0 && viewHeight != 0;
    }

    public final void resetTransform() {
        scale = 1f;
        offsetX = 0;
        offsetY = 0;
    }

    public interface ScaleListener {
        void onScaleStart();
    }
}
