// Stand-in for the app's backend: consultation reports. The doctor of a completed consultation
// writes its diagnosis (an ICD label), summary, prescription and medical certificate; both parties
// read them with the request (Appointments). A prescription waits for payment ("pending") with two
// orders (Payments): delivered, with the delivery fee (Deliveries), or picked up; once one is paid it
// goes on as the patient chose. Also the ICD code and medicine searches the report's form offers.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Reports {

    /** A few ICD-10 codes, each as "code description". */
    static final String[] ICD_CODES = {
            "J00 Acute nasopharyngitis (common cold)",
            "J02.9 Acute pharyngitis, unspecified",
            "J06.9 Acute upper respiratory infection, unspecified",
            "J20.9 Acute bronchitis, unspecified",
            "K52.9 Noninfective gastroenteritis and colitis, unspecified",
            "M54.5 Low back pain",
            "R51 Headache",
    };

    /** Medicines: name, company, active ingredients, price of one unit. */
    static final String[][] MEDICINES = {
            {"Paracetamol 500mg tablets", "Generic Pharma", "paracetamol", "1.20"},
            {"Ibuprofen 200mg tablets", "Generic Pharma", "ibuprofen", "1.50"},
            {"Amoxicillin 500mg capsules", "Generic Pharma", "amoxicillin", "2.40"},
            {"Cetirizine 10mg tablets", "Generic Pharma", "cetirizine", "0.80"},
    };

    private final Backend backend;
    /** the prescription each of its orders is for, by order id */
    private final Map<Long, JsonObject> byOrder = new HashMap<>();
    private long nextId = 1;

    Reports(Backend backend) {
        this.backend = backend;
    }

    void register() {
        backend.route("GET", "/api/icd_codes", call -> {
            String term = term(call);
            JsonArray list = new JsonArray();
            for (int i = 0; i < ICD_CODES.length; i++) {
                if (ICD_CODES[i].toLowerCase(Locale.ROOT).contains(term)) {
                    JsonObject icd = new JsonObject();
                    icd.addProperty("id", i + 1);
                    icd.addProperty("label", ICD_CODES[i]);
                    list.add(icd);
                }
            }
            return list;
        });
        backend.route("GET", "/api/medicines", call -> {
            String term = term(call);
            JsonArray list = new JsonArray();
            for (int i = 0; i < MEDICINES.length; i++) {
                if (MEDICINES[i][0].toLowerCase(Locale.ROOT).contains(term)) {
                    list.add(medicine(i + 1));
                }
            }
            return list;
        });
        backend.route("PUT", "/api/v5/{role}/requests/{id}.json", call -> {
            Accounts.Account me = call.user();
            Appointments.Req req = backend.appointments.find(call.pathId("id"), me);
            if (req.doctor != me) {
                throw new Backend.ApiError(401, "You are not authorized to access this page.");
            }
            if (!"finished".equals(req.state)) {
                throw new Backend.ApiError(422, "The consultation is not completed yet");
            }
            JsonObject in = Accounts.object(call.body, "request");
            // all checked before anything is kept
            JsonArray items = prescription(req, in.has("prescription_items_attributes")
                    ? in.getAsJsonArray("prescription_items_attributes") : new JsonArray());
            JsonObject certificate = in.has("medical_certificate_attributes")
                    ? certificate(in.getAsJsonObject("medical_certificate_attributes")) : null;
            for (String key : new String[] {"diagnosis", "summary_note"}) {
                if (in.has(key)) {
                    req.report.addProperty(key, in.get(key).getAsString().trim());
                }
            }
            if (items != null) {
                JsonObject prescription = req.report.has("prescription") ? req.report.getAsJsonObject("prescription") : new JsonObject();
                if (!prescription.has("id")) {
                    prescription.addProperty("id", nextId++);
                    prescription.addProperty("state", "pending");
                    prescription.addProperty("created_at", Appointments.iso(new Date()));
                }
                prescription.addProperty("updated_at", Appointments.iso(new Date()));
                prescription.add("prescription_items", items);
                BigDecimal price = BigDecimal.ZERO;
                for (JsonElement item : items) {
                    price = price.add(new BigDecimal(MEDICINES[item.getAsJsonObject().getAsJsonObject("medicine").get("id").getAsInt() - 1][3])
                            .multiply(item.getAsJsonObject().get("quantity").getAsBigDecimal()));
                }
                BigDecimal fee = new BigDecimal(backend.deliveries.fee.replaceAll("[^0-9.]", ""));
                order(prescription, "order", req, "Prescription, delivered", price.add(fee));
                order(prescription, "self_pick_up_order", req, "Prescription, picked up", price);
                req.report.add("prescription", prescription);
            }
            if (certificate != null) {
                req.report.add("medical_certificate", certificate);
            }
            return backend.appointments.view(req, me);
        });
    }

    /** Prices the prescription's order of the key, made the first time. */
    private void order(JsonObject prescription, String key, Appointments.Req req, String name, BigDecimal price) {
        long id = prescription.has(key) ? prescription.getAsJsonObject(key).get("id").getAsLong() : 0;
        prescription.add(key, backend.payments.prescriptionOrder(id, req, name, price));
        byOrder.put(prescription.getAsJsonObject(key).get("id").getAsLong(), prescription);
    }

    /** A prescription's order was paid: it waits at the chosen place, or is on its way to the given address. */
    void paid(long orderId) {
        JsonObject prescription = byOrder.get(orderId);
        JsonObject choice = prescription == null ? null : backend.deliveries.choices.get("Prescription:" + prescription.get("id").getAsLong());
        if (choice == null) {
            return;
        }
        boolean pickUp = choice.has("self_pick_up");
        JsonObject delivery = pickUp ? new JsonObject() : choice.getAsJsonObject("delivery").deepCopy();
        delivery.addProperty("id", nextId++);
        delivery.addProperty("self_pick_up", pickUp);
        if (pickUp) {
            delivery.add("from", choice.get("self_pick_up"));
        } else {
            String code = Accounts.string(delivery, "phone_code");
            delivery.addProperty("phone_number", (code == null ? "" : code + " ") + delivery.get("phone_raw_number").getAsString());
        }
        prescription.add("delivery", delivery);
        prescription.addProperty("state", pickUp ? "pending_collection" : "on_route");
        prescription.addProperty("purchased_on", Appointments.iso(new Date()));
        prescription.add(pickUp ? "self_pick_up_order" : "order", backend.payments.orderView(orderId));
    }

    private static String term(Backend.Call call) {
        String term = call.query("term");
        if (term == null || term.trim().isEmpty()) {
            throw new Backend.ApiError(422, "Term can't be blank");
        }
        return term.trim().toLowerCase(Locale.ROOT);
    }

    private static JsonObject medicine(long id) {
        String[] row = MEDICINES[(int) id - 1];
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("name", row[0]);
        json.addProperty("company_name", row[1]);
        json.addProperty("active_ingredients", row[2]);
        return json;
    }

    /**
     * The prescription's items after the changes (an item with an id updates or, with _destroy,
     * removes that item; one without adds an item), or null when none is asked for.
     */
    private JsonArray prescription(Appointments.Req req, JsonArray changes) {
        if (changes.size() == 0) {
            return null;
        }
        JsonArray items = req.report.has("prescription")
                ? req.report.getAsJsonObject("prescription").getAsJsonArray("prescription_items").deepCopy() : new JsonArray();
        for (JsonElement element : changes) {
            JsonObject change = element.getAsJsonObject();
            String id = change.has("id") ? change.get("id").getAsString() : "";
            JsonObject item = null;
            int index = -1;
            for (int i = 0; i < items.size() && !id.isEmpty(); i++) {
                if (items.get(i).getAsJsonObject().get("id").getAsString().equals(id)) {
                    item = items.get(i).getAsJsonObject();
                    index = i;
                }
            }
            if (!id.isEmpty() && item == null) {
                throw new Backend.ApiError(404, "Prescription item not found");
            }
            if (change.has("_destroy") && change.get("_destroy").getAsBoolean()) {
                items.remove(index);
                continue;
            }
            if (item == null) {
                item = new JsonObject();
                item.addProperty("id", nextId++);
                items.add(item);
            }
            long medicine = change.has("medicine_id") ? change.get("medicine_id").getAsLong() : 0;
            if (medicine < 1 || medicine > MEDICINES.length) {
                throw new Backend.ApiError(422, "Medicine is invalid");
            }
            if (!change.has("amount") || change.get("amount").getAsFloat() <= 0
                    || !change.has("quantity") || change.get("quantity").getAsInt() <= 0) {
                throw new Backend.ApiError(422, "Amount and quantity must be greater than 0");
            }
            item.add("medicine", medicine(medicine));
            for (String key : new String[] {"amount", "quantity", "duration", "unit", "dose_form", "route_of_administration", "additional_note"}) {
                if (change.has(key)) {
                    item.add(key, change.get(key));
                }
            }
            // the app sends the dose frequency as a JSON text of its list
            if (change.has("dose_frequency")) {
                JsonElement frequency = change.get("dose_frequency");
                item.add("dose_frequency", frequency.isJsonPrimitive() ? JsonParser.parseString(frequency.getAsString()).getAsJsonArray() : frequency);
            }
        }
        return items;
    }

    private JsonObject certificate(JsonObject in) {
        JsonObject json = new JsonObject();
        try {
            json.addProperty("leave_start_date", LocalDate.parse(in.get("leave_start_date").getAsString()).toString());
        } catch (RuntimeException e) {
            throw new Backend.ApiError(422, "Leave start date is invalid");
        }
        if (!in.has("leave_days") || in.get("leave_days").getAsFloat() <= 0) {
            throw new Backend.ApiError(422, "Leave days must be greater than 0");
        }
        json.addProperty("id", nextId++);
        json.addProperty("leave_days", in.get("leave_days").getAsFloat());
        if (in.has("remarks") && !in.get("remarks").isJsonNull()) {
            json.addProperty("remarks", in.get("remarks").getAsString());
        }
        return json;
    }
}
