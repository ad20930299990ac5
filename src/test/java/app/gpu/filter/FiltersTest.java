/*
 * Tests of the GPU filter classes run under Robolectric: a filter group that chains filters
 * through offscreen textures, routing of touch gestures to scale-and-move filters, centre
 * cropping, and the choice of shaders. The RecordingGLES20 shadow makes glGetError return a static
 * value that a test can set, and it records every source passed to glShaderSource. With these, a
 * test can force a GL failure and can check which shaders a filter compiled. The error is reset to
 * 0 after each test, while the source list is cleared only by the test that reads it. The touch
 * and pinch helpers build multi-pointer MotionEvents wrapped in TouchEvent.
 */
package app.gpu.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.MotionEvent;
import com.visual.media.gpu.ShaderSource;
import com.visual.media.gpu.render.effect.MosaicType;
import com.visual.media.gpu.render.filter.mode.RenderMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FiltersTest.RecordingGLES20.class)
public class FiltersTest {

    /** Robolectric's GLES20 plus a settable glGetError and a record of shader sources. */
    @Implements(GLES20.class)
    public static class RecordingGLES20 extends ShadowGLES20 {
        /**
         * The field is static, so it affects every GLES20 call in the run until clearGlError
         * resets it after the test.
         */
        static int error;
        /**
         * This list keeps growing across tests, so any test that inspects it clears it first.
         */
        static List<String> sources = new ArrayList<>();

        @Implementation
        protected static int glGetError() {
            return error;
        }

        @Implementation
        protected static void glShaderSource(int shader, String source) {
            // Appending keeps the order of the calls, which the shader test relies on: the vertex
            // source lands at index 0 and the fragment source at index 1.
            sources.add(source);
        }
    }

    @After
    public void clearGlError() {
        RecordingGLES20.error = 0;
    }

    private static TouchEvent touch(int action, float... xy) {
        // Values are read as x,y pairs, so an odd trailing value is dropped, and pointer i gets id
        // i.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time and event time are 0, x and y precision are 1, and the meta state, button
        // state, device, edge flags, source and flags are all 0.
        return new TouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Two fingers on a horizontal line through the view centre, span apart, moved by dx. */
    private static TouchEvent pinch(int action, float span, float dx) {
        // For example, span 200 and dx 0 put the fingers at x 440 and 640 on y 960. Changing span
        // changes the finger distance, and dx moves only their midpoint.
        return touch(action, 540 + dx - span / 2, 960, 540 + dx + span / 2, 960);
    }

    /**
     * ACTION_POINTER_DOWN with pointer index 1 packed into the action: the second finger lands
     * while the first is still down.
     */
    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN
            | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    @Test
    public void groupOfThreePingPongsOffscreenAndDrawsOnScreen() {
        CropFilter crop = new CropFilter();
        MosaicFilter mosaic = new MosaicFilter(MosaicType.HEXAGON);
        PassthroughFilter pass = new PassthroughFilter();
        FilterGroup group = new FilterGroup();
        group.filters.addAll(Arrays.asList(crop, mosaic, pass));
        group.inputTexture = 42;
        group.setViewSize(1080, 1920);
        assertTrue(crop.initialized && mosaic.initialized && pass.initialized);
        // The view's width over its height, 1080 / 1920, reaches the mosaic filter through
        // setViewSize.
        assertEquals(0.5625f, mosaic.ratio, 1e-6f);

        // later PARAM filters need the offscreen chain
        assertEquals(RenderMode.PARAM, group.render(null));
        // The first filter reads the group's input texture, and each later filter reads the
        // texture the previous one wrote. Crop writes textureIds[0], mosaic writes textureIds[1],
        // and pass writes textureIds[0] again, which is why that texture is the output.
        assertEquals(42, crop.inputTexture);
        assertEquals(group.textureIds[0], mosaic.inputTexture);
        assertEquals(group.textureIds[1], pass.inputTexture);
        assertNotEquals(group.textureIds[0], group.textureIds[1]);
        assertEquals(group.textureIds[0], group.getOutputTexture());
        // In PARAM mode even the last filter draws into a texture rather than the screen.
        assertTrue(pass.renderToTexture);

        // OVERLAY mode sends every filter straight to the screen, and the mode passed in is
        // returned.
        assertEquals(RenderMode.OVERLAY, group.render(RenderMode.OVERLAY));
        assertFalse(crop.renderToTexture || mosaic.renderToTexture || pass.renderToTexture);

        // a new scheduler reloads the built programs on the next draw, which it asks for
        int[] redraws = new int[1];
        group.setScheduler(new Scheduler() {
            public void post(Runnable runnable) {
            }

            public void requestRedraw() {
                redraws[0]++;
            }
        });
        // One redraw request is made per filter, and each filter is left uninitialized until the
        // next render.
        assertEquals(3, redraws[0]);
        assertFalse(mosaic.initialized);
        int oldProgram = mosaic.program;
        group.render(null);
        assertTrue(mosaic.initialized);
        // Rendering again rebuilds the mosaic program under a new id.
        assertNotEquals(oldProgram, mosaic.program);

        group.removeFilter(pass);
        assertTrue(pass.released);
        assertEquals(Arrays.asList(crop, mosaic), group.filters);
        // Removing a filter releases it and asks for one more redraw, so the count goes from 3 to
        // 4.
        assertEquals(4, redraws[0]);

        group.release();
        assertNull(group.render(null));
    }

    @Test
    public void groupRendersNothingWithoutSizeAndDisablesItselfWhenNoFramebuffer() {
        FilterGroup group = new FilterGroup();
        group.filters.add(new PassthroughFilter());
        group.inputTexture = 7;
        // An input texture alone is not enough: until a size is set, render returns null.
        assertNull(group.render(null));

        List<String> errors = new ArrayList<>();
        group.errorListener = errors::add;
        group.setSize(720, 1280);
        // 0x505 in the expected message is GL_OUT_OF_MEMORY. Framebuffer creation sees the error
        // and throws, and the group reports it through errorListener as the step name followed by
        // the exception.
        RecordingGLES20.error = GLES20.GL_OUT_OF_MEMORY;
        group.render(RenderMode.PARAM);
        assertTrue(group.disabled);
        assertEquals(Arrays.asList("createFrameBuffer java.lang.RuntimeException: "
                + "before create framebuffer: glError 0x505"), errors);
        // Once disabled, the group neither draws nor accepts touches.
        assertNull(group.render(null));
        assertFalse(group.dispatchEvent(pinch(MotionEvent.ACTION_MOVE, 300, 0)));
    }

    @Test
    public void topmostFilterTakingAGestureKeepsItUntilTheNextDown() {
        ScaleMoveFilter below = new ScaleMoveFilter();
        ScaleMoveFilter top = new ScaleMoveFilter();
        FilterGroup group = new FilterGroup();
        group.filters.addAll(Arrays.asList(below, top));
        group.setViewSize(1080, 1920);
        // A scale-and-move filter ignores gestures while its content size is unset, as the pinch
        // test below shows.
        for (ScaleMoveFilter f : Arrays.asList(below, top)) {
            f.contentWidth = 1080;
            f.contentHeight = 1920;
        }

        // A single finger is not a gesture yet, so no filter claims it.
        assertFalse(group.dispatchEvent(touch(MotionEvent.ACTION_DOWN, 440, 960)));
        // The last filter in the list, which is drawn on top, claims the two-finger gesture.
        assertTrue(group.dispatchEvent(pinch(SECOND_DOWN, 200, 0)));
        assertSame(top, group.touchFilter);
        assertTrue(group.dispatchEvent(pinch(MotionEvent.ACTION_MOVE, 280, 0)));
        // an event the owner refuses stays with it
        assertFalse(group.dispatchEvent(pinch(MotionEvent.ACTION_POINTER_UP, 280, 0)));
        assertSame(top, group.touchFilter);
        // The span grew from 200 to 280 (x1.4), which gives a scale of 1.2, the same ratio the
        // pinch test notes. The filter below never saw the gesture.
        assertEquals(1.2f, top.scale, 1e-4f);
        assertEquals(1f, below.scale, 0f);

        group.dispatchEvent(touch(MotionEvent.ACTION_DOWN, 440, 960));
        // A fresh ACTION_DOWN clears the owner so that the next gesture is routed anew.
        assertNull(group.touchFilter);
    }

    @Test
    public void pinchZoomsUpToTwiceAndPansWithinTheOverflow() {
        ScaleMoveFilter zoom = new ScaleMoveFilter();
        zoom.init();
        zoom.setSize(1080, 1920);
        assertFalse(zoom.onTouch(pinch(SECOND_DOWN, 200, 0)));
        zoom.contentWidth = 1080;
        zoom.contentHeight = 1920;
        // Before the second finger arrives, a one-finger move is refused and nothing is zoomed.
        assertFalse(zoom.onTouch(touch(MotionEvent.ACTION_MOVE, 440, 960)));
        assertFalse(zoom.isActive());

        assertTrue(zoom.onTouch(pinch(SECOND_DOWN, 200, 0)));
        float span = 200;
        for (int i = 0; i < 4; i++) {
            span *= 1.4f;  // each step counts as x1.2
            zoom.onTouch(pinch(MotionEvent.ACTION_MOVE, span, 0));
        }
        // Four x1.2 steps would give about 2.07, which is capped at 2.
        assertEquals(2f, zoom.scale, 0f);
        zoom.onTouch(pinch(MotionEvent.ACTION_MOVE, span, 400));
        // A 400 px move of the midpoint gives offsetX 200.
        assertEquals(200f, zoom.offsetX, 1e-3f);
        zoom.onTouch(pinch(MotionEvent.ACTION_MOVE, span, 2400));
        // At scale 2 the content is 2160 px wide in a 1080 px view, so it overflows by 1080 px and
        // can pan at most 540 px. A 2400 px move is therefore clamped to 540. offsetY stays 0
        // because the fingers move only horizontally.
        assertEquals(540f, zoom.offsetX, 1e-3f);
        assertEquals(0f, zoom.offsetY, 0f);

        assertEquals(new Rect(0, 0, 1080, 1920), zoom.drawRect);
        // Shifting the doubled content right by its full 540 px overflow puts its left edge at the
        // view's left edge.
        assertEquals(0f, zoom.contentRect.left, 1e-3f);
        assertEquals(2160f, zoom.contentRect.width(), 1e-3f);
        PointF p = new PointF(0.5f, 0.5f);
        zoom.normalizePoint(p);
        // View x 0.5 is 540 px, which is 540 / 2160 = 0.25 of the content. For y, view 960 px maps
        // to (960 + 960) / 3840 = 0.5.
        assertEquals(0.25f, p.x, 1e-6f);
        assertEquals(0.5f, p.y, 1e-6f);

        assertTrue(zoom.isActive());
        zoom.onDraw();
        // An active zoom draws through its own framebuffer, whose colour texture is a nonzero id.
        int texture = zoom.textureIds[0];
        assertNotEquals(0, texture);
        // drawn again after destroy + init, it must make a new framebuffer, not bind deleted ids
        zoom.destroy();
        zoom.init();
        zoom.onDraw();
        assertNotEquals(0, zoom.textureIds[0]);
        assertNotEquals(texture, zoom.textureIds[0]);
    }

    @Test
    public void cropFilterCentreCropsAFrameIntoTheView() {
        CropFilter crop = new CropFilter();
        crop.scaleType = ScaleType.CROP;
        crop.init();
        crop.setSize(1080, 1920);
        // CROP fills the 1080x1920 view with the 1920x1080 frame scaled to height 1920. That makes
        // it 3413 px wide, and centring puts its left edge at (1080 - 3413) / 2 ≈ -1166 and its
        // right edge at 2247.
        assertNull(crop.cropRect);  // no frame size yet
        crop.frameWidth = 1920;
        crop.frameHeight = 1080;
        crop.updateCropRect();
        assertEquals(new Rect(-1166, 0, 2247, 1920), crop.cropRect);
        crop.drawFrame();

        // A zero frame height leaves the previous rectangle in place.
        crop.frameHeight = 0;
        crop.updateCropRect();
        assertEquals(new Rect(-1166, 0, 2247, 1920), crop.cropRect);
    }

    @Test
    public void shadersFollowTheMosaicTypeAndTheOesInput() {
        String[] expected = {
                ShaderSource.get(ShaderSource.mosaic_blur_frag),
                ShaderSource.get(ShaderSource.mosaic_hexagon_frag),
                ShaderSource.get(ShaderSource.mosaic_rect_frag),
                ShaderSource.get(ShaderSource.mosaic_rect_frag)};
        // A null mosaic type falls back to the RECT fragment shader.
        Filter[] filters = {new MosaicFilter(MosaicType.BLUR), new MosaicFilter(MosaicType.HEXAGON),
                new MosaicFilter(MosaicType.RECT), new MosaicFilter(null)};
        for (int i = 0; i < filters.length; i++) {
            RecordingGLES20.sources.clear();
            filters[i].init();
            // Each init compiles the shared base vertex shader and then its own fragment shader.
            assertEquals(Arrays.asList(ShaderSource.get(ShaderSource.base_vert), expected[i]),
                    RecordingGLES20.sources);
        }
        assertTrue(expected[1].contains("uniform float uRatio;"));

        OesFilter oes = new OesFilter();
        RecordingGLES20.sources.clear();
        oes.init();
        // The OES filter samples an external texture, so its fragment shader, the second source
        // recorded, declares samplerExternalOES.
        assertEquals(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oes.textureTarget);
        assertTrue(RecordingGLES20.sources.get(1).contains("samplerExternalOES"));
    }
}
