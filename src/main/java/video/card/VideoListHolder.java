package video.card;

import android.content.Context;

import app.video.model.VideoInfo;

/**
 * Names the screen whose video list a load fills.
 */
public class VideoListHolder implements VideoInfo {
    public Context context;

    public VideoListHolder(Context context) {
        this.context = context;
    }
}
