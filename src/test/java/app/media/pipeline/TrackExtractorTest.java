/*
 * Tests TrackExtractor against TimedExtractorShadow on a video track whose samples are 1000 bytes
 * each, every byte holding its sample's index so that the first byte identifies the sample.
 * startExtracting must fail before prepare, and prepare returns the track's format. After a seek
 * that sets an end time, the callback receives each sample up to that time, followed by one
 * onFinished.
 */
package app.media.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import app.media.frame.EncodedFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TimedExtractorShadow.class)
public class TrackExtractorTest {

    @Test
    public void handsOutSamplesUpToTheEndTime() throws Exception {
        MediaFormat f = MediaFormat.createVideoFormat("video/avc", 64, 48);
        f.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1000);
        byte[] data = new byte[9500];
        // Sample n is filled with byte n. The 9500 bytes make 9 whole samples and half of a tenth.
        for (int i = 0; i < 9500; i++) data[i] = (byte) (i / 1000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/v.mp4"), f, data);

        TrackExtractor ex = new TrackExtractor("/v.mp4", false);
        try {
            ex.startExtracting();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("MediaExtractorWrapper has not been prepared", e.getMessage());
        }
        assertEquals(f, ex.prepare());
        ex.seekTo(0, 280000, 99);
        // 99 is not one of MediaExtractor's seek modes, and the extractor stores
        // SEEK_TO_CLOSEST_SYNC.
        assertEquals(MediaExtractor.SEEK_TO_CLOSEST_SYNC, ex.seekMode);

        List<String> got = new ArrayList<>();
        CountDownLatch end = new CountDownLatch(1);
        ex.listener = new TrackExtractor.TrackExtractorCallback() {
            public void onStarted(TrackExtractor e, boolean a) {}

            public void onBufferRead(TrackExtractor e, boolean a, EncodedFrame fr) {
                MediaCodec.BufferInfo i = fr.bufferInfo;
                // Each entry reads first byte:size@timestamp/flags.
                got.add(fr.buffer.get(0) + ":" + i.size + "@" + fr.timestampUs + "/" + i.flags);
                fr.recycle(false);
            }

            public void onFinished(TrackExtractor e, boolean a) {
                end.countDown();
            }
        };
        ex.startExtracting();
        assertTrue(end.await(5, TimeUnit.SECONDS));
        // The end time of 280000 excludes sample 7, which starts at 280 ms. Samples 0 and 6 carry
        // flag 1 because the shadow marks every sixth sample as sync.
        assertEquals("[0:1000@0/1, 1:1000@40000/0, 2:1000@80000/0, 3:1000@120000/0, 4:1000@160000/0,"
                + " 5:1000@200000/0, 6:1000@240000/1]", got.toString());
    }
}
