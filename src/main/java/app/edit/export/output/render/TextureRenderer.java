/*
 * Composites timed 2D layers over a GL frame. Draw erases one shared bitmap, lets each layer paint
 * on it in list order, uploads it to a texture and blends it over what is already drawn. GL
 * objects are created lazily on the first draw that has layers, so draw and release must run on a
 * thread with a current GL context.
 */
package app.edit.export.output.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;

import app.gl.BaseRenderer;
import support.gl.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws decoration layers over the whole output: each layer paints onto one width x height
 * bitmap, which is uploaded as a texture and blended over the frame.
 */
public class TextureRenderer {

    public interface Layer {
        void draw(Canvas canvas, long timeUs);
    }

    public static final String TEXTURE_SHADER =
            "precision mediump float;\nvarying vec2 vCoord;\nuniform sampler2D uTexture;\n"
            + "void main() {\n  gl_FragColor = texture2D(uTexture, vCoord);\n}\n";

    public final int width;
    public final int height;
    public final List<Layer> layers = new ArrayList<>();
    public Bitmap bitmap;
    public int textureId;
    public int program;
    public final float[] matrix = new float[16];
    // Bitmap rows run top-down, texture rows bottom-up.
    public final float[] texMatrix = new float[16];

    public TextureRenderer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void draw(long timeUs) {
        // With no layers nothing is drawn and no GL objects are created.
        if (layers.isEmpty()) return;
        // bitmap doubles as the mark that the texture and program exist; release clears it, so the
        // next draw builds them again.
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            textureId = ids[0];
            program = BaseRenderer.createProgram(BaseRenderer.VERTEX_SHADER, TEXTURE_SHADER);
            Matrix.setIdentityM(matrix, 0);
            Matrix.setIdentityM(texMatrix, 0);
            // Scale applies first, then the shift, so t maps to 1 - t: the quad's bottom corner at
            // t=0 samples t=1.
            Matrix.translateM(texMatrix, 0, 0f, 1f, 0f);
            Matrix.scaleM(texMatrix, 0, 1f, -1f, 1f);
        }
        // Erasing first keeps the previous frame's layers from showing through.
        bitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(bitmap);
        for (Layer layer : layers) {
            layer.draw(canvas, timeUs);
        }
        BitmapUtils.loadTexture(textureId, bitmap);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Source factor ONE suits the premultiplied colour that Android bitmaps hold; fully
        // transparent pixels leave the frame as it was.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        BaseRenderer.drawQuad(program, matrix, texMatrix);
        // Blending is turned off again so later draws on this context are not blended.
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Frees GL objects only when draw created them.
     */
    public void release() {
        if (bitmap != null) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            GLES20.glDeleteProgram(program);
            bitmap.recycle();
            bitmap = null;
        }
    }
}
