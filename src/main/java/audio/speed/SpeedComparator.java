/*
 * Orders SpeedConfig items by the value BitmapUtils.rangeStart gives for their ranges, clamping
 * the long difference to -1, 0 or 1 before the int cast.
 */
package audio.speed;

import support.util.BitmapUtils;

import java.util.Comparator;

public class SpeedComparator implements Comparator<SpeedConfig> {

    @Override
    public int compare(SpeedConfig c1, SpeedConfig c2) {
        return (int) Math.max(Math.min(BitmapUtils.rangeStart(c1.range) - BitmapUtils.rangeStart(c2.range), 1), -1);
    }

    public SpeedComparator(SpeedHelper helper) {}
}
