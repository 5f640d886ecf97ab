// Stand-in for the app's backend: the vitals and sleep records a patient's band uploads, the
// searches the health charts make over them (by mode, time and UTC offset), and the latest band
// firmware entry.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A vital is {time, hr, tp (tenths of a degree), st}; a sleep segment is {time (its end),
 * minutes, type (1 asleep, else awake within it)}. A record at a time already kept replaces it.
 * Searches answer one entry per unit one level finer than the mode (day: hours, week: days,
 * month: weeks, year: months), local to utc_offset: heart rate and temperature averaged over the
 * records holding one (0 where none does), steps summed.
 */
public class Vitals {

    private final Backend backend;
    private final Map<Long, TreeMap<Integer, JsonObject>> vitals = new HashMap<>();
    private final Map<Long, TreeMap<Integer, JsonObject>> sleep = new HashMap<>();
    /** The latest firmware entry {version, firmware_url}; null while there is none. */
    public JsonObject latestFirmware;
    private final Map<String, byte[]> firmwareFiles = new HashMap<>();

    Vitals(Backend backend) {
        this.backend = backend;
    }

    void register() {
        backend.route("POST", "/api/v5/{role}/vitals.json", call -> keep(call, vitals, "vitals"));
        backend.route("POST", "/api/v5/{role}/sleep_vitals.json", call -> keep(call, sleep, "sleep_vitals"));
        backend.route("GET", "/api/v5/{role}/vitals/last_timestamp.json", call -> lastTime(call, vitals));
        backend.route("GET", "/api/v5/{role}/sleep_vitals/last_timestamp.json", call -> lastTime(call, sleep));
        backend.route("GET", "/api/v5/{role}/vitals/search.json", this::searchVitals);
        backend.route("GET", "/api/v5/{role}/sleep_vitals/search.json", this::searchSleep);
        backend.route("GET", "/api/v5/{role}/sleep_vitals/search_by_date.json", call -> {
            ZoneOffset zone = zone(call);
            LocalDate date = LocalDate.parse(call.query("date"), DateTimeFormatter.ofPattern("dd/MM/yyyy"));
            int from = (int) date.atStartOfDay(zone).toEpochSecond();
            JsonArray answer = new JsonArray();
            for (JsonObject segment : records(call, sleep).subMap(from, from + 86400).values()) {
                JsonObject entry = new JsonObject();
                entry.add("type", segment.get("type"));
                entry.add("minutes", segment.get("minutes"));
                entry.add("end_at", segment.get("time"));
                answer.add(entry);
            }
            return answer;
        });
        backend.route("GET", "/api/v5/public/firmwares/latest.json", call -> {
            if (latestFirmware == null) {
                throw new Backend.ApiError(404, "No firmware");
            }
            return latestFirmware;
        });
        backend.route("GET", "/firmwares/{file}", call -> {
            byte[] file = firmwareFiles.get(call.path.get("file"));
            if (file == null) {
                throw new Backend.ApiError(404, "Not found");
            }
            return file;
        });
    }

    /** Makes the firmware of the version the latest, its file served at the address the entry gives. */
    public void publishFirmware(String version, byte[] file) {
        synchronized (backend) {
            firmwareFiles.put(version + ".zip", file);
            latestFirmware = new JsonObject();
            latestFirmware.addProperty("version", version);
            latestFirmware.addProperty("firmware_url", backend.baseUrl() + "/firmwares/" + version + ".zip");
        }
    }

    private TreeMap<Integer, JsonObject> records(Backend.Call call, Map<Long, TreeMap<Integer, JsonObject>> store) {
        return store.computeIfAbsent(call.user().id, id -> new TreeMap<>());
    }

    private Object keep(Backend.Call call, Map<Long, TreeMap<Integer, JsonObject>> store, String key) {
        TreeMap<Integer, JsonObject> mine = records(call, store);
        for (JsonElement element : call.body.getAsJsonArray(key)) {
            JsonObject record = element.getAsJsonObject();
            mine.put(record.get("time").getAsInt(), record);
        }
        return new JsonObject();
    }

    private Object lastTime(Backend.Call call, Map<Long, TreeMap<Integer, JsonObject>> store) {
        TreeMap<Integer, JsonObject> mine = records(call, store);
        JsonObject answer = new JsonObject();
        answer.add("time", mine.isEmpty() ? null : mine.lastEntry().getValue().get("time"));
        return answer;
    }

    private static ZoneOffset zone(Backend.Call call) {
        return ZoneOffset.ofTotalSeconds(call.queryInt("utc_offset", 0));
    }

    private static String mode(Backend.Call call) {
        String mode = call.query("mode");
        if (mode == null || !mode.matches("day|week|month|year")) {
            throw new Backend.ApiError(422, "Mode is invalid");
        }
        return mode;
    }

    /** The start of the unit holding time: one level finer than mode. */
    private static int unitStart(String mode, int time, ZoneOffset zone) {
        ZonedDateTime at = Instant.ofEpochSecond(time).atZone(zone);
        switch (mode) {
            case "day":
                return (int) at.withMinute(0).withSecond(0).toEpochSecond();
            case "week":
                return (int) at.toLocalDate().atStartOfDay(zone).toEpochSecond();
            case "month":
                return (int) at.toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                        .atStartOfDay(zone).toEpochSecond();
            default:
                return (int) at.toLocalDate().withDayOfMonth(1).atStartOfDay(zone).toEpochSecond();
        }
    }

    private static int periodEnd(String mode, int start, ZoneOffset zone) {
        ZonedDateTime at = Instant.ofEpochSecond(start).atZone(zone);
        switch (mode) {
            case "day":
                return (int) at.plusDays(1).toEpochSecond();
            case "week":
                return (int) at.plusWeeks(1).toEpochSecond();
            case "month":
                return (int) at.plusMonths(1).toEpochSecond();
            default:
                return (int) at.plusYears(1).toEpochSecond();
        }
    }

    private Object searchVitals(Backend.Call call) {
        String mode = mode(call);
        ZoneOffset zone = zone(call);
        int from = call.queryInt("time", 0);
        TreeMap<Integer, List<JsonObject>> units = new TreeMap<>();
        for (JsonObject vital : records(call, vitals).subMap(from, periodEnd(mode, from, zone)).values()) {
            units.computeIfAbsent(unitStart(mode, vital.get("time").getAsInt(), zone), t -> new ArrayList<>()).add(vital);
        }
        JsonArray answer = new JsonArray();
        for (Map.Entry<Integer, List<JsonObject>> unit : units.entrySet()) {
            int hr = 0, tp = 0, st = 0, hrs = 0, tps = 0;
            for (JsonObject vital : unit.getValue()) {
                int h = vital.get("hr").getAsInt(), t = vital.get("tp").getAsInt();
                hr += h;
                tp += t;
                st += vital.get("st").getAsInt();
                hrs += h > 0 ? 1 : 0;
                tps += t > 0 ? 1 : 0;
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("start_at", unit.getKey());
            entry.addProperty("hr", hr / Math.max(hrs, 1));
            entry.addProperty("tp", tp / Math.max(tps, 1));
            entry.addProperty("st", st);
            answer.add(entry);
        }
        return answer;
    }

    /** Net sleep (asleep minus awake) a local day, averaged over the days with records in a unit. */
    private Object searchSleep(Backend.Call call) {
        String mode = mode(call);
        ZoneOffset zone = zone(call);
        int from = call.queryInt("time", 0);
        TreeMap<Integer, Integer> days = new TreeMap<>();
        for (JsonObject segment : records(call, sleep).subMap(from, periodEnd(mode, from, zone)).values()) {
            int minutes = segment.get("minutes").getAsInt();
            days.merge(unitStart("week", segment.get("time").getAsInt(), zone),
                    segment.get("type").getAsInt() == 1 ? minutes : -minutes, Integer::sum);
        }
        TreeMap<Integer, int[]> units = new TreeMap<>();
        for (Map.Entry<Integer, Integer> day : days.entrySet()) {
            int[] sum = units.computeIfAbsent(unitStart(mode, day.getKey(), zone), t -> new int[2]);
            sum[0] += day.getValue();
            sum[1]++;
        }
        JsonArray answer = new JsonArray();
        for (Map.Entry<Integer, int[]> unit : units.entrySet()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("start_at", unit.getKey());
            entry.addProperty("minutes", unit.getValue()[0] / unit.getValue()[1]);
            answer.add(entry);
        }
        return answer;
    }
}
