/*
 * Checks SpeedHelper's speed lookup and played-length sums over sorted SpeedConfig ranges, its
 * fallbacks for null, empty and open-ended configs, and the running total kept by advanceTo. Times
 * are in microseconds, and a span's played length is its length divided by the speed in force.
 */
package audio.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeedHelperTest {

    private static SpeedConfig config(long startUs, long endUs, float speed) {
        return new SpeedConfig(new Pair<>(startUs, endUs), speed);
    }

    @Test
    public void rangesAreSortedAndTheirPlayedLengthAddsUp() {
        // Given out of order, the configs come back sorted by range start; 7 s lies in no range
        // and plays at speed 1.
        SpeedHelper helper = new SpeedHelper(Arrays.asList(config(8_000_000L, 9_000_000L, 0.5f),
                config(2_000_000L, 6_000_000L, 2f)));
        assertEquals(2_000_000L, (long) helper.configs.get(0).range.first);
        assertEquals(2f, helper.speedAt(3_000_000L), 0f);
        assertEquals(1f, helper.speedAt(7_000_000L), 0f);
        // 2 + 4/2 + 2 + 1/0.5 + 1
        assertEquals(9_000_000L, helper.getSpeedDuration(0, 10_000_000L));
        // The whole 10 s span shrinks only to 9 s and is not a significant speed-up; the 2..6 s
        // span at 2x is.
        assertFalse(helper.isSignificantSpeedUp(0, 10_000_000L));
        assertTrue(helper.isSignificantSpeedUp(2_000_000L, 6_000_000L));
    }

    @Test
    public void noConfigsMeansSpeedOneAndAnEmptySpanMeansNothing() {
        SpeedHelper none = new SpeedHelper(null);
        assertEquals(1f, none.speedAt(5L), 0f);
        assertEquals(10L, none.getSpeedDuration(0, 10L));
        SpeedHelper empty = new SpeedHelper(Collections.emptyList());
        assertEquals(1f, empty.speedAt(5L), 0f);
        SpeedHelper helper = new SpeedHelper(Collections.singletonList(config(0, 10L, 2f)));
        assertEquals(0, helper.getSpeedDuration(10L, 10L));
        assertFalse(helper.isSignificantSpeedUp(10L, 0));
    }

    @Test
    public void aConfigWithNoRangeCoversTheRestAndPrintsNull() {
        SpeedConfig open = new SpeedConfig(null, 2f);
        // The open config sorts after the 0..2 s one, so 0..4 s plays 2 s at speed 1 plus 2 s at
        // speed 2, 3 s in all.
        SpeedHelper helper = new SpeedHelper(Arrays.asList(open, config(0, 2_000_000L, 1f)));
        assertEquals(1f, helper.configs.get(0).speed, 0f);
        assertEquals(2_000_000L + 1_000_000L, helper.getSpeedDuration(0, 4_000_000L));
        assertEquals("SpeedConfig rangeUs:<null> speed:2.0", open.toString());
        assertEquals("SpeedConfig rangeUs:<0~2000000> speed:1.0", helper.configs.get(0).toString());
    }

    @Test
    public void advanceToKeepsExactTimeOverAnHour() {
        SpeedHelper helper = new SpeedHelper(null);
        long position = 0;
        // 108002 steps of 33333 us end at 3600030666, and totalTimeUs matches that exactly, with
        // no rounding drift.
        while (position < 3_600_000_000L) {
            position += 33_333L;
            helper.advanceTo(position);
        }
        assertEquals(position, helper.totalTimeUs);
        // Stepping back 1 s still adds 1 s to the total.
        helper.advanceTo(position - 1_000_000L);
        assertEquals(position + 1_000_000L, helper.totalTimeUs);
    }
}
