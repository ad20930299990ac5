/*
 * Shows one row per element of items, in list order. Each row is inflated from the local video
 * layout, and each holder gets the handler as its listener. The list is held by reference, not
 * copied, so changes made to it elsewhere change what getItemCount reports.
 */
package com.lanvolia.videoeditor.videocreator.main.home;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import app.video.VideoActionHandler;
import app.video.model.ListItem;
import app.video.view.VideoViewHolder;

import com.qingying.videoeditor.videocreator.R;

import java.util.List;

/**
 * The local video rows of a screen.
 */
public class VideoListAdapter extends RecyclerView.Adapter<VideoViewHolder> {
    public List<ListItem> items;
    public VideoActionHandler handler;

    public VideoListAdapter(List<ListItem> items, VideoActionHandler handler) {
        this.items = items;
        this.handler = handler;
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        VideoViewHolder holder = new VideoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.vids_local_video_item, parent, false));
        // Every holder shares this one handler.
        holder.listener = handler;
        return holder;
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {
        // The position is passed along so that a tap can report which row it came from.
        holder.bind(items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
