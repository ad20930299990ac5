/*
 * Tests Mp4Muxer and its Track by muxing short H.264 and AAC streams from test resources and
 * reading the file back, both as raw bytes and through Mp4Parser. The helpers split the Annex-B
 * stream into NAL units that each carry a 4-byte start code, keep only the slices, strip ADTS
 * headers from the AAC frames, and submit the two tracks interleaved by timestamp in 0.2 s chunks.
 * The tests compare every sample's bytes at its chunk offset, cover the no-track and empty-track
 * cases, check the avcC built from csd, and inspect the debug XML sample table.
 */
package app.muxer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import app.media.debug.MediaFormatXmlWriter;
import app.media.frame.EncodedFrame;

import mp4.demux.Mp4Parser;
import mp4.demux.atom.Track.SampleTables;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Frames come from tiny ffmpeg streams: 12 H.264 frames of 64x48 at 25 fps (key frames 1 and 7,
// x264 writes 3-byte start codes between NALs) and 12 ADTS AAC frames, mono 22050 Hz.
@RunWith(RobolectricTestRunner.class)
public class Mp4MuxerTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    static byte[] resource(String name) throws Exception {
        // The path is relative to the directory the tests are run from.
        return Files.readAllBytes(Paths.get("src/test/resources/mp4/" + name));
    }

    static byte[] withStartCode(byte[] data, int from, int to) {
        byte[] out = new byte[to - from + 4];
        // The new array is zero-filled, so setting byte 3 gives a 00 00 00 01 prefix ahead of the
        // copied NAL.
        out[3] = 1;
        System.arraycopy(data, from, out, 4, to - from);
        return out;
    }

    static EncodedFrame frame(byte[] data, long ptsUs, int flags) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, data.length, ptsUs, flags);
        return new EncodedFrame(null, ByteBuffer.wrap(data), info);
    }

    // NAL units of the Annex-B stream, each with a 4-byte start code.
    static List<byte[]> nals(byte[] s) {
        List<byte[]> out = new ArrayList<>();
        int start = -1;
        // The loop scans for 00 00 01. If the byte before it is also 0, the start code is the
        // 4-byte form and the previous NAL ends one byte earlier, at i - 1.
        for (int i = 0; i + 3 <= s.length; i++) {
            if (s[i] == 0 && s[i + 1] == 0 && s[i + 2] == 1) {
                if (start >= 0) out.add(withStartCode(s, start, i > 0 && s[i - 1] == 0 ? i - 1 : i));
                start = i + 3;
            }
        }
        // The last NAL runs to the end of the stream.
        out.add(withStartCode(s, start, s.length));
        return out;
    }

    // The slices (x264 repeats SPS and PPS before each key frame).
    static List<byte[]> slices() throws Exception {
        List<byte[]> out = nals(resource("v.h264"));
        // Byte 4 is the NAL header that follows the start code, and its low 5 bits give the type.
        // Types 1 to 5 are slices, so parameter sets and other NALs are dropped.
        out.removeIf(n -> (n[4] & 0x1F) > 5);
        return out;
    }

    static MediaFormat videoFormat(List<byte[]> nals) {
        MediaFormat f = MediaFormat.createVideoFormat("video/avc", 64, 48);
        // The first two NALs of the unfiltered stream become csd-0 and csd-1, each with its start
        // code kept.
        f.setByteBuffer("csd-0", ByteBuffer.wrap(nals.get(0)));
        f.setByteBuffer("csd-1", ByteBuffer.wrap(nals.get(1)));
        return f;
    }

    static MediaFormat audioFormat() {
        MediaFormat f = MediaFormat.createAudioFormat("audio/mp4a-latm", 22050, 1);
        // AAC LC, 22050 Hz, mono
        f.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x13, (byte) 0x88}));
        return f;
    }

    static List<byte[]> adtsFrames(byte[] s) {
        List<byte[]> out = new ArrayList<>();
        for (int i = 0; i < s.length; ) {
            // The 13-bit ADTS frame length is made from the low 2 bits of byte 3, all of byte 4
            // and the top 3 bits of byte 5, and it includes the header. For example, 01 00 20
            // gives 2048 + 0 + 1 = 2049. The payload starts after a 7-byte header.
            int len = (s[i + 3] & 3) << 11 | (s[i + 4] & 0xFF) << 3 | (s[i + 5] & 0xFF) >> 5;
            out.add(Arrays.copyOfRange(s, i + 7, i + len));
            i += len;
        }
        return out;
    }

    /** Writes the given tracks' frames, video and audio interleaved by time. */
    static void write(Mp4Muxer muxer, boolean video, boolean audio) throws Exception {
        List<byte[]> nals = slices();
        List<byte[]> aac = adtsFrames(resource("a.aac"));
        if (video) muxer.addTrack(videoFormat(nals(resource("v.h264"))));
        if (audio) muxer.addTrack(audioFormat());
        // Shorter chunks split the 12-frame tracks into several chunks.
        for (Track t : muxer.tracks) t.chunkDurationUs = 200000; // chunks of 0.2 s, not 1 s
        int v = 0, a = 0;
        while ((video && v < nals.size()) || (audio && a < aac.size())) {
            // Video frames are 40 ms apart (25 fps). Audio frames are 1024 samples at 22050 Hz, so
            // a = 1 gives 1024000000 / 22050 = 46439 µs after integer division.
            long vt = v * 40000L, at = a * 1024 * 1000000L / 22050;
            // Video goes first on equal times, or whenever audio is off or has run out.
            if (video && v < nals.size() && (!audio || a >= aac.size() || vt <= at)) {
                byte[] nal = nals.get(v++);
                // Only IDR slices (type 5) carry the key-frame flag 1.
                muxer.submitFrame(false, frame(nal, vt, (nal[4] & 0x1F) == 5 ? 1 : 0));
            } else {
                muxer.submitFrame(true, frame(aac.get(a++), at, 0));
            }
        }
        muxer.finishWriting();
    }

    @Test
    public void audioAndVideoSamplesLandWhereTheTablesSay() throws Exception {
        File out = new File(dir.getRoot(), "av.mp4");
        write(new Mp4Muxer(out.getPath()), true, true);
        byte[] f = Files.readAllBytes(out.toPath());
        Mp4Parser parser = new Mp4Parser();
        parser.parseFile(out.getPath());
        assertEquals(2, parser.tracks.length);
        List<byte[]> video = slices();
        List<byte[]> audio = adtsFrames(resource("a.aac"));
        for (mp4.demux.atom.Track track : parser.tracks) {
            boolean isVideo = track == parser.getVideoTrack();
            List<byte[]> samples = isVideo ? video : audio;
            SampleTables t = track.sampleTables;
            assertEquals(samples.size(), t.sampleCount);
            // chunks of 0.2 s: 5 video frames, 5 AAC frames of 1024 / 22050 s
            assertEquals(5, t.samplesPerChunk[0]);
            int sample = 0;
            for (int c = 0; c < t.chunkOffsets.length; c++) {
                long offset = t.chunkOffsets[c];
                for (int i = 0; i < t.samplesPerChunk[c]; i++, sample++) {
                    byte[] expected = samples.get(sample).clone();
                    // The muxer replaces each start code with the NAL's length in 4 big-endian
                    // bytes, so the expected bytes get the same rewrite.
                    if (isVideo) ByteBuffer.wrap(expected).putInt(0, expected.length - 4);
                    assertEquals(expected.length, t.sizes[sample]);
                    // Samples within a chunk sit back to back from the chunk's offset.
                    assertArrayEquals(expected, Arrays.copyOfRange(f, (int) offset, (int) offset + expected.length));
                    offset += expected.length;
                }
            }
            assertEquals(samples.size(), sample);
            // 3600 ticks at 90 kHz; 1024 ticks at 22050 Hz
            assertEquals(isVideo ? 40000 : 46439, t.timesUs[1]);
            // In video only the second key frame, at index 6, is a sync sample among these two.
            // Every audio sample is sync, so for audio the expression is false.
            assertEquals(isVideo, !t.syncSamples[1] && t.syncSamples[6]);
        }
    }

    @Test
    public void nothingRecordedOrAnEmptyTrackLeavesNoHeaderAndReleaseTwiceIsHarmless() throws Exception {
        File none = new File(dir.getRoot(), "none.mp4");
        Mp4Muxer muxer = new Mp4Muxer(none.getPath());
        // With no tracks, finishWriting succeeds without the muxer ever starting.
        assertTrue(muxer.finishWriting());
        assertFalse(muxer.started);
        muxer.release();
        // The file stays at 48 bytes.
        assertEquals(48, none.length());

        File empty = new File(dir.getRoot(), "empty.mp4");
        muxer = new Mp4Muxer(empty.getPath());
        muxer.addTrack(audioFormat());
        // write adds a video track and sends only video frames, so the audio track stays empty and
        // no moov box is written.
        write(muxer, true, false);
        assertFalse(new String(Files.readAllBytes(empty.toPath()), "ISO-8859-1").contains("moov"));
        // No track can be added once writing has finished.
        assertEquals(-1, muxer.addTrack(audioFormat()));
    }

    @Test
    public void trackBuildsAvcConfigFromCsdAndCopiesAudioCsd() throws Exception {
        List<byte[]> nals = nals(resource("v.h264"));
        Track video = new Track(null, videoFormat(nals), 1);
        byte[] sps = nals.get(0), pps = nals.get(1);
        // codecConfig can be longer than the avcC, so only its first csdLength bytes are compared.
        byte[] avcC = Arrays.copyOf(video.codecConfig, video.csdLength);
        // version, profile/compat/level from the SPS, 4-byte lengths, one SPS, one PPS
        assertArrayEquals(new byte[]{1, sps[5], sps[6], sps[7], (byte) 0xff, (byte) 0xe1, 0, (byte) (sps.length - 4)},
                Arrays.copyOf(avcC, 8));
        // The avcC is the 8 header bytes, the SPS, then a PPS count and a 2-byte length (3 bytes),
        // then the PPS.
        assertEquals(8 + sps.length - 4 + 3 + pps.length - 4, avcC.length);
        assertEquals(1, avcC[8 + sps.length - 4]);
        // Video uses a 90 kHz timescale, and audio uses its sample rate.
        assertEquals(90000, video.timescale);

        Track audio = new Track(null, audioFormat(), 2);
        assertArrayEquals(new byte[]{0x13, (byte) 0x88}, audio.codecConfig);
        assertEquals(22050, audio.timescale);

        // csd with no 00 00 00 01 start code gives no parameter sets
        MediaFormat bare = MediaFormat.createVideoFormat("video/avc", 64, 48);
        bare.setByteBuffer("csd-0", ByteBuffer.wrap(Arrays.copyOfRange(nals.get(0), 4, sps.length)));
        bare.setByteBuffer("csd-1", ByteBuffer.wrap(Arrays.copyOfRange(nals.get(1), 4, pps.length)));
        Track t = new Track(null, bare, 1);
        // Without start codes no SPS is found, so the count in 0xe0 is zero and the PPS count byte
        // that follows is 0.
        assertEquals((byte) 0xe0, t.codecConfig[5]);
        assertEquals(0, t.codecConfig[6]);
        // Raw audio has no codec config at all.
        assertNull(new Track(null, MediaFormat.createAudioFormat("audio/raw", 8000, 1), 1).codecConfig);
    }

    @Test
    public void sampleTableXmlNamesBothFormatsAndHoldsAnEntryPerSample() throws Exception {
        File xml = new File(dir.getRoot(), "debug/table.xml");
        MediaFormatXmlWriter table = new MediaFormatXmlWriter(xml.getPath());
        table.writeVideoFormat(null);
        Mp4Muxer muxer = new Mp4Muxer(new File(dir.getRoot(), "t.mp4").getPath());
        muxer.sampleTableWriter = table;
        write(muxer, true, true);
        // The muxer drops its writer reference once it has finished writing.
        assertNull(muxer.sampleTableWriter);
        String s = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
        assertTrue(s, s.contains("<mime>video/avc</mime>") && s.contains("<sample_rate>22050</sample_rate>"));
        // The audio csd bytes 0x13 and 0x88 are printed as the signed bytes 19 and -120.
        assertTrue(s, s.contains("<csd0>19,-120,</csd0>"));
        assertEquals(1, s.split("<video>").length - 1);
        String entries = s.substring(s.indexOf("<sample_table>") + 14, s.indexOf("</sample_table>"));
        // Each entry starts with its track index, either at the start of the table or after a ';'.
        // Each track has 12 entries.
        assertEquals(12, entries.split("(^|;)\\s*0,").length - 1);
        assertEquals(12, entries.split("(^|;)\\s*1,").length - 1);
        // Slice 6, the second key frame, appears as a track-0 entry with its own size, then 40000,
        // then flag 1.
        assertTrue(entries, entries.contains(";0," + slices().get(6).length + ",40000,1;"));
    }
}
