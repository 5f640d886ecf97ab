/*
 * Keeps the app's process-wide cache in one lazily created singleton with three stores behind it:
 * two private SharedPreferences files, a CacheDatabase, and in-memory LruCaches plus lazily loaded
 * fields. Small values are read from a field first and otherwise from preferences, then kept in
 * the field. Each database call sits between acquire and release, which count open sessions so
 * deferClose can close the database only once that count is zero. Save methods stamp the current
 * time under a numeric cache code, and isCacheExpired checks that stamp against a lifetime for
 * each code so callers know when to reload. logout wipes the database and the main preferences,
 * then writes back the counter and, when loaded, the API information and firmware version.
 */
package app.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.LruCache;

import app.api.RequestFacade;
import app.ring.vital.ActivityRecord;
import app.ring.vital.StatusTime;
import app.util.Logger;

import com.google.gson.Gson;
import com.velnevio.ringmd.datamodel.model.ApiInformation;
import com.velnevio.ringmd.datamodel.model.ICD;
import com.velnevio.ringmd.datamodel.model.Medication;
import com.velnevio.ringmd.datamodel.model.Message;
import com.velnevio.ringmd.datamodel.model.PackageRequest;
import com.velnevio.ringmd.datamodel.model.Request;
import com.velnevio.ringmd.datamodel.model.RingNotification;
import com.velnevio.ringmd.datamodel.model.SearchOption;
import com.velnevio.ringmd.datamodel.model.VideoCallCachedInfo;
import com.velnevio.ringmd.datamodel.model.doctor.Hospital;
import com.velnevio.ringmd.datamodel.model.doctor.MedicalSchool;
import com.velnevio.ringmd.datamodel.model.doctor.Speciality;
import com.velnevio.ringmd.datamodel.model.user.Country;
import com.velnevio.ringmd.datamodel.model.user.Currency;
import com.velnevio.ringmd.datamodel.model.user.Language;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.datamodel.model.wearable.FirmwareVersion;
import com.velnevio.ringmd.evideodoc.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AppCache {

    /**
     * Guards creation of the single instance in getInstance.
     */
    private final static Object instanceLock = new Object();
    private static AppCache instance;

    /**
     * Shared Gson from RequestFacade, so stored JSON uses the same settings as network parsing.
     */
    private Gson gson;

    /**
     * LruCache zum Speichern der gecachten User
     */
    private LruCache<Long, User> userCache;

    /**
     * Gecachte Daten
     */
    private User currentUser;
    /**
     * Loaded from the countries asset on first use; clearMemoryCaches resets it to null so the
     * next getCountries reads the asset again.
     */
    private List<Country> countries;
    private FirmwareVersion firmwareVersion;
    /**
     * Uses LruCache's default size of 1 per entry, so it holds at most 500 ICD entries; searchIcds
     * scans only what is in memory here.
     */
    private final LruCache<Long, ICD> icdCache;
    /**
     * Holds at most 500 medicines (one size unit each) and is filled only through cacheMedicines.
     */
    private final LruCache<Long, Medication.Medicine> medicineCache;
    /**
     * Mirrors the current user's auth token; saveUser and getCurrentUser set it, and logout clears
     * it.
     */
    private String authToken;
    /**
     * Loaded lazily by getLocation; setLocation writes it and stamps cache code 34.
     */
    private String location;
    private String language;
    private ApiInformation apiInformation;

    private Context context;

    /**
     * Static lock shared by acquire, release and deferClose so openSessions and closePending
     * always change together.
     */
    private static final Object sessionLock = new Object();

    /**
     * Main preference file: user JSON, tokens, cache-code timestamps and custom values; logout
     * clears all of it.
     */
    private SharedPreferences prefs;

    /**
     * Shared preferences für den Login
     */
    private SharedPreferences cachePrefs;

    /**
     * Opened on demand by acquire and closed only by release once a close is pending and no
     * session is open.
     */
    private CacheDatabase database;

    /**
     * Number of callers between acquire and release(true); the database may only be closed while
     * it is zero.
     */
    private int openSessions = 0;

    /**
     * Set by deferClose; the release that brings openSessions to zero closes the database and
     * resets the flag.
     */
    private boolean closePending = false;

    /**
     * These three arrays are read once from string-array resources and kept for the life of the
     * process.
     */
    private String[] supportedLanguageCodes;
    private String[] supportedLanguages;
    private String[] ethnicGroups;

    /**
     * Sorts currencies by name using String.compareTo, so the order is case-sensitive; used only
     * by getCurrencies.
     */
    private static Comparator<Currency> currencyComparator = new Comparator<Currency>() {
        public int compare(Currency opt1, Currency opt2) {
            return opt1.getName().compareTo(opt2.getName());
        }
    };

    /**
     * Keeps only the application context so the singleton never holds an Activity.
     */
    private AppCache(Context context) {
        this.context = context.getApplicationContext();
        // sizeOf returns 1 per user, so the limit of 400 counts entries, not bytes.
        userCache = new LruCache<Long, User>(400) {
            @Override
            protected int sizeOf(Long key, User value) {
                return 1;
            }
        };
        icdCache = new LruCache<>(500);
        medicineCache = new LruCache<>(500);
        database = new CacheDatabase(context);
        prefs = context.getSharedPreferences("nndklsjd_kjhd", Context.MODE_PRIVATE);
        cachePrefs = context.getSharedPreferences("bk_able", Context.MODE_PRIVATE);

        gson = RequestFacade.getGson();
    }

    /**
     * Opens the database if a previous close shut it, then counts this caller as a session; each
     * call must be matched by release(true).
     */
    private void acquire() {
        synchronized (sessionLock) {
            if(!database.isOpen()) {
                database.open();
            }
            openSessions++;
        }
    }

    /**
     * Passing false leaves the count alone and only checks for a pending close, as deferClose
     * does. Example: two sessions open and deferClose called; the first release(true) leaves 1 and
     * nothing closes, the second leaves 0 and closes the database.
     */
    private void release(boolean releaseConnection) {
        synchronized (sessionLock) {
            if(releaseConnection) {
                openSessions--;
            }

            if(closePending && openSessions == 0) {
                if(database.isOpen()) {
                    database.close();
                }
                closePending = false;
            }
        }
    }

    /**
     * Only the first caller's context is used; later contexts are ignored once the instance
     * exists.
     */
    public static AppCache getInstance(final Context context) {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new AppCache(context);
            }
            return instance;
        }
    }

    /**
     * Loads the stored user first so the token also goes into the saved user JSON; saveUser then
     * stamps cache code 1 as well.
     */
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
        getCurrentUser();
        if (currentUser != null) {
            currentUser.setAuthToken(authToken);
            saveUser(currentUser);
        }
    }

    public void setDeviceToken(String deviceToken) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("nndklsjd_kjhdjsk", deviceToken);
        editor.apply();
    }

    public void setRegistrationId(String registrationId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("nndklsjd_kjhdjsl", registrationId);
        editor.apply();
    }

    public void setRefreshToken(String refreshToken) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("nndklsjd_kjhdjsf", refreshToken);
        editor.apply();
    }

    public void setLocation(String location) {
        this.location = location;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("nndklsjd_kjhdjsc", location);
        editor.putLong("nndklsjd_kjhdjsd_" + 34, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Writes to cachePrefs, which logout does not clear, so the last email or phone and role
     * survive a logout.
     */
    private void saveLoginInfo(String phoneOrEmail, String role) {
        SharedPreferences.Editor loginEditor = cachePrefs.edit();
        loginEditor.putString("nndklsjd_kjhdjsa", phoneOrEmail);
        loginEditor.putString("nndklsjd_kjhdjsb1", role);
        loginEditor.apply();
    }

    /**
     * Stored in cachePrefs, so the chosen language also survives logout.
     */
    public void setLanguage(String language) {
        this.language = language;
        SharedPreferences.Editor loginEditor = cachePrefs.edit();
        loginEditor.putString("nndklsjd_kjhdjsg", language);
        loginEditor.apply();
    }

    /**
     * When the field is empty, getCurrentUser fills it from the stored user; it stays null if no
     * user is stored.
     */
    public String getAuthToken() {
        if (authToken == null) {
            getCurrentUser();
        }
        return authToken;
    }

    public String getSavedEmail() {
        return cachePrefs.getString("nndklsjd_kjhdjsa", null);
    }

    public String getRefreshToken() {
        return prefs.getString("nndklsjd_kjhdjsf", null);
    }

    public String getDeviceToken() {
        return prefs.getString("nndklsjd_kjhdjsk", null);
    }

    /**
     * The default is kept in the field too, so once read, later calls skip preferences until
     * setLocation changes it.
     */
    public String getLocation() {
        if (location == null) {
            location = prefs.getString("nndklsjd_kjhdjsc", "");
        }
        return location;
    }

    /**
     * Resolves in order: field, stored choice, device language if it is one of the supported
     * codes, else English. Example: device language "fr" with no stored choice gives "fr" only if
     * the supported codes contain "fr", otherwise "en". The result is kept in memory but not
     * written back to preferences.
     */
    public String getLanguage2() {
        if (language == null) {
            language = cachePrefs.getString("nndklsjd_kjhdjsg", null);
            if(language == null) {
                String deviceLanguage = Locale.getDefault().getLanguage();
                String[] codes = getSupportedLanguageCodes();
                for(String code : codes) {
                    if(code.equals(deviceLanguage)) {
                        language = code;
                        break;
                    }
                }

                if(language == null) {
                    language = Locale.ENGLISH.getLanguage();
                }
            }
        }
        return language;
    }

    public String getRegistrationId() {
        return prefs.getString("nndklsjd_kjhdjsl", null);
    }

    /**
     * Picks the class from the role saveUser stored next to the JSON: "doctor" or "practitioner"
     * gives a Provider, any other role or none gives a Patient.
     */
    public User getCurrentUser() {
        if (currentUser == null) {
            String cachedUser = prefs.getString("nndklsjd_kjhdjsb", null);
            if (cachedUser != null) {
                String role = prefs.getString("nndklsjd_kjhdjsb1", null);
                if ("doctor".equals(role) || "practitioner".equals(role)) {
                    currentUser = gson.fromJson(cachedUser, Provider.class);
                } else {
                    currentUser = gson.fromJson(cachedUser, Patient.class);
                }
                authToken = currentUser.getAuthToken();
            }
        }
        return currentUser;
    }

    public User getCachedUser(long userId) {
        return userCache.get(userId);
    }

    public void deleteBetween(long id, long endDate) {
        acquire();
        database.setProviderFavorite(id, endDate);
        release(true);
    }

    public void updateField(long id, String description) {
        acquire();
        database.deleteNotificationsByObject(id, description);
        release(true);
    }

    public void removeById(long id) {
        acquire();
        database.deleteNotification(id);
        release(true);
    }

    /**
     * Falls back to 0 when nothing is stored or the stored value is not an int.
     */
    public int getCounter() {
        int counter = 0;
        try {
            counter = prefs.getInt("nndklsjd_kjhdjsh", 0);
        } catch (ClassCastException ex) {
            // Stored value is not an int; fall back to 0
        }
        return counter;
    }

    public String getMonthlyRevenue() {
        return prefs.getString("pref_key_monthly_revenue", "");
    }

    /**
     * Lazily read from preferences; stays null when saveFirmwareVersion has never run since the
     * last logout.
     */
    public FirmwareVersion getFirmwareVersion() {
        if(firmwareVersion == null) {
            String fv = prefs.getString("nndklsjd_kjhdjsj", null);
            if(fv != null) {
                firmwareVersion = gson.fromJson(fv, FirmwareVersion.class);
            }
        }
        return firmwareVersion;
    }

    public ApiInformation getApiInformation() {
        if(apiInformation == null) {
            String ai = prefs.getString("nndklsjd_kjhdjse", null);
            if(ai != null) {
                apiInformation = gson.fromJson(ai, ApiInformation.class);
            }
        }
        return apiInformation;
    }

    /**
     * Uses commit rather than apply so the value is written before the method returns; logout
     * relies on this right after its synchronous clear.
     */
    @SuppressLint("ApplySharedPref")
    public void setCounter(int counter) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("nndklsjd_kjhdjsh", counter);
        editor.commit();
    }

    public void setMonthlyRevenue(String monthlyRevenue) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_key_monthly_revenue", monthlyRevenue);
        editor.apply();
    }

    public String getNotificationsJson() {
        // When nothing is stored, returns a JSON object with empty notifications and conversations
        // arrays.
        return prefs.getString("nndklsjd_kjhdjsi", "{\"notifications\":[],\"conversations\":[]}");
    }

    /**
     * Synchronized on the instance, so it shares a monitor with cacheMessage and updateMessage; it
     * stamps cache code 12 (30-minute lifetime).
     */
    public synchronized void setNotificationsJson(String json) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("nndklsjd_kjhdjsi", json);
        editor.putLong("nndklsjd_kjhdjsd_" + 12, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Database-only wipe, unlike logout, which also clears the main preferences.
     */
    public void clearAll() {
        acquire();
        database.clearAllTables();
        release(true);
        // Clears the database and trims the cached files; preferences and in-memory caches stay.
        CacheDirs.trimCaches(context);
    }

    /**
     * Order matters: values to keep are read into memory first, because the preference clear below
     * removes their stored copies.
     */
    @SuppressLint("ApplySharedPref")
    public void logout() {

        if(countries == null) {
            getCountries();
        }

        if(apiInformation == null) {
            // Pulls the stored API information into the field so it can be written back after the
            // clear.
            getApiInformation();
        }

        // Read before the clear so the counter can be restored right after it.
        int counter = getCounter();

        acquire();
        database.clearAllTables();
        release(true);

        // Asks for the database to close; if no other session is open it closes now, otherwise the
        // last release(true) closes it.
        deferClose();

        prefs.edit()
                .clear()
                .commit();

        // setCounter commits, so the counter is back on disk before logout continues.
        setCounter(counter);

        if(apiInformation != null) {
            saveApiInformation(apiInformation);
        }

        // Only restored if it was already in memory; getFirmwareVersion is not called here, so a
        // value that was only on disk is lost.
        if(firmwareVersion != null) {
            saveFirmwareVersion(firmwareVersion);
        }

        authToken = null;
        currentUser = null;

        clearMemoryCaches();
    }

    /**
     * Holds sessionLock across both steps so no acquire can slip between setting the flag and the
     * close check.
     */
    public void deferClose() {
        synchronized (sessionLock) {
            closePending = true;
            release(false);
        }
    }

    public void flushDatabase() {
        acquire();
        database.trimCache();
        release(true);
    }

    public void clearEntries() {
        acquire();
        database.clearConsultationReports();
        release(true);
    }

    /**
     * Resets only memory; the database and preferences are untouched.
     */
    public void clearMemoryCaches() {
        countries = null;
        userCache.evictAll();
        icdCache.evictAll();
        medicineCache.evictAll();
    }

    public void deleteEntry(String name) {
        acquire();
        database.deletePackageRequests(name);
        release(true);
    }

    public void removeNamed(String type) {
        acquire();
        database.deleteAppointments(type);
        release(true);
    }

    public void removeItem(String id) {
        acquire();
        database.deleteFileCache(id);
        release(true);
    }

    public void removeEntries(String type) {
        acquire();
        database.deleteNotifications(type);
        release(true);
    }

    /**
     * Marks the cache time of the given code as expired.
     */
    public void invalidateCache(int type) {
        // Writing 1 instead of 0 still makes every lifetime check true, since now minus 1 exceeds
        // each lifetime. Codes 16, 34 and 39 are not in this list, so calling it with them (or any
        // other code) just applies an empty editor and changes nothing.
        SharedPreferences.Editor editor = prefs.edit();
        switch (type) {
            case 1:
            case 5:
            case 6:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 31:
            case 32:
            case 33:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
                editor.putLong("nndklsjd_kjhdjsd_" + type, 1);
                editor.apply();
                break;
            default:
                editor.apply();
                break;
        }

    }

    /**
     * Marks the data under the given code as changed on the server, so the next needsRefresh is
     * true; same as invalidateCache.
     */
    public void markRefreshed(int type) {
        invalidateCache(type);
    }

    /**
     * Same result as isCacheExpired; both names exist for callers.
     */
    public boolean needsRefresh(int type) {
        return isCacheExpired(type);
    }

    /**
     * Returns whether the data cached under the given code is older than its lifetime.
     */
    public boolean isCacheExpired(int type) {
        // A missing stamp reads as 0, so a code that was never saved counts as expired.
        long cacheTime = prefs.getLong("nndklsjd_kjhdjsd_" + type, 0L);
        switch (type) {
            case 1:
                // User: 5 days, or always while the profile is incomplete
                getCurrentUser();
                // Calls getCurrentUser first so a user stored in preferences is loaded before the
                // check.
                return currentUser == null || !currentUser.isFullProfile()
                        || System.currentTimeMillis() - cacheTime > 432000000L;
            case 5:
            case 6:
            case 13:
            case 14:
                // 1 hour
                return System.currentTimeMillis() - cacheTime > 3600000L;
            case 11:
            case 16:
                // 1 day
                return System.currentTimeMillis() - cacheTime > 86400000L;
            case 12:
                // 30 minutes
                return System.currentTimeMillis() - cacheTime > 1800000L;
            case 15:
            case 17:
            case 31:
            case 32:
            case 41:
            case 42:
            case 43:
            case 44:
                // 12 hours
                return System.currentTimeMillis() - cacheTime > 43200000L;
            case 33:
                // 30 minutes, or always while no API information is loaded
                return apiInformation == null || System.currentTimeMillis() - cacheTime > 1800000L;
            case 34:
                // 15 minutes
                return System.currentTimeMillis() - cacheTime > 900000L;
            case 39:
                // 2 hours
                return System.currentTimeMillis() - cacheTime > 7200000L;
            case 40:
                // 1 week
                return System.currentTimeMillis() - cacheTime > 604800000L;
            default:
                // Any code not listed here is always reported expired.
                return true;
        }
    }

    public String[] getSupportedLanguageCodes() {
        if(supportedLanguageCodes == null) {
            supportedLanguageCodes = context.getResources().getStringArray(R.array.supported_language_codes);
        }
        return supportedLanguageCodes;
    }

    public String[] getSupportedLanguages() {
        if(supportedLanguages == null) {
            supportedLanguages = context.getResources().getStringArray(R.array.supported_languages);
        }
        return supportedLanguages;
    }

    public String[] getEthnicGroups() {
        if(ethnicGroups == null) {
            ethnicGroups = context.getResources().getStringArray(R.array.ethnic_groups);
        }
        return ethnicGroups;
    }

    /**
     * On first use, reads the whole asset line by line without separators and parses it as a JSON
     * array of Country.
     */
    public List<Country> getCountries() {
        if (countries == null) {
            BufferedReader reader = null;
            try {
                InputStream inputStream = context.getAssets().open("countries.txt");

                reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

                StringBuilder builder = new StringBuilder(27594);

                String line;
                while((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                countries = gson.fromJson(builder.toString(), new com.google.gson.reflect.TypeToken<ArrayList<Country>>(){}.getType());
            } catch (final IOException ioException) {

            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // Do nothing
                    }
                }
            }
        }

        // Returns a copy so callers can change the list without changing the cached one.
        return new ArrayList<>(countries);
    }

    /**
     * Not cached: each call reads and parses the asset again, then sorts by name; an IOException
     * gives an empty list.
     */
    public List<Currency> getCurrencies() {
        BufferedReader reader = null;
        try {
            InputStream inputStream = context.getAssets().open("currencies.txt");

            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            StringBuilder builder = new StringBuilder(5316);

            String line;
            while((line = reader.readLine()) != null) {
                builder.append(line);
            }

            List<Currency> currencies = gson.fromJson(builder.toString(), new com.google.gson.reflect.TypeToken<ArrayList<Currency>>(){}.getType());
            Collections.sort(currencies, currencyComparator);
            return currencies;
        } catch (final IOException ioException) {

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }
        }

        return new ArrayList<>();
    }

    //-- Providers

    public void cacheUser(User user) {
        // Only Provider and Patient objects are kept; a plain User or null is ignored, since
        // instanceof is false for null.
        if (user instanceof Provider || user instanceof Patient) {
            userCache.put(user.getId(), user);
        }
    }

    /**
     * The try/finally makes sure the session is released even if the query throws.
     */
    public List<Provider> getProviders(int start, int limit, String search, String speciality, String hospital, int fromAge, int toAge, int[] languages, String gender) {
        acquire();
        try {
            return database.getProviders(start, limit, search, speciality, hospital, fromAge, toAge, languages, gender);
        } finally {
            release(true);
        }
    }

    public void saveProviders(List<Provider> providers, final int start, final int totalCount, final int limit) {
        acquire();
        database.saveProviders(providers, start, totalCount, limit);
        release(true);
    }

    /**
     * Copies the auth and JWT tokens from the current user when the new object lacks them, so
     * saving a user parsed without tokens keeps the login. It then stores the JSON with its role,
     * stamps cache code 1, and saves email (or the raw phone number when the email is empty) as
     * login info.
     */
    public void saveUser(User user) {
        if (currentUser != null) {
            if (currentUser.getAuthToken() != null && user.getAuthToken() == null) {
                user.setAuthToken(currentUser.getAuthToken());
            }
            if (currentUser.getJwtToken() != null && user.getJwtToken() == null) {
                user.setJwtToken(currentUser.getJwtToken());
            }
        }
        currentUser = user;
        authToken = currentUser.getAuthToken();
        String json = gson.toJson(user);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("nndklsjd_kjhdjsb", json);
        editor.putString("nndklsjd_kjhdjsb1", user.getRole());
        editor.putLong("nndklsjd_kjhdjsd_" + 1, System.currentTimeMillis());
        editor.apply();

        String identifier = user.getEmail();
        if(TextUtils.isEmpty(identifier)) {
            identifier = user.getPhoneRawNumber();
        }

        saveLoginInfo(identifier, user.getRole());
    }

    public void saveFirmwareVersion(FirmwareVersion firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
        String json = gson.toJson(firmwareVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("nndklsjd_kjhdjsj", json);
        editor.putLong("nndklsjd_kjhdjsd_" + 39, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Stamps code 33, which isCacheExpired treats as fresh for 30 minutes while the field is set.
     */
    public void saveApiInformation(ApiInformation apiInformation) {
        this.apiInformation = apiInformation;
        String json = gson.toJson(apiInformation);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("nndklsjd_kjhdjse", json);
        editor.putLong("nndklsjd_kjhdjsd_" + 33, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Clears the table before saving, so the stored hospitals are replaced, not merged; then
     * stamps code 5.
     */
    public void saveHospitals(List<Hospital> hospitals) {
        acquire();
        database.clearHospitals();
        database.saveHospitals(hospitals);
        release(true);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("nndklsjd_kjhdjsd_" + 5, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * The status picks the timestamp: "finished" stamps 43, "requested" stamps 44, anything else
     * stamps 42; a null status throws NullPointerException at the switch.
     */
    public void savePackageRequests(List<PackageRequest> packageRequests, String status) {
        acquire();
        database.savePackageRequests(packageRequests);
        release(true);
        int cacheCode;
        switch (status) {
            default:
                cacheCode = 42;
                break;
            case "finished":
                cacheCode = 43;
                break;
            case "requested":
                cacheCode = 44;
                break;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("nndklsjd_kjhdjsd_" + cacheCode, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * page is 1-based: page 3 with 20 items per page reads from offset 40.
     */
    public List<PackageRequest> getPackageRequests(final String requestStatus, final int page, final int itemsPerPage) {
        acquire();
        try {
            return database.getPackageRequests(requestStatus, (page - 1) * itemsPerPage, itemsPerPage);
        } finally {
            release(true);
        }
    }

    public PackageRequest getPackageRequest(long id) {
        acquire();
        PackageRequest packageRequest = database.getPackageRequest(id);
        release(true);
        return packageRequest;
    }

    public void savePackageRequest(PackageRequest packageRequest) {
        acquire();
        database.savePackageRequest(packageRequest);
        release(true);
    }

    public List<Language> getLanguages() {
        acquire();
        List<Language> languages = database.getLanguages();
        release(true);
        return languages;
    }

    /**
     * Replaces the stored languages and stamps code 40, which lasts a week.
     */
    public void saveLanguages(List<Language> languages) {
        acquire();
        database.clearLanguages();
        database.saveLanguages(languages);
        release(true);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("nndklsjd_kjhdjsd_" + 40, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Replaces the stored specialities and stamps code 11 (one day).
     */
    public void saveSpecialities(List<Speciality> specialities) {
        acquire();
        database.clearSpecialities();
        database.saveSpecialities(specialities);
        release(true);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("nndklsjd_kjhdjsd_" + 11, System.currentTimeMillis());
        editor.apply();
    }

    //-- Requests

    public void saveRequest(Request request) {
        acquire();
        database.saveAppointment(request);
        release(true);
    }

    /**
     * Messages without both a sender and a receiver are skipped silently.
     */
    public synchronized void cacheMessage(final Message message) {
        if (message.getSender() != null && message.getReceiver() != null) {
            acquire();
            database.saveMessage(message);
            release(true);
        }
    }

    public synchronized void updateMessage(final Message message) {
        acquire();
        database.updateMessage(message);
        release(true);
    }

    public void removeRequests(List<Request> requests) {
        acquire();
        database.saveConsultationReports(requests);
        release(true);
    }

    /**
     * Same scheme as savePackageRequests: "finished" stamps 31, "requested" stamps 32, anything
     * else stamps 15; requestType must not be null.
     */
    public void saveRequests(List<Request> requests, String requestType) {
        acquire();
        database.saveAppointments(requests);
        release(true);
        int cacheCode;
        switch (requestType) {
            default:
                cacheCode = 15;
                break;
            case "finished":
                cacheCode = 31;
                break;
            case "requested":
                cacheCode = 32;
                break;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("nndklsjd_kjhdjsd_" + cacheCode, System.currentTimeMillis());
        editor.apply();
    }

    public List<Request> getRequests() {
        acquire();
        List<Request> requests = database.getConsultationReports();
        release(true);
        return requests;
    }

    public Request getRequest(long id) {
        acquire();
        Request request = database.getAppointment(id);
        release(true);
        return request;
    }

    /**
     * Offset is (page - 1) * size, so page 1 starts at 0.
     */
    public List<Request> getRequestsByType(String requestType, String requestStatus, int page, int size) {
        acquire();
        try {
            return database.getAppointments(requestType, requestStatus, (page - 1) * size, size);
        } finally {
            release(true);
        }
    }

    //-- Notifications

    public RingNotification getNotification(long id) {
        // Here acquire is inside the try, so release also runs if acquire itself throws.
        try {
            acquire();
            return database.getNotification(id);
        } finally {
            release(true);
        }
    }

    public List<RingNotification> getNotifications(String customId) {
        acquire();
        List<RingNotification> notifications = database.getNotificationsByType(customId);
        release(true);
        return notifications;
    }

    public void saveNotifications(List<RingNotification> notifications) {
        acquire();
        database.saveAllNotifications(notifications);
        release(true);
    }

    public void saveNotification(RingNotification notification) {
        acquire();
        database.putNotification(null, notification);
        release(true);
    }

    public List<RingNotification> getNotificationsPage(int page, int nItemsPerPage) {
        acquire();
        List<RingNotification> page1 = database.getAllNotifications(page, nItemsPerPage);
        release(true);
        return page1;
    }

    //-- Messages

    public List<Message> getMessages(String sender, int page, int itemsPerPage) {
        acquire();
        List<Message> messages = database.searchMessages(sender, page, itemsPerPage);
        release(true);
        return messages;
    }

    public List<Message> getMessagesBetween(long id, long endDate, int limit) {
        acquire();
        List<Message> messages = database.getMessages(id, endDate, limit);
        release(true);
        return messages;
    }

    public void replaceMessages(long id, List<Message> messages) {
        acquire();
        database.replaceMessageThread(id, messages);
        release(true);
    }

    /**
     * Stamps code 17 (12-hour lifetime) after storing the messages.
     */
    public void saveMessages(List<Message> messages) {
        acquire();
        database.saveMessages(messages);
        release(true);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("nndklsjd_kjhdjsd_" + 17, System.currentTimeMillis());
        editor.apply();
    }

    public SearchOption getSearchOption() {
        acquire();
        try {
            return database.getSearchOption();
        } finally {
            release(true);
        }
    }

    /**
     * Keeps a single stored search option by clearing the old ones first, then stamps code 16 (one
     * day).
     */
    public void saveSearchOption(SearchOption searchOption) {
        acquire();
        database.clearSearchOptions();
        database.saveSearchOption(searchOption);
        release(true);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("nndklsjd_kjhdjsd_" + 16, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Matches are case-insensitive substring hits on the name, capped at 10. The constraint must
     * not be null.
     */
    public List<Medication.Medicine> searchMedicines(String constraint) {
        // Convert the search term to lower case
        constraint = constraint.toLowerCase();

        List<Medication.Medicine> filterList = new ArrayList<>();

        synchronized (medicineCache) {
            // Get snapshot of the cache
            Set<Long> keys = medicineCache.snapshot().keySet();

            // Iterate over the cache data, for every entry, check if it
            // contains the searched string. If it does, add it to the list.
            for (Long k : keys) {
                // Each get marks the entry as recently used, so a search changes which medicines
                // are evicted next.
                Medication.Medicine medicine = medicineCache.get(k);
                String medicineName = medicine.getName().toLowerCase();
                if (medicineName.contains(constraint)) {
                    filterList.add(medicine);
                    // Once 10 items are added to the search list, we break out of
                    // the loop
                    if (filterList.size() == 10) {
                        break;
                    }
                }
            }
        }

        return filterList;
    }

    public void cacheMedicines(List<Medication.Medicine> medicines) {
        for(Medication.Medicine m : medicines) {
            medicineCache.put(m.getId(), m);
        }
    }

    /**
     * Works like searchMedicines but matches on the ICD label.
     */
    public List<ICD> searchIcds(String constraint) {
        constraint = constraint.toLowerCase();

        List<ICD> filterList = new ArrayList<>();
        synchronized (icdCache) {
            Set<Long> keys = icdCache.snapshot().keySet();

            for (Long k : keys) {
                ICD icd = icdCache.get(k);
                if (icd.getLabel().toLowerCase().contains(constraint)) {
                    filterList.add(icd);
                    if (filterList.size() == 10) {
                        break;
                    }
                }
            }
        }

        return filterList;
    }

    /**
     * Entries with an existing id are replaced; beyond 500 entries the least recently used drop
     * out.
     */
    public void cacheIcds(List<ICD> icds) {
        for(ICD i : icds) {
            icdCache.put(i.getId(), i);
        }
    }

    public List<MedicalSchool> getMedicalSchools() {
        acquire();
        List<MedicalSchool> medicalSchools = database.getMedicalSchools();
        release(true);
        return medicalSchools;
    }

    public void saveMedicalSchools(List<MedicalSchool> medicalSchools) {
        acquire();
        database.clearMedicalSchools();
        database.saveMedicalSchools(medicalSchools);
        release(true);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("nndklsjd_kjhdjsd_" + 6, System.currentTimeMillis());
        editor.apply();
    }

    public List<Hospital> getHospitals() {
        acquire();
        List<Hospital> hospitals = database.getHospitals();
        release(true);
        return hospitals;
    }

    public List<Speciality> getSpecialities(String countryCode) {
        acquire();
        List<Speciality> specialities = database.getSpecialities(countryCode);
        release(true);
        return specialities;
    }

    public void saveVitals(String type, List<StatusTime> vitals) {
        acquire();
        database.saveSleepRecords(type, vitals);
        release(true);
    }

    public List<StatusTime> getVitals(String month, long start, long end) {
        acquire();
        try {
            return database.getSleepRecords(month, start, end);
        } finally {
            release(true);
        }
    }

    public long insertRecord(String vitals) {
        acquire();
        long id = database.getFileLastAccessedTime(vitals);
        release(true);
        return id;
    }

    /**
     * The database returns a long count, which is narrowed to int here.
     */
    public int getIdFor(String type, long id) {
        acquire();
        long result = database.countNotificationsByTypeAndObject(type, id);
        release(true);
        return (int) result;
    }

    public int getIdFor(String type) {
        acquire();
        long result = database.countNotificationsByType(type);
        release(true);
        return (int) result;
    }

    public void recordWearableData(String vitalsJson, String colName, String value) {
        Calendar calendar = Calendar.getInstance();
        Date currentTime = calendar.getTime();
        Logger.log("RingVital", "insertWearableData: " + colName + ": " + "time = " + currentTime.toString() + ", value = " + value);
        acquire();
        database.saveWearableData(vitalsJson, colName, value);
        release(true);
    }

    /**
     * Average of the column from local midnight today until now.
     */
    public float getAverage(short type, String colName) {
        return getTodayAverage(type, colName, "AVG");
    }

    /**
     * Sum of the column over the same today-so-far window.
     */
    public float getVitalSum(short type, String colName) {
        return getTodayAverage(type, colName, "SUM");
    }

    private float queryAverage(int type, int fromTime, int to, String colName, String aggregate) {
        acquire();
        try {
            return database.aggregateHealthData(type, colName, fromTime, to, aggregate);
        } finally {
            release(true);
        }
    }

    /**
     * Builds local midnight without resetting milliseconds, but the division by 1000 drops them.
     * Example: midnight plus 437 ms gives the same whole second as midnight. Both bounds are Unix
     * seconds stored in an int.
     */
    private float getTodayAverage(int type, String colName, String averageOrSum) {
        Calendar cals = Calendar.getInstance();
        cals.set(Calendar.HOUR_OF_DAY, 0);
        cals.set(Calendar.MINUTE, 0);
        cals.set(Calendar.SECOND, 0);

        int today = (int) (cals.getTimeInMillis() / 1000L);
        int now = (int) (System.currentTimeMillis() / 1000L);

        return queryAverage(type, today, now, colName, averageOrSum);
    }

    public List<ActivityRecord> getVitalsBetween(String type, long id, long to) {
        acquire();
        try {
            return database.getHealthRecords(type, id, to);
        } finally {
            release(true);
        }
    }

    public void saveVitalSummaries(String type, List<ActivityRecord> items) {
        acquire();
        database.saveHealthRecords(type, items);
        release(true);
    }

    //-- Current video call info
    public VideoCallCachedInfo getCurrentVideoCall() {
        // No stored call id means no current call, so null is returned without reading the other
        // values.
        String videoId = getCustom("current_video_call", "X_VIDEO_CALL_ID");
        if(TextUtils.isEmpty(videoId)) {
            return null;
        }
        VideoCallCachedInfo videoCallCachedInfo = new VideoCallCachedInfo();
        videoCallCachedInfo.videoCallId = Long.valueOf(videoId);

        String user = getCustom("current_video_call", "X_USER");
        if(!TextUtils.isEmpty(user)) {
            // Restored as a plain User, whatever subclass was saved.
            User user1 = gson.fromJson(user, User.class);
            videoCallCachedInfo.withUser = user1;
        }
        String callRequestId = getCustom("current_video_call", "X_REQUEST_ID");
        if(!TextUtils.isEmpty(callRequestId)) {
            videoCallCachedInfo.callRequestId = Long.valueOf(callRequestId);
        }

        videoCallCachedInfo.callTime = getCustom("current_video_call", "X_TIME");
        videoCallCachedInfo.callType = getCustom("current_video_call", "X_CONTENT_TYPE");

        return videoCallCachedInfo;
    }

    /**
     * Ids of 0 are written as null, which SharedPreferences treats as removing the key, so
     * getCurrentVideoCall returns null afterwards.
     */
    public void clearVideoCall() {
        saveVideoCall(null, 0, 0, null, null);
    }

    /**
     * Ids of zero or less are stored as null rather than "0".
     */
    public void saveVideoCall(User withUser, long videoCallId, long callRequestId, String callTime, String callType) {
        putCustom("current_video_call", "X_USER", gson.toJson(withUser));
        putCustom("current_video_call", "X_VIDEO_CALL_ID", videoCallId > 0 ? String.valueOf(videoCallId) : null);
        putCustom("current_video_call", "X_REQUEST_ID", callRequestId > 0 ? String.valueOf(callRequestId) : null);
        putCustom("current_video_call", "X_TIME", callTime);
        putCustom("current_video_call", "X_CONTENT_TYPE", callType);
    }

    /**
     * The key is "custom_" + major + "_" + minor; for example major "current_video_call" and minor
     * "X_TIME" give "custom_current_video_call_X_TIME". These keys live in the main preferences,
     * so logout removes them.
     */
    public String getCustom(String major, String minor) {
        return prefs.getString("custom_" + major + "_" + minor, null);
    }

    public void putCustom(String major, String minor, String info2) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("custom_" + major + "_" + minor, info2);
        editor.apply();
    }

    /**
     * Package-private; makes the same database call as removeItem.
     */
    void deleteRecord(String type) {
        acquire();
        database.deleteFileCache(type);
        release(true);
    }

    public int countByTag(String tag) {
        acquire();
        try {
            return database.getLatestHealthDataTime(tag);
        } finally {
            release(true);
        }
    }
}
