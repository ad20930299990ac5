/*
 * Draws a drawable resource id into a new ARGB_8888 bitmap no larger than the sample size or the
 * drawable's own size, then uploads it.
 */
package app.render.source;

import support.gl.BitmapUtils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import app.util.Size;

/**
 * source for drawable resource
 */

public class ResourceSource extends BaseSource<Integer> {

    @Override
    public boolean render(int targetTextureId, Size sampleSize) {

        Size drawableSize = BitmapUtils.getDrawableSize(target.value);
        // Each side is capped separately. A 1280x720 sample and a 200x800 drawable give 200x720,
        // and setBounds stretches the drawable to fill that.
        int w = Math.min(sampleSize.width, drawableSize.width);
        int h = Math.min(sampleSize.height, drawableSize.height);

        Bitmap dstBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dstBitmap);
        Drawable drawable = BitmapUtils.context.getResources().getDrawable(target.value);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);

        return BitmapUtils.loadTexture(targetTextureId, dstBitmap, true);
    }

    @Override
    public void reset() {
        super.reset();
    }
}
