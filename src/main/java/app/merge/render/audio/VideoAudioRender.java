package app.merge.render.audio;

import app.merge.render.timeline.RenderPlugin;

import com.lanvolia.videoeditor.videocreator.module.videos.merge.player.ui.MergeMediaPlayer;

public class VideoAudioRender extends RenderPlugin {

    public VideoAudioRender(MergeMediaPlayer player) {
        super(player);
    }
}
