package video.permission;

/**
 * The runtime permissions asked for at launch: storage first, then the phone state AppsFlyer reads.
 */
public class PermissionConfig {
    public static String[] permissions = {
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE"};
}
