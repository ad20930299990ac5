/*
 * Pairs Russia with its mobile country code for region lookups.
 */
package app.base.util.region;

/** Russia. */
public enum EighthChannelRegion {
    RUSSIA("250");

    public final String mcc;

    EighthChannelRegion(String mcc) {
        this.mcc = mcc;
    }
}
