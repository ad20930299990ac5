package app.render.source;

import support.gl.BitmapUtils;

import android.graphics.Bitmap;

import app.util.Size;

/**
 * render bitmap source
 */

public class BitmapSource extends BaseSource<Bitmap> {

    /**
     * The bitmap is uploaded at its own size; sampleSize is not used here.
     */
    @Override
    public boolean render(int targetTextureId, Size sampleSize) {
        return BitmapUtils.loadTexture(targetTextureId, target.value);
    }

    @Override
    public void reset() {
        super.reset();
    }

    /**
     * The bitmap this source holds, for a caller that draws it itself (sampleSize unused, as in
     * render).
     */
    public Bitmap load(Size sampleSize) {
        return target == null ? null : target.value;
    }
}
