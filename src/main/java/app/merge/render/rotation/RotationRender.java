package app.merge.render.rotation;

import app.merge.render.timeline.RenderPlugin;

import com.lanvolia.videoeditor.videocreator.module.videos.merge.player.ui.MergeMediaPlayer;

public class RotationRender extends RenderPlugin {

    public RotationRender(MergeMediaPlayer player) {
        super(player);
    }
}
