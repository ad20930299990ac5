/*
 * Reads an MP4 or QuickTime file atom by atom from an InputStream and builds its Track array from
 * the moov atom. parseAtoms loops on state: readAtomHeader reads each header and pushes container
 * atoms onto atomStack with their end offset, while processAtomPayload buffers selected leaf atoms
 * into the innermost open container and skips the rest. bytesRead is the shared stream offset in
 * which every end position is measured. popAtomsEndingAt closes containers whose end has been
 * reached and attaches each to its parent. When moov closes, tracks are built and the loop stops;
 * the ftyp atom decides whether the file is accepted and whether it counts as QuickTime.
 */
package mp4.demux;

import app.util.AppUtils;
import lombok.SneakyThrows;
import mp4.demux.atom.AtomParser;
import mp4.demux.atom.AtomParser.AtomTypes;
import mp4.demux.atom.ParsableByteArray;
import mp4.demux.atom.Track;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Container mp4 format parser
 *
 */
public class Mp4Parser {

    /**
     * Checked as the ftyp major brand and among the compatible brands; finding it sets
     * isQuickTime.
     */
    public static final int FOURCC_TYPE_QUICKTIME = AppUtils.fourCc("qt  ");

    /**
     * Brands that make an ftyp valid, in addition to any brand passing the 3gp prefix test in
     * processAtomPayload.
     */
    public static final int[] COMPATIBLE_FTYP_BRANDS = new int[]{
            AppUtils.fourCc("isom"),
            AppUtils.fourCc("iso2"),
            AppUtils.fourCc("avc1"),
            AppUtils.fourCc("hvc1"),
            AppUtils.fourCc("hev1"),
            AppUtils.fourCc("mp41"),
            AppUtils.fourCc("mp42"),
            AppUtils.fourCc("3g2a"),
            AppUtils.fourCc("3g2b"),
            AppUtils.fourCc("3gr6"),
            AppUtils.fourCc("3gs6"),
            AppUtils.fourCc("3ge6"),
            AppUtils.fourCc("3gg6"),
            AppUtils.fourCc("M4V "),
            AppUtils.fourCc("M4A "),
            AppUtils.fourCc("f4v "),
            AppUtils.fourCc("kddi"),
            AppUtils.fourCc("M4VP"),
            AppUtils.fourCc("qt  "),
            AppUtils.fourCc("MSNV"),
    };


    /**
     * Assigned only when a moov atom closes, and then holds only tracks with at least one sample.
     */
    public Track[] tracks;
    public boolean isQuickTime;

    /**
     * 16 bytes leave room for the 8-byte header plus an 8-byte large size.
     */
    public ParsableByteArray headerBuffer = new ParsableByteArray(16);

    /**
     * When non-null, each header read appends the atom type, preceded by a marker for 64-bit
     * sizes.
     */
    public StringBuilder debugLog;

    /**
     * Atom size (the atom header inclusive)
     */
    public long atomSize;
    /**
     * Atom type encoded as an int with ASCII
     */
    public int atomType;
    /**
     * Number of atom header bytes read so far
     */
    public int atomHeaderSize;

    /**
     * Whole-atom buffer for the current leaf when its type is kept; null makes processAtomPayload
     * skip the payload instead.
     */
    public ParsableByteArray atomData;
    /**
     * Open container atoms, innermost on top, each carrying its end offset in bytesRead terms.
     */
    public Stack<AtomTypes.ContainerAtom> atomStack = new Stack<>();

    private static final int STATE_START = 1;
    private static final int STATE_READING_ATOM_PAYLOAD = 2;
    private static final int STATE_FINISHED_READING_ATOMS = 3;
    /**
     * STATE_START reads a header, STATE_READING_ATOM_PAYLOAD handles a payload, and
     * STATE_FINISHED_READING_ATOMS ends parseAtoms.
     */
    public int state;
    /**
     * Bytes consumed from inputStream so far, including skipped bytes.
     */
    public long bytesRead;

    public InputStream inputStream;

    /**
     * Makes one read call, returns false only at end of stream, and adds the count actually
     * returned to bytesRead.
     */
    public final boolean readBytes(byte[] data, int offset, int length) {
        try {
            int read = inputStream.read(data, offset, length);
            if (read != -1) {
                advancePosition(read);
                return true;
            }
        } catch (IOException e) {
            // parseAtoms reports it as a ParseException
            throw new RuntimeException(e);
        }
        return false;
    }

    /**
     * Pops every container whose end offset equals endingPosition, innermost first, so nested
     * containers that end together all close; a container ending elsewhere stops the loop. A
     * closed container other than moov is added to its parent's children, or dropped if none is
     * open.
     */
    public final void popAtomsEndingAt(long endingPosition) {

        while (!atomStack.isEmpty() && atomStack.peek().endPosition == endingPosition) {
            AtomTypes.ContainerAtom atom = atomStack.pop();
            if (atom.type == AtomTypes.MOOV) {
                List<Track> tracks = new ArrayList<>();
                long smallestTrackOffset = Long.MAX_VALUE;
                for (int i = 0; i < atom.containerChildren.size(); i++) {
                    AtomTypes.ContainerAtom child = atom.containerChildren.get(i);
                    if (child.type == AtomTypes.MVEX) {
                        AtomParser.parseMvex(child);
                    } else if (child.type == AtomTypes.TRAK) {
                        // Tracks that parseTrack returns as null are skipped; a track lacking mdia
                        // or minf throws, and parseAtoms turns that into a ParseException.
                        Track track = AtomParser.parseTrack(child, atom.getLeafChild(AtomTypes.MVHD), isQuickTime);
                        if (track != null) {
                            AtomTypes.ContainerAtom mdiaAtom = child.getContainerChild(AtomTypes.MDIA);
                            if (mdiaAtom == null) throw new NullPointerException("mdiaAtom is null");
                            AtomTypes.ContainerAtom minfAtom = mdiaAtom.getContainerChild(AtomTypes.MINF);
                            if (minfAtom == null) throw new NullPointerException("minfAtom is null");
                            AtomTypes.ContainerAtom stblAtom = minfAtom.getContainerChild(AtomTypes.STBL);
                            Track.SampleTables sampleTables = AtomParser.parseSampleTables(track, stblAtom);
                            // Tracks without samples are left out of tracks.
                            if (sampleTables.sampleCount == 0) { // no sample
                                continue;
                            } else {

                                if (track.durationUs > 0) {
                                    // Bits per second: 1,000,000 bytes over 2,000,000 us gives 1e6
                                    // * 8 * 1e6 / 2e6 = 4,000,000.
                                    track.format.bitrate = (int) ((sampleTables.totalSize * 8L * 1000000L) / track.durationUs);
                                }

                                track.sampleTables = sampleTables;

                                tracks.add(track);

                                long firstSampleOffset = sampleTables.chunkOffsets[0];

                                if (firstSampleOffset < smallestTrackOffset) {
                                    smallestTrackOffset = firstSampleOffset;
                                }
                            }
                        }
                    }
                }
                // After moov closes, the stack is cleared and the finished state ends parsing, so
                // atoms after moov are never read.
                this.tracks = tracks.toArray(new Track[0]);
                atomStack.clear();
                state = STATE_FINISHED_READING_ATOMS;
            } else if (!atomStack.isEmpty()) {
                atomStack.peek().containerChildren.add(atom);
            }
        }
        // Otherwise the next loop pass reads a new header.
        if (state != STATE_FINISHED_READING_ATOMS) {
            resetState();
        }
    }

    /**
     * Returns false when the 8-byte header cannot be read, which stops parseAtoms. Afterwards
     * bytesRead points at the payload. The state is STATE_START again for a container, or
     * STATE_READING_ATOM_PAYLOAD for a leaf.
     */
    public final boolean readAtomHeader() {
        if (atomHeaderSize == 0) {
            if (!readBytes(headerBuffer.data, 0, 8))
                return false;
            atomHeaderSize = 8;
            headerBuffer.setPosition(0);
            atomSize = headerBuffer.readUnsignedInt();
            atomType = headerBuffer.readInt();
        }

        //  the atom size is a 64 bit number
        //   | size |  type    |  large size | data...
        //   |  1   |  ----    |   ------    | ----
        if (atomSize == 1) {
            // We have extended the atom header
            readBytes(headerBuffer.data, 8, 8);
            atomHeaderSize += 8;
            // Reads from position 8, where the earlier readInt left the buffer.
            atomSize = headerBuffer.readLong();    // new atom size
            if (debugLog != null)
                debugLog.append("64bit_");
        }
        if (debugLog != null)
            debugLog.append(AtomTypes.typeToString(atomType)).append("_");
        // container parent
        if (atomType == AtomTypes.MOOV
                || atomType == AtomTypes.TRAK
                || atomType == AtomTypes.MDIA
                || atomType == AtomTypes.MINF
                || atomType == AtomTypes.STBL
                || atomType == AtomTypes.MVEX
                || atomType == AtomTypes.EDTS
                || atomType == AtomTypes.UDTA) {
            // bytesRead already counts the header, so subtracting it gives the absolute end. A
            // 1000-byte moov at offset 32 with an 8-byte header has bytesRead 40 and end 40 + 1000
            // - 8 = 1032.
            long endingPosition = bytesRead + atomSize - atomHeaderSize;
            atomStack.add(new AtomTypes.ContainerAtom(atomType, endingPosition));
            // A container with no payload closes at once; otherwise the next header read is its
            // first child.
            if (atomSize == atomHeaderSize) {
                popAtomsEndingAt(endingPosition);
            } else {
                resetState();
            }
        } else {  // leaf parent
            if (atomType == AtomTypes.MVHD
                    || atomType == AtomTypes.TKHD
                    || atomType == AtomTypes.MDHD
                    || atomType == AtomTypes.HDLR
                    || atomType == AtomTypes.STTS
                    || atomType == AtomTypes.STSS
                    || atomType == AtomTypes.CTTS
                    || atomType == AtomTypes.ELST
                    || atomType == AtomTypes.STSD

                    || atomType == AtomTypes.STSC
                    || atomType == AtomTypes.STSZ
                    || atomType == AtomTypes.STZ2
                    || atomType == AtomTypes.STCO
                    || atomType == AtomTypes.CO64

                    || atomType == AtomTypes.FTYP

                    || atomType == AtomTypes.FREE
            ) {
                // Kept leaf types get a buffer sized for the whole atom with the first 8 header
                // bytes copied in; the payload is then read in after atomHeaderSize.
                atomData = new ParsableByteArray((int) atomSize);
                System.arraycopy(headerBuffer.data, 0, atomData.data, 0, 8);
            } else {
                atomData = null;
            }
            state = STATE_READING_ATOM_PAYLOAD;
        }
        return true;
    }

    public final void processAtomPayload() throws ParseException {
        // Computed before reading, because reading advances bytesRead.
        long atomPayloadSize = atomSize - atomHeaderSize;
        long atomEndPosition = bytesRead + atomPayloadSize;
        if (atomData != null) {
            readBytes(atomData.data, atomHeaderSize, (int) atomPayloadSize);
            if (atomType == AtomTypes.FTYP) {

                boolean valid = true;
                boolean quickTime;

                ParsableByteArray atomData = this.atomData;
                // Skips the 8-byte header to reach the major brand.
                atomData.setPosition(8);
                int majorBrand = atomData.readInt();

                if (majorBrand != FOURCC_TYPE_QUICKTIME) {
                    quickTime = false;
                    valid = false;
                    // Skips the four bytes after the major brand, then scans each remaining
                    // four-byte brand.
                    atomData.skipBytes(4);
                    while (atomData.bytesLeft() > 0) {
                        int brand = atomData.readInt();
                        // any "3gp*" brand is accepted as well
                        boolean compatible = brand >>> 8 == AppUtils.fourCc("3gp");
                        if (!compatible) {
                            for (int compatibleBrand : COMPATIBLE_FTYP_BRANDS) {
                                if (brand == compatibleBrand) {
                                    compatible = true;
                                    break;
                                }
                            }
                        }
                        // Any compatible brand makes the file valid; scanning continues only to
                        // look for the QuickTime brand.
                        if (compatible) {
                            valid = true;
                            if (brand == FOURCC_TYPE_QUICKTIME) {
                                quickTime = true;
                                break;
                            }
                        }
                    }
                } else {
                    quickTime = true;
                }

                if (quickTime) {
                    isQuickTime = true;
                }

                // Thrown here, then wrapped again by parseAtoms.
                if (!valid) {
                    throw new ParseException("Not a valid mp4 file.");
                }

            } else if (!atomStack.isEmpty()) {
                // ftyp is handled above and never attached; other buffered leaves join the
                // innermost open container, or are dropped when none is open.
                atomStack.peek().leafChildren.add(new AtomTypes.LeafAtom(atomType, atomData));
            }
        } else if (atomPayloadSize > 0) {  // skip atoms
            try {
                // Adds the count that skip reports, which may be less than requested.
                advancePosition(inputStream.skip(atomPayloadSize));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        // Closes any containers that end exactly where this atom ends.
        popAtomsEndingAt(atomEndPosition);
    }

    /**
     * Runs from the finally block in parseAtoms, so the stream is closed and the stack emptied
     * after both success and failure.
     */
    public final void closeInput() {
        if (inputStream != null) {
            try {
                inputStream.close();
                inputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        atomStack.clear();
    }

    public final void resetState() {
        // With atomHeaderSize at 0, readAtomHeader reads a fresh header.
        state = STATE_START;
        atomHeaderSize = 0;
    }

    public final void advancePosition(long bytesSkipped) {
        // The -1 that a read returns at end of stream is not counted.
        if (bytesSkipped != -1)
            bytesRead += bytesSkipped;
    }

    /**
     * Thread safe
     */
    @SneakyThrows
    public synchronized void parseFile(String filePathName) {
        // A missing file becomes a ParseException naming the path; @SneakyThrows lets that checked
        // exception escape without a throws clause.
        try {
            inputStream = new FileInputStream(filePathName);
            parseAtoms();
        } catch (FileNotFoundException e) {
            throw new ParseException("File " + filePathName + " not found.", e);
        }
    }

    /**
     * Same as parseFile but reads from an open descriptor, which closeInput closes along with the
     * stream.
     */
    public synchronized void parseFileDescriptor(FileDescriptor fd) {
        inputStream = new FileInputStream(fd);
        parseAtoms();
    }

    /**
     * Returns the first video track, or null if tracks is unset or holds no video track.
     */
    public Track getVideoTrack() {
        if (tracks != null) {
            for (Track track : tracks) {
                if (track.trackType == Track.TYPE_VIDEO) {
                    return track;
                }
            }
        }
        return null;
    }

    @SneakyThrows
    public final void parseAtoms() {

        try {
            boolean continueReading = true;
            headerBuffer.setPosition(0);
            atomStack.clear();
            resetState();
            while (continueReading) {
                switch (state) {
                    case STATE_START:
                        continueReading = readAtomHeader();
                        break;
                    case STATE_READING_ATOM_PAYLOAD:
                        processAtomPayload();
                        break;
                    default:
                        continueReading = false;
                }
            }
        } catch (Exception e) {
            throw new ParseException("Parse mp4 file error when parsing atom " + atomType + " " + AtomTypes.typeToString(atomType), e);
        } finally {
            closeInput();
        }

    }


    /**
     * A checked IOException subtype, so callers of parseFile get it even though that method
     * declares no throws clause.
     */
    public static class ParseException extends IOException {
        public ParseException(String msg) {
            super(msg);
        }

        public ParseException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }
}
