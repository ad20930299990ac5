package app.render.config.decoration;

import android.graphics.Typeface;

/**
 * A text decoration: the text and how it is painted.
 */
public class TextConfig {
    public String text;
    /**
     * size is a fraction of the video width instead of pixels.
     */
    public boolean relative;
    public float size;
    public int color;
    public Typeface typeface;
    public boolean hasShadow;
    public float shadowRadius;
}
