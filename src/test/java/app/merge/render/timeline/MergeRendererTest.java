/*
 * Tests MergeRenderer on a MergeMediaPlayer under Robolectric. The first test plays a clip that
 * has a range cut out and a clip trimmed to a kept range, and checks that playback skips the cut,
 * maps overall progress to a position within an item, and signals completion. The second test
 * checks which named renders each render mode enables. Clips are made with the statically imported
 * video helper, and time is advanced with play.
 */
package app.merge.render.timeline;

import static com.lanvolia.videoeditor.videocreator.module.videos.merge.MergeVideoAndImageActivityTest.play;
import static com.lanvolia.videoeditor.videocreator.module.videos.merge.MergeVideoAndImageActivityTest.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.merge.render.timeline.model.MergeItem;

import com.lanvolia.videoeditor.videocreator.module.videos.merge.player.ui.MergeMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MergeRendererTest {

    private static MergeRenderer renderer() {
        return new MergeRenderer(new MergeMediaPlayer(RuntimeEnvironment.getApplication()));
    }

    private static MergeItem trimmed(String path, int type, long start, long end) {
        // Both items are 3000 ms videos. In the test, trim type 2 removes the range from start to
        // end, and type 0 keeps only that range.
        MergeItem item = new MergeItem(MergeItem.TYPE_VIDEO, start, path, 3000);
        item.trim.type = type;
        item.trim.start = start;
        item.trim.end = end;
        return item;
    }

    @Test
    public void aCutOutRangeIsJumpedOverAndAKeptRangeStartsAtItsStart() {
        MergeRenderer renderer = renderer();
        String path = video("clip_3s.mp4", 3000);
        MergeItem cut = trimmed(path, 2, 1000, 2000);
        MergeItem kept = trimmed(path, 0, 500, 1500);
        renderer.items.add(cut);
        renderer.items.add(kept);
        // The cut clip keeps 3000 - 1000 = 2000 ms and the kept clip plays 1500 - 500 = 1000 ms,
        // which sums to 3000.
        assertEquals(3000, renderer.getTotalDuration());
        boolean[] completed = new boolean[1];
        renderer.setCompletedListener(() -> completed[0] = true);

        renderer.selectItem(cut, 0, false);
        renderer.start();
        int elapsed = 0;
        while (renderer.currentItem == cut) {
            play(50);
            elapsed += 50;
            // A 50 ms margin past the cut's start allows for one tick of playback before the jump.
            assertFalse("in the cut: " + renderer.seekPosition, renderer.seekPosition > 1050 && renderer.seekPosition < 2000);
        }
        // 1 s before the cut and 1 s after it, give or take a tick and the shadow's event hops.
        assertTrue("" + elapsed, elapsed >= 2000 && elapsed <= 2150);

        renderer.seekToProgress(2200);
        assertEquals(kept, renderer.currentItem);
        // The first clip accounts for 2000 ms, so progress 2200 is 200 ms into the kept range.
        // That range starts at 500, which gives position 700.
        assertEquals(700, renderer.seekPosition);
        assertEquals(2200, renderer.getProgress());
        renderer.start();
        play(1000);
        assertTrue(completed[0]);
        // Only 800 ms of the kept range remain, so 1000 ms of play reaches the end, fires the
        // listener and returns to the first item.
        assertEquals(cut, renderer.currentItem);
    }

    private static Set<String> enabled(MergeRenderer renderer) {
        // A TreeSet sorts the keys, so the toString comparisons below do not depend on map order.
        Set<String> keys = new TreeSet<>();
        renderer.renders.forEach((key, render) -> {
            if (render.enabled) {
                keys.add(key);
            }
        });
        return keys;
    }

    @Test
    public void renderModesSwitchTheRegisteredRenders() {
        MergeRenderer renderer = renderer();
        // With no mode set, all 14 registered renders are enabled.
        assertEquals(14, enabled(renderer).size());
        renderer.setRenderMode(3);
        assertEquals("[RotationRender, SpeedRender, VideoAudioRender]", enabled(renderer).toString());
        renderer.setRenderMode(10);
        String mode10 = "[BackgroundRender, CropRender, DisplayAreaRender, Filter, RotationRender, VideoAudioRender]";
        assertEquals(mode10, enabled(renderer).toString());
        renderer.setRenderMode(42);
        assertEquals(42, renderer.renderMode);
        // An unknown mode is stored, but the previous mode's renders stay as they were.
        assertEquals(mode10, enabled(renderer).toString());
        renderer.setRenderEnabled("Frame", true);
        // A single render can be switched on outside the current mode.
        assertTrue(renderer.renders.get("Frame").enabled);
    }
}
