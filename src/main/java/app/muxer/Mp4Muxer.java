package app.muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import app.media.Muxer;
import app.media.debug.MediaFormatXmlWriter;

import app.media.frame.EncodedFrame;
import app.util.Logger;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;

// Manages the creation, recording, and release of the MP4 file.
public class Mp4Muxer implements Muxer {

    // List of tracks in this file.
    public final List<Track> tracks = new ArrayList<Track>(2);

    // Start timestamp for this file (tracks might have different starting times in a muxed file).
    public long startTimestampUs;

    // Whether started or not.
    public boolean started = false;

    // Whether ended or not.
    public boolean ended = false;

    // Metadata.
    public final Map<String, String> metadata = new HashMap<>(10);

    /**
     * Pool of sample lists. The writer thread returns each list here after handling it, and
     * Track.flushSamples takes one back out, so lists are reused across flushes. It is a
     * concurrent queue because the two threads add and poll at the same time.
     */
    public ConcurrentLinkedQueue<List<EncodedFrame>> pendingBuffers;

    /**
     * When null, recordSample and releaseSampleTable do nothing.
     */
    public MediaFormatXmlWriter sampleTableWriter;


    public RandomAccessWriter dataFile;

    // Common state variables between all tracks.

    // When false, tracks switch to 64-bit chunk offsets once an offset no longer fits in 32 bits.
    public boolean keep32BitOffsets;
    // Whether there is recorded data for finishWriting() to finalize.
    public boolean flushPending;
    // Estimated size of the header.
    public long headerSize;

    public long lastTimestampUs;

    public long lastWriteTimestampUs;

    public String outputPath;

    // State variables shared between main and writer threads:

    public boolean writeFailed = false;   // Set once a write fails; later samples are not written.

    // Handler for the writer thread.
    public WriterHandler handler;

    // Writer thread to avoid main thread blocking on write operations.
    public HandlerThread writerThread;

    /**
     * Opens the output file right away in "rw" mode, and sets started so that release() will close
     * it even if nothing is recorded. handler and writerThread are not created here; they must be
     * set before any track calls flushSamples.
     */
    public Mp4Muxer(String outputPath) throws FileNotFoundException {
        this.outputPath = outputPath;
        dataFile = new RandomAccessWriter(outputPath, "rw");
        this.pendingBuffers = new ConcurrentLinkedQueue<>();
        // No start yet: setStartTimestampUs keeps the first time it is given, then the earliest.
        startTimestampUs = -1;

        started = true;
        flushPending = false;
        headerSize = 0;

        lastTimestampUs = 0;
        lastWriteTimestampUs = 0;
        keep32BitOffsets = true;

        // Default metadata.
        headerSize += 66;

        // OS release and SDK level.
        String osVersion = Build.VERSION.RELEASE;
        metadata.put("ro.build.version.release", osVersion);
        // headerSize grows by the length of each metadata value plus fixed amounts. A release
        // string "13" adds 2 + 24 + 32 = 58.
        headerSize += osVersion.length() + 24 + 32;

        // The API level is stored as a decimal string. SDK 33 gives "33", which adds 2 + 20 + 32 =
        // 54.
        String apiLevel = "" + Build.VERSION.SDK_INT;
        metadata.put("ro.build.version.sdk", apiLevel);
        headerSize += apiLevel.length() + 20 + 32;
    }

    /**
     * Appends one "type,size,delta[,1];" entry to the sample table, with type 1 for audio and 0
     * for video. delta is measured from the previous sample of the same kind. A video key frame of
     * 4000 bytes at 1033333 after one at 1000000 gives "0,4000,33333,1;".
     */
    public final void recordSample(boolean isAudio, MediaCodec.BufferInfo info) {
        MediaFormatXmlWriter table = this.sampleTableWriter;
        if (table != null) {
            // The element is opened on the first sample, and releaseSampleTable closes it only if
            // it was opened.
            if (!table.inSampleTable) {
                table.inSampleTable = true;
                table.startElement("sample_table");
            }
            // Flush the table every 5 seconds of media.
            if (info.presentationTimeUs - table.lastFlushTimeUs > 5000000L) {
                // Flush errors are ignored, but lastFlushTimeUs still advances, so the flush is
                // not retried on every sample.
                try {
                    BufferedWriter out = table.writer;
                    if (out != null) {
                        out.flush();
                    }
                } catch (IOException e) { }
                table.lastFlushTimeUs = info.presentationTimeUs;
            }
            long delta;
            if (isAudio) {
                delta = info.presentationTimeUs - table.lastAudioTimeUs;
                table.lastAudioTimeUs = info.presentationTimeUs;
            } else {
                delta = info.presentationTimeUs - table.lastVideoTimeUs;
                table.lastVideoTimeUs = info.presentationTimeUs;
            }
            boolean keyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
            table.writeText(new StringBuilder().append(isAudio ? 1 : 0).append(",").append(info.size).append(",").append(delta)
                    .append(keyFrame ? ",1" : "").append(";").toString());
        }
    }

    public void setStartTimestampUs(long startTimestampUs) {
        Logger.debug("mpw", "setStartTimestampUs: " + startTimestampUs);
        // Keeps the earliest start. The stored value is replaced only when it is negative or later
        // than the argument.
        if (this.startTimestampUs < 0 || this.startTimestampUs > startTimestampUs) {
            this.startTimestampUs = startTimestampUs;
            Logger.debug("mpw", "Earliest track starting time: " + this.startTimestampUs);
        }
    }

    public int getTrackCount() {
        return tracks.size();
    }

    /**
     * Adds a track for the format and returns its index, or -1 once released or after the first
     * sample (the single- or multi-track layout is chosen from the track count). The first track
     * starts the writer thread.
     */
    public synchronized int addTrack(MediaFormat format) {
        if (!started || flushPending) {
            return -1;
        }
        Track track = new Track(this, format, tracks.size() + 1);
        tracks.add(track);
        if (handler == null) {
            writerThread = new HandlerThread("mp4-writer");
            writerThread.start();
            handler = new WriterHandler(writerThread.getLooper(), null);
        }
        if (sampleTableWriter != null) {
            if (track.isAudio) {
                sampleTableWriter.writeAudioFormat(format);
            } else {
                sampleTableWriter.writeVideoFormat(format);
            }
        }
        return tracks.size() - 1;
    }

    /**
     * Takes one encoded sample of the audio or the video track: copies it into the track's pool,
     * hands the frame back to its owner, adds it to the tables and queues it for the writer thread.
     * Empty, codec-config and (for video) pre-key-frame samples are dropped.
     */
    @Override
    public synchronized void submitFrame(boolean isAudio, EncodedFrame frame) {
        Track track = null;
        for (Track t : tracks) {
            if (isAudio ? t.isAudio : t.isVideo) {
                track = t;
                break;
            }
        }
        MediaCodec.BufferInfo info = frame.bufferInfo;
        boolean keyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        if (track == null || !started || writeFailed || info.size <= 0
                || (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                || (track.isVideo && !track.keyframeSeen && !keyFrame)) {
            frame.recycle(false);
            return;
        }
        track.keyframeSeen = true;

        EncodedFrame sample = track.bufferPool.obtain(info.size);
        ByteBuffer src = frame.buffer.duplicate();
        src.clear();
        src.position(info.offset);
        src.limit(info.offset + info.size);
        sample.buffer.put(src);
        sample.buffer.flip();
        long pts = info.presentationTimeUs;
        sample.bufferInfo.set(0, info.size, pts, info.flags);
        sample.timestampUs = pts;
        sample.setPending(true);
        frame.recycle(true);

        // Times in the time table are in the track's timescale, measured from its first sample
        // and rounded, so 1024 AAC samples at 22050 Hz (46439 us) stay 1024.
        if (track.isFirstSample) {
            track.isFirstSample = false;
            track.firstSampleTime = pts;
            track.sampleTime = 0;
            track.lastChunkTimeUs = 0;
            setStartTimestampUs(pts);
        } else {
            long time = ((pts - track.firstSampleTime) * track.timescale + 500000L) / 1000000L;
            long delta = Math.max(0, time - track.sampleTime);
            track.sampleTime = time;
            // sameDurationCount counts the run of equal deltas; finishWriting adds the last sample.
            if (track.sampleSizes.size() == 1) {
                track.lastSampleDuration = delta;
            } else if (delta == track.lastSampleDuration) {
                track.sameDurationCount++;
            } else {
                track.addTimeToSample(track.sameDurationCount, (int) track.lastSampleDuration);
                track.sameDurationCount = 1;
                track.lastSampleDuration = delta;
            }
        }

        // Several tracks: a chunk per second of media, posted when the next one begins.
        long relativeUs = pts - track.firstSampleTime;
        if (tracks.size() > 1 && !track.pendingSamples.isEmpty()
                && relativeUs - track.lastChunkTimeUs >= track.chunkDurationUs) {
            track.addSampleToChunk(++track.groupIndex, track.pendingSamples.size());
            track.flushSamples();
            track.lastChunkTimeUs = relativeUs;
        }
        track.pendingSamples.add(sample);
        track.sampleSizes.add(info.size);
        if (keyFrame) {
            track.syncSamples.add(track.sampleSizes.size());
        }
        // One track: every sample is posted at once; they all form one chunk.
        if (tracks.size() == 1) {
            track.flushSamples();
        }
        track.needsFlush = true;
        flushPending = true;
    }

    /**
     * Writes the remaining bytes of the array-backed buffer from its position; a buffer without an
     * accessible array cannot be written this way. Returns the file position before the write,
     * which is the sample's offset, or -1 on IOException. When writing is disabled, nothing is
     * written and the size is recorded as 0.
     */
    public long writeSample(boolean isAudio, EncodedFrame sample) {
        try {
            long pos = dataFile.getFilePointer();
            RandomAccessWriter file = dataFile;
            ByteBuffer data = sample.buffer;
            long written;
            if (!file.writeEnabled) {
                written = 0;
            } else {
                long start = file.getFilePointer();
                int remaining = data.remaining();
                file.write(data.array(), data.arrayOffset() + data.position(), remaining);
                written = file.getFilePointer() - start;
            }
            // The size becomes the byte count that actually reached the file, so the sample table
            // matches the data.
            sample.bufferInfo.size = (int) written;
            recordSample(isAudio, sample.bufferInfo);
            return pos;
        }
        catch(IOException e) {
            return -1;
        }
    }
    /**
     * Used for AVC tracks. It has the same contract as writeSample: it returns the start offset,
     * or -1 on failure.
     */
    public long writeBuffer(boolean isAudio, EncodedFrame sample) {
        try {
            long pos = dataFile.getFilePointer();
            long written = dataFile.writeBuffer(sample.buffer);
            sample.bufferInfo.size = (int) written;
            recordSample(isAudio, sample.bufferInfo);
            return pos;
        }
        catch(IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Does nothing once started is false, so repeated calls are harmless.
     */
    public void release() {
        // Only attempt to release if we've started!
        if (!started) {
            return;
        }

        // Make sure to write all pending data items.
        if (flushPending) {
            // finishWriting ends by calling release() itself. Because it clears flushPending
            // first, that nested call does not come back here.
            finishWriting();
        }

        try {
            if (dataFile != null) {
                dataFile.close();
            }
        }
        catch (IOException e) { }

        if (writerThread != null) {
            // quit() drops messages that have not been handled yet. finishWriting uses quitSafely
            // and join instead, so queued writes land before the header is written.
            writerThread.quit();
        }

        tracks.clear();

        releaseSampleTable();

        started = false;
        flushPending = false;
    }
    public class WriterHandler extends Handler {

        public WriterHandler(Looper looper, Handler.Callback callback) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.obj is the Pair posted by Track.flushSamples: the track and a list taken from
            // the pool.
            Pair<Track, List<EncodedFrame>> data = (Pair<Track, List<EncodedFrame>>) msg.obj;

            Track track = data.first;
            List<EncodedFrame> pendingSamples = data.second;

            // Write all the samples we have.
            boolean failed = true;
            // Only the first sample's offset goes into the chunk offset table; the others follow
            // it contiguously in the file. If a write fails, the loop stops, and the remaining
            // samples keep their pending flag.
            if (!writeFailed) {
                failed = false;
                boolean first = true;
                long offset;
                for (EncodedFrame sample : pendingSamples) {
                    if (track.isAvc)
                        offset = writeBuffer(track.isAudio, sample);
                    else
                        offset = writeSample(track.isAudio, sample);

                    if (offset < 0) {
                        failed = true;
                        break;
                    } else if (first) {
                        // Add the sample offset to the offset table.
                        track.addChunkOffset(offset);
                        first = false;
                    }

                    sample.setPending(false);
                }
            }
            // A failure, or a batch skipped after an earlier failure, keeps writeFailed true, which
            // stops writes for every track. The list is then returned to the pool uncleared;
            // flushSamples clears it before reuse.
            writeFailed = failed;

            // Reclaim the list of samples.
            pendingBuffers.add(data.second);
        }
    }

    /**
     * False when finishing the data or writing the header fails.
     * Order matters here: close the last chunk of each track, complete the
     * time table, move the offsets, let the writer thread drain, and only then finish the data and
     * write the header.
     */
    public boolean finishWriting() {
        if (!started) {
            return true;
        }

        // Nothing was recorded, just stop here.
        if (!flushPending) {
            release();
            return true;
        }

        flushPending = false;

        // Flush all pending samples.
        boolean noSamples = tracks.isEmpty();
        for (Track track : tracks) {
            if (track.needsFlush) {
                track.needsFlush = false;

                // Add muxed chunk.
                if (track.muxer.tracks.size() == 1) {
                    // With a single track, one entry starting at chunk 1 covers every sample.
                    track.addSampleToChunk(1, track.sampleSizes.size());
                }
                else {
                    // If there was at least a sample on the list, add a new group (demuxed chunk).
                    if (!track.pendingSamples.isEmpty()) {
                        // Chunk numbers are 1-based, hence the pre-increment. Any leftover samples
                        // are posted as the final chunk.
                        track.addSampleToChunk(++track.groupIndex,
                                track.pendingSamples.size());
                        track.flushSamples();
                    }
                }

                // Add last sample to the time table.
                if (track.sampleSizes.size() == 1) {
                    // A lone sample has no later sample to measure from, so its duration is 0.
                    track.lastSampleDuration = 0;
                } else {
                    track.sameDurationCount++;
                }
                // With sameDurationCount still at its initial 1, a one-sample track gets the single
                // entry (1, 0), and the second call is skipped because 1 - 1 is 0.
                if (track.sampleSizes.size() <= 2) {
                    track.addTimeToSample(1, (int) track.lastSampleDuration);
                    if (track.sameDurationCount - 1 > 0) {
                        track.addTimeToSample(track.sameDurationCount - 1, (int) track.lastSampleDuration);
                    }
                } else {
                    track.addTimeToSample(track.sameDurationCount, (int) track.lastSampleDuration);
                }

                // Offsets recorded before the switch to 64-bit are put in front of the later ones,
                // keeping chunk order in a single list.
                if (track.use64BitOffsets && !track.offsets32.isEmpty()) {
                    // Transfer 32-offsets to 64-offsets.
                    List<Long> widenedOffsets = new ArrayList<Long>(track.offsets32.size());
                    for (Integer value : track.offsets32) {
                        widenedOffsets.add(value & 0xFFFFFFFFL);
                    }
                    track.offsets32.clear();
                    track.offsets64.addAll(0, widenedOffsets);
                }
            }

            // Having no tracks, or any track with no samples, releases the file without writing a
            // header.
            if (track.sampleSizes.isEmpty()) {
                noSamples = true;
            }
        }

        // Clean up: stop thread.
        if (writerThread != null) {
            // quitSafely still runs the write messages already queued, and join waits for them. An
            // interrupt skips the wait.
            writerThread.quitSafely();
            try {
                writerThread.join();
            } catch (InterruptedException ignored) {
            }
        }

        // If a track has no data, just stop here and don't write anything.
        if (noSamples) {
            release();
            return true;
        }

        // Finalize the file.
        try {
            dataFile.finishData();
            dataFile.writeHeader(tracks, metadata);
        } catch (IOException e) {
            return false;
        } finally {
            // Runs even after an IOException. flushPending is already false, so release() only
            // closes the file.
            release();
        }
        return true;
    }

    /**
     * Ends the element if it is open, ends the document, closes the writer and clears the field,
     * so a second call does nothing.
     */
    public final void releaseSampleTable() {
        MediaFormatXmlWriter table = this.sampleTableWriter;
        if (table != null) {
            if (table.inSampleTable) {
                table.inSampleTable = false;
                table.endElement("sample_table");
            }
            try {
                TransformerHandler transformerHandler = table.handler;
                if (transformerHandler != null) {
                    transformerHandler.endDocument();
                }
            } catch (SAXException e) { }
            MediaFormatXmlWriter.XmlFileWriter out = table.writer;
            if (out != null) {
                out.close();
            }
            sampleTableWriter = null;
        }
    }
}
