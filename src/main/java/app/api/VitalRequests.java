/*
 * Loads, summarizes and uploads wearable vitals, both activity readings and sleep segments, using
 * the server when possible and the local AppCache copy of the paired device's data otherwise.
 * Public entry points run on requestExecutor; most of them check NetworkMonitor.isOnline, try a
 * server query, and switch to a cache-based builder when offline or on failure. Results go into
 * the callback with setRequestResult, and the callback is posted to mainHandler. Timestamps are
 * Unix seconds, day boundaries come from a default-timezone Calendar, and temperatures travel as
 * integer tenths of a degree.
 */
package app.api;

import app.cache.AppCache;
import app.util.Logger;
import app.util.NetworkMonitor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.velnevio.ringmd.datamodel.model.Result;
import com.velnevio.ringmd.datamodel.model.wearable.HealthDurationData;
import com.velnevio.ringmd.datamodel.model.wearable.HealthYearData;
import com.velnevio.ringmd.datamodel.model.wearable.WearableDevice;
import com.velnevio.ringmd.datamodel.model.wearable.WearableDeviceManager;
import com.velnevio.ringmd.evideodoc.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import app.ring.vital.ActivityRecord;
import app.ring.vital.StatusTime;

import org.json.JSONException;
import org.json.JSONObject;

public class VitalRequests extends RequestManager {

    /**
     * Averages the day's server entries into one record: steps are summed, while heart rate and
     * temperature are averaged. An empty array leaves data unset while success stays true. The
     * record is named as the vital tiles read it (WearableDeviceHelper.populateVitalViews): heart
     * rate in steps, steps in calories, temperature in distance.
     */
    private static Result<ActivityRecord> fetchDailyVitals(String datetime) {
        // getRawOffset excludes daylight saving, so for a UTC+8 zone this is 28800 seconds all
        // year.
        int timeZoneOffset = TimeZone.getDefault().getRawOffset() / 1000;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Calendar fields 11, 12 and 13 are HOUR_OF_DAY, MINUTE and SECOND, so this rewinds to
        // today's local midnight; the leftover milliseconds are dropped by toSeconds.
        calendar.set(11, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);

        int minTime = (int) TimeUnit.MILLISECONDS.toSeconds(calendar.getTimeInMillis());
        // minTime is today's local midnight in seconds; datetime is forwarded as given, and
        // fetchLatestVitals passes null.
        Result result = ApiClient.request(ApiEndpoints.vitalsSearchUrl(datetime, "day", minTime, timeZoneOffset), "GET");
        if (result.success) {
            try {
                JsonArray entries = jsonParser.parse(result.content).getAsJsonArray();
                int count = entries.size();
                if (count > 0) {
                    int totalSteps = 0;
                    int totalHr = 0;
                    float totalTp = 0.0f;
                    for (JsonElement element : entries) {
                        JsonObject object = element.getAsJsonObject();
                        totalSteps += object.get("st").getAsInt();
                        totalHr += object.get("hr").getAsInt();
                        // Server temperatures are tenths, so tp values 365 and 371 become 36.5 and
                        // 37.1, which average to 36.8 over two entries.
                        totalTp += object.get("tp").getAsFloat() / 10.0F;
                    }
                    ActivityRecord combined = new ActivityRecord();
                    combined.setCalories(totalSteps);
                    // Integer division: hr values 70 and 75 over two entries average to 72.
                    combined.setSteps(totalHr / count);
                    combined.setTemperature(totalTp / count);
                    result.data = combined;
                }
            } catch (JsonParseException e) {
                result.success = false;
                result.content = parsingErrorMsg;
            }
        }
        return result;
    }

    /**
     * Returns the server's last synced health time in seconds, or 0 when the call fails, the JSON
     * cannot be parsed, or time is null or absent (org.json isNull is true for a missing key). A 0
     * makes syncVitalsToServer read cached records from time 0 onward.
     */
    private static int getLastHealthSyncTime() {
        Result result = ApiClient.request(ApiEndpoints.vitalsLastTimestampUrl(), "GET");
        if (result.success) {
            try {
                JSONObject json = new JSONObject(result.content);
                if (!json.isNull("time")) {
                    return json.getInt("time");
                }
            } catch (JSONException e) {
                Logger.logDebug("VitalRequests", "getLastTimeSyncedHealth: " + e.getMessage());
            }
        }
        return 0;
    }

    /**
     * Same contract as getLastHealthSyncTime, but for the sleep timestamp endpoint; it also falls
     * back to 0.
     */
    private static int getLastSleepSyncTime() {
        Result result = ApiClient.request(ApiEndpoints.sleepVitalsLastTimestampUrl(), "GET");
        if (result.success) {
            try {
                JSONObject json = new JSONObject(result.content);
                if (!json.isNull("time")) {
                    return json.getInt("time");
                }
            } catch (JSONException e) {
                Logger.logDebug("VitalRequests", "getLastTimeSyncedHealth: " + e.getMessage());
            }
        }
        return 0;
    }

    /**
     * Cache source for fetchLatestVitals: with no paired device it fails with the device_not_found
     * string. Otherwise it fills a record from the cache's per-device averages for codes 1 and 2
     * and the sum for code 3, and it reports success whatever those values are.
     */
    private static Result<ActivityRecord> fetchPairedDeviceVitals() {
        WearableDevice device = WearableDeviceManager.getInstance(appContext).getPairedDevice();
        if (device == null) {
            Result<ActivityRecord> missingResult = new Result<>();
            missingResult.success = false;
            missingResult.content = appContext.getString(R.string.device_not_found);
            return missingResult;
        }

        String macAddress = device.getMacAddress();
        AppCache cache = AppCache.getInstance(appContext);
        ActivityRecord record = new ActivityRecord();
        record.setSteps((int) cache.getAverage((short) 1, macAddress));
        record.setTemperature(cache.getAverage((short) 2, macAddress));
        record.setCalories((int) cache.getVitalSum((short) 3, macAddress));

        Result<ActivityRecord> deviceResult = new Result<>();
        deviceResult.success = true;
        deviceResult.data = record;
        return deviceResult;
    }

    /**
     * The argument is read as a Unix time in seconds, not a year number. The calendar moves to day
     * 1 of that year (field 6 is DAY_OF_YEAR) at local midnight, and every cached record between
     * the year data's min and max times is added. With no paired device, a null MAC is passed to
     * the cache.
     */
    private static Result<HealthDurationData> fetchYearData(int year) {
        WearableDevice device = WearableDeviceManager.getInstance(appContext).getPairedDevice();
        String macAddress = device != null ? device.getMacAddress() : null;
        AppCache cache = AppCache.getInstance(appContext);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(((long) year) * 1000);
        calendar.set(6, 1);
        calendar.set(11, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);
        int startTime = (int) TimeUnit.MILLISECONDS.toSeconds(calendar.getTimeInMillis());

        HealthYearData yearData = new HealthYearData(startTime);
        List<ActivityRecord> records = cache.getVitalsBetween(macAddress, yearData.getMinTime(), yearData.getMaxTime());
        for (ActivityRecord record : records) {
            yearData.addDataPoint(record);
        }

        Result<HealthDurationData> yearResult = new Result<>();
        yearResult.success = true;
        yearResult.data = yearData;
        return yearResult;
    }

    /**
     * Cache sleep lookup for one local day: the timestamp is rewound to that day's midnight and
     * the window runs 86400 seconds from there, so a timestamp at noon still covers the whole day.
     */
    private static Result<List<StatusTime>> loadSleepSegments(int timeStamp) {
        WearableDevice device = WearableDeviceManager.getInstance(appContext).getPairedDevice();
        String macAddress = device != null ? device.getMacAddress() : null;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(((long) timeStamp) * 1000);
        calendar.set(11, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);
        int dayStart = (int) (calendar.getTimeInMillis() / 1000);

        List<StatusTime> sleepSegments = AppCache.getInstance(appContext).getVitals(macAddress,
                dayStart, dayStart + 86400);

        Result<List<StatusTime>> sleepResult = new Result<>();
        sleepResult.success = true;
        sleepResult.data = sleepSegments;
        return sleepResult;
    }

    // Tries the upload up to three times.
    private static Result uploadVitals(String payload) {
        Result result = null;
        for (int i = 0; i < 3; i++) {
            result = ApiClient.request(ApiEndpoints.vitalsUrl(), "POST", payload);
            // The first success returns at once; after three failures the last failed result is
            // returned so the caller can report its content. There is no delay between attempts.
            if (result.success) {
                return result;
            }
        }
        return result;
    }

    // Tries the upload up to three times.
    private static Result uploadSleepVitals(String payload) {
        Result result = null;
        for (int i = 0; i < 3; i++) {
            result = ApiClient.request(ApiEndpoints.sleepVitalsUrl(), "POST", payload);
            // Same retry rule as uploadVitals, against the sleep endpoint.
            if (result.success) {
                return result;
            }
        }
        return result;
    }

    /**
     * Offline summary for fetchSleepTimeline: list holds the placeholder buckets built there, and
     * the cached segments between the start of the first sub-period and the end of the period are
     * spread over them. Each bucket then holds the mean minutes of the segments assigned to it.
     * The filled list is returned as a success.
     */
    private static Result<List<StatusTime>> summarizeSleep(int duration, int time, List<StatusTime> list) {
        int endTime = HealthDurationData.getEndTimeOfDuration(time, duration);
        int startTime = HealthDurationData.getStartTimeOfDuration(time, duration - 1);

        WearableDeviceManager deviceManager = WearableDeviceManager.getInstance(appContext);
        WearableDevice pairedDevice = deviceManager.getPairedDevice();
        String macAddress = pairedDevice != null ? pairedDevice.getMacAddress() : null;
        AppCache cache = AppCache.getInstance(appContext);
        List<StatusTime> sleepTimes = cache.getVitals(macAddress, startTime, endTime);

        int totalDays = (endTime - startTime) / 86400;
        List<StatusTime> dailySleep = new ArrayList<>();
        for (int i = 0; i < totalDays; i++) {
            StatusTime statusTime = new StatusTime();
            statusTime.setStartTime((i * 86400) + startTime);
            dailySleep.add(statusTime);
        }
        for (StatusTime dailySleepTime : sleepTimes) {
            if (dailySleepTime.getType() == 1) {
                int daySequence = (dailySleepTime.getEndTime() - startTime) / 86400;
                StatusTime item = dailySleep.get(daySequence);
                item.setMinutes(item.getMinutes() + dailySleepTime.getMinutes());
            } else {
                for (StatusTime awakeTime : sleepTimes) {
                    if (awakeTime.getType() == 1 && awakeTime.getStartTime() <= dailySleepTime.getStartTime()
                            && awakeTime.getEndTime() >= dailySleepTime.getEndTime()) {
                        int daySequence2 = (awakeTime.getEndTime() - startTime) / 86400;
                        StatusTime item2 = dailySleep.get(daySequence2);
                        item2.setMinutes(item2.getMinutes() - dailySleepTime.getMinutes());
                        break;
                    }
                }
            }
        }

        // Add each segment to the bucket it starts in; segments past the last bucket start go to the last one.
        int size = list.size();
        // timeFlag runs parallel to list and counts how many segments land in each bucket, so the
        // minutes can be averaged afterwards.
        List<Integer> timeFlag = new ArrayList<>();
        for (int i2 = 0; i2 < size; i2++) {
            timeFlag.add(0);
        }
        for (StatusTime sleepTime : sleepTimes) {
            boolean setFlag = false;
            for (int j = 0; j < size - 1; j++) {
                StatusTime h = list.get(j);
                // Bucket j covers start times from its own start up to, but not including, the
                // next bucket's start. A segment that starts before the first bucket matches none
                // of them.
                if (sleepTime.getStartTime() < h.getStartTime() || sleepTime.getStartTime() >= list.get(j + 1).getStartTime()) {
                    continue;
                }
                timeFlag.set(j, timeFlag.get(j) + 1);
                h.setMinutes(h.getMinutes() + sleepTime.getMinutes());
                setFlag = true;
                break;
            }
            if (!setFlag) {
                // Unmatched segments, whether later than the last bucket start or earlier than the
                // first, all go to the last bucket; this relies on list having at least one
                // bucket.
                timeFlag.set(size - 1, timeFlag.get(size - 1) + 1);
                StatusTime h2 = list.get(size - 1);
                h2.setMinutes(h2.getMinutes() + sleepTime.getMinutes());
            }
        }
        for (int i3 = 0; i3 < list.size(); i3++) {
            if (timeFlag.get(i3) > 0) {
                StatusTime h3 = list.get(i3);
                // Integer mean per bucket: segments of 300 and 421 minutes in one bucket give 721
                // / 2 = 360. Buckets that received nothing keep their minutes unchanged.
                h3.setMinutes(h3.getMinutes() / timeFlag.get(i3));
            }
        }
        Result<List<StatusTime>> sleepSummary = new Result<>();
        sleepSummary.success = true;
        sleepSummary.data = list;
        return sleepSummary;
    }

    /**
     * Server-only query with no offline fallback: the reference time is normalized to its period
     * start and vitals for macAddress are requested. callback must be non-null.
     */
    public static void fetchHealthDuration(final String macAddress, final int durationType, final int referenceTime,
                                             final RequestCallback<HealthDurationData> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int startTime = HealthDurationData.getStartTimeOfDuration(referenceTime, durationType);
                Result<HealthDurationData> queryResult = fetchHealthDurationRemote(macAddress, durationType, startTime);
                callback.setRequestResult(queryResult.success, queryResult.data, queryResult.content, true);
                mainHandler.post(callback);
            }
        });
    }

    /**
     * Uploads cached vitals newer than the server's last sync times: activity records first, then
     * sleep segments, each in batches. A missing paired device counts as success with nothing
     * sent.
     */
    public static void syncVitalsToServer(final RequestCallback<Boolean> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                WearableDeviceManager deviceManager = WearableDeviceManager.getInstance(appContext);
                WearableDevice device = deviceManager.getPairedDevice();
                boolean isHealthSynced = false;
                boolean isSleepSynced = false;
                String errorMessage = null;
                if (device == null) {
                    isHealthSynced = true;
                    isSleepSynced = true;
                } else {
                    AppCache cache = AppCache.getInstance(appContext);
                    int lastUploadTime = getLastHealthSyncTime();
                    // The lower bound is the server's last health sync time, or 0 when unknown; -1
                    // is passed as the upper bound.
                    List<ActivityRecord> records = cache.getVitalsBetween(device.getMacAddress(), lastUploadTime, -1);
                    if (records.isEmpty()) {
                        isHealthSynced = true;
                    } else {
                        int recordCount = records.size();
                        JsonArray vitalList = new JsonArray();
                        int i = 0;
                        while (true) {
                            if (i >= recordCount) {
                                break;
                            }
                            JsonObject object = new JsonObject();
                            ActivityRecord record = records.get(i);
                            object.addProperty("time", record.getStartTime());
                            // hr carries the record's steps field and st its calories field,
                            // matching how fetchDailyVitals fills a record from hr and st. tp goes
                            // up as truncated tenths, so 36.57 becomes 365.
                            object.addProperty("hr", record.getSteps());
                            object.addProperty("tp", (int) (record.getTemperature() * 10.0F));
                            object.addProperty("st", record.getCalories());
                            vitalList.add(object);
                            // Records are sent in batches, flushed every 672 records and at the end.
                            if (i % 672 == 0 || i == recordCount - 1) {
                                // Index 0 also satisfies i % 672 == 0, so the first batch holds a
                                // single record: 1000 records go up as batches of 1, 672 and 327.
                                if (vitalList.size() > 0) {
                                    JsonObject payload = new JsonObject();
                                    payload.addProperty("user_token", cache.getAuthToken());
                                    payload.add("vitals", vitalList);
                                    Result result = uploadVitals(payload.toString());
                                    // A failed batch stops the health upload with its error;
                                    // batches already sent stay sent, and the sleep upload still
                                    // runs.
                                    if (!result.success) {
                                        errorMessage = result.content;
                                        break;
                                    }
                                    if (i == recordCount - 1) {
                                        isHealthSynced = true;
                                        break;
                                    } else {
                                        vitalList = new JsonArray();
                                    }
                                } else {
                                    vitalList = new JsonArray();
                                }
                            }
                            i++;
                        }
                    }

                    // Sleep segments use the same batching, keyed by their end time and starting
                    // from the server's last sleep sync time.
                    int lastSleepSyncTime = getLastSleepSyncTime();
                    List<StatusTime> sleepRecords = cache.getVitals(device.getMacAddress(), lastSleepSyncTime, -1);
                    if (sleepRecords.isEmpty()) {
                        isSleepSynced = true;
                    } else {
                        int sleepCount = sleepRecords.size();
                        JsonArray sleepList = new JsonArray();
                        int l = 0;
                        while (true) {
                            if (l >= sleepCount) {
                                break;
                            }
                            JsonObject object2 = new JsonObject();
                            StatusTime sleepRecord = sleepRecords.get(l);
                            object2.addProperty("time", sleepRecord.getEndTime());
                            object2.addProperty("minutes", sleepRecord.getMinutes());
                            object2.addProperty("type", sleepRecord.getType());
                            sleepList.add(object2);
                            if (l % 672 == 0 || l == sleepCount - 1) {
                                if (sleepList.size() > 0) {
                                    JsonObject sleepPayload = new JsonObject();
                                    sleepPayload.addProperty("user_token", cache.getAuthToken());
                                    sleepPayload.add("sleep_vitals", sleepList);
                                    Result result2 = uploadSleepVitals(sleepPayload.toString());
                                    if (!result2.success) {
                                        // A sleep failure also clears isHealthSynced, which
                                        // decides the reported outcome.
                                        isHealthSynced = false;
                                        errorMessage = result2.content;
                                        break;
                                    }
                                    if (l == sleepCount - 1) {
                                        isSleepSynced = true;
                                        break;
                                    } else {
                                        sleepList = new JsonArray();
                                    }
                                } else {
                                    sleepList = new JsonArray();
                                }
                            }
                            l++;
                        }
                    }
                    // The reported outcome comes from isHealthSynced alone. It is true only when
                    // the health records were fully uploaded, or none were pending, and no sleep
                    // batch failed.
                    isSleepSynced = isHealthSynced & true;
                }
                if (callback != null) {
                    // errorMessage holds the content of the later failing upload, or null when
                    // every batch went through.
                    callback.setRequestResult(isSleepSynced, Boolean.valueOf(isSleepSynced), errorMessage, true);
                    mainHandler.post(callback);
                }
            }
        });
    }

    /**
     * Asks the server for sleep segments using datetime and the raw timezone offset. Each
     * segment's start is derived from its end: end_at 36000 with 90 minutes gives a start of 36000
     * − 5400 = 30600.
     */
    private static Result<List<StatusTime>> fetchSleepFromServer(int datetime) {
        int timeZoneOffset = TimeZone.getDefault().getRawOffset() / 1000;
        Result sleepResult = ApiClient.request(ApiEndpoints.sleepVitalsByDateUrl(datetime, timeZoneOffset), "GET");
        if (sleepResult.success) {
            try {
                JsonArray sleepArray = jsonParser.parse(sleepResult.content).getAsJsonArray();
                int count = sleepArray.size();
                List<StatusTime> sleepRecords = new ArrayList<>(count);
                if (count > 0) {
                    for (int s = 0; s < count; s++) {
                        JsonObject sleepObject = sleepArray.get(s).getAsJsonObject();
                        StatusTime sleepRecord = new StatusTime();
                        sleepRecord.setType(sleepObject.get("type").getAsInt());
                        // Fractional minutes are truncated, so 89.9 becomes 89 before the start
                        // time is computed from it.
                        sleepRecord.setMinutes((int) sleepObject.get("minutes").getAsFloat());
                        sleepRecord.setStartTime(sleepObject.get("end_at").getAsInt() - (sleepRecord.getMinutes() * 60));
                        sleepRecords.add(sleepRecord);
                    }
                }
                // The list is sorted with StatusTimeComparator, and an empty array still succeeds
                // with an empty list.
                Collections.sort(sleepRecords, new StatusTime.StatusTimeComparator());
                sleepResult.data = sleepRecords;
            } catch (JsonParseException e) {
                sleepResult.success = false;
                sleepResult.content = parsingErrorMsg;
            }
        }
        return sleepResult;
    }

    /**
     * Tries the server first with no MAC filter. When offline or on failure, the local fallback
     * builds year data from the cache, starting at the year that contains the period start.
     */
    public static void fetchHealthDurationWithFallback(final int durationType, final int referenceTime,
                                                       final RequestCallback<HealthDurationData> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int startTime;
                Result<HealthDurationData> queryResult;
                startTime = HealthDurationData.getStartTimeOfDuration(referenceTime, durationType);
                queryResult = null;
                if (NetworkMonitor.isOnline(appContext)) {
                    queryResult = fetchHealthDurationRemote(null, durationType, startTime);
                }
                if (queryResult == null || !queryResult.success) {
                    queryResult = fetchYearData(startTime);
                }
                callback.setRequestResult(queryResult.success, queryResult.data, queryResult.content, true);
                mainHandler.post(callback);
            }
        });
    }

    private static Result<HealthDurationData> fetchHealthDurationRemote(String macAddress, int durationType, int startTime) {
        int timeZoneOffset = TimeZone.getDefault().getRawOffset() / 1000;
        // periodName turns durationType into the server's period word; macAddress may be null, as
        // on the fallback path.
        Result result = ApiClient.request(ApiEndpoints.vitalsSearchUrl(macAddress, periodName(durationType), startTime, timeZoneOffset), "GET");
        if (result.success) {
            HealthDurationData durationData = HealthDurationData.newHealthDurationData(durationType, startTime);
            try {
                JsonArray vitalsArray = jsonParser.parse(result.content).getAsJsonArray();
                int count = vitalsArray.size();
                if (count > 0) {
                    // Each server entry becomes one data unit through newSimpleDataUnit, placed in
                    // server order.
                    HealthDurationData[] dataUnits = new HealthDurationData[count];
                    for (int i2 = 0; i2 < count; i2++) {
                        JsonObject vitalObject = vitalsArray.get(i2).getAsJsonObject();
                        ActivityRecord vitalRecord = new ActivityRecord();
                        vitalRecord.setStartTime(vitalObject.get("start_at").getAsInt());
                        vitalRecord.setSteps(vitalObject.get("st").getAsInt());
                        // Here st goes to steps and hr to heart rate; tp is divided by 10 as
                        // elsewhere.
                        vitalRecord.setHeartRate(vitalObject.get("hr").getAsInt());
                        vitalRecord.setTemperature(vitalObject.get("tp").getAsFloat() / 10.0F);
                        int pointStart = vitalRecord.getStartTime();
                        dataUnits[i2] = HealthDurationData.newSimpleDataUnit(durationType, pointStart, vitalRecord);
                    }
                    durationData.setDataUnits(dataUnits);
                } else {
                    // An empty array still succeeds: slot 0 of the default detail list is filled
                    // with an empty record at startTime.
                    HealthDurationData[] defaultUnits = durationData.getDetailDataList();
                    defaultUnits[0] = HealthDurationData.newSimpleDataUnit(durationType, startTime, new ActivityRecord());
                }
                result.data = durationData;
            } catch (JsonParseException e) {
                result.success = false;
                result.content = parsingErrorMsg;
            }
        }
        return result;
    }

    public static void fetchLatestVitals(final RequestCallback<ActivityRecord> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Result<ActivityRecord> result = null;
                if (NetworkMonitor.isOnline(appContext)) {
                    result = fetchDailyVitals(null);
                }
                // The cache is used when offline, when the server call fails, or when the server
                // result has null content.
                if (result == null || !result.success || result.content == null) {
                    result = fetchPairedDeviceVitals();
                }
                callback.setRequestResult(result.success, result.data, result.content, true);
                mainHandler.post(callback);
            }
        });
    }

    /**
     * Day view of sleep: server segments when online and the request succeeds, otherwise the
     * cached segments for the local day of timeStamp.
     */
    public static void fetchSleepRecords(final int timeStamp, final RequestCallback<List<StatusTime>> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Result<List<StatusTime>> sleepResult = null;
                if (NetworkMonitor.isOnline(appContext)) {
                    sleepResult = fetchSleepFromServer(timeStamp);
                }
                if (sleepResult == null || !sleepResult.success) {
                    sleepResult = loadSleepSegments(timeStamp);
                }
                callback.setRequestResult(sleepResult.success, sleepResult.data, sleepResult.content, true);
                mainHandler.post(callback);
            }
        });
    }

    /**
     * Replaces each placeholder bucket whose start equals a server entry's start, rounded to the
     * sub-period. Entries with no matching bucket are dropped, and unmatched buckets keep their
     * placeholders. The list is changed in place and also returned.
     */
    private static Result<List<StatusTime>> syncSleepRecords(int durationType, int referenceTime, List<StatusTime> sleepRecords) {
        int timeZoneOffset = TimeZone.getDefault().getRawOffset() / 1000;
        Result result = ApiClient.request(ApiEndpoints.sleepVitalsSearchUrl(periodName(durationType), referenceTime, timeZoneOffset), "GET");
        if (result.success) {
            try {
                JsonArray sleepArray = jsonParser.parse(result.content).getAsJsonArray();
                int count = sleepArray.size();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        JsonObject sleepObject = sleepArray.get(i).getAsJsonObject();
                        StatusTime sleepRecord = new StatusTime();
                        // Rounding uses durationType − 1, the level fetchSleepTimeline used to
                        // build the bucket starts, so the starts can be compared for exact
                        // equality.
                        int pointStart = HealthDurationData.getStartTimeOfDuration(
                                sleepObject.get("start_at").getAsInt(), durationType - 1);
                        sleepRecord.setStartTime(pointStart);
                        sleepRecord.setMinutes((int) sleepObject.get("minutes").getAsFloat());
                        for (int j = 0; j < sleepRecords.size(); j++) {
                            StatusTime existing = sleepRecords.get(j);
                            if (existing.getStartTime() == pointStart) {
                                sleepRecords.set(j, sleepRecord);
                                break;
                            }
                        }
                    }
                }
                result.data = sleepRecords;
            } catch (JsonParseException e) {
                result.success = false;
                result.content = parsingErrorMsg;
            }
        }
        return result;
    }

    public static void fetchSleepTimeline(final int durationType, final int timeStamp,
                                                final RequestCallback<List<StatusTime>> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Buckets are one level finer than the period: type 2 (month in periodName) gets
                // weekly buckets, type 3 (year) gets monthly ones, and other types get daily ones.
                int startTime = HealthDurationData.getStartTimeOfDuration(timeStamp, durationType);
                Calendar calendar = Calendar.getInstance();
                List<StatusTime> sleepRecords = new ArrayList<>();
                // Capping at the current time means no future buckets are created; a year view
                // opened in March stops after the March bucket.
                int endTime = Math.min(
                        HealthDurationData.getEndTimeOfDuration(startTime, durationType),
                        (int) (System.currentTimeMillis() / 1000));
                int cursor = HealthDurationData.getStartTimeOfDuration(startTime, durationType - 1);
                while (cursor < endTime) {
                    StatusTime sleepRecord = new StatusTime();
                    sleepRecord.setStartTime(cursor);
                    sleepRecords.add(sleepRecord);
                    // Step by a week, a month or a day depending on the duration type.
                    switch (durationType) {
                        case 2:
                            // 604800 seconds is 7 × 86400.
                            cursor += 604800;
                            break;
                        case 3:
                            calendar.setTimeInMillis(((long) cursor) * 1000);
                            // Field 5 is DAY_OF_MONTH, so this adds the current month's length;
                            // from January 1 the next bucket starts 31 × 86400 seconds later.
                            cursor += calendar.getActualMaximum(5) * 86400;
                            break;
                        default:
                            cursor += 86400;
                            break;
                    }
                }
                Result<List<StatusTime>> sleepResult = null;
                if (NetworkMonitor.isOnline(appContext)) {
                    sleepResult = syncSleepRecords(durationType, startTime, sleepRecords);
                }
                if (sleepResult == null || !sleepResult.success) {
                    // The cache path fills the same buckets in place with per-bucket mean minutes.
                    sleepResult = summarizeSleep(durationType, startTime, sleepRecords);
                }
                callback.setRequestResult(sleepResult.success, sleepResult.data, sleepResult.content, true);
                mainHandler.post(callback);
            }
        });
    }

    /**
     * Period word used by the server queries; any type other than 1 to 3, such as 0, maps to day.
     */
    private static String periodName(int durationType) {
        switch (durationType) {
            case 1:
                return "week";
            case 2:
                return "month";
            case 3:
                return "year";
            default:
                return "day";
        }
    }
}
