/*
 * Runs the playback tick for MergeRenderer on the renderer's Looper. Each message 1 saves the view
 * position, reports timeline progress to the progress listener and the render plugins, then either
 * queues the next tick in 50 ms or ends the item. The tick reads and writes the renderer's public
 * fields directly. The chain continues only while the current item is unfinished, and after
 * completion start() rearms it for the next item.
 */
package app.merge.render.timeline;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.merge.render.time.TimeCalculator;

public class PlaybackHandler extends Handler {
    public final MergeRenderer renderer;

    public PlaybackHandler(MergeRenderer renderer, Looper looper) {
        super(looper);
        this.renderer = renderer;
    }

    @Override
    public void handleMessage(Message message) {
        // Clears any other queued tick so only one chain runs. A null currentItem ends the chain.
        removeMessages(1);
        if (this.renderer.currentItem != null) {
            this.renderer.savePosition();
            long progress = this.renderer.getProgress();
            if (this.renderer.progressListener != null) {
                this.renderer.progressListener.onProgressChanged((int) progress, false);
            }
            this.renderer.notifyRenderProgress(progress);
            // Elapsed time and length of the current item under the renderer's durationMode.
            // Reaching the length ends the item.
            long itemTime = TimeCalculator.getItemTime(this.renderer.durationMode, this.renderer.currentItem, this.renderer.seekPosition);
            long itemDuration = TimeCalculator.getItemDuration(this.renderer.durationMode, this.renderer.currentItem);
            if (this.renderer.currentItem.isImage() || this.renderer.currentItem.isIntroOutro()) {
                if (itemTime < itemDuration) {
                    sendEmptyMessageDelayed(1, 50);
                } else {
                    // pauseItem sets state 1 first, so the pause() inside onItemComplete does
                    // nothing.
                    this.renderer.pauseItem(this.renderer.currentItem);
                    this.renderer.onItemComplete();
                }
            } else if (!this.renderer.currentItem.isVideo()) {
                // Only video, image and intro/outro items are handled. Any other type throws.
                throw new IllegalStateException("Unknown type");
            } else if (renderer.durationMode == 2) {
                if (itemTime < itemDuration) {
                    sendEmptyMessageDelayed(1, 50);
                } else {
                    this.renderer.pauseItem(this.renderer.currentItem);
                    this.renderer.onItemComplete();
                }
            } else if (this.renderer.currentItem.trim.type != 2) {
                if (itemTime < itemDuration) {
                    sendEmptyMessageDelayed(1, 50);
                } else {
                    this.renderer.pauseItem(this.renderer.currentItem);
                    this.renderer.onItemComplete();
                }
            } else if (itemTime >= itemDuration) {
                this.renderer.pauseItem(this.renderer.currentItem);
                this.renderer.onItemComplete();
            } else {
                // Inside the trimmed-out range the playback jumps to its end
                // Only a position strictly between trim.start and trim.end jumps. Positions on
                // either side keep playing normally.
                if (this.renderer.seekPosition <= this.renderer.currentItem.trim.start) {
                    sendEmptyMessageDelayed(1, 50);
                    return;
                }
                if (this.renderer.seekPosition >= this.renderer.currentItem.trim.end) {
                    sendEmptyMessageDelayed(1, 50);
                    return;
                }
                // Seeks in media time to trim.end. The next tick then reads the new position.
                this.renderer.seekItem(this.renderer.currentItem, this.renderer.currentItem.trim.end);
                sendEmptyMessageDelayed(1, 50);
            }
        }
    }
}
