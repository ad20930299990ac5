package com.lanvolia.videoeditor.videocreator.module.player.exo;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;

import app.gpu.filter.ScaleType;
import app.util.Logger;
import support.gl.BitmapUtils;

/**
 * The merge screen's one player view. A video plays through android.media.MediaPlayer on a
 * SurfaceView. A still image is shown in an ImageView while a clock stands in for the media
 * position. Positions are in ms.
 */
public class MergeExoGLVideoView extends FrameLayout implements SurfaceHolder.Callback {
    public interface OnPreparedListener {
        void onPrepared(MergeExoGLVideoView view, int duration);
    }

    public interface OnErrorListener {
        boolean onError(MergeExoGLVideoView view, int what, int extra);
    }

    public interface OnCompletionListener {
        void onCompletion(MergeExoGLVideoView view, int position);
    }

    public SurfaceView surfaceView;
    public ImageView imageView;
    public MediaPlayer mediaPlayer;
    public String videoPath;
    public boolean prepared;
    public boolean playing;
    /**
     * A video seek not yet done by the player, or -1.
     */
    public int pendingSeek = -1;
    public boolean showingImage;
    public long imageDuration;
    public long imagePosition;
    public long imageStartTime;
    /**
     * Playback pauses on reaching this position; a seek to it or past it leaves it behind.
     */
    public long endPosition = Long.MAX_VALUE;
    public OnPreparedListener preparedListener;
    public OnErrorListener errorListener;
    public OnCompletionListener completionListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable endCheck = this::checkEnd;

    public MergeExoGLVideoView(Context context) {
        this(context, null);
    }

    public MergeExoGLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        imageView = new ImageView(context);
        imageView.setVisibility(View.GONE);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            if (pendingSeek >= 0) {
                seekPlayer(pendingSeek);
            }
            if (playing) {
                mediaPlayer.start();
                scheduleEnd();
            }
            if (preparedListener != null) {
                preparedListener.onPrepared(this, mp.getDuration());
            }
        });
        mediaPlayer.setOnSeekCompleteListener(mp -> pendingSeek = -1);
        mediaPlayer.setOnErrorListener((mp, what, extra) -> notifyError(what, extra));
        mediaPlayer.setOnCompletionListener(mp -> {
            playing = false;
            handler.removeCallbacks(endCheck);
            if (completionListener != null) {
                completionListener.onCompletion(this, mp.getCurrentPosition());
            }
        });
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        this.preparedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        this.errorListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        this.completionListener = listener;
    }

    private boolean notifyError(int what, int extra) {
        Logger.error("MergeVideoView", "error " + what + "/" + extra + " on " + videoPath);
        playing = false;
        handler.removeCallbacks(endCheck);
        return errorListener != null && errorListener.onError(this, what, extra);
    }

    /**
     * Loads a video; it is prepared in the background and reported to the prepared listener.
     */
    public void setVideoPath(String path) {
        videoPath = path;
        prepared = false;
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            notifyError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    public String getVideoPath() {
        return videoPath;
    }

    public boolean isReady() {
        return prepared;
    }

    public void setImage(String path, int maxPixels) {
        setImage(path, maxPixels, ScaleType.RATIO);
    }

    public void setImage(String path, ScaleType scaleType) {
        setImage(path, 0, scaleType);
    }

    /**
     * Decodes the image, halving it until it fits maxPixels (0: no limit), and reports it
     * prepared. CROP fills the view, RATIO fits the image whole. An image that cannot be decoded is
     * reported as an error and its time runs on an empty view.
     */
    public void setImage(String path, int maxPixels, ScaleType scaleType) {
        showingImage = true;
        imagePosition = 0;
        Bitmap bitmap = BitmapUtils.decodeSampledBitmap(path, maxPixels > 0 ? maxPixels : Integer.MAX_VALUE, 0, 0);
        if (bitmap == null) {
            notifyError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
            return;
        }
        imageView.setScaleType(scaleType == ScaleType.CROP ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);
        prepared = true;
        if (preparedListener != null) {
            preparedListener.onPrepared(this, (int) imageDuration);
        }
    }

    /**
     * How long the shown image plays: its clock stops there.
     */
    public void setImageDuration(long ms) {
        imageDuration = ms;
    }

    /**
     * Plays from the current position; playback pauses on reaching ms.
     */
    public void setDuration(long ms) {
        endPosition = ms;
        playing = true;
        if (showingImage) {
            imageStartTime = SystemClock.uptimeMillis();
        } else if (prepared) {
            mediaPlayer.start();
        }
        scheduleEnd();
    }

    public void seekTo(int ms) {
        if (showingImage) {
            imagePosition = ms;
            imageStartTime = SystemClock.uptimeMillis();
        } else {
            pendingSeek = ms;
            if (prepared) {
                seekPlayer(ms);
            }
        }
        scheduleEnd();
    }

    /** To the closest frame where the API offers it; a plain seek lands on the key frame before. */
    public void seekPlayer(int ms) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mediaPlayer.seekTo(ms, MediaPlayer.SEEK_CLOSEST);
        } else {
            mediaPlayer.seekTo(ms);
        }
    }

    public void pause() {
        if (showingImage) {
            imagePosition = getCurrentPosition();
        } else if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        playing = false;
        handler.removeCallbacks(endCheck);
    }

    public long getCurrentPosition() {
        if (showingImage) {
            long elapsed = playing ? SystemClock.uptimeMillis() - imageStartTime : 0;
            return Math.min(imageDuration, imagePosition + elapsed);
        }
        if (pendingSeek >= 0) {
            return pendingSeek;
        }
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endCheck);
        long position = getCurrentPosition();
        if (playing && position < endPosition) {
            handler.postDelayed(endCheck, endPosition - position);
        }
    }

    private void checkEnd() {
        if (getCurrentPosition() >= endPosition) {
            pause();
        } else {
            scheduleEnd();
        }
    }

    /**
     * Drops the loaded video or image; listeners stay.
     */
    public void reset() {
        handler.removeCallbacks(endCheck);
        mediaPlayer.reset();
        videoPath = null;
        prepared = false;
        playing = false;
        pendingSeek = -1;
        showingImage = false;
        imageView.setImageDrawable(null);
        imagePosition = 0;
        endPosition = Long.MAX_VALUE;
    }

    /**
     * Shows the surface for a video or the image view for an image.
     */
    public void refresh() {
        imageView.setVisibility(showingImage ? View.VISIBLE : View.GONE);
        surfaceView.setVisibility(showingImage ? View.GONE : View.VISIBLE);
        invalidate();
    }

    public void release() {
        handler.removeCallbacks(endCheck);
        surfaceView.getHolder().removeCallback(this);
        mediaPlayer.release();
        playing = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mediaPlayer.setDisplay(null);
    }
}
