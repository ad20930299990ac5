/*
 * Runs BitmapVideoEncoder on a 64x48 bitmap and checks the encoder format and the presentation
 * time of every rendered frame. The PresentationTimes shadow records each time passed to
 * eglPresentationTimeANDROID, in nanoseconds. The test waits on a latch for listener event 0
 * before reading the times.
 */
package app.video.encode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapVideoEncoderTest.PresentationTimes.class)
public class BitmapVideoEncoderTest {

    // Records each frame time handed to EGL (unshadowed, a no-op).
    @Implements(EGLExt.class)
    public static class PresentationTimes {
        /**
         * A thread-safe list, because frames are recorded while the test thread waits; being
         * static, it is cleared at the start of the test.
         */
        public static final List<Long> times = new CopyOnWriteArrayList<>();

        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay d, EGLSurface s, long ns) {
            times.add(ns);
            return true;
        }
    }

    @Test
    public void bitmapBecomesThreeSecondsAt25Fps() throws Exception {
        PresentationTimes.times.clear();
        VideoProcessor.ProcessorConfig c = new VideoProcessor.ProcessorConfig();
        c.width = 64;
        c.height = 48;
        c.bitRate = 200000;
        BitmapVideoEncoder encoder = new BitmapVideoEncoder(null, c, null);
        assertFalse(encoder.prepare()); // no source

        c.source = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        CountDownLatch end = new CountDownLatch(1);
        encoder.listener = (stage, event, param, isAudio) -> {
            if (event == 0) end.countDown();
        };
        assertTrue(encoder.prepare());
        MediaFormat f = encoder.videoEncoder.format;
        assertEquals(25, f.getInteger(MediaFormat.KEY_FRAME_RATE));
        assertEquals(64, f.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(48, f.getInteger(MediaFormat.KEY_HEIGHT));
        assertTrue(encoder.flush());
        assertTrue(end.await(10, TimeUnit.SECONDS));
        List<Long> t = PresentationTimes.times;
        // Three seconds at 25 fps is 75 steps of 40 ms, and the frames at 0 and at 3 s both count,
        // so there are 76 times, each i × 40,000,000 ns.
        assertEquals(76, t.size());
        for (int i = 0; i < t.size(); i++) {
            assertEquals(i * 40000000L, (long) t.get(i));
        }
        encoder.release();
    }
}
