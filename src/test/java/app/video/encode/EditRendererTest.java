/*
 * Checks where EditRenderer places the buffer on the output as drawRect, for a center crop with
 * and without rotation, and for a normalized crop area that lands on cropRect.
 */
package app.video.encode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Rect;
import android.graphics.RectF;

import app.util.CropMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditRendererTest {

    @Test
    public void rotatedBufferCoversOutput() {
        EditRenderer r = new EditRenderer(1080, 1920, 1920, 1080, false);
        r.scaleMode = CropMode.CENTER_CROP;
        r.updateDrawRect();
        // Center crop scales the 1920x1080 buffer to the 1920 output height, making it 3413 wide,
        // offset by (1080 − 3413) / 2 ≈ −1166; rotated 90°, the buffer is 1080x1920 and fits
        // exactly.
        assertEquals(new Rect(-1166, 0, 2247, 1920), r.drawRect);
        r.rotation = 90;
        r.updateDrawRect();
        assertEquals(new Rect(0, 0, 1080, 1920), r.drawRect);
    }

    @Test
    public void normalizedCropAreaLandsOnCropRect() {
        // flipped: the crop area is a fraction of the buffer, here its middle half
        EditRenderer r = new EditRenderer(400, 400, 800, 600, true);
        r.cropArea = new RectF(0.25f, 0f, 0.75f, 1f);
        r.updateDrawRect();
        assertEquals(new Rect(0, 0, 400, 400), r.cropRect);
        // The half-wide crop spans the 400 output width, so the whole buffer is drawn 800 wide,
        // starting at −200.
        assertEquals(new Rect(-200, 0, 600, 400), r.drawRect);

        r.cropArea = new RectF(0.5f, 0f, 0.5f, 1f); // empty: ignored
        r.updateDrawRect();
        assertNull(r.cropRect);
        assertEquals(new Rect(0, 0, 400, 400), r.drawRect);
    }
}
