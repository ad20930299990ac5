/*
 * Builds strings and two-entry bundles, hides one view before looking up another, and routes
 * events: onEvent packs two string pairs with bundleOf and hands them to AppUtils.logEvent, which
 * writes them to the log rather than sending them anywhere.
 */
package app.stats;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import app.util.AppUtils;
import app.util.Logger;

/**
 * Small static helpers for log texts, paths and analytics events.
 */
public class StatsReporter {

    public static StringBuilder newBuilder(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder newLabeledBuilder(String label, long value, String suffix) {
        return new StringBuilder(label).append(value).append(suffix);
    }

    public static String join(String a, String b) {
        return a + b;
    }

    public static View findView(View root, int hideId, int visibility, int returnId) {
        // The view to hide must exist under root, since findViewById returns null otherwise and
        // this call then throws.
        root.findViewById(hideId).setVisibility(visibility);
        return root.findViewById(returnId);
    }

    public static Bundle bundleOf(String k1, String v1, String k2, String v2) {
        Bundle bundle = new Bundle();
        bundle.putString(k1, v1);
        bundle.putString(k2, v2);
        return bundle;
    }

    /** Logs label + value under tag; true when check is empty. */
    public static boolean logAndCheckEmpty(String label, String value, String tag, String check) {
        Logger.debug(tag, label + value);
        // The result tests check, not the logged value; TextUtils.isEmpty is true for both null
        // and zero length.
        return TextUtils.isEmpty(check);
    }

    public static void onEvent(String k1, String v1, String k2, String v2, String event) {
        AppUtils.logEvent(event, bundleOf(k1, v1, k2, v2));
    }
}
