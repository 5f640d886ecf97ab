// Stand-in for the app's backend: accounts, passwords, sign-in sessions, the user and profile
// reads of patients and providers (by id or friendly id), the provider's and the patient's profile
// edits with their avatar and ID photo uploads; e-mail confirmation and
// password-reset mails, kept in an outbox instead of being sent; two-factor sign-in codes; the
// signed-in user's change of e-mail and of password.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A user is kept as the JSON the app's User, Patient and Provider models read; a provider's
 * doctor-profile fields are kept apart, as the doctor_profiles answer nests the user inside them.
 * Each sign-in opens a session with its own auth token (user_token) and JWT (the socket's).
 */
public class Accounts {

    public static class Account {
        public final long id;
        public final String role;
        public JsonObject user = new JsonObject();
        public JsonObject profile = new JsonObject();
        public boolean online;
        public boolean approved;
        boolean twoFactor;
        String email;
        byte[] salt;
        byte[] hash;

        Account(long id, String role) {
            this.id = id;
            this.role = role;
        }

        public boolean isProvider() {
            return "doctor".equals(role) || "practitioner".equals(role);
        }
    }

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String[] AVATAR_COLORS = {"F28B82", "FBBC04", "34A853", "4285F4", "A142F4", "24C1E0"};

    private final Backend backend;
    private final SecureRandom random = new SecureRandom();
    private final byte[] jwtKey = new byte[32];
    private final Map<Long, Account> byId = new LinkedHashMap<>();
    private final Map<String, Account> byEmail = new HashMap<>();
    private final Map<String, Account> byToken = new HashMap<>();
    private final Map<String, Account> byJwt = new HashMap<>();
    private final Map<String, String> jwtOfToken = new HashMap<>();
    private final Map<String, Account> byResetToken = new HashMap<>();
    /** Push tokens of the devices subscribed for notifications (sns/subscribe). */
    private final Map<String, Account> devices = new HashMap<>();
    /** Sessions of two-factor accounts whose code is not yet given, with the code mailed for each. */
    private final Map<String, String> codeOfToken = new HashMap<>();
    private final List<String[]> outbox = new ArrayList<>();
    private long documents;

    Accounts(Backend backend) {
        this.backend = backend;
        random.nextBytes(jwtKey);
    }

    void register() {
        backend.route("POST", "/api/v5.1/public/users.json", call -> signIn(signUp(call.body)));
        backend.route("POST", "/api/v5.1/public/users/sign_in.json", call -> signIn(authenticate(call.body)));
        backend.route("POST", "/api/v5.1/public/users/sign_out.json", call -> {
            // like any sign-out, it succeeds whether or not the token was still live
            String token = call.body.has("user_token") && !call.body.get("user_token").isJsonNull()
                    ? call.body.get("user_token").getAsString() : null;
            byToken.remove(token);
            codeOfToken.remove(token);
            byJwt.remove(jwtOfToken.remove(token));
            JsonObject answer = new JsonObject();
            answer.addProperty("success", true);
            return answer;
        });
        backend.route("GET", "/api/v5/public/users/email_taken.json", call -> {
            String email = call.query("email");
            JsonObject answer = new JsonObject();
            answer.addProperty("taken", email != null && byEmail.containsKey(email.toLowerCase(Locale.ROOT)));
            return answer;
        });
        backend.route("POST", "/api/v5/public/users_confirmations.json", call -> {
            Account account = byEmail(string(call.body, "email"));
            mail(account.email, "Confirm your account: " + backend.baseUrl() + "/users/confirmation?confirmation_token=" + newToken());
            return message("message", "You will receive an email with instructions for how to confirm your email address in a few minutes.");
        });
        backend.route("POST", "/users/password.json", call -> {
            sendResetLink(byEmail(string(call.body, "email")));
            return message("message", "You will receive an email with instructions on how to reset your password in a few minutes.");
        });
        backend.route("POST", "/api/v5/public/tokens/forgot.json", call -> {
            sendResetLink(byEmail(string(call.body, "login")));
            return message("messages", "You will receive an email with instructions on how to reset your password in a few minutes.");
        });
        backend.route("POST", "/api/v5.2/patient/two_factor_authentications/authenticate_2fa.json", call -> {
            String token = string(call.body, "user_token");
            if (!byToken.containsKey(token)) {
                throw new Backend.ApiError(401, "You need to sign in or sign up before continuing.");
            }
            String code = codeOfToken.get(token);
            if (code != null && !code.equals(string(call.body, "code"))) {
                throw new Backend.ApiError(422, "Invalid verification code");
            }
            codeOfToken.remove(token);
            return message("message", "Signed in successfully.");
        });
        backend.route("PUT", "/api/v5/{role}/users/change_email.json", call -> {
            Account me = call.user();
            JsonObject in = object(call.body, "user");
            checkCurrentPassword(me, in);
            String email = string(in, "email");
            if (email == null || !EMAIL.matcher(email).matches()) {
                throw new Backend.ApiError(422, "Email is invalid");
            }
            Account other = byEmail.get(email.toLowerCase(Locale.ROOT));
            if (other != null && other != me) {
                throw new Backend.ApiError(422, "Email has already been taken");
            }
            byEmail.remove(me.email.toLowerCase(Locale.ROOT));
            me.email = email;
            me.user.addProperty("email", email);
            byEmail.put(email.toLowerCase(Locale.ROOT), me);
            mail(email, "Your e-mail address is now " + email + ".");
            return message("messages", "Your email has been changed.");
        });
        backend.route("POST", "/api/v4.2/users/change_password.json", call -> {
            Account me = call.user();
            JsonObject in = object(call.body, "user");
            checkCurrentPassword(me, in);
            String password = string(in, "password");
            if (password == null || !password.equals(string(in, "password_confirmation"))) {
                throw new Backend.ApiError(422, "Password confirmation doesn't match Password");
            }
            setPassword(me, password);
            return view(me);
        });
        backend.route("PUT", "/users/password.json", call -> {
            JsonObject in = object(call.body, "user");
            String password = string(in, "password");
            Account account = byResetToken.get(string(in, "reset_password_token"));
            if (account == null) {
                throw new Backend.ApiError(422, "Reset password token is invalid");
            }
            setPassword(account, password);
            byResetToken.values().remove(account);
            JsonObject user = new JsonObject();
            user.addProperty("auth_method", "email");
            user.addProperty("email", account.email);
            JsonObject answer = new JsonObject();
            answer.add("user", user);
            return answer;
        });
        backend.route("GET", "/api/v5/{role}/patient_profiles/{id}.json", call -> {
            Account me = call.user();
            Account patient = byId.get(call.pathId("id"));
            if (patient == null || !"patient".equals(patient.role) || (patient != me && !me.isProvider())) {
                throw new Backend.ApiError(404, "Patient not found");
            }
            return view(patient);
        });
        backend.route("GET", "/api/v5/{role}/doctor_profiles/{id}.json", call -> {
            Account me = "public".equals(call.path.get("role")) ? null : call.user();
            // a profile link names the provider by id or by friendly id
            String key = call.path.get("id");
            Account provider = key.matches("\\d+") ? byId.get(call.pathId("id")) : byFriendlyId(key);
            if (provider == null || !provider.isProvider() || (provider != me && !provider.approved)) {
                throw new Backend.ApiError(404, "Doctor profile not found");
            }
            JsonObject answer = provider.profile.deepCopy();
            answer.addProperty("id", provider.id);
            answer.add("user", userJson(provider));
            backend.directory.addViewerFields(answer, provider, me);
            return answer;
        });
        backend.route("PUT", "/api/v5/{role}/doctor_profiles/{id}.json", call -> {
            Account me = call.user();
            if (me.id != call.pathId("id")) {
                throw new Backend.ApiError(404, "Doctor profile not found");
            }
            updateProvider(me, object(call.body, "user"), object(call.body, "doctor_profile"));
            return view(me);
        });
        registerPatientEdit();
        // an invite link's partner token links the signed-in account, of any role, to that partner
        // (the app sends "globetrekker"); the app's path names the patient role whoever calls
        backend.route("POST", "/api/v5.1/patient/external_auths.json", call -> {
            Account me = call.user();
            String source = string(object(call.body, "external_auth"), "external_source");
            if (source == null || string(call.body, "token") == null) {
                throw new Backend.ApiError(422, "External auth is invalid");
            }
            JsonArray auths = me.user.has("external_auths") ? me.user.getAsJsonArray("external_auths") : new JsonArray();
            JsonObject auth = new JsonObject();
            auth.addProperty("id", auths.size() + 1);
            auth.addProperty("external_source", source);
            auth.addProperty("external_id", string(call.body, "token"));
            auths.add(auth);
            me.user.add("external_auths", auths);
            return view(me);
        });
    }

    /** The patient's own edit of the basic information and health profile. */
    private void registerPatientEdit() {
        backend.route("PUT", "/api/v5/{role}/patient_profiles/{id}.json", call -> {
            Account me = call.user();
            if (me.id != call.pathId("id") || !"patient".equals(me.role)) {
                throw new Backend.ApiError(404, "Patient not found");
            }
            updatePatient(me, object(call.body, "user"), call.body.get("profile"));
            return view(me);
        });
    }

    /** Applies a patient's edit whole, or nothing of it when a part is invalid. */
    private void updatePatient(Account account, JsonObject in, JsonElement profile) {
        JsonObject user = account.user.deepCopy();
        if (in.has("full_name") && string(in, "full_name").trim().isEmpty()) {
            throw new Backend.ApiError(422, "Full name can't be blank");
        }
        for (String key : new String[] {"full_name", "ic_number", "insurance_id", "ethnic_group", "gender", "birthday"}) {
            if (in.has(key)) {
                user.add(key, in.get(key));
            }
        }
        setContact(user, in);
        setLanguages(user, in);
        setAvatar(user, in);
        if (in.has("photo_identifications_attributes")) {
            JsonArray kept = user.has("photo_identifications") ? user.getAsJsonArray("photo_identifications") : new JsonArray();
            for (JsonElement e : in.getAsJsonArray("photo_identifications_attributes")) {
                JsonObject photo = e.getAsJsonObject();
                JsonObject document = new JsonObject();
                document.addProperty("id", ++documents);
                document.addProperty("path", upload(string(photo, "remote_path_tmp_url"), "Photo identification"));
                for (String key : new String[] {"side", "file_name", "content_type", "file_size"}) {
                    if (photo.has(key)) {
                        document.add(key, photo.get(key));
                    }
                }
                // a new photo of a side replaces the one kept for it
                String side = string(photo, "side");
                for (int i = kept.size() - 1; i >= 0; i--) {
                    if (side != null && side.equals(string(kept.get(i).getAsJsonObject(), "side"))) {
                        kept.remove(i);
                    }
                }
                kept.add(document);
            }
            user.add("photo_identifications", kept);
        }
        if (in.has("currency")) {
            user.add("currency", in.get("currency"));
        }
        if (in.has("addresses")) {
            long next = 1;
            for (JsonElement a : user.getAsJsonArray("addresses")) {
                next = Math.max(next, a.getAsJsonObject().get("id").getAsLong() + 1);
            }
            for (JsonElement a : in.getAsJsonArray("addresses")) {
                if (!a.getAsJsonObject().has("id")) {
                    a.getAsJsonObject().addProperty("id", next++);
                }
            }
            user.add("addresses", in.get("addresses"));
        }
        if (profile != null && profile.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : profile.getAsJsonObject().entrySet()) {
                user.getAsJsonObject("profile").add(e.getKey(), e.getValue());
            }
        }
        account.user = user;
    }

    /** The account of a session; a two-factor session counts only once its code is given. */
    public Account byToken(String token) {
        if (token != null && codeOfToken.containsKey(token)) {
            throw new Backend.ApiError(403, "Two-factor authentication is required");
        }
        return token == null ? null : byToken.get(token);
    }

    public Account byJwt(String jwt) {
        return jwt == null ? null : byJwt.get(jwt);
    }

    public Account byId(long id) {
        return byId.get(id);
    }

    public Account byFriendlyId(String friendlyId) {
        for (Account account : byId.values()) {
            if (account.user.get("friendly_id").getAsString().equals(friendlyId)) {
                return account;
            }
        }
        return null;
    }

    /** The user's choice of two-factor sign-in, which has no screen in the app. */
    public void requireTwoFactor(String email) {
        synchronized (backend) {
            byEmail(email).twoFactor = true;
        }
    }

    /** The admin's approval of a provider, which opens the profile to others. */
    public void approve(long id) {
        synchronized (backend) {
            byId.get(id).approved = true;
        }
    }

    /** The flat user JSON of the models (Patient, Provider), without tokens. */
    public JsonObject view(Account account) {
        JsonObject json = account.profile.deepCopy();
        for (Map.Entry<String, JsonElement> e : userJson(account).entrySet()) {
            json.add(e.getKey(), e.getValue());
        }
        return json;
    }

    private JsonObject userJson(Account account) {
        JsonObject json = account.user.deepCopy();
        json.addProperty("status", account.online ? "online" : "offline");
        json.addProperty("approved", account.approved);
        return json;
    }

    /** The providers whose profiles are open to others, in sign-up order. */
    List<Account> approvedProviders() {
        List<Account> providers = new ArrayList<>();
        for (Account account : byId.values()) {
            if (account.isProvider() && account.approved) {
                providers.add(account);
            }
        }
        return providers;
    }

    int countWithSpeciality(int specialityId) {
        int count = 0;
        for (Account account : byId.values()) {
            if (account.isProvider() && account.approved && account.profile.has("specialities")) {
                for (JsonElement s : account.profile.getAsJsonArray("specialities")) {
                    if (s.getAsJsonObject().get("id").getAsInt() == specialityId) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    private Account signUp(JsonObject body) {
        JsonObject in = object(body, "user");
        String email = string(in, "email");
        String password = string(in, "password");
        String role = string(in, "role");
        String fullName = string(in, "full_name");
        if (email == null || !EMAIL.matcher(email).matches()) {
            throw new Backend.ApiError(422, "Email is invalid");
        }
        if (byEmail.containsKey(email.toLowerCase(Locale.ROOT))) {
            throw new Backend.ApiError(422, "Email has already been taken");
        }
        checkPassword(password);
        if (!"patient".equals(role) && !"doctor".equals(role) && !"practitioner".equals(role)) {
            throw new Backend.ApiError(422, "Role is not included in the list");
        }
        if (fullName == null || fullName.trim().isEmpty()) {
            throw new Backend.ApiError(422, "Full name can't be blank");
        }
        if (!in.has("agree_on_terms") || !in.get("agree_on_terms").getAsBoolean()) {
            throw new Backend.ApiError(422, "Terms of service must be accepted");
        }

        Account account = new Account(byId.size() + 1, role);
        JsonObject user = account.user;
        user.addProperty("id", account.id);
        user.addProperty("email", email);
        user.addProperty("role", role);
        user.addProperty("full_name", fullName.trim());
        user.addProperty("friendly_id", fullName.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-") + "-" + account.id);
        user.addProperty("default_avatar_color", AVATAR_COLORS[(int) (account.id % AVATAR_COLORS.length)]);
        user.addProperty("time_zone", string(in, "time_zone"));
        user.addProperty("agree_on_newsletter", in.has("agree_on_newsletter") && in.get("agree_on_newsletter").getAsBoolean());
        // a provider must still give a specialty before the profile is whole
        user.addProperty("need_to_update_user_info", account.isProvider());
        user.addProperty("is_doctor_instant", false);
        String language = string(in, "current_language");
        user.addProperty("current_language", backend.reference.languageByLocale(language) != null ? language : "en");
        if (!in.has("country_id")) {
            // like the address lookup, an account without a country gets the one of its address
            in.add("country_id", backend.reference.countryByCode(backend.reference.localCountry).get("id"));
        }
        setContact(user, in);
        if (!in.has("language_ids") || in.getAsJsonArray("language_ids").size() == 0) {
            JsonArray ids = new JsonArray();
            ids.add(backend.reference.languageByLocale(user.get("current_language").getAsString()).get("id"));
            in.add("language_ids", ids);
        }
        setLanguages(user, in);
        if (account.isProvider()) {
            account.profile.add("specialities", new JsonArray());
        } else {
            account.approved = true;
            user.add("profile", new JsonObject());
            user.add("addresses", new JsonArray());
            // the service offers its patients clinic visits (Scheduling's clinic-visit resource)
            user.add("ui_configs", JsonParser.parseString("{\"sg_gp_clinic_visit\":true}"));
        }

        account.email = email;
        setPassword(account, password);
        byId.put(account.id, account);
        byEmail.put(email.toLowerCase(Locale.ROOT), account);
        return account;
    }

    private Account authenticate(JsonObject body) {
        JsonObject in = object(body, "user");
        String email = string(in, "email");
        String password = string(in, "password");
        Account account = email == null ? null : byEmail.get(email.toLowerCase(Locale.ROOT));
        if (account == null || password == null || !MessageDigest.isEqual(account.hash, hash(password, account.salt))) {
            throw new Backend.ApiError(401, "Invalid email or password.");
        }
        return account;
    }

    /** The texts mailed to an address (sign-up confirmations, reset links), oldest first. */
    public List<String> mailsTo(String address) {
        synchronized (backend) {
            List<String> texts = new ArrayList<>();
            for (String[] mail : outbox) {
                if (mail[0].equalsIgnoreCase(address)) {
                    texts.add(mail[1]);
                }
            }
            return texts;
        }
    }

    private void mail(String to, String text) {
        outbox.add(new String[] {to, text});
    }

    private Account byEmail(String email) {
        Account account = email == null ? null : byEmail.get(email.toLowerCase(Locale.ROOT));
        if (account == null) {
            throw new Backend.ApiError(404, "Email not found");
        }
        return account;
    }

    /** A new reset token replaces the account's earlier ones; the link carries it. */
    private void sendResetLink(Account account) {
        byResetToken.values().remove(account);
        String token = newToken();
        byResetToken.put(token, account);
        mail(account.email, "Reset your password: " + backend.baseUrl() + "/users/password/edit?reset_password_token=" + token);
    }

    /** An account with a password must give it to change its e-mail or password. */
    private static void checkCurrentPassword(Account account, JsonObject in) {
        String current = string(in, "current_password");
        if (current == null || !MessageDigest.isEqual(account.hash, hash(current, account.salt))) {
            throw new Backend.ApiError(422, "Current password is invalid");
        }
    }

    private static void checkPassword(String password) {
        if (password == null || password.length() < 6) {
            throw new Backend.ApiError(422, "Password is too short (minimum is 6 characters)");
        }
    }

    private void setPassword(Account account, String password) {
        checkPassword(password);
        account.salt = new byte[16];
        random.nextBytes(account.salt);
        account.hash = hash(password, account.salt);
    }

    private String newToken() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static JsonObject message(String key, String text) {
        JsonObject answer = new JsonObject();
        answer.addProperty(key, text);
        return answer;
    }

    /**
     * sns/subscribe: keeps the device's push token for the user and opens a session for the
     * device, whose access token then stands for the user like the one it signed in with.
     */
    JsonObject subscribe(Backend.Call call) {
        Account me = call.user();
        String device = string(call.body, "device_token");
        if (device == null || device.isEmpty()) {
            throw new Backend.ApiError(422, "Device token can't be blank");
        }
        devices.put(device, me);
        String token = newToken();
        byToken.put(token, me);
        jwtOfToken.put(token, jwtOfToken.get(string(call.body, "user_token")));
        return message("device_access_token", token);
    }

    /** The account a device's push token was subscribed for, or null. */
    public Account deviceOwner(String deviceToken) {
        synchronized (backend) {
            return devices.get(deviceToken);
        }
    }

    /** Opens a session: the user with its new auth token and JWT. */
    private JsonObject signIn(Account account) {
        String token = newToken();
        String jwt = jwt(account);
        byToken.put(token, account);
        byJwt.put(jwt, account);
        if (account.twoFactor) {
            String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
            codeOfToken.put(token, code);
            mail(account.email, "Your verification code: " + code);
        }
        jwtOfToken.put(token, jwt);
        JsonObject json = view(account);
        json.addProperty("authentication_token", token);
        json.addProperty("jwt_token", jwt);
        return json;
    }

    /** Applies a profile edit whole, or nothing of it when a part is invalid. */
    private void updateProvider(Account account, JsonObject user, JsonObject profile) {
        JsonObject newUser = account.user.deepCopy();
        JsonObject newProfile = account.profile.deepCopy();
        for (String key : new String[] {"full_name", "phone_code", "phone_raw_number", "title", "suffix"}) {
            if (user.has(key)) {
                newUser.add(key, user.get(key));
            }
        }
        setContact(newUser, user);
        setLanguages(newUser, user);
        setAvatar(newUser, user);
        if (profile.has("speciality_ids")) {
            JsonArray specialities = new JsonArray();
            for (JsonElement id : profile.getAsJsonArray("speciality_ids")) {
                JsonObject speciality = backend.reference.speciality(id.getAsInt());
                if (speciality == null || !account.role.equals(speciality.get("role").getAsString())) {
                    throw new Backend.ApiError(422, "Speciality is invalid");
                }
                specialities.add(speciality.deepCopy());
            }
            newProfile.add("specialities", specialities);
            newUser.addProperty("need_to_update_user_info", specialities.size() == 0);
        }
        if (profile.has("practice_addresses")) {
            long next = 1;
            for (JsonElement a : profile.getAsJsonArray("practice_addresses")) {
                if (a.getAsJsonObject().has("id")) {
                    next = Math.max(next, a.getAsJsonObject().get("id").getAsLong() + 1);
                }
            }
            for (JsonElement a : profile.getAsJsonArray("practice_addresses")) {
                if (!a.getAsJsonObject().has("id")) {
                    a.getAsJsonObject().addProperty("id", next++);
                }
            }
        }
        for (String key : new String[] {"introduction", "medical_schools", "fellowships", "residencies",
                "practice_addresses", "awards", "affiliations", "video_url", "link", "currency", "price", "license_number"}) {
            if (profile.has(key)) {
                (key.equals("currency") ? newUser : newProfile).add(key, profile.get(key));
            }
        }
        backend.profiles.keepDocuments(profile, newProfile);
        account.user = newUser;
        account.profile = newProfile;
    }

    /** country_id, country_state_id and the phone, as sign-up and profile edits send them. */
    private void setContact(JsonObject user, JsonObject in) {
        if (in.has("phone_code") && in.has("phone_raw_number")) {
            user.add("phone_code", in.get("phone_code"));
            user.add("phone_raw_number", in.get("phone_raw_number"));
        }
        if (in.has("country_id")) {
            JsonObject country = backend.reference.country(in.get("country_id").getAsInt());
            if (country == null) {
                throw new Backend.ApiError(422, "Country is invalid");
            }
            user.add("country", country.deepCopy());
            user.remove("country_state");
            user.addProperty("currency", country.get("currency").getAsString());
        }
        if (in.has("country_state_id")) {
            JsonElement state = null;
            if (user.has("country")) {
                for (JsonElement s : user.getAsJsonObject("country").getAsJsonArray("states")) {
                    if (s.getAsJsonObject().get("id").getAsInt() == in.get("country_state_id").getAsInt()) {
                        state = s;
                    }
                }
            }
            if (state == null) {
                throw new Backend.ApiError(422, "Country state is invalid");
            }
            user.add("country_state", state.deepCopy());
        }
        if (!user.has("currency")) {
            user.addProperty("currency", backend.reference.countryByCode(backend.reference.localCountry).get("currency").getAsString());
        }
    }

    /** The avatar an edit names by the address of its finished upload becomes the user's own. */
    private void setAvatar(JsonObject user, JsonObject in) {
        String url = string(in, "remote_avatar_tmp_url");
        if (url != null) {
            user.addProperty("avatar", upload(url, "Avatar"));
            user.addProperty("large_avatar", url);
        }
    }

    /** The address of a file the upload store holds. */
    private String upload(String url, String what) {
        String store = backend.baseUrl() + "/uploads/";
        if (url == null || !url.startsWith(store) || backend.uploads.file(url.substring(store.length())) == null) {
            throw new Backend.ApiError(422, what + " is invalid");
        }
        return url;
    }

    private void setLanguages(JsonObject user, JsonObject in) {
        if (!in.has("language_ids")) {
            return;
        }
        JsonArray languages = new JsonArray();
        for (JsonElement id : in.getAsJsonArray("language_ids")) {
            JsonObject language = backend.reference.language(id.getAsInt());
            if (language == null) {
                throw new Backend.ApiError(422, "Language is invalid");
            }
            languages.add(language.deepCopy());
        }
        user.add("languages", languages);
    }

    private String jwt(Account account) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String header = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", account.id);
        claims.addProperty("role", account.role);
        claims.addProperty("iat", System.currentTimeMillis() / 1000);
        claims.addProperty("jti", random.nextLong());
        String payload = b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(jwtKey, "HmacSHA256"));
            byte[] signature = mac.doFinal((header + "." + payload).getBytes(StandardCharsets.US_ASCII));
            return header + "." + payload + "." + b64.encodeToString(signature);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static JsonObject object(JsonObject json, String key) {
        return json.has(key) && json.get(key).isJsonObject() ? json.getAsJsonObject(key) : new JsonObject();
    }

    static String string(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }
}
