// Stand-in for the app's backend: orders for package requests, consultations and prescriptions
// with their vouchers, the payment methods, saved cards, payment history and a provider's packages.
// Card billing itself is not rebuilt: a payment answers unpaid unless a test's own call
// (markPaid) has marked the order paid.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Payments {

    static class Order {
        long id;
        Accounts.Account patient;
        Accounts.Account doctor;
        String name;
        BigDecimal price;
        String currency;
        String voucher;
        String state = "pending";
        String paidAt;
        JsonObject request;
    }

    private final Backend backend;
    private final Map<Long, Order> orders = new LinkedHashMap<>();
    /** voucher code -> percent off */
    private final Map<String, Integer> vouchers = new HashMap<>();
    /** saved cards by patient id, as the billing provider keeps them */
    private final Map<Long, List<JsonObject>> cards = new HashMap<>();
    /** a provider's bank account for payouts, by provider id */
    private final Map<Long, JsonObject> bankAccounts = new HashMap<>();
    private long nextId = 1;
    /** The package requests patients made, and their {patient, provider}, in the same order. */
    private final List<JsonObject> boughtRequests = new ArrayList<>();
    private final List<Accounts.Account[]> bought = new ArrayList<>();

    Payments(Backend backend) {
        this.backend = backend;
    }

    void register() {
        backend.route("POST", "/api/v5/patient/package_requests.json", call -> {
            Accounts.Account me = patient(call);
            JsonObject in = Accounts.object(call.body, "package_request");
            Accounts.Account doctor = backend.accounts.byId(in.get("receiver_id").getAsLong());
            JsonObject pkg = findPackage(doctor == null ? -1 : doctor.id, in.get("package_id").getAsLong());
            if (pkg == null || pkg.has("disabled") && pkg.get("disabled").getAsBoolean()) {
                throw new Backend.ApiError(422, "Package is invalid");
            }
            JsonObject request = new JsonObject();
            request.addProperty("id", nextId++);
            request.addProperty("type", "PackageRequest");
            request.addProperty("package_name", pkg.get("name").getAsString());
            // the sessions it buys; none is scheduled from it here
            request.add("number_of_sessions", pkg.get("number_of_sessions"));
            request.addProperty("number_of_scheduled_sessions", 0);
            request.add("receiver", backend.accounts.view(doctor));
            request.addProperty("purchased_on", Appointments.iso(new Date()));
            request.addProperty("token", java.util.UUID.randomUUID().toString());
            bought.add(new Accounts.Account[] {me, doctor});
            boughtRequests.add(request);
            BigDecimal price = new BigDecimal(pkg.get("price").getAsString());
            request.addProperty("aasm_state", price.signum() == 0 ? "requested" : "pending_payment");
            if (price.signum() != 0) {
                Order order = new Order();
                order.id = nextId++;
                order.patient = me;
                order.doctor = doctor;
                order.name = pkg.get("name").getAsString();
                order.price = price;
                order.currency = pkg.get("currency").getAsString();
                order.request = request;
                orders.put(order.id, order);
                request.add("order", view(order));
            }
            return request;
        });
        // the patient's or the provider's package requests of a state, each with the other party
        backend.route("GET", "/api/v5/{role}/package_requests/{filter}.json", call -> {
            Accounts.Account me = call.user();
            String state = Map.of("unfinished_packages", "requested", "upcoming", "accepted", "completed", "finished")
                    .get(call.path.get("filter"));
            if (state == null) {
                throw new Backend.ApiError(404, "Not found");
            }
            JsonArray list = new JsonArray();
            for (int i = 0; i < bought.size(); i++) {
                Accounts.Account[] parties = bought.get(i);
                if ((parties[0] == me || parties[1] == me) && boughtRequests.get(i).get("aasm_state").getAsString().equals(state)) {
                    JsonObject row = boughtRequests.get(i).deepCopy();
                    row.add("user", backend.accounts.view(parties[0] == me ? parties[1] : parties[0]));
                    list.add(row);
                }
            }
            return ReferenceData.page(list, call.queryInt("page", 1), call.queryInt("per_page", 20));
        });
        backend.route("PUT", "/api/v5/{role}/orders/{id}/apply_voucher.json", call -> {
            Order order = order(call.user(), call.pathId("id"));
            Integer percent = vouchers.get(Accounts.string(call.body, "voucher_code"));
            if (percent == null) {
                throw new Backend.ApiError(422, "Voucher code is invalid");
            }
            if (order.paidAt != null) {
                throw new Backend.ApiError(422, "The order is paid already");
            }
            order.voucher = Accounts.string(call.body, "voucher_code");
            return view(order);
        });
        backend.route("GET", "/api/v5/{role}/payments/list_methods.json", call -> {
            call.user();
            JsonObject card = new JsonObject();
            card.addProperty("label", "Credit card");
            card.add("data", option(1, "Credit card", "credit_card", true));
            JsonObject others = new JsonObject();
            others.addProperty("label", "Other options");
            JsonArray list = new JsonArray();
            list.add(option(2, "Bank transfer", "bank_transfer", false));
            others.add("data", list);
            JsonObject answer = new JsonObject();
            answer.add("credit_card", card);
            answer.add("other_options", others);
            return answer;
        });
        backend.route("GET", "/api/v4.2/recurring_details.json", call -> {
            JsonArray list = new JsonArray();
            cards.getOrDefault(call.user().id, new ArrayList<>()).forEach(list::add);
            return list;
        });
        backend.route("POST", "/api/v5/patient/recurring_details.json", call -> {
            patient(call);
            // the card would come from the billing provider, which no payment here reaches
            throw new Backend.ApiError(422, "The card could not be verified");
        });
        backend.route("DELETE", "/api/v5/patient/recurring_details/{id}.json", call -> {
            List<JsonObject> mine = cards.getOrDefault(patient(call).id, new ArrayList<>());
            long id = call.pathId("id");
            if (!mine.removeIf(c -> c.get("id").getAsLong() == id)) {
                throw new Backend.ApiError(404, "Card not found");
            }
            return message("Card deleted");
        });
        backend.route("POST", "/api/v5/patient/payments.json", call -> {
            Accounts.Account me = patient(call);
            JsonObject in = Accounts.object(call.body, "payment");
            Order order = order(me, in.get("item_id").getAsLong());
            String reference = Accounts.string(in, "recurring_detail_reference");
            if (reference != null && cards.getOrDefault(me.id, new ArrayList<>()).stream()
                    .noneMatch(c -> reference.equals(c.get("recurring_detail_reference").getAsString()))) {
                throw new Backend.ApiError(422, "Card not found");
            }
            if (order.paidAt != null) {
                backend.reports.paid(order.id);
            }
            return result(order);
        });
        backend.route("POST", "/api/v5/{role}/payments/pay_with_external_site.json", call -> {
            Order order = order(call.user(), Accounts.object(call.body, "payment").get("item_id").getAsLong());
            // the external page itself is billing: its return address carries the order's state
            JsonObject answer = new JsonObject();
            answer.addProperty("external_url", backend.baseUrl() + "/payments/return?success=" + (order.paidAt != null));
            return answer;
        });
        backend.route("GET", "/api/v5/{role}/orders/history.json", call -> {
            Accounts.Account me = call.user();
            JsonArray list = new JsonArray();
            for (Order order : orders.values()) {
                if (order.paidAt != null && (order.patient == me || order.doctor == me)) {
                    JsonObject row = new JsonObject();
                    row.addProperty("time", order.paidAt);
                    row.addProperty("price", display(order.currency, total(order)));
                    row.addProperty("reference", ref(order));
                    row.addProperty("receipt_link", backend.baseUrl() + "/receipts/" + ref(order) + ".pdf");
                    row.add("doctor", order.doctor == null ? null : backend.accounts.view(order.doctor));
                    row.add("package_request", order.request);
                    list.add(row);
                }
            }
            return ReferenceData.page(list, call.queryInt("page", 1), call.queryInt("per_page", 20));
        });
        backend.route("POST", "/api/v5/{role}/packages.json", call -> {
            Accounts.Account me = provider(call);
            JsonObject pkg = new JsonObject();
            pkg.addProperty("id", backend.directory.nextPackageId++);
            backend.directory.packages.computeIfAbsent(me.id, k -> new JsonArray()).add(pkg);
            return edit(pkg, Accounts.object(call.body, "package"));
        });
        backend.route("PUT", "/api/v5/{role}/packages/{id}.json", call -> {
            JsonObject pkg = findPackage(provider(call).id, call.pathId("id"));
            if (pkg == null) {
                throw new Backend.ApiError(404, "Package not found");
            }
            return edit(pkg, Accounts.object(call.body, "package"));
        });
        backend.route("GET", "/api/v5/{role}/bank_accounts.json", call -> {
            JsonObject account = bankAccounts.get(provider(call).id);
            return account == null ? new JsonObject() : account;
        });
        backend.route("POST", "/api/v5/{role}/bank_accounts.json", call -> {
            Accounts.Account me = provider(call);
            JsonObject in = Accounts.object(call.body, "bank_account");
            for (String field : new String[]{"bank_name", "bank_address", "swift_code", "holder_name", "account_number"}) {
                if (Accounts.string(in, field) == null || Accounts.string(in, field).isEmpty()) {
                    throw new Backend.ApiError(422, field.replace('_', ' ') + " can't be blank");
                }
            }
            bankAccounts.put(me.id, in);
            JsonObject answer = message("Bank account saved");
            answer.addProperty("success", true);
            return answer;
        });
        backend.route("GET", "/api/v5/{role}/balance_histories.json", call -> balance(provider(call), null));
        backend.route("GET", "/api/v5/{role}/balance_histories/monthly.json", call ->
                balance(provider(call), java.time.YearMonth.of(call.queryInt("year", 0), call.queryInt("month", 0))));
        backend.route("POST", "/api/v5/{role}/packages/{id}/enable.json", call -> setDisabled(call, false));
        backend.route("POST", "/api/v5/{role}/packages/{id}/disable.json", call -> setDisabled(call, true));
    }

    /** A voucher the clinic hands out: the given percent off an order's price. */
    public void addVoucher(String code, int percentOff) {
        synchronized (backend) {
            vouchers.put(code, percentOff);
        }
    }

    /** A card the billing provider has saved for the patient. */
    public void addCard(long patientId, String holder, String lastDigits, int month, int year) {
        synchronized (backend) {
            JsonObject card = new JsonObject();
            card.addProperty("id", nextId++);
            card.addProperty("card_number", lastDigits);
            card.addProperty("variant", "visa");
            card.addProperty("recurring_detail_reference", "card-" + card.get("id").getAsLong());
            card.addProperty("card_holder_name", holder);
            card.addProperty("card_expiry_month", month);
            card.addProperty("card_expiry_year", year);
            cards.computeIfAbsent(patientId, k -> new ArrayList<>()).add(card);
        }
    }

    /**
     * The order for a consultation request to a doctor who charges a price (null if free); the
     * request carries it to the checkout.
     */
    Long consultationOrder(Accounts.Account patient, Accounts.Account doctor, JsonObject request) {
        JsonElement price = doctor.profile.get("price");
        if (price == null || price.isJsonNull() || price.getAsBigDecimal().signum() == 0) {
            return null;
        }
        return order(patient, doctor, "Consultation", price.getAsBigDecimal(), doctor.user.get("currency").getAsString(), request);
    }

    /** The order for a request at the price (an instant call's doctor is known once one takes it). */
    long order(Accounts.Account patient, Accounts.Account doctor, String name, BigDecimal price, String currency, JsonObject request) {
        Order order = new Order();
        order.id = nextId++;
        order.patient = patient;
        order.doctor = doctor;
        order.name = name;
        order.price = price;
        order.currency = currency;
        order.request = request;
        orders.put(order.id, order);
        return order.id;
    }

    /** The order (a new one for id 0) of the request's prescription, delivered or picked up, at the price. */
    JsonObject prescriptionOrder(long id, Appointments.Req req, String name, BigDecimal price) {
        Order order = orders.get(id);
        if (order == null) {
            order = orders.get(order(req.patient, req.doctor, name, price, req.doctor.user.get("currency").getAsString(),
                    backend.appointments.view(req, req.patient)));
        }
        order.price = price;
        return view(order);
    }

    JsonObject orderView(long id) {
        return view(orders.get(id));
    }

    /** The doctor who took the instant call the order is for. */
    void assign(Long orderId, Accounts.Account doctor) {
        if (orderId != null) {
            orders.get(orderId).doctor = doctor;
        }
    }

    /** A test's own call: the newest order counts as paid from now on. */
    public void markLatestPaid() {
        synchronized (backend) {
            Order order = null;
            for (Order o : orders.values()) {
                order = o;
            }
            markPaid(order.id);
        }
    }

    /** A test's own call: the order of the id counts as paid from now on. */
    public void markPaid(long id) {
        synchronized (backend) {
            Order order = orders.get(id);
            order.paidAt = Appointments.iso(new Date());
            order.state = "paid";
            order.request.addProperty("aasm_state", "requested");
            backend.appointments.paid(order.id);
            backend.calls.paid(order.id);
        }
    }

    /** The provider's earnings: a credit for each paid order of theirs (of the month, if given), newest first. */
    private JsonObject balance(Accounts.Account me, java.time.YearMonth month) {
        JsonArray list = new JsonArray();
        BigDecimal credit = BigDecimal.ZERO;
        for (Order order : orders.values()) {
            if (order.doctor != me || order.paidAt == null || month != null && !month.equals(java.time.YearMonth.from(
                    java.time.OffsetDateTime.parse(order.paidAt, java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXX"))))) {
                continue;
            }
            JsonObject request = order.request.deepCopy();
            request.addProperty("patient_name", order.patient.user.get("full_name").getAsString());
            JsonObject row = new JsonObject();
            row.addProperty("id", order.id);
            row.addProperty("credit", true);
            row.addProperty("amount", total(order).toPlainString());
            row.addProperty("converted_amount", display(order.currency, total(order)));
            row.addProperty("created_at", order.paidAt);
            row.addProperty("name", order.name);
            row.addProperty("reference", ref(order));
            row.addProperty("source_id", order.id);
            row.addProperty("source_type", "Order");
            row.add("package_request", request);
            list.add(row);
            credit = credit.add(total(order));
        }
        JsonArray newestFirst = new JsonArray();
        for (int i = list.size() - 1; i >= 0; i--) {
            newestFirst.add(list.get(i));
        }
        String currency = me.user.get("currency").getAsString();
        JsonObject answer = new JsonObject();
        answer.add("balance_histories", newestFirst);
        answer.addProperty("credit_total", display(currency, credit));
        answer.addProperty("debit_total", display(currency, BigDecimal.ZERO));
        answer.addProperty("balance_total", display(currency, credit));
        return answer;
    }

    private JsonObject result(Order order) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", order.paidAt != null);
        if (order.paidAt == null) {
            answer.addProperty("message", "The payment was not completed");
        }
        return answer;
    }

    /** Sets the package's fields from the provider's form; a package needs a name and sessions. */
    private static JsonObject edit(JsonObject pkg, JsonObject in) {
        if (Accounts.string(in, "name") == null || Accounts.string(in, "name").isEmpty()
                || !in.has("number_of_sessions") || in.get("number_of_sessions").getAsInt() <= 0) {
            throw new Backend.ApiError(422, "Name and number of sessions are required");
        }
        for (String field : new String[]{"name", "description", "number_of_sessions", "duration_per_session", "price", "currency"}) {
            if (in.has(field)) {
                pkg.add(field, in.get(field));
            }
        }
        return pkg;
    }

    private static Accounts.Account provider(Backend.Call call) {
        Accounts.Account me = call.user();
        if ("patient".equals(me.role)) {
            throw new Backend.ApiError(401, "You are not authorized to access this page.");
        }
        return me;
    }

    private Object setDisabled(Backend.Call call, boolean disabled) {
        Accounts.Account me = call.user();
        JsonObject pkg = findPackage(me.id, call.pathId("id"));
        if (pkg == null) {
            throw new Backend.ApiError(404, "Package not found");
        }
        pkg.addProperty("disabled", disabled);
        return pkg;
    }

    private JsonObject findPackage(long providerId, long id) {
        for (JsonElement p : backend.directory.packages.getOrDefault(providerId, new JsonArray())) {
            if (p.getAsJsonObject().get("id").getAsLong() == id) {
                return p.getAsJsonObject();
            }
        }
        return null;
    }

    private static Accounts.Account patient(Backend.Call call) {
        Accounts.Account me = call.user();
        if (!"patient".equals(me.role)) {
            throw new Backend.ApiError(401, "You are not authorized to access this page.");
        }
        return me;
    }

    private Order order(Accounts.Account me, long id) {
        Order order = orders.get(id);
        if (order == null || order.patient != me) {
            throw new Backend.ApiError(404, "Order not found");
        }
        return order;
    }

    private BigDecimal total(Order order) {
        BigDecimal off = order.voucher == null ? BigDecimal.ZERO
                : order.price.multiply(BigDecimal.valueOf(vouchers.get(order.voucher))).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        return order.price.subtract(off).setScale(2, RoundingMode.HALF_UP);
    }

    private static String display(String currency, BigDecimal amount) {
        return currency + " " + amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String ref(Order order) {
        return "R" + (100000 + order.id);
    }

    private JsonObject view(Order order) {
        JsonObject json = new JsonObject();
        json.addProperty("id", order.id);
        json.addProperty("aasm_state", order.state);
        json.addProperty("label", order.name);
        json.addProperty("ref_number", ref(order));
        JsonArray lines = new JsonArray();
        lines.add(line(order.name, display(order.currency, order.price), order.currency, false));
        BigDecimal total = total(order);
        if (order.voucher != null) {
            lines.add(line("Voucher " + order.voucher, "-" + display(order.currency, order.price.subtract(total)), order.currency, true));
        }
        json.add("line_items", lines);
        json.addProperty("display_sub_total", display(order.currency, order.price));
        json.addProperty("display_total", display(order.currency, total));
        return json;
    }

    private static JsonObject line(String name, String price, String currency, boolean adjustment) {
        JsonObject json = new JsonObject();
        json.addProperty("name", name);
        json.addProperty("display_price", price);
        json.addProperty("currency", currency);
        json.addProperty("adjustment", adjustment);
        return json;
    }

    private static JsonObject option(long id, String name, String code, boolean card) {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("name", name);
        json.addProperty("code", code);
        json.addProperty("credit_card", card);
        json.addProperty("logo_url", "");
        return json;
    }

    private static JsonObject message(String text) {
        JsonObject json = new JsonObject();
        json.addProperty("message", text);
        return json;
    }
}
