/*
 * Turns source-stage events into calls on the VideoProcessor's output callback, cast to
 * MediaOutputCallback. Code 1 (started) calls onStarted only when all output formats were already
 * delivered, and otherwise reports an error to the session. Code 2 forwards the stage's exception
 * to the session as an error, and code 0 leads to no call. Events are dropped while no output
 * callback is set.
 */
package app.media.pipeline;

import app.media.MediaOutputBridge;
import app.media.MediaOutputCallback;

public class VideoStageCallback implements MediaStage.StageCallback {

    public final VideoProcessor processor;

    public VideoStageCallback(VideoProcessor videoProcessor) {
        processor = videoProcessor;
    }

    @Override
    public void onStageEvent(MediaStage stage, int event, Object param, boolean isAudio) {
        VideoProcessor.VideoProcessorCallback cb = processor.callback;
        if (cb == null) return;

        switch (event) {
            case 0:
                MediaOutputCallback endCallback = (MediaOutputCallback) cb;
                break;
            case 1:
                if (!processor.formatsReady) {
                    IllegalStateException error =
                            new IllegalStateException("Cannot find all output format");
                    MediaOutputBridge.Session.reportError(((MediaOutputCallback) cb).session, error);
                    break;
                }

                ((MediaOutputCallback) cb).onStarted(processor, isAudio);
                break;
            case 2:
                // param must be an Exception, as MediaStage.notifyError supplies it, or this cast
                // throws.
                MediaOutputBridge.Session.reportError(((MediaOutputCallback) cb).session, (Exception) param);
                break;
            default:
                break;
        }
    }
}
