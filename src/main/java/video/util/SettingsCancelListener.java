/*
 * Reports a permission denial whenever the explanation dialog is dismissed while this listener is
 * still attached. The report passes on the callback, source label, mode and permissions captured
 * at construction.
 */
package video.util;

import android.content.Context;
import android.content.DialogInterface;

import app.media.permission.PermissionCallback;
import app.media.permission.PermissionMode;

/**
 * The permission explanation dialog closed without "turn it on": the denial is final.
 */
public class SettingsCancelListener implements DialogInterface.OnDismissListener {
    public Context context;
    public PermissionCallback callback;
    public String source;
    public PermissionMode mode;
    public String[] permissions;

    public SettingsCancelListener(Context context, PermissionCallback callback, String source, PermissionMode mode, String[] permissions) {
        this.context = context;
        this.callback = callback;
        this.source = source;
        this.mode = mode;
        this.permissions = permissions;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The dialog argument is ignored; the report is built only from the captured fields.
        VideoUtils.reportPermissionDenied(callback, source, mode, permissions);
    }
}
