/*
 * Runs an ordered list of filters either straight to the screen or through an offscreen
 * framebuffer whose two textures take turns as pass targets. render picks the path. It uses
 * OVERLAY when view and output sizes match and no active filter except the list's first is PARAM,
 * and uses PARAM otherwise. resizeFilters runs before each draw and lazily initializes and sizes
 * filters. A touch goes to the topmost filter that accepts it, and that filter keeps the gesture
 * until the next ACTION_DOWN. A framebuffer failure disables the group and reports to
 * errorListener.
 */
package app.gpu.filter;

import android.graphics.Rect;
import android.opengl.GLES20;
import com.visual.media.gpu.render.filter.mode.RenderMode;
import app.util.Logger;
import support.gl.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class FilterGroup implements FilterNode {
    /**
     * Set after a framebuffer error; while set, the group ignores touches, resizing and rendering,
     * until release clears it.
     */
    public boolean disabled;
    public Scheduler scheduler;
    public int outputWidth;
    public int outputHeight;
    public Rect viewport;
    public int viewWidth;
    public int viewHeight;
    public List<Filter> filters = new ArrayList<>();
    /**
     * Filter that accepted the current gesture; cleared on ACTION_DOWN.
     */
    public Filter touchFilter;
    public Filter activeFilter;
    /**
     * Index of the current pass in drawToTexture; passIndex % 2 picks the target texture, and -1
     * means nothing drawn yet.
     */
    public int passIndex = -1;
    public int[] framebufferIds = new int[1];
    public int[] textureIds = new int[2];
    /**
     * Size the textures were built at; zero forces a rebuild on the next offscreen draw.
     */
    public int texWidth = 0;
    public int texHeight = 0;
    public int inputTexture;
    public ErrorListener errorListener;

    public void onInit() {
    }

    public boolean dispatchEvent(TouchEvent event) {
        if (isDisabled()) {
            return false;
        }

        // A new gesture starts a fresh search for the filter that owns it.
        if (event.action == android.view.MotionEvent.ACTION_DOWN) {
            touchFilter = null;
        }

        if (touchFilter != null) {
            // Once captured, that filter's result is returned even when false; no other filter is
            // tried.
            return touchFilter.onTouch(event);
        }

        // the topmost filter that handles the event keeps it
        for (int i = filters.size() - 1; i >= 0; i--) {
            Filter filter = filters.get(i);
            if (filter.onTouch(event)) {
                touchFilter = filter;
                return true;
            }
        }

        return false;
    }

    public final void resizeFilters(boolean sizeChanged) {
        if (isDisabled()) {
            return;
        }

        int size = filters.size();
        for (int i = 0; i < size; i++) {
            activeFilter = filters.get(i);
            // Uninitialized filters are set up and sized even when sizeChanged is false, so
            // filters added later are ready by the next draw.
            if (!activeFilter.initialized) {
                activeFilter.init();
                activeFilter.setSize(outputWidth, outputHeight);
            } else if (sizeChanged) {
                activeFilter.setSize(outputWidth, outputHeight);
            }
        }
    }

    public void setViewSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        // Output size follows view size here; calling setSize alone can make them differ, which
        // forces PARAM rendering.
        setSize(width, height);
    }

    public void setSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
        resizeFilters(true);
    }

    public RenderMode chooseRenderMode() {
        if (viewWidth != outputWidth || viewHeight != outputHeight) {
            return RenderMode.PARAM;
        }
        int filterIndex = 0;
        for (Filter f : filters) {
            // filterIndex counts every filter, active or not, so only the list's first entry is
            // exempt. E.g. [PARAM, OVERLAY] gives OVERLAY, while [OVERLAY, active PARAM] gives
            // PARAM.
            if (filterIndex != 0 &&
                    f.isActive() &&
                    f.getRenderMode() == RenderMode.PARAM) {
                return RenderMode.PARAM;
            }
            filterIndex++;
        }
        return RenderMode.OVERLAY;
    }

    public RenderMode render(RenderMode mode) {
        // Returns null when nothing would be drawn, so callers can tell no pass ran.
        if (!hasActiveFilter() || outputWidth <= 0 || outputHeight <= 0) {
            return null;
        }
        if (mode == null) {
            mode = chooseRenderMode();
        }
        switch (mode) {
            case PARAM:
                drawToTexture();
                break;
            case OVERLAY:
                drawToScreen();
                break;
        }
        return mode;
    }

    public void drawToTexture() {
        // Textures are rebuilt only when the output size changed since the last build.
        if (texWidth != outputWidth || texHeight != outputHeight) {
            deleteBuffers();
            try {
                BitmapUtils.checkGlError("before create framebuffer");
                GLES20.glGenFramebuffers(1, framebufferIds, 0);
                BitmapUtils.checkGlError("createFrameBuffer: glGenFramebuffers");

                BitmapUtils.createTextures(2, textureIds, 0, GLES20.GL_RGBA, outputWidth, outputHeight);
            } catch (Exception e) {
                String msg = "createFrameBuffer " + e.toString();
                Logger.log("GroupFilter", msg);
                // Once disabled, render returns null, so the allocation is not retried each frame.
                disabled = true;
                if (errorListener != null) {
                    errorListener.onError(msg);
                }
                return;
            }
            // Recorded only after success, so a failure leaves the sizes at zero.
            texWidth = outputWidth;
            texHeight = outputHeight;
        }

        resizeFilters(false);

        GLES20.glViewport(0, 0, outputWidth, outputHeight);

        passIndex = -1;
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferIds[0]);

        // passes alternate between the two textures
        for (Filter f : filters) {
            if (!f.isActive()) {
                continue;
            }

            switch (f.getRenderMode()) {
                case PARAM:
                    // A leading PARAM filter has no source without an input texture, so it is
                    // skipped.
                    if (passIndex == -1 && inputTexture <= 0) {
                        continue;
                    }
                    // Trace: PARAM A reads inputTexture and, with passIndex now 0, writes
                    // textureIds[0]; PARAM B then reads textureIds[0] and writes textureIds[1].
                    int inputTex = passIndex == -1 ? inputTexture : textureIds[passIndex % 2];
                    f.setInputTexture(inputTex);
                    passIndex++;
                    break;
                case OVERLAY:
                    // An OVERLAY filter draws onto the current target without advancing; as the
                    // first pass it claims textureIds[0].
                    if (passIndex == -1) {
                        passIndex = 0;
                    }
                    break;
            }
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, textureIds[passIndex % 2], 0);
            f.setRenderToTexture(true);
            f.onDraw();
        }

        GLES20.glViewport(0, 0, outputWidth, outputHeight);
        BitmapUtils.unbindFramebuffer();
    }

    public int getOutputTexture() {
        // With no filters the input passes through unchanged; otherwise this is the texture the
        // last pass wrote.
        return filters.isEmpty() ? inputTexture : textureIds[passIndex % 2];
    }

    public void drawToScreen() {
        resizeFilters(false);

        Rect viewport = getViewport();
        if (viewport == null) {
            GLES20.glViewport(0, 0, viewWidth, viewHeight);
        } else {
            GLES20.glViewport(viewport.left, viewport.top, viewport.width(), viewport.height());
        }

        int filterIndex = 0;
        for (Filter f : filters) {
            if (!f.isActive()) {
                continue;
            }

            // Here filterIndex counts only active filters. The first active one, if PARAM, reads
            // inputTexture and is skipped when there is none; later filters get no input texture
            // from this method.
            if (filterIndex == 0 && f.getRenderMode() == RenderMode.PARAM) {
                if (inputTexture > 0) {
                    f.setInputTexture(inputTexture);
                    f.setRenderToTexture(false);
                    f.onDraw();
                }
            } else {
                f.setRenderToTexture(false);
                f.onDraw();
            }
            filterIndex++;
        }

        // Restores the full view after a possibly offset viewport.
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
    }

    public boolean hasActiveFilter() {
        if (isDisabled()) {
            return false;
        }
        for (Filter f : filters) {
            if (f.isActive()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasParamFilter() {
        for (Filter filter : filters) {
            if (filter.isActive() && filter.getRenderMode() == RenderMode.PARAM) {
                return true;
            }
        }
        return false;
    }

    public void removeFilter(Filter filter) {
        filter.destroy();
        filters.remove(filter);
        notifyChanged();
    }

    public void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
        for (Filter f : filters) {
            f.scheduler = scheduler;
            // Only filters already initialized are reloaded; the others are set up on their first
            // resize.
            if (f.initialized) {
                f.reload();
            }
        }
    }

    public void notifyChanged() {
        if (scheduler != null) {
            scheduler.requestRedraw();
        }
    }

    /**
     * Reuses one Rect, so callers share the instance, reset to the output size on each call.
     */
    public Rect getViewport() {
        if (viewport == null) {
            viewport = new Rect();
        }
        viewport.set(0, 0, outputWidth, outputHeight);
        return viewport;
    }

    public void release() {
        // Clearing the flag lets the group render again after release.
        disabled = false;
        errorListener = null;
        deleteBuffers();
        for (Filter filter : filters) {
            filter.destroy();
        }
    }

    public final void deleteBuffers() {
        GLES20.glDeleteFramebuffers(1, framebufferIds, 0);
        GLES20.glDeleteTextures(2, textureIds, 0);
        // Zero sizes make the next drawToTexture allocate fresh buffers.
        texWidth = 0;
        texHeight = 0;
    }

    public boolean isDisabled() {
        return disabled;
    }
}
