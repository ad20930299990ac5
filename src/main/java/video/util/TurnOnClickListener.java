package video.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import app.media.permission.PermissionCallback;
import app.media.permission.PermissionMode;

import com.lanvolia.videoeditor.videocreator.base.ui.DialogActivity;

/**
 * "Turn it on" in the permission explanation dialog: asks again, or opens the settings page when
 * the system will not ask any more. The dialog's dismiss listener is dropped, so closing it this
 * way reports no denial.
 */
public class TurnOnClickListener implements DialogInterface.OnClickListener {
    public Context context;
    public PermissionCallback callback;
    public String source;
    public PermissionMode mode;
    public String[] permissions;

    public TurnOnClickListener(Context context, PermissionCallback callback, String source, PermissionMode mode, String[] permissions) {
        this.context = context;
        this.callback = callback;
        this.source = source;
        this.mode = mode;
        this.permissions = permissions;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((Dialog) dialog).setOnDismissListener(null);
        Activity host = ((Dialog) dialog).getOwnerActivity();
        if (host instanceof DialogActivity) {
            host.finish();
        }
        VideoUtils.requestPermissionsOrGoToSettings(context, host instanceof DialogActivity ? host : context, permissions, callback, source, mode);
    }
}
