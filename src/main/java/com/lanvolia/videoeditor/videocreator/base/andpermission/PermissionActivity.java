/*
 * A caller puts its request in the static pendingRequest and then starts this screen with the
 * operation and permission extras. onCreate takes the request and clears the static field, so each
 * request reaches one screen only. The system's answer then closes the screen and hands control
 * back: the permission result calls deliver, and a return from settings runs onReturnFromSettings.
 */
package com.lanvolia.videoeditor.videocreator.base.andpermission;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import video.permission.request.impl.PermissionRequest;

/**
 * Screen without a view that carries out pendingRequest: operation 1 asks the system for the
 * permissions, operation 2 opens the app's settings page and runs onReturnFromSettings on return.
 */
public class PermissionActivity extends Activity {
    public static PermissionRequest pendingRequest;
    public PermissionRequest request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        request = pendingRequest;
        // Cleared at once so that a later launch without a new request does not pick up this one
        // again.
        pendingRequest = null;
        int operation = getIntent().getIntExtra("KEY_INPUT_OPERATION", 0);
        String[] permissions = getIntent().getStringArrayExtra("KEY_INPUT_PERMISSIONS");
        // A missing request or missing permission extras end the screen at once, with no callback.
        if (request == null || permissions == null) {
            finish();
        } else if (operation == 1) {
            requestPermissions(permissions, 1);
        } else if (operation == 2) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
            startActivityForResult(intent, 2);
        } else {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code and results are not read here. deliver is handed this activity and
        // works out the outcome itself.
        finish();
        request.deliver(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        finish();
        // The callback is optional, and the result code is not checked.
        if (request.onReturnFromSettings != null) {
            request.onReturnFromSettings.run();
        }
    }
}
