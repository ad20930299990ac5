/*
 * Holds the GL plumbing shared by renderers. Subclasses supply prepare, release and the viewport
 * and after-quad hooks, while the static helpers compile programs and draw the shared QUAD. Any
 * program built on VERTEX_SHADER reads uMatrix for vertex positions and uTexMatrix for texture
 * coordinates. That is how the external OES path here and the plain 2D texture in TextureRenderer
 * both use one vertex shader and drawQuad.
 */
package app.gl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the picture of a SurfaceTexture (an external OES texture) as a quad turned by rotation
 * degrees, flipped vertically when flipped is set. The constructor needs no GL; createSurface,
 * render and releaseGl run on a thread with a current GL context. render calls applyViewport
 * before the quad and drawFrame after it.
 */
public abstract class BaseRenderer {

    public static final String VERTEX_SHADER =
            "uniform mat4 uMatrix;\nuniform mat4 uTexMatrix;\nattribute vec4 aPosition;\nattribute vec4 aCoord;\n"
            + "varying vec2 vCoord;\nvoid main() {\n  gl_Position = uMatrix * aPosition;\n"
            + "  vCoord = (uTexMatrix * aCoord).xy;\n}\n";
    public static final String OES_SHADER =
            "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nvarying vec2 vCoord;\n"
            + "uniform samplerExternalOES uTexture;\nvoid main() {\n  gl_FragColor = texture2D(uTexture, vCoord);\n}\n";
    // x, y, s, t of a full-viewport quad as a triangle strip.
    public static final FloatBuffer QUAD = floats(-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1);

    public int width;
    public int height;
    public boolean flipped;
    /**
     * Degrees; render turns the quad by the negative angle about z, so 90 turns the picture
     * clockwise on screen.
     */
    public int rotation;
    public SurfaceTexture surfaceTexture;
    public int textureId;
    public int program;
    /**
     * Refilled from the SurfaceTexture on every render, so it carries the producer's crop and
     * orientation.
     */
    public final float[] texMatrix = new float[16];
    public final float[] matrix = new float[16];

    public BaseRenderer(int width, int height, boolean flipped) {
        this.width = width;
        this.height = height;
        this.flipped = flipped;
    }

    public abstract void prepare();

    public abstract void release();

    public abstract void drawFrame(long timeUs);

    public abstract void applyViewport(long timeUs);

    /** Creates the OES texture, its SurfaceTexture and the quad program. */
    public void createSurface() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];
        // External OES textures allow no mipmaps, so both filters are set to linear.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Frames the producer queues into this SurfaceTexture become readable through textureId
        // once updateTexImage latches them.
        surfaceTexture = new SurfaceTexture(textureId);
        program = createProgram(VERTEX_SHADER, OES_SHADER);
    }

    /** Takes the newest picture and draws it. */
    public void render(long timeUs) {
        // Latches the newest queued frame into textureId; this must run on the thread whose GL
        // context owns the texture.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
        // Clearing the whole surface to opaque black before applyViewport leaves black any area
        // the quad does not cover.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        applyViewport(timeUs);
        // setRotateM rebuilds matrix from identity each frame, so changes to rotation or flipped
        // show on the next render. The flip scale is multiplied on the right, so it acts on
        // vertices before the rotation.
        Matrix.setRotateM(matrix, 0, -rotation, 0f, 0f, 1f);
        if (flipped) Matrix.scaleM(matrix, 0, 1f, -1f, 1f);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        drawQuad(program, matrix, texMatrix);
        // Runs after the quad so a subclass can draw over the picture.
        drawFrame(timeUs);
    }

    public void releaseGl() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        // The texture is deleted together with the program because createSurface makes both.
        // Resetting program to 0 makes a second call do nothing.
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            program = 0;
        }
    }

    /** Draws QUAD with a program made from VERTEX_SHADER and the texture bound to unit 0. */
    public static void drawQuad(int program, float[] matrix, float[] texMatrix) {
        // Uniform and attribute locations are looked up on every call, so any program with these
        // names works.
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMatrix"), 1, false, matrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int coord = GLES20.glGetAttribLocation(program, "aCoord");
        // QUAD interleaves four floats per vertex, a 16-byte stride. The buffer position at each
        // pointer call picks the field: 0 points aPosition at x,y and 2 points aCoord at s,t.
        QUAD.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, QUAD);
        QUAD.position(2);
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 16, QUAD);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(coord);
        // The four strip vertices form two triangles covering -1..1, the full viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(coord);
    }

    /**
     * Throws IllegalStateException carrying the link log when linking fails.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            throw new IllegalStateException("program link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    /**
     * Throws IllegalStateException carrying the compile log when compiling fails.
     */
    public static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            throw new IllegalStateException("shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    public static FloatBuffer floats(float... values) {
        // GL client-side pointers read direct, native-order memory at 4 bytes a float, so 16
        // values take 64 bytes. position(0) rewinds after put so readers start at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
