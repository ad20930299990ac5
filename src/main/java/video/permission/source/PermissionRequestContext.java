package video.permission.source;

import android.content.Context;

/**
 * The Context a permission request starts its screen from.
 */
public class PermissionRequestContext {
    public Context context;

    public PermissionRequestContext(Context context) {
        this.context = context;
    }
}
