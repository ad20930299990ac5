package app.merge.render.picture;

import app.merge.render.timeline.RenderPlugin;

import com.lanvolia.videoeditor.videocreator.module.videos.merge.player.ui.MergeMediaPlayer;

public class PictureRender extends RenderPlugin {

    public PictureRender(MergeMediaPlayer player) {
        super(player);
    }
}
