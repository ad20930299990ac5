/*
 * Maps source time spans to playback lengths under per-range speed factors. The constructor sorts
 * a copy of the configs by range start. speedAt picks the first containing range, getSpeedDuration
 * walks the sorted ranges to convert a span into its sped-up length, and advanceTo keeps a running
 * total between calls. Time outside every range plays at 1x.
 */
package audio.speed;

import support.util.BitmapUtils;

import app.stats.StatsReporter;
import app.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SpeedHelper {
    public long lastPositionUs;
    public long totalTimeUs;

    public final List<SpeedConfig> configs;

    /**
     * A null or empty list leaves configs null, which the query methods treat as speed 1
     * everywhere.
     */
    public SpeedHelper(List<SpeedConfig> speeds) {
        if (speeds == null || speeds.isEmpty()) {
            this.configs = null;
            return;
        }
        this.configs = new ArrayList<>(speeds.size());
        this.configs.addAll(speeds);
        Collections.sort(this.configs, new SpeedComparator(this));
    }

    public float speedAt(long timeUs) {
        if (this.configs == null) {
            return 1.0f;
        }
        for (SpeedConfig config : this.configs) {
            if (BitmapUtils.inRange(timeUs, config.range)) {
                return config.speed;
            }
        }
        return 1.0f;
    }

    /**
     * Walks the sorted configs from startUs, dividing time inside each range by its speed and
     * counting gaps at 1x. For example, span 0 to 10_000_000 with range 2_000_000~4_000_000 at
     * speed 2, with 0 outside that range, gives 2_000_000 + 1_000_000 + 6_000_000 = 9_000_000.
     */
    public long getSpeedDuration(long startUs, long endUs) {
        if (startUs >= endUs) {
            return 0;
        }
        if (this.configs == null || this.configs.isEmpty()) {
            return endUs - startUs;
        }

        long currentUs = startUs;
        long speedUs = 0;

        for (SpeedConfig config : this.configs) {
            if (config.range == null) {
                speedUs += (long) ((endUs - currentUs) / config.speed);
                currentUs = endUs;
                break;
            }
            long rangeEndUs = Math.min(config.range.second, endUs);

            if (BitmapUtils.inRange(currentUs, config.range)) {
                speedUs += (long) ((rangeEndUs - currentUs) / config.speed);
                currentUs = rangeEndUs;
            } else if (config.range.first >= currentUs && config.range.first < endUs) {
                speedUs += config.range.first - currentUs;
                speedUs += (long) ((rangeEndUs - config.range.first) / config.speed);
                currentUs = rangeEndUs;
            } else if (config.range.first >= endUs) {
                speedUs += endUs - currentUs;
                currentUs = rangeEndUs;
            }

            if (rangeEndUs >= endUs) {
                break;
            }
        }

        if (currentUs < endUs) {
            speedUs += endUs - currentUs;
        }

        return speedUs;
    }

    /**
     * Adds the distance from the previous position, in either direction, scaled by the speed at
     * the new position: going from 0 to 1_000_000 at speed 2 adds 500_000.
     */
    public long advanceTo(long positionUs) {
        float speed = speedAt(positionUs);
        this.totalTimeUs += (long) (Math.abs(positionUs - this.lastPositionUs) / speed);
        this.lastPositionUs = positionUs;
        return this.totalTimeUs;
    }

    public boolean isSignificantSpeedUp(long startUs, long endUs) {
        boolean significant = false;
        if (startUs >= endUs) {
            return false;
        }
        long oriDur = endUs - startUs;
        long speedDur = getSpeedDuration(startUs, endUs);
        Logger.log("SpeedHelper", StatsReporter.newLabeledBuilder("oriDur:", oriDur, " speedDur:").append(speedDur).toString());
        // Integer threshold: a 10_000_000 span counts only if it shrinks below 6_666_666.
        if (speedDur < (2 * oriDur) / 3) {
            significant = true;
        }
        return significant;
    }
}
