package support.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import app.util.CropMode;
import app.util.Size;

/**
 * The GL and bitmap helpers of the render sources and the filters.
 */
public class BitmapUtils {

    /**
     * The rect, in view pixels, that the whole frame is drawn into. FIT_XY stretches it over the
     * view; CENTER_CROP scales it to cover the view and centres it, so the rect may stick out
     * (negative left/top). A 1920x1080 frame in a 1080x1920 view gives (-1166, 0, 2247, 1920).
     */
    public static Rect calculateCropRect(int viewWidth, int viewHeight, int frameWidth,
                                         int frameHeight, CropMode mode) {
        if (mode == CropMode.FIT_XY) {
            return new Rect(0, 0, viewWidth, viewHeight);
        }
        float scale = Math.max(1f * viewWidth / frameWidth, 1f * viewHeight / frameHeight);
        int width = Math.round(frameWidth * scale);
        int height = Math.round(frameHeight * scale);
        int left = (viewWidth - width) / 2;
        int top = (viewHeight - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }

    /**
     * Throws when GL reports an error, naming the operation.
     */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    /**
     * Makes count empty w x h textures (linear, clamped) into ids from offset.
     */
    public static void createTextures(int count, int[] ids, int offset, int format, int width,
                                      int height) {
        GLES20.glGenTextures(count, ids, offset);
        for (int i = 0; i < count; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[offset + i]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format,
                    GLES20.GL_UNSIGNED_BYTE, null);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        checkGlError("createTextures");
    }

    /**
     * Fills fbIds[0] and texIds[0] with a framebuffer drawing into a new w x h RGBA texture.
     * The ids held before are deleted first (0 means none).
     */
    public static void createFramebuffer(int[] fbIds, int[] texIds, int width, int height) {
        releaseFramebuffer(fbIds[0], texIds[0], -1);
        GLES20.glGenFramebuffers(1, fbIds, 0);
        createTextures(1, texIds, 0, GLES20.GL_RGBA, width, height);
        bindFramebuffer(fbIds[0], texIds[0]);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        unbindFramebuffer();
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            throw new RuntimeException("framebuffer incomplete: 0x" + Integer.toHexString(status));
        }
    }

    public static void bindFramebuffer(int framebufferId, int textureId) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);
    }

    public static void unbindFramebuffer() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Deletes the framebuffer, its texture and, when above 0, its depth renderbuffer.
     */
    public static void releaseFramebuffer(int framebufferId, int textureId, int renderbufferId) {
        GLES20.glDeleteFramebuffers(1, new int[]{framebufferId}, 0);
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        if (renderbufferId > 0) {
            GLES20.glDeleteRenderbuffers(1, new int[]{renderbufferId}, 0);
        }
    }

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

    /**
     * Reads only the size of a drawable or raw image resource (outWidth, outHeight).
     */
    public static BitmapFactory.Options decodeBounds(int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        return options;
    }

    /**
     * The smallest power-of-two inSampleSize that keeps the decoded image within maxPixels pixels
     * and its shorter side no smaller than minSide (-1: no lower limit). 4000x3000 in 1280x720
     * pixels gives 4.
     */
    public static int computeSampleSize(BitmapFactory.Options bounds, int minSide, int maxPixels) {
        int sample = 1;
        while ((long) bounds.outWidth * bounds.outHeight / ((long) sample * sample) > maxPixels
                && Math.min(bounds.outWidth, bounds.outHeight) / (sample * 2) >= minSide) {
            sample *= 2;
        }
        return sample;
    }
}
