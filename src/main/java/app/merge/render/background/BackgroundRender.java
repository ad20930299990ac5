package app.merge.render.background;

import app.merge.render.timeline.RenderPlugin;

import com.lanvolia.videoeditor.videocreator.module.videos.merge.player.ui.MergeMediaPlayer;

public class BackgroundRender extends RenderPlugin {

    public BackgroundRender(MergeMediaPlayer player) {
        super(player);
    }
}
