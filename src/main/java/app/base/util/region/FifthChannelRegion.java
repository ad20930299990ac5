/*
 * Pairs the Philippines with its mobile country code for region lookups.
 */
package app.base.util.region;

/** Philippines. */
public enum FifthChannelRegion {
    PHILIPPINES("515");

    public final String mcc;

    FifthChannelRegion(String mcc) {
        this.mcc = mcc;
    }
}
