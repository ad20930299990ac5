/*
 * These tests export through VideoProcessor into an Mp4Muxer and read the file back with
 * Mp4Parser. Before each test the shadow MediaCodec gets an AAC encoder that copies its input and
 * an AAC decoder that widens every byte to a 16-bit sample, so output audio sizes are exact byte
 * counts. Sources are either shadow extractor tracks paced by TimedExtractorShadow (40 ms per
 * sample, every sixth a sync sample) or a Bitmap. The export helper seeks, prepares, waits up to
 * 10 s on the session latch, asserts that no error occurred and releases the processor.
 */
package app.media.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import app.media.MediaOutputBridge;
import app.media.MediaOutputCallback;
import app.muxer.Mp4Muxer;
import app.video.encode.BitmapVideoEncoderTest.PresentationTimes;
import audio.resample.AudioFilter;
import audio.resample.AudioPipeline;
import mp4.demux.Mp4Parser;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TimedExtractorShadow.class, PresentationTimes.class})
public class ExportPipelineTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    static ByteBuffer hex(String s) {
        // The "10" prefix makes the number positive and keeps leading zero bytes. Wrapping from
        // offset 1 drops that prefix byte. For example, "0001" becomes bytes 10 00 01, and the
        // slice is 00 01.
        return ByteBuffer.wrap(new java.math.BigInteger("10" + s, 16).toByteArray(), 1, s.length() / 2).slice();
    }

    static ShadowMediaCodec.CodecConfig codec(ShadowMediaCodec.CodecConfig.Codec c) {
        // The output buffers (8192 bytes) are twice the size of the input buffers (4096 bytes),
        // which leaves room for the decoder's doubling of each byte.
        return new ShadowMediaCodec.CodecConfig(4096, 8192, c);
    }

    @Before
    public void codecs() {
        // the copying AAC encoder, with the config (LC, 48 kHz, stereo) a real one reports
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", codec(new ShadowMediaCodec.CodecConfig.Codec() {
            public void process(ByteBuffer in, ByteBuffer out) {
                // Because the encoder copies its input, the muxed audio size equals the number of
                // PCM bytes that reach it.
                out.put(in);
            }

            public void onConfigured(MediaFormat f, Surface s, MediaCrypto c, int flags) {
                // The codec config is set while the codec is being configured, so the encoder's
                // output format carries it.
                f.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x11, (byte) 0x90}));
            }
        }));
        // the host decodes no AAC: this "AAC" is 8-bit samples that the decoder widens to 16 bits
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", codec((in, out) -> {
            while (in.hasRemaining()) out.put((byte) 0).put(in.get());
        }));
        // PresentationTimes keeps its times in a static list, so times from earlier tests are
        // cleared here.
        PresentationTimes.times.clear();
    }

    /** A 2 s file at 24 kHz: 50 video samples and 50 audio samples, 40 ms each. */
    String videoFile(String audioMime, int channels) throws Exception {
        String src = dir.newFile("src.mp4").getPath();
        // Raw audio is already 16-bit, while the fake AAC holds one byte per sample for the
        // decoder to widen.
        int bytesPerSample = audioMime.equals("audio/raw") ? 2 : 1;
        MediaFormat audio = MediaFormat.createAudioFormat(audioMime, 24000, channels);
        // At 24 kHz, 960 samples per channel make up 40 ms. The same byte count is the per-sample
        // step TimedExtractorShadow uses when seeking.
        audio.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 960 * channels * bytesPerSample);
        // 48000 samples per channel at 24 kHz is 2 s, or 50 samples of 960.
        byte[] sound = new byte[48000 * channels * bytesPerSample];
        // A sine with a period of 120 bytes and amplitude 100 stays within a signed byte.
        for (int i = 0; i < sound.length; i++) sound[i] = (byte) (100 * Math.sin(i * Math.PI / 60));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(src), audio, sound);
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 64, 48);
        video.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1000);
        // SPS and PPS of a 64x48 stream made by ffmpeg (libx264)
        video.setByteBuffer("csd-0", hex("000000016764000aacd9447b011000000300100000030320f1225960"));
        video.setByteBuffer("csd-1", hex("0000000168ebe3cb22c0"));
        // 50000 bytes at 1000 bytes per sample gives 50 video samples.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(src), video, new byte[50000]);
        return src;
    }

    /** Exports source as a caller does, to 48 kHz stereo audio and 10 fps video. */
    VideoProcessor export(Object source, long seekUs, File out) throws Exception {
        AudioPipeline.AudioPipelineConfig ac = new AudioPipeline.AudioPipelineConfig();
        ac.sampleRate = 48000;
        ac.channelCount = 2;
        app.video.encode.VideoProcessor.ProcessorConfig vc = new app.video.encode.VideoProcessor.ProcessorConfig();
        vc.source = source;
        vc.width = 64;
        vc.height = 48;
        vc.frameRate = 10;
        vc.bitRate = 200000;
        VideoProcessor p = new VideoProcessor(vc, ac, null, new AudioFilter() {}, true);
        p.callback = new MediaOutputCallback(new MediaOutputBridge.Session(new Mp4Muxer(out.getPath())));
        // The seek is set before prepare, so the export starts from that time.
        p.seek(seekUs);
        assertTrue(p.prepare());
        MediaOutputBridge.Session session = ((MediaOutputCallback) p.callback).session;
        assertTrue(session.done.await(10, TimeUnit.SECONDS));
        assertNull(session.error);
        p.release();
        return p;
    }

    @Test
    public void videoFileWithAacBecomesAnMp4() throws Exception {
        File out = new File(dir.getRoot(), "out.mp4");
        export(videoFile("audio/mp4a-latm", 2), 0, out);
        Mp4Parser parser = new Mp4Parser();
        parser.parseFile(out.getPath());
        // every video sample, 40 ms apart
        long[] times = parser.getVideoTrack().sampleTables.timesUs;
        assertEquals(50, times.length);
        // The last of the 50 samples starts at 49 × 40 ms.
        assertEquals(1960000, times[49]);
        // decoded, resampled to 48 kHz and kept by the copying encoder: 2 s of 16-bit stereo
        assertEquals(384000, parser.tracks[1].sampleTables.totalSize);
    }

    @Test
    public void monoSourceSeekedOneSecond() throws Exception {
        File out = new File(dir.getRoot(), "out.mp4");
        // A seek to 1 s lands on sample 25, and previous-sync mode moves it back to sample 24 (960
        // ms). Samples 24 to 49 give the 26 video samples.
        export(videoFile("audio/raw", 1), 1000000, out);
        Mp4Parser parser = new Mp4Parser();
        parser.parseFile(out.getPath());
        // from the sync sample at 960 ms, retimed from 1 s: 0, 0, 40 ms ... 960 ms
        long[] times = parser.getVideoTrack().sampleTables.timesUs;
        assertEquals(26, times.length);
        assertEquals(40000, times[2]);
        assertEquals(960000, times[25]);
        // the second second, in stereo
        assertEquals(192000, parser.tracks[1].sampleTables.totalSize);
    }

    @Test
    public void stillImageDrawsItsFramesAndEnds() throws Exception {
        VideoProcessor p = export(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), 0, dir.newFile("still.mp4"));
        assertNull(p.stillEncoder);
        assertTrue(((MediaOutputCallback) p.callback).videoFinished);
        // 3 s (the default length) at 10 fps
        List<Long> t = PresentationTimes.times;
        // Frames 0 to 30 are 100 ms apart. The last time is 3000000000, which is 3 s in
        // nanoseconds.
        assertEquals(31, t.size());
        assertEquals(3000000000L, (long) t.get(30));
    }

    @Test
    public void checkedMistakes() throws Exception {
        VideoProcessor p = export(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 0, dir.newFile("x.mp4"));
        // export has already released the processor, so a second prepare is refused.
        assertEquals("DuVideoProcessor has been released!",
                assertThrows(IllegalStateException.class, p::prepare).getMessage());
        // A stage built with false as its third argument rejects submitBuffer.
        AudioEncoderStage raw = new AudioEncoderStage(44100, 2, false, p.bufferCallback);
        assertEquals("This processor doesn't accept raw buffer!",
                assertThrows(IllegalStateException.class, () -> raw.submitBuffer(null)).getMessage());
        // with no encoder to drain, its end of stream finishes the audio at once
        ((MediaOutputCallback) p.callback).audioFinished = false;
        raw.signalEos();
        assertTrue(((MediaOutputCallback) p.callback).audioFinished);
        // With the formats marked not ready, the stage event makes the processor report an error
        // to the session rather than throw.
        p.formatsReady = false;
        p.stageListener.onStageEvent(null, 1, null, false);
        assertEquals("Cannot find all output format",
                ((MediaOutputCallback) p.callback).session.error.getMessage());
    }
}
