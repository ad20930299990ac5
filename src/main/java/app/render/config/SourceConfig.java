package app.render.config;

/**
 * What a render source draws (value) and the box it is drawn in.
 */
public class SourceConfig<T> {
    public T value;
    /**
     * size and height are fractions of the sample width and height instead of pixels.
     */
    public boolean relative;
    public float size;
    /**
     * 0 or less: the height is size / ratio.
     */
    public float height;
    public float ratio;
    public boolean updated;

    public void markUpdated() {
        updated = true;
    }
}
