package app.edit.export.text;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.edit.export.output.render.TextureRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Lines of text drawn at the top left of the output, one under the other, with the style's paint.
 */
public class TextOverlay implements TextureRenderer.Layer {

    /** The text of an export: its lines and their paint. */
    public static class Text {
        public List<String> lines = new ArrayList<>();
        public Paint style;
    }

    public final List<String> items;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextOverlay(Text text) {
        items = new ArrayList<>(text.lines);
    }

    public void setStyle(Paint style) {
        if (style != null) paint = style;
    }

    @Override
    public void draw(Canvas canvas, long timeUs) {
        float y = 0;
        for (String line : items) {
            y += paint.getFontSpacing();
            canvas.drawText(line, 0, y, paint);
        }
    }
}
