package app.merge.render.filter;

import app.merge.render.timeline.RenderPlugin;

import com.lanvolia.videoeditor.videocreator.module.videos.merge.player.ui.MergeMediaPlayer;

public class FilterRender extends RenderPlugin {

    public FilterRender(MergeMediaPlayer player) {
        super(player);
    }
}
