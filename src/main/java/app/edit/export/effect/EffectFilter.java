package app.edit.export.effect;

import android.graphics.Canvas;

import app.edit.export.output.render.TextureRenderer;
import app.video.encode.FilterState;

import java.util.List;

/**
 * Colour effects over time: each FilterState lays its type, an ARGB colour, over the output while
 * the frame's time since timeUs lies in its span (an endTime of -1 lasts to the end).
 */
public class EffectFilter implements TextureRenderer.Layer {

    public final List<FilterState> effects;
    public long timeUs;

    public EffectFilter(List effects) {
        this.effects = effects;
    }

    @Override
    public void draw(Canvas canvas, long frameTimeUs) {
        long elapsedUs = frameTimeUs - timeUs;
        for (FilterState effect : effects) {
            if (elapsedUs >= effect.startTime && (effect.endTime < 0 || elapsedUs < effect.endTime)) {
                canvas.drawColor(effect.type);
            }
        }
    }
}
