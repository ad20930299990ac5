package app.media.loader;

import java.util.List;

public interface VideoListCallback {
    void onLoaded(List items);
}
