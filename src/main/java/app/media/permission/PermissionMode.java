package app.media.permission;

/**
 * MODE_NORMAL explains a denial in a dialog and a toast; MODE_SILENT reports it at once.
 */
public enum PermissionMode {
    MODE_NORMAL,
    MODE_SILENT
}
