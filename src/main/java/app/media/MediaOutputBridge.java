package app.media;

import app.muxer.Mp4Muxer;
import app.util.Logger;

import java.util.concurrent.CountDownLatch;

/**
 * The output side of an export: a Session writes one MP4 file; the pipeline reaches it through
 * the static helpers of Session.
 */
public class MediaOutputBridge {

    public static class Session {
        public final Mp4Muxer muxer;
        public volatile boolean stopped;
        public volatile Exception error;
        // Output time 0: the first time any track handed on.
        public long startUs = -1;
        // Counted down when the file is finished or the export failed.
        public final CountDownLatch done = new CountDownLatch(1);

        public Session(Mp4Muxer muxer) {
            this.muxer = muxer;
        }

        /** Fails the export: later frames are dropped and the file is closed as it stands. */
        public static void reportError(Session session, Exception e) {
            Logger.error("MediaOutput", "export failed: " + e);
            session.error = e;
            session.stopped = true;
            session.muxer.release();
            session.done.countDown();
        }

        public static boolean isMediaStopped(Session session) {
            return session.stopped;
        }

        /**
         * Places a processor time on the file's timeline, where the first time of any track is 0;
         * an earlier time of the other track clamps to 0.
         */
        public static synchronized long makeFrameTimestamp(Session session, long timeUs, boolean isAudio) {
            if (session.startUs < 0) {
                session.startUs = timeUs;
            }
            return Math.max(timeUs - session.startUs, 0);
        }

        public static Muxer getMuxer(Session session) {
            return session.muxer;
        }
    }
}
