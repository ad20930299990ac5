/*
 * Exercises each render source by giving it a SourceConfig value and a sample size, calling
 * render, and checking what reaches the GL texture upload. UploadShadow turns GLUtils.texImage2D
 * into a recorder that copies each uploaded bitmap into a static list. Because clearUploads
 * empties that list first, upload(i) reads the i-th upload of the running test. Native graphics
 * mode makes decoding, drawing and getPixel real, so sizes and colors can be asserted. Later tests
 * cover the video and ad frame hand-off, ad timing in AdState and the texture id checks of the
 * base source.
 */
package app.render.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;

import app.render.config.SourceConfig;
import app.render.config.decoration.LayerConfig;
import app.render.config.decoration.TextConfig;
import app.render.state.AdState;
import app.render.state.BitmapPool;
import app.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = UploadShadow.class)
public class RenderSourcesTest {

    @Before
    public void clearUploads() {
        // The upload list is static and outlives each test; clearing it keeps upload(0) pointing
        // at this test's first upload rather than a leftover one.
        UploadShadow.uploads.clear();
    }

    /**
     * T ties the value to the source's own config type, and the same source comes back so a test
     * can render it at once.
     */
    private static <T, S extends BaseSource<T>> S source(S source, T value) {
        source.target = new SourceConfig<>();
        source.target.value = value;
        return source;
    }

    private static Bitmap filled(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    private static Bitmap upload(int i) {
        return UploadShadow.uploads.get(i);
    }

    @Test
    public void callersBitmapIsUploadedAndKept() {
        Bitmap bmp = filled(5, 3, Color.RED);
        // The 100x100 sample is larger than the 5x3 bitmap, yet the upload stays 5 wide: the
        // caller's bitmap is uploaded unscaled and is not recycled afterwards.
        assertTrue(source(new BitmapSource(), bmp).render(1, new Size(100, 100)));
        assertEquals(5, upload(0).getWidth());
        assertFalse(bmp.isRecycled());
    }

    @Test
    public void imageFileIsDecodedDownToTheDecorationSize() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "deco.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            filled(1600, 800, Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FileSource file = source(new FileSource(), png.getPath());
        file.target.relative = true;
        file.target.size = 0.25f;
        file.target.ratio = 2f;
        // An existing file needs no update, and after this check target.updated reads true.
        assertFalse(file.needsUpdate());
        assertTrue(file.target.updated);
        // 320 x 160 x 4 = 204800 pixels at most: 1600x800 is sampled by 4
        assertTrue(file.render(1, new Size(1280, 720)));
        // Sampling by 2 would leave 800x400 = 320000 pixels, over the 204800 limit, so the decode
        // comes out at 400x200.
        assertEquals(400, upload(0).getWidth());
        assertEquals(200, upload(0).getHeight());
        assertEquals(Color.BLUE, upload(0).getPixel(10, 10));

        // A path to a missing file and an empty path both report that an update is needed.
        assertTrue(source(new FileSource(), png.getPath() + ".gone").needsUpdate());
        assertTrue(source(new FileSource(), "").needsUpdate());
    }

    @Test
    public void drawableIsClippedToTheSampleSize() {
        Size drawable = support.gl.BitmapUtils.getDrawableSize(android.R.drawable.ic_delete);
        // The sample width is half the drawable's width while the 1000 height exceeds its height,
        // so only the width is clipped and the upload keeps the full height.
        assertTrue(source(new ResourceSource(), android.R.drawable.ic_delete).render(1, new Size(drawable.width / 2, 1000)));
        assertEquals(drawable.width / 2, upload(0).getWidth());
        assertEquals(drawable.height, upload(0).getHeight());
    }

    @Test
    public void textIsMeasuredAndItsSizeWrittenBack() {
        TextConfig text = new TextConfig();
        text.text = "Hello";
        text.relative = true;
        text.size = 0.05f;
        text.color = Color.WHITE;
        text.hasShadow = true;
        text.shadowRadius = 2;
        TextSource one = source(new TextSource(), text);
        one.target.relative = true;
        // In relative mode the measured text is written back as fractions: size becomes upload
        // width / 1080 and height becomes upload height / 720.
        assertTrue(one.render(1, new Size(1080, 720)));
        assertEquals(upload(0).getWidth() / 1080f, one.target.size, 1e-6f);
        assertEquals(upload(0).getHeight() / 720f, one.target.height, 1e-6f);

        TextConfig two = new TextConfig();
        two.text = "Hello\nworld!!";
        two.size = 54;
        TextSource twoLines = source(new TextSource(), two);
        // With an absolute size the written-back height is the upload height in pixels, and two
        // lines come out taller than the one line above.
        assertTrue(twoLines.render(1, new Size(1080, 720)));
        assertEquals(upload(1).getHeight(), twoLines.target.height, 0f);
        assertTrue(upload(1).getHeight() > upload(0).getHeight());
        // a line with no newline stays one line
        two.text = "Happy birthday";
        // The source reads the same TextConfig object again, so the changed text is what gets
        // drawn.
        assertTrue(twoLines.render(1, new Size(1080, 720)));
        assertEquals(upload(0).getHeight(), upload(2).getHeight());

        two.text = null;
        // Null or empty text makes render return false with no upload, which the final count of
        // three confirms.
        assertFalse(twoLines.render(1, new Size(1080, 720)));
        two.text = "";
        assertFalse(twoLines.render(1, new Size(1080, 720)));
        assertEquals(3, UploadShadow.uploads.size());
    }

    @Test
    public void layerIsDrawnAtTheSampleSize() {
        LayerConfig layer = new LayerConfig();
        layer.layer = filled(2, 2, Color.GREEN);
        // The 2x2 layer is drawn over the whole 8x6 sample: the bottom-right pixel at (7, 5) is
        // green, and the caller's layer bitmap stays usable.
        assertTrue(source(new LayerSource(), layer).render(1, new Size(8, 6)));
        assertEquals(8, upload(0).getWidth());
        assertEquals(Color.GREEN, upload(0).getPixel(7, 5));
        assertFalse(layer.layer.isRecycled());
    }

    @Test
    public void videoFramesGoFromTheQueueToTheFreeList() {
        BitmapPool pool = new BitmapPool();
        pool.usedBitmaps = new ConcurrentLinkedDeque<>();
        pool.freeBitmaps = new ConcurrentLinkedDeque<>();
        Bitmap first = filled(4, 4, Color.RED);
        pool.usedBitmaps.add(first);
        pool.usedBitmaps.add(filled(4, 4, Color.BLUE));
        VideoSource video = source(new VideoSource(), pool);
        assertFalse(video.needsUpdate());
        assertTrue(video.isNotFinished());
        // Each render takes the head of usedBitmaps, uploads it and moves that same bitmap,
        // unrecycled, to freeBitmaps.
        assertTrue(video.render(1, new Size(4, 4)));
        assertSame(first, pool.freeBitmaps.peek());
        assertFalse(first.isRecycled());
        assertTrue(video.isNotFinished());
        video.render(1, new Size(4, 4));
        assertEquals(Color.BLUE, upload(1).getPixel(0, 0));
        assertFalse(video.isNotFinished());
        assertEquals(2, pool.freeBitmaps.size());
        pool.closed = true;
        assertTrue(video.needsUpdate());
    }

    @Test
    public void adClipIsDrawnInsideEachAdWindowOnly() {
        // The shadowed retriever reports a 5000 ms clip with a green frame at 0 and a blue one at
        // 2,000,000 us, that is 2 s into the clip.
        ShadowMediaMetadataRetriever.addMetadata("ad.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addFrame("ad.mp4", 0L, filled(32, 18, Color.GREEN));
        ShadowMediaMetadataRetriever.addFrame("ad.mp4", 2_000_000L, filled(32, 18, Color.BLUE));
        AdState state = new AdState();
        state.path = "ad.mp4";
        state.width = 64;
        state.height = 36;
        state.adInterval = 10000;
        state.adBitmap = filled(8, 8, Color.RED);
        state.adRect = new RectF(0, 0, 16, 16);
        AdVideoSource ad = source(new AdVideoSource(), state);

        ad.timestamp = 9000;
        assertTrue(ad.needsUpdate());
        // the window 15000..20000 is entered at 15000: the clip plays from its start
        for (long t = 15000; t <= 17000; t += 2000) {
            // Inside the window needsUpdate is false and each render uploads a frame: at 15000 the
            // clip time is 0, at 17000 it is 2000.
            ad.timestamp = t;
            assertFalse(ad.needsUpdate());
            assertTrue(ad.render(1, new Size(64, 36)));
        }
        assertEquals(2000, state.timeStamp);
        // The first upload shows the green 0 ms frame; the second is 64 wide from state.width,
        // with the red ad bitmap at (8, 8) inside adRect and the blue 2 s frame elsewhere.
        assertEquals(Color.GREEN, upload(0).getPixel(40, 20));
        assertEquals(64, upload(1).getWidth());
        assertEquals(Color.RED, upload(1).getPixel(8, 8));
        assertEquals(Color.BLUE, upload(1).getPixel(40, 20));

        // reset drops the grabber and recycles adBitmap, unlike the caller's bitmaps above, which
        // stay unrecycled.
        ad.reset();
        assertNull(state.grabber);
        assertTrue(state.adBitmap.isRecycled());
    }

    @Test
    public void noAdWithoutAClipOrBeforeTheVideoStart() {
        AdState missing = new AdState();
        missing.path = "missing.mp4";
        missing.adInterval = 10000;
        // With no metadata registered for this path, updateTime returns true, the case where the
        // test expects no ad.
        assertTrue(missing.updateTime(1000));

        AdState late = new AdState();
        late.adDuration = 5000;
        late.videoStart = 3000;
        late.grabber = new app.VideoGrabber();
        // A bare VideoGrabber counts as a loaded clip; at 2000, before videoStart 3000, the result
        // is still true, while at 4000 it is false.
        assertTrue(late.updateTime(2000));
        assertFalse(late.updateTime(4000));
    }

    @Test
    public void textureIdNeedsATargetAndSetupAndIsReleasedOnce() {
        BitmapSource bitmap = new BitmapSource();
        // getTextureId checks for a target first, then for finished setup, each failing with its
        // own IllegalStateException message.
        try {
            bitmap.getTextureId();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("You should init DecorationTarget first", e.getMessage());
        }
        bitmap.target = new SourceConfig<>();
        try {
            bitmap.getTextureId();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("You should call elgSetup first", e.getMessage());
        }
        bitmap.setupDone.set(true);
        bitmap.textureId = 7;
        assertEquals(7, bitmap.getTextureId());
        // After release the id reads -12345, and reset clears setupDone.
        bitmap.release();
        assertEquals(-12345, bitmap.getTextureId());
        bitmap.reset();
        assertFalse(bitmap.setupDone.get());
    }
}
