// Stand-in for the app's backend: the provider directory (search, filters, sorting, paging),
// each user's favourite providers, the providers' packages and shared contract documents.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Providers are the approved doctor and practitioner accounts of Accounts. A favourite ("favorite
 * ship") links a user to a provider under an id of its own, which the app deletes it by.
 */
public class Directory {

    private final Backend backend;
    /** favourite id -> {id, user_id, favorite_user_id} */
    private final Map<Long, JsonObject> favorites = new LinkedHashMap<>();
    final Map<Long, JsonArray> packages = new HashMap<>();
    /** Documents a provider shares on the profile, by provider id. */
    final Map<Long, JsonArray> contractDocuments = new HashMap<>();
    private long nextFavoriteId = 1;
    long nextPackageId = 1;
    private long nextDocumentId = 1;

    Directory(Backend backend) {
        this.backend = backend;
    }

    void register() {
        backend.route("GET", "/api/v5/{role}/doctor_profiles.json", this::search);
        backend.route("POST", "/api/v5/{role}/favorite_ships.json", call -> {
            Accounts.Account me = call.user();
            Accounts.Account provider = backend.accounts.byId(call.body.get("favorite_user_id").getAsLong());
            if (provider == null || !provider.isProvider() || !provider.approved || provider == me) {
                throw new Backend.ApiError(422, "Favorite user is invalid");
            }
            long id = favoriteId(me, provider);
            if (id == 0) {
                id = nextFavoriteId++;
                JsonObject favorite = new JsonObject();
                favorite.addProperty("id", id);
                favorite.addProperty("user_id", me.id);
                favorite.addProperty("favorite_user_id", provider.id);
                favorites.put(id, favorite);
            }
            return favorites.get(id);
        });
        backend.route("DELETE", "/api/v5/{role}/favorite_ships/{id}.json", call -> {
            Accounts.Account me = call.user();
            JsonObject favorite = favorites.get(call.pathId("id"));
            if (favorite == null || favorite.get("user_id").getAsLong() != me.id) {
                throw new Backend.ApiError(404, "Favorite not found");
            }
            favorites.remove(call.pathId("id"));
            JsonObject answer = new JsonObject();
            answer.addProperty("message", "Removed from favorites");
            return answer;
        });
        // guests see packages and documents too: their calls carry no token
        backend.route("GET", "/api/v5/{role}/doctors/{id}/packages.json", call -> {
            guestOrUser(call);
            JsonArray enabled = new JsonArray();
            for (JsonElement p : packages.getOrDefault(call.pathId("id"), new JsonArray())) {
                if (!p.getAsJsonObject().has("disabled") || !p.getAsJsonObject().get("disabled").getAsBoolean()) {
                    enabled.add(p);
                }
            }
            return enabled;
        });
        backend.route("GET", "/api/v5/{role}/doctor_profiles/{id}/contract_documents.json", call -> {
            guestOrUser(call);
            return contractDocuments.getOrDefault(call.pathId("id"), new JsonArray());
        });
        // a provider's intake forms are the documents it shares on its profile
        backend.route("GET", "/api/v5/{role}/contract_documents.json", call -> ReferenceData.page(
                contractDocuments.getOrDefault(call.user().id, new JsonArray()), call.queryInt("page", 1), call.queryInt("per_page", 20)));
    }

    /** A document the provider shares on its profile, as its web dashboard uploads one. */
    public void addContractDocument(long providerId, String title, String fileName, byte[] file) {
        synchronized (backend) {
            JsonArray documents = contractDocuments.computeIfAbsent(providerId, k -> new JsonArray());
            JsonObject document = new JsonObject();
            document.addProperty("id", nextDocumentId++);
            document.addProperty("title", title);
            document.addProperty("file_name", fileName);
            document.addProperty("content_type", "application/pdf");
            document.addProperty("file_size", file.length);
            document.addProperty("path", backend.uploads.keep("document", fileName, file));
            documents.add(document);
        }
    }

    /** A provider's package of sessions, as the provider's package editor saves one. */
    public long addPackage(long providerId, String name, String price, int sessions) {
        synchronized (backend) {
            JsonObject item = new JsonObject();
            item.addProperty("id", nextPackageId++);
            item.addProperty("name", name);
            item.addProperty("price", price);
            item.addProperty("currency", backend.accounts.byId(providerId).user.get("currency").getAsString());
            item.addProperty("number_of_sessions", sessions);
            item.addProperty("duration_per_session", 30);
            packages.computeIfAbsent(providerId, k -> new JsonArray()).add(item);
            return item.get("id").getAsLong();
        }
    }

    /** The fields of a doctor profile that depend on the viewer (null: a guest) or are derived. */
    void addViewerFields(JsonObject answer, Accounts.Account provider, Accounts.Account viewer) {
        answer.addProperty("favorite_ship_id", viewer == null ? 0 : favoriteId(viewer, provider));
        JsonElement price = provider.profile.get("price");
        if (price != null && !price.isJsonNull()) {
            answer.addProperty("display_price", provider.user.get("currency").getAsString() + " " + price.getAsString());
        }
    }

    private long favoriteId(Accounts.Account user, Accounts.Account provider) {
        for (JsonObject f : favorites.values()) {
            if (f.get("user_id").getAsLong() == user.id && f.get("favorite_user_id").getAsLong() == provider.id) {
                return f.get("id").getAsLong();
            }
        }
        return 0;
    }

    /**
     * search_by "favorite" lists the user's favourites; a keyword matches the name, and unless
     * search_by is "name" a specialty's name too. Every exclusive_specialty_ids[] must be held.
     */
    private JsonArray search(Backend.Call call) {
        Accounts.Account me = guestOrUser(call);
        String searchBy = call.query("search_by");
        String keyword = call.query("keyword") == null ? "" : call.query("keyword").trim().toLowerCase(Locale.ROOT);
        String role = call.query("role");
        int countryId = call.queryInt("country_id", -1);
        int languageId = call.queryInt("language_id", -1);
        List<Accounts.Account> found = new ArrayList<>();
        for (Accounts.Account p : backend.accounts.approvedProviders()) {
            JsonObject user = p.user;
            if ("favorite".equals(searchBy) && (me == null || favoriteId(me, p) == 0)
                    || role != null && !role.isEmpty() && !role.equals(p.role)
                    || countryId > 0 && !(user.has("country") && user.getAsJsonObject("country").get("id").getAsInt() == countryId)
                    || languageId > 0 && !hasId(user.getAsJsonArray("languages"), languageId)) {
                continue;
            }
            boolean specialtiesHeld = true;
            for (String id : call.queryAll("exclusive_specialty_ids[]")) {
                specialtiesHeld &= hasId(p.profile.getAsJsonArray("specialities"), Integer.parseInt(id));
            }
            if (specialtiesHeld && (keyword.isEmpty() || matches(p, keyword, !"name".equals(searchBy)))) {
                found.add(p);
            }
        }
        found.sort(order(call.query("sort_by")));
        JsonArray all = new JsonArray();
        for (Accounts.Account p : found) {
            JsonObject json = p.profile.deepCopy();
            json.addProperty("id", p.id);
            json.add("user", backend.accounts.view(p));
            addViewerFields(json, p, me);
            all.add(json);
        }
        return ReferenceData.page(all, call.queryInt("page", 1), call.queryInt("per_page", 20));
    }

    /** The signed-in user, or null for a guest (the "public" role). */
    private static Accounts.Account guestOrUser(Backend.Call call) {
        return "public".equals(call.path.get("role")) ? null : call.user();
    }

    private static boolean matches(Accounts.Account p, String keyword, boolean bySpecialty) {
        if (p.user.get("full_name").getAsString().toLowerCase(Locale.ROOT).contains(keyword)) {
            return true;
        }
        if (bySpecialty) {
            for (JsonElement s : p.profile.getAsJsonArray("specialities")) {
                if (s.getAsJsonObject().get("name").getAsString().toLowerCase(Locale.ROOT).contains(keyword)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** best_match: online first, then by sign-up; a provider without a price sorts last by price. */
    private static Comparator<Accounts.Account> order(String sortBy) {
        Comparator<Accounts.Account> byName = Comparator.comparing(p -> p.user.get("full_name").getAsString().toLowerCase(Locale.ROOT));
        switch (sortBy == null ? "" : sortBy) {
            case "lowest_price":
                return Comparator.comparing((Accounts.Account p) -> price(p) == null)
                        .thenComparing(p -> price(p) == null ? 0 : price(p));
            case "highest_price":
                return Comparator.comparing((Accounts.Account p) -> price(p) == null)
                        .thenComparing(p -> price(p) == null ? 0 : -price(p));
            case "name_asc":
                return byName;
            case "name_desc":
                return byName.reversed();
            default:
                return Comparator.comparing((Accounts.Account p) -> !p.online).thenComparing(p -> p.id);
        }
    }

    private static Double price(Accounts.Account p) {
        JsonElement price = p.profile.get("price");
        return price == null || price.isJsonNull() ? null : price.getAsDouble();
    }

    private static boolean hasId(JsonArray items, int id) {
        if (items != null) {
            for (JsonElement item : items) {
                if (item.getAsJsonObject().get("id").getAsInt() == id) {
                    return true;
                }
            }
        }
        return false;
    }
}
