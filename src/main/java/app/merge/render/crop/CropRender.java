package app.merge.render.crop;

import app.merge.render.timeline.RenderPlugin;

import com.lanvolia.videoeditor.videocreator.module.videos.merge.player.ui.MergeMediaPlayer;

public class CropRender extends RenderPlugin {

    public CropRender(MergeMediaPlayer player) {
        super(player);
    }
}
