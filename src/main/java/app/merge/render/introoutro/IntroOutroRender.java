package app.merge.render.introoutro;

import app.merge.render.timeline.RenderPlugin;

import com.lanvolia.videoeditor.videocreator.module.videos.merge.player.ui.MergeMediaPlayer;

public class IntroOutroRender extends RenderPlugin {

    public IntroOutroRender(MergeMediaPlayer player) {
        super(player);
    }
}
