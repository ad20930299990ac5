/*
 * Turns mp4 atoms that have already been read into Track objects. parseTrack takes the id, type,
 * timescale and duration from tkhd, hdlr and mdhd. parseSampleTables fills per-sample sizes, chunk
 * offsets, samples per chunk, decode times and sync flags from stbl, and parseMvex reads the trex
 * defaults of fragmented files. Atoms arrive as a ContainerAtom tree whose leaves hold each atom's
 * bytes from its size field on. parseSampleTables needs the track from parseTrack first, because
 * that track's timescale converts sample times to microseconds.
 */
package mp4.demux.atom;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the atoms Mp4Parser keeps into tracks and sample tables.
 */
public class AtomParser {

    /**
     * Atom type codes as ints built by AppUtils.fourCc from their four-letter names, so parsed
     * types can be compared with ==, as parseTrack does with the hdlr handler.
     */
    public static class AtomTypes {
        public static final int MOOV = AppUtils.fourCc("moov");
        public static final int TRAK = AppUtils.fourCc("trak");
        public static final int MDIA = AppUtils.fourCc("mdia");
        public static final int MINF = AppUtils.fourCc("minf");
        public static final int STBL = AppUtils.fourCc("stbl");
        public static final int STSD = AppUtils.fourCc("stsd");
        public static final int MVEX = AppUtils.fourCc("mvex");
        public static final int EDTS = AppUtils.fourCc("edts");
        public static final int UDTA = AppUtils.fourCc("udta");
        public static final int MVHD = AppUtils.fourCc("mvhd");
        public static final int TKHD = AppUtils.fourCc("tkhd");
        public static final int MDHD = AppUtils.fourCc("mdhd");
        public static final int HDLR = AppUtils.fourCc("hdlr");
        public static final int STTS = AppUtils.fourCc("stts");
        public static final int STSS = AppUtils.fourCc("stss");
        public static final int CTTS = AppUtils.fourCc("ctts");
        public static final int ELST = AppUtils.fourCc("elst");
        public static final int STSC = AppUtils.fourCc("stsc");
        public static final int STSZ = AppUtils.fourCc("stsz");
        public static final int STZ2 = AppUtils.fourCc("stz2");
        public static final int STCO = AppUtils.fourCc("stco");
        public static final int CO64 = AppUtils.fourCc("co64");
        public static final int FTYP = AppUtils.fourCc("ftyp");
        public static final int MDAT = AppUtils.fourCc("mdat");
        public static final int FREE = AppUtils.fourCc("free");
        public static final int TREX = AppUtils.fourCc("trex");
        public static final int VIDE = AppUtils.fourCc("vide");
        public static final int SOUN = AppUtils.fourCc("soun");

        /**
         * Unpacks the int into four characters, highest byte first, each byte giving one char
         * value from 0 to 255.
         */
        public static String typeToString(int type) {
            return new String(new char[]{(char) (type >>> 24 & 0xff), (char) (type >>> 16 & 0xff),
                    (char) (type >>> 8 & 0xff), (char) (type & 0xff)});
        }

        public static class ContainerAtom {
            public int type;
            public long endPosition;
            public List<ContainerAtom> containerChildren = new ArrayList<>();
            public List<LeafAtom> leafChildren = new ArrayList<>();

            public ContainerAtom(int type, long endPosition) {
                this.type = type;
                this.endPosition = endPosition;
            }

            /**
             * Linear search that returns the first leaf of that type, or null; when types repeat,
             * the later leaves are never found.
             */
            public LeafAtom getLeafChild(int type) {
                for (LeafAtom child : leafChildren) {
                    if (child.type == type) return child;
                }
                return null;
            }

            /**
             * Same first-match-or-null search over the container children.
             */
            public ContainerAtom getContainerChild(int type) {
                for (ContainerAtom child : containerChildren) {
                    if (child.type == type) return child;
                }
                return null;
            }
        }

        /** A leaf atom; data holds the whole atom, header included. */
        public static class LeafAtom {
            public int type;
            public ParsableByteArray data;

            public LeafAtom(int type, ParsableByteArray data) {
                this.type = type;
                this.data = data;
            }
        }
    }

    /**
     * Defaults of fragmented files: one {track_ID, sample description index, duration, size,
     * flags} per trex atom of the mvex.
     */
    public static List<long[]> parseMvex(AtomTypes.ContainerAtom mvex) {
        List<long[]> defaults = new ArrayList<>();
        for (AtomTypes.LeafAtom trex : mvex.leafChildren) {
            // Leaves other than trex are skipped, so an mvex without trex gives an empty list.
            if (trex.type != AtomTypes.TREX) continue;
            ParsableByteArray data = fullAtom(trex);
            long[] values = new long[5];
            // The five fields are read as unsigned 32-bit values in file order, straight after
            // version and flags.
            for (int i = 0; i < 5; i++) values[i] = data.readUnsignedInt();
            defaults.add(values);
        }
        return defaults;
    }

    /**
     * A track from trak/tkhd, mdia/mdhd and mdia/hdlr; null for a track that is neither video nor
     * audio or lacks these atoms. Durations come from mdhd, so the movie header may be null.
     */
    public static Track parseTrack(AtomTypes.ContainerAtom trak, AtomTypes.LeafAtom movieHeader, boolean isQuickTime) {
        AtomTypes.ContainerAtom mdia = trak.getContainerChild(AtomTypes.MDIA);
        AtomTypes.LeafAtom tkhd = trak.getLeafChild(AtomTypes.TKHD);
        // If tkhd, mdia, mdhd or hdlr is missing, the track is rejected before any bytes are read.
        if (mdia == null || tkhd == null || mdia.getLeafChild(AtomTypes.MDHD) == null
                || mdia.getLeafChild(AtomTypes.HDLR) == null) {
            return null;
        }
        ParsableByteArray hdlr = fullAtom(mdia.getLeafChild(AtomTypes.HDLR));
        // Skips the 4-byte pre_defined field so that the next int is the handler type.
        hdlr.skipBytes(4);
        int handler = hdlr.readInt();
        Track track = new Track();
        if (handler == AtomTypes.VIDE) {
            track.trackType = Track.TYPE_VIDEO;
        } else if (handler == AtomTypes.SOUN) {
            track.trackType = Track.TYPE_AUDIO;
        } else {
            return null;
        }

        ParsableByteArray data = fullAtom(tkhd);
        // Byte 8 is the version, after the 4-byte size and 4-byte type. Version 1 has 64-bit
        // creation and modification times and version 0 has 32-bit ones, so 16 or 8 bytes are
        // skipped to reach the track ID.
        data.skipBytes(data.data[8] == 1 ? 16 : 8);
        track.id = data.readInt();

        data = fullAtom(mdia.getLeafChild(AtomTypes.MDHD));
        // mdhd uses the same version layout; after the times come the timescale and a duration
        // that is 64-bit in version 1 and unsigned 32-bit in version 0.
        boolean version1 = data.data[8] == 1;
        data.skipBytes(version1 ? 16 : 8);
        track.timescale = data.readUnsignedInt();
        long duration = version1 ? data.readLong() : data.readUnsignedInt();
        // Converts media ticks to microseconds: a timescale of 90000 and a duration of 900000 give
        // 900000*1000000/90000 = 10000000 us.
        track.durationUs = duration * 1000000L / track.timescale;
        return track;
    }

    /**
     * The sample tables of stbl: stsz/stz2, stco/co64, stsc, stts and stss. Never null: a missing
     * stbl or stsz gives no samples.
     */
    public static Track.SampleTables parseSampleTables(Track track, AtomTypes.ContainerAtom stbl) {
        Track.SampleTables tables = new Track.SampleTables();
        // Without stbl, every array keeps its empty default and sampleCount stays 0.
        if (stbl == null) return tables;

        AtomTypes.LeafAtom stsz = stbl.getLeafChild(AtomTypes.STSZ);
        if (stsz != null) {
            ParsableByteArray data = fullAtom(stsz);
            // A non-zero shared size means every sample has that size and no per-sample table
            // follows.
            int sampleSize = data.readInt();
            tables.sampleCount = data.readInt();
            tables.sizes = new int[tables.sampleCount];
            for (int i = 0; i < tables.sampleCount; i++) {
                tables.sizes[i] = sampleSize != 0 ? sampleSize : data.readInt();
            }
        } else if (stbl.getLeafChild(AtomTypes.STZ2) != null) {
            ParsableByteArray data = fullAtom(stbl.getLeafChild(AtomTypes.STZ2));
            // The first int holds 24 reserved bits and an 8-bit field size of 4, 8 or 16; the mask
            // keeps the field size.
            int fieldSize = data.readInt() & 0xff;
            tables.sampleCount = data.readInt();
            tables.sizes = new int[tables.sampleCount];
            for (int i = 0; i < tables.sampleCount; i++) {
                if (fieldSize == 4) {
                    int packedSizes = data.data[data.position + i / 2] & 0xff;
                    // Four-bit sizes pack two samples per byte, high nibble first: a byte 0x3A
                    // gives 3 for the even sample and 10 for the odd one.
                    tables.sizes[i] = i % 2 == 0 ? packedSizes >> 4 : packedSizes & 0x0f;
                } else {
                    // Any field size other than 4 or 8 is read as a 16-bit big-endian value.
                    tables.sizes[i] = fieldSize == 8 ? data.readUnsignedByte()
                            : data.readUnsignedByte() << 8 | data.readUnsignedByte();
                }
            }
        }
        // The sizes array is empty when neither stsz nor stz2 exists, which leaves totalSize at 0.
        for (int size : tables.sizes) tables.totalSize += size;

        AtomTypes.LeafAtom stco = stbl.getLeafChild(AtomTypes.STCO);
        // When both atoms exist, stco is used; co64 is looked up only when stco is missing, and
        // its offsets are then read as 64-bit values.
        boolean co64 = stco == null;
        if (co64) stco = stbl.getLeafChild(AtomTypes.CO64);
        if (stco != null) {
            ParsableByteArray data = fullAtom(stco);
            tables.chunkOffsets = new long[data.readInt()];
            for (int i = 0; i < tables.chunkOffsets.length; i++) {
                tables.chunkOffsets[i] = co64 ? data.readLong() : data.readUnsignedInt();
            }
        }

        // stsc runs {first chunk, samples per chunk, description} spread over every chunk
        tables.samplesPerChunk = new int[tables.chunkOffsets.length];
        AtomTypes.LeafAtom stsc = stbl.getLeafChild(AtomTypes.STSC);
        if (stsc != null) {
            ParsableByteArray data = fullAtom(stsc);
            int entries = data.readInt();
            for (int i = 0; i < entries; i++) {
                int firstChunk = data.readInt();
                int samples = data.readInt();
                // Skips the sample description index, which is not kept.
                data.skipBytes(4);
                // Each entry fills every chunk from its 1-based first chunk to the end, so a later
                // entry overwrites the tail: entries {1,10} and {3,5} over 4 chunks give
                // [10,10,5,5].
                for (int c = firstChunk - 1; c < tables.samplesPerChunk.length; c++) {
                    tables.samplesPerChunk[c] = samples;
                }
            }
        }

        // Without stts, every time stays 0.
        tables.timesUs = new long[tables.sampleCount];
        AtomTypes.LeafAtom stts = stbl.getLeafChild(AtomTypes.STTS);
        if (stts != null) {
            ParsableByteArray data = fullAtom(stts);
            int entries = data.readInt();
            long time = 0;
            for (int i = 0, sample = 0; i < entries; i++) {
                long count = data.readUnsignedInt();
                long delta = data.readUnsignedInt();
                // Time accumulates in media ticks across entries and is converted for each sample;
                // counts beyond sampleCount are ignored. At a timescale of 90000, one entry {3,
                // 3000} gives 0, 33333 and 66666 us.
                for (long n = 0; n < count && sample < tables.sampleCount; n++, time += delta) {
                    tables.timesUs[sample++] = time * 1000000L / track.timescale;
                }
            }
        }

        tables.syncSamples = new boolean[tables.sampleCount];
        AtomTypes.LeafAtom stss = stbl.getLeafChild(AtomTypes.STSS);
        if (stss == null) {
            // A missing stss means every sample is a sync sample.
            Arrays.fill(tables.syncSamples, true);
        } else {
            ParsableByteArray data = fullAtom(stss);
            int entries = data.readInt();
            for (int i = 0; i < entries; i++) {
                // stss numbers samples from 1, hence the minus one.
                tables.syncSamples[data.readInt() - 1] = true;
            }
        }
        return tables;
    }

    /** The atom's data positioned after its header (8 bytes) and version/flags (4 bytes). */
    private static ParsableByteArray fullAtom(AtomTypes.LeafAtom atom) {
        // Returns the atom's own buffer after resetting its position, so each call restarts
        // reading and every reader of that atom shares one position.
        atom.data.setPosition(12);
        return atom.data;
    }
}
