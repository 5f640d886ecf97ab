// Stand-in for the app's backend: server configs, country lookup and the reference lists
// (countries with states, languages, specialities, hospitals, medical schools); the media host's
// animation files.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Countries come from the app's own asset (src/main/assets/countries.txt).
 */
public class ReferenceData {

    // id, english name, ISO 639-1, server locale, native name
    private static final Object[][] LANGUAGES = {
            {1, "English", "en", "en", "English"},
            {2, "Chinese", "zh", "zh-CN", "中文"},
            {3, "Vietnamese", "vi", "vi", "Tiếng Việt"},
            {4, "Indonesian", "id", "id", "Bahasa Indonesia"},
            {5, "Irish", "ga", "ga", "Gaeilge"},
            {6, "French", "fr", "fr", "Français"},
            {7, "German", "de", "de", "Deutsch"},
            {8, "Malay", "ms", "ms", "Bahasa Melayu"},
    };

    // id, parent id, level, role, group, name, physician name
    private static final Object[][] SPECIALITIES = {
            {1, 0, 1, "doctor", "medical", "General Practice", "General Practitioner"},
            {2, 0, 1, "doctor", "medical", "Paediatrics", "Paediatrician"},
            {3, 0, 1, "doctor", "medical", "Dermatology", "Dermatologist"},
            {4, 0, 1, "doctor", "medical", "Cardiology", "Cardiologist"},
            {5, 0, 1, "doctor", "medical", "Psychiatry", "Psychiatrist"},
            {6, 2, 2, "doctor", "medical", "Paediatric Allergy", "Paediatric Allergist"},
            {7, 4, 2, "doctor", "medical", "Electrophysiology", "Electrophysiologist"},
            {8, 0, 1, "practitioner", "allied_health", "Physiotherapy", "Physiotherapist"},
            {9, 0, 1, "practitioner", "allied_health", "Dietetics", "Dietitian"},
            {10, 0, 1, "practitioner", "mental_health", "Psychology", "Psychologist"},
            {11, 0, 1, "practitioner", "mental_health", "Counselling", "Counsellor"},
    };

    private static final String[] HOSPITALS = {"St. James's Hospital", "Beaumont Hospital",
            "Mater Misericordiae University Hospital", "Cork University Hospital", "Guy's Hospital"};

    private static final String[] MEDICAL_SCHOOLS = {"Trinity College Dublin School of Medicine",
            "University College Dublin School of Medicine", "Royal College of Surgeons in Ireland",
            "University College Cork School of Medicine", "King's College London"};

    private final Backend backend;
    private final Map<Integer, JsonObject> countries = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> languages = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> specialities = new LinkedHashMap<>();

    /** Settings a live server reads from its own configuration; tests may change them. */
    public String androidRequiredVersion = "1.0.0";
    public String androidRequiredLoginVersion = "1.0";
    /** Where the address lookup places loopback and private addresses. */
    public String localCountry = "IE";

    ReferenceData(Backend backend) {
        this.backend = backend;
        // the same countries the app ships in its asset
        try (Reader reader = Files.newBufferedReader(Paths.get("src/main/assets/countries.txt"))) {
            for (JsonElement country : JsonParser.parseReader(reader).getAsJsonArray()) {
                countries.put(country.getAsJsonObject().get("id").getAsInt(), country.getAsJsonObject());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Object[] l : LANGUAGES) {
            JsonObject language = new JsonObject();
            language.addProperty("id", (Integer) l[0]);
            language.addProperty("english_name", (String) l[1]);
            language.addProperty("iso6391_code", (String) l[2]);
            language.addProperty("locale", (String) l[3]);
            language.addProperty("native_name", (String) l[4]);
            languages.put((Integer) l[0], language);
        }
        for (Object[] s : SPECIALITIES) {
            JsonObject speciality = new JsonObject();
            speciality.addProperty("id", (Integer) s[0]);
            speciality.addProperty("parent_id", (Integer) s[1]);
            speciality.addProperty("level", (Integer) s[2]);
            speciality.addProperty("role", (String) s[3]);
            speciality.addProperty("group", (String) s[4]);
            speciality.addProperty("name", (String) s[5]);
            speciality.addProperty("display_name", (String) s[5]);
            speciality.addProperty("physician_name", (String) s[6]);
            specialities.put((Integer) s[0], speciality);
        }
    }

    void register() {
        backend.route("GET", "/api/v5/public/server_configs.json", call -> serverConfigs());
        // the media host's animations (ringmd.media.base): a plain placeholder file each
        backend.route("GET", "/public/mobile-uploads/{name}", call -> {
            if (!java.util.List.of("paperplane.mp4", "heart-grey.mp4", "thermometer-grey.mp4", "step-grey.mp4", "sleep.mp4")
                    .contains(call.path.get("name"))) {
                throw new Backend.ApiError(404, "Not found");
            }
            return ("placeholder video " + call.path.get("name")).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        });
        backend.route("GET", "/api/v4.2/country_from_ip.json", call -> countryOf(call.exchange.getRemoteAddress().getAddress()));
        backend.route("GET", "/api/v4.2/languages.json", call -> array(languages.values()));
        backend.route("GET", "/api/v5/public/specialities.json", call -> specialities(call.query("role"), 0, null));
        backend.route("GET", "/api/v5/public/specialities/search.json", call -> page(
                specialities(call.query("role"), call.queryInt("level", 0), call.queryAll("groups[]")),
                call.queryInt("page", 1), call.queryInt("per_page", 20)));
        backend.route("GET", "/api/v5/{role}/doctor_profiles/search_options.json", call -> {
            if (!"public".equals(call.path.get("role"))) {
                call.user();
            }
            JsonObject options = new JsonObject();
            options.add("countries", array(countries.values()));
            options.add("languages", array(languages.values()));
            options.add("specialties", specialities(null, 1, null));
            return options;
        });
        backend.route("GET", "/api/hospitals", call -> labels(HOSPITALS));
        backend.route("GET", "/api/medical_schools", call -> labels(MEDICAL_SCHOOLS));
    }

    private JsonObject serverConfigs() {
        String base = backend.baseUrl();
        JsonObject site = new JsonObject();
        site.addProperty("url_privacy", base + "/privacy");
        site.addProperty("url_terms", base + "/terms");
        site.addProperty("how_it_works_url", base + "/how-it-works");
        site.addProperty("support_number", "+353 1 555 0100");
        site.addProperty("patient_support_slug", "patient-support");
        site.addProperty("doctor_support_slug", "doctor-support");
        site.addProperty("ui_require_profile_verification_documents", true);
        site.addProperty("ui_require_profile_ic_number", false);
        site.addProperty("ui_require_profile_insurance_id", false);
        site.addProperty("ui_enable_prescription", true);
        site.addProperty("ui_enable_referral", true);
        site.addProperty("ui_enable_diagnosis", true);
        site.addProperty("ui_enable_mc", true);

        JsonObject configs = new JsonObject();
        configs.addProperty("android_required_version", androidRequiredVersion);
        configs.addProperty("android_required_login_version", androidRequiredLoginVersion);
        configs.addProperty("operating_hours", "Mon-Fri 08:00-20:00, Sat 09:00-13:00");
        // the card and video stand-ins accept any key: these name no account
        configs.addProperty("stripe_publishable_key", "pk_test_backend");
        configs.addProperty("opentok_key", "backend");
        configs.add("site", site);
        configs.addProperty("max_booking_days_ahead", 14);
        configs.addProperty("max_booking_time_slot", 3);
        configs.addProperty("time_slot_duration_in_minutes", 15);
        JsonArray instantCallCountries = new JsonArray();
        instantCallCountries.add("IE");
        instantCallCountries.add("GB");
        configs.add("instant_call_restrict_to_countries", instantCallCountries);
        return configs;
    }

    private JsonObject countryOf(InetAddress address) {
        // no address database here: only the local networks are known
        if (!(address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress())) {
            throw new Backend.ApiError(404, "Country not found for " + address.getHostAddress());
        }
        JsonObject country = countryByCode(localCountry);
        JsonObject answer = new JsonObject();
        answer.addProperty("ip", address.getHostAddress());
        answer.addProperty("country_code2", localCountry);
        answer.addProperty("country_name", country == null ? null : country.get("name").getAsString());
        return answer;
    }

    /** Specialities of a role (null: all) and level (0: all) in the given groups (empty: all). */
    private JsonArray specialities(String role, int level, List<String> groups) {
        JsonArray list = new JsonArray();
        for (JsonObject s : specialities.values()) {
            if ((role == null || role.equals(s.get("role").getAsString()))
                    && (level == 0 || level == s.get("level").getAsInt())
                    && (groups == null || groups.isEmpty() || groups.contains(s.get("group").getAsString()))) {
                JsonObject copy = s.deepCopy();
                copy.addProperty("count", backend.accounts.countWithSpeciality(s.get("id").getAsInt()));
                list.add(copy);
            }
        }
        return list;
    }

    static JsonArray page(JsonArray all, int page, int perPage) {
        JsonArray part = new JsonArray();
        for (int i = Math.max(page - 1, 0) * perPage; i < all.size() && part.size() < perPage; i++) {
            part.add(all.get(i));
        }
        return part;
    }

    private static JsonArray labels(String[] names) {
        JsonArray list = new JsonArray();
        for (int i = 0; i < names.length; i++) {
            JsonObject item = new JsonObject();
            item.addProperty("id", i + 1);
            item.addProperty("label", names[i]);
            list.add(item);
        }
        return list;
    }

    private static JsonArray array(Iterable<JsonObject> items) {
        JsonArray list = new JsonArray();
        for (JsonObject item : items) {
            list.add(item.deepCopy());
        }
        return list;
    }

    JsonObject country(int id) {
        return countries.get(id);
    }

    JsonObject countryByCode(String code) {
        for (JsonObject c : countries.values()) {
            if (c.get("code").getAsString().equalsIgnoreCase(code)) {
                return c;
            }
        }
        return null;
    }

    JsonObject language(int id) {
        return languages.get(id);
    }

    JsonObject languageByLocale(String locale) {
        for (JsonObject l : languages.values()) {
            if (l.get("locale").getAsString().equals(locale)) {
                return l;
            }
        }
        return null;
    }

    JsonObject speciality(int id) {
        return specialities.get(id);
    }
}
