/*
 * Pairs Indonesia with its mobile country code for region lookups.
 */
package app.base.util.region;

/** Indonesia. */
public enum NinthChannelRegion {
    INDONESIA("510");

    public final String mcc;

    NinthChannelRegion(String mcc) {
        this.mcc = mcc;
    }
}
