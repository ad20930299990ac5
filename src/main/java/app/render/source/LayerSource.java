/*
 * Renders a decoration by asking its LayerConfig for a bitmap at the sample size and uploading
 * that bitmap to the target texture.
 */
package app.render.source;

import support.gl.BitmapUtils;

import android.graphics.Bitmap;

import app.render.config.decoration.LayerConfig;

import app.util.Size;

/**
 * source for decorations
 */

public class LayerSource extends BaseSource<LayerConfig> {

    @Override
    public boolean render(int targetTextureId, Size sampleSize) {
        Bitmap b = target.value.getLayer(sampleSize);
        return BitmapUtils.loadTexture(targetTextureId, b, true);
    }
}
