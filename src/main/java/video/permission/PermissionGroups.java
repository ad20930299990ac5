/*
 * The pair of storage permissions that callers check or request together.
 */
package video.permission;

public class PermissionGroups {
    public static final String[] STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
}
