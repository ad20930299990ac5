/*
 * Reads the samples of the first audio or first video track of a file on its own thread and gives
 * each to a listener as an EncodedFrame. Three direct buffers form a pool. run takes one, fills it
 * from MediaExtractor and passes it on. Each frame is built with this object as its FrameListener,
 * and onFrameReleased puts a released frame back and wakes the reader. Calls go prepare,
 * optionally seekTo, then startExtracting. Reading stops at the track's end, at seekEndUs or when
 * running is cleared, and then the extractor is released and onFinished fires.
 */
package app.media.pipeline;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import app.util.BitmapUtils;

import app.media.frame.EncodedFrame;
import app.media.frame.FrameListener;
import app.util.Logger;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** 媒体轨道提取器 */
public class TrackExtractor implements Runnable, FrameListener {

    public interface TrackExtractorCallback {
        void onStarted(TrackExtractor extractor, boolean isAudio);
        void onBufferRead(TrackExtractor extractor, boolean isAudio, EncodedFrame buffer);
        void onFinished(TrackExtractor extractor, boolean isAudio);
    }

    public String sourcePath;
    public MediaExtractor extractor;
    public boolean audioTrack;
    public int seekMode;
    public boolean running = false;
    public boolean prepared = false;
    public long seekStartUs = -1L;
    /**
     * Values of 0 or less mean no end limit, since run checks it only when positive.
     */
    public long seekEndUs = -1L;
    /**
     * Only frames in this list can be filled, so at most three samples are out at once.
     */
    public final List<EncodedFrame> freeBuffers = new ArrayList<EncodedFrame>(3);

    /**
     * Set only by startExtracting. stop uses it to tell whether a reading thread exists.
     */
    public boolean started = false;
    public TrackExtractorCallback listener;

    public TrackExtractor(String filePath, boolean isAudioTrack) {
        sourcePath = filePath;
        audioTrack = isAudioTrack;
        extractor = new MediaExtractor();
    }

    /**
     * 启动轨道数据读取
     */
    public synchronized void startExtracting() {
        if (!prepared) throw new IllegalStateException("MediaExtractorWrapper has not been prepared");
        if (extractor == null) throw new IllegalStateException("MediaExtractorWrapper has been released");
        // A second call while the thread is running only logs a warning and starts nothing.
        if (running) {
            if (Logger.enabled)Log.w("DuMediaSDK", Logger.format("mewer", "MediaExtractorWrapper is working"));
        }
        else {
            started = true;
            running = true;
            new Thread(this, "ExtractTask").start();
        }
    }

    /**
     * 设置媒体文件的播放起始时间
     * @param startUs 开始位置
     * @param endUs 结束位置
     * @param seekMode 跳转模式
     */
    public long seekTo(long startUs, long endUs, int seekMode) {
        if (!prepared)
            throw new IllegalStateException(
                    "MediaExtractorWrapper has not been prepared");
        if (extractor == null)
            throw new IllegalStateException(
                    "MediaExtractorWrapper has been released");

        // An unknown mode falls back to SEEK_TO_CLOSEST_SYNC.
        if (seekMode != MediaExtractor.SEEK_TO_NEXT_SYNC
                && seekMode != MediaExtractor.SEEK_TO_PREVIOUS_SYNC
                && seekMode != MediaExtractor.SEEK_TO_CLOSEST_SYNC) {
            seekMode = MediaExtractor.SEEK_TO_CLOSEST_SYNC;
        }

        seekStartUs = Math.max(startUs, 0);
        seekEndUs = endUs;
        this.seekMode = seekMode;

        extractor.seekTo(startUs, this.seekMode);
        // For video in previous-sync mode, a landing after startUs is retried with next, closest
        // and then previous sync. Each retry happens only while the sample time is still past
        // startUs. The return value is the time reading will begin at, or -1 when no sample is
        // left.
        if (this.seekMode == MediaExtractor.SEEK_TO_PREVIOUS_SYNC) {
            if (!audioTrack) {
                if(extractor.getSampleTime() > startUs) {
                    extractor.seekTo(startUs, MediaExtractor.SEEK_TO_NEXT_SYNC);
                }
                if(extractor.getSampleTime() > startUs) {
                    extractor.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                }
                if(extractor.getSampleTime() > startUs) {
                    extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                }
            }
        }

        return extractor.getSampleTime();
    }

    /**
     * 为指定的媒体数据类型寻找轨道
     * @return 返回 {@link MediaFormat} 或 null
     */
    public synchronized MediaFormat prepare() {
        if (running)
            throw new IllegalStateException("MediaExtractorWrapper is working");
        if (extractor == null)
            throw new IllegalStateException("MediaExtractorWrapper has been released");

        try {
            String mimePrefix = audioTrack ? "audio/" : "video/";
            extractor.setDataSource(sourcePath);
            for (int i = 0, trackCount = extractor.getTrackCount(); i < trackCount; ++i) {
                MediaFormat trackFormat = extractor.getTrackFormat(i);
                String mime = trackFormat.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith(mimePrefix)) {
                    Logger.debug("mewer", "prepare format:" + trackFormat);
                    freeBuffers.clear();
                    for (int bufCount = 0; bufCount < 3; ++bufCount) {
                        // Each buffer is sized from KEY_MAX_INPUT_SIZE, falling back to 1024 bytes
                        // when the format lacks it.
                        ByteBuffer buffer = ByteBuffer.allocateDirect(BitmapUtils.getIntOrDefault(trackFormat, MediaFormat.KEY_MAX_INPUT_SIZE, 1024));
                        EncodedFrame frameBuffer = new EncodedFrame(this, buffer, new MediaCodec.BufferInfo());
                        freeBuffers.add(frameBuffer);
                    }
                    extractor.selectTrack(i);
                    extractor.seekTo(seekStartUs, seekMode);
                    prepared = true;
                    return trackFormat;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public synchronized void onFrameReleased(EncodedFrame buffer, boolean success) {
        ((Buffer) buffer.buffer).clear();
        freeBuffers.add(buffer);
        notifyAll();
    }

    /**
     * Clearing running ends the reading loop. A nulled extractor makes later prepare, seekTo and
     * startExtracting calls throw.
     */
    public final synchronized void release() {
        running = false;
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }

    /**
     * With no reading thread, the extractor is released here. Otherwise clearing running lets run
     * release it on its own thread after the loop.
     */
    public synchronized void stop() {
        if (!prepared || !started) {
            release();
        }
        running = false;
    }

    @Override
    public void run() {
        TrackExtractorCallback listener = this.listener;
        if (listener != null) {
            listener.onStarted(this, audioTrack);
        }

        EncodedFrame buffer;
        try {
            while (running) {
                frameRead:
                {
                    synchronized (this) {
                        while (running && freeBuffers.isEmpty()) wait(10L);

                        // The plain break exits the outer while loop, ending reading when the pool
                        // is empty or running was cleared.
                        buffer = freeBuffers.isEmpty() ? null : freeBuffers.remove(0);
                        if (buffer == null || !running) break;

                        int validBytes = extractor.readSampleData(buffer.buffer, 0);
                        long sampleTime = extractor.getSampleTime();

                        // A sample at or past the end limit counts as end of stream. With
                        // seekEndUs 10,000,000, a sample at 10,000,000 stops reading.
                        if (seekEndUs > 0 && sampleTime >= seekEndUs) {
                            validBytes = 0;
                        }

                        // readSampleData returns -1 once the track is exhausted, so anything not
                        // positive ends reading.
                        if (validBytes > 0) {
                            buffer.timestampUs = sampleTime;
                            boolean isKeyFrame = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
                            int flags = isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                            buffer.bufferInfo.set(0, validBytes, sampleTime, flags);
                            extractor.advance();
                            // Leaves only the labelled block, so the frame is delivered outside
                            // the lock and onFrameReleased is not held up by the listener.
                            break frameRead;
                        }

                        Logger.debug("mewer", (audioTrack ? "audio" : "video") + " saw eos.");
                        break;
                    }
                }

                listener = this.listener;
                if (listener != null) {
                    listener.onBufferRead(this, audioTrack, buffer);
                }
            }
        }
        catch (InterruptedException ignored) {}

        // Reached after any loop exit, including an interrupt, so the extractor is always released
        // before onFinished.
        release();

        listener = this.listener;
        if (listener != null) {
            listener.onFinished(this, audioTrack);
        }
    }
}
