/*
 * Each constant is an index into SOURCES, and get() returns the string stored at that index. The
 * array order must therefore match the constants exactly, or a filter will compile the wrong
 * shader. Four of the fragment shaders start from FRAG_HEAD. The OES shader writes its own header,
 * because it samples a samplerExternalOES.
 */
package com.visual.media.gpu;

/**
 * The filters' GLSL shaders. Each constant is a key that get(int) turns into shader source.
 * Vertex attributes: aPosition, aTexCoord; the fragment shaders sample uTexture at vTexCoord.
 */
public class ShaderSource {
    /**
     * These values are array positions, so a new shader needs its next index and an entry at that
     * place in SOURCES.
     */
    public static final int base_vert = 0;
    public static final int base_frag = 1;
    public static final int oes_frag = 2;
    public static final int mosaic_blur_frag = 3;
    public static final int mosaic_hexagon_frag = 4;
    public static final int mosaic_rect_frag = 5;

    public static String get(int id) {
        // There is no check beyond the array's own. Any id outside 0 to 5 throws
        // ArrayIndexOutOfBoundsException.
        return SOURCES[id];
    }

    /**
     * A constant made only from literals. It is the shared start of base_frag and the three mosaic
     * shaders.
     */
    private static final String FRAG_HEAD = "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D uTexture;\n";

    /**
     * Notes on the mosaic shaders. In the blur, offsets of -4 to 4 steps of 0.004 reach ±0.016,
     * and the sum is divided by 81 because there are 9x9 samples. In the rect shader, x = 0.51
     * gives floor(20.4) = 20, then (20 + 0.5) / 40 = 0.5125, the centre of cell 20. The hexagon
     * shader scales x by uRatio and uses cells of 1.5 by sqrt(3)/2 of cellSize. It picks the
     * nearer of two candidate centres, then divides x by uRatio again to sample.
     */
    private static final String[] SOURCES = {
            // base_vert
            "attribute vec4 aPosition;\n"
                    + "attribute vec2 aTexCoord;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "void main() {\n"
                    + "    gl_Position = aPosition;\n"
                    + "    vTexCoord = aTexCoord;\n"
                    + "}\n",
            // base_frag
            FRAG_HEAD
                    + "void main() {\n"
                    + "    gl_FragColor = texture2D(uTexture, vTexCoord);\n"
                    + "}\n",
            // oes_frag: a SurfaceTexture frame
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "uniform samplerExternalOES uTexture;\n"
                    + "void main() {\n"
                    + "    gl_FragColor = texture2D(uTexture, vTexCoord);\n"
                    + "}\n",
            // mosaic_blur_frag: 9x9 box blur
            FRAG_HEAD
                    + "const float stepSize = 0.004;\n"
                    + "void main() {\n"
                    + "    vec4 sum = vec4(0.0);\n"
                    + "    for (int x = -4; x <= 4; x++) {\n"
                    + "        for (int y = -4; y <= 4; y++) {\n"
                    + "            sum += texture2D(uTexture, vTexCoord + vec2(float(x), float(y)) * stepSize);\n"
                    + "        }\n"
                    + "    }\n"
                    + "    gl_FragColor = sum / 81.0;\n"
                    + "}\n",
            // mosaic_hexagon_frag: regular hexagons; uRatio (width / height) keeps them unstretched
            FRAG_HEAD
                    + "uniform float uRatio;\n"
                    + "const float cellSize = 0.03;\n"
                    + "void main() {\n"
                    + "    vec2 p = vec2(vTexCoord.x * uRatio, vTexCoord.y);\n"
                    + "    vec2 cell = vec2(1.5 * cellSize, 0.866025 * cellSize);\n"
                    + "    vec2 w = floor(p / cell);\n"
                    + "    vec2 a = w;\n"
                    + "    vec2 b = w + 1.0;\n"
                    + "    if (mod(w.x + w.y, 2.0) == 1.0) {\n"
                    + "        a.y = w.y + 1.0;\n"
                    + "        b.y = w.y;\n"
                    + "    }\n"
                    + "    vec2 v1 = a * cell;\n"
                    + "    vec2 v2 = b * cell;\n"
                    + "    vec2 c = distance(v1, p) < distance(v2, p) ? v1 : v2;\n"
                    + "    gl_FragColor = texture2D(uTexture, vec2(c.x / uRatio, c.y));\n"
                    + "}\n",
            // mosaic_rect_frag: square cells, each the colour at its centre
            FRAG_HEAD
                    + "const float cells = 40.0;\n"
                    + "void main() {\n"
                    + "    vec2 c = (floor(vTexCoord * cells) + 0.5) / cells;\n"
                    + "    gl_FragColor = texture2D(uTexture, c);\n"
                    + "}\n",
    };
}
