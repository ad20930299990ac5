/*
 * An overlay view that holds the intro or outro data it was last given. Each setter replaces both
 * the info and the intro flag, then asks for a redraw. The same fields serve both cases, so
 * setting an outro drops any intro that was set before.
 */
package com.lanvolia.videoeditor.videocreator.module.videos.merge.functions.inoutro.renderview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.merge.render.introoutro.model.IntroOutroInfo;

/**
 * The layer over the player that shows an intro or outro card.
 */
public class IntroOutroTemplateContainer extends FrameLayout {
    public IntroOutroInfo info;
    /**
     * True after setIntroInfo and false after setOutroInfo. Before either call it is false.
     */
    public boolean intro;

    public IntroOutroTemplateContainer(Context context) {
        this(context, null);
    }

    public IntroOutroTemplateContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIntroInfo(IntroOutroInfo info) {
        this.info = info;
        this.intro = true;
        invalidate();
    }

    public void setOutroInfo(IntroOutroInfo info) {
        this.info = info;
        this.intro = false;
        invalidate();
    }
}
