/*
 * Pairs Malaysia with its mobile country code for region lookups.
 */
package app.base.util.region;

/** Malaysia. */
public enum SeventhChannelRegion {
    MALAYSIA("502");

    public final String mcc;

    SeventhChannelRegion(String mcc) {
        this.mcc = mcc;
    }
}
