package app.launch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import app.media.permission.PermissionMode;
import app.video.view.VideoViewHolder;
import com.lanvolia.videoeditor.videocreator.base.andpermission.PermissionActivity;
import com.lanvolia.videoeditor.videocreator.main.home.HomeActivity;
import com.lanvolia.videoeditor.videocreator.main.splash.SplashActivity;
import com.lanvolia.videoeditor.videocreator.module.webview.VMWebViewActivity;
import com.qingying.videoeditor.videocreator.R;
import core.tracking.AppsFlyerState;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import video.card.VideoListManager;
import video.dialog.AlertDialogBuilder;
import video.permission.PermissionGroups;
import video.util.VideoUtils;
import video.util.storage.VideoPathCache;

@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
    Application app = RuntimeEnvironment.getApplication();
    Activity activity;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        VideoPathCache.cachedDir = null;
        VideoUtils.connectivityManager = null;
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The next screen the app starts (system permission prompts left out). */
    Intent next() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && !"org.robolectric.permissioncontroller".equals(intent.getPackage())) {
                return intent;
            }
            Thread.sleep(20);
        }
        return null;
    }

    <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Answers the system prompt of a PermissionActivity as the user does. */
    void answer(Intent request, boolean grant) {
        PermissionActivity screen = open(PermissionActivity.class, request);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        if (grant) {
            shadowOf(app).grantPermissions(asked.requestedPermissions);
        } else {
            shadowOf(app).denyPermissions(asked.requestedPermissions);
            Arrays.fill(results, -1);
        }
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    @Test
    public void launchGoesHomeAfterRefusedPermissionsAndStartsAttributionOnce() throws Exception {
        AppsFlyerState.state = 0;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        answer(next(), false);
        assertEquals(HomeActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals(2, AppsFlyerState.state);
        try {
            VideoUtils.requestPermission(app, null, "splash", true, PermissionMode.MODE_SILENT);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Please enter at least one permission.", e.getMessage());
        }
    }

    List<Boolean> denyStorageInNormalMode() throws Exception {
        List<Boolean> results = new ArrayList<>();
        VideoUtils.requestPermissionNormal(activity, results::add, "splash", PermissionGroups.STORAGE);
        answer(next(), false);
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.emoji_message);
        assertTrue(message.getText().toString().startsWith("Video Editor keeps"));
        return results;
    }

    /** Button 0 = cancel, 1 = turn it on. */
    void tap(int button) {
        AlertDialogBuilder dialog = (AlertDialogBuilder) ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.container.getChildAt(1)).getChildAt(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void explainedDenialCancelledIsFinal() throws Exception {
        List<Boolean> results = denyStorageInNormalMode();
        tap(0);
        assertEquals(Arrays.asList(false), results);
        assertEquals("Without storage access no videos can be saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void turnOnAfterFinalDenialGoesToSettingsAndBack() throws Exception {
        List<Boolean> results = denyStorageInNormalMode();
        tap(1);
        Intent toSettings = next();
        assertEquals(2, toSettings.getIntExtra("KEY_INPUT_OPERATION", 0));
        PermissionActivity screen = open(PermissionActivity.class, toSettings);
        Intent page = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.getAction());
        shadowOf(app).grantPermissions(PermissionGroups.STORAGE);
        shadowOf(screen).receiveResult(page, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(true), results);
        assertTrue(screen.isFinishing());
    }

    static void video(File file, long sizeBytes, long modifiedSeconds) throws Exception {
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(sizeBytes);
        }
        file.setLastModified(modifiedSeconds * 1000);
    }

    @Test
    public void homeListsVideosNewestFirstSharesAndOpensPolicy() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "VidCreator");
        video(new File(root, "old.mp4"), 1000, 1000);
        video(new File(root, "Compress/new.mp4"), 1572864, 2000);
        video(new File(root, "notes.txt"), 10, 3000);
        shadowOf(app).grantPermissions(PermissionGroups.STORAGE);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        for (int i = 0; i < 200 && !VideoListManager.get(home).loaded; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        RecyclerView list = home.findViewById(R.id.home_video_list);
        assertEquals(2, list.getAdapter().getItemCount());
        VideoViewHolder row = (VideoViewHolder) list.findViewHolderForAdapterPosition(0);
        assertEquals("new", row.nameView.getText().toString());
        assertEquals("1.50MB", row.sizeView.getText().toString());

        row.shareView.performClick();
        row.shareView.performClick();
        Intent share = next();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.qingying.videoeditor.videocreator.fileprovider/vidcreator/Compress/new.mp4", uri.toString());
        assertNull(next());

        RecyclerView settings = home.findViewById(R.id.home_settings_list);
        settings.findViewHolderForAdapterPosition(0).itemView.performClick();
        VMWebViewActivity page = open(VMWebViewActivity.class, next());
        assertEquals("Privacy Policy", ((TextView) page.findViewById(R.id.vids_white_title)).getText().toString());
        assertEquals("file:///android_asset/privacy-policy.html", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        assertTrue(open(VMWebViewActivity.class, new Intent(app, VMWebViewActivity.class)).isFinishing());
    }
}
