package app.merge.render.timeline;

import app.merge.render.timeline.model.MergeConfig;

import com.lanvolia.videoeditor.videocreator.module.videos.merge.player.ui.MergeMediaPlayer;

/**
 * Base of the renders MergeRenderer registers by key and switches by render mode. It hears the
 * timeline progress and each item selection.
 */
public abstract class RenderPlugin {
    public boolean enabled = true;
    public MergeMediaPlayer player;

    public RenderPlugin(MergeMediaPlayer player) {
        this.player = player;
    }

    public void onProgress(MergeConfig config, long timelineMs) {
    }

    public void onItemSelected(MergeConfig config, long itemId) {
    }
}
