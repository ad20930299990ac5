/*
 * Checks runtime permissions against a Context and hands out builders for new requests. getHelper
 * wraps the Context in one PermissionRequestContext, which every builder from newRequestBuilder
 * then uses as its request source. The two static checks need no helper and can be called on their
 * own.
 */
package video.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import video.permission.request.PermissionBuilder;
import video.permission.source.PermissionRequestContext;

/**
 * Permission checks, and the helper that builds requests for one Context.
 */
public class PermissionManager {
    public PermissionRequestContext requestContext;

    public static PermissionManager getHelper(Context context) {
        PermissionManager helper = new PermissionManager();
        helper.requestContext = new PermissionRequestContext(context);
        return helper;
    }

    public PermissionBuilder newRequestBuilder() {
        return new PermissionBuilder(requestContext);
    }

    /**
     * An empty list returns true; the loop stops at the first permission not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** A permission that is denied and whose rationale the system no longer offers gets no prompt. */
    public static boolean isPermanentlyDenied(Context context, String[] permissions) {
        // Rationale state can only be read from an Activity, so any other Context returns false
        // here even when the permission is denied.
        if (!(context instanceof Activity)) {
            return false;
        }
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
                    && !((Activity) context).shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }
}
