/*
 * Drives preview playback of a timeline of video, image and intro/outro items through one shared
 * video view plus an overlay view. Selecting an item loads it, maps the timeline position to media
 * time with TimeCalculator, and passes the selection and the summed timeline progress to listeners
 * and to every render plugin. start() arms a 50 ms PlaybackHandler tick that saves the view
 * position and reports progress. When an item ends, onItemComplete() moves to the next item or
 * wraps to the first. Items, config and listeners must be set before an item is selected.
 */
package app.merge.render.timeline;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import app.util.Logger;
import app.util.Size;
import app.gpu.filter.ScaleType;
import app.merge.PreparedCallbackAdapter;
import app.merge.render.audio.BgmRender;
import app.merge.render.audio.VideoAudioRender;
import app.merge.render.background.BackgroundRender;
import app.merge.render.crop.CropRender;
import app.merge.render.displayarea.DisplayAreaRender;
import app.merge.render.filter.FilterRender;
import app.merge.render.frame.FrameRender;
import app.merge.render.introoutro.IntroOutroRender;
import app.merge.render.introoutro.model.IntroOutroInfo;
import app.merge.render.mosaic.MosaicRender;
import app.merge.render.picture.PictureRender;
import app.merge.render.rotation.RotationRender;
import app.merge.render.speed.SpeedRender;
import app.merge.render.subtitle.SubtitleRender;
import app.merge.render.time.TimeCalculator;
import app.merge.render.timeline.model.MergeConfig;
import app.merge.render.timeline.model.MergeItem;
import app.merge.render.watermark.WaterMarkRender;
import app.stats.StatsReporter;

import com.lanvolia.videoeditor.videocreator.module.player.exo.MergeExoGLVideoView;
import com.lanvolia.videoeditor.videocreator.module.videos.merge.MergeVideoAndImageActivity;
import com.lanvolia.videoeditor.videocreator.module.videos.merge.functions.inoutro.renderview.IntroOutroTemplateContainer;
import com.lanvolia.videoeditor.videocreator.module.videos.merge.player.ui.MergeMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MergeRenderer {
    /**
     * Passed to every render plugin. selectItem calls onItemSelected on the plugins only when it
     * is non-null, while progress notifications pass it even when it is null.
     */
    public MergeConfig config;
    /**
     * Item currently loaded into the view. Every list scan below compares it by reference, not
     * with equals.
     */
    public MergeItem currentItem;
    public ErrorListener errorListener;
    public CompletedListener completedListener;
    public IntroOutroTemplateContainer introOutroView;
    /**
     * Set by onItemComplete so that the next selectItem reloads the media even when the same item
     * is chosen again, as when a one-item list wraps to its start.
     */
    public boolean itemCompleted;
    public PreparedListener preparedListener;
    /**
     * Media-time position inside currentItem, not a timeline position. It is written by selectItem
     * through TimeCalculator.getMediaTime and by savePosition on each tick, then read by start and
     * getProgress.
     */
    public long seekPosition;
    public MergeProgressListener progressListener;
    public ItemSelectListener itemSelectListener;
    /**
     * Index of the plugin on/off preset last applied by setRenderMode.
     */
    public int renderMode;
    /**
     * Forwarded to every TimeCalculator call, so changing it changes how item durations and
     * positions are measured. PlaybackHandler treats value 2 specially for videos.
     */
    public int durationMode;
    /**
     * Set to 0 after release, errors or a seek past the end, to 1 after pauseItem, and to 2 after
     * start. pause and start read it to skip repeated calls.
     */
    public int playState;
    public List<PlayStateListener> playStateListeners;
    public List<MergeItem> items;
    /**
     * Render plugins keyed by the fixed strings used in the constructor. setRenderMode and
     * setRenderEnabled look them up by the same keys, so a missing key throws
     * NullPointerException. HashMap gives no iteration order, so plugins are notified in no
     * defined order.
     */
    public Map<String, RenderPlugin> renders;
    /**
     * Delivers message 1, the periodic progress tick handled by PlaybackHandler.
     */
    public Handler handler;
    public MergeExoGLVideoView videoView;
    public MergeMediaPlayer player;

    /**
     * Whatever is passed to setPreparedListener is cast to PreparedCallbackAdapter when used, so
     * it must be one or a ClassCastException follows.
     */
    public interface PreparedListener {

    }

    public interface TimelineListener {

    }

    public interface ItemSelectListener {
        void onItemSelected(MergeItem item);
    }

    public interface CompletedListener {
        void onCompleted();
    }

    /**
     * Receives the item that was loaded when the listeners were attached, which is not necessarily
     * currentItem at the moment of the error.
     */
    public interface ErrorListener {
        void onError(MergeItem item);
    }

    public interface PlayStateListener {
        void onPlayStateChanged(int state);
    }

    /**
     * Binds the handler to the calling thread's Looper, so the renderer must be built on a thread
     * that has one, and all ticks run there. Every plugin is registered before setRenderMode(0)
     * because that call looks each one up. The presets cover thirteen of the fourteen plugins:
     * VideoAudioRender keeps whatever enabled value it starts with.
     */
    public MergeRenderer(MergeMediaPlayer player) {
        this.handler = new PlaybackHandler(this, Looper.myLooper());
        this.items = new ArrayList();
        this.playStateListeners = new ArrayList();
        this.renderMode = 0;
        this.durationMode = 0;
        this.playState = 0;
        this.player = player;
        this.videoView = player.getVideoPlayer();
        this.introOutroView = player.getIntroOutroView();
        this.renders = new HashMap();
        this.renders.put("DisplayAreaRender", new DisplayAreaRender(player));
        this.renders.put("BackgroundRender", new BackgroundRender(player));
        this.renders.put("BGMRender", new BgmRender(player));
        this.renders.put("CropRender", new CropRender(player));
        this.renders.put("IntroOutroRender", new IntroOutroRender(player));
        this.renders.put("PictureRender", new PictureRender(player));
        this.renders.put("RotationRender", new RotationRender(player));
        this.renders.put("SubtitleRender", new SubtitleRender(player));
        this.renders.put("VideoAudioRender", new VideoAudioRender(player));
        this.renders.put("WaterMarkRender", new WaterMarkRender(player));
        this.renders.put("SpeedRender", new SpeedRender(player));
        this.renders.put("MosaicRender", new MosaicRender(player));
        this.renders.put("Frame", new FrameRender(player));
        this.renders.put("Filter", new FilterRender(player));
        this.setRenderMode(this.renderMode);
    }

    public void setTimelineListener(MergeRenderer.TimelineListener listener) {
    }

    /**
     * Every item type seeks the same shared view. The position is media time and is narrowed to
     * int.
     */
    public final void seekItem(MergeItem item, long seekPosition) {
        if (item.isVideo()) {
            this.videoView.seekTo((int) seekPosition);
        } else if (item.isImage()) {
            this.videoView.seekTo((int) seekPosition);
        } else if (item.isIntroOutro()) {
            this.videoView.seekTo((int) seekPosition);
        }

    }

    /**
     * A video is paused only when the view holds that item's path or is not ready yet, so pausing
     * an item whose source is no longer loaded leaves the view alone. Removing message 1 before
     * setting state 1 ends the tick loop. A null item does nothing, not even a state change.
     */
    public final void pauseItem(MergeItem item) {
        if (item != null) {
            Logger.info("MergeRender", StatsReporter.newBuilder("itemPause, path is:").append(item.path).append(" uniqueId is:").append(item.id).toString());
            if (item.isVideo()) {
                Logger.info("MergeRender", "pauseVideo");
                if (TextUtils.equals(item.path, this.videoView.getVideoPath()) || !this.videoView.isReady()) {
                    this.videoView.pause();
                }
            } else if (item.isImage()) {
                Logger.info("MergeRender", "pauseImage");
                this.videoView.pause();
            } else if (item.isIntroOutro()) {
                this.videoView.pause();
            }

            this.handler.removeMessages(1);
            this.setPlayState(1, true);
        }
    }

    /**
     * Marks completion, pauses, then advances. Example with three items: finishing index 1 selects
     * index 2 at position 0 and starts it. Finishing index 2 selects index 0 without starting and
     * fires completedListener. A currentItem that is not in the list (index -1) is ignored.
     */
    public final void onItemComplete() {
        MergeItem item = this.currentItem;
        int index = this.items.indexOf(item);
        Logger.info("MergeRender", "onItemComplete, index:" + index + ", item:" + item);
        if (index != -1) {
            this.itemCompleted = true;
            // When called from the tick, pauseItem has already set state 1, so this pause() does
            // nothing.
            this.pause();
            if (index == this.items.size() - 1) {
                if (!this.items.isEmpty()) {
                    // Selecting before notifying leaves the first item loaded at position 0 when
                    // the completion listener runs.
                    this.selectItem(this.items.get(0), 0, false);
                }

                if (this.completedListener != null) {
                    this.completedListener.onCompleted();
                }
            } else if (index < this.items.size() - 1) {
                this.selectItem(this.items.get(index + 1), 0, false);
                this.start();
            }
        }
    }

    /**
     * Skips all work when already in state 1. With no current item it changes nothing.
     */
    public void pause() {
        if (this.playState != 1) {
            Logger.info("MergeRender", "pause");
            MergeItem item = this.currentItem;
            if (item != null) {
                this.pauseItem(item);
            }
        }
    }

    /**
     * Pushes the saved seekPosition and the end bound into the view, then sets state 2 and
     * schedules the first tick after 50 ms. It does nothing in state 2 or when there is no current
     * item.
     */
    public void start() {
        if (this.playState != 2) {
            Logger.info("MergeRender", "start");
            MergeItem item = this.currentItem;
            if (item != null) {
                if (item.isVideo()) {
                    Logger.info("MergeRender", StatsReporter.newBuilder("startVideo, path is:").append(item.path).append(" uniqueId is:").append(item.id).toString());
                    // As in pauseItem, a video is repositioned only when the view holds its path
                    // or is not ready. Its end bound is the trim end, while images and intros use
                    // item.duration.
                    if (TextUtils.equals(item.path, this.videoView.getVideoPath()) || !this.videoView.isReady()) {
                        this.videoView.seekTo((int)this.seekPosition);
                        this.videoView.setDuration(item.trim.end);
                    }
                } else if (item.isImage()) {
                    Logger.info("MergeRender", "startImage");
                    this.videoView.setImageDuration(item.duration);
                    this.videoView.seekTo((int)this.seekPosition);
                    this.videoView.setDuration(item.duration);
                } else if (item.isIntroOutro()) {
                    Logger.info("MergeRender", "startIntroOutro");
                    this.videoView.setImageDuration(item.duration);
                    this.videoView.seekTo((int)this.seekPosition);
                    this.videoView.setDuration(item.duration);
                }

                this.setPlayState(2, true);
                // Clearing pending ticks first keeps a single tick chain even when start follows
                // shortly after another tick was queued.
                this.handler.removeMessages(1);
                this.handler.sendEmptyMessageDelayed(1, 50L);
            }
        }
    }

    /**
     * Maps a timeline position to an item and an offset by subtracting each item's duration until
     * the position fits. Example with durations 3000 and 5000: 4000 exceeds 3000 and leaves 1000,
     * which fits the second item, so that item is selected at 1000. Exactly 3000 stays in the
     * first item because the test is <=. A position beyond 8000, or an empty list, selects nothing
     * and sets state 0. Playback is paused first and is not restarted.
     */
    public void seekToProgress(int progress) {
        if (this.playState == 2) {
            this.pause();
        }

        MergeItem targetItem = null;
        Iterator iterator = this.items.iterator();

        while(iterator.hasNext()) {
            MergeItem item = (MergeItem)iterator.next();
            long duration = TimeCalculator.getItemDuration(this.durationMode, item);
            if (progress <= duration) {
                targetItem = item;
                break;
            }

            // After each pass, progress holds the offset into the rest of the timeline.
            progress = (int)(progress - duration);
        }

        if (targetItem == null) {
            this.setPlayState(0, true);
        } else {
            this.selectItem(targetItem, progress, false);
        }

    }

    /**
     * Selects the first item with this id at position 0. When no id matches it falls back to the
     * first item, and on an empty list it does nothing.
     */
    public void selectItemById(long uniqueId) {
        Iterator iterator = this.items.iterator();

        while(iterator.hasNext()) {
            MergeItem item = (MergeItem)iterator.next();
            if (item.id == uniqueId) {
                this.selectItem(item, 0, false);
                return;
            }
        }

        if (!this.items.isEmpty()) {
            this.selectItem(this.items.get(0), 0, false);
        }

    }

    /**
     * The position is a timeline offset within item. The media is reloaded only when the item
     * changes or the last one completed. View checks, view refresh and overlay visibility run only
     * when the item changes. The seek position, listeners, progress and plugins are updated on
     * every call. allowToSeek is only passed through to the progress listener.
     */
    public final void selectItem(MergeItem item, int position, boolean allowToSeek) {
        Logger.info("MergeRender", "selectItem");
        // Reference comparison: an equal but distinct MergeItem instance counts as a change.
        boolean itemChanged = this.currentItem != item;
        boolean needInit = itemChanged || this.itemCompleted;
        // Cleared before loading so that only one reload follows a completion.
        this.itemCompleted = false;
        this.currentItem = item;
        if (needInit) {
            Logger.info("MergeRender", "init item.." + item);
            if (item.isVideo()) {
                if (this.preparedListener != null) {
                    ((PreparedCallbackAdapter)this.preparedListener).onItemLoading(item);
                }

                // Every item type goes through the same order: reset the view, attach listeners
                // for this item, then set the new source.
                this.videoView.reset();
                this.attachPlayerListeners(item);
                this.videoView.setVideoPath(item.path);
            } else if (item.isImage()) {
                if (this.preparedListener != null) {
                    ((PreparedCallbackAdapter)this.preparedListener).onItemLoading(item);
                }

                this.videoView.reset();
                this.attachPlayerListeners(item);
                Size size = player.getDisplaySize();
                // The second argument is the display's pixel count, width times height. For
                // example, a 1080 by 1920 display passes 2073600.
                this.videoView.setImage(item.path, size.width * size.height);
            } else if (item.isIntroOutro()) {
                this.videoView.reset();
                this.attachPlayerListeners(item);
                if (item.isIntro()) {
                    this.introOutroView.setIntroInfo(item.introOutro);
                } else {
                    this.introOutroView.setOutroInfo(item.introOutro);
                }

                // When imageUrl is set, the image comes from altUrl or defaultUrl depending on
                // useAltUrl and is sized by the display pixel count. Otherwise the local imagePath
                // is loaded without a size.
                if (!TextUtils.isEmpty(item.introOutro.imageUrl)) {
                    IntroOutroInfo info = item.introOutro;
                    String imagePath = info.useAltUrl ? info.altUrl : info.defaultUrl;
                    Size size = player.getDisplaySize();
                    this.videoView.setImage(imagePath, size.width * size.height, ScaleType.CROP);
                } else {
                    this.videoView.setImage(item.introOutro.imagePath, ScaleType.CROP);
                }
            }
        }

        if (itemChanged && item != null) {
            if (this.videoView == null) {
                throw new IllegalStateException("You forgot to set VideoPlayer");
            }

            if (this.introOutroView == null) {
                throw new IllegalStateException("You forgot to set IntroOutroPlayer");
            }

            // refresh runs only on an item change, not on a repeat selection after completion.
            this.videoView.refresh();

            // The overlay is shown only for intro/outro items and hidden for video and image
            // items. The visibility checks avoid setting a value that is already in place.
            if (item.isVideo() || item.isImage()) {
                if (this.introOutroView.getVisibility() == View.VISIBLE) {
                    this.introOutroView.setVisibility(View.GONE);
                }
            } else if (item.isIntroOutro()) {
                if (this.introOutroView.getVisibility() != View.VISIBLE) {
                    this.introOutroView.setVisibility(View.VISIBLE);
                }
            }
        }

        // Converts the timeline offset into a position inside the item's media using durationMode.
        // start and seekItem use this value, not position.
        this.seekPosition = TimeCalculator.getMediaTime(this.durationMode, item, position);
        if (itemChanged && this.itemSelectListener != null) {
            this.itemSelectListener.onItemSelected(item);
        }

        // Adds the durations of every item before the selected one to the offset. Example: with
        // durations 3000 and 5000, selecting the second item at 1000 gives 4000. If item is not in
        // the list, all durations are added and no seek happens.
        int totalProgress = position;
        Iterator iterator = this.items.iterator();

        while(iterator.hasNext()) {
            MergeItem listItem = (MergeItem)iterator.next();
            if (item == listItem) {
                Logger.info("MergeRender", "seekToForSelectItem");
                if (this.currentItem != null) {
                    // Seeks to the media-time position computed above, so the view matches the
                    // progress reported next.
                    this.seekItem(this.currentItem, this.seekPosition);
                }
                break;
            }

            totalProgress = (int)(totalProgress + TimeCalculator.getItemDuration(this.durationMode, listItem));
        }

        Logger.info("MergeRender", "selectItem the total progress is:" + totalProgress);
        if (this.progressListener != null) {
            this.progressListener.onProgressChanged(totalProgress, allowToSeek);
        }

        // Plugins receive the same timeline progress as the listener, before their onItemSelected
        // call.
        this.notifyRenderProgress(totalProgress);
        long id = this.currentItem.id;

        if (this.config != null) {
            // Each plugin is called with the item id regardless of its enabled flag.
            Iterator keyIterator = this.renders.keySet().iterator();

            while(keyIterator.hasNext()) {
                String key = (String)keyIterator.next();
                this.renders.get(key).onItemSelected(this.config, id);
            }
        }

    }

    /**
     * Applies one of eleven presets, 0 to 10, to the enabled flags of thirteen plugins. Mode 0
     * enables all of them, mode 1 all but WaterMarkRender and Filter, and mode 3 only
     * RotationRender and SpeedRender. Any other value stores the mode and leaves every flag as it
     * was.
     */
    public void setRenderMode(int mode) {
        this.renderMode = mode;
        if (mode == 0) {
            this.renders.get("DisplayAreaRender").enabled = true;
            this.renders.get("BackgroundRender").enabled = true;
            this.renders.get("BGMRender").enabled = true;
            this.renders.get("CropRender").enabled = true;
            this.renders.get("SubtitleRender").enabled = true;
            this.renders.get("RotationRender").enabled = true;
            this.renders.get("PictureRender").enabled = true;
            this.renders.get("IntroOutroRender").enabled = true;
            this.renders.get("WaterMarkRender").enabled = true;
            this.renders.get("SpeedRender").enabled = true;
            this.renders.get("MosaicRender").enabled = true;
            this.renders.get("Frame").enabled = true;
            this.renders.get("Filter").enabled = true;
        } else if (mode == 1) {
            this.renders.get("DisplayAreaRender").enabled = true;
            this.renders.get("BackgroundRender").enabled = true;
            this.renders.get("BGMRender").enabled = true;
            this.renders.get("CropRender").enabled = true;
            this.renders.get("SubtitleRender").enabled = true;
            this.renders.get("RotationRender").enabled = true;
            this.renders.get("PictureRender").enabled = true;
            this.renders.get("IntroOutroRender").enabled = true;
            this.renders.get("WaterMarkRender").enabled = false;
            this.renders.get("SpeedRender").enabled = true;
            this.renders.get("MosaicRender").enabled = true;
            this.renders.get("Frame").enabled = true;
            this.renders.get("Filter").enabled = false;
        } else if (mode == 2) {
            this.renders.get("DisplayAreaRender").enabled = true;
            this.renders.get("BackgroundRender").enabled = true;
            this.renders.get("BGMRender").enabled = false;
            this.renders.get("CropRender").enabled = true;
            this.renders.get("SubtitleRender").enabled = false;
            this.renders.get("RotationRender").enabled = true;
            this.renders.get("PictureRender").enabled = false;
            this.renders.get("IntroOutroRender").enabled = false;
            this.renders.get("WaterMarkRender").enabled = false;
            this.renders.get("SpeedRender").enabled = true;
            this.renders.get("MosaicRender").enabled = false;
            this.renders.get("Frame").enabled = false;
            this.renders.get("Filter").enabled = false;
        } else if (mode == 3) {
            this.renders.get("DisplayAreaRender").enabled = false;
            this.renders.get("BackgroundRender").enabled = false;
            this.renders.get("BGMRender").enabled = false;
            this.renders.get("CropRender").enabled = false;
            this.renders.get("SubtitleRender").enabled = false;
            this.renders.get("RotationRender").enabled = true;
            this.renders.get("PictureRender").enabled = false;
            this.renders.get("IntroOutroRender").enabled = false;
            this.renders.get("WaterMarkRender").enabled = false;
            this.renders.get("SpeedRender").enabled = true;
            this.renders.get("MosaicRender").enabled = false;
            this.renders.get("Frame").enabled = false;
            this.renders.get("Filter").enabled = false;
        } else if (mode == 4) {
            this.renders.get("DisplayAreaRender").enabled = true;
            this.renders.get("BackgroundRender").enabled = false;
            this.renders.get("BGMRender").enabled = false;
            this.renders.get("CropRender").enabled = false;
            this.renders.get("SubtitleRender").enabled = false;
            this.renders.get("RotationRender").enabled = false;
            this.renders.get("PictureRender").enabled = false;
            this.renders.get("IntroOutroRender").enabled = true;
            this.renders.get("WaterMarkRender").enabled = false;
            this.renders.get("SpeedRender").enabled = false;
            this.renders.get("MosaicRender").enabled = false;
            this.renders.get("Frame").enabled = false;
            this.renders.get("Filter").enabled = false;
        } else if (mode == 5) {
            this.renders.get("DisplayAreaRender").enabled = true;
            this.renders.get("BackgroundRender").enabled = false;
            this.renders.get("BGMRender").enabled = false;
            this.renders.get("CropRender").enabled = true;
            this.renders.get("SubtitleRender").enabled = false;
            this.renders.get("RotationRender").enabled = true;
            this.renders.get("PictureRender").enabled = false;
            this.renders.get("IntroOutroRender").enabled = false;
            this.renders.get("WaterMarkRender").enabled = false;
            this.renders.get("SpeedRender").enabled = false;
            this.renders.get("MosaicRender").enabled = false;
            this.renders.get("Frame").enabled = false;
            this.renders.get("Filter").enabled = false;
        } else if (mode == 6) {
            this.renders.get("DisplayAreaRender").enabled = true;
            this.renders.get("BackgroundRender").enabled = true;
            this.renders.get("BGMRender").enabled = true;
            this.renders.get("CropRender").enabled = true;
            this.renders.get("SubtitleRender").enabled = false;
            this.renders.get("RotationRender").enabled = true;
            this.renders.get("PictureRender").enabled = true;
            this.renders.get("IntroOutroRender").enabled = true;
            this.renders.get("WaterMarkRender").enabled = false;
            this.renders.get("SpeedRender").enabled = true;
            this.renders.get("MosaicRender").enabled = true;
            this.renders.get("Frame").enabled = true;
            this.renders.get("Filter").enabled = false;
        } else if (mode == 7) {
            this.renders.get("DisplayAreaRender").enabled = true;
            this.renders.get("BackgroundRender").enabled = true;
            this.renders.get("BGMRender").enabled = true;
            this.renders.get("CropRender").enabled = true;
            this.renders.get("SubtitleRender").enabled = true;
            this.renders.get("RotationRender").enabled = true;
            this.renders.get("PictureRender").enabled = false;
            this.renders.get("IntroOutroRender").enabled = true;
            this.renders.get("WaterMarkRender").enabled = false;
            this.renders.get("SpeedRender").enabled = true;
            this.renders.get("MosaicRender").enabled = true;
            this.renders.get("Frame").enabled = true;
            this.renders.get("Filter").enabled = false;
        } else if (mode == 8) {
            this.renders.get("DisplayAreaRender").enabled = true;
            this.renders.get("BackgroundRender").enabled = false;
            this.renders.get("BGMRender").enabled = false;
            this.renders.get("CropRender").enabled = true;
            this.renders.get("SubtitleRender").enabled = false;
            this.renders.get("RotationRender").enabled = true;
            this.renders.get("PictureRender").enabled = false;
            this.renders.get("IntroOutroRender").enabled = false;
            this.renders.get("WaterMarkRender").enabled = false;
            this.renders.get("SpeedRender").enabled = true;
            this.renders.get("MosaicRender").enabled = false;
            this.renders.get("Frame").enabled = false;
            this.renders.get("Filter").enabled = false;
        } else if (mode == 9) {
            this.renders.get("DisplayAreaRender").enabled = true;
            this.renders.get("BackgroundRender").enabled = true;
            this.renders.get("BGMRender").enabled = false;
            this.renders.get("CropRender").enabled = true;
            this.renders.get("SubtitleRender").enabled = false;
            this.renders.get("RotationRender").enabled = true;
            this.renders.get("PictureRender").enabled = false;
            this.renders.get("IntroOutroRender").enabled = false;
            this.renders.get("WaterMarkRender").enabled = false;
            this.renders.get("SpeedRender").enabled = true;
            this.renders.get("MosaicRender").enabled = false;
            this.renders.get("Frame").enabled = true;
            this.renders.get("Filter").enabled = true;
        } else if (mode == 10) {
            // Same kind of preset as the ones above, written through setRenderEnabled, which
            // performs the same lookup and assignment.
            this.setRenderEnabled("DisplayAreaRender", true);
            this.setRenderEnabled("BackgroundRender", true);
            this.setRenderEnabled("BGMRender", false);
            this.setRenderEnabled("CropRender", true);
            this.setRenderEnabled("SubtitleRender", false);
            this.setRenderEnabled("RotationRender", true);
            this.setRenderEnabled("PictureRender", false);
            this.setRenderEnabled("IntroOutroRender", false);
            this.setRenderEnabled("WaterMarkRender", false);
            this.setRenderEnabled("SpeedRender", false);
            this.setRenderEnabled("MosaicRender", false);
            this.setRenderEnabled("Frame", false);
            this.setRenderEnabled("Filter", true);
        }

    }

    /**
     * Listeners are called synchronously, in registration order, with the new value. With notify
     * false the state changes silently. Setting the same value twice reports it twice.
     */
    public final void setPlayState(int state, boolean notify) {
        this.playState = state;
        if (notify) {
            int currentState = this.playState;
            Iterator iterator = this.playStateListeners.iterator();

            while(iterator.hasNext()) {
                MergeRenderer.PlayStateListener listener = (MergeRenderer.PlayStateListener)iterator.next();
                listener.onPlayStateChanged(currentState);
            }
        }

    }

    /**
     * Throws NullPointerException when key is not one of the registered plugin keys.
     */
    public final void setRenderEnabled(String key, boolean enabled) {
        this.renders.get(key).enabled = enabled;
    }

    /**
     * Timeline position of the saved seekPosition: the durations of the items before currentItem
     * plus the current item's elapsed time from TimeCalculator.getItemTime. Example: with
     * durations 3000 and 5000, the second item current and an item time of 1200, the result is
     * 4200. If currentItem is null or not in the list, all durations are summed. The running sum
     * is kept in an int.
     */
    public long getProgress() {
        int progress = 0;

        for(int i = 0; i < this.items.size(); ++i) {
            MergeItem item = this.items.get(i);
            if (this.currentItem == item) {
                progress = (int)(progress + TimeCalculator.getItemTime(this.durationMode, item, this.seekPosition));
                break;
            }

            progress = (int)(progress + TimeCalculator.getItemDuration(this.durationMode, item));
        }

        return progress;
    }

    /**
     * Sends a timeline position, not media time, to every plugin together with the current config,
     * which may be null.
     */
    public final void notifyRenderProgress(long position) {
        Iterator iterator = this.renders.keySet().iterator();

        while(iterator.hasNext()) {
            String key = (String)iterator.next();
            this.renders.get(key).onProgress(this.config, position);
        }

    }

    /**
     * Replaces the view's prepared, error and completion callbacks for a newly loaded item. The
     * error callback captures item, so it reports the item that was loaded when the callbacks were
     * attached.
     */
    public final void attachPlayerListeners(MergeItem item) {
        videoView.setOnPreparedListener((view, duration) -> {
            if (this.preparedListener != null) {
                PreparedCallbackAdapter adapter = (PreparedCallbackAdapter)this.preparedListener;
                // Once the source is ready, clears the activity's preparing flag and hides its
                // preparing view if there is one.
                MergeVideoAndImageActivity.setPreparing(adapter.activity, false);
                if (MergeVideoAndImageActivity.getPreparingView(adapter.activity) != null) {
                    MergeVideoAndImageActivity.getPreparingView(adapter.activity).setShowing(false);
                }
            }
        });
        videoView.setOnErrorListener((view, what, extra) -> {
            // After an error the prepared callback is removed, so this source can no longer clear
            // the preparing indicator.
            videoView.setOnPreparedListener(null);
            if (this.errorListener != null) {
                // Returning true marks the error as handled. With no error listener the callback
                // returns false and playState is left unchanged.
                this.setPlayState(0, true);
                this.errorListener.onError(item);
                return true;
            }
            return false;
        });
        // Completion reported by the view follows the same path as the tick's end-of-item check.
        videoView.setOnCompletionListener((view, position) -> this.onItemComplete());
    }

    public void setCompletedListener(MergeRenderer.CompletedListener listener) {
        Logger.info("MergeRender", "setCompletedListener");
        this.completedListener = listener;
    }

    public void setErrorListener(MergeRenderer.ErrorListener listener) {
        Logger.info("MergeRender", "setErrorListener");
        this.errorListener = listener;
    }

    public void setPreparedListener(MergeRenderer.PreparedListener listener) {
        Logger.info("MergeRender", "setPreparedListener");
        this.preparedListener = listener;
    }

    /**
     * One duration per item in list order, each narrowed to int.
     */
    public List<Integer> getItemDurations() {
        List<Integer> durations = new ArrayList(this.items.size());
        for (MergeItem item : this.items) {
            durations.add((int)TimeCalculator.getItemDuration(this.durationMode, item));
        }

        return durations;
    }

    /**
     * Sum of all item durations as a long under the current durationMode. An empty list gives 0.
     */
    public long getTotalDuration() {
        long totalDuration = 0L;

        long dur;
        MergeItem item;
        for (Iterator iterator = this.items.iterator(); iterator.hasNext(); totalDuration += dur) {
            item = (MergeItem)iterator.next();
            dur = TimeCalculator.getItemDuration(this.durationMode, item);
        }

        return totalDuration;
    }

    /**
     * pause runs before the view is released because pauseItem still calls the view. State 0 is
     * then reported to listeners.
     */
    public void release() {
        Logger.info("MergeRender", "release");
        this.pause();
        this.videoView.release();
        this.setPlayState(0, true);
    }

    /**
     * Copies the view's current position into seekPosition, so getProgress and a later start
     * resume from where the view is.
     */
    public void savePosition() {
        this.seekPosition = this.videoView.getCurrentPosition();
    }
}
