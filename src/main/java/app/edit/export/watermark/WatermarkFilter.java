package app.edit.export.watermark;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.edit.export.output.render.TextureRenderer;

/**
 * A watermark image drawn at the bottom right corner of the output.
 */
public class WatermarkFilter implements TextureRenderer.Layer {

    /** The watermark's image: a Bitmap once loaded, null when released. */
    public static class Image {
        public Object bitmap;
    }

    public Image image;

    public WatermarkFilter(Image image) {
        this.image = image;
    }

    @Override
    public void draw(Canvas canvas, long timeUs) {
        if (image != null && image.bitmap instanceof Bitmap) {
            Bitmap bitmap = (Bitmap) image.bitmap;
            canvas.drawBitmap(bitmap, canvas.getWidth() - bitmap.getWidth(), canvas.getHeight() - bitmap.getHeight(), null);
        }
    }
}
