/*
 * Consumes decoded frames from a BitmapPool. isNotFinished polls the next frame from usedBitmaps
 * into frame. render uploads that frame and returns it to freeBitmaps, so each render relies on a
 * preceding isNotFinished call. needsUpdate reports whether the pool is closed.
 */
package app.render.source;

import support.gl.BitmapUtils;

import android.graphics.Bitmap;

import app.render.state.BitmapPool;

import app.util.Size;

/**
 * video source
 */

public class VideoSource extends BaseSource<BitmapPool> {
    public Bitmap frame;

    @Override
    public boolean render(int targetTextureId, Size sampleSize) {
        boolean loaded = BitmapUtils.loadTexture(targetTextureId, frame);
        // The frame goes back to the free deque whether or not the upload succeeded; clearing the
        // field stops it being returned twice.
        target.value.freeBitmaps.add(frame);
        frame = null;
        return loaded;
    }

    @Override
    public boolean isNotFinished() {
        // poll removes the frame from the queue; an empty queue yields null and ends the loop.
        frame = target.value.usedBitmaps.poll();
        if (frame != null) {
            return true;
        }

        return false;
    }

    @Override
    public boolean needsUpdate() {
        return target.value.closed;
    }
}
