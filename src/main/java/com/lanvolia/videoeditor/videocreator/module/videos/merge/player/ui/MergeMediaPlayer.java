/*
 * Stacks two full-size children, with the video view first and the intro/outro layer drawn above
 * it. The layer starts hidden.
 */
package com.lanvolia.videoeditor.videocreator.module.videos.merge.player.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import app.util.Size;

import com.lanvolia.videoeditor.videocreator.module.player.exo.MergeExoGLVideoView;
import com.lanvolia.videoeditor.videocreator.module.videos.merge.functions.inoutro.renderview.IntroOutroTemplateContainer;

/**
 * The merge screen's player area: the video view with the intro/outro layer over it.
 */
public class MergeMediaPlayer extends FrameLayout {
    public MergeExoGLVideoView videoPlayer;
    public IntroOutroTemplateContainer introOutroView;

    public MergeMediaPlayer(Context context) {
        this(context, null);
    }

    public MergeMediaPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoPlayer = new MergeExoGLVideoView(context);
        addView(videoPlayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        introOutroView = new IntroOutroTemplateContainer(context);
        // Hidden at first, so only the video shows until something makes the layer visible.
        introOutroView.setVisibility(View.GONE);
        addView(introOutroView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public MergeExoGLVideoView getVideoPlayer() {
        return videoPlayer;
    }

    public IntroOutroTemplateContainer getIntroOutroView() {
        return introOutroView;
    }

    /**
     * The display area in px: this view's size once laid out, the screen's before.
     */
    public Size getDisplaySize() {
        // Both sides must be positive. Before layout, getWidth() and getHeight() are 0, so the
        // screen's pixel size is returned instead. For example, an unlaid-out view on a 1080x1920
        // screen reports 1080x1920.
        if (getWidth() > 0 && getHeight() > 0) {
            return new Size(getWidth(), getHeight());
        }
        return new Size(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
    }
}
