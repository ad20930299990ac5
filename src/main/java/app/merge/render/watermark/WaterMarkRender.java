package app.merge.render.watermark;

import app.merge.render.timeline.RenderPlugin;

import com.lanvolia.videoeditor.videocreator.module.videos.merge.player.ui.MergeMediaPlayer;

public class WaterMarkRender extends RenderPlugin {

    public WaterMarkRender(MergeMediaPlayer player) {
        super(player);
    }
}
