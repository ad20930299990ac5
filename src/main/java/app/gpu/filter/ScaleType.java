package app.gpu.filter;

/**
 * How a frame or image is scaled into its view: RATIO fits it whole, CROP fills the view.
 */
public enum ScaleType {
    RATIO,
    CROP
}
