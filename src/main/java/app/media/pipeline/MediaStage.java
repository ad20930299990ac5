/*
 * An abstract source stage that pushes formats and frames downstream and reports lifecycle events
 * to a StageCallback. A frame goes to the sink, cast to ResampleSink, when one is set. Otherwise
 * it goes to the processor, and with neither it is recycled. Events reach the listener as code 1
 * for started, 0 for end and 2 for error, with the exception as param.
 */
package app.media.pipeline;

import android.media.MediaFormat;

import app.media.frame.EncodedFrame;
import audio.resample.ResampleSink;

public abstract class MediaStage {

    public interface StageCallback {
        void onStageEvent(MediaStage stage, int event, Object param, boolean isAudio);
    }

    public interface StageSink {}

    public StageCallback listener;
    public StageSink sink;
    public MediaProcessor processor;

    public abstract void release();
    public abstract boolean isAudio();

    /**
     * Formats go only to the processor, as dispatch code 4, never to the sink.
     */
    public boolean deliverFormat(MediaFormat format){
        if(processor != null) {
            processor.dispatch(format, 4);
            return true;
        }
        return false;
    }

    public boolean deliverBuffer(EncodedFrame buffer, boolean raw){
        // The sink takes precedence even when a processor is also set.
        if(sink != null) {
            ((ResampleSink)sink).onStageBuffer(this, buffer, isAudio());
            return true;
        }

        if(processor != null) {
            // When raw is true, the frame goes through submitBuffer, which may encode it.
            // Otherwise it goes straight to emitBuffer.
            processor.dispatch(buffer, raw?1:2);
            return true;
        }

        // Recycled because nothing took the frame, which returns its buffer to the pool it came
        // from.
        buffer.recycle(false);
        return false;
    }

    public boolean notifyStarted() {
        if(listener != null) {
            listener.onStageEvent(this, 1, null, isAudio());
            return true;
        }
        return false;
    }

    public boolean notifyEnd() {
        if(listener != null) {
            listener.onStageEvent(this, 0, null, isAudio());
            return true;
        }
        return false;
    }

    public boolean notifyError(Exception e) {
        if(listener != null) {
            listener.onStageEvent(this, 2, e, isAudio());
            return true;
        }
        return false;
    }
}
