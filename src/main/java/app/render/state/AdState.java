/*
 * Ad timing and grabber state shared by the ad source across frames. ensureGrabber lazily creates
 * a VideoGrabber for path at width by height and takes adDuration from it. updateTime places the
 * video time on a repeating cycle of adDuration plus adInterval starting at videoStart. It keeps
 * adStartTime at the start of the current ad period, or -1 outside one.
 */
package app.render.state;

import android.graphics.Bitmap;
import android.graphics.RectF;

import app.VideoGrabber;

import app.util.Logger;

import java.io.IOException;
import java.util.Locale;

public class AdState {
    public String path;
    public int width;
    public int height;
    public long videoTime;

    public long adStartTime;
    public long adDuration;
    public long adInterval;
    public long videoStart;

    public Bitmap adBitmap;
    public RectF adRect;

    public VideoGrabber grabber;
    /**
     * Clamped position within the ad, written by AdVideoSource.render.
     */
    public long timeStamp;

    public final void ensureGrabber() {
        if (grabber == null) {
            grabber = new VideoGrabber();
            // The grabber is assigned before the try, so after an IOException it stays non-null
            // and adDuration keeps its prior value.
            try {
                grabber.setSize(width, height);
                grabber.setPath(path);
                adDuration = grabber.duration;
                Logger.debug("vdds", "grabber ready, duration = " + adDuration);
            } catch (IOException ignore) {
            }
        }
    }

    // returns false while the given video time falls inside an ad period
    public boolean updateTime(long videoTime) {
        ensureGrabber();
        this.videoTime = videoTime;
        // No positive duration, a non-positive cycle, or a time before videoStart counts as
        // outside an ad, and adStartTime is left unchanged.
        if (adDuration <= 0 || (adDuration + adInterval) <= 0 || this.videoTime - videoStart < 0) {
            return true;
        }

        // With videoStart 0, duration 5000 and interval 25000, the cycle is 30000. A time of 62000
        // gives left 2000, inside an ad. A time of 70000 gives left 10000, outside.
        long left = (this.videoTime - videoStart) % (adDuration + adInterval);
        String msg = String.format(Locale.getDefault(),
                "video time = %d, video start = %d, ad duration = %d, ad interval = %d, left = %d",
                this.videoTime, videoStart, adDuration, adInterval, left);
        Logger.debug("vdds", msg);

        if (left <= adDuration) {

            // Entering a period at 61000 sets adStartTime to 61000, so the ad plays from its own
            // start.
            if (adStartTime < 0) {
                adStartTime = this.videoTime;
            }

            // A stale start is realigned to the cycle start. For example, adStartTime 0 at 62000
            // with left 2000 becomes 60000.
            if ((this.videoTime - adStartTime) > adDuration) {
                adStartTime = this.videoTime - left;
            }
            return false;
        } else {
            // -1 marks that no ad period is in progress, so the next one restarts adStartTime.
            adStartTime = -1;
            return true;
        }
    }
}
