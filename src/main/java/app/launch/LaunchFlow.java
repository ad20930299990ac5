/*
 * Runs the app's launch sequence as a queue of steps: the constructor enqueues a permission
 * request, AppsFlyer initialisation and the move to the home screen, and each step hands control
 * on by calling next(). next() counts the step and runs the head of the queue, finishing the host
 * once the queue is empty. The permission step moves on only from inside the permission callback,
 * while the AppsFlyer step calls next() itself whether or not it initialises the SDK. The host
 * supplies the activity and the finish action.
 */
package app.launch;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import app.media.permission.PermissionMode;
import core.tracking.AppsFlyerListener;
import core.tracking.AppsFlyerState;

import video.permission.PermissionConfig;
import video.permission.PermissionManager;
import app.util.Logger;
import video.util.VideoUtils;

import videoeditor.AppConfig;

import com.appsflyer.AppsFlyerLib;
import com.lanvolia.videoeditor.videocreator.main.home.HomeActivity;

import java.util.LinkedList;

public class LaunchFlow {

    /**
     * Raised by next() before each step runs, so the first logged step is 1.
     */
    public int step = 0;
    public LaunchHost host;
    /**
     * Runs in insertion order; each step is removed as it runs, so no step runs twice.
     */
    public LinkedList<Runnable> steps = new LinkedList<>();

    public LaunchFlow(LaunchHost host) {
        this.host = host;
        steps.add(this::requestPermissions);
        steps.add(this::initAppsFlyer);
        steps.add(this::enterHome);
    }

    public void next() {
        step++;
        Runnable task = steps.pollFirst();
        if (task != null) {
            task.run();
        } else {
            // NOTE: terminate launching behaviours and then finish this host.
            host.finish();
        }
    }

    public final void requestPermissions() {
        Logger.log("AppLaunchFlow", "Step:" + step + " requestNecessaryPermissionWhenPossible");
        VideoUtils.requestPermission(host.getActivity(), allGranted -> {
            next();
        }, "splash", true, PermissionMode.MODE_SILENT, PermissionConfig.permissions);
    }

    public final void initAppsFlyer() {
        Logger.log("AppLaunchFlow", "Step:" + step + " " + "initAF");
        Application app = host.getActivity().getApplication();
        int state = AppsFlyerState.state;
        // Initialises unless state is 1, or state is 2 with phone-state permission still missing.
        // State 0 initialises; state 2 with the permission now granted initialises again and
        // records state 1.
        if (state != 1 && (state != 2
                || PermissionManager.hasPermissions(app.getApplicationContext(), Manifest.permission.READ_PHONE_STATE))) {
            if (PermissionManager.hasPermissions(app.getApplicationContext(), Manifest.permission.READ_PHONE_STATE)) {
                AppsFlyerState.state = 1;
            } else {
                AppsFlyerState.state = 2;
            }
            Logger.log("afm", "initAF in state: " + AppsFlyerState.state);
            AppsFlyerListener listener = new AppsFlyerListener();
            // each character is stored shifted by 10
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 22; i++) {
                builder.append((char) ("ANALt<~Z\u007fbObC\u0084yTR]?@O@".charAt(i) - 10));
            }
            String key = builder.toString();
            AppsFlyerLib.getInstance().init(key, listener, app.getApplicationContext());
            AppsFlyerLib.getInstance().setDebugLog(AppConfig.debugLog);
            AppsFlyerLib.getInstance().startTracking(app);
            AppsFlyerLib.getInstance().setCollectIMEI(true);
        }
        // Reached on both branches, so the flow goes on even when initialisation is skipped.
        next();
    }

    public final void enterHome() {
        Logger.log("AppLaunchFlow", "Step:" + step + "enterHome");
        HomeActivity.start(host.getActivity());
        // Finishes the host directly rather than through next(), although the queue is already
        // empty at this point.
        host.finish();
    }

    public interface LaunchHost {

        Activity getActivity();

        void finish();
    }
}
