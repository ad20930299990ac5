package core.tracking;

public class AppsFlyerState {
    /** 0 = not started in this process, 1 = started with phone-state permission, 2 = without it. */
    public static int state;
}
