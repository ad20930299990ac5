/*
 * Builds two lists in onCreate. The video list uses VideoListAdapter over the list from
 * VideoListManager, and that same adapter is handed to the manager. The settings list has two rows
 * that open the privacy policy and the user agreement. Every onResume, including the first after
 * onCreate, reloads the local videos on a background thread through a VideoListHolder for this
 * screen. A tapped video reaches onAction, which opens the merge screen with just that file.
 */
package com.lanvolia.videoeditor.videocreator.main.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import app.settings.SettingsAdapter;
import app.settings.item.model.SettingItem;

import app.video.VideoActionHandler;
import core.media.model.MediaItem;
import video.card.VideoListHolder;
import video.card.VideoListManager;
import video.editor.app.common.base.activity.BaseActivity;
import video.util.VideoUtils;
import video.util.thread.ThreadUtils;

import com.lanvolia.videoeditor.videocreator.module.videos.merge.MergeVideoAndImageActivity;
import com.lanvolia.videoeditor.videocreator.module.webview.VMWebViewActivity;
import com.qingying.videoeditor.videocreator.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Home: the videos of the VidCreator folders, newest first (a tap opens one in the merge
 * screen), then the settings rows.
 */
public class HomeActivity extends BaseActivity implements VideoActionHandler {
    public VideoListAdapter adapter;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, HomeActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vids_home_activity);
        RecyclerView videoList = findViewById(R.id.home_video_list);
        videoList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter keeps the manager's list by reference, and this activity receives the row
        // actions.
        adapter = new VideoListAdapter(VideoListManager.getVideoList(this), this);
        // The manager and this screen now refer to one adapter over the same list.
        VideoListManager.get(this).adapter = adapter;
        videoList.setAdapter(adapter);

        List<SettingItem> rows = new ArrayList<>();
        rows.add(settingRow(R.string.vids_privacy_policy, v -> VMWebViewActivity.showPrivacyPolicy(this)));
        rows.add(settingRow(R.string.vids_about_protocol, v -> VMWebViewActivity.showUserAgreement(this)));
        RecyclerView settingsList = findViewById(R.id.home_settings_list);
        settingsList.setLayoutManager(new LinearLayoutManager(this));
        settingsList.setAdapter(new SettingsAdapter(this, rows, null));
    }

    /**
     * The title is resolved from the resource when the row is built, and the click listener is
     * stored on the item.
     */
    public SettingItem settingRow(int titleRes, android.view.View.OnClickListener listener) {
        SettingItem item = new SettingItem(titleRes);
        item.title = getString(titleRes);
        item.clickListener = listener;
        return item;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading runs off the main thread, so a large folder does not block the UI.
        ThreadUtils.runOnBackground(() -> VideoUtils.loadLocalVideoList(this, new VideoListHolder(this)));
    }

    @Override
    public void onAction(int position, MediaItem item) {
        // The merge screen gets a one-element list, the tapped item's path, so it plays that video
        // alone.
        MergeVideoAndImageActivity.start(this, Collections.singletonList(item.path));
    }
}
