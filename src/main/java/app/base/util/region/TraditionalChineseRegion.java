/*
 * Lists Taiwan, Hong Kong and Macau, each with its own mobile country code.
 */
package app.base.util.region;

/** Taiwan, Hong Kong, Macau. */
public enum TraditionalChineseRegion {
    TAIWAN("466"),
    HONG_KONG("454"),
    MACAU("455");

    public final String mcc;

    TraditionalChineseRegion(String mcc) {
        this.mcc = mcc;
    }
}
