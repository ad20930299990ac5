/*
 * Draws TextConfig text into a bitmap sized exactly to its laid-out extent, then uploads it.
 * render writes the measured width and height back into target.size and target.height. These are
 * fractions of the video size when relative, and pixels otherwise. Code reading the config
 * afterwards sees the real extent of the text.
 */
package app.render.source;

import support.gl.BitmapUtils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import app.render.config.decoration.TextConfig;

import app.util.Size;

/**
 * source for text
 */

public class TextSource extends BaseSource<TextConfig> {

    @Override
    public boolean render(int targetTextureId, Size sampleSize) {
        TextConfig textConfig = target.value;
        // Null or empty text skips layout and passes loadTexture a null bitmap.
        if (TextUtils.isEmpty(textConfig.text)) {
            return BitmapUtils.loadTexture(targetTextureId, null, true);
        }

        Bitmap bmp = null;
        int videoWidth = sampleSize.width;
        int videoHeight = sampleSize.height;
        TextPaint tp = new TextPaint();
        // A relative size is a fraction of the video width, so 0.05 at width 1280 gives 64 px
        // text.
        float textSize = textConfig.relative ? (textConfig.size * videoWidth) : textConfig.size;
        tp.setTextSize(textSize);
        tp.setColor(textConfig.color);
        tp.setAntiAlias(true);
        Typeface typeface = textConfig.typeface;
        if (typeface != null) {
            tp.setTypeface(typeface);
        }

        if (textConfig.hasShadow) {
            // Zero offsets centre the black shadow around the glyphs, spread by shadowRadius.
            tp.setShadowLayer(textConfig.shadowRadius, 0, 0, Color.BLACK);
        }

        // The layout width is the widest paragraph, rounded up, so lines break only at explicit
        // newlines.
        StaticLayout staticLayout = new StaticLayout(textConfig.text, tp, (int) Math.ceil(Layout.getDesiredWidth(textConfig.text, tp)), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
        // For a 300x80 layout on a 1280x720 video, relative values become 300/1280 = 0.234375 and
        // 80/720 ≈ 0.111.
        target.size = target.relative ? (staticLayout.getWidth() * 1f / videoWidth) : staticLayout.getWidth();
        target.height = target.relative ? (staticLayout.getHeight() * 1f / videoHeight): staticLayout.getHeight();

        // A new bitmap starts fully transparent, so only the drawn text and shadow are visible.
        bmp = Bitmap.createBitmap(staticLayout.getWidth(), staticLayout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        staticLayout.draw(canvas);

        return BitmapUtils.loadTexture(targetTextureId, bmp, true);
    }

    @Override
    public void reset() {
        super.reset();
    }
}
