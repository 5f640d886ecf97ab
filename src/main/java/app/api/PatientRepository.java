/*
 * Loads and updates patient profiles, doctor notes about a patient and a patient's saved
 * attachments through the API, posting every outcome through a RequestCallback on mainHandler.
 * loadPatient answers from AppCache when the key is numeric, then, if needed, runs
 * fetchPatientProfile on the request executor. That method caches the patient and, when it is the
 * signed-in user or none is signed in, also saves it and hands it to SessionManager. Both profile
 * updates send a PUT to the same profile URL and pass the response to
 * UserRequests.applyUserUpdate. When that reports a change, they send a local broadcast.
 */
package app.api;

import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.cache.AppCache;
import app.util.FileUtils;
import app.util.NetworkMonitor;
import app.util.NumberUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.datamodel.model.Message;
import com.velnevio.ringmd.datamodel.model.PatientNotes;
import com.velnevio.ringmd.datamodel.model.Result;
import com.velnevio.ringmd.datamodel.model.doctor.PracticeAddress;
import com.velnevio.ringmd.datamodel.model.patient.HealthProfile;
import com.velnevio.ringmd.datamodel.model.user.Language;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.datamodel.model.user.User;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PatientRepository extends RequestManager {

    /**
     * Unlike the other parsers, this one treats a null parse as success, so data may be null while
     * success stays true. A JsonParseException becomes parsingErrorMsg.
     */
    private static Result<List<Message.AttachedFile>> fetchAttachedFiles(long patientId, int page, int perPage) {
        Result result;
        result = ApiClient.call(ApiEndpoints.attachFilesSavedUrl(patientId, page, perPage), "GET");
        if (result.success) {
            try {
                List<Message.AttachedFile> attachedFiles;
                attachedFiles = gson.fromJson(result.content, new TypeToken<ArrayList<Message.AttachedFile>>() {}.getType());
                result.data = attachedFiles;
                result.content = null;
            } catch (JsonParseException e) {
                result.success = false;
                result.content = parsingErrorMsg;
            }
        }
        return result;
    }

    /**
     * Parses the body into a JsonObject first, so the addresses array can be read separately as
     * PracticeAddress entries and set on the patient. An empty or missing addresses array leaves
     * the parsed value in place.
     */
    private static Result<Patient> fetchPatientProfile(String patientKey) {
        AppCache cache = AppCache.getInstance(appContext);
        Patient patient;

        Result result;
        result = ApiClient.call(ApiEndpoints.patientProfileByIdUrl(patientKey), "GET");
        if (result.success) {
            try {
                User authUser;
                authUser = cache.getCurrentUser();

                JsonObject patientJson;
                // getAsJsonObject throws IllegalStateException when the body is not a JSON object,
                // which is why that exception is caught with JsonParseException.
                patientJson = new JsonParser().parse(result.content).getAsJsonObject();
                patient = gson.fromJson(patientJson, Patient.class);
                JsonArray addresses;
                addresses = patientJson.getAsJsonArray("addresses");
                if (addresses != null && addresses.size() > 0) {
                    patient.setAddresses(gson.fromJson(addresses, new TypeToken<ArrayList<PracticeAddress>>() {}.getType()));
                }
                if (patient != null) {
                    cache.cacheUser(patient);
                    // With no signed-in user, or a matching id, the fetched patient becomes the
                    // stored current user and the session user. Other patients are only cached.
                    if (authUser == null || authUser.getId() == patient.getId()) {
                        cache.saveUser(patient);

                        SessionManager manager = SessionManager.getInstance(appContext);
                        manager.setUser(patient);
                    }

                    result.data = patient;
                    result.content = null;
                } else {
                    result.success = false;
                    result.content = parsingErrorMsg;
                }
            } catch (JsonParseException | IllegalStateException e) {
                result.success = false;
                result.content = parsingErrorMsg;
            }
        }
        return result;
    }

    /**
     * Numeric ids go through the string path, so they get the cache lookup in loadPatient.
     */
    public static void loadPatientById(boolean forceRefresh, final long patientId, final RequestCallback<Patient> callback) {
        loadPatient(forceRefresh, Long.toString(patientId), callback);
    }

    public static void loadPatient(final boolean forceRefresh, final String patientKey, final RequestCallback<Patient> callback) {
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AppCache cache = AppCache.getInstance(appContext);
                Patient patient;
                boolean fetchFromServer = true;
                // Only positive integer keys can be looked up in the cache. For example, "42" is
                // checked there, while a non-numeric key such as "abc" always goes to the server.
                if (!forceRefresh && NumberUtils.isPositiveInteger(patientKey)) {
                    patient = (Patient) cache.getCachedUser(Long.parseLong(patientKey));
                    // Fetches when nothing is cached or the device is online. A cached patient is
                    // the final answer only when offline; with neither cache nor network, a fetch
                    // is still attempted.
                    fetchFromServer = patient == null || NetworkMonitor.isOnline(appContext);
                    if (patient != null) {
                        callback.setRequestResult(true, patient, null, !fetchFromServer);
                        mainHandler.post(callback);
                    }
                }

                if (fetchFromServer) {
                    requestExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            Result<Patient> result = fetchPatientProfile(patientKey);
                            callback.setRequestResult(result.success, result.data, result.content, true);
                            mainHandler.post(callback);
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds a PUT body of the auth token and a user object taken from the serialized patient,
     * then adds ids, languages, upload references and addresses. The server's returned patient is
     * applied through UserRequests.applyUserUpdate before the callback is posted.
     */
    static void updatePatient(final Patient patient, final FileUploader.FileLoadInfo avatar, final RequestCallback<Patient> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JsonParser parser = new JsonParser();
                JsonObject root = new JsonObject();
                AppCache cache = AppCache.getInstance(appContext);
                root.addProperty("user_token", cache.getAuthToken());

                JsonObject userJson;
                // Every key removed below is left out of the PUT body. A new Patient field that
                // must not be sent needs its own remove here.
                userJson = parser.parse(gson.toJson(patient)).getAsJsonObject();
                userJson.remove("profile");
                userJson.remove("avatar");
                userJson.remove("large_avatar");
                userJson.remove("authentication_token");
                userJson.remove("jwt_token");
                userJson.remove("languages");
                userJson.remove("age");
                userJson.remove("initial");
                userJson.remove("default_avatar_color");
                userJson.remove("no_avatar");
                userJson.remove("system");
                userJson.remove("approved");
                userJson.remove("can_send_message");
                userJson.remove("in_schedule");
                userJson.remove("statusInt");
                userJson.remove("status");
                userJson.remove("isReceiveNewsLetter");
                userJson.remove("need_to_update_user_info");
                userJson.remove("no_password");
                userJson.remove("balance");
                // Country and state are sent only as ids, and only when set.
                if (patient.getCountry() != null)
                    userJson.addProperty("country_id", patient.getCountry().getId());
                if (patient.getState() != null)
                    userJson.addProperty("country_state_id", patient.getState().getId());
                JsonArray languages;
                languages = new JsonArray();
                // Languages go as a flat array of ids under language_ids; getLanguages must not
                // return null.
                for (Language language : patient.getLanguages()) {
                    languages.add(language.getId());
                }
                userJson.add("language_ids", languages);
                // 19: uploaded avatar, 22: uploaded photo identification
                if (avatar != null && avatar.contentType == 19) {
                    // For an avatar upload, the temporary remote URL is taken from statusText.
                    // Otherwise the key is removed, so a serialized value is not sent back.
                    userJson.addProperty("remote_avatar_tmp_url", avatar.statusText);
                } else {
                    userJson.remove("remote_avatar_tmp_url");
                }

                // A photo identification is sent as a one-element attributes array. Its MIME type
                // and size are read from the local file at avatar.uri, and side and file_name are
                // added only when non-empty.
                if (avatar != null && avatar.contentType == 22) {
                    File file = new File(avatar.uri);
                    JsonObject fileJson = new JsonObject();
                    fileJson.addProperty("remote_path_tmp_url", avatar.statusText);
                    fileJson.addProperty("content_type", FileUtils.getMimeType(avatar.uri, appContext));
                    fileJson.addProperty("file_size", file.length());
                    if (!TextUtils.isEmpty(avatar.extra))
                        fileJson.addProperty("side", avatar.extra);
                    if (!TextUtils.isEmpty(avatar.fileName))
                        fileJson.addProperty("file_name", avatar.fileName);
                    JsonArray photos = new JsonArray();
                    photos.add(fileJson);
                    userJson.add("photo_identifications_attributes", photos);
                }

                JsonArray addressJsonArr;
                addressJsonArr = new JsonArray();
                for (PracticeAddress address : patient.getAddresses()) {
                    JsonElement addressJson = gson.toJsonTree(address);
                    // Addresses with an id of zero or less lose the id key. An address with id 0
                    // is sent without "id", while id 7 keeps it.
                    if (address.getId() <= 0)
                        addressJson.getAsJsonObject().remove("id");
                    addressJsonArr.add(addressJson);
                }
                // With no addresses, the key is left out instead of being sent as an empty array.
                if (addressJsonArr.size() > 0) {
                    userJson.add("addresses", addressJsonArr);
                }

                root.add("user", userJson);

                Result<String> result;
                result = ApiClient.call(ApiEndpoints.patientProfileUrl(patient.getId()), "PUT", root.toString());
                if (result.success) {
                    try {
                        Patient patient;
                        patient = gson.fromJson(result.content, Patient.class);

                        boolean userUpdated = UserRequests.applyUserUpdate(patient);
                        // The broadcast is sent only when applyUserUpdate reports a change, so
                        // listeners refresh only then.
                        if (userUpdated) {
                            Intent i = new Intent("com.velnevio.ringmd.ACTION_USER_INFO_UPDATED");
                            LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);
                        }
                        callback.setRequestResult(true, patient, null, true);
                    } catch (JsonParseException e) {
                        callback.setRequestResult(false, null, parsingErrorMsg, true);
                    }
                } else {
                    callback.setRequestResult(false, null, result.content, true);
                }
                mainHandler.post(callback);
            }
        });
    }

    /**
     * Sends any mix of a health profile and basic user fields in one PUT. Both are optional, and
     * the auth token is always sent.
     */
    public static void updatePatientHealthProfile(final Patient patient, final HealthProfile profile, final RequestCallback<Patient> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JsonParser parser = new JsonParser();
                JsonObject root = new JsonObject();
                AppCache cache = AppCache.getInstance(appContext);
                root.addProperty("user_token", cache.getAuthToken());

                if (profile != null) {
                    JsonObject profileJson;
                    profileJson = parser.parse(gson.toJson(profile)).getAsJsonObject();
                    // A negative completed step is dropped, so the server value for that step is
                    // not overwritten.
                    if (profile.getCompletedStep() < 0)
                        profileJson.remove("profile_completed_step");
                    root.add("profile", profileJson);
                }

                // Birthday is only sent together with a non-empty gender; with an empty gender, a
                // set birthday is left out as well.
                if (!TextUtils.isEmpty(patient.getGender())) {
                    JsonObject userJson = new JsonObject();
                    userJson.addProperty("gender", patient.getGender());
                    if (!TextUtils.isEmpty(patient.getBirthday()))
                        userJson.addProperty("birthday", patient.getBirthday());
                    root.add("user", userJson);
                }

                Result<String> result;
                result = ApiClient.call(ApiEndpoints.patientProfileUrl(patient.getId()), "PUT", root.toString());
                if (result.success) {
                    try {
                        Patient patient;
                        patient = gson.fromJson(result.content, Patient.class);

                        boolean userUpdated = UserRequests.applyUserUpdate(patient);
                        if (userUpdated) {
                            Intent i = new Intent("com.velnevio.ringmd.ACTION_USER_INFO_UPDATED");
                            LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);
                        }
                        callback.setRequestResult(true, patient, null, true);
                    } catch (JsonParseException e) {
                        callback.setRequestResult(false, null, parsingErrorMsg, true);
                    }
                } else {
                    callback.setRequestResult(false, null, result.content, true);
                }
                mainHandler.post(callback);
            }
        });
    }

    /**
     * Reads the doctor's notes on this patient from the server; nothing is cached.
     */
    public static void fetchPatientNotes(final long patientId, final RequestCallback<PatientNotes> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Result<String> result;
                result = ApiClient.call(ApiEndpoints.doctorNotesWithPatientUrl(patientId), "GET");
                if (result.success) {
                    try {
                        PatientNotes notes;
                        notes = gson.fromJson(result.content, PatientNotes.class);
                        if (notes != null) {
                            callback.setRequestResult(true, notes, null, true);
                        } else {
                            callback.setRequestResult(false, null, parsingErrorMsg, true);
                        }
                    } catch (JsonParseException e) {
                        callback.setRequestResult(false, null, parsingErrorMsg, true);
                    }
                } else {
                    callback.setRequestResult(false, null, result.content, true);
                }
                mainHandler.post(callback);
            }
        });
    }

    /**
     * Sends the patient id at the top level and the note text nested under doctor_note. The
     * server's notes object is what is delivered.
     */
    public static void createPatientNote(final long patientId, final String content, final RequestCallback<PatientNotes> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JsonObject root = new JsonObject();
                root.addProperty("user_token", AppCache.getInstance(appContext).getAuthToken());
                root.addProperty("patient_id", patientId);
                JsonObject noteJson = new JsonObject();
                noteJson.addProperty("content", content);
                root.add("doctor_note", noteJson);

                Result<String> result;
                result = ApiClient.call(ApiEndpoints.doctorNotesUrl(), "POST", root.toString());
                if (result.success) {
                    try {
                        PatientNotes notes;
                        notes = gson.fromJson(result.content, PatientNotes.class);
                        if (notes != null) {
                            callback.setRequestResult(true, notes, null, true);
                        } else {
                            callback.setRequestResult(false, null, parsingErrorMsg, true);
                        }
                    } catch (JsonParseException e) {
                        callback.setRequestResult(false, null, parsingErrorMsg, true);
                    }
                } else {
                    callback.setRequestResult(false, null, result.content, true);
                }
                mainHandler.post(callback);
            }
        });
    }

    /**
     * Runs fetchAttachedFiles on the request executor and posts its Result as final. Page and
     * perPage are passed straight through to the URL.
     */
    public static void loadAttachedFiles(final long patientId, final int page, final int perPage, final RequestCallback<List<Message.AttachedFile>> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Result<List<Message.AttachedFile>> result = fetchAttachedFiles(patientId, page, perPage);
                callback.setRequestResult(result.success, result.data, result.content, true);
                mainHandler.post(callback);
            }
        });
    }
}
