/*
 * Binds a MediaItem to one video row: a Glide thumbnail keyed by the file's addTime, the formatted
 * duration, title and size. Taps on the row container go to the listener, cast to
 * VideoActionHandler, together with the adapter position; taps on the share icon share the video
 * unless another share tap came less than one second earlier. The timestamp of the last share
 * lives in the static ClickGuard.lastClickTime, so the guard spans every holder.
 */
package app.video.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.video.VideoActionHandler;
import app.video.VideoActionListener;
import app.video.model.ListItem;

import core.media.model.MediaItem;

import image.loader.BitmapUtils;

import video.util.ClickGuard;
import video.util.VideoUtils;

import videoeditor.BitmapRequest;
import videoeditor.GlideRequestOptions;

import com.bumptech.glide.signature.ObjectKey;
import com.qingying.videoeditor.videocreator.R;

public class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public Context context;
    /**
     * Must be a VideoActionHandler when set, since onClick casts it.
     */
    public VideoActionListener.Callback listener;

    // UI
    public View container;
    public ImageView thumbView;
    public TextView durationView;
    public TextView nameView;
    public TextView sizeView;
    public ImageView shareView;

    // Data
    public MediaItem info;

    public VideoViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();
        container = itemView.findViewById(R.id.local_video_container);
        thumbView = itemView.findViewById(R.id.video_thumb_view);
        durationView = itemView.findViewById(R.id.video_duration);
        nameView = itemView.findViewById(R.id.durec_video_name);
        sizeView = itemView.findViewById(R.id.durec_video_size);
        shareView = itemView.findViewById(R.id.durec_video_share);

        container.setOnClickListener(this);
        shareView.setOnClickListener(this);
    }

    /**
     * item.data must be a MediaItem; info is kept for onClick.
     */
    public void bind(ListItem item, int position) {
        info = (MediaItem) item.data;

        BitmapRequest request = BitmapUtils.with(context).asBitmap();
        request.load(info.path);

        // set the signature to help the cache
        ObjectKey signature = new ObjectKey(String.valueOf(info.addTime));
        // Reuses the request's mutable options when they are GlideRequestOptions, otherwise wraps
        // the current options in a new instance, then sets the signature.
        request.requestOptions = (request.getMutableOptions() instanceof GlideRequestOptions ? (GlideRequestOptions) request.getMutableOptions() : new GlideRequestOptions().apply(request.requestOptions)).signature(signature);

        request.placeholder(R.drawable.vids_local_video_placeholder);
        request.error(R.drawable.vids_local_video_placeholder);
        request.into(thumbView);

        durationView.setText(VideoUtils.formatDuration(info.duration));
        nameView.setText(info.title);
        sizeView.setText(context.getString(R.string.vids_video_size, VideoUtils.formatFileSize(info.size)));
    }

    @Override
    public void onClick(View view) {
        if (view == container) {
            // Taps before the first bind or with no listener do nothing.
            if (info != null && listener != null) {
                ((VideoActionHandler) listener).onAction(getAdapterPosition(), info);
            }
        } else if (view == shareView) {
            if (info != null) {
                // ignore a repeated tap within one second
                boolean tooSoon;
                // Only a gap strictly between 0 and 1000 ms blocks; with the last share at 10,000
                // ms, a tap at 10,400 is ignored and does not reset the time, while a tap at
                // 11,200 shares and stores 11,200. A gap of 0 or below, as after the clock moves
                // back, is allowed.
                if (System.currentTimeMillis() - ClickGuard.lastClickTime < 1000L
                        && System.currentTimeMillis() - ClickGuard.lastClickTime > 0L) {
                    tooSoon = true;
                } else {
                    ClickGuard.lastClickTime = System.currentTimeMillis();
                    tooSoon = false;
                }
                if (!tooSoon) {
                    VideoUtils.shareVideo(context, info, null);
                }
            }
        }
    }
}
