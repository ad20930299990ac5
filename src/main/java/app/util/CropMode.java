package app.util;

/**
 * How a source rect is fitted into a target: stretched to fill, or centred and cropped.
 */
public enum CropMode {
    FIT_XY,
    CENTER_CROP
}
