/*
 * Accepts posted Runnables and redraw requests; FilterGroup.notifyChanged calls requestRedraw.
 */
package app.gpu.filter;

public interface Scheduler {
    void post(Runnable runnable);
    void requestRedraw();
}
