/*
 * Tests parse small ffmpeg-made MP4 resources and compare track duration, bitrate and sample
 * tables with values ffprobe reports. Byte-patched copies written to a temporary folder exercise a
 * 64-bit mdat size, an mdat spanning gigabytes in a sparse file, a missing path and an ftyp with
 * unknown brands. The video-track checks are shared so each patched file is shown to yield the
 * same track as the original.
 */
package mp4.demux;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import mp4.demux.atom.Track;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** av.mp4 and audio.mp4 were made with ffmpeg; the expected values are what ffprobe says of them. */
public class Mp4ParserTest {

    /**
     * Gives each test a fresh folder that JUnit removes afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static File resource(String name) {
        return new File(Mp4ParserTest.class.getResource("/mp4/" + name).getPath());
    }

    private static void assertVideoTrackOfAvFile(Track video) {
        assertEquals(1000000, video.durationUs);
        assertEquals(11168, video.format.bitrate);
        Track.SampleTables t = video.sampleTables;
        assertEquals(10, t.sampleCount);
        assertEquals(1396, t.totalSize);
        assertEquals(1122, t.sizes[0]);
        assertEquals(36, t.sizes[9]);
        assertArrayEquals(new long[]{48, 1409, 1715, 1864, 1990, 2118, 2272, 2397}, t.chunkOffsets);
        // One entry per chunk; 1+2+1+1+1+2+1+1 = 10 matches sampleCount.
        assertArrayEquals(new int[]{1, 2, 1, 1, 1, 2, 1, 1}, t.samplesPerChunk);
        // Ten samples over 1000000 us put sample 9 at 9 × 100000 = 900000 us.
        assertEquals(900000, t.timesUs[9]);
        assertTrue(t.syncSamples[0]);
        assertFalse(t.syncSamples[1]);
    }

    @Test
    public void parsesVideoAndAudioTracksOfAnFfmpegFile() {
        Mp4Parser parser = new Mp4Parser();
        parser.parseFile(resource("av.mp4").getPath());

        assertEquals(2, parser.tracks.length);
        assertVideoTrackOfAvFile(parser.getVideoTrack());
        Track audio = parser.tracks[1];
        assertEquals(Track.TYPE_AUDIO, audio.trackType);
        assertEquals(9468, audio.format.bitrate);
        assertEquals(9, audio.sampleTables.sampleCount);
        assertEquals(1335, audio.sampleTables.totalSize);
        assertEquals(2433, audio.sampleTables.chunkOffsets[7]);
        assertEquals(2, audio.sampleTables.samplesPerChunk[7]);
    }

    @Test
    public void parsesAnAudioOnlyFileFromADescriptor() throws Exception {
        Mp4Parser parser = new Mp4Parser();
        try (FileInputStream in = new FileInputStream(resource("audio.mp4"))) {
            // The stream is closed once the try block ends, so parsing has to finish within this
            // call.
            parser.parseFileDescriptor(in.getFD());
        }
        assertEquals(1, parser.tracks.length);
        assertNull(parser.getVideoTrack());
        Track.SampleTables t = parser.tracks[0].sampleTables;
        // All nine samples sit in one chunk starting at byte 44.
        assertArrayEquals(new long[]{44}, t.chunkOffsets);
        assertArrayEquals(new int[]{9}, t.samplesPerChunk);
        assertEquals(175, t.sizes[8]);
        // Sample 8 starts at 8 × 128000 = 1024000 us.
        assertEquals(1024000, t.timesUs[8]);
    }

    /** The mdat header with a 64-bit size, as the muxer writes it. */
    @Test
    public void readsAnMdatWithA64BitSize() throws Exception {
        byte[] bytes = Files.readAllBytes(resource("av.mp4").toPath());
        ByteBuffer b = ByteBuffer.wrap(bytes);
        // The box at offset 32 is free, with its type at 36 and the mdat header right after it at
        // 40.
        assertEquals("free", new String(bytes, 36, 4));
        // ftyp (32) + free (8) + mdat (8): free and the mdat header become one 16-byte mdat header
        b.putInt(32, 1).put(36, "mdat".getBytes()).putLong(40, b.getInt(40) + 8L);
        // The new 16-byte header starts at 32 and ends where the old mdat header ended, so every
        // sample keeps its file offset and the same chunk offsets apply.
        File file = tmp.newFile("large.mp4");
        Files.write(file.toPath(), bytes);

        Mp4Parser parser = new Mp4Parser();
        parser.parseFile(file.getPath());
        assertVideoTrackOfAvFile(parser.getVideoTrack());

        // an mdat of over 2 GB (a sparse file) is skipped, not read
        long gap = 3L << 30;
        // End of the mdat within the original bytes: its start at 32 plus its 64-bit size.
        int mdatEnd = (int) (32 + b.getLong(40));
        // Grows the declared mdat by 3 GiB; the boxes after it are then only found by seeking past
        // that size.
        b.putLong(40, b.getLong(40) + gap);
        File huge = tmp.newFile("huge.mp4");
        try (RandomAccessFile out = new RandomAccessFile(huge, "rw")) {
            out.write(bytes, 0, mdatEnd);
            // Seeking past the end before writing leaves a gap that takes no data on disk where
            // sparse files are supported.
            out.seek(mdatEnd + gap);
            out.write(bytes, mdatEnd, bytes.length - mdatEnd);
        }
        // The same parser object parses the second file and must give the same video track.
        parser.parseFile(huge.getPath());
        assertVideoTrackOfAvFile(parser.getVideoTrack());
    }

    @Test
    public void refusesMissingFilesAndUnknownBrands() throws Exception {
        String missing = new File(tmp.getRoot(), "missing.mp4").getPath();
        Exception e = assertThrows(Mp4Parser.ParseException.class, () -> new Mp4Parser().parseFile(missing));
        assertEquals("File " + missing + " not found.", e.getMessage());

        byte[] bytes = Files.readAllBytes(resource("audio.mp4").toPath());
        // bytes[3] is the low byte of the ftyp size; brands start at 8 in 4-byte steps, and 12
        // holds the minor version.
        for (int i = 8; i < bytes[3]; i += 4) { // every brand of the ftyp, not its version
            if (i != 12) System.arraycopy("abcd".getBytes(), 0, bytes, i, 4);
        }
        File file = tmp.newFile("brand.mp4");
        Files.write(file.toPath(), bytes);
        e = assertThrows(Mp4Parser.ParseException.class, () -> new Mp4Parser().parseFile(file.getPath()));
        // The parse error wraps the brand failure, whose message stays on the cause.
        assertTrue(e.getMessage().startsWith("Parse mp4 file error when parsing atom"));
        assertEquals("Not a valid mp4 file.", e.getCause().getMessage());
    }
}
