package app.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;

import app.media.frame.EncodedFrame;

import java.nio.ByteBuffer;

/**
 * A MediaCodec encoder (a decoder when decoder is set) run in synchronous mode: prepare configures
 * and starts it, drain hands each output buffer to the callback as a frame of its own
 * (array-backed copy), and the end of stream finishes and releases it. Callbacks run on the callback's Handler, or on the calling thread
 * when there is none.
 */
public class MediaEncoder {

    public interface EncoderCallback {
        void onStart(MediaEncoder encoder, boolean video);
        void onInputBuffer(MediaEncoder encoder, boolean video, EncodedFrame frame);
        int onFormatChanged(MediaEncoder encoder, boolean video, MediaFormat format);
        void onOutputFormatChanged(MediaEncoder encoder, boolean video, MediaFormat format);
        void onFinish(MediaEncoder encoder, boolean video);
        void onError(MediaEncoder encoder, boolean video, Exception e);
        void onEnd(MediaEncoder encoder, boolean video);
    }

    // Events handed to dispatch.
    public static final int EVENT_START = 0;
    public static final int EVENT_INPUT_FORMAT = 1;
    public static final int EVENT_OUTPUT_FORMAT = 2;
    public static final int EVENT_FRAME = 3;
    public static final int EVENT_END = 4;
    public static final int EVENT_STOPPED = 5;
    public static final int EVENT_ERROR = 6;

    /** How long the end of stream is waited for, 10 ms a try. */
    public static final int END_TRIES = 100;

    public final MediaFormat format;
    public final boolean video;
    public boolean decoder;
    public MediaCodec codec;
    public EncoderCallback callback;
    public Handler handler;
    public final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    public MediaEncoder(MediaFormat format, boolean video) {
        this.format = format;
        this.video = video;
    }

    public void setCallback(EncoderCallback callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    /**
     * Creates, configures and starts the codec. A failure is reported to the callback and gives
     * false.
     */
    public boolean prepare() {
        try {
            String mime = format.getString(MediaFormat.KEY_MIME);
            codec = decoder ? MediaCodec.createDecoderByType(mime) : MediaCodec.createEncoderByType(mime);
            codec.configure(format, null, null, decoder ? 0 : MediaCodec.CONFIGURE_FLAG_ENCODE);
            onConfigured();
            codec.start();
        } catch (Exception e) {
            post(EVENT_ERROR, e);
            release();
            return false;
        }
        post(EVENT_START, null);
        post(EVENT_INPUT_FORMAT, codec.getInputFormat());
        return true;
    }

    /** Runs between configure and start. */
    public void onConfigured() {
    }

    /**
     * Hands on every output buffer the codec has ready now.
     */
    public void drain() {
        drain(false);
    }

    /**
     * With untilEnd, keeps waiting for output until the end of stream or END_TRIES empty tries;
     * the encoder is then finished and released.
     */
    public void drain(boolean untilEnd) {
        int tries = 0;
        while (codec != null) {
            int index = codec.dequeueOutputBuffer(info, untilEnd ? 10000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!untilEnd || ++tries >= END_TRIES) break;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                post(EVENT_OUTPUT_FORMAT, codec.getOutputFormat());
            } else if (index >= 0) {
                boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    ByteBuffer out = codec.getOutputBuffer(index);
                    out.limit(info.offset + info.size).position(info.offset);
                    ByteBuffer copy = ByteBuffer.allocate(info.size);
                    copy.put(out).flip();
                    EncodedFrame frame = new EncodedFrame(copy, info.presentationTimeUs);
                    frame.bufferInfo = new MediaCodec.BufferInfo();
                    frame.bufferInfo.set(0, info.size, info.presentationTimeUs, info.flags);
                    post(EVENT_FRAME, frame);
                }
                codec.releaseOutputBuffer(index, false);
                if (end) break;
            }
        }
        if (untilEnd && codec != null) {
            post(EVENT_END, null);
            release();
        }
    }

    /** Stops and releases the codec; the callback hears onEnd (stopped). */
    public synchronized void release() {
        if (codec == null) return;
        try {
            codec.stop();
        } catch (Exception ignored) {
        }
        codec.release();
        codec = null;
        post(EVENT_STOPPED, null);
    }

    public void post(final int event, final Object arg) {
        if (handler == null) {
            dispatch(event, arg);
        } else {
            handler.post(() -> dispatch(event, arg));
        }
    }

    public void dispatch(int event, Object arg) {
        EncoderCallback cb = callback;
        if (cb == null) return;
        switch (event) {
            case EVENT_START: cb.onStart(this, video); break;
            case EVENT_INPUT_FORMAT: cb.onOutputFormatChanged(this, video, (MediaFormat) arg); break;
            case EVENT_OUTPUT_FORMAT: cb.onFormatChanged(this, video, (MediaFormat) arg); break;
            case EVENT_FRAME: cb.onInputBuffer(this, video, (EncodedFrame) arg); break;
            case EVENT_END: cb.onFinish(this, video); break;
            case EVENT_STOPPED: cb.onEnd(this, video); break;
            default: cb.onError(this, video, (Exception) arg); break;
        }
    }
}
