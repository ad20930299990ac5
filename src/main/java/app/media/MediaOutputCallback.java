/*
 * Collects the tracks an export processor reports and closes the session's muxer once every
 * present track has ended. onFormatsReady adds the video track, then the audio track, and notes
 * which exist; onFinished marks one side done. When no present track is still running, onFinished
 * releases the muxer and counts down done. Both are synchronized, so the flags are read and
 * written under one lock.
 */
package app.media;

import android.media.MediaFormat;

import app.media.pipeline.VideoProcessor;
import app.util.Logger;

/**
 * Output callback of an export processor: the formats become the file's tracks, and the file is
 * finished once every track has ended.
 */
public class MediaOutputCallback implements VideoProcessor.VideoProcessorCallback {

    public final MediaOutputBridge.Session session;
    public boolean hasAudio;
    public boolean hasVideo;
    public boolean audioFinished;
    public boolean videoFinished;

    public MediaOutputCallback(MediaOutputBridge.Session session) {
        this.session = session;
    }

    public synchronized void onFormatsReady(VideoProcessor processor, MediaFormat audio, MediaFormat video) {
        if (video != null) {
            session.muxer.addTrack(video);
            hasVideo = true;
        }
        if (audio != null) {
            session.muxer.addTrack(audio);
            hasAudio = true;
        }
    }

    public void onStarted(VideoProcessor processor, boolean isAudio) {
        Logger.debug("MediaOutput", (isAudio ? "audio" : "video") + " started");
    }

    public synchronized void onFinished(VideoProcessor processor, boolean isAudio) {
        Logger.debug("MediaOutput", (isAudio ? "audio" : "video") + " finished");
        if (isAudio) {
            audioFinished = true;
        } else {
            videoFinished = true;
        }
        // A missing track counts as ended, but at least one track must exist: with audio only, the
        // audio onFinished closes the file, and before any format arrives nothing closes.
        if ((hasAudio || hasVideo) && (audioFinished || !hasAudio) && (videoFinished || !hasVideo)) {
            session.muxer.release();
            session.done.countDown();
        }
    }
}
