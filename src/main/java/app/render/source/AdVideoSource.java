/*
 * Renders one frame of an ad video into a GL texture, with an overlay bitmap drawn on top.
 * needsUpdate hands the current timestamp to AdState.updateTime, which stores videoTime and
 * adStartTime; render later reads those two fields. render picks the frame at the elapsed ad time,
 * then uploads it. reset releases the grabber and recycles the overlay bitmap.
 */
package app.render.source;

import support.gl.BitmapUtils;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.render.state.AdState;

import app.util.Logger;
import app.util.Size;

public class AdVideoSource extends BaseSource<AdState> {
    @Override
    public boolean render(int targetTextureId, Size sampleSize) {
        AdState state = target.value;
        state.ensureGrabber();
        // Elapsed ad time, clamped to the range 0 to adDuration. For example, videoTime 12000,
        // adStartTime 10000 and adDuration 5000 give 2000. An elapsed time of 9000 would clamp to
        // 5000.
        state.timeStamp = Math.max(0, Math.min(state.videoTime - state.adStartTime, state.adDuration));
        Bitmap frame = state.grabber.getFrame(state.timeStamp, true);
        Logger.debug("vdds", "grabber a bitmap = " + frame + ", time stamp = " + state.timeStamp + ", video stamp = " + state.videoTime);
        // A Canvas can only be built on a mutable bitmap, so an immutable frame is uploaded
        // without the overlay.
        if (frame != null && frame.isMutable() && state.adBitmap != null && !state.adBitmap.isRecycled()) {
            Canvas canvas = new Canvas(frame);
            // The null source rectangle scales the whole overlay into adRect.
            canvas.drawBitmap(state.adBitmap, null, state.adRect, null);
        }
        return BitmapUtils.loadTexture(targetTextureId, frame, true);
    }

    @Override
    public void reset() {
        super.reset();
        if (target != null && target.value != null) {
            AdState state = target.value;
            if (state.grabber != null) {
                state.grabber.release();
                state.grabber = null;
            }
            if (state.adBitmap != null) {
                state.adBitmap.recycle();
            }
        }
    }

    @Override
    public boolean isNotFinished() {
        // Always true, so this source is never reported as finished.
        return true;
    }

    @Override
    public boolean needsUpdate() {
        // An update is needed when there is no state, or when updateTime reports that the time
        // lies outside an ad period.
        return target == null || target.value == null || target.value.updateTime(timestamp);
    }
}
