/*
 * Receives the AppsFlyer SDK's attribution callbacks for installs and app opens, and their
 * failures, and only writes each one to the log under the "afm" tag; no state is kept.
 */
package core.tracking;

import com.appsflyer.AppsFlyerConversionListener;

import app.util.Logger;

import java.util.Map;

/**
 * AppsFlyer's attribution results; nothing in the app reads them, so they are logged.
 */
public class AppsFlyerListener implements AppsFlyerConversionListener {

    @Override
    public void onInstallConversionDataLoaded(Map<String, String> data) {
        Logger.log("afm", "conversion data: " + data);
    }

    /**
     * Failures arrive as the SDK's error message string, which is logged unchanged.
     */
    @Override
    public void onInstallConversionFailure(String error) {
        Logger.log("afm", "conversion failure: " + error);
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> data) {
        Logger.log("afm", "app open attribution: " + data);
    }

    @Override
    public void onAttributionFailure(String error) {
        Logger.log("afm", "attribution failure: " + error);
    }
}
