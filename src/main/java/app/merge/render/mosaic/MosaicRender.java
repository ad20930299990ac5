package app.merge.render.mosaic;

import app.merge.render.timeline.RenderPlugin;

import com.lanvolia.videoeditor.videocreator.module.videos.merge.player.ui.MergeMediaPlayer;

public class MosaicRender extends RenderPlugin {

    public MosaicRender(MergeMediaPlayer player) {
        super(player);
    }
}
