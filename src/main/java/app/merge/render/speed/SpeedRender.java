package app.merge.render.speed;

import app.merge.render.timeline.RenderPlugin;

import com.lanvolia.videoeditor.videocreator.module.videos.merge.player.ui.MergeMediaPlayer;

public class SpeedRender extends RenderPlugin {

    public SpeedRender(MergeMediaPlayer player) {
        super(player);
    }
}
