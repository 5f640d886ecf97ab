/*
 * Each static getter looks up the AppCache singleton through the application context on every call
 * and returns one of its values as it is. The exception is getSettings, which never returns null.
 */
package app.cache;

import com.velnevio.ringmd.application.RingApplication;
import com.velnevio.ringmd.datamodel.model.ApiInformation;

/**
 * Static access to the app-wide preferences held by AppCache and the server settings, for screens
 * that have no cache at hand.
 */
public final class UnitPreferences {

    private static AppCache cache() {
        return AppCache.getInstance(RingApplication.Companion.getAppContext());
    }

    public static String getLanguage() {
        return cache().getLanguage2();
    }

    public static String[] getLanguageCodes() {
        return cache().getSupportedLanguageCodes();
    }

    public static String[] getLanguageNames() {
        return cache().getSupportedLanguages();
    }

    /**
     * Null until the intro has been finished once.
     */
    public static String getTutorialMarker() {
        return cache().getCustom("tutorial", "marker");
    }

    /**
     * The country code looked up from the device's IP address.
     */
    public static String getDefaultCountryCode() {
        return cache().getLocation();
    }

    /**
     * The server settings, or their defaults while none have been loaded.
     */
    public static ApiInformation getSettings() {
        ApiInformation information = cache().getApiInformation();
        // A new ApiInformation is made on each call while none is loaded, so changes made to it
        // are not kept.
        return information != null ? information : new ApiInformation();
    }
}
