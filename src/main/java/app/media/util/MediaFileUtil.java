/*
 * Turns local files into share URIs, picks a small per-package index from a region channel, and
 * reads MediaStore metadata for media files. The channel is cached in preferences under "k_cce",
 * so every call after the first reads the stored value instead of checking the region again.
 * Listing works as a pipeline: listMediaFiles filters a folder, queryMediaInfo fills a
 * LocalVideoInfo per file, and toMediaItem can then turn each one into a MediaItem with a title
 * and size. All methods are static and the class keeps no fields.
 */
package app.media.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import app.base.util.LanguageUtil;
import video.util.PrefsManager;
import video.util.VideoUtils;
import app.base.util.region.EighthChannelRegion;
import app.base.util.region.FifthChannelRegion;
import app.base.util.region.FourthChannelRegion;
import app.base.util.region.NinthChannelRegion;
import app.base.util.region.SeventhChannelRegion;
import app.base.util.region.ThirdChannelRegion;
import app.base.util.region.TraditionalChineseRegion;
import app.device.RegionUtil;
import app.media.library.filter.MediaFileFilter;
import app.media.library.model.LocalVideoInfo;
import core.media.model.MediaItem;
import app.stats.StatsReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaFileUtil {

    /**
     * Returns null when the file does not exist or when no URI could be built. For the listed
     * packages it first tries a MediaStore image URI, then falls back to a FileProvider URI if
     * that attempt gave null or threw.
     */
    public static Uri getShareUri(Context context,String selectedAppPkgName, File file) {
        Uri result = null;
        if (file.exists()) {
            // These apps are given a MediaStore image uri instead of a FileProvider uri.
            final boolean isNeedCompatShareImageRequestContentProvider = TextUtils.equals(selectedAppPkgName,"com.tencent.mm") ||
                                                TextUtils.equals(selectedAppPkgName,"com.lenovo.anyshare") ||
                                                TextUtils.equals(selectedAppPkgName,"com.lenovo.anyshare.gps") ||
                                                TextUtils.equals(selectedAppPkgName,"com.ss.android.ugc.aweme") ||
                                                TextUtils.equals(selectedAppPkgName, "com.xvideostudio.videoeditor");
            // Example: a package not in the list skips this block, result stays null, and the
            // FileProvider branch below supplies the URI.
            if(isNeedCompatShareImageRequestContentProvider){
                final String filePath = file.getAbsolutePath();
                try {
                    ContentResolver cr = context.getContentResolver();
                    // Matches the image row by its absolute path in the _data column and asks only
                    // for the row id.
                    Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{BaseColumns._ID}, "_data=? ", new String[]{filePath}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(BaseColumns._ID);
                        int id = cursor.getInt(columnIndex);
                        cursor.close();
                        // Builds a content URI of the form EXTERNAL_CONTENT_URI/<id> from the
                        // first matching row.
                        result = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
                    } else {
                        if (cursor != null) {
                            cursor.close();
                        }
                        // No matching row, so the file is registered through
                        // VideoUtils.insertImageToMediaStore; a null return here also leads to the
                        // FileProvider fallback.
                        result = VideoUtils.insertImageToMediaStore(context, filePath);
                    }
                } catch (Exception e) {
                        // Any failure in the query or insert is treated like a miss so the
                        // FileProvider branch still runs.
                        result = null;
                }
            }
            // Also reached for compat packages whose MediaStore lookup failed, so those packages
            // can still get a FileProvider URI.
            if(result == null) {
                try {
                    // FileProvider.getUriForFile throws IllegalArgumentException when the file is
                    // outside the provider's configured paths; that exception is swallowed and
                    // null is returned.
                    result = FileProvider.getUriForFile(context, "com.qingying.videoeditor.videocreator.fileprovider", file);
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }

    /**
     * Resolves the region channel, then maps the package name to an index using that channel's
     * table; packages missing from the table get 4, except on channel 6. A null package name
     * throws NullPointerException in the switch statements below.
     */
    public static int getShareChannel(Context context,String selectedAppPkgName){
        // The channel is decided only once from the device's mcc and then stored under "k_cce".
        int channel = PrefsManager.getInstance(context).getPreferences().getInt("k_cce", -1);
        // Checks run in a fixed order and the first match wins, so a device that fits several
        // regions takes the lowest-numbered channel tested first.
        if (channel == -1 && RegionUtil.isFirstChannelRegion(context)) {
            channel = 1;
            PrefsManager.getInstance(context).putInt("k_cce", channel);
        }
        // Each block below runs only while channel is still -1, so once a block stores a value the
        // rest are skipped.
        if (channel == -1) {
            String mcc = RegionUtil.getMcc(context.getApplicationContext());
            boolean inRegion = false;
            // When StatsReporter.logAndCheckEmpty returns true the mcc prefix match is skipped and
            // the language check decides instead.
            if (!StatsReporter.logAndCheckEmpty("mcc = ", mcc, "CountryUtil", mcc)) {
                for (TraditionalChineseRegion region : TraditionalChineseRegion.values()) {
                    // Matching is by prefix: a region whose mcc string starts the device mcc
                    // counts as a hit.
                    if (mcc.startsWith(region.mcc)) {
                        inRegion = true;
                        break;
                    }
                }
            } else {
                // Without an mcc, fall back to the selected language.
                inRegion = TextUtils.equals(LanguageUtil.getLanguageName(context), "\u7e41\u9ad4\u4e2d\u6587");
            }
            if (inRegion) {
                channel = 2;
                PrefsManager.getInstance(context).putInt("k_cce", channel);
            }
        }
        if (channel == -1) {
            String mcc = RegionUtil.getMcc(context.getApplicationContext());
            boolean inRegion = false;
            // Unlike the channel 2 check, this one also requires RegionUtil.isValidMcc and has no
            // language fallback, so an invalid mcc simply leaves the channel unset.
            if (!StatsReporter.logAndCheckEmpty("mcc = ", mcc, "CountryUtil", mcc) && RegionUtil.isValidMcc(mcc)) {
                for (ThirdChannelRegion region : ThirdChannelRegion.values()) {
                    if (mcc.startsWith(region.mcc)) {
                        inRegion = true;
                        break;
                    }
                }
            }
            if (inRegion) {
                channel = 3;
                PrefsManager.getInstance(context).putInt("k_cce", channel);
            }
        }
        if (channel == -1) {
            String mcc = RegionUtil.getMcc(context.getApplicationContext());
            boolean inRegion = false;
            if (!StatsReporter.logAndCheckEmpty("mcc = ", mcc, "CountryUtil", mcc) && RegionUtil.isValidMcc(mcc)) {
                for (FourthChannelRegion region : FourthChannelRegion.values()) {
                    if (mcc.startsWith(region.mcc)) {
                        inRegion = true;
                        break;
                    }
                }
            }
            if (inRegion) {
                channel = 4;
                PrefsManager.getInstance(context).putInt("k_cce", channel);
            }
        }
        if (channel == -1) {
            String mcc = RegionUtil.getMcc(context.getApplicationContext());
            boolean inRegion = false;
            if (!StatsReporter.logAndCheckEmpty("mcc = ", mcc, "CountryUtil", mcc) && RegionUtil.isValidMcc(mcc)) {
                for (FifthChannelRegion region : FifthChannelRegion.values()) {
                    if (mcc.startsWith(region.mcc)) {
                        inRegion = true;
                        break;
                    }
                }
            }
            if (inRegion) {
                channel = 5;
                PrefsManager.getInstance(context).putInt("k_cce", channel);
            }
        }
        // Channel 6 uses its own RegionUtil check rather than an enum prefix match, and sits
        // between the channel 5 and channel 7 tests.
        if (channel == -1 && RegionUtil.isSixthChannelRegion(context)) {
            channel = 6;
            PrefsManager.getInstance(context).putInt("k_cce", channel);
        }
        if (channel == -1) {
            String mcc = RegionUtil.getMcc(context.getApplicationContext());
            boolean inRegion = false;
            if (!StatsReporter.logAndCheckEmpty("mcc = ", mcc, "CountryUtil", mcc) && RegionUtil.isValidMcc(mcc)) {
                for (SeventhChannelRegion region : SeventhChannelRegion.values()) {
                    if (mcc.startsWith(region.mcc)) {
                        inRegion = true;
                        break;
                    }
                }
            }
            if (inRegion) {
                channel = 7;
                PrefsManager.getInstance(context).putInt("k_cce", channel);
            }
        }
        if (channel == -1) {
            String mcc = RegionUtil.getMcc(context.getApplicationContext());
            boolean inRegion = false;
            if (!StatsReporter.logAndCheckEmpty("mcc = ", mcc, "CountryUtil", mcc) && RegionUtil.isValidMcc(mcc)) {
                for (EighthChannelRegion region : EighthChannelRegion.values()) {
                    if (mcc.startsWith(region.mcc)) {
                        inRegion = true;
                        break;
                    }
                }
            }
            if (inRegion) {
                channel = 8;
                PrefsManager.getInstance(context).putInt("k_cce", channel);
            }
        }
        if (channel == -1) {
            String mcc = RegionUtil.getMcc(context.getApplicationContext());
            boolean inRegion = false;
            if (!StatsReporter.logAndCheckEmpty("mcc = ", mcc, "CountryUtil", mcc) && RegionUtil.isValidMcc(mcc)) {
                for (NinthChannelRegion region : NinthChannelRegion.values()) {
                    if (mcc.startsWith(region.mcc)) {
                        inRegion = true;
                        break;
                    }
                }
            }
            if (inRegion) {
                channel = 9;
                PrefsManager.getInstance(context).putInt("k_cce", channel);
            }
        }
        // Nothing matched, so 1000 is stored; this guarantees the value is never -1 past this
        // point and that the region checks are not repeated on later calls.
        if (channel == -1) {
            channel = 1000;
            PrefsManager.getInstance(context).putInt("k_cce", channel);
        }

        // Each channel has its own table. Example: with channel 4, a package found as the fourth
        // case returns 3, and an unlisted package falls through to the final return of 4.
        if(channel == 3) {
            switch (selectedAppPkgName) {
                case "com.whatsapp":
                    return 0;
                case "com.google.android.youtube":
                    return 1;
                case "com.google.android.apps.docs":
                    return 2;
                case "com.instagram.android":
                    return 3;
                default:
                    break;
            }
        }else if(channel == 4) {
            switch (selectedAppPkgName) {
                case "com.whatsapp":
                    return 0;
                case "com.instagram.android":
                    return 1;
                case "com.google.android.youtube":
                    return 2;
                case "com.facebook.katana":
                    return 3;
                default:
                    break;
            }
        }else if(channel == 5) {
            switch (selectedAppPkgName) {
                case "com.whatsapp":
                    return 0;
                case "com.google.android.youtube":
                    return 1;
                case "com.facebook.orca":
                    return 2;
                case "com.instagram.android":
                    return 3;
                default:
                    break;
            }
        }else if(channel == 6) {
            // This table's default returns 7, so channel 6 never reaches the final return 4.
            switch (selectedAppPkgName) {
                case "com.google.android.youtube":
                    return 0;
                case "com.whatsapp":
                    return 1;
                case "com.zhiliaoapp.musically":
                    return 2;
                case "com.google.android.apps.photos":
                    return 3;
                case "com.google.android.apps.messaging":
                    return 4;
                case "com.instagram.android":
                    return 5;
                case "com.facebook.orca":
                    return 6;
                default:
                    return 7;
            }
        }else if(channel == 7) {
            switch (selectedAppPkgName) {
                case "com.whatsapp":
                    return 0;
                case "com.instagram.android":
                    return 1;
                case "com.tencent.mm":
                    return 2;
                case "com.google.android.youtube":
                    return 3;
                default:
                    break;
            }
        }else if(channel == 8) {
            switch (selectedAppPkgName) {
                case "com.google.android.youtube":
                    return 0;
                case "com.whatsapp":
                    return 1;
                case "com.vkontakte.android":
                    return 2;
                case "com.instagram.android":
                    return 3;
                default:
                    break;
            }
        }else if(channel == 9) {
            switch (selectedAppPkgName) {
                case "com.whatsapp":
                    return 0;
                case "com.google.android.youtube":
                    return 1;
                case "com.instagram.android":
                    return 2;
                case "com.facebook.katana":
                    return 3;
                default:
                    break;
            }
        }else {
            // Covers channels 1, 2, 1000 and any other stored value.
            switch (selectedAppPkgName) {
                case "com.whatsapp":
                    return 0;
                case "com.google.android.youtube":
                    return 1;
                case "com.instagram.android":
                    return 2;
                case "com.facebook.orca":
                    return 3;
                default:
                    break;
            }
        }

        // Reached for packages absent from the table of every channel except 6.
        return 4;
    }

    /**
     * Returns null only when the file is missing; otherwise it always returns a new LocalVideoInfo
     * whose path is the absolute path and whose addTime and duration are filled from MediaStore or
     * from fallbacks.
     */
    public static LocalVideoInfo queryMediaInfo(Context context, File file) {
        if (!file.exists()) {
            return null;
        }
        String path = file.getAbsolutePath();

        ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
        Cursor cursor;
        LocalVideoInfo info = null;
        if (contentResolver != null) {
            // Default for any other extension: the generic files table with a null projection,
            // meaning all columns. No column is read for such files, so both fields rely on the
            // fallbacks below.
            Uri uri = MediaStore.Files.getContentUri("external");
            String[] whereArgs = {path};
            String[] projections = null;

            // Extension checks are case-sensitive, so a name ending in ".JPG" or ".MP4" takes the
            // generic files branch.
            if (path.endsWith(".png") || path.endsWith(".jpeg") || path.endsWith(".jpg")) {
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                projections = new String[]{MediaStore.Images.Media.DATE_ADDED};
            } else if (path.endsWith(".mp4")) {
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                projections = new String[]{MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.DURATION};
            }
            // The row is matched by exact absolute path in the _data column.
            cursor = contentResolver.query(uri, projections, "_data=?", whereArgs, null);
            if (cursor != null) {
                info = new LocalVideoInfo();
                // Only the first matching row is read. With no matching row, info stays a zeroed
                // object rather than null.
                if (cursor.moveToNext()) {
                    if (path.endsWith(".png") || path.endsWith(".jpeg") || path.endsWith(".jpg")) {
                        // Images store no duration here, so for them the duration fallback below
                        // always runs.
                        info.addTime = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                    } else if (path.endsWith(".mp4")) {
                        info.addTime = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
                        info.duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                    }
                }
                cursor.close();
            }
        }

        // A null info, caused by a null resolver or cursor, is treated as zero for both fields so
        // the same fallbacks apply.
        long videoDuration = info == null ? 0 : info.duration;
        long addTime = info == null ? 0 : info.addTime;
        // DATE_ADDED is in seconds, so the file's millisecond timestamp is divided by 1000 to
        // match. Example: lastModified 5,000 ms gives addTime 5.
        if (addTime == 0) {
            addTime = file.lastModified() / 1000L;
        }
        // A zero duration from MediaStore, or no row at all, is filled in by reading the file
        // directly through VideoUtils.getVideoDuration.
        if (videoDuration == 0) {
            videoDuration = VideoUtils.getVideoDuration(path);
        }

        // A fresh object is returned instead of info, so the path is always set even when the
        // query produced no row.
        LocalVideoInfo localVideoInfo = new LocalVideoInfo();
        localVideoInfo.path = path;
        localVideoInfo.addTime = addTime;
        localVideoInfo.duration = videoDuration;
        return localVideoInfo;
    }

    /**
     * Returns null if the file at info.path no longer exists. The title is the file name without
     * its last extension.
     */
    public static MediaItem toMediaItem(LocalVideoInfo info) {
        String path = info.path;
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        String fileName = file.getName();
        int dotIndex = fileName.lastIndexOf(".");
        // Examples: "clip.v2.mp4" gives "clip.v2"; "README" has no dot, so the whole name is kept;
        // ".hidden" has its dot at 0, so the title is empty.
        int endIndex = dotIndex < 0 ? fileName.length() : Math.min(fileName.length(), dotIndex);
        String title = fileName.substring(0, endIndex);
        MediaItem item = new MediaItem();
        item.path = path;
        item.fileName = fileName;
        item.title = title;
        item.duration = info.duration;
        // Size is read from the file now, not from MediaStore, so it reflects the file's current
        // length.
        item.size = file.length();
        item.addTime = info.addTime;
        return item;
    }

    /**
     * Returns an empty list, never null, when the folder is missing, unreadable or has no accepted
     * files; the list order follows listFiles, which Java does not guarantee to be sorted.
     */
    public static List<LocalVideoInfo> listMediaFiles(Context context, String folder) {
        File dir = new File(folder);
        // listFiles returns null when the path is not a directory or cannot be read; that case is
        // handled by the null check below.
        File[] files = dir.listFiles(new MediaFileFilter(0));
        List<LocalVideoInfo> items = new ArrayList<>();
        if (files != null && files.length > 0) {
            for (File file : files) {
                // Skips directories the filter may have let through, and files removed after
                // listing.
                if (!file.isFile() || !file.exists()) {
                    continue;
                }
                // A null result means the file vanished between listing and querying, so it is
                // dropped.
                LocalVideoInfo info = queryMediaInfo(context, file);
                if (info != null) {
                    items.add(info);
                }
            }
        }
        return items;
    }

    /**
     * Sends the same event as reportNotFoundShow, with the last argument "click" instead of
     * "show".
     */
    public static void reportNotFoundClick() {
        StatsReporter.onEvent("page", "video_edit_add_music", "btn", "not_find_message", "click");
    }

    public static void reportNotFoundShow() {
        StatsReporter.onEvent("page", "video_edit_add_music", "btn", "not_find_message", "show");
    }

}
