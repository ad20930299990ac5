package app.render.source;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps a copy of each bitmap handed to the GL upload, which is a no-op under Robolectric.
 */
@Implements(GLUtils.class)
public class UploadShadow {
    static final List<Bitmap> uploads = new ArrayList<>();

    @Implementation
    protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
        uploads.add(bitmap.copy(Bitmap.Config.ARGB_8888, false));
    }
}
