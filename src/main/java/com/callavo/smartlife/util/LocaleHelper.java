package com.callavo.smartlife.util;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * Helper class for locale-related operations with caching.
 */
public class LocaleHelper {

    /**
     * Filled on the first call and never cleared, so later calls return that first locale even
     * after a configuration change.
     */
    private static Locale cachedLocale;

    /**
     * Get the current locale, using getLocales() for API 24+ and falling back
     * to the deprecated locale field for older versions.
     * The result is cached.
     *
     * @param context The context to get configuration from
     * @return The current locale
     */
    @SuppressWarnings("deprecation")
    public static Locale getLocale(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (cachedLocale == null) {
                // The first entry of the locale list is the user's primary locale.
                cachedLocale = context.getResources().getConfiguration().getLocales().get(0);
            }
        } else {
            if (cachedLocale == null) {
                cachedLocale = context.getResources().getConfiguration().locale;
            }
        }
        return cachedLocale;
    }
}
