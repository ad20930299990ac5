/*
 * Pairs a range of two Long values with a speed factor. toString appends them to the builder
 * StatsReporter.newBuilder returns, in the form rangeUs:<first~second> speed:x.
 */
package audio.speed;

import android.util.Pair;

import app.stats.StatsReporter;

public class SpeedConfig {
    public float speed;
    public Pair<Long, Long> range;

    public SpeedConfig(Pair<Long, Long> range, float speed) {
        this.range = range;
        this.speed = speed;
    }


    @Override
    public String toString() {
        String rangeText;
        StringBuilder stringBuilder = StatsReporter.newBuilder("SpeedConfig rangeUs:<");
        if (this.range != null) {
            rangeText = String.valueOf(this.range.first) + "~" + String.valueOf(this.range.second);
        } else {
            // A null range makes the builder append the text null.
            rangeText = null;
        }
        stringBuilder.append(rangeText);
        stringBuilder.append("> speed:");
        stringBuilder.append(this.speed);
        return stringBuilder.toString();
    }
}
