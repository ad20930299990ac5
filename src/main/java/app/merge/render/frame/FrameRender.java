package app.merge.render.frame;

import app.merge.render.timeline.RenderPlugin;

import com.lanvolia.videoeditor.videocreator.module.videos.merge.player.ui.MergeMediaPlayer;

public class FrameRender extends RenderPlugin {

    public FrameRender(MergeMediaPlayer player) {
        super(player);
    }
}
