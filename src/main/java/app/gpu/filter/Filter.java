/*
 * Base of the GL filters that draw one input texture over a full-screen quad, using a program
 * linked from two ShaderSource shaders. Subclasses supply loadProgram (normally through
 * loadShaders), onSizeChanged and a name; init builds the program, setSize and setInputTexture
 * feed it, onDraw runs drawFrame, and destroy frees it. The flags track that life: init sets
 * initialized and clears released, destroy does the reverse, and reload clears only initialized
 * and asks the scheduler for a redraw. Every GL call here needs a current context on the calling
 * thread.
 */
package app.gpu.filter;

import android.opengl.GLES20;
import app.util.Logger;
import com.visual.media.gpu.ShaderSource;
import com.visual.media.gpu.render.filter.mode.RenderMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Base of the GL filters: one program drawing inputTexture over a full-screen quad. init() and
 * draws run on the GL thread; groups call init, setSize, setInputTexture, onDraw and destroy.
 */
public abstract class Filter {
    /**
     * Four clip-space corners in triangle-strip order (bottom left, bottom right, top left, top
     * right), so two triangles cover the whole viewport.
     */
    private static final FloatBuffer POSITIONS = floats(-1, -1, 1, -1, -1, 1, 1, 1);
    // Offscreen passes keep the texture's row order; the screen draw turns it upright.
    private static final FloatBuffer TEX_COORDS = floats(0, 0, 1, 0, 0, 1, 1, 1);
    /**
     * The same corners with v flipped: the bottom-left vertex samples v = 1, which turns the
     * texture's rows over for the screen.
     */
    private static final FloatBuffer TEX_COORDS_SCREEN = floats(0, 1, 1, 1, 0, 0, 1, 0);

    public boolean initialized;
    public boolean released;
    public int program;
    public int positionLocation;
    public int texCoordLocation;
    public int textureLocation;
    public int textureTarget = GLES20.GL_TEXTURE_2D;
    public int inputTexture;
    public boolean renderToTexture;
    public int width;
    public int height;
    public Scheduler scheduler;

    public abstract void loadProgram();

    public abstract void onSizeChanged(int width, int height);

    public abstract String getFilterName();

    /**
     * Hook run by init() before loadProgram().
     */
    public void onPrepare() {
    }

    /**
     * Builds the program (again after destroy or reload) and marks the filter initialized.
     */
    public void init() {
        // Deleting the old program first lets init run again after reload without leaking it;
        // after destroy, program is 0 and this step is skipped.
        if (program != 0) {
            GLES20.glDeleteProgram(program);
        }
        released = false;
        onPrepare();
        // If loadProgram throws, initialized stays false.
        loadProgram();
        initialized = true;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        onSizeChanged(width, height);
    }

    /**
     * Compiles and links the two ShaderSource shaders into program.
     */
    public void loadShaders(int vertId, int fragId) {
        int vertex = compileShader(GLES20.GL_VERTEX_SHADER, ShaderSource.get(vertId));
        int fragment = compileShader(GLES20.GL_FRAGMENT_SHADER, ShaderSource.get(fragId));
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        // Attached shaders can be flagged for deletion at once; GL frees them only when the
        // program itself is deleted.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == GLES20.GL_FALSE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            program = 0;
            throw new RuntimeException(getFilterName() + ": link failed: " + log);
        }
        // A name the linked shaders do not use gives -1 here.
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLocation = GLES20.glGetAttribLocation(program, "aTexCoord");
        textureLocation = GLES20.glGetUniformLocation(program, "uTexture");
    }

    private int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == GLES20.GL_FALSE) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException(getFilterName() + ": compile failed: " + log);
        }
        return shader;
    }

    public void setInputTexture(int texId) {
        inputTexture = texId;
    }

    public void setRenderToTexture(boolean renderToTexture) {
        this.renderToTexture = renderToTexture;
    }

    public void onDraw() {
        drawFrame();
    }

    public void drawFrame() {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, inputTexture);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, POSITIONS);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0,
                renderToTexture ? TEX_COORDS : TEX_COORDS_SCREEN);
        // Uniforms are set after glUseProgram because glUniform writes to the current program; an
        // override should still point uTexture at unit 0, as the base does.
        setUniforms();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        // Unbinding means the next pass starts with no texture bound on this target.
        GLES20.glBindTexture(textureTarget, 0);
    }

    public void setUniforms() {
        GLES20.glUniform1i(textureLocation, 0);
    }

    public RenderMode getRenderMode() {
        return RenderMode.PARAM;
    }

    public boolean isActive() {
        return !released;
    }

    public boolean onTouch(TouchEvent event) {
        return false;
    }

    public void destroy() {
        GLES20.glDeleteProgram(program);
        // Zeroing program keeps a later init from deleting it a second time.
        program = 0;
        releaseBuffers();
        released = true;
        initialized = false;
    }

    /**
     * Hook for the GL buffers a filter keeps besides its program; destroy() calls it.
     */
    public void releaseBuffers() {
    }

    /**
     * Rebuilds the program on the next draw of its group and asks for that draw.
     */
    public void reload() {
        // Only the flag changes here and no GL call is made; init must still run on the GL thread
        // to rebuild the program.
        initialized = false;
        if (scheduler != null) {
            scheduler.requestRedraw();
        }
    }

    public void logError(String where, Exception e) {
        Logger.error(getFilterName(), where + ": " + e);
    }

    private static FloatBuffer floats(float... values) {
        // Direct, native-order storage at 4 bytes per float, as glVertexAttribPointer needs for
        // client-side arrays; position goes back to 0 so GL reads from the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
