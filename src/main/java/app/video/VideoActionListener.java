package app.video;

public class VideoActionListener {

    /** The listener type a video row holds. */
    public interface Callback {
    }
}
