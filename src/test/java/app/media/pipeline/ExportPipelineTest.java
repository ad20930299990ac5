package app.media.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import app.media.MediaOutputBridge;
import app.media.MediaOutputCallback;
import app.muxer.Mp4Muxer;
import app.video.encode.SyncProcessor;
import audio.resample.AudioFilter;
import audio.resample.AudioPipeline;
import mp4.demux.Mp4Parser;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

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
@Config(shadows = TimedExtractorShadow.class)
public class ExportPipelineTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    static ByteBuffer hex(String s) {
        return ByteBuffer.wrap(new java.math.BigInteger("10" + s, 16).toByteArray(), 1, s.length() / 2).slice();
    }

    VideoProcessor processor(File out) throws Exception {
        AudioPipeline.AudioPipelineConfig ac = new AudioPipeline.AudioPipelineConfig();
        ac.sampleRate = 44100;
        ac.channelCount = 2;
        VideoProcessor p = new VideoProcessor(null, ac, null, new AudioFilter() {}, true);
        p.callback = new MediaOutputCallback(new MediaOutputBridge.Session(new Mp4Muxer(out.getPath())));
        p.videoRenderer = new AudioPipeline(ac);
        p.videoRenderer.sourceStage.processor = p.audioEncoder;
        return p;
    }

    @Test
    public void pcmAndVideoTrackBecomeAnMp4() throws Exception {
        String src = dir.newFile("src").getPath();
        // one second of a tone, 16-bit stereo at 22.05 kHz (resampled to 44.1)
        ByteBuffer pcm = ByteBuffer.allocate(88200).order(ByteOrder.LITTLE_ENDIAN);
        while (pcm.hasRemaining()) pcm.putInt((short) (8000 * Math.sin(pcm.position() * Math.PI / 200)) * 0x10001);
        MediaFormat audio = MediaFormat.createAudioFormat("audio/raw", 22050, 2);
        audio.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(src), audio, pcm.array());
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 64, 48);
        video.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1000);
        // SPS and PPS of a 64x48 stream made by ffmpeg (libx264)
        video.setByteBuffer("csd-0", hex("000000016764000aacd9447b011000000300100000030320f1225960"));
        video.setByteBuffer("csd-1", hex("0000000168ebe3cb22c0"));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(src), video, new byte[12000]);
        // the copying codec, with the AAC config (LC, 44.1 kHz, stereo) a real encoder reports
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    public void onConfigured(MediaFormat f, Surface s, MediaCrypto c, int flags) {
                        f.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x12, 0x10}));
                    }
                }));

        File out = new File(dir.getRoot(), "out.mp4");
        VideoProcessor p = processor(out);
        app.video.encode.VideoProcessor.ProcessorConfig vc = new app.video.encode.VideoProcessor.ProcessorConfig();
        vc.source = src;
        vc.startUs = 80000;
        SyncProcessor sync = new SyncProcessor(vc);
        sync.processor = p.passthroughStage;
        sync.listener = p.stageListener;
        p.videoDecoder = sync;
        assertTrue(p.prepare());
        MediaOutputBridge.Session session = ((MediaOutputCallback) p.callback).session;
        assertTrue(session.done.await(10, TimeUnit.SECONDS));
        assertNull(session.error);
        p.release();

        Mp4Parser parser = new Mp4Parser();
        parser.parseFile(out.getPath());
        // the video track passed on, retimed from its start time: 0, 0, 0, 40 ms ... 360 ms
        long[] times = parser.getVideoTrack().sampleTables.timesUs;
        assertEquals(12, times.length);
        assertEquals(40000, times[3]);
        assertEquals(360000, times[11]);
        // the copying codec keeps the bytes: 44100 resampled stereo samples
        assertEquals(176400, parser.tracks[1].sampleTables.totalSize);
    }

    @Test
    public void checkedMistakes() throws Exception {
        VideoProcessor p = processor(dir.newFile("x.mp4"));
        assertEquals("DuVideoProcessor has been released!",
                assertThrows(IllegalStateException.class, p::prepare).getMessage());
        AudioEncoderStage raw = new AudioEncoderStage(44100, 2, false, p.bufferCallback);
        assertEquals("This processor doesn't accept raw buffer!",
                assertThrows(IllegalStateException.class, () -> raw.submitBuffer(null)).getMessage());
        p.stageListener.onStageEvent(null, 1, null, false);
        assertEquals("Cannot find all output format",
                ((MediaOutputCallback) p.callback).session.error.getMessage());
    }
}
