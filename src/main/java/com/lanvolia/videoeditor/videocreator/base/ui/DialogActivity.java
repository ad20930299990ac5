/*
 * show() puts the builder and the onShown callback in static fields and starts this screen.
 * onCreate takes both and clears the fields, so each launch uses one builder at most. The dialog
 * is then built with this activity as its context, and its owner is this activity. The screen can
 * close together with the dialog, and the no-animation choice is applied both on opening and on
 * finish.
 */
package com.lanvolia.videoeditor.videocreator.base.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import video.dialog.AlertDialogBuilder;

/**
 * A see-through screen that shows a built dialog for a Context that is no Activity.
 */
public class DialogActivity extends Activity {
    public static AlertDialogBuilder.Builder pendingBuilder;
    public static Runnable pendingOnShown;

    /**
     * finishOnDismiss closes this screen with the dialog; noAnimation opens and closes it without a
     * transition; onShown, if given, runs once the dialog shows.
     */
    public static void show(Context context, AlertDialogBuilder.Builder builder, boolean finishOnDismiss, boolean noAnimation, Runnable onShown) {
        pendingBuilder = builder;
        pendingOnShown = onShown;
        Intent intent = new Intent(context, DialogActivity.class);
        intent.putExtra("finish_on_dismiss", finishOnDismiss);
        intent.putExtra("no_animation", noAnimation);
        // Needed because context may be no Activity, and Android only lets a non-Activity context
        // start an activity in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (noAnimation) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialogBuilder.Builder builder = pendingBuilder;
        Runnable onShown = pendingOnShown;
        // Cleared so that a later launch cannot reuse this builder or callback.
        pendingBuilder = null;
        pendingOnShown = null;
        if (builder == null) {
            finish();
            return;
        }
        builder.context = this;
        // Defaults to true when the extra is absent. The builder's listener is captured before it
        // is replaced, so the dismiss handler runs the caller's listener first and then finish().
        if (getIntent().getBooleanExtra("finish_on_dismiss", true)) {
            DialogInterface.OnDismissListener inner = builder.onDismissListener;
            builder.onDismissListener = dialog -> {
                if (inner != null) {
                    inner.onDismiss(dialog);
                }
                finish();
            };
        }
        // The dialog must be shown before onShown runs, so that the callback sees it on screen.
        builder.show().setOwnerActivity(this);
        if (onShown != null) {
            onShown.run();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // After super.finish(), a 0/0 transition suppresses the closing animation, matching the
        // no-animation start.
        if (getIntent().getBooleanExtra("no_animation", false)) {
            overridePendingTransition(0, 0);
        }
    }
}
