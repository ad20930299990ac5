package video.util;

public class ClickGuard {
    /** Wall-clock ms of the last accepted share tap. */
    public static long lastClickTime;
}
