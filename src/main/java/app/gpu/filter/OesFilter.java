/*
 * Samples a GL_TEXTURE_EXTERNAL_OES texture through the OES fragment shader. The constructor sets
 * that target, and size changes need no work.
 */
package app.gpu.filter;

import android.opengl.GLES11Ext;
import com.visual.media.gpu.ShaderSource;

public class OesFilter extends Filter {

    @Override
    public void loadProgram() {
        loadShaders(ShaderSource.base_vert, ShaderSource.oes_frag);
    }

    public OesFilter() {
        textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    @Override
    public void onSizeChanged(int width, int height) {

    }

    @Override
    public String getFilterName() {
        return OesFilter.class.getName();
    }
}
