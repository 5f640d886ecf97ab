/*
 * Keeps a local SQLite cache of server data and wearable readings, and turns model objects into
 * rows and back. open() must run first: it builds the nested helper, which creates or upgrades the
 * schema, and keeps the writable database that every other method uses. Several tables store a few
 * plain columns for filtering and sorting, plus a raw column holding the Gson JSON of the whole
 * object, which readers parse back. Methods that save a list run their put helper for each item
 * inside one transaction and reuse one ContentValues. Paged readers turn a 1-based page or an
 * offset into an SQLite LIMIT clause.
 */
package app.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import app.api.RequestFacade;

import app.ring.vital.ActivityRecord;
import app.ring.vital.StatusTime;

import app.util.DateTimeUtils;

import com.google.gson.Gson;
import com.velnevio.ringmd.datamodel.model.Message;
import com.velnevio.ringmd.datamodel.model.PackageRequest;
import com.velnevio.ringmd.datamodel.model.Request;
import com.velnevio.ringmd.datamodel.model.RingNotification;
import com.velnevio.ringmd.datamodel.model.SearchOption;
import com.velnevio.ringmd.datamodel.model.doctor.Hospital;
import com.velnevio.ringmd.datamodel.model.doctor.MedicalSchool;
import com.velnevio.ringmd.datamodel.model.doctor.Speciality;
import com.velnevio.ringmd.datamodel.model.user.Language;
import com.velnevio.ringmd.datamodel.model.user.Provider;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

class CacheDatabase {
    /**
     * Passed to the helper, which runs onUpgrade with the stored version as oldV whenever that
     * version is lower. When raising this, add a case for the previous value in onUpgrade ahead of
     * default. An unlisted oldV falls into default, which drops and recreates every table.
     */
    private static final int DATABASE_VERSION = 43;

    /**
     * dbHelper and db stay null until open() runs. Every query and write goes through db, so
     * calling any other method first throws a NullPointerException.
     */
    private CacheDbHelper dbHelper;
    private SQLiteDatabase db;
    /**
     * Only the application context is kept, so the helper built in open() does not hold on to the
     * caller's own context.
     */
    private Context context;
    /**
     * Writes and reads every raw JSON column. A model change that Gson can no longer parse affects
     * each table that stores raw JSON.
     */
    private Gson gson = RequestFacade.getGson();

    /**
     * Parses the date strings of package requests and appointments into epoch milliseconds for the
     * sortable columns. A string it cannot parse leaves that column at the default 3654172800000.
     */
    private DateFormat dateFormat = DateTimeUtils.getDateFormat();

    CacheDatabase(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Trim the doctor cache by removing non-favourite doctors from the last pages once it
     * contains too many entries.
     */
    private void trimDoctorCache() {
        // The count includes favourite rows, but only non-favourite rows are deleted below.
        long nrows = countRows("doctors");
        // Example: 650 rows give a LIMIT of 650 − 400 = 250, so up to 250 non-favourite rows are
        // removed. With fewer non-favourites, fewer rows go and the table stays above 400. At 500
        // rows or fewer nothing is deleted.
        if (nrows > 500) {
            // Remove the non-favourite rows with the highest page
            long rowsToKeep = 500 - 100;
            // The subquery picks the ids so that an order and a limit can apply. ORDER BY page
            // DESC removes the highest positions first. Rows that saveProviders marked stale with
            // page 18101985 sort above any smaller page value, so they go before those.
            db.delete("doctors",
                    "_id IN (SELECT _id FROM doctors"
                            + " WHERE is_favorite=0"
                            + " ORDER BY page DESC"
                            + " LIMIT " + (nrows - rowsToKeep) + ")",
                    null);
        }
    }

    /**
     * Empties the same 18 tables that onCreate defines and that the default branch of onUpgrade
     * drops, and keeps the schema. A new table has to be added in all three places.
     */
    public void clearAllTables() {
        db.delete("hospitals", null, null);
        db.delete("languages", null, null);
        db.delete("specialities", null, null);
        db.delete("notifications", null, null);
        db.delete("medicalschools", null, null);
        db.delete("appointments", null, null);
        db.delete("messages", null, null);
        db.delete("medical_conditions", null, null);
        db.delete("family_histories", null, null);
        db.delete("doctors", null, null);
        db.delete("search_option", null, null);
        db.delete("file_cache_info", null, null);
        db.delete("health_data", null, null);
        db.delete("package_requests", null, null);
        db.delete("sleep_data", null, null);
        db.delete("wearable_data", null, null);
        db.delete("all_notifications", null, null);
        db.delete("consultation_reports", null, null);
    }

    /**
     * Closing the helper also closes db, so isOpen() then returns false and open() must run again
     * before any further call.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Plain insert leaves an existing row with the same _id in place and returns -1 instead of
     * throwing. A new list therefore replaces old rows only if clearLanguages has emptied the
     * table first.
     */
    void saveLanguages(List<Language> languages) {
        // setTransactionSuccessful runs only after the whole loop. If any insert throws,
        // endTransaction rolls back every row of this batch.
        db.beginTransaction();
        ContentValues values = new ContentValues();
        try {
            for (Language language : languages) {
                putLanguage(language, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Uses plain insert keyed on id, so rows already cached under an id are kept unless
     * clearMedicalSchools ran before.
     */
    void saveMedicalSchools(List<MedicalSchool> medicalSchools) {
        db.beginTransaction();
        ContentValues values = new ContentValues();
        try {
            for (MedicalSchool medicalSchool : medicalSchools) {
                putMedicalSchool(medicalSchool, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    void clearSearchOptions() {
        db.delete("search_option", null, null);
    }

    void clearHospitals() {
        db.delete("hospitals", null, null);
    }

    void clearLanguages() {
        db.delete("languages", null, null);
    }

    /**
     * Rows are replaced by _id, so saving the same notification again updates its time and JSON
     * instead of adding a second row.
     */
    void saveAllNotifications(List<RingNotification> notifications) {
        db.beginTransaction();
        ContentValues values = new ContentValues();
        try {
            for (RingNotification notification : notifications) {
                putAllNotification(values, notification);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    void clearSpecialities() {
        db.delete("specialities", null, null);
    }

    /**
     * Returns an empty list when the table is empty. The projection order sets the indexes 0 and 1
     * read below.
     */
    List<Hospital> getHospitals() {
        String[] projection = {
                "id",
                "label",
        };
        Cursor c = db.query("hospitals", projection, null, null, null, null, null);
        List<Hospital> hospitals = new ArrayList<>(c.getCount());
        if (c.moveToFirst()) {
            do {
                Hospital hospital = new Hospital(c.getInt(0), c.getString(1));
                hospitals.add(hospital);
            } while (c.moveToNext());
        }

        c.close();
        return hospitals;
    }

    /**
     * Column indexes 0 to 4 follow the projection order. Changing the projection means changing
     * the getter indexes with it.
     */
    List<Language> getLanguages() {
        String[] projection = {
                "_id",
                "iso6391_code",
                "english_name",
                "native_name",
                "locale",
        };

        // No selection or order is given, so the languages come back in the table's storage order.
        Cursor c = db.query("languages", projection, null, null, null, null, null);
        List<Language> languages = new ArrayList<>(c.getCount());
        if (c.moveToFirst()) {
            do {
                Language l = new Language();
                l.setId(c.getInt(0));
                l.setIso6391Code(c.getString(1));
                l.setEnglishName(c.getString(2));
                l.setNativeName(c.getString(3));
                l.setLocale(c.getString(4));
                languages.add(l);
            } while (c.moveToNext());
        }
        c.close();

        return languages;
    }

    /**
     * Builds each MedicalSchool from the id and label columns, in the order SQLite returns them.
     * An empty table gives an empty list.
     */
    List<MedicalSchool> getMedicalSchools() {
        String[] projection = {
                "id",
                "label",
        };
        Cursor c = db.query("medicalschools", projection, null, null, null, null, null);
        List<MedicalSchool> medicalSchools = new ArrayList<>(c.getCount());
        if (c.moveToFirst()) {
            do {
                MedicalSchool medicalSchool = new MedicalSchool(c.getInt(0), c.getString(1));
                medicalSchools.add(medicalSchool);
            } while (c.moveToNext());
        }
        c.close();
        return medicalSchools;
    }

    /**
     * Sorted by the position column, which saveConsultationReports sets to the index in the saved
     * list. A row whose JSON fails to parse is printed and skipped, and the loop goes on with the
     * next row.
     */
    List<Request> getConsultationReports() {
        String[] projection = {
                "raw",
        };
        Cursor c = db.query("consultation_reports", projection, null, null, null, null, "position ASC");
        List<Request> requests = new ArrayList<>(c.getCount());
        if (c.moveToFirst()) {
            do {
                String raw = c.getString(0);
                try {
                    Request request = gson.fromJson(raw, Request.class);
                    requests.add(request);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (c.moveToNext());
        }
        c.close();
        return requests;
    }

    /**
     * Reads only the first row the query returns, and returns null on an empty table.
     * saveSearchOption inserts without replacing, so several rows can exist unless
     * clearSearchOptions runs between saves.
     */
    SearchOption getSearchOption() {
        String[] projection = {
                "raw",
        };
        Cursor c = db.query("search_option", projection, null, null, null, null, null);
        SearchOption searchOption = null;
        if (c.moveToFirst()) {
            String raw = c.getString(0);
            searchOption = gson.fromJson(raw, SearchOption.class);
        }
        c.close();

        return searchOption;
    }

    /**
     * Returns false before open() has run, because db is still null then, and also after close().
     */
    public boolean isOpen() {
        return db != null && db.isOpen();
    }

    /**
     * Each call builds a new helper. getWritableDatabase creates the schema the first time, runs
     * onUpgrade when the stored version is older than DATABASE_VERSION, and throws if the file
     * cannot be opened.
     */
    public void open() {
        dbHelper = new CacheDbHelper(context);
        db = dbHelper.getWritableDatabase();
    }

    /**
     * Only the doctors table is trimmed here. All other tables keep growing until they are
     * cleared.
     */
    public void trimCache() {
        trimDoctorCache();
    }

    /**
     * Plain insert keyed on id, so the new list replaces old hospitals only after clearHospitals
     * has run.
     */
    void saveHospitals(List<Hospital> hospitals) {
        db.beginTransaction();
        ContentValues values = new ContentValues();
        try {
            for (Hospital hospital : hospitals) {
                putHospital(hospital, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * putPackageRequest replaces rows by id, so a package request already cached is overwritten
     * and not duplicated.
     */
    void savePackageRequests(List<PackageRequest> packageRequests) {
        db.beginTransaction();
        ContentValues values = new ContentValues();
        try {
            for (PackageRequest packageRequest : packageRequests) {
                putPackageRequest(packageRequest, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A null or empty type skips the filter and returns every speciality. Otherwise LIKE with no
     * wildcard must match the whole role, ignoring ASCII case, so 'Doctor' also finds a stored
     * 'doctor'. A % or _ inside type acts as a wildcard.
     */
    List<Speciality> getSpecialities(String type) {
        String[] projection = {
                "_id",
                "parent_id",
                "count",
                "name",
                "display_name",
                "image_url",
                "level",
                "role",
        };
        String selection = null;
        String[] selectionArgs = null;
        if (!TextUtils.isEmpty(type)) {
            selection = " role LIKE ? ";
            selectionArgs = new String[]{type};
        }
        Cursor c = db.query("specialities", projection, selection, selectionArgs, null, null, null);
        List<Speciality> specialities = new ArrayList<>(c.getCount());
        if (c.moveToFirst()) {
            do {
                Speciality s = new Speciality();
                s.setId(c.getInt(0));
                s.setParent_id(c.getInt(1));
                s.setCount(c.getInt(2));
                s.setName(c.getString(3));
                s.setDisplay_name(c.getString(4));
                s.setImage(c.getString(5));
                s.setLevel(c.getInt(6));
                s.setRole(c.getString(7));
                specialities.add(s);
            } while (c.moveToNext());
        }
        c.close();
        return specialities;
    }

    /**
     * Returns notifications of one type, newest first by the time column. Each one is parsed from
     * its raw JSON.
     */
    List<RingNotification> getNotificationsByType(String type) {
        String[] projection = {
                "type",
                "time",
                "raw",
        };
        String selection = "type LIKE ?";
        String sortOrder = "time DESC";
        Cursor c = db.query("notifications", projection, selection, new String[]{type}, null, null, sortOrder);
        List<RingNotification> notifications = new ArrayList<>(c.getCount());
        if (c.moveToFirst()) {
            do {
                String raw = c.getString(2);
                RingNotification notification = gson.fromJson(raw, RingNotification.class);
                notifications.add(notification);
            } while (c.moveToNext());
        }
        c.close();
        return notifications;
    }

    /**
     * Each message is stored as latest and not continuous. putMessage first clears is_latest for
     * the same pair of users, in both directions, so only the last message of each pair in the
     * list keeps is_latest=1.
     */
    void saveMessages(List<Message> messages) {
        db.beginTransaction();
        ContentValues values = new ContentValues();
        try {
            for (Message message : messages) {
                putMessage(message, true, false, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Retrieve a notification with given ID.
     *
     * @param id of the notification
     * @return a notification, or <code>null</code> if not found
     */
    RingNotification getNotification(long id) {
        String[] projection = {
                "_id",
                "raw",
        };
        // The id is a long, so it is written into the SQL as a plain number. Matching the primary
        // key returns at most one row.
        String selection = "_id=" + id;
        Cursor c = db.query("notifications", projection, selection, null, null, null, null);
        RingNotification notification = null;
        if (c.moveToFirst()) {
            String raw = c.getString(1);
            notification = gson.fromJson(raw, RingNotification.class);
        }
        c.close();
        return notification;
    }

    /**
     * Returns null when no row has this id, and also when the cached JSON has no user.
     */
    PackageRequest getPackageRequest(long id) {
        String[] projection = {
                "id",
                "raw",
        };
        String selection = "id=" + id;
        Cursor c = db.query("package_requests", projection, selection, null, null, null, null);
        PackageRequest packageRequest = null;
        if (c.moveToFirst()) {
            String raw = c.getString(1);
            packageRequest = gson.fromJson(raw, PackageRequest.class);
            // A request cached without a user is not returned
            if (packageRequest.getUser() == null) {
                packageRequest = null;
            }
        }
        c.close();
        return packageRequest;
    }

    void clearMedicalSchools() {
        db.delete("medicalschools", null, null);
    }

    /**
     * All three columns are set on every call, so a ContentValues reused across a loop carries no
     * keys from the previous item. Rows are replaced by _id.
     */
    void putAllNotification(ContentValues values, RingNotification notification) {
        if (values == null)
            values = new ContentValues();
        values.put("_id", notification.getId());
        values.put("time", notification.getTime());

        String json = gson.toJson(notification);
        values.put("raw", json);

        db.insertWithOnConflict("all_notifications", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The cases match the selections in getPackageRequests. 'requested' means state 'accepted'
     * with next_appointment_time still at the default 3654172800000, which putPackageRequest
     * stores when no next time was parsed. 'accepted' means state 'accepted' with any other time.
     * Any other state leaves where null, which deletes every package request. A null state throws
     * from the switch.
     */
    void deletePackageRequests(String state) {
        String where = null;
        switch (state) {
            case "requested":
                where = "state LIKE 'accepted' "
                        + "AND next_appointment_time"
                        + " == " + 3654172800000L;
                break;
            case "accepted":
                where = "state LIKE 'accepted' "
                        + "AND next_appointment_time"
                        + " <> " + 3654172800000L;
                break;
            case "finished":
                where = "state LIKE 'finished'";
                break;
        }
        db.delete("package_requests", where, null);
    }

    /**
     * Get the time the given file was last accessed.
     *
     * @param fileName name of the cached file
     * @return last access time in milliseconds from 1970, or 0 if unknown
     */
    long getFileLastAccessedTime(String fileName) {
        // The name is a LIKE pattern, so the match ignores ASCII case. The result is 0 when the
        // file was never touched or when its entry was deleted.
        String selection = "file_name LIKE ?";
        String[] projection = {
                "last_accessed_time",
        };
        long lastAccessed = 0;
        Cursor c = db.query("file_cache_info", projection, selection, new String[]{fileName}, null, null, null);
        if (c.moveToFirst()) {
            lastAccessed = c.getLong(0);
        }
        c.close();

        return lastAccessed;
    }

    /**
     * Sorting datetime in descending order with limit "0, 1" reads only the newest row for this
     * band. The result is 0 when the band has no rows.
     */
    int getLatestHealthDataTime(String mac) {
        String where = "band_mac_address = ?";
        String[] columns = new String[]{"datetime"};
        Cursor c = db.query("health_data", columns, where, new String[]{mac}, null, null, "datetime DESC", "0, 1");
        int time = 0;
        if (c.moveToFirst()) {
            time = c.getInt(0);
        }
        c.close();
        return time;
    }

    /**
     * file_name is the primary key, so the replace keeps one row per file and overwrites its time
     * with the current clock in milliseconds.
     */
    void touchFileCache(String fileName) {
        ContentValues values = new ContentValues();
        values.put("file_name", fileName);
        values.put("last_accessed_time", System.currentTimeMillis());
        db.insertWithOnConflict("file_cache_info", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns the cached message with the given id and whether it is marked as continuous.
     *
     * @param id Message id
     * @return The message with its continuous thread status, or null if not found
     */
    private Pair<Message, Boolean> getMessageWithContinuous(long id) {
        // replaceMessageThread calls this to remember a message's continuous flag before that
        // message is rewritten. A missing id returns null, not a pair with a null message.
        String selection = "_id=" + id;
        String[] projection = {"raw", "is_continuous"};
        Cursor c = db.query("messages", projection, selection, null, null, null, null);
        Message message = null;
        boolean isContinuous = false;
        if (c.moveToFirst()) {
            String raw = c.getString(0);
            message = gson.fromJson(raw, Message.class);
            isContinuous = c.getInt(1) == 1;
        }
        c.close();
        if (message != null) {
            return new Pair<>(message, isContinuous);
        }
        return null;
    }

    /**
     * The position is the list index, and getConsultationReports sorts by it. Reports not in this
     * list keep their old rows and positions unless clearConsultationReports runs first.
     */
    void saveConsultationReports(List<Request> reports) {
        db.beginTransaction();
        ContentValues values = new ContentValues();
        try {
            for (int i = 0; i < reports.size(); i++) {
                Request report = reports.get(i);
                putConsultationReport(values, report, i);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Count all rows in the given table.
     *
     * @param tableName name of the table
     * @return number of rows
     */
    private long countRows(String tableName) {
        return DatabaseUtils.queryNumEntries(db, tableName);
    }

    /**
     * offset and limit become "offset,limit": for example 20 and 10 read the 21st to 30th rows in
     * sort order. A state other than the three cases leaves selection and sortOrder null, which
     * returns all rows in table order. A null state throws.
     */
    List<PackageRequest> getPackageRequests(String state, int offset, int limit) {
        String[] projection = {
                "id",
                "state",
                "next_appointment_time",
                "last_finished_time",
                "purchased_on",
                "number_of_sessions",
                "finished_online_sessions",
                "offline_session_count",
                "raw",
        };

        String selection = null;
        String sortOrder = null;
        // 'requested' and 'accepted' both read rows with state 'accepted'. They differ only in
        // whether next_appointment_time still holds the default 3654172800000 that
        // putPackageRequest writes when no time parses.
        switch (state) {
            case "requested":
                selection = "state LIKE 'accepted' "
                        + "AND next_appointment_time"
                        + " == " + 3654172800000L;
                sortOrder = "next_appointment_time ASC, "
                        + "purchased_on DESC";
                break;
            case "accepted":
                selection = "state LIKE 'accepted' "
                        + "AND next_appointment_time"
                        + " <> " + 3654172800000L;
                sortOrder = "next_appointment_time ASC, "
                        + "purchased_on DESC";
                break;
            case "finished":
                selection = "state LIKE 'finished'";
                sortOrder = "last_finished_time DESC";
                break;
        }

        String limitString = offset + "," + limit;
        Cursor c = db.query("package_requests", projection, selection, null, null, null, sortOrder, limitString);
        List<PackageRequest> packageRequests = new ArrayList<>(c.getCount());
        if (c.moveToFirst()) {
            do {
                String raw = c.getString(8);
                PackageRequest packageRequest = null;
                // Rows whose JSON fails to parse and rows without a user are dropped. The list can
                // therefore hold fewer than limit items even when more matching rows exist.
                try {
                    packageRequest = gson.fromJson(raw, PackageRequest.class);
                } catch (Exception e) {
                    // Let packageRequest equal null
                }
                if (packageRequest != null && packageRequest.getUser() != null) {
                    packageRequests.add(packageRequest);
                }
            } while (c.moveToNext());
        }
        c.close();
        return packageRequests;
    }

    /**
     * The value 'notification' means every type except 'message'. Any other value deletes only
     * rows of exactly that type, through a bound argument. A null type throws from equals.
     */
    void deleteNotifications(String type) {
        String selection;
        String[] selectionArgs = null;
        if (type.equals("notification")) {
            selection = "type NOT LIKE 'message'";
        } else {
            selection = "type LIKE ?";
            selectionArgs = new String[]{type};
        }
        db.delete("notifications", selection, selectionArgs);
    }

    void clearDoctors() {
        db.delete("doctors", null, null);
    }

    /**
     * Removes only the access-time record for this name. The file itself is not touched here.
     */
    void deleteFileCache(String fileName) {
        String selection = "file_name LIKE ?";
        db.delete("file_cache_info", selection, new String[]{fileName});
    }

    void clearConsultationReports() {
        db.delete("consultation_reports", null, null);
    }

    /**
     * A reused ContentValues is cleared first, so no key from the previous item ends up in this
     * row. With null, the method makes its own.
     */
    private void putHospital(Hospital hospital, ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        } else {
            values.clear();
        }

        values.put("id", hospital.getId());
        values.put("label", hospital.getLabel());
        db.insert("hospitals", null, values);
    }

    /**
     * putSpeciality uses plain insert keyed on _id, so the new list replaces old rows only after
     * clearSpecialities.
     */
    void saveSpecialities(List<Speciality> specialities) {
        db.beginTransaction();
        ContentValues values = new ContentValues();
        try {
            for (Speciality speciality : specialities) {
                putSpeciality(speciality, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void putLanguage(Language language, ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        } else {
            values.clear();
        }
        values.put("_id", language.getId());
        values.put("iso6391_code", language.getIso6391Code());
        values.put("english_name", language.getEnglishName());
        values.put("native_name", language.getNativeName());
        values.put("locale", language.getLocale());
        db.insert("languages", null, values);
    }

    /**
     * Returns null when no row exists, and also when the cached request has neither a caller nor a
     * receiver.
     */
    Request getAppointment(long id) {
        String[] projection = {
                "id",
                "raw",
        };
        String selection = "id=" + id;
        Cursor c = db.query("appointments", projection, selection, null, null, null, null);
        Request request = null;
        if (c.moveToFirst()) {
            String raw = c.getString(1);
            request = gson.fromJson(raw, Request.class);
            if (request.getCaller() == null && request.getReceiver() == null) {
                // A request cached without caller and receiver is not returned
                request = null;
            }
        }
        c.close();
        return request;
    }

    /**
     * The column names written here must match the projection of getSpecialities. The value of
     * getImage() goes into image_url.
     */
    private void putSpeciality(Speciality speciality, ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        } else {
            values.clear();
        }
        values.put("_id", speciality.getId());
        values.put("parent_id", speciality.getParentId());
        values.put("count", speciality.getCount());
        values.put("name", speciality.getName());
        values.put("display_name", speciality.getDisplayName());
        values.put("image_url", speciality.getImage());
        values.put("level", speciality.getLevel());
        values.put("role", speciality.getRole());

        db.insert("specialities", null, values);
    }

    /**
     * Delete all appointments with a given state, or all appointments if the state is unknown.
     *
     * @param state appointment state
     */
    void deleteAppointments(String state) {
        // The state is pasted into the SQL only after it equals one of three fixed words, so no
        // caller text reaches the statement. Anything else, including null, keeps selection null
        // and removes every row.
        String selection = null;
        if ("requested".equals(state) || "accepted".equals(state)
                || "finished".equals(state)) {
            selection = "state LIKE '" + state + "'";
        }
        db.delete("appointments", selection, null);
    }

    /**
     * Mark all messages between two users as not latest.
     *
     * @param firstUser  id of one user
     * @param secondUser id of the other user
     */
    private void markMessagesNotLatest(long firstUser, long secondUser) {
        // Both directions are covered, so a conversation has one latest row whichever user sent
        // it. Only rows still flagged as latest are rewritten.
        String selection = "((sender_id=" + firstUser
                + " AND receiver_id=" + secondUser + ")"
                + " OR (sender_id=" + secondUser
                + " AND receiver_id=" + firstUser + "))"
                + " AND is_latest=1";
        ContentValues values = new ContentValues();
        values.put("is_latest", 0);
        db.update("messages", values, selection, null);
    }

    /**
     * Only raw is rewritten. The id, name and flag columns keep their first-saved values, so
     * searchMessages still filters on the names stored when the row was created.
     */
    void updateMessage(Message message) {
        String selection = "_id=" + message.getId();
        ContentValues values = new ContentValues();
        values.put("raw", gson.toJson(message));
        db.update("messages", values, selection, null);
    }

    /**
     * Each call inserts another row and does not replace one. getSearchOption reads only the first
     * row it gets.
     */
    void saveSearchOption(SearchOption searchOption) {
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("raw", gson.toJson(searchOption));
            db.insert("search_option", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * sleep_data has UNIQUE (type, band_mac_address, time) ON CONFLICT REPLACE, so a record with
     * the same state, band and start time overwrites the old row.
     */
    void saveSleepRecords(String address, List<StatusTime> sleepRecords) {
        db.beginTransaction();
        ContentValues values = new ContentValues();
        try {
            for (StatusTime sleepRecord : sleepRecords) {
                putSleepRecord(address, sleepRecord, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * page is 1-based: page 3 with per_page 10 gives LIMIT "20, 10", which means 10 rows after
     * skipping 20, newest first.
     */
    List<RingNotification> getAllNotifications(int page, int per_page) {
        String[] projection = {
                "time",
                "raw",
        };
        String sortOrder = "time DESC";
        String limit = (page - 1) * per_page + ", " + per_page;
        Cursor c = db.query("all_notifications", projection, null, null, null, null, sortOrder, limit);
        List<RingNotification> notifications = new ArrayList<>(c.getCount());
        if (c.moveToFirst()) {
            do {
                String raw = c.getString(1);
                RingNotification notification = gson.fromJson(raw, RingNotification.class);
                notifications.add(notification);
            } while (c.moveToNext());
        }
        c.close();
        return notifications;
    }

    /**
     * Filters on end_time, not on the start. A negative start drops the lower bound, and an end of
     * 0 or less drops the upper bound, so (-1, 0) returns every record of the band. The lower
     * bound is inclusive and the upper bound exclusive.
     */
    List<StatusTime> getSleepRecords(String address, long startEpochTime, long endEpoch) {
        StringBuilder sb = new StringBuilder();
        sb.append("band_mac_address").append(" = ?");

        if (startEpochTime >= 0) {
            sb.append(" AND ").append("end_time").append(">=").append(startEpochTime);
        }
        if (endEpoch > 0) {
            sb.append(" AND ").append("end_time").append("<").append(endEpoch);
        }
        String[] columns = new String[]{"time", "type", "end_time"};
        String selection = sb.toString();
        Cursor c = db.query("sleep_data", columns, selection, new String[]{address}, null, null, "time DESC");
        List<StatusTime> sleepRecords = new ArrayList<>(c.getCount());
        if (c.moveToFirst()) {
            do {
                StatusTime sleepRecord = new StatusTime();
                sleepRecord.setHours(c.getInt(0));
                sleepRecord.setState(c.getInt(1));
                sleepRecord.setMinutes((c.getInt(2) - sleepRecord.getStartTime()) / 60);
                sleepRecords.add(sleepRecord);
            } while (c.moveToNext());
        }
        c.close();
        // Rows are read in descending time order but re-sorted with
        // StatusTime.StatusTimeComparator before returning, so that comparator sets the final
        // order.
        Collections.sort(sleepRecords, new StatusTime.StatusTimeComparator());
        return sleepRecords;
    }

    /**
     * type and object_id are kept as separate columns, so the count and delete methods can filter
     * without parsing JSON. Rows are replaced by _id.
     */
    void putNotification(ContentValues values, RingNotification notification) {
        if (values == null)
            values = new ContentValues();
        values.put("_id", notification.getId());
        values.put("type", notification.getType());
        values.put("object_id", notification.getObjectId());
        values.put("time", notification.getTime());

        String json = gson.toJson(notification);
        values.put("raw", json);

        db.insertWithOnConflict("notifications", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Count notifications of a given type.
     *
     * @param type notification type
     * @return the number of notifications with the specified type
     */
    long countNotificationsByType(String type) {
        String selection = "type LIKE ?";
        return DatabaseUtils.queryNumEntries(db, "notifications", selection, new String[]{type});
    }

    /**
     * Count notifications of a given type and object id.
     *
     * @param type     notification type
     * @param objectId id of the object the notification refers to
     * @return the number of notifications with the specified type and object id
     */
    long countNotificationsByTypeAndObject(String type, long objectId) {
        // objectId is a long written into the SQL as a number. Only type goes through a bound
        // argument.
        String selection = "type LIKE ?"
                + " AND object_id=" + objectId;
        return DatabaseUtils.queryNumEntries(db, "notifications", selection, new String[]{type});
    }

    void deleteNotification(long id) {
        String selection = "_id=" + id;
        db.delete("notifications", selection, null);
    }

    /**
     * Removes every notification of this type about one object. A type containing % or _ matches
     * as a LIKE pattern.
     */
    void deleteNotificationsByObject(long objectId, String type) {
        String selection = "object_id=" + objectId
                + " AND type LIKE ?";
        db.delete("notifications", selection, new String[]{type});
    }

    /**
     * Clears a reused ContentValues before filling it, like the other put helpers. A duplicate id
     * is ignored by the plain insert.
     */
    private void putMedicalSchool(MedicalSchool medicalSchool, ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        } else {
            values.clear();
        }

        values.put("id", medicalSchool.getId());
        values.put("label", medicalSchool.getLabel());
        db.insert("medicalschools", null, values);
    }

    /**
     * Saves a single request without a transaction. Passing null makes putPackageRequest create
     * its own ContentValues.
     */
    void savePackageRequest(PackageRequest packageRequest) {
        putPackageRequest(packageRequest, null);
    }

    private void putPackageRequest(PackageRequest packageRequest, ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        } else {
            values.clear();
        }
        values.put("id", packageRequest.getId());
        values.put("state", packageRequest.getState());
        values.put("token", packageRequest.getToken());
        values.put("number_of_sessions", packageRequest.getNumberOfSessions());
        values.put("offline_session_count", packageRequest.getOfflineSessionCount());
        values.put("finished_online_sessions", packageRequest.getFinishedOnlineSessions());

        // An empty or unparseable string keeps 3654172800000. getPackageRequests and
        // deletePackageRequests compare next_appointment_time against exactly this value to tell
        // 'requested' from 'accepted', so any change here must be made there too.
        long nextAppointmentTime = 3654172800000L;
        String nextAppointmentTimeString = packageRequest.getNextAppointmentTime();
        if (!TextUtils.isEmpty(nextAppointmentTimeString)) {
            try {
                nextAppointmentTime = dateFormat.parse(nextAppointmentTimeString).getTime();
            } catch (ParseException e) {
                // Keep the default value
            }
        }
        values.put("next_appointment_time", nextAppointmentTime);

        // Same default and parsing for the last finished time. The 'finished' listing sorts on
        // this column in descending order.
        long lastFinishedTime = 3654172800000L;
        String lastFinishedTimeString = packageRequest.getLastFinishedTime();
        if (!TextUtils.isEmpty(lastFinishedTimeString)) {
            try {
                lastFinishedTime = dateFormat.parse(lastFinishedTimeString).getTime();
            } catch (ParseException e) {
                // Keep the default value
            }
        }
        values.put("last_finished_time", lastFinishedTime);

        // purchased_on breaks ties after next_appointment_time in the 'requested' and 'accepted'
        // listings, newest purchase first.
        long purchasedOn = 3654172800000L;
        String purchasedOnString = packageRequest.getPurchasedOn();
        if (!TextUtils.isEmpty(purchasedOnString)) {
            try {
                purchasedOn = dateFormat.parse(purchasedOnString).getTime();
            } catch (ParseException e) {
                // Keep the default value
            }
        }
        values.put("purchased_on", purchasedOn);

        String raw = gson.toJson(packageRequest);
        values.put("raw", raw);

        // Replacing on id means a refreshed request overwrites its old row, including every
        // sortable column.
        db.insertWithOnConflict("package_requests", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Used in a loop by saveConsultationReports. All three keys are overwritten on each call, so a
     * reused ContentValues keeps no stale values.
     */
    void putConsultationReport(ContentValues values, Request report, int position) {
        if (values == null) {
            values = new ContentValues();
        }
        values.put("id", report.getId());
        values.put("position", position);

        String raw = gson.toJson(report);
        values.put("raw", raw);

        db.insertWithOnConflict("consultation_reports", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    List<Request> getAppointments(String state, String tokenQuery, int offset, int limit) {
        String[] projection = {
                "id",
                "state",
                "accepted_call_time",
                "updated_time",
                "raw",
        };

        String selection = null;
        String sortOrder = null;

        // An unknown state adds no state filter and no order. A null state throws from the switch.
        switch (state) {
            case "requested":
                selection = "state LIKE 'requested'";
                sortOrder = "updated_time DESC";
                break;
            case "accepted":
                selection = "state LIKE 'accepted'";
                sortOrder = "accepted_call_time ASC, updated_time DESC";
                break;
            case "finished":
                selection = "state LIKE 'finished'";
                sortOrder = "accepted_call_time DESC";
                break;
        }

        // sqlEscapeString quotes tokenQuery and doubles any single quotes in it. With no % inside,
        // LIKE must match the whole token, ignoring ASCII case. When there is no state clause, the
        // token test is the only condition.
        if (!TextUtils.isEmpty(tokenQuery)) {
            if (TextUtils.isEmpty(selection)) {
                selection = "";
            } else {
                selection += " AND ";
            }
            selection += "token LIKE " + DatabaseUtils.sqlEscapeString(tokenQuery);
        }

        String limitString = null;
        // A limit of 0 or less, or a negative offset, leaves no LIMIT, so every matching row is
        // returned.
        if (limit > 0 && offset >= 0) {
            limitString = offset + "," + limit;
        }

        Cursor c = db.query("appointments", projection, selection, null, null, null, sortOrder, limitString);
        List<Request> requests = new ArrayList<>(c.getCount());
        if (c.moveToFirst()) {
            do {
                String raw = c.getString(4);
                try {
                    Request request = gson.fromJson(raw, Request.class);
                    // Rows whose JSON has neither a user nor a request are skipped. Exceptions
                    // from parsing are printed and the loop continues.
                    if (request.getUser() != null || request.getRequest() != null) {
                        // Request looks valid, so continue
                        requests.add(request);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (c.moveToNext());
        }
        c.close();
        return requests;
    }

    /**
     * The whole list is replaced row by row inside one transaction. Appointments not in the list
     * stay cached.
     */
    void saveAppointments(List<Request> appointments) {
        db.beginTransaction();
        ContentValues values = new ContentValues();
        try {
            for (Request appointment : appointments) {
                putAppointment(appointment, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A single save outside any transaction, replacing any row with the same id.
     */
    void saveAppointment(Request appointment) {
        putAppointment(appointment, null);
    }

    private void putAppointment(Request appointment, ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        } else {
            values.clear();
        }
        values.put("id", appointment.getId());
        values.put("state", appointment.getState());
        values.put("token", appointment.getToken());

        // callTime becomes accepted_call_time, which getAppointments sorts ascending for
        // 'accepted' and descending for 'finished'. An empty or unparseable string stores the
        // default 3654172800000.
        long apptTime = 3654172800000L;
        String callTimeString = appointment.getCallTime();
        if (!TextUtils.isEmpty(callTimeString)) {
            try {
                apptTime = dateFormat.parse(callTimeString).getTime();
            } catch (ParseException e) {
                // Fall back to default value
            }
        }
        values.put("accepted_call_time", apptTime);

        // updated_time orders 'requested' appointments, newest first, and breaks ties for
        // 'accepted'. It falls back to the same default.
        long updatedTime = 3654172800000L;
        String updatedTimeString = appointment.getUpdatedTime();
        if (!TextUtils.isEmpty(updatedTimeString)) {
            try {
                updatedTime = dateFormat.parse(updatedTimeString).getTime();
            } catch (ParseException e) {
                // Fall back to default value
            }
        }
        values.put("updated_time", updatedTime);

        String raw = gson.toJson(appointment);
        values.put("raw", raw);

        db.insertWithOnConflict("appointments", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Get the last available messages.
     *
     * @param userId        Id of this user
     * @param fromMessageId Last read message id, or <1 to get last messages
     * @param count         Number of messages to get
     * @return a list of messages ordered from last to first
     */
    List<Message> getMessages(long userId, long fromMessageId, int count) {
        // A missing or non-positive fromMessageId sets the upper bound to Integer.MAX_VALUE.
        // Otherwise the bound is the id itself, because _id<= includes that message.
        String maxMessageId = fromMessageId > 0 ? String.valueOf(fromMessageId) : String.valueOf(Integer.MAX_VALUE);
        String selection = "(receiver_id=" + userId
                + " OR sender_id=" + userId + ")"
                + " AND _id<=" + maxMessageId;

        String[] columns = new String[]{"_id", "sender_id", "receiver_id",
                "raw", "is_continuous"};
        // Query for one more message so we are able to tell if a maxMessageId should be retained
        Cursor c = db.query("messages", columns, selection, null, null, null, "_id DESC",
                String.valueOf(count + 1));
        // The list can hold count + 1 entries until the trimming below.
        List<Message> messages = new ArrayList<>();
        if (c.moveToFirst()) {
            do {
                String raw = c.getString(3);
                Message message = gson.fromJson(raw, Message.class);
                messages.add(message);
                // Rows are read in descending _id order, and reading stops after the first row
                // whose is_continuous is 0. That row is included but nothing older, because the
                // flag marks the end of a block saved by replaceMessageThread.
                boolean isContinuous = c.getInt(4) == 1;
                if (!isContinuous) {
                    break;
                }
            } while (c.moveToNext());
        }
        c.close();

        // Example with count 20 and fromMessageId 100: up to 21 rows with _id ≤ 100 are read, row
        // 100 comes first and is dropped, leaving up to 20 older messages. Without a
        // fromMessageId, 21 rows are cut to 20 with subList, which returns a view backed by the
        // list.
        if (fromMessageId > 0) {
            // Only remove the first entry if it matches the given id. Otherwise, the cache
            // was altered in between and we should rather clear the whole list.
            if (!messages.isEmpty() && messages.get(0).getId() == fromMessageId) {
                messages.remove(0);
            } else {
                messages.clear();
            }
        } else if (messages.size() > count) {
            // There are more than expected messages, remove the last dummy message
            messages = messages.subList(0, count);
        }
        return messages;
    }

    void replaceMessageThread(long firstId, List<Message> messages) {
        // A null or empty list returns before a transaction starts, so no flags change.
        if (messages == null || messages.isEmpty()) {
            return;
        }
        db.beginTransaction();
        ContentValues values = new ContentValues();
        // Marks the cached row of firstId as continuous, so getMessages reading down from it runs
        // into this block. If firstId has no cached row, nothing is updated.
        setMessageContinuous(firstId, true, values);
        Message lastMessage = messages.get(messages.size() - 1);
        // Reads the flag the last list element had before it is overwritten, because every message
        // below is stored as continuous.
        Pair<Message, Boolean> oldLast = getMessageWithContinuous(lastMessage.getId());
        try {
            Message previousMessage = null;
            // The message with the highest id seen so far is held back and the others are written
            // at once. Example ids [5, 7, 6]: 5 is held, 7 is higher so 5 is written and 7 held, 6
            // is lower so 6 is written, and 7 is written last after the loop.
            for (Message message : messages) {
                if (previousMessage != null) {
                    if (previousMessage.getId() >= message.getId()) {
                        // Save this message and keep the one with the higher id pending
                        putMessage(message, false, true, values);
                        continue;
                    }
                    putMessage(previousMessage, false, true, values);
                }
                previousMessage = message;
            }

            if (previousMessage != null) {
                // Only with firstId 0 is the highest-id message saved as latest. Saving it as
                // latest first clears is_latest for that pair of users.
                if (firstId == 0) {
                    putMessage(previousMessage, true, true, values);
                } else {
                    putMessage(previousMessage, false, true, values);
                }
            }

            // Mark the last message non-continuous if it was not cached before
            if (oldLast == null) {
                setMessageContinuous(lastMessage.getId(), false, values);
            }
            // Otherwise restore the continuous flag it had before
            else {
                // Restoring the old flag keeps an existing boundary or link, so a later read goes
                // on into cached messages beyond this block.
                boolean continuous = oldLast.second;
                setMessageContinuous(lastMessage.getId(), continuous, values);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Mark a message in the cache continuous or not.
     *
     * @param messageId  id of the message
     * @param continuous whether the message is continuous
     * @param values     reusable values, or null
     */
    private void setMessageContinuous(long messageId, boolean continuous, ContentValues values) {
        // The message id is a long written as a number. If no row has this id, the update matches
        // nothing and changes nothing.
        String selection = "_id=" + messageId;
        if (values == null) {
            values = new ContentValues();
        } else {
            values.clear();
        }
        // ContentValues stores the boolean and SQLite keeps it as 1 or 0, which matches the
        // getInt(...) == 1 tests in the readers.
        values.put("is_continuous", continuous);
        db.update("messages", values, selection, null);
    }

    List<Message> searchMessages(String query, int page, int per_page) {
        // Only rows with is_latest=1 are searched. putMessage clears the older latest flags of a
        // pair before setting a new one, so results come per conversation through its newest
        // message.
        String selection = "is_latest=1";

        if (!TextUtils.isEmpty(query)) {
            // The query is wrapped in % and quoted by sqlEscapeString, then matched against either
            // stored name, ignoring ASCII case. A null or empty query lists all latest messages.
            String pattern = DatabaseUtils.sqlEscapeString("%" + query + "%");
            selection += " AND (receiver_name LIKE  " + pattern + " OR "
                    + "sender_name LIKE  " + pattern + ")";
        }
        String[] projection = {
                "_id",
                "is_latest",
                "raw",
        };
        String sortOrder = "_id DESC";
        // page is 1-based, as in getAllNotifications, and the order is newest id first.
        String limit = (page - 1) * per_page + ", " + per_page;
        Cursor c = db.query("messages", projection, selection, null, null, null, sortOrder, limit);
        List<Message> messages = new ArrayList<>(c.getCount());
        if (c.moveToFirst()) {
            do {
                String raw = c.getString(2);
                Message message = gson.fromJson(raw, Message.class);
                messages.add(message);
            } while (c.moveToNext());
        }
        c.close();
        return messages;
    }

    void saveMessage(Message message) {
        // A single message is stored as both latest and continuous, outside any transaction.
        putMessage(message, true, true, null);
    }

    private void putMessage(Message message, boolean latest, boolean continuous, ContentValues values) {
        if (latest) {
            // Mark all previous messages between these participants as not latest
            markMessagesNotLatest(message.getSenderId(), message.getReceiverId());
        }

        // Write the new message entry
        if (values == null) {
            values = new ContentValues();
        } else {
            values.clear();
        }
        values.put("_id", message.getId());
        values.put("is_latest", latest ? 1 : 0);
        values.put("sender_id", message.getSenderId());
        values.put("receiver_id", message.getReceiverId());
        // A missing sender is stored with an empty name because the column is not null. The
        // receiver's name is read without a check, so the message must have a receiver.
        values.put("sender_name", message.getSender() != null ? message.getSender().getName() : "");
        values.put("receiver_name", message.getReceiver().getName());
        String raw = gson.toJson(message);
        values.put("raw", raw);
        values.put("is_continuous", continuous);

        // Replacing by _id lets a message saved again update its flags and names in place.
        db.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    List<Provider> getProviders(int page, int perPage, String sortBy,
                                String byType, String sortOn, int searchCountry,
                                int searchLanguage, int[] searchSpecialities,
                                String searchRole) {
        List<Provider> providers = new ArrayList<>();
        if ("lowest_price".equals(sortOn)
                || "highest_price".equals(sortOn)) {
            // Price sorting is not served from the cache
            return providers;
        }
        String[] projection = {
                "_id",
                "name",
                "price",
                "raw",
                "is_favorite",
        };
        StringBuilder selection = new StringBuilder();
        List<String> selectionArgs = new ArrayList<>();

        // sortBy picks the base filter. 'name' and 'favorite' match byType as part of the name,
        // and 'favorite' also needs is_favorite above 0. 'type' treats byType as a speciality id
        // and matches its ':id:' token. A null byType drops the text filter, an unknown sortBy
        // adds nothing, and a null sortBy throws.
        switch (sortBy) {
            case "name":
                if (byType != null) {
                    selection.append("name");
                    selection.append(" LIKE ").append(DatabaseUtils.sqlEscapeString("%" + byType + "%"));
                }
                break;
            case "favorite":
                selection.append("is_favorite").append(" > 0");
                if (byType != null) {
                    selection.append(" AND ");
                    selection.append("name");
                    selection.append(" LIKE ").append(DatabaseUtils.sqlEscapeString("%" + byType + "%"));
                }
                break;
            case "type":
                if (byType != null) {
                    selection.append("specialities");
                    selection.append(" LIKE ").append(DatabaseUtils.sqlEscapeString("%:" + byType + ":%"));
                }
                break;
        }

        // Each optional filter adds " AND " only when the builder already holds a condition, so
        // whichever filter comes first starts the clause.
        if (searchCountry > 0) {
            // append conditional where clause to filter by country id
            if (!selection.toString().isEmpty()) {
                selection.append(" AND ");
            }
            // The country is compared as the literal text of its id, for example country LIKE '5',
            // which matches the stored integer 5.
            selection.append("country").append(" LIKE '").append(searchCountry).append("'");
        }

        if (!TextUtils.isEmpty(searchRole)) {
            // append conditional where clause to filter by role
            if (!selection.toString().isEmpty()) {
                selection.append(" AND ");
            }
            selection.append("role").append(" LIKE ?");
            selectionArgs.add(searchRole);
        }

        if (searchLanguage > 0) {
            // append conditional where clause to filter by language id
            if (!selection.toString().isEmpty()) {
                selection.append(" AND ");
            }
            // putProvider stores ids wrapped in colons, for example ':3::17:', so '%:7:%' finds 7
            // but not 17.
            selection.append("languages").append(" LIKE '%:").append(searchLanguage).append(":%'");
        }

        // Each positive id adds its own condition, so a provider must have every requested
        // speciality. Zero and negative ids are ignored.
        if (searchSpecialities != null) {
            for (int searchSpeciality : searchSpecialities) {
                if (searchSpeciality > 0) {
                    // append conditional where clause to filter by specialist id
                    if (!selection.toString().isEmpty()) {
                        selection.append(" AND ");
                    }
                    selection.append("specialities").append(" LIKE '%:");
                    selection.append(searchSpeciality).append(":%'");
                }
            }
        }

        String sortOrder = null;
        // 'best_match' follows the stored result position. An unknown value leaves the order to
        // SQLite, and a null sortOn throws.
        switch (sortOn) {
            case "name_asc":
                sortOrder = "name ASC";
                break;
            case "name_desc":
                sortOrder = "name DESC";
                break;
            case "best_match":
                sortOrder = "page ASC";
                break;
        }

        // page is 1-based: page 3 with perPage 10 starts at row 20 and gives LIMIT "20, 10".
        int startRow = (page - 1) * perPage;
        Cursor c = db.query("doctors", projection, selection.toString(),
                selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[0]), null, null, sortOrder,
                startRow + ", " + perPage);
        if (c.moveToFirst()) {
            do {
                String raw = c.getString(3);
                Provider provider = gson.fromJson(raw, Provider.class);
                // The is_favorite column holds the favourite id, which replaces whatever favourite
                // id the JSON carried.
                provider.setFavoriteId(c.getLong(4));
                providers.add(provider);
            } while (c.moveToNext());
        }
        c.close();
        return providers;
    }

    void saveProviders(List<Provider> providers, int defaultCountryId, int defaultLanguageId, int page) {
        db.beginTransaction();
        ContentValues values = new ContentValues();

        // Example with a pool limit of 20: page 2 gives startRow 40, so rows at positions 40 to 59
        // are marked stale, and the providers take positions 40, 41 and so on. A negative page
        // gives a negative startRow, which sends at least the first provider down putProvider's
        // update-or-insert path.
        int startRow = page * RequestFacade.getPoolLimit();
        if (page >= 0) {
            // Mark all rows on the page that will be overwritten as stale
            values.put("page", 18101985);
            // Stale rows stay in the table with page 18101985, which moves them to the end of
            // 'best_match' order and to the front of trimming. Rows the new list rewrites get
            // their position back.
            String where = "page>=" + startRow
                    + " AND page<" + (startRow + RequestFacade.getPoolLimit());
            db.update("doctors", values, where, null);
        }

        try {
            for (int i = 0, size = providers.size(); i < size; i++) {
                Provider provider = providers.get(i);
                // startRow + i is each provider's absolute position across pages, and getProviders
                // sorts by it for 'best_match'.
                putProvider(provider, defaultCountryId, defaultLanguageId, values, startRow + i);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Put the provider in the doctors cache. With a non-negative page the row is replaced
     * at that position; otherwise an existing row is updated or a new one inserted.
     *
     * @param provider          the provider to cache
     * @param defaultCountryId  country id used when the provider has no country
     * @param defaultLanguageId language id used when the provider has no languages
     * @param values            reusable values, or null
     * @param page              row position in the result pages, or negative
     */
    private void putProvider(Provider provider, int defaultCountryId, int defaultLanguageId, ContentValues values,
                             int page) {
        if (values == null) {
            values = new ContentValues();
        } else {
            values.clear();
        }

        // A country on the provider overrides the default, and the parameter is reused to hold the
        // chosen id.
        if (provider.getCountry() != null) {
            defaultCountryId = provider.getCountry().getId();
        }

        StringBuilder languageIds = new StringBuilder();
        // Each id is wrapped in colons, so languages 3 and 17 are stored as ':3::17:', which the
        // LIKE '%:id:%' filters in getProviders rely on.
        for (Language language : provider.getLanguages()) {
            languageIds.append(":")
                    .append(language.getId())
                    .append(":");
        }
        // Without languages the default id is stored, so filtering by that language still finds
        // the provider.
        if (languageIds.toString().isEmpty()) {
            languageIds.append(":")
                    .append(defaultLanguageId)
                    .append(":");
        }

        // Specialities have no default. An empty list stores an empty string, which no speciality
        // filter matches.
        StringBuilder specialityIds = new StringBuilder();
        for (Speciality speciality : provider.getSpecialties()) {
            specialityIds.append(":")
                    .append(speciality.getId())
                    .append(":");
        }

        values.put("_id", provider.getId());
        values.put("name", provider.getName());
        values.put("country", defaultCountryId);
        values.put("price", provider.getPriceForShort());
        values.put("languages", languageIds.toString());
        values.put("specialities", specialityIds.toString());
        values.put("is_favorite", provider.getFavoriteId());
        values.put("updated_time", System.currentTimeMillis());
        // An empty role is stored as 'practitioner', so the role filter in getProviders never
        // meets an empty value.
        values.put("role", TextUtils.isEmpty(provider.getRole()) ?
                "practitioner" : provider.getRole());
        String raw = gson.toJson(provider);
        values.put("raw", raw);

        // With a position, the row is replaced outright. Otherwise an update keeps the row's
        // current page, since values has no page key. A fresh insert gets the column default
        // 18101985, the same value saveProviders gives stale rows.
        if (page >= 0) {
            values.put("page", page);
            db.insertWithOnConflict("doctors", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            String where = "_id=" + provider.getId();
            int updatedRows = db.update("doctors", values, where, null);
            if (updatedRows == 0) {
                db.insert("doctors", null, values);
            }
        }
    }

    /**
     * Only an existing row changes. A provider not in the cache is left out, and no row is
     * inserted.
     */
    void setProviderFavorite(long providerId, long favoriteId) {
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("is_favorite", favoriteId);
            String where = "_id=" + providerId;
            db.update("doctors", values, where, null);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Filters this band's rows on datetime. The start is inclusive and skipped when negative, and
     * the end is exclusive and skipped when 0 or less. Rows are returned newest first.
     */
    List<ActivityRecord> getHealthRecords(String address, long startEpochTime, long endEpoch) {
        StringBuilder sb = new StringBuilder();
        sb.append("band_mac_address").append(" = ?");

        if (startEpochTime >= 0) {
            sb.append(" AND ").append("datetime").append(">=").append(startEpochTime);
        }
        if (endEpoch > 0) {
            sb.append(" AND ").append("datetime").append("<").append(endEpoch);
        }
        String[] columns = new String[]{"heartRate", "temperature", "steps", "datetime"};
        String selection = sb.toString();
        Cursor c = db.query("health_data", columns, selection, new String[]{address}, null, null, "datetime DESC");
        List<ActivityRecord> records = new ArrayList<>(c.getCount());
        if (c.moveToFirst()) {
            do {
                ActivityRecord record = new ActivityRecord();
                record.setSteps(c.getInt(0));
                record.setDistance(c.getFloat(1));
                record.setCalories(c.getInt(2));
                record.setTimeOfDay(c.getInt(3));
                records.add(record);
            } while (c.moveToNext());
        }
        c.close();
        return records;
    }

    /**
     * Aggregate a health data field with an SQL aggregate function.
     *
     * @param field          1 for heart rate, 2 for temperature, anything else for steps
     * @param aggregationAvg an SQL aggregate function name
     * @return the aggregated value, or -1 if there is no result
     */
    float aggregateHealthData(int field, String address, int startEpochTime,
                              int endEpoch, String aggregationAvg) {
        String fieldName;
        switch (field) {
            case 1:
                fieldName = "heartRate";
                break;
            case 2:
                fieldName = "temperature";
                break;
            default:
                fieldName = "steps";
                break;
        }
        // The function name is pasted into the column expression, so it must be a plain identifier
        // such as AVG or MAX. Null or anything else throws before the query runs.
        if (aggregationAvg == null || !aggregationAvg.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("Invalid aggregate function: " + aggregationAvg);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("band_mac_address").append(" = ? AND ");
        // Only readings above zero take part, so zero entries leave the aggregate unchanged, for
        // example an average.
        sb.append(fieldName).append(" > 0");

        if (startEpochTime >= 0) {
            sb.append(" AND ").append("datetime").append(">=").append(startEpochTime);
        }
        if (endEpoch > 0) {
            sb.append(" AND ").append("datetime").append("<").append(endEpoch);
        }
        String[] columns = new String[]{aggregationAvg + "(" + fieldName + ")"};
        String selection = sb.toString();
        Cursor c = db.query("health_data", columns, selection, new String[]{address}, null, null, null);
        // The loop keeps the value of the last row read. If the cursor has no row, -1 is returned.
        float runningValue = -1;
        if (c.moveToFirst()) {
            do {
                runningValue = c.getFloat(0);
            } while (c.moveToNext());
        }
        c.close();
        return runningValue;
    }

    /**
     * All records for one band are written in one transaction, reusing one ContentValues.
     */
    void saveHealthRecords(String mac, List<ActivityRecord> records) {
        db.beginTransaction();
        ContentValues values = new ContentValues();
        try {
            for (ActivityRecord healthData : records) {
                putHealthRecord(mac, healthData, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    void putHealthRecord(String mac, ActivityRecord healthData, ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        } else {
            values.clear();
        }
        values.put("heartRate", healthData.getSteps());
        values.put("temperature", healthData.getTemperature());
        values.put("steps", healthData.getCalories());
        values.put("band_mac_address", mac);
        values.put("datetime", healthData.getTimeOfDay());
        // health_data declares datetime unique, so a record whose datetime is already stored
        // replaces that row, whichever band it came from.
        db.insertWithOnConflict("health_data", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void putSleepRecord(String mac, StatusTime healthData, ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        } else {
            values.clear();
        }
        values.put("type", healthData.getState());
        values.put("end_time", healthData.getEndTime());
        values.put("band_mac_address", mac);
        values.put("time", healthData.getStartTime());
        // The table's unique key (type, band_mac_address, time) makes a repeated start time for
        // the same state and band overwrite the earlier row.
        db.insertWithOnConflict("sleep_data", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void saveWearableData(String address, String type, String value) {
        ContentValues values = new ContentValues();
        values.put("band_mac_address", address);
        // time is the Date.toString() text of the current moment, which has second resolution. Two
        // values of the same type for a band within one second share the unique key, and the later
        // one replaces the earlier.
        values.put("time", Calendar.getInstance().getTime().toString());
        values.put("type", type);
        values.put("value", value);
        db.insertWithOnConflict("wearable_data", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Opens the cache file at DATABASE_VERSION. onCreate builds the current schema, and onUpgrade
     * migrates a file from an older version.
     */
    private static class CacheDbHelper extends SQLiteOpenHelper {
        CacheDbHelper(Context context) {
            super(context, "ringmd_v2.db", null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Defines the full schema that every reader and writer in the outer class assumes.
            // Column names here must match their projections and ContentValues keys.
            db.execSQL("create table hospitals"
                    + " (id integer primary key, "
                    + "label text not null);");
            db.execSQL("create table languages"
                    + " (_id integer primary key, "
                    + "iso6391_code text not null, "
                    + "english_name text not null, "
                    + "locale text not null, "
                    + "native_name text);");
            db.execSQL("create table specialities"
                    + " (_id integer primary key, "
                    + "parent_id integer, "
                    + "level integer, "
                    + "count integer, "
                    + "image_url text, "
                    + "name text not null, "
                    + "role text not null, "
                    + "display_name text not null);");
            db.execSQL("create table notifications"
                    + " (_id integer primary key, "
                    + "type text not null, "
                    + "object_id integer not null, "
                    + "time integer not null, "
                    + "raw text not null);");
            db.execSQL("create table medicalschools"
                    + " (id integer primary key, "
                    + "label text not null);");
            db.execSQL("create table appointments"
                    + " (id integer primary key, "
                    + "state text not null, "
                    + "token text, "
                    + "updated_time integer not null, "
                    + "duration integer, "
                    + "accepted_call_time integer not null, "
                    + "raw text not null);");
            db.execSQL("create table messages"
                    + " (_id integer primary key, "
                    + "is_latest integer not null, "
                    + "sender_id integer not null, "
                    + "receiver_id integer not null, "
                    + "sender_name text not null, "
                    + "receiver_name text not null, "
                    + "raw text not null, "
                    + "is_continuous integer not null default 0);");
            db.execSQL("create table medical_conditions"
                    + " (_id integer primary key, "
                    + "label text not null, "
                    + "name text not null, "
                    + "parent_id integer, "
                    + "need_explanation integer not null);");
            db.execSQL("create table family_histories"
                    + " (_id integer primary key, "
                    + "label text not null, "
                    + "need_explanation integer not null);");
            // page defaults to 18101985, the value saveProviders writes to mark rows stale, so a
            // row inserted without a position is treated the same way.
            db.execSQL("create table doctors"
                    + " (_id integer primary key, "
                    + "name text not null, "
                    + "country integer not null, "
                    + "price integer not null, "
                    + "languages text not null, "
                    + "role role not null, "
                    + "specialities text not null, "
                    + "is_favorite integer not null default 0, "
                    + "updated_time integer not null, "
                    + "page integer not null default "
                    + 18101985 + ", "
                    + "raw text not null);");

            db.execSQL("create table search_option"
                    + " (raw text not null);");
            db.execSQL("create table file_cache_info"
                    + " (file_name text primary key, "
                    + "last_accessed_time integer not null);");
            // datetime is unique on its own, without the band address, which is what makes
            // putHealthRecord replace across bands.
            db.execSQL("create table health_data (_id"
                    + " integer primary key autoincrement, band_mac_address string not null, "
                    + "heartRate integer not null, temperature"
                    + " real not null, steps integer not null, "
                    + "datetime integer not null unique);");
            db.execSQL("create table package_requests"
                    + " (id integer primary key, "
                    + "token text not null, "
                    + "state text not null, "
                    + "purchased_on integer not null, "
                    + "next_appointment_time integer not null, "
                    + "last_finished_time integer not null, "
                    + "number_of_sessions integer, "
                    + "finished_online_sessions integer, "
                    + "offline_session_count integer, "
                    + "raw text not null);");

            // The table-level ON CONFLICT REPLACE applies to the (type, band_mac_address, time)
            // key even for a plain insert.
            db.execSQL("create table sleep_data (_id"
                    + " integer primary key autoincrement, band_mac_address string not null, "
                    + "type integer not null, end_time"
                    + " integer not null, time integer not null, "
                    + "UNIQUE (type, band_mac_address, "
                    + "time) ON CONFLICT REPLACE);");

            db.execSQL("create table wearable_data (_id"
                    + " integer primary key autoincrement, band_mac_address string not null, "
                    + "time string not null, type"
                    + " string not null, value string not null, "
                    + "UNIQUE (type, band_mac_address, "
                    + "time) ON CONFLICT REPLACE);");

            db.execSQL("create table all_notifications"
                    + " (_id integer primary key, "
                    + "time integer not null, "
                    + "raw text not null);");

            db.execSQL("create table consultation_reports"
                    + " (id integer primary key, "
                    + "position integer, "
                    + "raw text not null);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
            Log.w("CacheDbHelper", "Upgrading database from version " + oldV
                    + " to " + newV);
            // No case has a break until 42, so every later step runs in order from oldV. For
            // example, oldV 36 rebuilds sleep_data, drops consultations_queries, rebuilds
            // appointments, then creates wearable_data, all_notifications and
            // consultation_reports. Rebuilt tables lose their cached rows, and newV is not
            // consulted.
            switch (oldV) {
                case 25:
                case 26:
                case 27:
                    db.execSQL("DROP TABLE IF EXISTS health_data");
                    db.execSQL("create table health_data (_id"
                            + " integer primary key autoincrement, "
                            + "band_mac_address string not null, "
                            + "heartRate integer not null, "
                            + "temperature real not null, "
                            + "steps integer not null, "
                            + "datetime integer not null unique);");
                case 28:
                case 29:
                case 30:
                    db.execSQL("DROP TABLE IF EXISTS appointments");
                    db.execSQL("create table appointments"
                            + " (id integer primary key, "
                            + "state text not null, "
                            + "token text, "
                            + "updated_time integer not null, "
                            + "duration integer, "
                            + "accepted_call_time integer not null, "
                            + "raw text not null);");
                case 31:
                    db.execSQL("DROP TABLE IF EXISTS doctors");
                    db.execSQL("create table doctors"
                            + " (_id integer primary key, "
                            + "name text not null, "
                            + "country integer not null, "
                            + "price integer not null, "
                            + "languages text not null, "
                            + "role role not null, "
                            + "specialities text not null, "
                            + "is_favorite integer not null default 0, "
                            + "updated_time integer not null, "
                            + "page integer not null default "
                            + 18101985 + ", "
                            + "raw text not null);");
                case 32:
                    db.execSQL("DROP TABLE IF EXISTS specialities");
                    db.execSQL("create table specialities"
                            + " (_id integer primary key, "
                            + "parent_id integer, "
                            + "level integer, "
                            + "count integer, "
                            + "image_url text, "
                            + "name text not null, "
                            + "role text not null, "
                            + "display_name text not null);");
                case 33:
                case 34:
                    db.execSQL("DROP TABLE IF EXISTS package_requests");
                    db.execSQL("create table package_requests"
                            + " (id integer primary key, "
                            + "token text not null, "
                            + "state text not null, "
                            + "purchased_on integer not null, "
                            + "next_appointment_time integer not null, "
                            + "last_finished_time integer not null, "
                            + "number_of_sessions integer, "
                            + "finished_online_sessions integer, "
                            + "offline_session_count integer, "
                            + "raw text not null);");
                case 35:
                    db.execSQL("DROP TABLE IF EXISTS messages");
                    db.execSQL("create table messages"
                            + " (_id integer primary key, "
                            + "is_latest integer not null, "
                            + "sender_id integer not null, "
                            + "receiver_id integer not null, "
                            + "sender_name text not null, "
                            + "receiver_name text not null, "
                            + "raw text not null, "
                            + "is_continuous integer not null default 0);");
                case 36:
                case 37:
                    db.execSQL("DROP TABLE IF EXISTS sleep_data");
                    db.execSQL("create table sleep_data (_id"
                            + " integer primary key autoincrement, "
                            + "band_mac_address string not null, "
                            + "type integer not null, "
                            + "end_time integer not null, "
                            + "time integer not null, "
                            + "UNIQUE (type, band_mac_address, "
                            + "time) ON CONFLICT REPLACE);");
                case 38:
                    db.execSQL("DROP TABLE IF EXISTS consultations_queries");
                case 39:
                    // Change in appointment table.
                    db.execSQL("DROP TABLE IF EXISTS appointments");
                    db.execSQL("create table appointments"
                            + " (id integer primary key, "
                            + "state text not null, "
                            + "token text, "
                            + "updated_time integer not null, "
                            + "duration integer, "
                            + "accepted_call_time integer not null, "
                            + "raw text not null);");
                case 40:
                    db.execSQL("create table wearable_data (_id"
                            + " integer primary key autoincrement, "
                            + "band_mac_address string not null, "
                            + "time string not null, "
                            + "type string not null, "
                            + "value string not null, "
                            + "UNIQUE (type, band_mac_address, "
                            + "time) ON CONFLICT REPLACE);");
                case 41:
                    db.execSQL("create table all_notifications"
                            + " (_id integer primary key, "
                            + "time integer not null, "
                            + "raw text not null);");
                case 42:
                    db.execSQL("create table consultation_reports"
                            + " (id integer primary key, "
                            + "position integer, "
                            + "raw text not null);");
                    break;
                // Any oldV without a case, such as one below 25, drops all 18 tables and recreates
                // them through onCreate, which empties the whole cache.
                default:
                    db.execSQL("DROP TABLE IF EXISTS hospitals");
                    db.execSQL("DROP TABLE IF EXISTS languages");
                    db.execSQL("DROP TABLE IF EXISTS specialities");
                    db.execSQL("DROP TABLE IF EXISTS notifications");
                    db.execSQL("DROP TABLE IF EXISTS medicalschools");
                    db.execSQL("DROP TABLE IF EXISTS appointments");
                    db.execSQL("DROP TABLE IF EXISTS messages");
                    db.execSQL("DROP TABLE IF EXISTS medical_conditions");
                    db.execSQL("DROP TABLE IF EXISTS family_histories");
                    db.execSQL("DROP TABLE IF EXISTS doctors");
                    db.execSQL("DROP TABLE IF EXISTS search_option");
                    db.execSQL("DROP TABLE IF EXISTS file_cache_info");
                    db.execSQL("DROP TABLE IF EXISTS health_data");
                    db.execSQL("DROP TABLE IF EXISTS package_requests");
                    db.execSQL("DROP TABLE IF EXISTS sleep_data");
                    db.execSQL("DROP TABLE IF EXISTS wearable_data");
                    db.execSQL("DROP TABLE IF EXISTS all_notifications");
                    db.execSQL("DROP TABLE IF EXISTS consultation_reports");
                    onCreate(db);
            }
        }
    }
}
