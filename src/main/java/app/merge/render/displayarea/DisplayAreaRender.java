package app.merge.render.displayarea;

import app.merge.render.timeline.RenderPlugin;

import com.lanvolia.videoeditor.videocreator.module.videos.merge.player.ui.MergeMediaPlayer;

public class DisplayAreaRender extends RenderPlugin {

    public DisplayAreaRender(MergeMediaPlayer player) {
        super(player);
    }
}
