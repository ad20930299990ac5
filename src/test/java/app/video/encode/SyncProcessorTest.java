/*
 * Feeds encoded frames straight to the SyncEncoder listener of a SyncProcessor and records what
 * reaches a stub MediaProcessor: frames before startUs and before the first key frame are dropped,
 * and later ones are emitted. Both processors built in the test share out and end, a latch of two
 * that the stub's signalEos counts down. After prepare fails on the missing file, running and
 * syncDetector are set by hand so the listener can be driven directly.
 */
package app.video.encode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;

import app.media.frame.EncodedFrame;
import app.media.pipeline.MediaProcessor;
import app.media.sync.SyncEncoder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncProcessorTest {

    final List<Long> out = new ArrayList<>();
    /**
     * Two counts for two processors; only the one that saw no key frame signals end of stream, so
     * the count stops at 1 and the one-second await times out.
     */
    final CountDownLatch end = new CountDownLatch(2);

    SyncProcessor processor(long startUs) {
        VideoProcessor.ProcessorConfig c = new VideoProcessor.ProcessorConfig();
        c.source = "/none.mp4";
        c.startUs = startUs;
        SyncProcessor p = new SyncProcessor(c);
        p.processor = new MediaProcessor(false, null) {
            public boolean emitBuffer(EncodedFrame f) {
                out.add(f.timestampUs);
                return true;
            }

            public void signalEos() {
                end.countDown();
            }
        };
        assertFalse(p.prepare()); // no video track; the worker runs
        p.running = true;
        p.syncDetector = new SyncEncoder(new SyncFrameListener(p), false);
        return p;
    }

    static EncodedFrame frame(long timeUs, int flags) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Offset 0 and size 1 match the one-byte buffer; the flags carry the key-frame bit when it
        // is given.
        info.set(0, 1, timeUs, flags);
        EncodedFrame fr = new EncodedFrame(null, ByteBuffer.allocate(1), info);
        fr.timestampUs = timeUs;
        return fr;
    }

    @Test
    public void syncFramesStartAtTheKeyFrame() throws Exception {
        SyncProcessor p = processor(80000);
        SyncEncoder.Listener l = p.syncDetector.listener;
        l.onInputBuffer(p.syncDetector, false, frame(40000, 0)); // before the start: dropped
        l.onInputBuffer(p.syncDetector, false, frame(120000, 0)); // before a key frame: dropped
        l.onInputBuffer(p.syncDetector, false, frame(160000, MediaCodec.BUFFER_FLAG_KEY_FRAME));
        l.onInputBuffer(p.syncDetector, false, frame(200000, 0));
        p.syncDetector.stop(); // a key frame was seen: no end marker
        processor(0).syncDetector.stop(); // no key frame: the end marker ends the run
        assertFalse(end.await(1, TimeUnit.SECONDS));
        assertEquals(1, end.getCount());
        assertEquals("[160000, 200000]", out.toString());
    }
}
