package app.video;

import core.media.model.MediaItem;

/**
 * What a tap on a video row does.
 */
public interface VideoActionHandler extends VideoActionListener.Callback {
    void onAction(int position, MediaItem item);
}
