/*
 * Draws its input with the base vertex and fragment shaders. It overrides the prepare step with no
 * work and ignores size changes.
 */
package app.gpu.filter;

import com.visual.media.gpu.ShaderSource;

public class IdentityFilter extends Filter {
    @Override
    public void onPrepare() {

    }

    @Override
    public void loadProgram() {
        loadShaders(ShaderSource.base_vert, ShaderSource.base_frag);
    }

    @Override
    public void onSizeChanged(int width, int height) {

    }

    @Override
    public String getFilterName() {
        return IdentityFilter.class.getName();
    }
}
