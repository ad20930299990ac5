package app.media.permission;

public interface PermissionCallback {
    void onResult(boolean granted);
}
