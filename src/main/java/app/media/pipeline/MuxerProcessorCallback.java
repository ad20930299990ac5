/*
 * Uses this object's monitor to bring together the audio and video processors of one
 * VideoProcessor. onFormatReady stores each track's format. Once every ready side has one, it
 * hands both to the output callback and sets formatsReady a single time. onBufferReady holds each
 * frame until that flag is set, then restamps it with the session timestamp and submits it to the
 * session muxer. The waits are 10 ms timed waits with no notify, so the flags are polled.
 */
package app.media.pipeline;

import android.media.MediaFormat;

import app.media.MediaOutputBridge;
import app.media.MediaOutputCallback;
import app.media.frame.EncodedFrame;
import app.util.Logger;

/**
 * Collects output formats from the processors and holds frames back until the formats have been
 * delivered. The isAudio flag comes from each processor's isAudio().
 */
public class MuxerProcessorCallback implements MediaProcessor.ProcessorCallback {

    public final VideoProcessor processor;

    public MuxerProcessorCallback(VideoProcessor videoProcessor) {
        processor = videoProcessor;
    }

    public void onFormatReady(MediaProcessor source, MediaFormat format, boolean isAudio) {
        synchronized (this) {
            // Formats that arrive after delivery are ignored.
            if (this.processor.formatsReady) return;

            // Waits while started but not yet prepared, because prepare sets prepared only after
            // the sources are ready. An interrupt ends the wait early.
            boolean waiting = true;
            while (waiting) {
                if (!this.processor.started || this.processor.prepared) {
                    waiting = false;
                } else {
                    try {
                        wait(10L);
                    } catch (InterruptedException ignored) {
                        waiting = false;
                    }
                }
            }

            // A format that arrives after release, or before prepare succeeds, is dropped.
            if (!this.processor.started) return;
            if (!this.processor.prepared) return;

            if (isAudio) {
                this.processor.audioFormat = format;
            } else {
                this.processor.videoFormat = format;
            }

            // Proceeds only when audioFormat is set or audioPipelineReady is false, and when
            // videoFormat is set or sourceReady is false: each ready side needs its format.
            if (!this.processor.audioPipelineReady || this.processor.audioFormat != null) {
                if (this.processor.sourceReady && this.processor.videoFormat == null) return;

                Logger.debug("dpor", "all onOutputFormatReceived " + format + " " + isAudio);
                if (this.processor.callback != null) {
                    VideoProcessor.VideoProcessorCallback callback = this.processor.callback;

                    // With audioPipelineReady false and sourceReady true, the first video format
                    // passes both checks and onFormatsReady gets a null audio format.
                    MediaFormat videoFmt = this.processor.videoFormat;
                    MediaFormat audioFmt = this.processor.audioFormat;
                    ((MediaOutputCallback) callback).onFormatsReady(this.processor, audioFmt, videoFmt);
                }

                // Set even without an output callback, which releases the frames waiting in
                // onBufferReady.
                this.processor.formatsReady = true;
            }
        }
    }

    public void onBufferReady(MediaProcessor source, EncodedFrame buffer, boolean isAudio) {
        synchronized (this) {
            try {
                // Frames wait here until formats are delivered. Release clearing started or an
                // interrupt also stops the wait.
                while (this.processor.started && !this.processor.formatsReady) {
                    wait(10L);
                }
            } catch (InterruptedException ignored) {
            }

            if (!this.processor.started || !this.processor.formatsReady) {
                buffer.recycle(false);
                return;
            }
        }

        // Runs outside the monitor, so muxing one frame does not hold up the other track's formats
        // or frames.
        VideoProcessor.VideoProcessorCallback callback = processor.callback;
        if (callback != null) {
            MediaOutputCallback outputCallback = (MediaOutputCallback) callback;
            if (MediaOutputBridge.Session.isMediaStopped(outputCallback.session)) {
                buffer.recycle(false);
                return;
            }

            // Written into both the frame and its bufferInfo so the two stay equal when the muxer
            // reads either.
            long timestamp = MediaOutputBridge.Session.makeFrameTimestamp(outputCallback.session, buffer.timestampUs, isAudio);
            buffer.timestampUs = timestamp;
            buffer.bufferInfo.presentationTimeUs = timestamp;

            MediaOutputBridge.Session.getMuxer(outputCallback.session).submitFrame(isAudio, buffer);
        } else {
            buffer.recycle(false);
        }
    }
}
