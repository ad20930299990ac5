/*
 * Robolectric tests that drive the app's launch, permission, home list, storage, media utility and
 * sharing code from end to end. setUp resets the static caches the code under test keeps, so that
 * one test cannot leak into another: the FileProvider roots, the cached storage root, the
 * preferences singleton and the connectivity manager. next() drains the main looper and polls for
 * the next started Activity. answer() builds that screen and replies to any permission prompt it
 * raised, which lets a test walk through the app one screen at a time.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static video.util.VideoUtils.*;

import android.app.*;
import android.content.*;
import android.database.MatrixCursor;
import android.graphics.*;
import android.net.*;
import android.os.*;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.*;
import android.webkit.WebView;
import android.widget.TextView;
import app.media.loader.VideoListCallback;
import app.media.permission.PermissionMode;
import app.media.util.MediaFileUtil;
import app.video.view.VideoViewHolder;
import com.lanvolia.videoeditor.videocreator.base.andpermission.PermissionActivity;
import com.lanvolia.videoeditor.videocreator.main.home.HomeActivity;
import com.lanvolia.videoeditor.videocreator.main.splash.SplashActivity;
import com.lanvolia.videoeditor.videocreator.module.compress.VideoCompressDialogActivity;
import com.lanvolia.videoeditor.videocreator.module.webview.VMWebViewActivity;
import com.qingying.videoeditor.videocreator.R;
import core.media.model.MediaItem;
import core.tracking.AppsFlyerState;
import java.io.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import video.card.VideoListManager;
import video.dialog.AlertDialogBuilder;
import video.permission.PermissionGroups;
import video.util.PrefsManager;
import video.util.storage.VideoPathCache;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    Application app = RuntimeEnvironment.getApplication();
    File cache = app.getCacheDir();
    /**
     * Records each boolean the permission callbacks deliver, in arrival order.
     */
    List<Boolean> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // FileProvider caches the first test's storage root.
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        // The field is private, so it is opened by reflection before it is cleared.
        roots.setAccessible(true);
        ((Map) roots.get(null)).clear();
        // Each test starts with storage mounted; foldersAndShareUri later switches it to removed
        // within its own run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        connectivityManager = null;
        VideoPathCache.cachedDir = null;
        PrefsManager.instance = null;
        // Each test begins with no active network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Runs the tasks on the main looper that are due now; tasks posted with a delay stay queued.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 200 times with 20 ms sleeps, about four seconds in all, so a screen started from
     * a background thread is still caught. Intents aimed at Robolectric's permission controller
     * package are skipped, and null means no screen started in that window.
     */
    Intent next() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && !"org.robolectric.permissioncontroller".equals(intent.getPackage())) {
                return intent;
            }
            Thread.sleep(20);
        }
        return null;
    }

    <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the screen through create, start and resume and makes it visible, so its
        // views are laid out.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Builds a screen the app started; a permission prompt on it is answered by the user. */
    Activity answer(Intent intent, boolean grant) throws Exception {
        // The class named in the intent is loaded by name, so any screen the app starts can be
        // built here.
        Activity screen = open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        if (asked != null) {
            // A denial fills every answer with -1, PERMISSION_DENIED. A grant leaves the zeros,
            // PERMISSION_GRANTED, and also grants the permissions at app level, so later
            // self-checks agree with the answer.
            int[] answers = new int[asked.requestedPermissions.length];
            if (grant) {
                shadowOf(app).grantPermissions(asked.requestedPermissions);
            } else {
                Arrays.fill(answers, -1);
            }
            // Replies with the same request code the screen asked with, as a real system reply
            // would.
            screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers);
        }
        return screen;
    }

    /** Starts the app (README): storage at -Dsdcard, a user who grants, the screen to target/screen.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void startApp() throws Exception {
        // The storage root comes from the sdcard system property (default target/sdcard) and is
        // made absolute, so it does not depend on the working directory.
        File sdcard = new File(System.getProperty("sdcard", "target/sdcard")).getAbsoluteFile();
        sdcard.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        Activity top = open(SplashActivity.class, null);
        // Follows each newly started screen and grants every prompt until no screen starts within
        // the polling window. A screen that is finishing is not kept as the one on top.
        for (Intent next = next(); next != null; next = next()) {
            Activity screen = answer(next, true);
            top = screen.isFinishing() ? top : screen;
        }
        View root = top.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the qualifiers above fix at
        // 360x640 dp at xhdpi.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Showing " + top.getClass().getName() + " with " + VideoListManager.getVideoList(top).size() + " videos");
        assertTrue(top instanceof HomeActivity);
    }

    @Test
    public void launchGoesHomeWhenRefused() throws Exception {
        // The tracking state is reset before launch; after the refused prompt it is expected to
        // read 2.
        AppsFlyerState.state = 0;
        SplashActivity splash = open(SplashActivity.class, null);
        // Refuses the prompt on the first screen the splash starts; home must still follow, and
        // the splash must finish.
        answer(next(), false);
        assertEquals(HomeActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals(2, AppsFlyerState.state);
        // requestPermission rejects a null permission list with exactly this message.
        assertEquals("Please enter at least one permission.", assertThrows(IllegalArgumentException.class,
                () -> requestPermission(app, null, "splash", true, PermissionMode.MODE_SILENT)).getMessage());
    }

    // Button 0 = cancel, 1 = turn it on.
    void refuseAndTap(int button) throws Exception {
        // results::add records each outcome the callback receives.
        requestPermissionNormal(open(Activity.class, null), results::add, "splash", PermissionGroups.STORAGE);
        answer(next(), false);
        idle();
        // The refused prompt must lead to the explanation dialog being the most recent dialog
        // shown.
        AlertDialogBuilder dialog = (AlertDialogBuilder) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.emoji_message)).getText().toString().startsWith("Video Editor keeps"));
        ((ViewGroup) dialog.container.getChildAt(1)).getChildAt(button).performClick();
        // Lets work posted by the tap run before the caller's assertions.
        idle();
    }

    @Test
    public void cancelledExplanationIsFinal() throws Exception {
        refuseAndTap(0);
        // The cancel path must deliver exactly one outcome, and that outcome is false.
        assertEquals(Arrays.asList(false), results);
        assertEquals("Without storage access no videos can be saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void turnOnGoesToSettingsAndBack() throws Exception {
        refuseAndTap(1);
        // Turn it on restarts PermissionActivity with operation 2, not the prompt operation 1 that
        // PermissionBuilder sends.
        Intent toSettings = next();
        assertEquals(2, toSettings.getIntExtra("KEY_INPUT_OPERATION", 0));
        PermissionActivity screen = open(PermissionActivity.class, toSettings);
        Intent page = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", page.getAction());
        // The permission is granted while the settings page is open, and the page then returns
        // RESULT_CANCELED. The callback still receives true, which shows the outcome comes from
        // the permissions held, not from the result code.
        shadowOf(app).grantPermissions(PermissionGroups.STORAGE);
        shadowOf(screen).receiveResult(page, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(Arrays.asList(true), results);
    }

    @Test
    public void turnOnFromAppContextGoesToSettings() throws Exception {
        // Requested from the Application rather than an Activity, so every screen in the flow is
        // started from a non-Activity Context.
        requestPermissionNormal(app, results::add, "splash", PermissionGroups.STORAGE);
        answer(next(), false);
        // Both screens started in turn are refused before the explanation dialog's turn-on button
        // is tapped.
        answer(next(), false);
        ((ViewGroup) ((AlertDialogBuilder) ShadowDialog.getLatestDialog()).container.getChildAt(1)).getChildAt(1).performClick();
        Intent toSettings = next();
        assertEquals(2, toSettings.getIntExtra("KEY_INPUT_OPERATION", 0));
        Intent page = shadowOf(open(PermissionActivity.class, toSettings)).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", page.getAction());
    }

    /**
     * Makes a sparse file of the given length; the modification time is given in seconds and set
     * in milliseconds.
     */
    static void video(File file, long size, long modifiedSeconds) throws IOException {
        file.getParentFile().mkdirs();
        new RandomAccessFile(file, "rw").setLength(size);
        file.setLastModified(modifiedSeconds * 1000);
    }

    @Test
    public void homeListsSharesAndOpensPolicy() throws Exception {
        // Two videos with different sizes and times, plus a text file that must not appear in the
        // list.
        File root = new File(Environment.getExternalStorageDirectory(), "VidCreator");
        video(new File(root, "old.mp4"), 1000, 1000);
        video(new File(root, "Compress/new.mp4"), 1572864, 2000);
        video(new File(root, "notes.txt"), 10, 3000);
        shadowOf(app).grantPermissions(PermissionGroups.STORAGE);
        HomeActivity home = open(HomeActivity.class, null);
        // Storage is already granted, so opening home starts no other screen.
        assertNull(next());
        RecyclerView list = home.findViewById(R.id.home_video_list);
        // Only the two .mp4 files are listed, newest first; new.mp4, modified at 2000 s, is row 0.
        assertEquals(2, list.getAdapter().getItemCount());
        VideoViewHolder row = (VideoViewHolder) list.findViewHolderForAdapterPosition(0);
        assertEquals("new", row.nameView.getText().toString());
        // 1572864 bytes is 1.5 × 1048576, shown with two decimals as 1.50MB.
        assertEquals("1.50MB", row.sizeView.getText().toString());
        row.shareView.performClick();
        Thread.sleep(2); // the guard lets a tap in the same millisecond through
        row.shareView.performClick();
        Intent share = next();
        // The share URI comes from the FileProvider path mapped to the VidCreator folder.
        assertEquals("content://com.qingying.videoeditor.videocreator.fileprovider/vidcreator/Compress/new.mp4",
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // Only one share intent was started for the two taps.
        assertNull(next());
        row.container.performClick();
        // Tapping the row opens a screen that carries the video's absolute path in its paths
        // extra.
        assertEquals(Arrays.asList(root + "/Compress/new.mp4"), next().getStringArrayListExtra("paths"));
        ((RecyclerView) home.findViewById(R.id.home_settings_list)).findViewHolderForAdapterPosition(0).itemView.performClick();
        VMWebViewActivity page = open(VMWebViewActivity.class, next());
        assertEquals("Privacy Policy", ((TextView) page.findViewById(R.id.vids_white_title)).getText().toString());
        assertEquals("file:///android_asset/privacy-policy.html", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        // Opened without extras, the web page screen finishes immediately.
        assertTrue(open(VMWebViewActivity.class, new Intent(app, VMWebViewActivity.class)).isFinishing());
    }

    @Test
    public void foldersAndShareUri() throws IOException {
        // Creating the folder also hands a .temp path inside it to the media scanner.
        String dir = getWritableVidCreatorDir("/Compress");
        assertEquals(Environment.getExternalStorageDirectory() + "/VidCreator/Compress", dir);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(dir + "/.temp"));
        assertTrue(getFreeSpace() > 0);
        File video = new File(dir, "a.mp4");
        video.createNewFile();
        // SDK 29+ media stores refuse _data rows: a listed app falls back too.
        assertEquals("content://com.qingying.videoeditor.videocreator.fileprovider/vidcreator/Compress/a.mp4",
                MediaFileUtil.getShareUri(app, "com.tencent.mm", video).toString());
        // A file that does not exist gets no share URI.
        assertNull(MediaFileUtil.getShareUri(app, "com.whatsapp", new File(dir, "gone.mp4")));
        // The cached root is cleared so that the unmounted state is checked afresh rather than
        // read from the cache.
        VideoPathCache.cachedDir = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertNull(getWritableVidCreatorDir(""));
    }

    @Test
    public void metadataNetworkUriCursor() {
        // Keys 18, 19, 24 and 9 are the platform's width, height, rotation and duration keys. With
        // a 90° rotation, the reported width is the stored height, 360.
        for (int[] kv : new int[][]{{18, 640}, {19, 360}, {24, 90}, {9, 5000}}) {
            ShadowMediaMetadataRetriever.addMetadata("/v.mp4", kv[0], "" + kv[1]);
        }
        assertEquals(360, getVideoDimensions("/v.mp4").width);
        assertEquals(5000, getVideoDuration("/v.mp4"));
        // A path with no metadata gives zero dimensions rather than an error.
        assertEquals(0, getVideoDimensions("/none.mp4").height);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED));
        // Type 1 is ConnectivityManager.TYPE_WIFI; with no active network, the type is -1.
        assertEquals(1, getNetworkType(app));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(-1, getNetworkType(app));
        assertFalse(isNetworkAvailable(app));
        assertEquals("/s/a.mp4", getFilePathFromUri(app, Uri.parse("file:///s/a.mp4")));
        // A file URI yields no data column value, so the query returns null.
        assertNull(queryDataColumn(app, Uri.parse("file:///s/a.mp4"), null, null, null));
        MatrixCursor cursor = new MatrixCursor(new String[]{"n", "b"});
        cursor.addRow(new Object[]{"42", new byte[]{7}});
        cursor.moveToFirst();
        // The string "42" comes back as a Long because the 0L default sets the type. A missing
        // column returns the default unchanged.
        assertEquals(42L, getCursorValue(cursor, "n", 0L));
        assertArrayEquals(new byte[]{7}, (byte[]) getCursorValue(cursor, "b", new byte[0]));
        assertEquals("x", getCursorValue(cursor, "missing", "x"));
    }

    @Test
    public void deleteAnnounceFormatAndReport() throws Exception {
        new File(cache, "t/s").mkdirs();
        new File(cache, "t/s/a.mp4").createNewFile();
        // Deletes the tree recursively; deleting the same path again, after it is gone, still
        // returns true.
        assertTrue(deleteFile(new File(cache, "t")));
        assertFalse(new File(cache, "t").exists());
        assertTrue(deleteFile(new File(cache, "t")));
        List<String> announced = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                announced.add(intent.getStringExtra("key_video_path"));
            }
        }, new IntentFilter("com.videocreator.action.VIDEO_CREATED"));
        insertVideoAndNotify(app, "/made.mp4");
        // Announcing a video starts no screen; the path goes out only in the local broadcast.
        assertNull(next());
        assertEquals(Arrays.asList("/made.mp4"), announced);
        // An empty path inserts nothing and returns null.
        assertNull(insertAudioToMediaStore(app, ""));
        // The US locale keeps the decimal separator a dot in formatted sizes.
        Locale.setDefault(Locale.US);
        // 3725000 ms is 1 h 2 min 5 s, shown as 01:02:05. Under an hour, 65000 ms drops the hour
        // and shows 01:05. 1572864 bytes formats as 1.50.
        assertEquals("01:02:05 01:05 1.50", formatDuration(3725000) + " " + formatDuration(65000) + " " + formatFileSize(1572864));
        // The double nearest 2.675 lies slightly below it, so rounding to two places gives 2.67.
        assertEquals(2.67f, roundToTwoDecimals(2.675), 0f);
        assertFalse(fileExists(""));
        reportCompressError(new IOException());
        // The exception has no message, so the logged event carries null followed by the exception
        // class.
        assertTrue(ShadowLog.getLogsForTag("Event").stream().anyMatch(l -> l.msg.contains("message=null_java.io.IOException")));
    }

    static MediaItem added(long seconds) {
        MediaItem item = new MediaItem();
        item.addTime = seconds;
        return item;
    }

    @Test
    public void twoLoaderJoin() {
        FragmentActivity activity = open(FragmentActivity.class, null);
        Fragment tab = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(tab, "tab").commitNow();
        List<List<MediaItem>> delivered = new ArrayList<>();
        VideoListCallback callback = delivered::add;
        boolean[] first = {false}, second = {false};
        ArrayList results = new ArrayList();
        // The tab-0 half arrives first and is held back until the tab-1 half has also arrived, so
        // nothing is delivered yet.
        sortAndDeliverVideosTab0(first, results, second, callback, tab, new ArrayList<>(Arrays.asList(added(3))));
        assertTrue(delivered.isEmpty());
        sortAndDeliverVideosTab1(second, results, first, callback, tab, new ArrayList<>(Arrays.asList(added(1), added(5))));
        // The joined list of three items is sorted by addTime in descending order: 5, 3, 1.
        assertEquals(5, delivered.get(0).get(0).addTime);
        assertEquals(1, delivered.get(0).get(2).addTime);
    }

    @Test
    public void listingCompressChannel() throws IOException {
        File video = new File(cache, "clip.v2.mp4");
        video.createNewFile();
        // The title is the file name with only its final extension removed.
        assertEquals("clip.v2", MediaFileUtil.toMediaItem(MediaFileUtil.listMediaFiles(app, cache.getPath()).get(0)).title);
        // A folder that does not exist gives an empty list, not null.
        assertTrue(MediaFileUtil.listMediaFiles(app, "/no/such").isEmpty());
        openVideoCompressDialog(open(Activity.class, null), video.getPath(), "home");
        Activity dialog = open(VideoCompressDialogActivity.class, shadowOf(app).getNextStartedActivity());
        assertEquals("clip.v2.mp4", ((TextView) dialog.findViewById(R.id.compress_video_name)).getText().toString());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("25001");
        // With this SIM operator set, this package maps to channel 2. The preference k_cce is then
        // read back as 8, and any other package maps to 4.
        assertEquals(2, MediaFileUtil.getShareChannel(app, "com.vkontakte.android"));
        assertEquals(8, PrefsManager.getInstance(app).getPreferences().getInt("k_cce", -1));
        assertEquals(4, MediaFileUtil.getShareChannel(app, "org.example.other"));
    }
}
