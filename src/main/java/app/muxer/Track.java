package app.muxer;

import app.util.BitmapUtils;

import android.media.MediaFormat;
import android.util.Pair;

import app.media.frame.EncodedFrame;
import app.util.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

// Helper class that represents a stack of samples.
public class Track implements RandomAccessWriter.ChunkListener {

    // Whether this track is audio or video or other.
    public boolean isAudio;
    public boolean isVideo;

    /**
     * True only for "video/avc"; it makes the writer thread use writeBuffer instead of
     * writeSample.
     */
    public boolean isAvc;

    // Parent muxer.
    public Mp4Muxer muxer;

    // Track ID.
    public int trackId;

    // MPEG-4 specific IDs.
    public int timescale;
    public String mimeType;
    public int width;
    public int height;
    public int sampleRate;
    public int channelCount;
    public byte[] codecConfig;
    public int csdLength;
    /**
     * Per-track tables. sampleToChunk holds {firstChunk, samplesPerChunk} and timeToSample holds
     * {count, duration}. New offsets go to offsets32 or offsets64, never both at once.
     */
    public List<Integer> sampleSizes = new ArrayList<>();
    public List<Integer> offsets32 = new ArrayList<Integer>();
    public List<int[]> sampleToChunk = new ArrayList<>();
    public List<Integer> chunkSizes = new ArrayList<>();
    public List<int[]> timeToSample = new ArrayList<>();
    public List<int[]> pendingRuns = new ArrayList<>();
    public List<Long> offsets64 = new ArrayList<Long>();
    // 1-based numbers of the key-frame samples (the stss table).
    public List<Integer> syncSamples = new ArrayList<>();

    // Information regarding the last sample written.
    public int sameDurationCount = 1;
    public long lastChunkTimeUs;
    public long lastSampleDuration;    // Duration of the last sample.

    public boolean isFirstSample = true;

    // Use 64 bit chunk offsets, if automatic bit mode is enabled, starts
    // with 32-bit offsets and changes to 64-bit if the file becomes too large.
    public boolean use64BitOffsets = false;

    // Samples are grouped into chunks; pending samples wait here until they are flushed.
    public int mode = 0;
    public int groupIndex = 0;
    public List<EncodedFrame> pendingSamples = new ArrayList<EncodedFrame>();

    public long chunkDurationUs = 1000000;

    public long lastChunkDurationUs;

    // Flag to indicate that there's pending samples that need flush.
    public boolean needsFlush = false;

    // Buffer pool.
    public BufferPool bufferPool;

    public long firstSampleTime = 0;
    public long sampleTime = 0;
    public int frameCount;
    public long presentationOffset;
    public long lastPresentation;
    public boolean keyframeSeen = false;

    public long lastPtsUs;
    public long baseTimeUs;

    /**
     * The format must carry a MIME type. Video also needs width and height, and audio needs sample
     * rate and channel count.
     */
    public Track(Mp4Muxer muxer, MediaFormat format, int trackId) {
        this.muxer = muxer;
        this.trackId = trackId;

        String mime = format.getString(MediaFormat.KEY_MIME);
        isAudio = mime.startsWith("audio/");
        isVideo = mime.startsWith("video/");

        isAvc = mime.equals("video/avc");
        // Time scale.
        this.mimeType = mime;
        // Video and other tracks keep 90000. Audio replaces it with the sample rate, for example
        // 44100.
        timescale = 90000;

        // Specific parameters for video or audio.
        if (isVideo) {
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
        } else if (isAudio) {
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // Audio uses the sample rate as time scale (each sample is a fixed amount of time).
            timescale = sampleRate;
        }

        ByteBuffer b0 = BitmapUtils.getBuffer(format, "csd-0");
        ByteBuffer b1 = BitmapUtils.getBuffer(format, "csd-1");

        if (isVideo) {
            // Build the decoder specific data from the CSD buffers.
            if (b0 != null && b1 != null) {
                int index = 0;
                int nalCount, start, i;
                // mark/reset leaves each CSD buffer at its original position, so the format can be
                // read again.
                byte[] csd0 = new byte[b0.remaining()];
                ((Buffer) b0).mark();
                b0.get(csd0);
                ((Buffer) b0).reset();
                byte[] csd1 = new byte[b1.remaining()];
                ((Buffer) b1).mark();
                b1.get(csd1);
                ((Buffer) b1).reset();

                // Fixed 1024-byte buffer; csdLength records how much of it is used. The header
                // bytes plus every SPS and PPS, each with its 2-byte length, must fit in it.
                this.codecConfig = new byte[1024];
                this.codecConfig[index++] = (byte) 0x01; // Version
                this.codecConfig[index++] = (byte) 0x64; // Profile

                this.codecConfig[index++] = (byte) 0x00; // Compat

                this.codecConfig[index++] = (byte) 0x0d; // Level

                // The low two bits are 3, meaning 4-byte NAL lengths.
                this.codecConfig[index++] = (byte) 0xff; // 6 reserved bits + 'NAL length - 1'
                // numOfSequenceParameterSets (3 reserved bits + 'num of SPS'), filled in below.
                index++;

                // Copy every NAL unit that follows a 00 00 00 01 start code, prefixed by its 16-bit length.
                nalCount = start = i = 0;
                // Bytes before the first start code are skipped because start is still 0. Example:
                // 20 bytes beginning 00 00 00 01 copy the 16 bytes after the start code with
                // length 00 10. Input shorter than 4 bytes yields no units.
                do {
                    int end = csd0.length - 4;
                    if (i < end && ((csd0[i] & 0xFF) != 0 || (csd0[i + 1] & 0xFF) != 0 || (csd0[i + 2] & 0xFF) != 0 || (csd0[i + 3] & 0xFF) != 1)) {
                        i++;
                    } else {
                        if (i >= end) {
                            i = csd0.length;
                        }
                        if (start > 0) {
                            int csd0_size = i - start;
                            this.codecConfig[index++] = (byte) (csd0_size >> 8);
                            this.codecConfig[index++] = (byte) (csd0_size & 0xFF);
                            System.arraycopy(csd0, start, this.codecConfig, index, csd0_size);
                            index += csd0_size;
                            nalCount++;
                        }
                        i += 4;
                        start = i;
                    }
                } while (i < csd0.length);
                logDebug("csd0 contains " + nalCount + " params");
                // The top three bits are set and the low five hold the count, so one SPS gives
                // 0xE1.
                this.codecConfig[5] = (byte) (nalCount | 0xE0);
                if (nalCount > 0) {
                    // Profile, compatibility and level are the 3 bytes after the SPS NAL header.
                    System.arraycopy(this.codecConfig, 9, this.codecConfig, 1, 3);
                }

                // numOfPictureParameterSets, filled in below.
                int ppsCountIndex = index++;

                nalCount = start = i = 0;
                do {
                    int end = csd1.length - 4;
                    if (i < end && ((csd1[i] & 0xFF) != 0 || (csd1[i + 1] & 0xFF) != 0 || (csd1[i + 2] & 0xFF) != 0 || (csd1[i + 3] & 0xFF) != 1)) {
                        i++;
                    } else {
                        if (i >= end) {
                            i = csd1.length;
                        }
                        if (start > 0) {
                            int csd1_size = i - start;
                            this.codecConfig[index++] = (byte) (csd1_size >> 8);
                            this.codecConfig[index++] = (byte) (csd1_size & 0xFF);
                            System.arraycopy(csd1, start, this.codecConfig, index, csd1_size);
                            index += csd1_size;
                            nalCount++;
                        }
                        i += 4;
                        start = i;
                    }
                } while (i < csd1.length);
                this.codecConfig[ppsCountIndex] = (byte) nalCount;
                this.csdLength = index;

            }


        } else if (b0 != null) {
            // For non-video tracks csd-0 is copied unchanged and csd-1 is ignored. Without csd-0,
            // codecConfig stays null and csdLength stays 0.
            this.codecConfig = new byte[b0.remaining()];
            ((Buffer) b0).mark();
            b0.get(this.codecConfig);
            ((Buffer) b0).reset();
            this.csdLength = b0.remaining();
        }

        // -1 means no previous timestamp; adjustTimestamp then adds no offset.
        this.lastPtsUs = -1;
        this.bufferPool = new BufferPool(500);
    }

    /**
     * The switch to 64-bit is one-way. While muxer.keep32BitOffsets is true it never happens, and
     * the cast keeps only the low 32 bits: 0x100000010 is stored as 0x10.
     */
    public void addChunkOffset(long offset) {
        if (!muxer.keep32BitOffsets && offset > 0xFFFFFFFFL) {
            use64BitOffsets = true;
        }
        if (use64BitOffsets) {
            offsets64.add(offset);
        } else {
            offsets32.add((int) offset);
        }
    }

    // Adds a time-to-sample entry.
    public final void addTimeToSample(int sampleCount, int duration) {
        // Zero durations are still recorded, only logged.
        if (duration == 0) {
            logDebug("0-duration samples found: " + sampleCount);
        }

        timeToSample.add(new int[]{sampleCount, duration});
    }

    // Hands the pending samples to the writer thread.
    public final boolean flushSamples() {
        // Requires muxer.handler to be set. The samples are copied into a pooled list so
        // pendingSamples can be refilled at once while the writer works on the copy. After a
        // writer failure nothing is posted, yet pendingSamples is still cleared, so those samples
        // are dropped.
        boolean posted = false;

        // Skip writing once the writer has failed.
        List<EncodedFrame> samples = pendingSamples;
        if (!muxer.writeFailed) {
            List<EncodedFrame> buffer = muxer.pendingBuffers.poll();
            if (buffer == null) {
                buffer = new ArrayList<EncodedFrame>(samples.size());
            }
            // A list from the pool still holds the frames of its previous batch.
            buffer.clear();
            buffer.addAll(samples);

            muxer.handler.obtainMessage(0, Pair.create(this, buffer))
                    .sendToTarget();
            posted = true;
        }

        samples.clear();

        return posted;
    }

    public long adjustTimestamp(long ts) {
        // Returns baseTimeUs unchanged for negative ts, a repeated ts, or no previous one.
        // Otherwise it adds lastPtsUs - ts: base 1000, last 5000, ts 4000 give 2000. lastPtsUs is
        // not updated here.
        long offsetUs = (ts < 0 || ts == lastPtsUs || lastPtsUs == -1) ? 0 : lastPtsUs - ts;
        return baseTimeUs + offsetUs;
    }

    public static void logDebug(String s) {
        Logger.debug("trk", s);
    }

    /**
     * firstChunk is 1-based, as finishWriting uses it.
     */
    public final void addSampleToChunk(int firstChunk, int samplesPerChunk) {
        sampleToChunk.add(new int[]{firstChunk, samplesPerChunk});
    }
}
