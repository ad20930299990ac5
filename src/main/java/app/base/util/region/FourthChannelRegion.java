/*
 * Pairs Brazil with its mobile country code for region lookups.
 */
package app.base.util.region;

/** Brazil. */
public enum FourthChannelRegion {
    BRAZIL("724");

    public final String mcc;

    FourthChannelRegion(String mcc) {
        this.mcc = mcc;
    }
}
