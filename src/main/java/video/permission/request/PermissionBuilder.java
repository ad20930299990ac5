/*
 * Collects the permissions and outcome callbacks of one PermissionRequest through chained setters,
 * then hands it to PermissionActivity. The request object travels through the static
 * PermissionActivity.pendingRequest field, and only the operation code and the permission names go
 * into the Intent extras. Each start() overwrites that shared field.
 */
package video.permission.request;

import android.content.Intent;

import video.permission.request.impl.PermissionRequest;
import video.permission.source.PermissionRequestContext;
import video.util.thread.ThreadUtils;

import com.lanvolia.videoeditor.videocreator.base.andpermission.PermissionActivity;

/**
 * Builds a PermissionRequest; start() asks the system through PermissionActivity (operation 1).
 */
public class PermissionBuilder {
    public PermissionRequest request = new PermissionRequest();

    public PermissionBuilder(PermissionRequestContext requestContext) {
        request.source = requestContext;
    }

    public PermissionBuilder permissions(String... permissions) {
        request.permissions = permissions;
        return this;
    }

    public PermissionBuilder onGranted(PermissionRequest.Action action) {
        request.onGranted = action;
        return this;
    }

    public PermissionBuilder onDenied(PermissionRequest.Action action) {
        request.onDenied = action;
        return this;
    }

    public PermissionRequest build() {
        return request;
    }

    public void start() {
        // Posted to the main looper, so start() returns before the screen is launched, and the
        // request's source and permissions are read when the post runs, not when start() is
        // called.
        ThreadUtils.runOnMain(() -> {
            PermissionRequestContext source = (PermissionRequestContext) request.source;
            PermissionActivity.pendingRequest = request;
            Intent intent = new Intent(source.context, PermissionActivity.class);
            intent.putExtra("KEY_INPUT_OPERATION", 1);
            intent.putExtra("KEY_INPUT_PERMISSIONS", request.permissions);
            // NEW_TASK lets a non-Activity Context, such as the Application, start the screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            source.context.startActivity(intent);
        });
    }
}
