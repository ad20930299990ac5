package app.merge;

import app.merge.render.timeline.MergeRenderer;
import app.merge.render.timeline.model.MergeItem;

import com.lanvolia.videoeditor.videocreator.module.videos.merge.MergeVideoAndImageActivity;

/**
 * Shows the merge screen's preparing view while a video or image loads; the player's prepared
 * callback hides it again.
 */
public class PreparedCallbackAdapter implements MergeRenderer.PreparedListener {
    public MergeVideoAndImageActivity activity;

    public PreparedCallbackAdapter(MergeVideoAndImageActivity activity) {
        this.activity = activity;
    }

    public void onItemLoading(MergeItem item) {
        MergeVideoAndImageActivity.setPreparing(activity, true);
        if (MergeVideoAndImageActivity.getPreparingView(activity) != null) {
            MergeVideoAndImageActivity.getPreparingView(activity).setShowing(true);
        }
    }
}
