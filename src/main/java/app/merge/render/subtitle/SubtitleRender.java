package app.merge.render.subtitle;

import app.merge.render.timeline.RenderPlugin;

import com.lanvolia.videoeditor.videocreator.module.videos.merge.player.ui.MergeMediaPlayer;

public class SubtitleRender extends RenderPlugin {

    public SubtitleRender(MergeMediaPlayer player) {
        super(player);
    }
}
