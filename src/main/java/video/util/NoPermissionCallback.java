package video.util;

import app.video.model.VideoInfo;
import video.card.VideoListHolder;
import video.card.VideoListManager;

/**
 * Without storage permission the screen's video list is emptied and counts as loaded.
 */
public class NoPermissionCallback implements Runnable {
    public VideoInfo videoInfo;

    public NoPermissionCallback(VideoInfo videoInfo) {
        this.videoInfo = videoInfo;
    }

    @Override
    public void run() {
        VideoListHolder holder = (VideoListHolder) videoInfo;
        VideoListManager.getVideoList(holder.context).clear();
        VideoListManager.refreshVideoList(holder.context);
        VideoListManager.setVideoListLoaded(holder.context, true);
    }
}
