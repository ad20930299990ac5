/*
 * Holds a filter type code plus a start time (default 0) and an end time (default -1).
 */
package app.video.encode;

public class FilterState {
    public long endTime = -1;
    public long startTime = 0;
    public int type;

    public FilterState(int type) {
        this.type = type;
    }
}
