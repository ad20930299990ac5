package mp4.demux.atom;

/**
 * A track read from an mp4 file (reader side).
 */
public class Track {

    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_VIDEO = 2;

    public int id;
    public int trackType;
    public long timescale;
    public long durationUs;
    public Format format = new Format();
    public SampleTables sampleTables;

    public static class Format {
        public int bitrate;
    }

    /**
     * Sample tables of a track (stbl): sizes, chunks and times of its samples.
     */
    public static class SampleTables {
        public int sampleCount;
        public int[] sizes = new int[0];
        public long totalSize;
        public long[] chunkOffsets = new long[0];
        public int[] samplesPerChunk = new int[0];
        /** Decoding time of each sample, in microseconds. */
        public long[] timesUs = new long[0];
        public boolean[] syncSamples = new boolean[0];
    }
}
