/*
 * start() puts the video path and a source tag into extras. onCreate then reads the path and fills
 * the dialog from the file. The dialog shows the file name, then the duration and the formatted
 * size joined by two spaces. The close button only finishes the screen.
 */
package com.lanvolia.videoeditor.videocreator.module.compress;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import video.util.VideoUtils;

import com.qingying.videoeditor.videocreator.R;

import java.io.File;

/**
 * Dialog screen for compressing one video: shows the video's name, duration and size and a close
 * button (the compression itself is not part of this program).
 */
public class VideoCompressDialogActivity extends Activity {

    public static void start(Context context, String videoPath, String source) {
        Intent intent = new Intent(context, VideoCompressDialogActivity.class);
        intent.putExtra("video_path", videoPath);
        intent.putExtra("source", source);
        // Android requires a new task when the start comes from a Context that is not an Activity,
        // such as the application.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vids_compress_dialog_activity);
        // The video_path extra must be present, because a null path makes the File constructor
        // throw. A missing file gives length 0, so the dialog shows a size of zero.
        File file = new File(getIntent().getStringExtra("video_path"));
        ((TextView) findViewById(R.id.compress_video_name)).setText(file.getName());
        ((TextView) findViewById(R.id.compress_video_info)).setText(VideoUtils.formatDuration(VideoUtils.getVideoDuration(file.getPath()))
                + "  " + getString(R.string.vids_video_size, VideoUtils.formatFileSize(file.length())));
        // Closing only finishes the screen and returns no result.
        findViewById(R.id.compress_close).setOnClickListener(v -> finish());
    }
}
