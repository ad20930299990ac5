package app.render.state;

import android.graphics.Bitmap;

import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * a bitmap queue to pool video frame
 */

public class BitmapPool implements Poolable<Bitmap> {
    /**
     * freeBitmaps holds bitmaps returned after upload; usedBitmaps holds frames waiting to be
     * rendered.
     */
    public ConcurrentLinkedDeque<Bitmap> freeBitmaps;
    public ConcurrentLinkedDeque<Bitmap> usedBitmaps;
    /**
     * volatile, so a close from another thread is seen by the render thread.
     */
    public volatile boolean closed;
}
