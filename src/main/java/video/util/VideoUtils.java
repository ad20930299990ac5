/*
 * Static helpers for a video app. They resolve and create the app's output folders under a cached
 * storage root, read video duration and size, and keep the media store in step with files that are
 * written, deleted or scanned. They also run runtime permission requests with a rationale dialog
 * and a settings fallback, hand sorted video lists to loader callbacks, and log analytics events.
 * The storage root lives in VideoPathCache.cachedDir: getVidCreatorPath and
 * getWritableVidCreatorDir fill it lazily, and reportPermissionGranted clears it when storage
 * access is granted so the next lookup resolves it again. A permission request goes from
 * requestPermission (a check on a background thread) to startPermissionRequest (the system
 * request), and the final outcome is reported through reportPermissionGranted or
 * reportPermissionDenied, which call the callback on the main thread and log an event.
 */
package video.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import app.util.AppUtils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.stats.StatsReporter;
import app.media.loader.VideoListCallback;
import app.media.library.model.LocalVideoInfo;
import core.media.model.MediaItem;
import app.media.permission.PermissionCallback;
import app.media.permission.PermissionMode;
import app.media.share.ShareTask;
import app.media.util.MediaFileUtil;
import app.util.Logger;
import app.util.Size;
import video.card.VideoListHolder;
import video.card.VideoListManager;
import app.video.model.ListItem;
import app.video.model.VideoComparator;
import app.video.model.VideoInfo;
import video.dialog.AlertDialogBuilder;
import video.permission.PermissionGroups;
import video.permission.PermissionManager;
import video.permission.request.PermissionBuilder;
import video.permission.request.impl.PermissionRequest;
import video.permission.source.PermissionRequestContext;
import video.util.storage.VideoPathCache;
import video.util.thread.ThreadUtils;

import com.qingying.videoeditor.videocreator.R;
import com.lanvolia.videoeditor.videocreator.VidsMakerApplication;
import com.lanvolia.videoeditor.videocreator.base.andpermission.PermissionActivity;
import com.lanvolia.videoeditor.videocreator.base.ui.DialogActivity;
import com.lanvolia.videoeditor.videocreator.module.compress.VideoCompressDialogActivity;

import lombok.SneakyThrows;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class VideoUtils {
    /**
     * Lazily filled from the context passed to getNetworkType or getConnectivityManager, whichever
     * runs first. If the system service lookup returns null, the field stays null and the next
     * call tries again.
     */
    public static ConnectivityManager connectivityManager;

    /**
     * Builds the path to the app folder (the root joined with "/VidCreator" and subDir) without
     * creating anything on disk. The root comes from VideoPathCache.cachedDir. While that is
     * empty, each call resolves the primary directory again and caches it only if it is usable.
     */
    public static String getVidCreatorPath(String subDir) {
        String relativePath = StatsReporter.join("/VidCreator", subDir);
        Context appContext = VidsMakerApplication.appContext;
        if (TextUtils.isEmpty(VideoPathCache.cachedDir)) {
            String primaryDir = VideoPathCache.getPrimaryDir(appContext);
            VideoPathCache.cachedDir = VideoPathCache.isUsableDir(primaryDir) ? primaryDir : null;
        }
        // When no usable root was found, the base handed to join here is null.
        return StatsReporter.join(VideoPathCache.cachedDir, relativePath);
    }

    /**
     * Resolves the root the same way as getVidCreatorPath and then makes sure the folder exists.
     * Returns null when there is no usable root or when ensureDirectory reports failure, so
     * callers must check before writing.
     */
    public static String getWritableVidCreatorDir(String subDir) {
        String baseDir;
        Context context = VidsMakerApplication.appContext;
        if (!TextUtils.isEmpty(VideoPathCache.cachedDir)) {
            baseDir = VideoPathCache.cachedDir;
        } else {
            baseDir = VideoPathCache.getPrimaryDir(context);
            if (VideoPathCache.isUsableDir(baseDir)) {
                VideoPathCache.cachedDir = baseDir;
            } else {
                baseDir = null;
            }
        }
        if (baseDir != null) {
            String dirPath = StatsReporter.join(baseDir, StatsReporter.join("/VidCreator", subDir));
            if (ensureDirectory(dirPath)) {
                return dirPath;
            }
        }
        return null;
    }

    /**
     * Returns false only when one of the steps throws; the boolean results of delete, mkdirs and
     * createNewFile are not checked. An existing directory is left untouched and returns true
     * straight away.
     */
    public static boolean ensureDirectory(String path) {
        try {
            File file = new File(path);
            // A regular file sitting at the target path is removed first; otherwise mkdirs could
            // not create a folder with that name.
            if (file.exists() && !file.isDirectory()) {
                file.delete();
            }
            if (!file.exists()) {
                file.mkdirs();
                // A temporary file is scanned and removed again so the new folder shows up in the media store
                File tempFile = new File(path + "/.temp");
                tempFile.createNewFile();
                // Runs once the scan has finished: the placeholder is deleted and its path is
                // scanned again so that its media store entry is dropped as well.
                MediaScannerConnection.OnScanCompletedListener onScanCompletedListener = (scannedPath, uri) -> {
                    tempFile.delete();
                    scanFile(tempFile.getAbsolutePath());
                };
                scanPaths(new String[]{tempFile.getAbsolutePath()}, onScanCompletedListener);
            }
            return true;
        } catch (Exception e) {
            Logger.error("Utilities", "ensureDirectory - " + e);
            return false;
        }
    }

    /**
     * Prefers the primary storage directory and asks for the fallback only when the primary is
     * null. Returns 0 when neither directory is available.
     */
    public static long getFreeSpace() {
        long freeBytes;
        Context context = VidsMakerApplication.appContext;
        String primaryDir = VideoPathCache.getPrimaryDir(context);
        if (primaryDir != null) {
            freeBytes = VideoPathCache.getFreeBytes(new File(primaryDir));
        } else {
            freeBytes = 0;
            String fallbackDir = VideoPathCache.getFallbackDir(context);
            if (fallbackDir != null) {
                freeBytes = VideoPathCache.getFreeBytes(new File(fallbackDir));
            }
        }
        return freeBytes;
    }

    // release() declares IOException on this SDK; it is not thrown here.
    @SneakyThrows
    public static Size getVideoDimensions(String path) {
        // Returns a 0x0 size when the file or its metadata cannot be read. The retriever is
        // released on every path through the method.
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        Size displaySize = new Size(0, 0);
        try {
            mediaMetadataRetriever.setDataSource(path);
            String widthText = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightText = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            int rotation = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            // Rotated videos swap width and height
            if (rotation == 90 || rotation == 270) {
                displaySize.width = Integer.parseInt(heightText);
                displaySize.height = Integer.parseInt(widthText);
            } else {
                displaySize.width = Integer.parseInt(widthText);
                displaySize.height = Integer.parseInt(heightText);
            }
        } catch (RuntimeException ignored) {
        } catch (Throwable th) {
            // For any other throwable the retriever is still released before the throwable is
            // passed on to the caller.
            try {
                mediaMetadataRetriever.release();
            } catch (RuntimeException ignored) {
            }
            throw th;
        }
        try {
            mediaMetadataRetriever.release();
        } catch (RuntimeException ignored) {
        }
        return displaySize;
    }

    /**
     * Uses the same choice of directory as getFreeSpace: the primary directory if there is one,
     * otherwise the fallback, otherwise 0.
     */
    public static long getTotalSpace() {
        long totalBytes;
        Context context = VidsMakerApplication.appContext;
        String primaryDir = VideoPathCache.getPrimaryDir(context);
        if (primaryDir != null) {
            totalBytes = VideoPathCache.getTotalBytes(new File(primaryDir));
        } else {
            totalBytes = 0;
            String fallbackDir = VideoPathCache.getFallbackDir(context);
            if (fallbackDir != null) {
                totalBytes = VideoPathCache.getTotalBytes(new File(fallbackDir));
            }
        }
        return totalBytes;
    }

    // Returns 1 for wifi, wimax or ethernet, -1 for no network, MMS or bluetooth, and 4 otherwise
    public static int getNetworkType(Context context) {
        // Shares the static cache with getConnectivityManager, so whichever runs first supplies
        // the instance for both.
        if (connectivityManager == null) {
            connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        // Without a connectivity service the device is treated as having no network.
        if (connectivityManager == null) {
            return -1;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network means nothing is connected, which falls through to -1.
        if (activeNetworkInfo != null) {
            int type = activeNetworkInfo.getType();
            if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_WIMAX || type == ConnectivityManager.TYPE_ETHERNET) {
                return 1;
            }
            if (type == ConnectivityManager.TYPE_MOBILE) {
                return 4;
            }
            // Any remaining type besides MMS and bluetooth, such as VPN, counts as the same class
            // as mobile data and returns 4.
            return (type == ConnectivityManager.TYPE_MOBILE_MMS || type == ConnectivityManager.TYPE_BLUETOOTH) ? -1 : 4;
        }
        return -1;
    }

    /**
     * Returns a folder inside the app's private cache directory. The folder is not created here,
     * so writers must create it first.
     */
    public static String getBackgroundPictureDir() {
        File cacheDir = VidsMakerApplication.appContext.getCacheDir();
        return cacheDir.getAbsolutePath() + "/BackgroundPicture";
    }

    /**
     * A network counts only if the active network is both connected and available. The manager is
     * cached through getConnectivityManager.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = getConnectivityManager(context);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable();
        }
        return false;
    }

    /**
     * One of a pair with sortAndDeliverVideosTab0. Each loader's completion sets its own
     * one-element flag and appends its items to the shared results list. Only the call that finds
     * the other flag already set sorts and delivers, so the callback fires once with both halves
     * merged.
     */
    public static void sortAndDeliverVideosTab1(boolean[] loaded, ArrayList results, boolean[] otherLoaded, VideoListCallback videoListCallback, Fragment videoTabHolder, ArrayList loadedVideos) {
        loaded[0] = true;
        if (loadedVideos != null) {
            results.addAll(loadedVideos);
        }
        if (otherLoaded[0]) {
            // Sorts newest addTime first. The long difference is clamped to -1..1 before the cast
            // to int. For example, a gap of 5,000,000,000 would wrap when cast straight to int,
            // but after clamping it becomes 1.
            Collections.sort(results, (MediaItem toSort, MediaItem toSortWith) -> (int) Math.max(Math.min(toSortWith.addTime - toSort.addTime, 1L), -1L));
            videoListCallback.onLoaded(results);
        }
        // Loader 1 is destroyed on every call, whether or not this call delivered the merged list.
        LoaderManager.getInstance(videoTabHolder).destroyLoader(1);
    }

    /**
     * Deletes a file, or a directory depth-first. When deleteMedia is true it also removes the
     * matching media store row and rescans each deleted path. A path that does not exist counts as
     * success and is only logged.
     */
    public static boolean deleteFileTree(File file, boolean deleteMedia) {
        boolean result = true;
        if (file.exists()) {

            if (file.isFile()) {
                result = file.delete();
                if (!deleteMedia) {
                    return result;
                }
                deleteMediaFile(VidsMakerApplication.appContext, file.getAbsolutePath());
                scanFile(file.getAbsolutePath());
                return result;
            }
            if (file.isDirectory()) {
                boolean isSuccess = true;
                File[] children = file.listFiles();
                // listFiles returns null on an I/O error; in that case the directory is treated as
                // empty and deleting it is attempted directly.
                if (children != null) {
                    for (File child : children) {
                        // The first child that fails to delete stops the walk. Its remaining
                        // siblings and the directory itself stay on disk, and false is returned.
                        if (!deleteFileTree(child, deleteMedia)) {
                            isSuccess = false;
                            break;
                        }
                    }
                }
              if(!isSuccess){
                  return false;
              }else{
                  result = file.delete();
              }
                if (!deleteMedia) {
                    return result;
                }
                deleteMediaFile(VidsMakerApplication.appContext, file.getAbsolutePath());
                scanFile(file.getAbsolutePath());
                return result;
            }
            // Returns false for a path that exists but is neither a regular file nor a directory.
            return false;

        } else {
            //已是删除状态
            Logger.debug("FileHelper",
                    StatsReporter.newBuilder("Cannot delete ").append(file.getAbsolutePath()).append(", which not found").toString());
        }
        return result;
    }

    /**
     * A permission that was permanently denied can no longer be requested through the system
     * dialog. In that case this opens PermissionActivity in operation 2 and, on return from
     * settings, checks again and reports the result with mode "system_setting". Otherwise it asks
     * again through startPermissionRequest. Only the permanent-denial check uses dialogContext;
     * everything else uses ctx.
     */
    public static void requestPermissionsOrGoToSettings(Context ctx, Context dialogContext, String[] permissions, PermissionCallback callback, String source, PermissionMode permissionMode) {
        if (PermissionManager.isPermanentlyDenied(dialogContext, permissions)) {
            Logger.debug("dypm", StatsReporter.newBuilder("The permission:").append(Arrays.toString(permissions)).append(" goToSettingPage").toString());
            PermissionRequest request = PermissionManager.getHelper(ctx).newRequestBuilder().build();
            request.permissions = permissions;
            // Runs once the user comes back from the settings page. The grant state is read again
            // at that point rather than assumed.
            request.onReturnFromSettings = () -> {
                boolean hasPermissions = PermissionManager.hasPermissions(ctx, permissions);
                Logger.debug("dypm", StatsReporter.newBuilder("The permission:").append(Arrays.toString(permissions)).append(" goToSettingPage back:").append(hasPermissions).toString());
                if (hasPermissions) {
                    reportPermissionGranted(ctx, callback, source, "system_setting", permissions);
                } else {
                    reportPermissionDenied(callback, source, permissionMode, permissions);
                }
            };
            // The activity is started from the request's own source context, not from ctx.
            Context requestContext = ((PermissionRequestContext) request.source).context;
            // The request travels to the activity through this static field, so it must be set
            // before startActivity is called.
            PermissionActivity.pendingRequest = request;
            Intent intent = new Intent(requestContext, PermissionActivity.class);
            intent.putExtra("KEY_INPUT_OPERATION", 2);
            intent.putExtra("KEY_INPUT_PERMISSIONS", request.permissions);
            // A new task is needed because requestContext may not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            requestContext.startActivity(intent);
            return;
        }
        Logger.debug("dypm", StatsReporter.newBuilder("The permission:").append(Arrays.toString(permissions)).append(" request again").toString());
        startPermissionRequest(ctx, callback, source, permissionMode, permissions);
    }

    /**
     * Turns milliseconds into "MM:SS", or "HH:MM:SS" once there is at least one hour. For example,
     * 3,725,000 ms gives 1 h, 2 min and 5 s, so "01:02:05", while 65,000 ms gives "01:05". Minutes
     * and seconds wrap at 60, but hours do not: 100 hours prints as "100".
     */
    public static String formatDuration(long duration) {
        long durationHour = duration / 3600000;
        long durationMinute = (duration / 60000) % 60;
        long durationSecond = (duration / 1000) % 60;
        StringBuilder builder = new StringBuilder();

        if (durationHour > 0) {
            if (durationHour < 10) {
                builder.append('0');
            }
            builder.append(durationHour);
            builder.append(':');
        }
        if (durationMinute < 10) {
            builder.append('0');
        }
        builder.append(durationMinute);
        builder.append(':');

        if (durationSecond < 10) {
            builder.append('0');
        }
        builder.append(durationSecond);
        return builder.toString();
    }

    /**
     * Maps a document, content or file URI to a filesystem path, and returns null when no mapping
     * applies or any step throws. A document ID looks like "type:rest". For example, "video:123"
     * selects the video table and looks up row 123.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        try {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                String documentId = DocumentsContract.getDocumentId(uri);
                String[] parts = documentId.split(":");
                String typeId = parts[0];
                if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                    // Only the primary volume is mapped. Document IDs on other external volumes
                    // fall through and return null.
                    if ("primary".equalsIgnoreCase(typeId)) {
                        return Environment.getExternalStorageDirectory() + "/" + parts[1];
                    }
                } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                    // The downloads document ID must be numeric. Otherwise parseLong throws, the
                    // exception is caught, and null is returned.
                    return queryDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(documentId)), null, null, null);
                } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                    Uri contentUri = null;
                    if ("image".equalsIgnoreCase(typeId)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equalsIgnoreCase(typeId)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equalsIgnoreCase(typeId)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    return queryDataColumn(context, contentUri, "_id=?", new String[]{parts[1]}, null);
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                return queryDataColumn(context, uri, null, null, null);
            } else {
                if ("file".equalsIgnoreCase(uri.getScheme())) {
                    return uri.getPath();
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Inflates the rationale dialog layout and fills in its message. A message is chosen only when
     * the first permission is a storage permission; for any other permission the message stays
     * empty. The "splash" source gets the launch wording, formatted with the app name.
     */
    public static View createPermissionDialogView(Context ctx, String source, String... permissions) {
        View view = LayoutInflater.from(ctx).inflate(R.layout.vids_emoji_dialog_layout, null);
        String message = "";
        if (TextUtils.equals(permissions[0], "android.permission.READ_EXTERNAL_STORAGE") || TextUtils.equals(permissions[0], "android.permission.WRITE_EXTERNAL_STORAGE")) {
            if (TextUtils.equals(source, "splash")) {
                message = ctx.getString(R.string.vids_launch_access_storage_permission_message, ctx.getString(com.tencent.bugly.crashreport.R.string.app_name));
            } else {
                message = ctx.getString(R.string.vids_access_storage_permission_message);
            }
        }
        ((TextView) StatsReporter.findView(view, R.id.emoji_title, View.GONE, R.id.emoji_message)).setText(message);
        return view;
    }


    /**
     * Starts a system permission request through the helper's request context. On grant it reports
     * mode "system_dialog" for MODE_NORMAL and "guide_dialog" otherwise. On denial, MODE_NORMAL
     * shows a rationale dialog on the main thread whose buttons decide what happens next, while
     * every other mode reports the denial at once.
     */
    public static void startPermissionRequest(final Context context, final PermissionCallback callback, String source, PermissionMode requestMode, String... permissions) {
        new PermissionBuilder(PermissionManager.getHelper(context).requestContext)
                .permissions(permissions)
                .onGranted(list -> {
                    Logger.debug("dypm", StatsReporter.newBuilder("The permission:").append(Arrays.toString(permissions)).append(" is granted").toString());
                    String permissionDialog = requestMode == PermissionMode.MODE_NORMAL ? "system_dialog" : "guide_dialog";
                    reportPermissionGranted(context, callback, source, permissionDialog, permissions);
                })
                .onDenied(list -> {
                    Logger.debug("dypm", StatsReporter.newBuilder("The permission:").append(Arrays.toString(permissions)).append(" is denied; requestMode").append(requestMode).toString());
                    if (requestMode == PermissionMode.MODE_NORMAL) {
                        ThreadUtils.runOnMain(() -> {
                            // A dialog needs an Activity window. With an Activity context the
                            // dialog is shown directly; with any other context the same builder is
                            // shown through DialogActivity.
                            if (context instanceof Activity) {
                                AlertDialogBuilder.Builder builder = new AlertDialogBuilder.Builder(context);
                                builder.view = createPermissionDialogView(context, source, permissions);
                                builder.cancelable = false;
                                builder.canceledOnTouchOutside = true;
                                builder.setPositiveButton(R.string.vids_turn_it_on, new TurnOnClickListener(context, callback, source, requestMode, permissions));
                                builder.setNegativeButton(R.string.vids_common_cancel, DialogClickNoop.INSTANCE);
                                builder.onDismissListener = new SettingsCancelListener(context, callback, source, requestMode, permissions);
                                builder.show();
                            } else {
                                AlertDialogBuilder.Builder builder = new AlertDialogBuilder.Builder(context);
                                builder.view = createPermissionDialogView(context, source, permissions);
                                builder.cancelable = false;
                                builder.canceledOnTouchOutside = true;
                                builder.setPositiveButton(R.string.vids_turn_it_on, new TurnOnClickListener(context, callback, source, requestMode, permissions));
                                builder.setNegativeButton(R.string.vids_common_cancel, DialogClickNoop.INSTANCE);
                                builder.onDismissListener = new SettingsCancelListener(context, callback, source, requestMode, permissions);
                                DialogActivity.show(context, builder, true, true, null);
                            }
                        });
                    } else {
                        reportPermissionDenied(callback, source, requestMode, permissions);
                    }
                })
                .start();
    }

    /**
     * Calls a method by name through reflection. Only methods declared on the target's own runtime
     * class are found, not inherited ones, and the ReflectArg types must match the declared
     * parameter types exactly. A null args array means no arguments. Every failure is swallowed,
     * including exceptions thrown by the invoked method, and a null target does nothing.
     */
    public static void invokeDeclaredMethod(Object target, String methodName, ReflectArg... args) {
        if (target == null) {
            return;
        }
        try {
            Class[] parameterTypes = args == null ? new Class[0] : new Class[args.length];
            Object[] parameterValues = args == null ? new Object[0] : new Object[args.length];
            if (args != null) {
                for (int i = 0; i < parameterTypes.length; i++) {
                    parameterTypes[i] = args[i].type;
                    parameterValues[i] = args[i].value;
                }
            }
            Method declaredMethod = target.getClass().getDeclaredMethod(methodName, parameterTypes);
            declaredMethod.setAccessible(true);
            declaredMethod.invoke(target, parameterValues);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Mirror of sortAndDeliverVideosTab1 with the flags reversed. It always destroys loader 0
     * instead of loader 1.
     */
    public static void sortAndDeliverVideosTab0(boolean[] loaded, ArrayList results, boolean[] otherLoaded, VideoListCallback videoListCallback, Fragment videoTabHolder, ArrayList loadedVideos) {
        loaded[0] = true;
        if (loadedVideos != null) {
            results.addAll(loadedVideos);
        }
        if (otherLoaded[0]) {
            Collections.sort(results, (MediaItem toSort, MediaItem toSortWith) -> (int) Math.max(Math.min(toSortWith.addTime - toSort.addTime, 1L), -1L));
            videoListCallback.onLoaded(results);
        }
        LoaderManager.getInstance(videoTabHolder).destroyLoader(0);
    }

    /**
     * Collects the media files in the VidCreator root folder and its "/Compress" subfolder, wraps
     * each one as a ListItem of type 1, and sorts them with VideoComparator. The list is published
     * only when videoInfo is non-null. In that case it replaces the holder's video list on the
     * main thread and marks it as loaded.
     */
    public static void loadLocalVideoList(Context context, VideoInfo videoInfo) {
        boolean hasPermission = PermissionManager.hasPermissions(context, PermissionGroups.STORAGE);
        Logger.debug("CardInfoManager", "hasPermission:" + hasPermission);
        if (hasPermission || videoInfo == null) {
            Logger.debug("CardInfoManager", "start get video list");
            List<LocalVideoInfo> localList = new ArrayList<>();
            String vidCreatorPath = getVidCreatorPath("");
            // An empty path means no storage root resolved, so that folder is skipped rather than
            // scanned.
            if (!TextUtils.isEmpty(vidCreatorPath)) {
                localList.addAll(MediaFileUtil.listMediaFiles(context, vidCreatorPath));
            }

            String compressPath = getVidCreatorPath("/Compress");
            if (!TextUtils.isEmpty(compressPath)) {
                localList.addAll(MediaFileUtil.listMediaFiles(context, compressPath));
            }


            ArrayList<ListItem> arrayList = new ArrayList<>();
            for (LocalVideoInfo localVideo : localList) {
                MediaItem item =
                        MediaFileUtil.toMediaItem(localVideo);
                // Entries that toMediaItem turns into null are left out of the list.
                if (item != null) {
                    ListItem listItem = new ListItem();
                    listItem.type = 1;
                    listItem.data = item;
                    arrayList.add(listItem);
                }
            }
            Collections.sort(arrayList, VideoComparator::compare);

            Logger.debug("CardInfoManager", "get local video list success size:" + arrayList.size());
            // The posted task gets its own copy of the sorted list.
            ArrayList<ListItem> ret = new ArrayList<>(arrayList);
            if (videoInfo != null) {
                ThreadUtils.runOnMain(() -> {
                    // videoInfo must be a VideoListHolder; any other type throws a
                    // ClassCastException inside the main-thread task.
                    VideoListHolder holder = (VideoListHolder) videoInfo;
                    VideoListManager.getVideoList(holder.context).clear();
                    VideoListManager.getVideoList(holder.context).addAll(ret);
                    VideoListManager.refreshVideoList(holder.context);
                    VideoListManager.setVideoListLoaded(holder.context, true);
                });
                return;
            }
            return;
        }

        // Reached only when storage permission is missing and videoInfo is non-null.
        ThreadUtils.runOnMain(new NoPermissionCallback(videoInfo));
    }

    /**
     * The callback receives false on the main thread. In MODE_NORMAL a toast is also shown, with
     * storage-specific text chosen by source. The failure event is logged on the calling thread
     * right away, without waiting for the main-thread task. permissions must hold at least one
     * entry.
     */
    public static void reportPermissionDenied(final PermissionCallback callback, final String source, final PermissionMode requestMode, final String... permissions) {
        ThreadUtils.runOnMain(() -> {
            Logger.debug("dypm", StatsReporter.newBuilder("The permission:").append(Arrays.toString(permissions)).append(" final denied").toString());
            if (callback != null) {
                callback.onResult(false);
            }
            if (requestMode == PermissionMode.MODE_NORMAL) {
                int txtId = 0;
                if (TextUtils.equals(permissions[0], "android.permission.READ_EXTERNAL_STORAGE") || TextUtils.equals(permissions[0], "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    if (TextUtils.equals(source, "splash")) {
                        txtId = R.string.vids_launch_access_storage_permission_fail_toast;
                    } else {
                        txtId = R.string.vids_access_storage_permission_fail_toast;
                    }
                }
                AppUtils.showToast(VidsMakerApplication.appContext, txtId);
            }
        });
        Bundle bundle = StatsReporter.bundleOf("event", "request_dynamic_permission_fail", "message", getPermissionType(permissions[0]));
        bundle.putString("source", source);
        AppUtils.logEvent("fail", bundle);
    }

    /**
     * Reports success on the main thread. A storage grant clears the cached root so that the next
     * path lookup resolves it again, and it broadcasts "action_storage_permission_granted" before
     * the callback runs. The success event, including the mode, is logged on the calling thread.
     */
    public static void reportPermissionGranted(final Context context, final PermissionCallback callback, final String source, final String mode, final String... permissions) {
        ThreadUtils.runOnMain(() -> {
            if (TextUtils.equals(permissions[0], "android.permission.READ_EXTERNAL_STORAGE") || TextUtils.equals(permissions[0], "android.permission.WRITE_EXTERNAL_STORAGE")) {
                VideoPathCache.cachedDir = null;
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("action_storage_permission_granted"));
            }
            Logger.debug("dypm", StatsReporter.newBuilder("The permission:").append(Arrays.toString(permissions)).append(" final granted").toString());
            if (callback != null) {
                callback.onResult(true);
            }
        });
        Bundle bundle = StatsReporter.bundleOf("event", "request_dynamic_permission_success", "message", getPermissionType(permissions[0]));
        bundle.putString("source", source);
        bundle.putString("MODE", mode);
        AppUtils.logEvent("success", bundle);
    }

    /**
     * Rejects a null or empty permission list. The grant check and the request start run on a
     * background thread. When ifHasPermissionThenNotShowDialog is set and everything is already
     * granted, only the callback runs (true, on the main thread), and no analytics event is
     * logged.
     */
    public static void requestPermission(final Context context, final PermissionCallback callback, final String source, final boolean ifHasPermissionThenNotShowDialog, final PermissionMode requestMode, final String... permissions) {
        if (permissions == null || permissions.length == 0) {
            throw new IllegalArgumentException("Please enter at least one permission.");
        }
        Logger.debug("dypm", StatsReporter.newBuilder("requestPermission:").append(Arrays.toString(permissions)).toString());
        ThreadUtils.runOnBackground(() -> {
            if (ifHasPermissionThenNotShowDialog && PermissionManager.hasPermissions(context, permissions)) {
                Logger.debug("dypm", StatsReporter.newBuilder("hasPermission:").append(Arrays.toString(permissions)).toString());
                ThreadUtils.runOnMain(() -> {
                    if (callback != null) {
                        callback.onResult(true);
                    }
                });
                return;
            }
            Logger.debug("dypm", StatsReporter.newBuilder("startRequestPermission:").append(Arrays.toString(permissions)).toString());

            startPermissionRequest(context, callback, source, requestMode, permissions);
        });
    }

    /**
     * The usual entry point: MODE_NORMAL, and no dialog when the permissions are already held.
     */
    public static void requestPermissionNormal(final Context context, final PermissionCallback callback, final String source, final String... permissions) {
        requestPermission(context, callback, source, true, PermissionMode.MODE_NORMAL, permissions);
    }

    /**
     * Null MIME types let the scanner infer each type from the file extension. Exceptions from
     * starting the scan are swallowed, so a failed scan is silent.
     */
    public static void scanPaths(String[] paths, MediaScannerConnection.OnScanCompletedListener onScanCompletedListener) {
        try {
            MediaScannerConnection.scanFile(VidsMakerApplication.appContext, paths, null, onScanCompletedListener);
        } catch (Exception ignored) {
        }
    }

    /**
     * Shares one existing file in a new thread named "shareThread" with the task's dialog turned
     * off. A missing file shows a "video not found" toast instead.
     */
    public static void shareVideo(Context context, MediaItem mediaItem, ShareTask.ShareCompressListener shareCompressListener) {
        if (fileExists(mediaItem.path)) {
            ShareTask shareVideoTask = new ShareTask(context);
            ArrayList<String> pathList = new ArrayList<>();
            pathList.add(mediaItem.path);
            shareVideoTask.showDialog = false;
            shareVideoTask.shareType = 0;
            shareVideoTask.paths = pathList;
            shareVideoTask.listener = shareCompressListener;
            if (shareVideoTask.paths != null && shareVideoTask.paths.size() > 0) {

                new Thread(shareVideoTask::share, "shareThread").start();
            }
        } else {
            AppUtils.showToast(R.string.vids_video_not_found);
        }
    }

    /**
     * The result passes through Float.parseFloat, so it then snaps to the nearest float. 0.1, for
     * example, is held only approximately.
     */
    public static float roundToTwoDecimals(double value) {
        // Half-up rounding works on the exact binary value of the double, so 2.675 (stored as
        // 2.67499999…) gives 2.67, not 2.68.
        return Float.parseFloat(new BigDecimal(value).setScale(2, RoundingMode.HALF_UP).toString());
    }

    /**
     * Returns the view's centre in screen coordinates: its top-left corner on screen plus half its
     * measured size. For example, a view at (100, 200) measured as 50x30 gives (125, 215). Integer
     * division drops an odd half pixel, and before the view is measured the result is simply its
     * corner.
     */
    public static Point getViewCenter(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        Point point = new Point(location[0], location[1]);
        point.x += view.getMeasuredWidth() / 2;
        point.y += view.getMeasuredHeight() / 2;
        return point;
    }

    /**
     * Returns the shared cached manager and fills it on first use. The result can be null if the
     * service lookup fails.
     */
    public static ConnectivityManager getConnectivityManager(Context context) {
        if (connectivityManager == null) {
            connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }


    /**
     * Inserts a row for the video path into the external video table and returns its URI, or null
     * if anything throws. A duration of -1 leaves the duration column out. The MIME type is always
     * written as video/mp4, whatever the file extension.
     */
    public static Uri insertVideoToMediaStore(Context context, String path, long duration, int width, int height) {
        try {
            ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put("_data", path);
            if (duration != -1) {
                contentValues.put("duration", Long.valueOf(duration));
            }
            contentValues.put("width", Integer.valueOf(width));
            contentValues.put("height", Integer.valueOf(height));
            contentValues.put("mime_type", "video/mp4");
            return contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads one column, using the runtime type of defaultValue to pick the return type. A string
     * cell is parsed: "42" with a default of 0L gives 42L, and unparsable text gives the default.
     * A missing column also gives the default. A float cell read with a Long default matches none
     * of the branches and returns the default.
     */
    public static Object getCursorValue(Cursor cursor, String column, Object defaultValue) {
        try {
            int columnIndexOrThrow = cursor.getColumnIndexOrThrow(column);
            // A null cell returns the default.
            int type = cursor.getType(columnIndexOrThrow);
            if (type != Cursor.FIELD_TYPE_INTEGER && type != Cursor.FIELD_TYPE_FLOAT && type != Cursor.FIELD_TYPE_STRING && type != Cursor.FIELD_TYPE_BLOB) {
                return defaultValue;
            }
            if (type == Cursor.FIELD_TYPE_STRING) {
                String text = cursor.getString(columnIndexOrThrow);
                try {
                    if (defaultValue instanceof String) {
                        return text;
                    }
                    if (defaultValue instanceof Long) {
                        return Long.valueOf(text);
                    }
                    if (defaultValue instanceof Integer) {
                        return Integer.valueOf(text);
                    }
                    if (defaultValue instanceof Double) {
                        return Double.valueOf(text);
                    }
                    if (defaultValue instanceof Float) {
                        return Float.valueOf(text);
                    }
                } catch (NumberFormatException ignored) {
                    return defaultValue;
                }
            }
            // Reached by integer cells, and by string cells whose default is not one of the parsed
            // types.
            if (type == Cursor.FIELD_TYPE_INTEGER || type == Cursor.FIELD_TYPE_STRING) {
                if (defaultValue instanceof Long) {
                    return Long.valueOf(cursor.getLong(columnIndexOrThrow));
                }
                if (defaultValue instanceof Integer) {
                    return Integer.valueOf(cursor.getInt(columnIndexOrThrow));
                }
            }
            if (type != Cursor.FIELD_TYPE_BLOB) {
                if (defaultValue instanceof Float) {
                    return Float.valueOf(cursor.getFloat(columnIndexOrThrow));
                }
                if (defaultValue instanceof Double) {
                    return Double.valueOf(cursor.getDouble(columnIndexOrThrow));
                }
            }
            if (defaultValue instanceof byte[]) {
                return cursor.getBlob(columnIndexOrThrow);
            }
            return defaultValue;
        } catch (IllegalArgumentException ignored) {
            return defaultValue;
        }
    }

    /**
     * Returns the _data column of the first row of a content query. It returns null for
     * non-content schemes, a null resolver or cursor, no rows, or a missing column. The cursor is
     * closed before the method returns.
     */
    public static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs, String sortOrder) {
        if (!TextUtils.equals(uri.getScheme(), "content")) {
            return null;
        }
        ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
        if (contentResolver == null) {
            return null;
        }
        Cursor cursor = contentResolver.query(uri, new String[]{"_data"}, selection, selectionArgs, sortOrder);
        if (cursor == null) {
            return null;
        }
        String data = null;
        if (cursor.moveToFirst()) {
            try {
                data = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            } catch (IllegalArgumentException ignored) {
            }
        }
        cursor.close();
        return data;
    }

    /**
     * Removes rows in the external files table whose _data equals the path exactly. For a
     * directory, only the directory's own row matches. Errors are swallowed.
     */
    public static void deleteMediaFile(Context context, String path) {
        try {
            context.getApplicationContext().getContentResolver().delete(MediaStore.Files.getContentUri("external"), "_data=?", new String[]{path});
        } catch (Exception ignored) {
        }
    }

    public static void openVideoCompressDialog(Context context, String videoPath, String source) {
        VideoCompressDialogActivity.start(context, videoPath, source);
    }

    /**
     * Delivers the list unchanged, skipping the callback if it is null. Loader 1 is destroyed even
     * when there is no callback.
     */
    public static void deliverVideoList(VideoListCallback videoListCallback, Fragment videoTabHolder, ArrayList videos) {
        if (videoListCallback != null) {
            videoListCallback.onLoaded(videos);
        }
        LoaderManager.getInstance(videoTabHolder).destroyLoader(1);
    }

    /**
     * Logs a compress-failure event with the exception's class, its message joined to the class
     * name, and the cause in the same form when there is one.
     */
    public static void reportCompressError(Exception e) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "video_cannot_compress");
        bundle.putString("type", e.getClass().getName());
        bundle.putString("message", e.getMessage() + "_" + e.getClass().getName());
        Throwable cause = e.getCause();
        if (cause != null) {
            bundle.putString("cause", cause.getMessage() + "_" + cause.getClass().getName());
        }
        AppUtils.logEvent("fail", bundle);
    }

    /**
     * Same fields as reportCompressError under a different event name, plus the state flag stored
     * as 1 or 0.
     */
    public static void reportCompressFailure(boolean state, Exception e) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "video_compress_fail");
        bundle.putInt("state", state ? 1 : 0);
        bundle.putString("type", e.getClass().getName());
        bundle.putString("message", e.getMessage() + "_" + e.getClass().getName());
        Throwable cause = e.getCause();
        if (cause != null) {
            bundle.putString("cause", cause.getMessage() + "_" + cause.getClass().getName());
        }
        AppUtils.logEvent("fail", bundle);
    }

    /**
     * Logs a success event with the state stored as 1 or 0 and the caller-supplied source.
     */
    public static void reportCompressSuccess(boolean state, String source) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "video_compress_success");
        bundle.putInt("state", state ? 1 : 0);
        bundle.putString("source", source);
        AppUtils.logEvent("success", bundle);
    }

    /**
     * Always removes media store rows along with the files.
     */
    public static boolean deleteFile(File file) {
        return deleteFileTree(file, true);
    }


    /**
     * The title is the file name without its extension: "/music/song.mp3" gives "song". If the
     * last "." comes before the last "/", substring throws and null is returned. An empty path
     * also returns null.
     */
    public static Uri insertAudioToMediaStore(Context context, String path) {
        if (!TextUtils.isEmpty(path)) {
            try {
                String title = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
                ContentValues contentValues = new ContentValues();
                contentValues.put("title", title);
                contentValues.put("_data", path);
                return context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues);
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the VidCreator root path without creating the folder; use getWritableVidCreatorDir
     * when it must exist.
     */
    public static String getDefaultDir() {
        return getVidCreatorPath("");
    }

    /**
     * Converts bytes to mebibytes with two decimals: 1,572,864 bytes gives "1.50". DecimalFormat
     * uses the default locale, so the decimal separator can be a comma.
     */
    public static String formatFileSize(long bytes) {
        return new DecimalFormat("0.00").format(bytes / 1048576.0d);
    }

    public static void deliverVideoListQuietly(VideoListCallback videoListCallback, Fragment videoTabHolder, ArrayList videos) {
        if (videoListCallback != null) {
            videoListCallback.onLoaded(videos);
        }
        LoaderManager.getInstance(videoTabHolder).destroyLoader(0);
    }

    /**
     * The MIME type comes from the extension, ignoring case. Any extension other than .png, .jpg
     * or .jpeg is stored with an empty MIME type. Returns null if anything throws.
     */
    public static Uri insertImageToMediaStore(Context context, String path) {
        try {
            ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
            ContentValues contentValues = new ContentValues();
            String mimeType = "";
            if (path.toLowerCase().endsWith(".png")) {
                mimeType = "image/png";
            } else if (path.toLowerCase().endsWith(".jpeg") || path.toLowerCase().endsWith(".jpg")) {
                mimeType = "image/jpeg";
            }
            contentValues.put("_data", path);
            contentValues.put("mime_type", mimeType);
            return contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The text is wrapped in bold tags without escaping, so any markup inside it is interpreted as
     * well.
     */
    public static Spanned boldHtml(String text) {
        return Html.fromHtml("<b>" + text + "</b>");
    }

    /**
     * On a background thread, reads the video's duration and size, then updates the existing media
     * row with the same _data or inserts a new one. Afterwards it always broadcasts VIDEO_CREATED
     * with the path, whether the database write succeeded or not.
     */
    public static void insertVideoAndNotify(Context context, String path) {
        ThreadUtils.runOnBackground(() -> {
            long videoDuration = getVideoDuration(path);
            Size videoDimensions = getVideoDimensions(path);
            int width = videoDimensions.width;
            int height = videoDimensions.height;
            ContentResolver resolver = context.getApplicationContext().getContentResolver();
            boolean exists;
            // The cursor is closed by try-with-resources. A failed query counts as "no row", which
            // leads to an insert.
            try (Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, "_data=?", new String[]{path}, null)) {
                exists = cursor != null && cursor.moveToFirst();
            } catch (Exception ignored) {
                exists = false;
            }
            if (exists) {
                try {
                    ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("_data", path);
                    // getVideoDuration returns 0, not -1, when it fails, so a failed read is still
                    // written here as a duration of 0.
                    if (videoDuration != -1) {
                        contentValues.put("duration", Long.valueOf(videoDuration));
                    }
                    contentValues.put("width", Integer.valueOf(width));
                    contentValues.put("height", Integer.valueOf(height));
                    contentValues.put("mime_type", "video/mp4");
                    contentResolver.update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues, "_data=?", new String[]{path});
                } catch (Exception ignored) {
                }
            } else {
                insertVideoToMediaStore(context, path, videoDuration, width, height);
            }
            Intent intent = new Intent("com.videocreator.action.VIDEO_CREATED");
            intent.putExtra("key_video_path", path);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        });
    }

    /**
     * Only READ_PHONE_STATE maps to "read_phone_state". Every other permission, including unknown
     * ones, is reported as "storage".
     */
    public static String getPermissionType(String permission) {
        return !TextUtils.equals(permission, "android.permission.READ_EXTERNAL_STORAGE") && !TextUtils.equals(permission, "android.permission.WRITE_EXTERNAL_STORAGE") && TextUtils.equals(permission, "android.permission.READ_PHONE_STATE") ? "read_phone_state" : "storage";
    }

    /**
     * A null or empty path counts as missing.
     */
    public static boolean fileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * Logs a click on the named button of the video compress page.
     */
    public static void reportVideoCompressPage(String button) {
        StatsReporter.onEvent("page", "video_compress_page", "btn", button, "click");
    }

    /**
     * Logs a video-to-GIF failure along with the caller's cause text.
     */
    public static void reportVideoToGifFailure(String cause) {
        Bundle params = StatsReporter.bundleOf("page", "video_to_gif", "btn", "video_to_gif");
        params.putString("cause", cause);
        AppUtils.logEvent("fail", params);
    }

    // release() declares IOException on this SDK; it is not thrown here.
    @SneakyThrows
    public static long getVideoDuration(String path) {
        // Returns the duration in milliseconds, or 0 when it cannot be read. A missing key reaches
        // parseLong as null and throws a NumberFormatException, which is caught. The retriever is
        // released in the finally block.
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(path);
            return Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException ignored) {
            return 0L;
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Scans one path with no completion listener, so the caller is not told when the scan
     * finishes.
     */
    public static void scanFile(String path) {
        scanPaths(new String[]{path}, null);
    }
}
