package app.edit.export;

import android.media.MediaFormat;
import android.view.Surface;

import app.codec.MediaEncoder;
import app.util.Size;

/**
 * H.264 encoder fed through an input surface: frames are drawn into inputSurface with EGL,
 * signalFrame drains what they gave, finish ends the input and drains to the end.
 */
public class TranscodeSession extends MediaEncoder {

    public Surface inputSurface;
    public boolean endOfStream;

    public TranscodeSession(int width, int height, int bitRate, int frameRate, int keyFrameInterval, int colorFormat) {
        super(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height), true);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameInterval);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
    }

    @Override
    public void onConfigured() {
        inputSurface = codec.createInputSurface();
    }

    public Size getOutputSize() {
        return new Size(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
    }

    /**
     * Arms the end of stream: finish will signal it once the last frame is in. Frames already
     * queued for drawing still go in.
     */
    public void signalEndOfStream(int flags) {
        endOfStream = true;
    }

    public void signalFrame() {
        drain();
    }

    public void finish() {
        if (codec == null) return;
        if (endOfStream) {
            codec.signalEndOfInputStream();
        }
        drain(true);
    }

    /** Drops the codec without finishing the stream. */
    public void cancel() {
        callback = null;
        release();
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }
}
