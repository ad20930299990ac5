package video.permission.request.impl;

import android.content.Context;

import video.permission.PermissionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One runtime-permission request: what is asked, from where, and what runs on each outcome.
 */
public class PermissionRequest {
    public String[] permissions;
    public Object source;
    public Action onGranted;
    public Action onDenied;
    public Runnable onReturnFromSettings;

    public interface Action {
        void onAction(List<String> permissions);
    }

    /** Calls onGranted with all permissions when each is held, else onDenied with those that are not. */
    public void deliver(Context context) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (!PermissionManager.hasPermissions(context, permission)) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            if (onGranted != null) {
                onGranted.onAction(Arrays.asList(permissions));
            }
        } else if (onDenied != null) {
            onDenied.onAction(denied);
        }
    }
}
