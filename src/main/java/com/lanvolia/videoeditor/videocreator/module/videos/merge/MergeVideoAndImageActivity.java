/*
 * start() passes the paths as an extra. In onCreate, each path becomes a MergeItem whose id is its
 * index, and the items go into a MergeRenderer built on the player view. The seek bar's maximum is
 * the renderer's total duration. User drags go to seekToProgress, and the renderer's progress
 * reports move the bar back. A tap on the player toggles playback by playState. The lifecycle
 * drives the renderer: onResume starts it, onPause pauses it and onDestroy releases it.
 * PreparedCallbackAdapter gets this activity, and the static accessors let code outside the class
 * reach the preparing flag and view.
 */
package com.lanvolia.videoeditor.videocreator.module.videos.merge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import app.merge.PreparedCallbackAdapter;
import app.merge.render.timeline.MergeRenderer;
import app.merge.render.timeline.model.MergeItem;

import com.lanvolia.videoeditor.videocreator.module.videos.merge.player.ui.MergeMediaPlayer;
import com.qingying.videoeditor.videocreator.R;

import video.util.VideoUtils;

/**
 * Plays the videos and images it is started with, in order, as one timeline. A tap on the player
 * plays or pauses; the seek bar moves over the whole timeline.
 */
public class MergeVideoAndImageActivity extends Activity {
    /**
     * The key under which start() stores the paths and onCreate reads them back.
     */
    public static final String EXTRA_PATHS = "paths";
    /**
     * How long an image is shown, in ms.
     */
    public static final long IMAGE_DURATION = 3000L;

    public MergeRenderer renderer;
    public MergeMediaPlayer player;
    public SeekBar seekBar;
    private boolean preparing;
    private PreparingView preparingView;

    /**
     * The loading indicator shown while an item is prepared.
     */
    public static class PreparingView extends ProgressBar {
        public PreparingView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setShowing(boolean showing) {
            setVisibility(showing ? View.VISIBLE : View.GONE);
        }
    }

    public static void start(Context context, List<String> paths) {
        Intent intent = new Intent(context, MergeVideoAndImageActivity.class);
        // Copied into an ArrayList because putStringArrayListExtra accepts only an ArrayList.
        intent.putStringArrayListExtra(EXTRA_PATHS, new ArrayList<>(paths));
        context.startActivity(intent);
    }

    /**
     * Static so that code holding an instance, rather than the class itself, can set the private
     * flag.
     */
    public static void setPreparing(MergeVideoAndImageActivity activity, boolean preparing) {
        activity.preparing = preparing;
    }

    public static PreparingView getPreparingView(MergeVideoAndImageActivity activity) {
        return activity.preparingView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merge_video_and_image);
        player = findViewById(R.id.merge_player);
        preparingView = findViewById(R.id.merge_preparing);
        seekBar = findViewById(R.id.merge_seek_bar);
        renderer = new MergeRenderer(player);
        List<String> paths = getIntent().getStringArrayListExtra(EXTRA_PATHS);
        // The paths extra must be present, because a null list would throw here. Item ids follow
        // list order: the first path gets id 0, the second id 1.
        for (int i = 0; i < paths.size(); i++) {
            renderer.items.add(createItem(i, paths.get(i)));
        }
        renderer.setPreparedListener(new PreparedCallbackAdapter(this));
        renderer.setErrorListener(item -> Toast.makeText(this, R.string.merge_play_error, Toast.LENGTH_SHORT).show());
        // Only progress is used. A bar moved by setProgress reports fromUser as false, so it does
        // not loop back into a seek.
        renderer.progressListener = (progress, allowToSeek) -> seekBar.setProgress(progress);
        // Set after every item is added, so it covers all of them. The cast to int is needed
        // because SeekBar takes an int maximum.
        seekBar.setMax((int) renderer.getTotalDuration());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    renderer.seekToProgress(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        player.setOnClickListener(v -> {
            // State 2 counts as playing, so a tap pauses. Any other state starts playback.
            if (renderer.playState == 2) {
                renderer.pause();
            } else {
                renderer.start();
            }
        });
        // With no paths, nothing is selected. Otherwise the first item is selected at position 0.
        if (!renderer.items.isEmpty()) {
            renderer.selectItem(renderer.items.get(0), 0, false);
        }
    }

    /**
     * An image by its file name, else a video, whose length is read from the file (0 when it
     * cannot be read; the player then reports the error).
     */
    private static MergeItem createItem(long id, String path) {
        // Only the file name's extension is looked at. For example, "a.jpg" gives "image/jpeg" and
        // becomes a 3000 ms image, while an unknown extension gives null and becomes a video.
        String mime = URLConnection.guessContentTypeFromName(path);
        if (mime != null && mime.startsWith("image/")) {
            return new MergeItem(MergeItem.TYPE_IMAGE, id, path, IMAGE_DURATION);
        }
        return new MergeItem(MergeItem.TYPE_VIDEO, id, path, VideoUtils.getVideoDuration(path));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so playback starts as soon
        // as the screen shows.
        renderer.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        renderer.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the renderer when the screen is destroyed.
        renderer.release();
    }
}
