package video.util;

/**
 * One argument of VideoUtils.invokeDeclaredMethod: its declared type and its value.
 */
public class ReflectArg {
    public Class<?> type;
    public Object value;
}
