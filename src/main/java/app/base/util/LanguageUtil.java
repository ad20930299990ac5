package app.base.util;

import android.content.Context;

import java.util.Locale;

public class LanguageUtil {

    /** The app language's own name; Chinese in Taiwan, Hong Kong, Macau or Hant script is "繁體中文". */
    public static String getLanguageName(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        if ("zh".equals(locale.getLanguage()) && ("Hant".equals(locale.getScript())
                || "TW".equals(locale.getCountry()) || "HK".equals(locale.getCountry()) || "MO".equals(locale.getCountry()))) {
            return "\u7e41\u9ad4\u4e2d\u6587";
        }
        return locale.getDisplayLanguage(locale);
    }
}
