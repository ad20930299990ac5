/*
 * Lists India under both of its mobile country codes, 404 and 405.
 */
package app.base.util.region;

/** India. */
public enum ThirdChannelRegion {
    INDIA("404"),
    INDIA_2("405");

    public final String mcc;

    ThirdChannelRegion(String mcc) {
        this.mcc = mcc;
    }
}
