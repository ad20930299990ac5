package app.gpu.filter;

import android.view.MotionEvent;

/**
 * A snapshot of a MotionEvent: the masked action and each pointer's position in view pixels.
 */
public class TouchEvent {
    public int action;
    public int pointerCount;
    public float[] xs;
    public float[] ys;

    public TouchEvent(MotionEvent event) {
        action = event.getActionMasked();
        pointerCount = event.getPointerCount();
        xs = new float[pointerCount];
        ys = new float[pointerCount];
        for (int i = 0; i < pointerCount; i++) {
            xs[i] = event.getX(i);
            ys[i] = event.getY(i);
        }
    }
}
