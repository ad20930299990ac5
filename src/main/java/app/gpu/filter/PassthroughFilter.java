/*
 * Draws its input unchanged with the base shaders and ignores size changes. Unlike IdentityFilter,
 * it keeps the inherited onPrepare.
 */
package app.gpu.filter;

import com.visual.media.gpu.ShaderSource;

public class PassthroughFilter extends Filter {
    @Override
    public void loadProgram() {
        loadShaders(ShaderSource.base_vert, ShaderSource.base_frag);
    }

    @Override
    public void onSizeChanged(int width, int height) {

    }

    @Override
    public String getFilterName() {
        return PassthroughFilter.class.getName();
    }
}
