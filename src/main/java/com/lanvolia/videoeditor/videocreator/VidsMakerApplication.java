/*
 * At process start, copies the application Context into static fields, so appContext and
 * BitmapUtils.context can be read without passing a Context.
 */
package com.lanvolia.videoeditor.videocreator;

import android.app.Application;
import android.content.Context;

import support.gl.BitmapUtils;

public class VidsMakerApplication extends Application {
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        BitmapUtils.context = appContext;
    }
}
