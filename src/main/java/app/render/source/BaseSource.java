/*
 * Abstract base for sources that fill a GL texture from their SourceConfig value. Subclasses
 * implement render and may override the finish and update checks. The base keeps per-thread status
 * flags, a texture id that uses a sentinel value for "none", quad vertices, a 4x4 matrix and a
 * timestamp. getTextureId goes through checkReady, so target must be set and setupDone must be
 * true on the calling thread first.
 */
package app.render.source;

import android.opengl.GLES20;

import app.render.config.SourceConfig;

import app.util.BooleanLocal;
import app.util.Size;

import java.nio.FloatBuffer;

/**
 * base source
 */

public abstract class BaseSource<T> {
    public final ThreadLocal<Boolean> ready = new BooleanLocal();
    public final ThreadLocal<Boolean> finished = new BooleanLocal();
    public final ThreadLocal<Boolean> initialized = new BooleanLocal();
    public final ThreadLocal<Boolean> active = new BooleanLocal();
    public final ThreadLocal<Boolean> setupDone = new BooleanLocal();
    // -12345 marks "no texture"
    public int textureId = -12345;
    public FloatBuffer vertexBuffer;
    /**
     * Four corners as x, y, z: (0.70,0.90), (0.70,0.80), (0.90,0.80), (0.90,0.90), a small quad
     * whose x spans 0.70 to 0.90 and y spans 0.80 to 0.90.
     */
    public float[] vertices = new float[]{0.70f, 0.90f, 0.0f, 0.70f, 0.80f, 0.0f, 0.90f, 0.80f, 0.0f, 0.90f, 0.90f, 0.0f};
    public final float[] matrix = new float[16];
    public long timestamp;
    public SourceConfig<T> target;

    /**
     * render source to given texture with given size
     *
     * @param targetTextureId target
     * @param sampleSize      sample size
     */
    public abstract boolean render(int targetTextureId, Size sampleSize);

    public final void checkReady() {
        if (target == null) {
            throw new IllegalStateException("You should init DecorationTarget first");
        }
        // setupDone is thread-local, so this check passes only on a thread that set it itself.
        if (!setupDone.get()) {
            throw new IllegalStateException("You should call elgSetup first");
        }
    }

    /**
     * release resource
     */
    public final void release() {
        ready.set(false);
        finished.set(false);
        // The texture is deleted only when one is held, and the sentinel is restored, so a second
        // release skips the GL call.
        if (textureId != -12345) {
            int[] texs = new int[]{textureId};
            GLES20.glDeleteTextures(1, texs, 0);
            textureId = -12345;
        }
    }

    public boolean isNotFinished() {
        return !finished.get();
    }

    public boolean needsUpdate() {
        // Default behaviour: mark the config updated and report that nothing needs updating.
        target.markUpdated();
        return false;
    }

    public void reset() {
        // Clearing setupDone first makes getTextureId throw until setup runs again.
        setupDone.set(false);
        release();
    }

    public int getTextureId() {
        checkReady();
        return textureId;
    }
}
