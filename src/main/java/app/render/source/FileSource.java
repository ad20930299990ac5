/*
 * Decodes the image file at the path in target.value and uploads it as a texture. render turns the
 * configured size into pixels and derives a pixel budget. It then decodes a sampled bitmap capped
 * at the maximum texture size. needsUpdate reports true when the path is missing.
 */
package app.render.source;

import support.gl.BitmapUtils;

import android.graphics.Bitmap;
import android.text.TextUtils;

import app.util.Logger;
import app.util.Size;

import java.io.File;

/**
 * source for image file
 */

public class FileSource extends BaseSource<String> {

    @Override
    public boolean render(int targetTextureId, Size sampleSize) {
        // A relative size is a fraction of the sample width, so 0.25 at width 1280 gives 320.
        float decSize = target.relative ? (target.size * sampleSize.width) : target.size;
        // A positive height is used as given; otherwise height comes from width and ratio, so 320
        // with ratio 2 gives 160.
        float decHeight = target.height > 0 ? (target.relative ? (target.height * sampleSize.height) : target.height) : (decSize / target.ratio);
        //decide dst bitmap target
        int maxSize = BitmapUtils.maxTextureSize();

        // For a 320x160 target on a 1280x720 sample, 320*160*4 = 204800 is below 921600, so 204800
        // is passed.
        int approximate = (int) Math.min(decSize * decHeight * 4f, sampleSize.width * sampleSize.height);
        Bitmap b = BitmapUtils.decodeSampledBitmap(target.value, approximate, maxSize, maxSize);
        if(b != null){
            Logger.debug("dct", "config size:"+decSize+"x"+decHeight+" maxSize:"
                    +maxSize+" bmp size:"+b.getWidth()+"x"+b.getHeight());
        }

        return BitmapUtils.loadTexture(targetTextureId, b, true);
    }

    /**
     * @return true if image not found
     */
    @Override
    public boolean needsUpdate() {
        // A null config, an empty path or an absent file returns true without calling markUpdated.
        if (target == null || TextUtils.isEmpty(target.value) || !new File(target.value).exists()) {
            Logger.debug("dct", "Cannot find "+(target == null ? "config" : "image from path "+target.value));
            return true;
        }
        target.markUpdated();
        return false;
    }
}
