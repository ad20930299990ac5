/*
 * Callback contract through which timeline playback reports its overall progress position.
 */
package app.merge.render.timeline;

public interface MergeProgressListener {
    void onProgressChanged(int progress, boolean allowToSeek);
}
