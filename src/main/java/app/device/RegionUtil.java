/*
 * Reads the three-digit mobile country code from the SIM operator, or from the network operator
 * when the SIM gives none, and tests it against fixed codes and ranges.
 */
package app.device;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * The device's mobile country code (SIM first, then network) and the regions decided on it.
 */
public class RegionUtil {

    public static String getMcc(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) {
            return "";
        }
        String operator = telephony.getSimOperator();
        if (TextUtils.isEmpty(operator)) {
            operator = telephony.getNetworkOperator();
        }
        // Operators shorter than three characters give an empty string, which no region test
        // matches.
        return operator == null || operator.length() < 3 ? "" : operator.substring(0, 3);
    }

    public static boolean isValidMcc(String mcc) {
        return mcc != null && mcc.matches("\\d{3}");
    }

    /** Mainland China (460, 461). */
    public static boolean isFirstChannelRegion(Context context) {
        String mcc = getMcc(context);
        return mcc.equals("460") || mcc.equals("461");
    }

    /** United States (310-316). */
    public static boolean isSixthChannelRegion(Context context) {
        String mcc = getMcc(context);
        // String order equals numeric order here only because isValidMcc requires exactly three
        // digits, so "312" lies in range and "317" does not.
        return isValidMcc(mcc) && mcc.compareTo("310") >= 0 && mcc.compareTo("316") <= 0;
    }
}
