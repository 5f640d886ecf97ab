/*
 * Exercises the patient-facing provider directory end to end under Robolectric, against the test
 * backend. Each test first creates approved provider accounts through the backend's HTTP API. It
 * then signs in a patient, or opens a link as a guest, and works the real screens by clicking
 * rows, menu items and buttons. The static helpers build on each other: signUpIn creates accounts,
 * provider edits and approves them, signInPatient and openLink reach a screen, and names and row
 * read the paged list by scrolling it as a user would. Assertions compare what the screens show
 * with the backend's own answers and with the activity each action starts next.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.graphics.drawable.Drawable;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import app.cache.AppCache;

import com.velnevio.ringmd.customview.PullEventRecyclerView;
import com.velnevio.ringmd.screens.instantcall.InstantCallCallerActivity;
import com.velnevio.ringmd.screens.conversation.ConversationDetailActivity;
import com.velnevio.ringmd.screens.payment.PaymentActivity;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.datamodel.model.doctor.Speciality;
import com.velnevio.ringmd.screens.account.SignUpInActivity;
import com.velnevio.ringmd.screens.doctorprofile.ProviderProfileActivity;
import com.velnevio.ringmd.screens.doctorslist.DoctorsFilterFragment;
import com.velnevio.ringmd.screens.doctorslist.GeneralSearchActivity;
import com.velnevio.ringmd.screens.doctorslist.ProvidersActivity;
import com.velnevio.ringmd.screens.doctorslist.ProvidersBySpecialtyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DirectoryTest extends AppTestSupport {
    /**
     * Numbers the sign-up emails so each is distinct. It is static and never reset, so the count
     * keeps growing across tests run in the same class loader.
     */
    private static int accounts;

    @Test
    public void patientPagesThroughTheDirectoryToItsEnd() throws Exception {
        // Each of these 21 names must appear exactly once, so paging through the list may neither
        // drop nor repeat a row.
        List<String> mine = new ArrayList<>();
        for (int i = 0; i < 21; i++) {
            mine.add("Paged Doctor " + i);
            provider("doctor", mine.get(i), null);
        }
        Activity home = signInPatient();
        assertTrue(home instanceof ProvidersActivity);
        List<String> shown = names(home);
        for (String name : mine) {
            assertEquals(name, 1, Collections.frequency(shown, name));
        }
        // The shown row count must equal the backend's own listing for the same role and country
        // fetched as one large page. That proves the list reached the end of every page; the
        // banner row has no name, so names does not count it.
        assertEquals(request("GET", "/api/v5/public/doctor_profiles.json?per_page=1000&role=doctor&country_id=372", null).getAsJsonArray().size(), shown.size());
        // Ireland offers instant calls: the list's first row is the banner that opens one
        RecyclerView rows = ((PullEventRecyclerView) home.findViewById(R.id.pull_event_list)).getRecyclerView();
        // names left the list scrolled to its end, so it is brought back to the top, and the view
        // holder for row 0 exists only once that row is bound.
        rows.scrollToPosition(0);
        waitUntil(() -> rows.findViewHolderForAdapterPosition(0) != null);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(InstantCallCallerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void keywordSearchListsMatchingNamesAndKeepsTheQuery() throws Exception {
        provider("doctor", "Quill Searchable", null);
        provider("doctor", "Quill Findable", null);
        provider("doctor", "Other Unfound", null);
        Activity home = signInPatient();
        // Robolectric records the activity the menu item starts but does not run it, so the search
        // screen is built from that recorded intent.
        shadowOf(home).clickMenuItem(R.id.action_search);
        ActivityController<GeneralSearchActivity> search = Robolectric.buildActivity(GeneralSearchActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        // no keyword yet: nothing is searched
        assertTrue(names(search.get()).isEmpty());
        // Delivers the query as a search intent would. The lowercase keyword still matches the
        // capitalised names, and "Other Unfound" must be left out.
        search.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "quill"));
        assertEquals(Arrays.asList("Quill Searchable", "Quill Findable"), names(search.get()));

        // The recent-queries store of the search suggestions. The query is saved asynchronously,
        // so the poll repeats until the first row holds it, closing each cursor through
        // try-with-resources.
        Uri recent = Uri.parse("content://com.velnevio.ringmd.provider.DoctorSuggestionsProvider/suggestions");
        waitUntil(() -> {
            try (Cursor c = home.getContentResolver().query(recent, new String[] {"query"}, null, null, null)) {
                return c.moveToFirst() && "quill".equals(c.getString(0));
            }
        });
    }

    @Test
    public void filterBySpecialtyAndLanguageAndSortByPrice() throws Exception {
        // Three providers share speciality id 3 at prices 20, 90 and 60, and one has id 4, so each
        // filter below removes a known row.
        provider("doctor", "Filter Derm Cheap", 20, 3);
        provider("doctor", "Filter Derm Dear", 90, 3);
        provider("doctor", "Filter Cardio", 50, 4);
        long vietnamese = provider("doctor", "Filter Derm Vietnamese", 60, 3);
        // Sets only a Vietnamese language on this provider's stored user. The English filter must
        // then drop it even though its speciality matches.
        backend.accounts.byId(vietnamese).user.add("languages", JsonParser.parseString("[{\"id\":3,\"name\":\"Vietnamese\"}]"));
        Activity home = signInPatient();
        // Reading the list first waits until it has loaded before the filter is opened.
        names(home);
        shadowOf(home).clickMenuItem(R.id.action_filter);
        // Runs the pending fragment transaction so that findFragmentById can find the filter
        // fragment.
        ShadowLooper.idleMainLooper();
        DoctorsFilterFragment filter = (DoctorsFilterFragment) ((AppCompatActivity) home).getSupportFragmentManager()
                .findFragmentById(R.id.filter_frame);
        ExpandableListView groups = filter.getView().findViewById(R.id.doctor_sortfilter_list);
        waitUntil(() -> groups.getExpandableListAdapter() != null);
        // Clicks are sent straight to the fragment: group 0 holds specialities, group 2 languages
        // and group 3 sort options. childIndex finds a child by its label, so the adapter's order
        // does not matter.
        filter.onChildClick(groups, null, 0, childIndex(groups, 0, "Dermatology"), 0);
        filter.onChildClick(groups, null, 2, childIndex(groups, 2, "English"), 0);
        filter.onChildClick(groups, null, 3, 2, 0); // the third sort option, highest price
        // The bottom bar applies the chosen filters, and the list reloads.
        filter.getView().findViewById(R.id.bottom_bar).performClick();
        List<String> shown = names(home);
        // Providers made by other tests stay in the backend, so only this test's rows are
        // compared. Cardio goes by speciality and Vietnamese by language, leaving price 90 before
        // price 20.
        shown.removeIf(name -> !name.startsWith("Filter"));
        assertEquals(Arrays.asList("Filter Derm Dear", "Filter Derm Cheap"), shown);
    }

    @Test
    public void browseBySpecialty() throws Exception {
        provider("doctor", "Specialty Psychiatrist", null, 5);
        provider("doctor", "Specialty Generalist", null, 1);
        Activity home = signInPatient();
        ((TabLayout) home.findViewById(R.id.tab)).getTabAt(1).select();
        waitUntil(() -> home.findViewById(R.id.list) != null);
        ListView list = home.findViewById(R.id.list);
        // The adapter's items are Speciality objects, and every row whose display name matches is
        // clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Psychiatry".equals(((Speciality) list.getAdapter().getItem(i)).getDisplayName())) {
                list.performItemClick(null, i, 0);
            }
        }
        Activity bySpecialty = next(home);
        assertTrue(bySpecialty instanceof ProvidersBySpecialtyActivity);
        List<String> shown = names(bySpecialty);
        assertTrue(shown.contains("Specialty Psychiatrist"));
        assertFalse(shown.contains("Specialty Generalist"));
    }

    @Test
    public void addAFavouriteAndRemoveItFromTheFavouritesTab() throws Exception {
        provider("doctor", "Fave Doctor", null);
        Activity home = signInPatient();
        ImageView heart = row(home, "Fave Doctor").findViewById(R.id.action_favorite);
        // The drawable is kept by reference so the wait below ends only when the heart's image is
        // replaced.
        Drawable notFavourite = heart.getDrawable();
        heart.performClick();
        confirm(home);
        waitUntil(() -> heart.getDrawable() != notFavourite);
        TabLayout tabs = home.findViewById(R.id.tab);
        // The third tab lists favourites. The patient is new, so only the doctor just added may
        // appear.
        tabs.getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("Fave Doctor"), names(home));

        // A fresh row is fetched because the tab switch rebuilt the list. Removing the only
        // favourite must leave the empty view with its intro text.
        row(home, "Fave Doctor").findViewById(R.id.action_favorite).performClick();
        confirm(home);
        TextView empty = home.findViewById(R.id.empty);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.no_favorites_intro), empty.getText().toString());
    }

    @Test
    public void profileShowsTheProvidersPriceAndBooksTheConsultation() throws Exception {
        long doctor = provider("doctor", "Profile Doctor", 40, 1);
        Activity home = signInPatient();
        row(home, "Profile Doctor").performClick();
        Activity profile = next(home);
        assertTrue(profile instanceof ProviderProfileActivity);
        waitUntil(() -> "Profile Doctor".equals(title(profile)));
        // The price comes from the profile edit made by provider, shown with its currency.
        assertEquals("EUR 40", ((TextView) profile.findViewById(R.id.price)).getText().toString());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.action_appointment).getVisibility());

        profile.findViewById(R.id.action_appointment).performClick();
        // the priced consultation is paid first; only then does the request reach the doctor
        assertTrue(follow(profile) instanceof PaymentActivity);
        String pending = "/api/v5/patient/requests/pending.json?user_token=" + AppCache.getInstance(home).getAuthToken();
        // Nothing is pending before payment. After the backend marks the latest payment paid, the
        // first pending request must name this doctor.
        assertEquals(0, request("GET", pending, null).getAsJsonArray().size());
        backend.payments.markLatestPaid();
        JsonArray requested = request("GET", pending, null).getAsJsonArray();
        assertEquals(doctor, requested.get(0).getAsJsonObject().getAsJsonObject("doctor").get("id").getAsLong());
    }

    @Test
    public void instantDoctorIsNotOfferedForBooking() throws Exception {
        long doctor = provider("doctor", "Instant Doctor", 40, 1);
        // The flag is set on the stored user after the profile edit, so the profile screen reads
        // it when it loads.
        backend.accounts.byId(doctor).user.addProperty("is_doctor_instant", true);
        signInPatient();
        // Opens the profile by its numeric id.
        Activity profile = openLink("/doctor_profiles/" + doctor);
        waitUntil(() -> "Instant Doctor".equals(title(profile)));
        assertEquals(View.GONE, profile.findViewById(R.id.action_appointment).getVisibility());
    }

    @Test
    public void practitionerLinkedByFriendlyIdSellsPaidAndFreePackages() throws Exception {
        // A practitioner with no price and no specialities; what it sells comes only from its two
        // packages.
        long practitioner = provider("practitioner", "Package Practitioner", null);
        // One paid package and one free package, so both checkout paths can be tested.
        backend.directory.addPackage(practitioner, "Four sessions", "80", 4);
        backend.directory.addPackage(practitioner, "Free intro", "0", 1);
        signInPatient();
        // Links by friendly_id instead of numeric id, so the profile must resolve either form.
        Activity profile = openLink("/doctor_profiles/" + backend.accounts.byId(practitioner).user.get("friendly_id").getAsString());
        assertTrue(profile instanceof ProviderProfileActivity);
        waitUntil(() -> "Package Practitioner".equals(title(profile)));
        Button buy = profile.findViewById(R.id.action_appointment);
        assertEquals(profile.getString(R.string.purchase_packages), buy.getText().toString());
        // The first click shows the package list on the same screen rather than leaving it.
        buy.performClick();
        RecyclerView packages = profile.findViewById(R.id.profile_list);
        ShadowLooper.idleMainLooper();
        assertEquals(2, packages.getAdapter().getItemCount());

        // the first package is chosen; a paid one goes on to its checkout
        buy.performClick();
        Activity checkout = follow(profile);
        assertTrue(checkout instanceof PaymentActivity);
        ViewGroup order = checkout.findViewById(R.id.order_view);
        waitUntil(() -> order.getChildCount() > 0);
        // The last row of the order summary holds the total, written with two decimals, unlike the
        // profile's whole-number price.
        assertEquals("EUR 80.00", ((TextView) order.getChildAt(order.getChildCount() - 1).findViewById(R.id.value_txt)).getText().toString());

        // a free one needs no payment: its conversation opens
        packages.scrollToPosition(1);
        waitUntil(() -> packages.findViewHolderForAdapterPosition(1) != null);
        packages.findViewHolderForAdapterPosition(1).itemView.performClick();
        buy.performClick();
        assertTrue(follow(profile) instanceof ConversationDetailActivity);
    }

    @Test
    public void guestIsSentToSignUpToFavouriteMessageOrCall() throws Exception {
        provider("doctor", "Guest Visible Doctor", null);
        // No sign-in here: the link opens the directory as a guest.
        Activity home = openLink("/search");
        assertTrue(home instanceof ProvidersActivity);
        // Each action must send the guest to sign-up. row is fetched again each time because it
        // scrolls the list afresh.
        row(home, "Guest Visible Doctor").findViewById(R.id.action_favorite).performClick();
        assertTrue(next(home) instanceof SignUpInActivity);
        row(home, "Guest Visible Doctor").findViewById(R.id.action_package).performClick();
        assertTrue(next(home) instanceof SignUpInActivity);
        row(home, "Guest Visible Doctor").findViewById(R.id.action_message).performClick();
        assertTrue(next(home) instanceof SignUpInActivity);

        row(home, "Guest Visible Doctor").performClick();
        Activity profile = next(home);
        waitUntil(() -> "Guest Visible Doctor".equals(title(profile)));
        profile.findViewById(R.id.action_message).performClick();
        assertTrue(next(profile) instanceof SignUpInActivity);
    }

    /** Signs up and signs in a new patient in Ireland, and opens the home screen it reaches. */
    static Activity signInPatient() throws Exception {
        // The password matches the one signUpIn sets.
        JsonObject patient = signUpIn("patient", "Directory Patient");
        return follow(StartTest.logIn(patient.get("email").getAsString(), "secret1"));
    }

    /**
     * A provider in Ireland as its own sign-up and profile edit make one, approved: its price and
     * specialities may be null.
     */
    static long provider(String role, String name, Integer price, int... specialities) throws Exception {
        // The account comes from the public sign-up. The profile is then edited with its own token
        // and approved, so it shows in public listings.
        JsonObject account = signUpIn(role, name);
        long id = account.get("id").getAsLong();
        JsonObject profile = new JsonObject();
        JsonArray ids = new JsonArray();
        // speciality_ids is always sent, as an empty array when none are given.
        for (int s : specialities) {
            ids.add(s);
        }
        profile.add("speciality_ids", ids);
        // A null price is left out of the edit rather than sent as null.
        if (price != null) {
            profile.addProperty("price", price);
        }
        JsonObject edit = new JsonObject();
        edit.add("doctor_profile", profile);
        request("PUT", "/api/v5/" + role + "/doctor_profiles/" + id + ".json?user_token="
                + account.get("authentication_token").getAsString(), edit);
        // Approval makes the provider visible in the directory and in search.
        backend.accounts.approve(id);
        return id;
    }

    /** A sign-up in Ireland through the backend: the account with its token. */
    static JsonObject signUpIn(String role, String name) throws Exception {
        JsonObject user = new JsonObject();
        user.addProperty("email", role + (++accounts) + "@directory.example");
        user.addProperty("password", "secret1");
        user.addProperty("role", role);
        user.addProperty("full_name", name);
        user.addProperty("country_id", 372);
        user.addProperty("agree_on_terms", true);
        JsonObject body = new JsonObject();
        body.add("user", user);
        // Returns the created account JSON, which holds the id and authentication_token that
        // provider uses.
        return request("POST", "/api/v5.1/public/users.json", body).getAsJsonObject();
    }

    /** The list of the screen: scrolled through to its end, as a user would, and its names read. */
    static List<String> names(Activity screen) throws Exception {
        PullEventRecyclerView list = screen.findViewById(R.id.pull_event_list);
        RecyclerView view = list.getRecyclerView();
        // Waits for the first load so the adapter already holds its first page.
        waitUntil(() -> !list.isRefreshing());
        List<String> names = new ArrayList<>();
        // The item count is read again on each pass, so rows added by a later page extend the
        // loop.
        for (int i = 0; i < view.getAdapter().getItemCount(); i++) {
            // Scrolling to row i binds its view holder; the loop idles and then waits until that
            // holder exists.
            view.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
            int position = i;
            waitUntil(() -> view.findViewHolderForAdapterPosition(position) != null);
            TextView name = view.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.name);
            if (name != null) { // the instant-call banner row has no name
                names.add(name.getText().toString());
            }
            // At the last row, ten 50 ms sleeps with idling give a background page load time to
            // post its rows. If it adds rows, the loop goes on through them.
            if (i == view.getAdapter().getItemCount() - 1) {
                // the last row may start the next page
                for (int k = 0; k < 10; k++) {
                    Thread.sleep(50);
                    ShadowLooper.idleMainLooper();
                }
            }
        }
        return names;
    }

    /** The row of the named provider, scrolled to. */
    static View row(Activity screen, String name) throws Exception {
        RecyclerView view = ((PullEventRecyclerView) screen.findViewById(R.id.pull_event_list)).getRecyclerView();
        // names skips the nameless banner, so its index is one less than the adapter position
        // whenever a banner leads the list.
        int position = names(screen).indexOf(name);
        // The adapter uses layout ids as view types, so a banner row at position 0 is detected by
        // its layout.
        if (view.getAdapter().getItemViewType(0) == R.layout.provider_banner_item_layout) {
            position++;
        }
        view.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return view.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Confirms the dialog the list shows. */
    static void confirm(Activity screen) throws Exception {
        // The dialog is a child fragment of the fragment in content_frame. The test waits for it
        // to appear, then presses the first child fragment's positive button.
        Fragment list = ((AppCompatActivity) screen).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        waitUntil(() -> !list.getChildFragmentManager().getFragments().isEmpty());
        list.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.dlg_btn_positive).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Precondition: the label must be among the group's children, because the scan stops only on a
     * match.
     */
    static int childIndex(ExpandableListView groups, int group, String text) {
        for (int i = 0; ; i++) {
            if (text.equals(groups.getExpandableListAdapter().getChild(group, i))) {
                return i;
            }
        }
    }

    /**
     * Returns null while the action bar has no title, so callers can compare it with a fixed
     * string before the profile loads.
     */
    static String title(Activity screen) {
        CharSequence title = ((AppCompatActivity) screen).getSupportActionBar().getTitle();
        return title == null ? null : title.toString();
    }

    /** Opens the app from a link, as a guest who follows it would. */
    static Activity openLink(String path) throws Exception {
        // Starts the main activity with a VIEW intent for the link, as a followed link would, and
        // returns the screen it leads to.
        Activity start = Robolectric.buildActivity(com.velnevio.ringmd.screens.MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.telehealth.example" + path))).setup().get();
        return follow(start);
    }
}
