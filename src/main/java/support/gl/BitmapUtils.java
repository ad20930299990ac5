package support.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import app.util.Size;

/**
 * The one GL and bitmap helper class: texture uploads, decoding and sizes.
 */
public class BitmapUtils {

    // --- bitmap uploads and decoding (render sources) ---

    /**
     * The application context, set at start-up, used to reach resources.
     */
    public static Context context;

    /**
     * Binds texId and uploads bmp into it. The bitmap is not recycled.
     *
     * @return false for a null or recycled bitmap
     */
    public static boolean loadTexture(int texId, Bitmap bmp) {
        if (bmp == null || bmp.isRecycled()) {
            return false;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
        return true;
    }

    /**
     * Same upload, then recycles bmp when recycle is set.
     */
    public static boolean loadTexture(int texId, Bitmap bmp, boolean recycle) {
        boolean loaded = loadTexture(texId, bmp);
        if (recycle && bmp != null) {
            bmp.recycle();
        }
        return loaded;
    }

    /**
     * GL_MAX_TEXTURE_SIZE of the current GL context; 0 or less (no context) means no limit.
     */
    public static int maxTextureSize() {
        int[] max = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, max, 0);
        return max[0];
    }

    /**
     * Decodes path with the smallest power-of-two inSampleSize that gives at most maxPixels pixels
     * and no side above maxWidth x maxHeight (a bound of 0 or less is no bound).
     *
     * @return null when the file cannot be decoded
     */
    public static Bitmap decodeSampledBitmap(String path, int maxPixels, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int w = options.outWidth;
        int h = options.outHeight;
        if (w <= 0 || h <= 0) {
            return null;
        }
        int sample = 1;
        while ((long) (w / sample) * (h / sample) > maxPixels
                || (maxWidth > 0 && w / sample > maxWidth) || (maxHeight > 0 && h / sample > maxHeight)) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The intrinsic width and height of a drawable resource.
     */
    public static Size getDrawableSize(int resId) {
        Drawable drawable = context.getResources().getDrawable(resId);
        return new Size(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    // --- end of bitmap uploads and decoding ---
}
