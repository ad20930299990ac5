package com.visual.media.gpu.render.filter.mode;

/**
 * PARAM reads an input texture and writes a new one; OVERLAY draws over the current target.
 */
public enum RenderMode {
    PARAM,
    OVERLAY
}
