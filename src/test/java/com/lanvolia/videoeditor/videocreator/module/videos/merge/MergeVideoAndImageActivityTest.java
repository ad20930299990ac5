/*
 * Robolectric tests drive the merge screen from a list of media paths: each video's length is
 * registered with the shadowed player and metadata retriever, the screen is launched through its
 * own start helper, and the paused main looper is advanced in fixed steps to stand in for
 * playback. One test plays two videos and an image to the end while checking the seek bar and the
 * current item, then seeks; the other checks that an unplayable file raises a toast and a given
 * run of play states.
 */
package com.lanvolia.videoeditor.videocreator.module.videos.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import app.merge.render.timeline.MergeRenderer;

@RunWith(RobolectricTestRunner.class)
public class MergeVideoAndImageActivityTest {

    /**
     * Resolves a file under the /merge/ classpath folder to an absolute path.
     */
    public static String media(String name) {
        return new File(MergeVideoAndImageActivityTest.class.getResource("/merge/" + name).getFile()).getAbsolutePath();
    }

    /** Registers a video's length with the shadowed player and metadata retriever. */
    public static String video(String name, int durationMs) {
        String path = media(name);
        // The player and retriever shadows keep separate tables, so the same length goes into
        // both.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        return path;
    }

    private static MergeVideoAndImageActivity open(String... paths) {
        // start only records an intent on the host; Robolectric hands it back as the next started
        // activity, which is then built and taken through setup.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        MergeVideoAndImageActivity.start(home, Arrays.asList(paths));
        return Robolectric.buildActivity(MergeVideoAndImageActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    public static void play(long ms) {
        // Runs every main-looper task that falls due within the given span of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsTwoVideosAndAnImageThroughAndSeeksOnTheTimeline() {
        // The still image shows for 3000 ms, so the timeline is 3000 + 2000 + 3000 = 8000 ms, the
        // seek bar maximum.
        MergeVideoAndImageActivity screen = open(video("clip_3s.mp4", 3000), video("clip_2s.mp4", 2000), media("still.png"));
        MergeRenderer renderer = screen.renderer;
        // A one-element array so the listener lambda can count completions.
        int[] completed = new int[1];
        renderer.setCompletedListener(() -> completed[0]++);
        assertEquals(Arrays.asList(3000, 2000, 3000), renderer.getItemDurations());
        assertEquals(8000, screen.seekBar.getMax());
        assertEquals(View.GONE, MergeVideoAndImageActivity.getPreparingView(screen).getVisibility());

        // Sampled every 50 ms; the 50 ms ticks move the seek bar, so it trails by less than a tick.
        String order = "";
        // t is the simulated time elapsed; the loop stops once the completion listener has fired.
        for (int t = 50; completed[0] == 0; t += 50) {
            play(50);
            int item = renderer.items.indexOf(renderer.currentItem);
            // Adds an index only when the item changes, so "0120" means three items then a return
            // to the first.
            if (!order.endsWith("" + item)) {
                order += item;
            }
            int progress = screen.seekBar.getProgress();
            // Before completion progress lies in (t - 50, t], e.g. t = 3050 gives 3001..3050;
            // after completion it is back at 0.
            assertTrue(t + " " + progress, completed[0] == 1 ? progress == 0 : t - progress >= 0 && t - progress < 50);
            // Progress below 3000 is the first video, 3000 to 4999 the second, and the rest the
            // image.
            assertEquals(t + " " + progress, progress < 3000 ? 0 : progress < 5000 ? 1 : 2, item);
        }
        assertEquals("0120", order);
        assertEquals(0, renderer.getProgress());
        assertEquals(1, completed[0]);
        assertEquals(1, renderer.playState);

        // 3500 is 500 ms into the second video (3500 - 3000).
        renderer.seekToProgress(3500);
        assertSame(renderer.items.get(1), renderer.currentItem);
        assertEquals(500, renderer.seekPosition);
        assertEquals(3500, screen.seekBar.getProgress());
        assertEquals(View.VISIBLE, MergeVideoAndImageActivity.getPreparingView(screen).getVisibility());
        renderer.start();
        play(1000);
        assertEquals(View.GONE, MergeVideoAndImageActivity.getPreparingView(screen).getVisibility());
        // The next video is prepared first (a shadow event hop), so it trails by less than a tick.
        assertEquals(4500, renderer.getProgress(), 49);

        // A target past the 8000 ms end leaves the play state at 0.
        renderer.seekToProgress(8001);
        assertEquals(0, renderer.playState);
        renderer.selectItemById(42);
        assertSame(renderer.items.get(0), renderer.currentItem);
    }

    @Test
    public void aFileThatCannotBePlayedIsReportedAndSkipped() {
        // Lays the unplayable path beside the image, so it exists in the same folder.
        String broken = media("still.png").replace("still.png", "broken.mp4");
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("not a video"));
        MergeVideoAndImageActivity screen = open(media("still.png"), broken);
        List<Integer> states = new ArrayList<>();
        // Records every play state the renderer reports, in order.
        screen.renderer.playStateListeners.add(states::add);

        // 3500 ms covers the image's 3000 ms and the attempt to open the broken file.
        play(3500);
        assertEquals("This file cannot be played", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(1, 0, 2, 1), states);
        assertSame(screen.renderer.items.get(0), screen.renderer.currentItem);
    }
}
