/*
 * Keeps one VideoListManager per Context in a static weak map, holding that screen's video list,
 * its adapter and a loaded flag. Every static helper goes through get, so any of them creates the
 * entry if it is missing.
 */
package video.card;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import app.video.model.ListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * The video list of each screen, the adapter that shows it and whether it has been loaded.
 */
public class VideoListManager {
    /**
     * Weak keys let an entry go once its context is no longer referenced elsewhere.
     */
    public static final WeakHashMap<Context, VideoListManager> SCREENS = new WeakHashMap<>();

    public List<ListItem> videos = new ArrayList<>();
    public RecyclerView.Adapter adapter;
    public boolean loaded;

    /**
     * Synchronized so that two threads asking for the same context get a single manager.
     */
    public static synchronized VideoListManager get(Context context) {
        VideoListManager manager = SCREENS.get(context);
        if (manager == null) {
            manager = new VideoListManager();
            SCREENS.put(context, manager);
        }
        return manager;
    }

    public static List<ListItem> getVideoList(Context context) {
        // Returns the stored list itself, not a copy.
        return get(context).videos;
    }

    public static void refreshVideoList(Context context) {
        RecyclerView.Adapter adapter = get(context).adapter;
        // Does nothing until an adapter has been set.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public static void setVideoListLoaded(Context context, boolean loaded) {
        get(context).loaded = loaded;
    }
}
