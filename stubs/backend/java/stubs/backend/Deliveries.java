// Stand-in for the app's backend: how a patient gets a prescription, picked up at one of the
// clinic's pick-up locations or delivered for a fee in a time slot, the choice kept for each item,
// and the postal-code lookup of the addresses it knows.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Deliveries {

    /** Delivery slots: the next days, in two windows a day (UTC hours). */
    static final int DAYS_AHEAD = 3;
    static final int[][] WINDOWS = {{9, 13}, {14, 18}};

    private final Backend backend;
    private final List<JsonObject> locations = new ArrayList<>();
    /** the choice for each item ("Prescription:12"), as the patient last made it */
    final Map<String, JsonObject> choices = new HashMap<>();
    String fee = "0";
    private long nextId = 1;

    Deliveries(Backend backend) {
        this.backend = backend;
    }

    void register() {
        backend.route("GET", "/api/v5.2/patient/deliveries/options.json", call -> {
            patient(call);
            JsonArray list = new JsonArray();
            locations.forEach(list::add);
            JsonObject pickUp = new JsonObject();
            pickUp.add("locations", list);
            JsonObject delivery = new JsonObject();
            delivery.addProperty("fee", fee);
            delivery.add("time_slots", slots());
            JsonObject answer = new JsonObject();
            answer.add("pick_up_option", pickUp);
            answer.add("delivery_option", delivery);
            return answer;
        });
        backend.route("POST", "/api/v5.2/patient/deliveries/select_option.json", call -> {
            Accounts.Account me = patient(call);
            String item = Accounts.string(call.body, "item_type") + ":" + call.body.get("item_id").getAsLong();
            JsonObject choice = new JsonObject();
            choice.addProperty("patient_id", me.id);
            if (call.body.has("self_pick_up")) {
                JsonObject in = Accounts.object(call.body, "self_pick_up");
                JsonObject location = location(in.get("from_id").getAsLong(), Accounts.string(in, "from_type"));
                if (location == null) {
                    throw new Backend.ApiError(422, "Pick-up location is invalid");
                }
                choice.add("self_pick_up", location);
            } else {
                JsonObject in = Accounts.object(call.body, "delivery");
                for (String field : new String[]{"postal_code", "shipping_address", "phone_raw_number"}) {
                    String value = Accounts.string(in, field);
                    if (value == null || value.trim().isEmpty()) {
                        throw new Backend.ApiError(422, field.replace('_', ' ') + " can't be blank");
                    }
                }
                if (!slots().contains(in.get("timeframe"))) {
                    throw new Backend.ApiError(422, "Timeframe is invalid");
                }
                choice.add("delivery", in);
            }
            choices.put(item, choice);
            JsonObject answer = new JsonObject();
            answer.addProperty("success", true);
            return answer;
        });
        backend.route("GET", "/api/v5.2/{role}/addresses/lookup.json", call -> {
            call.user();
            String code = postal(call.query("query"));
            JsonArray list = new JsonArray();
            for (JsonObject location : locations) {
                addIf(list, code, location.get("postal_code").getAsString(), location.get("address").getAsString());
            }
            for (JsonObject choice : choices.values()) {
                if (choice.has("delivery")) {
                    JsonObject d = choice.getAsJsonObject("delivery");
                    addIf(list, code, d.get("postal_code").getAsString(), d.get("shipping_address").getAsString());
                }
            }
            return list;
        });
    }

    /** A place of the clinic where prescriptions are picked up; returns its id. */
    public long addPickUpLocation(String name, String address, String postalCode) {
        synchronized (backend) {
            JsonObject location = new JsonObject();
            location.addProperty("id", nextId++);
            location.addProperty("type", "Pharmacy");
            location.addProperty("name", name);
            location.addProperty("address", address);
            location.addProperty("postal_code", postalCode);
            locations.add(location);
            return location.get("id").getAsLong();
        }
    }

    /** The fee the clinic charges for a delivery, as shown to the patient. */
    public void setDeliveryFee(String fee) {
        synchronized (backend) {
            this.fee = fee;
        }
    }

    private JsonArray slots() {
        JsonArray slots = new JsonArray();
        ZonedDateTime today = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.DAYS);
        for (int day = 1; day <= DAYS_AHEAD; day++) {
            for (int[] window : WINDOWS) {
                JsonObject slot = new JsonObject();
                slot.addProperty("start_time", Appointments.iso(Date.from(today.plusDays(day).plusHours(window[0]).toInstant())));
                slot.addProperty("end_time", Appointments.iso(Date.from(today.plusDays(day).plusHours(window[1]).toInstant())));
                slots.add(slot);
            }
        }
        return slots;
    }

    private JsonObject location(long id, String type) {
        for (JsonObject location : locations) {
            if (location.get("id").getAsLong() == id && location.get("type").getAsString().equals(type)) {
                return location;
            }
        }
        return null;
    }

    private static void addIf(JsonArray list, String code, String postalCode, String address) {
        JsonObject item = new JsonObject();
        item.addProperty("value", address);
        if (code.equals(postal(postalCode)) && !list.contains(item)) {
            list.add(item);
        }
    }

    private static String postal(String code) {
        return code == null ? "" : code.replace(" ", "").toUpperCase(Locale.ROOT);
    }

    private static Accounts.Account patient(Backend.Call call) {
        Accounts.Account me = call.user();
        if (!"patient".equals(me.role)) {
            throw new Backend.ApiError(401, "You are not authorized to access this page.");
        }
        return me;
    }
}
