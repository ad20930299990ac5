package com.lanvolia.videoeditor.videocreator.main.splash;

import android.app.Activity;
import android.os.Bundle;

import app.launch.LaunchFlow;

/**
 * The launcher: runs the launch flow, which ends on home and finishes this screen.
 */
public class SplashActivity extends Activity implements LaunchFlow.LaunchHost {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new LaunchFlow(this).next();
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
