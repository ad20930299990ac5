package app.util;

/**
 * A per-thread flag that starts as false on every thread.
 */
public class BooleanLocal extends ThreadLocal<Boolean> {
    @Override
    protected Boolean initialValue() {
        return Boolean.FALSE;
    }
}
