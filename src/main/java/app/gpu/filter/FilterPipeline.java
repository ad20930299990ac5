/*
 * Holds state for chaining filter groups: a framebuffer and texture, an output size, a base
 * identity filter, frame counters, a redraw flag and an error callback.
 */
package app.gpu.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterPipeline implements FilterNode {
    public List<FilterGroup> groups = new ArrayList<>(2);
    public int[] framebuffers = new int[1];
    public int[] textures = new int[1];
    public int width;
    public int height;
    public Filter baseFilter = new IdentityFilter();
    public int frameIndex;
    public int lastFrame;
    public boolean needsRedraw;

    public ErrorListener errorCallback;
}
