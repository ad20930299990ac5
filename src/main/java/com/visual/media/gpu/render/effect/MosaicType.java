package com.visual.media.gpu.render.effect;

/**
 * The mosaic look: a box blur, hexagonal cells or square cells.
 */
public enum MosaicType {
    BLUR,
    HEXAGON,
    RECT
}
