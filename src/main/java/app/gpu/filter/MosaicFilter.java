/*
 * Draws its input with one of three mosaic fragment shaders, chosen by type. For the hexagon
 * shader it also passes the output's width-to-height ratio as uniform uRatio.
 */
package app.gpu.filter;

import android.opengl.GLES20;
import com.visual.media.gpu.ShaderSource;
import com.visual.media.gpu.render.effect.MosaicType;

public class MosaicFilter extends Filter {
    public MosaicType type;

    public int ratioLocation;
    public float ratio;

    public MosaicFilter(MosaicType type) {
        this.type = type;
    }

    @Override
    public void loadProgram() {
        int vert = ShaderSource.base_vert;
        // A null type, or any type other than BLUR and HEXAGON, uses the rectangle shader.
        int frag = type != null ?
                type == MosaicType.BLUR ? ShaderSource.mosaic_blur_frag :
                        type == MosaicType.HEXAGON ? ShaderSource.mosaic_hexagon_frag :
                                ShaderSource.mosaic_rect_frag
                : ShaderSource.mosaic_rect_frag;
        loadShaders(vert, frag);
        if (type == MosaicType.HEXAGON) {
            ratioLocation = GLES20.glGetUniformLocation(program, "uRatio");
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {
        // The 1f factor forces float division: a 1280 by 720 output gives about 1.78 rather than
        // 1.
        ratio = 1f * width / height;
    }

    @Override
    public void setUniforms() {
        super.setUniforms();
        if (type == MosaicType.HEXAGON) {
            GLES20.glUniform1f(ratioLocation, ratio);
        }
    }

    @Override
    public String getFilterName() {
        return MosaicFilter.class.getName();
    }
}
