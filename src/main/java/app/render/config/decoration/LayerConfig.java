package app.render.config.decoration;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.util.Size;

/**
 * A decoration layer laid over the whole frame.
 */
public class LayerConfig {
    public Bitmap layer;

    /**
     * A new bitmap of the sample size with the layer stretched over it; the caller recycles it.
     */
    public Bitmap getLayer(Size sampleSize) {
        Bitmap bitmap = Bitmap.createBitmap(sampleSize.width, sampleSize.height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawBitmap(layer, null, new Rect(0, 0, sampleSize.width, sampleSize.height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return bitmap;
    }
}
